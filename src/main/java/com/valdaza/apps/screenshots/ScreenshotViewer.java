package com.valdaza.apps.screenshots;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows the screenshots of a theme or ROM full screen, one page each, opened at the one that was
 * tapped. Extras: "screenshot_urls" (String[]) and "screenshot_position" (int).
 */
public class ScreenshotViewer extends Activity {

	public static final String EXTRA_SCREENSHOT_URLS = "screenshot_urls";
	public static final String EXTRA_SCREENSHOT_POSITION = "screenshot_position";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] urls = getIntent().getStringArrayExtra(EXTRA_SCREENSHOT_URLS);
		final ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls == null ? 0 : urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView screenshot = new ImageView(ScreenshotViewer.this);
				container.addView(screenshot);
				imageLoader.displayImage(urls[position], screenshot);
				return screenshot;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra(EXTRA_SCREENSHOT_POSITION, 0));
		setContentView(pager);
	}
}
