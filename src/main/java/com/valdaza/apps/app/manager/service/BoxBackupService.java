/*
 * Picks its work from the action's suffix: UPLOAD_TO_BOX uploads each AppInfo in "APPS",
 * DELETE_BOX_APPS deletes each CloudApp in "CLOUD_APPS", and any other action restores them. One
 * BoxHelper serves every task of a start. The tasks are started in a loop, and the service stops
 * with this start's id right after.
 */
package com.valdaza.apps.app.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.cloud.box.BoxAppBackup;
import com.valdaza.apps.app.manager.cloud.box.BoxAppDeleter;
import com.valdaza.apps.app.manager.cloud.box.BoxAppRestore;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.box.BoxHelper;

import java.util.ArrayList;

/**
 * Uploads the apps in the "APPS" extra to Box, or deletes or restores the Box backups in the
 * "CLOUD_APPS" extra.
 */
public class BoxBackupService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BoxHelper box = new BoxHelper(this);
		String action = intent.getAction();
		if (action.endsWith("UPLOAD_TO_BOX")) {
			ArrayList<AppInfo> apps = intent.getParcelableArrayListExtra("APPS");
			for (AppInfo app : apps) {
				// Whether app data goes up along with the APK follows
				// CloudAppHelper.UPLOAD_APPLICATION_DATA.
				new BoxAppBackup(box, app).setBackupData(CloudAppHelper.UPLOAD_APPLICATION_DATA).execute();
			}
		} else {
			ArrayList<CloudApp> backups = intent.getParcelableArrayListExtra("CLOUD_APPS");
			for (CloudApp backup : backups) {
				// The suffix is tested inside the loop, so all backups of one start get the same
				// operation.
				if (action.endsWith("DELETE_BOX_APPS")) {
					new BoxAppDeleter(box).execute(backup, null);
				} else {
					new BoxAppRestore(box).execute(backup, null);
				}
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

}
