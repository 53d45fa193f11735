/*
 * Hosts three feature pages in a swipeable pager with a title strip and acts as a dispatcher. The
 * title of the current page picks which object, fetched through AdBlockerFragment's static
 * getters, receives activity results, options menu building and item clicks. onCreate must run
 * first, since it fills the title array that the other methods index by the pager's current
 * position. Page changes invalidate the options menu so it is rebuilt for the feature now shown.
 * Pause, restart and resume are forwarded to the DNS changer and ad detector inside try blocks
 * that discard any exception.
 */
package com.valdaza.apps.ad.blocker.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jrummyapps.adblocker.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;

/**
 * Main activity with a titled page for each AdBlocker feature
 * 
 */
public class AdBlockerActivity extends SherlockFragmentActivity {

	private FragmentAdapter mAdapter;
	private ViewPager mPager;
	private PageIndicator mIndicator;
	private String[] mTitles;
	/**
	 * Holds the most recently created instance, assigned in onCreate, for static access through
	 * getActivity.
	 */
	private static AdBlockerActivity activity;

	public static AdBlockerActivity getActivity() {
		return activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are routed by the page showing now, so a result that arrives after the user
		// swiped to another page goes to that page's handler; the ad detector page gets none.
		String title = mTitles[mPager.getCurrentItem()];
		if (title.equals(getString(R.string.title_ad_blocker))) {
			AdBlockerFragment.getAdBlocker().onActivityResult(requestCode, resultCode, data);
		} else if (title.equals(getString(R.string.title_dns_changer))) { 
			AdBlockerFragment.getDnsChanger().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before the content view is set, so these calls come
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_titles);
		// Order here sets page order: position 0 is the ad blocker, 1 the DNS changer, 2 the ad detector.
		mTitles = new String[] { getString(R.string.title_ad_blocker), getString(R.string.title_dns_changer),
				getString(R.string.title_ad_detector) };
		activity = this;
		// The adapter shares this same title array, so a pager position and a title index always
		// refer to the same page.
		mAdapter = new FragmentAdapter(getSupportFragmentManager(), mTitles);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
		mIndicator = indicator;
		mIndicator.setOnPageChangeListener(mPageChangeListener);
		mIndicator.setCurrentItem(0);

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Only the first entry, the task in front, is inspected below.
		List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(10);
		// Show the up button unless this activity is the only and top activity of its task
		if (rt.get(0).numActivities != 1 || !rt.get(0).topActivity.getClassName().equals(
				getClass().getName())) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Any exception from the routed fragment call is swallowed, so the base menu is still
		// returned.
		try {
			String title = mTitles[mPager.getCurrentItem()];
			if (title.equals(getString(R.string.title_ad_detector))) {
				AdBlockerFragment.getAdDetector().onCreateOptionsMenu(menu);
			} else if (title.equals(getString(R.string.title_ad_blocker))) {
				AdBlockerFragment.getAdBlocker().onCreateOptionsMenu(menu);
			} else if (title.equals(getString(R.string.title_dns_changer))) {
				AdBlockerFragment.getDnsChanger().onCreateOptionsMenu(menu);
			}			
		} catch (Exception e) {
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title = mTitles[mPager.getCurrentItem()];
		// The up button finishes this activity rather than starting a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (title.equals(getString(R.string.title_ad_detector))) {
			if (AdBlockerFragment.getAdDetector().onOptionsItemSelected(item)) {
				return true;
			}
		} else if (title.equals(getString(R.string.title_ad_blocker))) {
			if (AdBlockerFragment.getAdBlocker().onOptionsItemSelected(item)) {
				return true;
			}
		} else if (title.equals(getString(R.string.title_dns_changer))) {
			if (AdBlockerFragment.getDnsChanger().onOptionsItemSelected(item)) {
				return true;
			}
		}
		// Items that no page consumes, and the home item after finish, fall through to the base
		// implementation.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			AdBlockerFragment.getDnsChanger().onPause();
		} catch (Exception e) {			
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		try {
			AdBlockerFragment.getAdDetector().onRestart();
			AdBlockerFragment.getDnsChanger().onRestart();			
		} catch (Exception e) {			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			AdBlockerFragment.getDnsChanger().onResume();			
		} catch (Exception e) {			
		}
	}

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Rebuilding the menu on each page change makes onCreateOptionsMenu run again with the
			// new current item, so the menu matches the page.
			invalidateOptionsMenu();
		}
	};

	/**
	 * Builds each page's fragment from its title; FragmentPagerAdapter calls getItem only for a
	 * position that has no fragment yet and keeps created fragments in the fragment manager.
	 */
	private static class FragmentAdapter extends FragmentPagerAdapter {
		private String[] mTitles;

		public FragmentAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			mTitles = titles;
		}

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			return AdBlockerFragment.newInstance(mTitles[position]);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}
	}
}
