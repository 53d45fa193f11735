/*
 * A started service that runs one UpdateChecker pass per start command, turns ROM and recovery
 * findings into notifications, and stops itself when the checker reports it has finished.
 */
package com.valdaza.apps.rom.installer.updates;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.valdaza.apps.rom.installer.manifests.types.RomManifestInfo;
import com.valdaza.apps.rom.installer.recovery.RecoveryParser.Recovery;
import com.valdaza.apps.rom.installer.updates.UpdateChecker.OnUpdateFoundListener;
import com.valdaza.apps.rom.installer.updates.UpdateChecker.UpdateInfo;

public class UpdateService extends Service {

	private static final String TAG = "UpdateService";
	private UpdateChecker mUpdateChecker;

	@Override
	public IBinder onBind(Intent arg) {
		return null;
	}

	@Override
	public void onCreate() {
		mUpdateChecker = new UpdateChecker(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * onStartCommand below does not call super, which is what calls onStart on newer platforms, so
	 * each start runs handleCommand only once.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY asks the system to restart the service if it is killed before stopSelf.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {
		Log.i(TAG, "Checking for ROM updates...");
		// The checker posts onRomUpdateFound and onFinished to its handler but calls
		// onRecoveryUpdateFound on its worker thread.
		OnUpdateFoundListener listener = new OnUpdateFoundListener() {
			public void onRomUpdateFound(RomManifestInfo info) {
				if (info != null) {
					mUpdateChecker.notifyRomUpdate(info);
				}
			}

			public void onRecoveryUpdateFound(Recovery info) {
				UpdateChecker.notifyRecoveryUpdate(UpdateService.this, info);
			}

			public void onFinished(UpdateInfo info) {
				// The start intent is ignored, so a start that arrives during a check begins a
				// second check.
				stopSelf();
			}
		};
		mUpdateChecker.check(listener);
	}
}
