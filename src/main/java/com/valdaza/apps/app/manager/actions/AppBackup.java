/*
 * Backs up each app through AppAction's runner. The APK goes to the backup file location read from
 * preferences, and the data goes to a tar.gz. Either part can be switched off with the chained
 * setters.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

import java.io.File;

/**
 * Copies the APKs, and the data as a tar.gz, to the backup folder and announces each backup.
 */
public class AppBackup extends AppAction {

	private boolean mBackupApk = true;
	private boolean mBackupData = true;
	private CloudAppHelper mCloudHelper;

	public AppBackup(Context context) {
		super(context);
		mCloudHelper = new CloudAppHelper(context);
	}

	public AppBackup setBackupApk(boolean backupApk) {
		mBackupApk = backupApk;
		return this;
	}

	public AppBackup setBackupData(boolean backupData) {
		mBackupData = backupData;
		return this;
	}

	public void backup(AppInfo... apps) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		execute(Action.Backup, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				File apk = app.getApkBackupFile(prefs);
				boolean success = true;
				if (mBackupApk) {
					success = AppUtils.backupApk(mContext, app, apk).success();
				}
				// Captured before the data step, so the cloud broadcast depends only on the APK
				// copy and not on whether the data backup failed.
				boolean apkWritten = mBackupApk && success;
				if (mBackupData) {
					// The &= makes the app fail if either part fails; with both parts switched
					// off, success stays true.
					success &= AppUtils.backupAppDataToTarGz(mContext, app).success();
				}
				if (apkWritten) {
					mCloudHelper.sendBackupCompleteBroadcast(apk);
				}
				return success;
			}
		});
	}

}
