package com.valdaza.apps.sdboost;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jrummyapps.sdbooster.R;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * Host of the SD booster pages: a titled pager over {@link SdBoosterFragment}. The SD boost page's
 * menu and action-bar checkbox come from {@link SdBoosterFragment#getSdBooster()}.
 */
public class SdBoosterActivity extends SherlockFragmentActivity {

	private ViewPager mPager;
	private String[] mTitles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_titles);
		mTitles = new String[] { getString(R.string.title_sdboost), getString(R.string.title_benchmark),
				getString(R.string.title_storage_chart) };
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), mTitles));
		// All three pages stay created, so each page's helper is ready whichever page is shown.
		mPager.setOffscreenPageLimit(mTitles.length - 1);
		TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The menu is rebuilt so only the SD boost page shows its items.
				supportInvalidateOptionsMenu();
			}
		});
	}

	private boolean isSdBoostPage() {
		return mTitles[mPager.getCurrentItem()].equals(getString(R.string.title_sdboost))
				&& SdBoosterFragment.getSdBooster() != null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The booster puts its apply-at-boot checkbox in the action bar; other pages hide it.
		getSupportActionBar().setDisplayShowCustomEnabled(isSdBoostPage());
		if (isSdBoostPage()) {
			SdBoosterFragment.getSdBooster().onCreateOptionsMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isSdBoostPage() && SdBoosterFragment.getSdBooster().onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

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
			return SdBoosterFragment.newInstance(mTitles[position]);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}
	}
}
