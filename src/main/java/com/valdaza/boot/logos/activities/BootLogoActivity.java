/*
 * Hosts the boot logo list screen and hands back presses and options menu building and selection
 * to a BootLogos object created in onCreate, whose device name becomes the action bar subtitle.
 */
package com.valdaza.boot.logos.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.boot.logos.data.BootLogos;
import com.jrummyapps.bootlogochanger.R;

public class BootLogoActivity extends SherlockActivity {

	private BootLogos mBootLogos;

	@Override
	public void onBackPressed() {
		mBootLogos.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		mBootLogos = new BootLogos(this);
		getSupportActionBar().setSubtitle(mBootLogos.getDeviceName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mBootLogos.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Before API level 5 the platform has no onBackPressed callback, so the first back key press
	 * (repeat count 0) is routed there by hand; later versions call it themselves.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
				&& (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mBootLogos.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
