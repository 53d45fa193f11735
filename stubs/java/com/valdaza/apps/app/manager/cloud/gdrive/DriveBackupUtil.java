package com.valdaza.apps.app.manager.cloud.gdrive;

import android.content.Context;

import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.gdrive.DriveHelper;

/**
 * Stand-in for the app manager's Google Drive backups (not part of the app): Google Drive is a
 * sign-in service that is not available here, so an upload always fails at once.
 */
public class DriveBackupUtil {

	public DriveBackupUtil(Context context, DriveHelper drive) {
	}

	public void upload(AppInfo app, boolean deleteBackupAfterUpload, boolean backupData,
			CloudAppHelper.OnUploadListener listener) {
		CloudAppHelper.onFinishedUpload(listener, app, false);
	}

}
