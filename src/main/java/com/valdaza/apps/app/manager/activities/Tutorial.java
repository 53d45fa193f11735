/*
 * Each page is a TutorialFragment, built by TutorialAdapter from its position. When a fragment
 * creates its view, it reports that view back through a callback that registers it with the pager
 * for that position. A circle indicator follows the pager, and the title shows the bold app label
 * followed by the italic version name.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.valdaza.apps.app.manager.fragments.TutorialFragment;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.appmanager.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Six-page tutorial pager. When launched with "start_app_manager" set to true, it opens
 * AppManagerActivity as it finishes.
 */
public class Tutorial extends SherlockFragmentActivity {

	private JazzyViewPager mPager;
	private TutorialAdapter mAdapter;
	private CirclePageIndicator mIndicator;
	private ImageView mExitButton;
	/**
	 * Stays false when the intent has no extras or the flag is absent.
	 */
	private boolean mStartAppManagerOnFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_manager_tutorial);
		// Colours the root content container, behind the whole inflated layout.
		findViewById(android.R.id.content).setBackgroundColor(0xff1d1d1d);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mStartAppManagerOnFinish = b.getBoolean("start_app_manager", false);
		}
		mPager = (JazzyViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mExitButton = (ImageView) findViewById(R.id.exit);
		// Six pages, so TutorialFragment is asked for positions 0 through 5.
		mAdapter = new TutorialAdapter(getSupportFragmentManager(), 6);
		mPager.setAdapter(mAdapter);
		mPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
		// A 10dp gap between pages, converted to pixels for the current screen.
		mPager.setPageMargin(AndroidView.convertDpToPx(getBaseContext(), 10));
		mIndicator.setViewPager(mPager);
		mIndicator.setCurrentItem(0);
		// Up to two pages are kept alive on each side of the current one; at position 2, pages 0,
		// 1, 3 and 4 stay loaded while page 5 may be dropped.
		mPager.setOffscreenPageLimit(2);
		mExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView mTitle = (TextView) findViewById(R.id.title);
		StringBuilder str = new StringBuilder();
		str.append("<b>" + getString(R.string.app_name) + "</b>");
		str.append(" ");
		try {
			str.append("<i>version " + getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName + "</i>");
		} catch (PackageManager.NameNotFoundException e) {}
		mTitle.setText(Html.fromHtml(str.toString()));
		mTitle.setTypeface(Font.getRobotoThin(getAssets()));
		mTitle.setTextColor(0xff848484);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs when this activity finishes, whether the exit button or something else closed it,
		// and not when a rotation re-creates it.
		if (mStartAppManagerOnFinish && isFinishing()) {
			Intent intent = new Intent(this, AppManagerActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Its page count is fixed at construction and can be changed later through setCount.
	 */
	protected class TutorialAdapter extends FragmentPagerAdapter {

		private int mCount;

		public TutorialAdapter(FragmentManager fm, int size) {
			super(fm);
			mCount = size;
		}

		@Override
		public Fragment getItem(int position) {
			return TutorialFragment.newInstance(new TutorialFragment.OnCreateViewListener() {
				@Override
				public void onCreated(View v, int position) {
					// This hands the pager each page view together with its position as soon as
					// the fragment creates it.
					mPager.setObjectForPosition(v, position);
				}
			}, position);
		}

		@Override
		public int getCount() {
			return mCount;
		}
		
		public void setCount(int count) {
			mCount = count;
			// Notifying makes the pager query getCount again, so it picks up the new page count.
			notifyDataSetChanged();
		}
	}
}
