/*
 * Shows the images listed in the "screenshot_urls" extra as full-screen pages. The ViewPager is
 * built in code and starts at "screenshot_position". The adapter creates an ImageView for each
 * page as it is needed, and Picasso loads the page's URL into it. Pages are removed from the pager
 * when destroyed, and a missing extra gives no pages.
 */
package com.valdaza.apps.screenshots;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Full-screen pager of the images at the "screenshot_urls" extra, opened at "screenshot_position".
 */
public class ScreenshotViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] urls = getIntent().getStringArrayExtra("screenshot_urls");
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(0xff000000);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// Without the extra, the pager has no pages.
				return urls == null ? 0 : urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The key object of each page is the ImageView that instantiateItem returned.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ScreenshotViewer.this);
				Picasso.with(ScreenshotViewer.this).load(urls[position]).into(image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Set after the adapter so the position applies to its pages; ViewPager clamps an
		// out-of-range position into the page range.
		pager.setCurrentItem(getIntent().getIntExtra("screenshot_position", 0));
		setContentView(pager);
	}
}
