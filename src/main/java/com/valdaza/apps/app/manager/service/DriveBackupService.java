/*
 * Uploads every app in "APPS" to Google Drive on a worker thread, one after another, then stops
 * the service with this start's id. Whether data goes along, and whether the local backup is
 * deleted afterwards, come from CloudAppHelper settings.
 */
package com.valdaza.apps.app.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.cloud.gdrive.DriveBackupUtil;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.gdrive.DriveHelper;

import java.util.ArrayList;

/**
 * Uploads the apps in the "APPS" extra to Google Drive, one after the other.
 */
public class DriveBackupService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final ArrayList<AppInfo> apps = intent.getParcelableArrayListExtra("APPS");
		// The Drive helper is set up on the calling thread, before the worker starts.
		final DriveBackupUtil util = new DriveBackupUtil(this, new DriveHelper(this).init(false));
		new Thread() {
			@Override
			public void run() {
				for (AppInfo app : apps) {
					util.upload(app, CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD,
							CloudAppHelper.UPLOAD_APPLICATION_DATA, null);
				}
				// Called from the worker only after the last upload, so the service stays alive
				// while uploads run.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

}
