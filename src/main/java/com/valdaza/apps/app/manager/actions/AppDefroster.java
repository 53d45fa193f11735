/*
 * Enables each given package again as root through AppAction's runner, undoing AppFreezer; each
 * package's success comes from the root command's result.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Defrosts apps with pm enable.
 */
public class AppDefroster extends AppAction {

	public AppDefroster(Context context) {
		super(context);
	}

	public void defrost(AppInfo... apps) {
		execute(Action.Defrost, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.enablePackageWithRoot(app.packageName).success();
			}
		});
	}

}
