/*
 * Clears each app's cache as root, by package name, through AppAction's runner; the app is logged
 * as succeeded when the root command reports success.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Wipes the cache of apps.
 */
public class AppCacheCleaner extends AppAction {

	public AppCacheCleaner(Context context) {
		super(context);
	}

	public void clearCache(AppInfo... apps) {
		execute(Action.Wipe_Cache, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.clearPackageCacheWithRoot(mContext, app.packageName).success();
			}
		});
	}

}
