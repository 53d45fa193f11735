/*
 * Runs once per ACTION_BOOT start. A worker thread rereads the boot preference and writes the
 * saved sdboost_value to the read_ahead_kb sysfs entry of block device 179:0 through a root shell.
 * It then messages mHandler, which stops the service on the handler's thread. A start with a null
 * intent, no action or another action stops the service at once.
 */
package com.valdaza.apps.sdboost;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.root.Root;

public class BootService extends Service {

	private static final String TAG = "SdBoosterBootService";

	private static final int STOP_SERVICE = 0;

	/**
	 * Set in handleCommand before mBootThread starts; the thread reads it, so that order must
	 * hold.
	 */
	private SharedPreferences mPrefs;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Created along with the service instance, so it is bound to that thread's looper and stopSelf
	 * runs there, not on the worker thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP_SERVICE:
				stopSelf();
				break;
			}
		}
	};

	private Thread mBootThread = new Thread() {
		public void run() {
			Looper.prepare();
			if (mPrefs.getBoolean("apply_sd_boost_at_boot", false)) {
				// The stored string goes unchanged into the echo command as the number of
				// kilobytes.
				String read_ahead_kb = mPrefs.getString("sdboost_value", null);
				// 179:0 is the first MMC block device
				Root.executeAsRoot(new String[] { "echo "
						+ read_ahead_kb
						+ " > /sys/devices/virtual/bdi/179:0/read_ahead_kb" });
			}
			// Sent whether or not the preference was set, so the service stops either way.
			mHandler.sendEmptyMessage(STOP_SERVICE);
		};
	};

	private void handleCommand(Intent intent) {
		Log.i(TAG, "handleCommand()");
		if (intent == null || intent.getAction() == null) {
			stopSelf();
			return;
		}
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (intent.getAction().equals(BootReceiver.ACTION_BOOT)) {
			mBootThread.start();
		} else {
			stopSelf();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Both start callbacks route into handleCommand.
		handleCommand(intent);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY asks the system to restart the service after it is killed; such a restart
		// may pass a null intent, which handleCommand answers by stopping.
		return START_STICKY;
	}
}
