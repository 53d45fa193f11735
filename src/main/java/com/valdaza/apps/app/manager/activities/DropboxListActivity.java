/*
 * Shows the backups found in the Dropbox backup folder and lets the user restore or delete them.
 * onCreate sets up a CloudAppList whose delete, restore and login hooks call DropboxBackupUtil and
 * DropboxHelper. load then fetches the listing on a worker thread and hands it to the list on the
 * UI thread. The list's mLoaded flag gates the options menu, so the sort and filter entries appear
 * only after load finishes and invalidates the menu.
 */
package com.valdaza.apps.app.manager.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.dropbox.DropboxBackupUtil;
import com.valdaza.apps.app.manager.data.CloudAppList;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.jrummyapps.appmanager.cloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the list of the backups in the Dropbox backup folder.
 */
public class DropboxListActivity extends SherlockActivity {

	private CloudAppList mList;
	private DropboxHelper mDropboxHelper;
	private DropboxBackupUtil mDropboxUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before the content view is set. This one lets the
		// list show the indeterminate progress spinner in the action bar.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		mDropboxHelper = DropboxHelper.getInstance(this);
		mDropboxUtil = new DropboxBackupUtil(this);
		mList = new CloudAppList(this, (ViewGroup) findViewById(android.R.id.content).getRootView()) {

			@Override
			public void delete(final CloudApp backup) {
				new Thread() {
					public void run() {
						// The delete runs off the UI thread. The backup is removed from mCloudApps
						// only when the delete reports success, and that removal is posted back to
						// the main thread. There the list is re-sorted, re-filtered and switched
						// to its empty view if nothing is left.
						if (mDropboxUtil.delete(mDropboxHelper.mApi, backup)) {
							sHandler.post(new Runnable() {
								public void run() {
									mCloudApps.remove(backup);
									sortAndFilter();
									toggleEmptyList();
								}
							});
						}
					}
				}.start();
			}

			@Override
			protected void deleteSelected(ArrayList<CloudApp> backups) {
				// Each backup gets its own thread through delete, so the removals run side by side
				// and each one updates the list when it finishes.
				for (CloudApp backup : backups) delete(backup);
			}

			@Override
			public void restore(final CloudApp backup) {
				new Thread() {
					public void run() {
						mDropboxUtil.restoreCloudApp(mDropboxHelper.mApi, backup, null);
					}
				}.start();
			}

			@Override
			protected void restoreSelected(ArrayList<CloudApp> backups) {
				for (CloudApp backup : backups) restore(backup);
			}

			@Override
			public boolean isLoggedIn() {
				return mDropboxHelper.isLoggedIn();
			}

			@Override
			public void logIn() {
				mDropboxHelper.logIn();
			}
		};
		mList.CLOUD_SERVICE = CloudApp.CloudService.Dropbox;
		load();
	}

	private void load() {
		mList.showSupportProgress(true);
		mList.showProgress();
		new Thread() {
			public void run() {
				final List<CloudApp> backups = mDropboxUtil.listBackupsOnDropbox(mDropboxHelper.mApi, true);
				runOnUiThread(new Runnable() {
					public void run() {
						// A null listing adds nothing, so the list ends up showing its empty view.
						if (backups != null) mList.mCloudApps.addAll(backups);
						mList.sortAndFilter();
						mList.hideProgress();
						mList.showList();
						mList.toggleEmptyList();
						mList.showSupportProgress(false);
						// This is set last, and invalidateOptionsMenu then rebuilds the menu so
						// onCreateOptionsMenu adds the list's sort and filter submenus.
						mList.mLoaded = true;
						invalidateOptionsMenu();
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mList.mLoaded) mList.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mList.mLoaded && mList.onOptionsItemSelected(item)) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mList.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		mDropboxHelper.onActivityResume();
	}

}
