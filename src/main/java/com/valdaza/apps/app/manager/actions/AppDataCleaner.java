/*
 * Clears all data of each given package as root through AppAction's runner, logging the app as
 * succeeded when the command reports success.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Wipes the data of apps.
 */
public class AppDataCleaner extends AppAction {

	public AppDataCleaner(Context context) {
		super(context);
	}

	public void clearData(AppInfo... apps) {
		execute(Action.Wipe_Data, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.clearPackageWithRoot(app.packageName).success();
			}
		});
	}

}
