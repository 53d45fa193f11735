/*
 * Thin host for a ThemeList controller. onCreate builds the controller and starts loadThemeList,
 * and back presses and options-menu creation and selection are forwarded to it. The activity never
 * finishes itself on back; that decision belongs to the controller.
 */
package com.valdaza.apps.icon.changer.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.icon.changer.data.ThemeList;
import com.jrummyapps.thememanager.R;

public class ThemeListActivity extends SherlockActivity {

	private ThemeList mThemeList;

	@Override
	public void onBackPressed() {
		mThemeList.onBackPressed();
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		mThemeList = new ThemeList(this);
		mThemeList.loadThemeList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mThemeList.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before API level 5 the framework does not dispatch onBackPressed, so the first back
		// key-down is routed to it by hand.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The controller gets the first chance to handle the item; false falls through to the
		// default handling.
		if (mThemeList.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
