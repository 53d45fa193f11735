package com.valdaza.liberty.toolboxprp;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The main screen's settings: whether the tabs show their feature overviews (read by
 * RomToolboxTab).
 */
public class MainPreferences extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_prefs);
	}
}
