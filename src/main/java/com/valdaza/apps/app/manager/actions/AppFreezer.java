/*
 * Disables each given package as root through AppAction's runner, with AppDefroster as the
 * reverse; each app's success comes from the root command's result.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Freezes apps with pm disable.
 */
public class AppFreezer extends AppAction {

	public AppFreezer(Context context) {
		super(context);
	}

	public void freeze(AppInfo... apps) {
		execute(Action.Freeze, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.disablePackageWithRoot(app.packageName).success();
			}
		});
	}

}
