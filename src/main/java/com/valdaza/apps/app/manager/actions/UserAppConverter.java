/*
 * Converts each given system app to a user app as root through AppAction's runner; the boolean
 * AppUtils.convertToUserAppWithRoot returns is the app's logged result.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Makes system apps user apps.
 */
public class UserAppConverter extends AppAction {

	public UserAppConverter(Context context) {
		super(context);
	}

	public void convertToUserApp(AppInfo... apps) {
		execute(Action.Convert_To_User_App, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.convertToUserAppWithRoot(mContext, app);
			}
		});
	}

}
