/*
 * Shows cloud backup settings with one account entry each for Box, Dropbox and Google Drive, and
 * each entry's summary says whether that service is logged in. Clicking an entry starts that
 * service's login. Activity results go to the Box helper and then to Drive, and onResume forwards
 * to the Box and Dropbox helpers. The summaries are refreshed on create and after every activity
 * result.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.jrummyapps.appmanager.cloud.R;

/**
 * Cloud backup settings, and the accounts to log in to.
 */
public class CloudBackupPreferences extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private BoxHelper mBoxHelper;
	private DriveHelper mDriveHelper;
	private DropboxHelper mDropboxHelper;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cloud_backup_prefs);
		mBoxHelper = new BoxHelper(this);
		mDriveHelper = new DriveHelper(this).init(false);
		mDropboxHelper = DropboxHelper.getInstance(this);
		// Every one of these keys must exist in cloud_backup_prefs, or findPreference returns null
		// here.
		for (String key : new String[] { "box_account", "dropbox_account", "google_drive_account" }) {
			findPreference(key).setOnPreferenceClickListener(this);
		}
		setSummaries();
	}

	@SuppressWarnings("deprecation")
	private void setSummaries() {
		findPreference("box_account").setSummary(mBoxHelper.isLoggedIn() ? R.string.logged_in : R.string.not_logged_in);
		findPreference("dropbox_account").setSummary(mDropboxHelper.isLoggedIn() ? R.string.logged_in : R.string.not_logged_in);
		findPreference("google_drive_account").setSummary(mDriveHelper.isLoggedIn() ? R.string.logged_in : R.string.not_logged_in);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Any key other than the Box and Dropbox ones falls through to Drive, so a new account
		// entry needs its own branch.
		if (key.equals("box_account")) mBoxHelper.logIn();
		else if (key.equals("dropbox_account")) mDropboxHelper.logIn();
		else mDriveHelper.logIn();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Drive only sees the result when the Box helper did not handle it; Dropbox gets none
		// here.
		if (!mBoxHelper.onActivityResult(requestCode, resultCode, data)) {
			mDriveHelper.onActivityResult(requestCode, resultCode, data);
		}
		setSummaries();
	}

	@Override
	public void onResume() {
		super.onResume();
		mBoxHelper.onResume();
		mDropboxHelper.onActivityResume();
	}

}
