/*
 * Runs the boot work on a background thread. It first applies the saved minfree string and then
 * kills each package on the startup killer list. Static flags record which phase is running. The
 * worker clears them and posts a finish runnable through the shared handler, and finish stops the
 * service only once both flags are clear. handleCommand must run first, because it sets the static
 * preferences and the service reference that the worker reads.
 */
package com.valdaza.apps.task.manager.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.task.manager.data.Minfree;
import com.valdaza.apps.task.manager.receivers.BootReceiver;
import com.valdaza.apps.task.manager.util.TaskPrefs;
import com.valdaza.apps.task.manager.util.TaskUtil;

import java.util.List;

public class TaskManagerService extends Service {

	private static final String TAG = "TaskManagerService";

	private static boolean mKillingPackages;

	private static TaskPrefs mPrefs;

	private static TaskManagerService service;

	private static boolean mSettingMinfree;

	private static final Handler mHandler = new Handler();

	private Runnable mFinishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * Stops only when neither phase is in progress, so a finish posted early cannot end the
	 * service while work is still running.
	 */
	private void finish() {
		if (!mSettingMinfree && !mKillingPackages)
			stopSelf();
	}

	private void handleCommand(Intent intent) {
		try {
			mPrefs = new TaskPrefs(this);
			service = this;
			// A null intent, such as a sticky restart can deliver, throws here and is caught
			// below, which stops the service.
			Log.d(TAG, "handleCommand(" + intent.getAction() + ")");
			if (BootReceiver.ACTION_BOOT.equals(intent.getAction()))
				runBootScripts();
		} catch (Exception e) {
			Log.e(TAG, "Failed starting TaskManagerService", e);
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSettingMinfree = false;
	}

	@Deprecated
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This override replaces the default that forwards to onStart, so handleCommand runs once
		// per start on platforms that call onStartCommand.
		handleCommand(intent);
		return START_STICKY;
	}

	private void runBootScripts() {
		new Thread() {
			@Override
			public void run() {
				// Prepares a Looper for this worker thread; the thread never calls Looper.loop.
				Looper.prepare();
				try {
					// Set minfree values
					Log.i(TAG, "Setting minfree parameters at boot...");
					mSettingMinfree = true;
					String mMinfree = mPrefs.getString("saved_minfree_value",
							null);
					// With no saved value, the minfree step is skipped and only package killing
					// runs.
					if (mMinfree == null) {
						Log.i(TAG,
								"No minfree values saved. Skipped setting minfree parameters");
					} else {
					Shell.CommandResult result = Minfree.applyMinfreeValues(mMinfree);
					Log.i(TAG, "~-~-~-~- Minfree Results ~-~-~-~-");
					Log.i(TAG, "minfree values: " + mMinfree);
					Log.i(TAG, "stdout: " + result.stdout);
					Log.i(TAG, "stderr: " + result.stderr);
					Log.i(TAG, "exit_value: " + result.exitValue);
					Log.i(TAG, "~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~");
					}
					mSettingMinfree = false;
					// Kill packages at startup
					List<String> mPackageList = mPrefs
							.getStartupKillerPackageList();
					boolean mChuckNorris = mPrefs.getBoolean(
							"boot_killer_chuck_norris", false);
					Log.i(TAG, "Killing startup packages...");
					mKillingPackages = true;
					if (mPackageList.isEmpty()) {
						Log.i(TAG, "No packages set to be killed at boot");
						mKillingPackages = false;
						mHandler.post(mFinishRunnable);
						return;
					}
					for (String packageName : mPackageList) {
						// The system UI, the core android package and this app itself are skipped
						// even when they are listed.
						if (packageName.equals("com.android.systemui")
								|| packageName.equals("android")
								|| packageName.equals(service.getPackageName()))
							continue;
						Log.i(TAG, "Killing " + packageName);
						// Each kill is caught on its own, so one failing package does not stop the
						// rest of the list.
						try {
							TaskUtil.killProcess(service, mChuckNorris, packageName);
						} catch (Exception e) {
							Log.e(TAG, "Failed killing " + packageName, e);
						}
					}
					mKillingPackages = false;
					mHandler.post(mFinishRunnable);
				} catch (Exception e) {
					Log.e(TAG, "Failed running boot scripts", e);
					mSettingMinfree = false;
					mKillingPackages = false;
					mHandler.post(mFinishRunnable);
				}
			}
		}.start();
	}
}
