/*
 * Deletes each app's APK and data backup files through AppAction's runner and broadcasts what was
 * removed.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.apps.app.manager.types.AppInfo;

import java.io.File;

/**
 * Deletes the APK and data backups of apps and announces each deletion.
 */
public class DeleteBackup extends AppAction {

	public DeleteBackup(Context context) {
		super(context);
	}

	public void delete(AppInfo... backups) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		execute(Action.Delete_Backup, backups, new Job() {
			@Override
			public boolean run(AppInfo app) {
				File apk = app.getApkBackupFile(prefs);
				File data = app.getDataBackupFile(prefs);
				boolean deletedApk = apk.delete();
				boolean deletedData = data.exists() && data.delete();
				// Sent for every app, even when nothing was deleted, carrying the AppInfo and both
				// deletion outcomes.
				Intent intent = new Intent("com.valdaza.apps.app.manager.actions.DELETE_BACKUP");
				intent.putExtra("app_info", app);
				intent.putExtra("deleted_apk_backup", deletedApk);
				intent.putExtra("deleted_data_backup", deletedData);
				mContext.sendBroadcast(intent);
				// Only the APK deletion decides the logged result, so a failed data deletion still
				// counts as success.
				return deletedApk;
			}
		});
	}

}
