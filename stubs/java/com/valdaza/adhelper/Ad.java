package com.valdaza.adhelper;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad banner (not part of the app): whatever ad is asked for, the container shows
 * one line that says it is an ad, beside the given picture. Nothing is fetched and nothing opens on
 * a tap.
 */
public class Ad {

	private ViewGroup mContainer;
	private TextView mBanner;

	public Ad(Activity activity, int containerId, int drawable) {
		this(activity, (ViewGroup) activity.findViewById(containerId), drawable);
	}

	public Ad(Activity activity, ViewGroup container, int drawable) {
		mContainer = container;
		mBanner = new TextView(activity);
		mBanner.setText("Advertisement");
		mBanner.setGravity(Gravity.CENTER_VERTICAL);
		mBanner.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
	}

	/** The container the banner shows in. */
	public View getDefaultAdView() {
		return mContainer;
	}

	public void loadAdFromJSON() {
		show();
	}

	public void setAdmobAd(String adUnitId) {
		show();
	}

	public void setDefaultAd(int drawable) {
		mBanner.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		show();
	}

	public void setDefaultAd(int drawable, String url) {
		setDefaultAd(drawable);
	}

	public void setVisibility(int visibility) {
		mContainer.setVisibility(visibility);
	}

	public void onDestroy() {
		mContainer.removeView(mBanner);
	}

	private void show() {
		if (mBanner.getParent() == null) mContainer.addView(mBanner);
	}
}
