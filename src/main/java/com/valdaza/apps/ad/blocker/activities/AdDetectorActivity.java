/*
 * Shows the ad detector layout as a standalone screen and forwards menu building, item clicks and
 * restarts to an AdDetector built in onCreate. onCreate has to run before the other methods,
 * because they all use that object.
 */
package com.valdaza.apps.ad.blocker.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.data.AdDetector;
import com.jrummyapps.adblocker.R;

public class AdDetectorActivity extends SherlockActivity {

	/**
	 * Static, so it is shared by all instances and replaced each time onCreate runs.
	 */
	private static AdDetector mAdDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_detector);
		mAdDetector = new AdDetector(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mAdDetector.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mAdDetector.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		mAdDetector.onRestart();
	}
}
