/*
 * Restores backups through AppAction's runner. For each app it reinstalls the APK as root,
 * optionally naming the default installer, then unpacks the data archive if one exists and resets
 * permissions. The setters toggle each step and return this so calls can be chained.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

import java.io.File;

/**
 * Installs backed up APKs and unpacks their data archives.
 */
public class AppRestore extends AppAction {

	private boolean mRestoreApk = true;
	private boolean mRestoreAppData = true;
	private boolean mLinkToGooglePlay = true;

	public AppRestore(Context context) {
		super(context);
	}

	public AppRestore setRestoreApk(boolean restoreApk) {
		mRestoreApk = restoreApk;
		return this;
	}

	public AppRestore setRestoreAppData(boolean restoreAppData) {
		mRestoreAppData = restoreAppData;
		return this;
	}

	public AppRestore setLinkToGooglePlay(boolean link) {
		mLinkToGooglePlay = link;
		return this;
	}

	public void restore(AppInfo... backups) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		execute(Action.Restore, backups, new Job() {
			@Override
			public boolean run(AppInfo app) {
				boolean success = true;
				if (mRestoreApk) {
					// With linking off the installer is null, the same value breakGooglePlayLink
					// passes.
					String installer = mLinkToGooglePlay ? AppUtils.DEFAULT_INSTALLER_NAME : null;
					success = AppUtils.installApkWithRoot(true, installer, app.apkPath).success();
				}
				File data = app.getDataBackupFile(prefs);
				// A missing data archive is skipped instead of being counted as a failure.
				if (mRestoreAppData && data.exists()) {
					success &= AppUtils.restoreTarGz(mContext, data).success();
					// Its result is ignored, so a failed permission fix does not mark the restore
					// as failed.
					AppUtils.fixPermissionsWithRoot(mContext, app);
				}
				return success;
			}
		});
	}

}
