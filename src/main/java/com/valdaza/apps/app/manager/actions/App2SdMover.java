/*
 * Moves each given app to external storage through AppAction's runner; the boolean
 * AppUtils.moveAppToExternalStorage returns decides whether the app is logged as succeeded.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;

/**
 * Moves apps to the SD card.
 */
public class App2SdMover extends AppAction {

	public App2SdMover(Context context) {
		super(context);
	}

	public void move2sd(AppInfo... apps) {
		execute(Action.Move_To_SD_Card, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.moveAppToExternalStorage(mContext, app);
			}
		});
	}

}
