/*
 * Main tabbed screen: a ViewPager with three pages, each a ThemeManagerFragment created from its
 * title, plus a tab indicator. Back, options-menu building and selection, and restart go to static
 * ThemeManagerFragment methods. The current page index is passed along so the visible page handles
 * each event. Changing page invalidates the menu so it is rebuilt for the new page.
 */
package com.valdaza.apps.icon.changer.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.icon.changer.fragments.ThemeManagerFragment;
import com.jrummyapps.thememanager.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

public class ThemeManagerActivity extends SherlockFragmentActivity {

	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static ThemeManagerActivity activity;
	public TitleAdapter mAdapter;
	public ViewPager mPager;
	public PageIndicator mIndicator;

	@Override
	public void onBackPressed() {
		ThemeManagerFragment.onBackPressed(this,
				mPager.getCurrentItem());
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ic_main);
		activity = this;

		// The array order fixes the page indices: 0 is status-bar icons, 1 is theme manager, 2 is
		// theme backups. The index passed to the fragment handlers follows this order.
		String[] titles = new String[] {
				getString(R.string.title_statusbar_icons),
				getString(R.string.title_theme_manager),
				getString(R.string.title_theme_backups) };
		mAdapter = new TitleAdapter(getSupportFragmentManager(), titles);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// A limit of 2 with three pages keeps every page alive whichever one is shown, so swiping
		// never destroys and recreates a page.
		mPager.setOffscreenPageLimit(2);

		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// The screen opens on index 1, the theme manager page.
		mIndicator.setCurrentItem(1);
		// The listener goes on the indicator, not the pager, because setViewPager makes the
		// indicator the pager's listener and the indicator forwards page events on.
		mIndicator.setOnPageChangeListener(mPageChangeListener);
		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ThemeManagerFragment.onCreateOptionsMenu(menu, mPager
				.getCurrentItem());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (ThemeManagerFragment.onOptionsItemSelected(item, mPager
				.getCurrentItem())) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		ThemeManagerFragment.onRestart();
		return;
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// Rebuilding the menu lets onCreateOptionsMenu ask the newly selected page for its
			// entries.
			invalidateOptionsMenu();
		}
	};

	/**
	 * The page count and titles come straight from the array. FragmentPagerAdapter calls getItem
	 * only when no fragment exists yet for that position.
	 */
	class TitleAdapter extends FragmentPagerAdapter {

		private String[] mTitles;

		public TitleAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			mTitles = titles;
			return;
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			return ThemeManagerFragment.newInstance(mTitles[position]);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

		public String[] getTitles() {
			return mTitles;
		}
	}
}
