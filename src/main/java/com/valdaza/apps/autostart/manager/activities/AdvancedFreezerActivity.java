/*
 * Screen that shows the components of the package named by the PACKAGE_NAME intent extra, using
 * the shared list layout and leaving loading and toggling to AdvancedFreezer.
 */
package com.valdaza.apps.autostart.manager.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.autostart.manager.data.AdvancedFreezer;
import com.jrummyapps.autostartmanager.R;

public class AdvancedFreezerActivity extends SherlockActivity {
	
	public static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
	
	private AdvancedFreezer mAdvancedFreezer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		
		mAdvancedFreezer = new AdvancedFreezer(this);
		// The starting intent must carry extras; if it has none, getExtras() returns null and this
		// line throws.
		mAdvancedFreezer.load(getIntent().getExtras().getString(EXTRA_PACKAGE_NAME));
	}
}
