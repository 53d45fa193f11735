/*
 * Installs the APK at each app's apkPath as root, one app at a time, through AppAction's shared
 * worker thread, notification and history log.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Installs APK files as root.
 */
public class ApkInstaller extends AppAction {

	public ApkInstaller(Context context) {
		super(context);
	}

	public void install(AppInfo... apps) {
		execute(Action.Install, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.installApkWithRoot(app.apkPath).success();
			}
		});
	}

}
