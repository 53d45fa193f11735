/*
 * Adds a banner ad to the main activity after the parent's onCreate has built the screen. It shows
 * a default image ad when the ad helper reports network ads as blocked, and a network ad
 * otherwise, then releases the ad in onDestroy.
 */
package com.valdaza.apps.sdboost;

import android.os.Bundle;

import com.valdaza.adhelper.Ad;
import com.valdaza.adhelper.AdHelper;
import com.jrummyapps.sdbooster.R;

public class SdBoosterLite extends SdBoosterActivity {
	
	private Ad mAd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Add ad
		mAd = new Ad(this, R.id.default_ad, R.drawable.ad);
		
		// Add admob ad if not blocked
		if (AdHelper.isAdmobBlocked()) {
			mAd.setDefaultAd(R.drawable.ad,
					"market://details?id=com.example.toolbox");
		} else {
			mAd.setAdmobAd("ca-app-pub-0000000000000000/0000000000");
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAd != null)
			mAd.onDestroy();
	}
}
