/*
 * Zipaligns each app's APK as root through AppAction's runner; the boolean
 * AppUtils.zipalignApkWithRoot returns decides the app's logged result.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Zipaligns the APKs of apps that are not aligned yet.
 */
public class AppZipalign extends AppAction {

	public AppZipalign(Context context) {
		super(context);
	}

	public void zipalign(AppInfo... apps) {
		execute(Action.Zipalign, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.zipalignApkWithRoot(mContext, app);
			}
		});
	}

}
