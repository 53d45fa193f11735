/*
 * Runs one Job over an array of apps on a new background thread. It inserts an in_progress history
 * row first and updates that row to completed with the per-app results at the end. Subclasses wrap
 * a single AppUtils call in a Job and hand it to execute with their Action. The optional start
 * listener is called on the caller's thread before any work begins.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.ProgressNotificationHelper;
import com.jrummyapps.appmanager.R;

/**
 * Runs one action over several apps on a worker thread, with an ongoing notification, and logs
 * the result of every app in the actions history.
 */
public class AppAction {

	/**
	 * Each constant carries the drawable shown for it, and its name is stored as the history row's
	 * action text, so renaming a constant changes what new rows store.
	 */
	public enum Action {
		Install(R.drawable.ic_action_install_apk),
		Freeze(R.drawable.ic_action_freeze),
		Defrost(R.drawable.ic_action_freeze),
		Uninstall(R.drawable.ic_action_trash),
		Wipe_Data(R.drawable.ic_action_delete),
		Wipe_Cache(R.drawable.ic_action_delete),
		Fix_Permissions(R.drawable.ic_action_settings),
		Zipalign(R.drawable.ic_action_archive),
		Link_To_Google_Play(R.drawable.ic_action_google_play),
		Break_Google_Play_Link(R.drawable.ic_action_google_play),
		Move_To_SD_Card(R.drawable.ic_action_io),
		Move_To_Phone(R.drawable.ic_action_io),
		Convert_To_System_App(R.drawable.ic_action_android),
		Convert_To_User_App(R.drawable.ic_action_android),
		Backup(R.drawable.ic_action_backup_dark),
		Restore(R.drawable.ic_action_backup_folder),
		Delete_Backup(R.drawable.ic_action_trash);

		private int drawableId;

		private Action(int drawableId) {
			this.drawableId = drawableId;
		}
	}

	public interface OnProgressStartListener {
		void onStart();
	}

	/** The work done for one app; true when it succeeded */
	protected interface Job {
		boolean run(AppInfo app);
	}

	protected Context mContext;
	protected PackageManager mPackageManager;
	private ProgressNotificationHelper mNotification;
	private OnProgressStartListener mOnProgressStartListener;
	/**
	 * When false, execute posts neither the ongoing nor the finished notification, but the history
	 * row is still written.
	 */
	private boolean mShowNotification = true;

	public AppAction(Context context) {
		mContext = context;
		mPackageManager = context.getPackageManager();
		// Made here, on the caller's thread, so its handler posts to that thread.
		mNotification = new ProgressNotificationHelper(context);
	}

	public static int getActionDrawableId(Action action) {
		return action.drawableId;
	}

	public void setOnProgressStartListener(OnProgressStartListener listener) {
		mOnProgressStartListener = listener;
	}

	public void setShowNotification(boolean show) {
		mShowNotification = show;
	}

	protected void execute(final Action action, final AppInfo[] apps, final Job job) {
		if (mOnProgressStartListener != null) {
			mOnProgressStartListener.onStart();
		}
		// For example, Move_To_SD_Card gives the notification title "Move To SD Card".
		final String title = action.toString().replace('_', ' ');
		final AppActionsDatabase database = new AppActionsDatabase(mContext);
		database.open(true);
		// The row is inserted on the caller's thread before the worker starts, so the worker
		// already knows rowId; packages start empty.
		final long rowId = database.create(action.toString(), "", "in_progress", System.currentTimeMillis());
		database.close();
		if (mShowNotification) {
			mNotification.startOngoingNotification(title, "", apps.length, 0);
		}
		new Thread() {
			@Override
			public void run() {
				StringBuilder packages = new StringBuilder();
				int succeeded = 0;
				for (int i = 0; i < apps.length; i++) {
					// Colons and semicolons separate fields and entries in the packages column, so
					// they are replaced with spaces to keep entries parseable.
					String name = apps[i].getAppName(mPackageManager).replaceAll("[:;]", " ");
					if (mShowNotification) {
						mNotification.updateOngoingNotification(name, apps.length, i);
					}
					boolean success;
					try {
						success = job.run(apps[i]);
					} catch (Exception e) {
						success = false;
					}
					if (success) succeeded++;
					// Builds entries such as "com.example:true:Example;" for every app, whether it
					// succeeded or not.
					packages.append(apps[i].packageName + ":" + success + ":" + name + ";");
				}
				database.open(true);
				database.update(rowId, packages.toString(), "completed");
				database.close();
				if (mShowNotification) {
					// The message receives succeeded and apps.length, for example 2 and 3 when one
					// of three apps failed.
					String message = mContext.getString(R.string.action_result, succeeded, apps.length);
					mNotification.dismissOngoingNotification();
					mNotification.showFinishedNotification(title, message, message);
				}
			}
		}.start();
	}

}
