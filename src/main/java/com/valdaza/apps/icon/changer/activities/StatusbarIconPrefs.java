/*
 * Shows the status-bar icon preference screen from an XML resource. The action bar has a Backups
 * button that opens ThemeBackupActivity and an Up button that closes the activity. Once created,
 * the activity listens to the default shared preferences, the store the screen writes to. When the
 * restore-wallpaper switch changes, its new value goes to WallpaperHelper to set the boot-time
 * wallpaper restore state.
 */
package com.valdaza.apps.icon.changer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.icon.changer.util.WallpaperHelper;
import com.jrummyapps.thememanager.R;

@SuppressWarnings("deprecation")
public class StatusbarIconPrefs extends SherlockPreferenceActivity {

	private static final int MENU_BACKUPS = Menu.FIRST;
	/**
	 * Assigned in onCreate and used only to register the change listener.
	 */
	private static SharedPreferences sPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.statusbar_icon_prefs);
		sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sPrefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_BACKUPS, 0, getString(R.string.m_backups))
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// MENU_BACKUPS is Menu.FIRST (1), so it cannot collide with the android.R.id.home case
		// below.
		case MENU_BACKUPS:
			startActivity(new Intent(this, ThemeBackupActivity.class));
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
	 * inline anonymous listener could be garbage-collected and stop receiving changes.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			// Only this key is acted on. If the value is missing it reads as false, which disables
			// boot-time restore.
			if (key.equals("ic_restore_wallpaper_setting")) {
				boolean restoreWallpaper = prefs.getBoolean(
						"ic_restore_wallpaper_setting", false);
				WallpaperHelper.setWallpaperBootReceiverState(
						StatusbarIconPrefs.this, restoreWallpaper);
			}
		}
	};
}
