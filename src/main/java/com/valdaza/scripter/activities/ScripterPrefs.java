package com.valdaza.scripter.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jrummyapps.scripter.R;

/**
 * The scripter's settings: the order of the script list (read by Scripter.sortScripts).
 */
public class ScripterPrefs extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.scripter_prefs);
	}
}
