/*
 * Shows the details of one theme, given as a map of values, inside an existing layout. The
 * constructor runs three steps in a fixed order: loadThemeDetails copies the map values into
 * fields, loadWidgets finds the views and fills them from those fields, and loadScreenshots adds
 * one thumbnail per screenshot URL. The thumbnails load through the shared ImageLoader, and
 * tapping one opens ScreenshotViewer at that image. Missing text values show as "N/A".
 */
package com.valdaza.apps.icon.changer.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.screenshots.ScreenshotViewer;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.thememanager.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;

public class ThemeDetails {

    /**
     * The shared ImageLoader singleton; the constructor initializes it with default settings
     * before any image is requested.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Context mContext;
    private ViewGroup mRootView;
    private HashMap<String, Object> mTheme;
    private DisplayImageOptions options;
    private HorizontalScrollView hsvScreenshots;
    private LinearLayout llScreenshots;
    private TextView tvDeveloper, tvThemeVersion, tvDensities, tvDescription;
    private String mThemeName, mThemeURL, mThemeDescription, mDonateLink, mThemeVersion, mDeveloper;
    private String[] mScreenshotUrls, mSupportedDensities;

    public ThemeDetails(Activity activity, HashMap<String, Object> theme) {
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView(),
                theme);
    }

    public ThemeDetails(Context context, ViewGroup rootView, HashMap<String, Object> theme) {
        mContext = context;
        mRootView = rootView;
        mTheme = theme;
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // Loaded screenshots are cached in memory and on disk, so reopening the same theme can
        // reuse them.
        options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
        // loadWidgets reads the fields set here, and loadScreenshots needs hsvScreenshots and
        // llScreenshots from loadWidgets, so this order must be kept.
        loadThemeDetails();
        loadWidgets();
        loadScreenshots();
    }

    private void loadThemeDetails() {
        mThemeName = (String) mTheme.get("title");
        mThemeURL = (String) mTheme.get("url");
        mThemeDescription = (String) mTheme.get("description");
        Object urls = mTheme.get("screenshots");
        Object supported = mTheme.get("densities");
        Object donate = mTheme.get("donate_link");
        Object version = mTheme.get("version");
        Object developer = mTheme.get("developer");

        // Optional entries are type-checked, so a missing or wrongly typed value leaves its field
        // null instead of throwing a ClassCastException.
        if (urls != null && urls instanceof String[]) {
            mScreenshotUrls = (String[]) urls;
        }
        if (supported != null && supported instanceof String[]) {
            mSupportedDensities = (String[]) supported;
        }
        if (donate != null && donate instanceof String) {
            mDonateLink = (String) donate;
        }
        if (version != null && version instanceof String) {
            mThemeVersion = (String) version;
        }
        if (developer != null && developer instanceof String) {
            mDeveloper = (String) developer;
        }
    }

    private void loadWidgets() {
        hsvScreenshots = (HorizontalScrollView) mRootView.findViewById(R.id.hsv_screenshots);
        llScreenshots = (LinearLayout) mRootView.findViewById(R.id.screenshots);
        tvDeveloper = (TextView) mRootView.findViewById(R.id.dev_name);
        tvThemeVersion = (TextView) mRootView.findViewById(R.id.theme_version);
        tvDensities = (TextView) mRootView.findViewById(R.id.supported_densities);
        tvDescription = (TextView) mRootView.findViewById(R.id.description);

        // Null and empty strings both fall back to "N/A".
        tvDeveloper.setText((mDeveloper != null && !mDeveloper.equals("")) ? mDeveloper : "N/A");
        tvThemeVersion.setText(
                (mThemeVersion != null && !mThemeVersion.equals("")) ? mThemeVersion : "N/A");
        tvDescription.setText(
                (mThemeDescription != null && !mThemeDescription.equals("")) ? mThemeDescription
                        : "N/A");
        if (mSupportedDensities != null) {
            StringBuilder supported = new StringBuilder();
            int length = mSupportedDensities.length;
            // Joins the densities with ", " and adds no separator after the last one: {"hdpi",
            // "xhdpi"} becomes "hdpi, xhdpi". An empty array gives an empty string, not "N/A".
            for (int i = 0; i < length; i++) {
                supported.append(mSupportedDensities[i]);
                if (i < length - 1) {
                    supported.append(", ");
                }
            }
            tvDensities.setText(supported.toString());
        } else {
            tvDensities.setText("N/A");
        }
    }

    /**
     * Null when the map has no "donate_link" String.
     */
    public String getDonateLink() {
        return mDonateLink;
    }

    public String getThemeName() {
        return mThemeName;
    }

    public String getThemeURL() {
        return mThemeURL;
    }

    public void loadScreenshots() {
        // With no URLs, the whole scroll strip is hidden and no views are added.
        if (mScreenshotUrls == null || mScreenshotUrls.length == 0) {
            hsvScreenshots.setVisibility(View.GONE);
            return;
        }
        // Each thumbnail is 100dp wide and 177dp tall, with 5dp of padding on the left and right,
        // converted to pixels for this screen.
        int screenHeight = (int) MainUtil.convertDpToPixel(177f, mContext);
        int screenWidth = (int) MainUtil.convertDpToPixel(100f, mContext);
        int padding = (int) MainUtil.convertDpToPixel(5f, mContext);
        for (int i = 0; i < mScreenshotUrls.length; i++) {
            final String url = mScreenshotUrls[i];
            final ImageView screenshotView = new ImageView(mContext);
            // A final copy of the loop index, so each click listener opens the viewer at its own
            // screenshot.
            final int screenshotPosition = i;
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(screenWidth, screenHeight);
            screenshotView.setPadding(padding, 0, padding, 0);
            screenshotView.setLayoutParams(l);
            llScreenshots.addView(screenshotView);
            screenshotView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ScreenshotViewer.class);
                    // The viewer gets the full URL array together with the tapped index, so it can
                    // page through every screenshot.
                    intent.putExtra("screenshot_urls", mScreenshotUrls);
                    intent.putExtra("screenshot_position", screenshotPosition);
                    mContext.startActivity(intent);
                }
            });
            // The view stays hidden while loading and after a failure or cancellation, and becomes
            // visible only once its bitmap has loaded, so broken images leave no empty slot.
            imageLoader.displayImage(url, screenshotView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String uri, View view) {
                    screenshotView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                    screenshotView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason reason) {
                    screenshotView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingStarted(String uri, View view) {
                    screenshotView.setVisibility(View.GONE);
                }
            });
        }
    }

}
