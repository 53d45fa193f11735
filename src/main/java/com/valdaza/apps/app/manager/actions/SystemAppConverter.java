/*
 * Converts each given user app to a system app as root through AppAction's runner; the boolean
 * AppUtils.convertToSystemAppWithRoot returns is the app's logged result.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Makes user apps system apps.
 */
public class SystemAppConverter extends AppAction {

	public SystemAppConverter(Context context) {
		super(context);
	}

	public void convertToSystemApp(AppInfo... apps) {
		execute(Action.Convert_To_System_App, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.convertToSystemAppWithRoot(mContext, app);
			}
		});
	}

}
