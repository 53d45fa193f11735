/*
 * Shows the App Manager's settings from XML. At runtime it fills both click-action lists with the
 * same labels and values. It re-evaluates the package receiver whenever one of its two settings
 * changes.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.valdaza.apps.app.manager.receivers.PackageReceiver;
import com.valdaza.apps.app.manager.utils.AppPrefs;
import com.jrummyapps.appmanager.R;

/**
 * The App Manager's settings. The package receiver is switched on while a setting needs it.
 */
public class AppManagerPreferences extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_manager_prefs);
		// Labels and CLICK_ACTIONS are matched by index, so the two AppPrefs arrays must have the
		// same length and order.
		String[] labels = new String[AppPrefs.CLICK_ACTION_STRING_IDS.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = getString(AppPrefs.CLICK_ACTION_STRING_IDS[i]);
		}
		for (String key : new String[] { AppPrefs.KEY_APP_ITEM_CLICK_ACTION, AppPrefs.KEY_APP_ITEM_LONG_CLICK_ACTION }) {
			ListPreference pref = (ListPreference) findPreference(key);
			pref.setEntries(labels);
			pref.setEntryValues(AppPrefs.CLICK_ACTIONS);
		}
		// Registered here and unregistered in onDestroy, so the listener lives exactly as long as
		// the activity.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only these two keys affect the receiver; any other settings change is ignored.
		if ("backup_on_install".equals(key) || "delete_on_uninstall".equals(key)) {
			PackageReceiver.setPackageReceiverState(this);
		}
	}

}
