/*
 * Hosts a StatusBarIcons controller and hands it back presses, options-menu creation and
 * selection, and restarts. The controller reports back through two listeners. When it signals
 * exit, the activity finishes. When icons load, the activity rebuilds the menu and shows the given
 * title as the action-bar subtitle. onCreate must build the controller and attach both listeners
 * before loadData, because every later callback uses mData.
 */
package com.valdaza.apps.icon.changer.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.icon.changer.data.StatusBarIcons;
import com.jrummyapps.thememanager.R;

public class StatusBarIconsActivity extends SherlockActivity {

	private StatusBarIcons mData;

	/**
	 * Back never reaches the default handling here, so the activity closes only when the
	 * controller fires OnExit.
	 */
	@Override
	public void onBackPressed() {
		mData.onBackPressed();
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		mData = new StatusBarIcons(this);
		mData.setOnExitListener(mOnExitListener);
		mData.setOnIconLoadListener(mOnIconLoadListener);
		mData.loadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mData.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The framework does not dispatch onBackPressed before API level 5, so on those platforms
		// the first, non-repeated back key-down is routed there by hand.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mData.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		mData.onRestart();
		return;
	}

	private StatusBarIcons.OnExitListener mOnExitListener = new StatusBarIcons.OnExitListener() {

		@Override
		public void OnExit() {
			finish();
		}
	};

	private StatusBarIcons.OnIconLoadListener mOnIconLoadListener = new StatusBarIcons.OnIconLoadListener() {

		@Override
		public void OnLoaded(String title) {
			invalidateOptionsMenu();
			getSupportActionBar().setSubtitle(title);
		}
	};
}
