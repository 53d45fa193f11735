package com.valdaza.apps.rom.installer.activities;

import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jrummyapps.android.billing.BillingProcessor;
import com.jrummyapps.rominstaller.R;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.rom.installer.util.RomPrefs;

/**
 * Settings of the ROM installer. The ROM list's sort order is kept as an int.
 */
public class RomInstallerPreferences extends SherlockPreferenceActivity {

	private BillingProcessor mBillingProcessor;

	/**
	 * The running ROM's version, as ROM manifests name it.
	 */
	public static String getRomVersion() {
		return RootCommands.getprop("ro.modversion", Build.DISPLAY);
	}

	public BillingProcessor getBillingProcessor() {
		if (mBillingProcessor == null) mBillingProcessor = new BillingProcessor(this, null, null);
		return mBillingProcessor;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.rom_installer_prefs);
		final RomPrefs prefs = new RomPrefs(this);
		ListPreference sort = (ListPreference) findPreference(RomPrefs.KEY_ROM_LIST_SORT_TYPE);
		sort.setValue(String.valueOf(prefs.getInt(RomPrefs.KEY_ROM_LIST_SORT_TYPE, 0)));
		sort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				prefs.setInt(RomPrefs.KEY_ROM_LIST_SORT_TYPE, Integer.parseInt((String) newValue));
				((ListPreference) preference).setValue((String) newValue);
				return false;
			}

		});
	}

	@Override
	protected void onDestroy() {
		if (mBillingProcessor != null) mBillingProcessor.release();
		super.onDestroy();
	}

}
