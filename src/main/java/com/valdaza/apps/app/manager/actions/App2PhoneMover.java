/*
 * Moves each given app to internal storage through AppAction's runner; an app counts as succeeded
 * when AppUtils.moveAppToInternalStorage returns true, and a thrown exception counts as failure.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Moves apps back to the phone's storage.
 */
public class App2PhoneMover extends AppAction {

	public App2PhoneMover(Context context) {
		super(context);
	}

	public void move2phone(AppInfo... apps) {
		execute(Action.Move_To_Phone, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.moveAppToInternalStorage(mContext, app);
			}
		});
	}

}
