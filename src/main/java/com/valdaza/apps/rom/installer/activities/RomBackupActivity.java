/*
 * Backup-and-restore screen: a BackupList is created, loaded with the flag true, and its root view
 * set as content; onDestroy goes to the list first, then to the superclass.
 */
package com.valdaza.apps.rom.installer.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.rom.installer.content.BackupList;
import com.jrummyapps.rominstaller.R;

public class RomBackupActivity extends SherlockActivity {

	private BackupList mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.backup_and_restore);
		mView = new BackupList(this);
		mView.load(true);
		setContentView(mView.getRootView());
	}

	@Override
	public void onDestroy() {
		mView.onDestroy();
		super.onDestroy();
	}

}
