/*
 * Shows a CloudAppList for Google Drive whose delete and restore hooks do nothing and whose login
 * hooks go to a DriveHelper.
 */
package com.valdaza.apps.app.manager.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.data.CloudAppList;
import com.valdaza.apps.gdrive.DriveHelper;
import com.jrummyapps.appmanager.cloud.R;

import java.util.ArrayList;

/**
 * Hosts the list of the Google Drive backups. Drive is reached only through DriveBackupUtil,
 * which uploads; the list shows what this screen can read back, which is nothing.
 */
public class DriveBackupListActivity extends SherlockActivity {

	private CloudAppList mList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		final DriveHelper drive = new DriveHelper(this).init(false);
		// The list is handed the window's root view to build its UI in.
		mList = new CloudAppList(this, (ViewGroup) findViewById(android.R.id.content).getRootView()) {
			// Deleting and restoring, whether of one backup or of the selected ones, are left
			// empty, so those list actions have no effect here.
			@Override
			public void delete(CloudApp backup) {
			}

			@Override
			protected void deleteSelected(ArrayList<CloudApp> backups) {
			}

			@Override
			public void restore(CloudApp backup) {
			}

			@Override
			protected void restoreSelected(ArrayList<CloudApp> backups) {
			}

			@Override
			public boolean isLoggedIn() {
				return drive.isLoggedIn();
			}

			@Override
			public void logIn() {
				drive.logIn();
			}
		};
		// The service and the loaded flag are set before showList and toggleEmptyList run below.
		mList.CLOUD_SERVICE = CloudApp.CloudService.GoogleDrive;
		// Marked loaded even though nothing is fetched.
		mList.mLoaded = true;
		mList.showList();
		mList.toggleEmptyList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The list is told of the destruction after the activity's own onDestroy has run.
		mList.onDestroy();
	}

}
