/*
 * Service that maps the intent's action, with PREFIX stripped, to a batch AppAction run over every
 * app in the "app_list" extra. Options come from boolean extras with defaults of true, and prepare
 * passes the notification setting to each action before it runs. Dispatch happens directly in
 * onStartCommand; afterwards the service stops with this start's id, and START_NOT_STICKY keeps
 * the system from restarting it with this intent.
 */
package com.valdaza.apps.app.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdaza.apps.app.manager.actions.App2PhoneMover;
import com.valdaza.apps.app.manager.actions.App2SdMover;
import com.valdaza.apps.app.manager.actions.AppAction;
import com.valdaza.apps.app.manager.actions.AppBackup;
import com.valdaza.apps.app.manager.actions.AppDataCleaner;
import com.valdaza.apps.app.manager.actions.AppDefroster;
import com.valdaza.apps.app.manager.actions.AppFreezer;
import com.valdaza.apps.app.manager.actions.AppRestore;
import com.valdaza.apps.app.manager.actions.AppUninstaller;
import com.valdaza.apps.app.manager.actions.DeleteBackup;
import com.valdaza.apps.app.manager.actions.GooglePlayLinker;
import com.valdaza.apps.app.manager.types.AppInfo;

import java.util.ArrayList;

/**
 * Runs a batch action over the apps in the "app_list" extra.
 */
public class AppActionService extends Service {

	/**
	 * Removed from the action, so "com.valdaza.apps.app.manager.service.ACTION_FREEZE_APPS" and a
	 * bare "ACTION_FREEZE_APPS" both match the same branch.
	 */
	private static final String PREFIX = "com.valdaza.apps.app.manager.service.";

	/**
	 * Shared field that each start overwrites before any prepare call of that start.
	 */
	private boolean mShowNotification;

	/**
	 * The generic return keeps the concrete class, so its own setters, such as setBackupApk, can
	 * be chained after prepare.
	 */
	private <T extends AppAction> T prepare(T action) {
		action.setShowNotification(mShowNotification);
		return action;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent must carry both the list and an action; toArray and replace would throw on
		// null.
		ArrayList<AppInfo> list = intent.getParcelableArrayListExtra("app_list");
		AppInfo[] apps = list.toArray(new AppInfo[0]);
		String action = intent.getAction().replace(PREFIX, "");
		// The extra is inverted: passing hide_statusbar_progress as true turns notifications off,
		// and leaving it out shows them.
		mShowNotification = !intent.getBooleanExtra("hide_statusbar_progress", false);
		if (action.equals("ACTION_BACKUP_APPS")) {
			// backup_apk defaults to true, so the APK is included unless the caller turns it off.
			prepare(new AppBackup(this)).setBackupApk(intent.getBooleanExtra("backup_apk", true)).backup(apps);
		} else if (action.equals("ACTION_RESTORE_APPS")) {
			prepare(new AppRestore(this)).setRestoreApk(intent.getBooleanExtra("restore_apk", true))
					.setLinkToGooglePlay(intent.getBooleanExtra("restore_google_play_link", true)).restore(apps);
		} else if (action.equals("ACTION_UNINSTALL_APPS")) {
			prepare(new AppUninstaller(this)).uninstall(apps);
		} else if (action.equals("ACTION_DELETE_APP_BACKUPS")) {
			prepare(new DeleteBackup(this)).delete(apps);
		} else if (action.equals("ACTION_MOVE_APPS_TO_PHONE")) {
			prepare(new App2PhoneMover(this)).move2phone(apps);
		} else if (action.equals("ACTION_MOVE_APPS_TO_SDCARD")) {
			prepare(new App2SdMover(this)).move2sd(apps);
		} else if (action.equals("ACTION_FREEZE_APPS")) {
			prepare(new AppFreezer(this)).freeze(apps);
		} else if (action.equals("ACTION_DEFROST_APPS")) {
			prepare(new AppDefroster(this)).defrost(apps);
		} else if (action.equals("ACTION_CLEAR_APP_DATA")) {
			prepare(new AppDataCleaner(this)).clearData(apps);
		} else if (action.equals("ACTION_LINK_APPS_TO_GOOGLE_PLAY") || action.equals("ACTION_FORCE_AUTO_UPDATES")) {
			// Google Play updates only the apps it installed itself.
			prepare(new GooglePlayLinker(this)).linkToGooglePlayStore(apps);
		} else if (action.equals("ACTION_BREAK_GOOGLE_PLAY_LINKS")) {
			// An action that matches no branch runs nothing, but the service still stops.
			prepare(new GooglePlayLinker(this)).breakGooglePlayLink(apps);
		}
		// stopSelf(startId) stops the service only if no later start has arrived since.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

}
