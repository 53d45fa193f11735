package com.valdaza.file.manager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jrummyapps.rootbrowser.R;

/**
 * The browser's settings. A change raises sReloadPreferences and sReloadFiles, so that the open
 * file lists reload them when their activity restarts; that activity lowers them again.
 */
public class RootBrowserPrefs extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static boolean sReloadFiles;
	public static boolean sReloadPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.rootbrowser_prefs);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		sReloadPreferences = true;
		sReloadFiles = true;
	}
}
