/*
 * Uploads every app in "APPS" to Dropbox on a worker thread, in list order, and then stops the
 * service with this start's id. The shared DropboxHelper instance supplies the API object for each
 * upload.
 */
package com.valdaza.apps.app.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdaza.apps.app.manager.cloud.dropbox.DropboxBackupUtil;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dropbox.DropboxHelper;

import java.util.ArrayList;

/**
 * Uploads the apps in the "APPS" extra to Dropbox, one after the other.
 */
public class DropboxBackupService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final ArrayList<AppInfo> apps = intent.getParcelableArrayListExtra("APPS");
		final DropboxBackupUtil util = new DropboxBackupUtil(this);
		final DropboxHelper helper = DropboxHelper.getInstance(this);
		new Thread() {
			@Override
			public void run() {
				for (AppInfo app : apps) {
					// mApi is read again on every pass, so each upload uses whatever API object
					// the helper holds at that moment.
					util.upload(helper.mApi, app);
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

}
