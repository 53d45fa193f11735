package com.valdaza.apps.cpu.control.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jrummyapps.cpucontrol.R;

/**
 * Preferences of CPU control: boot delay, profile delay, the temperature warning's sound and icon,
 * and whether the sliders keep re-reading the kernel's values.
 */
public class CpuControlPrefs extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cpu_control_prefs);
	}

}
