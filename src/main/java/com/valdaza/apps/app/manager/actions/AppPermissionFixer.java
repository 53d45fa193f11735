package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Sets the owners and modes of the apps' APKs and data again.
 */
public class AppPermissionFixer extends AppAction {

	public AppPermissionFixer(Context context) {
		super(context);
	}

	public void fixPermissions(AppInfo... apps) {
		execute(Action.Fix_Permissions, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.fixPermissionsWithRoot(mContext, app).success();
			}
		});
	}

}
