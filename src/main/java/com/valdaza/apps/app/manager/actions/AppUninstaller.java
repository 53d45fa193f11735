/*
 * Uninstalls each app as root from its ApplicationInfo through AppAction's runner; the app is
 * logged as succeeded when the uninstall command reports success.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Uninstalls apps as root; system apps lose their APK too.
 */
public class AppUninstaller extends AppAction {

	public AppUninstaller(Context context) {
		super(context);
	}

	public void uninstall(AppInfo... apps) {
		execute(Action.Uninstall, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.uninstallAppWithRoot(app.applicationInfo).success();
			}
		});
	}

}
