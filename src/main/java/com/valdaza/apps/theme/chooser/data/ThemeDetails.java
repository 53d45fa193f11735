/*
 * Fills the detail views of a theme screen. The constructors find the screenshot strip,
 * description, download count and rating bar in the given root view, and loadTheme pushes one
 * Theme's values into them. Screenshots become one ImageView per URL; each is loaded
 * asynchronously by the shared image loader and, when tapped, opens ScreenshotViewer at its own
 * index. The views must already exist in the root view passed in, because they are looked up only
 * once, in the constructor.
 */
package com.valdaza.apps.theme.chooser.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valdaza.apps.screenshots.ScreenshotViewer;
import com.valdaza.apps.theme.chooser.types.Theme;
import com.valdaza.apps.theme.chooser.util.MainUtil;
import com.jrummyapps.themechooserthemes.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ThemeDetails {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private HorizontalScrollView hsvScreenshots;
	private LinearLayout llScreenshots;
	private TextView tvDescription;
	private TextView tvDownloads;
	private RatingBar ratingBar;

	private Context mContext;
	private ViewGroup mRootView;

	private DisplayImageOptions options;

	public ThemeDetails(Activity activity) {
		// Uses the root view that holds the activity's content, so the activity's layout must be
		// set before this runs.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}

	public ThemeDetails(Context context, ViewGroup rootView) {
		mContext = context;
		mRootView = rootView;

		hsvScreenshots = (HorizontalScrollView) mRootView.findViewById(R.id.hsv_screenshots);
		llScreenshots = (LinearLayout) mRootView.findViewById(R.id.screenshots);
		tvDescription = (TextView) mRootView.findViewById(R.id.description);
		tvDownloads = (TextView) mRootView.findViewById(R.id.downloads);
		ratingBar = (RatingBar) mRootView.findViewById(R.id.rating);

		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}

	public void loadScreenshots(final String[] screenshotUrls) {
		if (screenshotUrls != null && screenshotUrls.length != 0) {
			// Each thumbnail is 100 dp wide and 177 dp high, with 5 dp of padding on the left and
			// right, converted to pixels for this display.
			int height = (int) MainUtil.convertDpToPixel(177, mContext);
			int width = (int) MainUtil.convertDpToPixel(100, mContext);
			int margin = (int) MainUtil.convertDpToPixel(5, mContext);
			int position = 0;
			for (final String url : screenshotUrls) {
				final ImageView screenshot = new ImageView(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				screenshot.setPadding(margin, 0, margin, 0);
				screenshot.setLayoutParams(params);

				llScreenshots.addView(screenshot);

				// The index is copied into a final local for the click listener; with three URLs
				// the thumbnails get 0, 1 and 2, and tapping the second opens the viewer at index
				// 1 with all three URLs.
				final int screenshotPosition = position;
				screenshot.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mContext, ScreenshotViewer.class);
						i.putExtra("screenshot_urls", screenshotUrls);
						i.putExtra("screenshot_position", screenshotPosition);
						mContext.startActivity(i);
					}
				});

				imageLoader.displayImage(url, screenshot, options, new ImageLoadingListener() {

					// A thumbnail stays hidden while loading, on failure and on cancel, and
					// becomes visible only once its image has loaded, so a broken entry takes up
					// no space in the strip.
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						screenshot.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						screenshot.setVisibility(View.GONE);
						Log.i("ThemeDetails", "Failed loading " + url + " (" + failReason + ")");
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						screenshot.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						screenshot.setVisibility(View.GONE);
						Log.i("ThemeDetails", "Cancelled loading " + url);
					}
				});
				position++;
			}
		} else {
			Log.i("ThemeDetails", "No screenshots for this theme");
			// With a null or empty array, the whole screenshot strip is hidden.
			hsvScreenshots.setVisibility(View.GONE);
		}
	}

	public void loadTheme(Theme theme) {
		setDescription(theme.getMarketDescription());
		setDownloadCount(theme.getDownloads());
		setRating(theme.getRatingValue());
		loadScreenshots(theme.getScreenshotUrls());
	}

	public void setDescription(String description) {
		tvDescription.setText(description);
	}

	public void setDownloadCount(String downloads) {
		// The count is shown as given with a suffix, so 1,000 becomes 1,000 downloads.
		tvDownloads.setText(downloads + " downloads");
	}

	public void setRating(float rating) {
		ratingBar.setRating(rating);
	}

}
