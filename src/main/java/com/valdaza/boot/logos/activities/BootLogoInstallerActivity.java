/*
 * Shows a preview of one boot logo passed in the launching intent under EXTRA_BOOT_LOGO as a
 * string map. Its "title" and "author" entries title the action bar, and menu creation and actions
 * go to a BootLogoInstaller. If the extra cannot be read, the activity shows a toast and finishes.
 */
package com.valdaza.boot.logos.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.boot.logos.data.BootLogoInstaller;
import com.jrummyapps.bootlogochanger.R;

import java.util.HashMap;

public class BootLogoInstallerActivity extends SherlockActivity {

	public static final String EXTRA_BOOT_LOGO = "boot_logo";
	private static final String TAG = "BootLogoInstallerActivity";

	private BootLogoInstaller mInstaller;

	/**
	 * Logs, toasts and finishes; each caller returns right after, so onCreate stops before
	 * touching the map.
	 */
	private void exitWithError(String errorMessage) {
		Log.d(TAG, "Failed starting boot logo installer: " + errorMessage);
		Toast.makeText(
				getApplicationContext(),
				"Failed initializing the boot logo installer.\nError:"
						+ errorMessage, Toast.LENGTH_LONG).show();
		finish();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bl_preview);

		HashMap<String, String> bootLogo = null;
		// A launch without an extras bundle makes getExtras() return null and this call throw
		// NullPointerException, and a value of another type throws ClassCastException; both end
		// the activity.
		try {
			bootLogo = (HashMap<String, String>) getIntent().getExtras()
					.getSerializable(EXTRA_BOOT_LOGO);
		} catch (ClassCastException e) {
			exitWithError(e.getLocalizedMessage());
			return;
		} catch (NullPointerException e) {
			exitWithError(e.getLocalizedMessage());
			return;
		} catch (Exception e) {
			exitWithError(e.getLocalizedMessage());
			return;
		}

		String title = bootLogo.get("title");
		String subtitle = bootLogo.get("author");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(title);
		actionBar.setSubtitle("By: " + subtitle);

		mInstaller = new BootLogoInstaller(this);
		mInstaller.setBootLogo(bootLogo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mInstaller.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The installer gets the first chance at each item; only items it leaves unhandled reach the
	 * home check, where the up arrow closes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mInstaller.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
