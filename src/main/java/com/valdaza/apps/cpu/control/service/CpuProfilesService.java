/*
 * Keeps the CPU frequency limits and governor in step with the device's state. A receiver
 * registered in onCreate records battery, screen and call state in static fields and then calls
 * processProfiles, which start intents can also trigger. processProfiles walks the rows from
 * fetchService in cursor order and takes the first one whose condition holds. If that row yields a
 * max, min and governor, and its label differs from the last label applied, sendCMD is posted
 * after the stored delay; it writes the values through root shell commands and pushes them into
 * the on-screen sliders.
 */
package com.valdaza.apps.cpu.control.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valdaza.apps.cpu.control.activities.CpuControlActivity;
import com.valdaza.apps.cpu.control.activities.CpuControlFragment;
import com.valdaza.apps.cpu.control.data.CpuProfiles;
import com.valdaza.apps.cpu.control.data.CpuSliders;
import com.valdaza.apps.cpu.control.data.ProfilesDatabase;
import com.valdaza.apps.cpu.control.util.CpuUtil;
import com.valdaza.apps.cpu.control.util.ProfileHelper;
import com.valdaza.apps.root.Root;
import com.jrummyapps.cpucontrol.R;

import java.io.File;
import java.util.Date;

public class CpuProfilesService extends Service {

	private static final String TAG = "ProfilesService";

	public static final int APP_ID = 854027519;

	public static final String ACTION_UPDATE_WIDGET = "com.valdaza.apps.intent.action.UPDATE";
	public static final String ACTION_WARNING = "com.valdaza.apps.intent.action.WARNING";
	public static final String ACTION_PROCESS_PROFILES = "com.valdaza.apps.service.intent.PROCESS_CPU_PROFILES";
	public static final String ACTION_EXIT = "com.valdaza.apps.service.intent.action.EXIT";

	public static final String KEY_PROFILE_DELAY = "profile_delay";
	public static final String KEY_ENABLE_PROFILES = "profiles_enabled";
	public static final String KEY_TEMP_SOUND = "temp_sound";
	public static final String KEY_HAS_TIME_PROFILE = "has_time";

	/**
	 * Both are zeroed at the start of each processProfiles run, so a zero afterwards means no row
	 * matched and nothing is sent.
	 */
	private static int mMaxFreq, mMinFreq;
	private String mScalingGovernor;

	/**
	 * Used as the postDelayed delay in milliseconds and parsed from a string preference, so a
	 * non-numeric value makes Integer.parseInt throw.
	 */
	private static int mProfileDelay;
	public static boolean mProfileEnabled;
	private static int mUpdateCount;

	/**
	 * mCurProfile is the label of the latest matched row and mProfile is the label last sent.
	 * processProfiles compares the two so the same profile is not rewritten on every broadcast.
	 */
	public static String mCurProfile = "None";
	public static String mProfile;

	/**
	 * The screen is assumed on until a screen-off broadcast arrives, and the phone is assumed not
	 * in a call until an off-hook state is seen.
	 */
	private static boolean mIsScreenOn = true, mIsInCall;
	private static int mBatteryTemp;
	private static int mBatteryLevel;
	private static int mPlugStatus;
	private static int mBatteryStatus;

	public static SharedPreferences preferences;

	private static Handler mHandler = new Handler();

	/**
	 * Each loop stops at the first path that does not exist, so later entries in the list are
	 * skipped. The governor is written only for cpu0.
	 */
	public Runnable sendCMD = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "Sending CMD for profile (" + mCurProfile + ")");

			// mProfile is set before the writes, so a processProfiles run that arrives meanwhile
			// with the same label does not queue the write again.
			mProfile = mCurProfile;

			for (String file : CpuUtil.SCALING_MAX_FREQ_FILES) {
				File f = new File(file);
				if (!f.exists()) break;
				Root.executeAsRoot(new String[] { "echo " + mMaxFreq + " > " + file });
			}

			for (String file : CpuUtil.SCALING_MIN_FREQ_FILES) {
				File f = new File(file);
				if (!f.exists()) break;
				Root.executeAsRoot(new String[] { "echo " + mMinFreq + " > " + file });
			}

			Root.executeAsRoot(new String[] { "echo " + mScalingGovernor
					+ " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" });

			Log.i(TAG, "Sent, max:" + mMaxFreq + ", min:" + mMinFreq + ", gov:"
					+ mScalingGovernor);

			// Drops any further queued copy of this runnable, so a write posted while this one was
			// pending does not repeat it.
			mHandler.removeCallbacks(sendCMD);

			// Slider fields are updated in a separate posted task, and any exception there is
			// swallowed, so a failed UI refresh does not affect values already written.
			final CpuSliders cpuSliders = CpuControlFragment.getCpuSliders();

			if (cpuSliders != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							cpuSliders.mMaxFrequency = mMaxFreq;
							cpuSliders.mMinFrequency = mMinFreq;
							cpuSliders.mScalingGovernor = mScalingGovernor;

							Handler handler = CpuSliders.getHandler();

							if (handler != null) {
								handler.post(cpuSliders.mLoadLayout);
							}
						} catch (Exception ignored) {}
					}
				});
			}
		}
	};

	private final BroadcastReceiver mProfileReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent i) {

			// Preferences are reread on every broadcast, so disabling profiles takes effect on the
			// next event without restarting the service.
			loadPreferences();
			if (!mProfileEnabled) return;

			String action = i.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// The temperature extra is in tenths of a degree, and integer division truncates
				// it. For example, 356 becomes 35.
				mBatteryTemp = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
				mBatteryLevel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				mPlugStatus = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				mBatteryStatus = i.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				mIsScreenOn = false;
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				mIsScreenOn = true;
			} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				TelephonyManager telManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Ringing leaves mIsInCall unchanged, so only off-hook sets it and only idle
				// clears it.
				switch (telManager.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING:
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					mIsInCall = true;
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					mIsInCall = false;
					break;
				}
			} else {
				// Unknown actions return before evaluation, so only state changes trigger
				// processProfiles.
				Log.i(TAG, "Bad action: " + action);
				return;
			}

			if (mProfileEnabled) processProfiles();
		}
	};

	private void loadPreferences() {
		mProfileDelay = Integer.parseInt(preferences.getString(KEY_PROFILE_DELAY, "0"));
		mProfileEnabled = preferences.getBoolean(KEY_ENABLE_PROFILES, false);
	}

	@SuppressWarnings("deprecation")
	private void showNotification(Context context, int icon, String title, String ticker,
			String text) {
		NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(this, CpuControlActivity.class);
		notificationIntent.setAction(ACTION_WARNING);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		mBuilder.setSmallIcon(icon);
		mBuilder.setTicker(ticker);
		mBuilder.setAutoCancel(true);
		// The notification sound is a URI string read from preferences.
		mBuilder.setSound(Uri.parse(preferences.getString(KEY_TEMP_SOUND, "0")));
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();

		// The fixed id APP_ID makes each warning replace the previous one instead of stacking.
		notifier.notify(APP_ID, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// loadPreferences and showNotification read this field, so it must be set before the
		// receiver or onStart can run.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		IntentFilter profileFilter = new IntentFilter();
		profileFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		profileFilter.addAction(Intent.ACTION_SCREEN_OFF);
		profileFilter.addAction(Intent.ACTION_SCREEN_ON);
		profileFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state at once and fills the plug and status fields.
		registerReceiver(mProfileReceiver, profileFilter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mProfileReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// A restarted service can receive a null intent, and that case only reloads preferences.
		String action = (intent == null) ? null : intent.getAction();

		Log.i(TAG, "onStart() Action:" + action);

		loadPreferences();

		if (action != null) {
			if (ACTION_PROCESS_PROFILES.equals(action)) {
				processProfiles();
			} else if (ACTION_UPDATE_WIDGET.equals(action)) {
				Bundle extras = intent.getExtras();
				// getExtras returns null for an intent without extras, so this branch expects
				// callers to supply the size extra.
				int update = extras.getInt("size");

				if ((update == 0 || update == 1) && mUpdateCount <= 1) {
					Log.d(TAG, "Update Widget Manual");
					processProfiles();
				}
			} else if ("com.valdaza.apps.intent.action.TIMESERVICE".equals(action)) {
				processProfiles();
			} else if (ACTION_EXIT.equals(action)) {
				stopSelf();
			}
		}

		super.onStart(intent, startId);
	}

	@SuppressWarnings("deprecation")
	public void processProfiles() {

		loadPreferences();
		if (!mProfileEnabled) return;

		// Resetting the values keeps values from an earlier match from being sent when nothing
		// matches now.
		mMaxFreq = 0;
		mMinFreq = 0;
		mScalingGovernor = "";

		// Temperature and level are reread directly here. Plug and charge status still come from
		// the last battery broadcast the receiver saw.
		mBatteryTemp = CpuUtil.getBatteryTemperatureInCelcius(this);
		mBatteryLevel = CpuUtil.getBatteryLevel(this);

		ProfilesDatabase db = new ProfilesDatabase(this);
		db.open(false);

		Cursor c = db.fetchService();

		// With no rows the label becomes the "none" string and no command is posted.
		if (c.getCount() == 0) {
			mCurProfile = getString(R.string.none);
			c.close();
			db.close();
			Log.d(TAG, "No profiles found!");
			return;
		}

		int minFreq = c.getColumnIndex("min");
		int maxFreq = c.getColumnIndex("max");
		int p1 = c.getColumnIndex("param1");
		int p2 = c.getColumnIndex("param2");
		int p3 = c.getColumnIndex("param3");
		int p4 = c.getColumnIndex("param4");
		int profileId = c.getColumnIndex("profile_id");
		int scalingGov = c.getColumnIndex("governor");

		// The count check above guarantees at least one row, so the do-while reads a valid first
		// row.
		c.moveToFirst();

		do {
			int id = c.getInt(profileId);

			// Rows are tested in cursor order, and the first row whose condition holds wins
			// through break. Precedence therefore comes from the query's row order, not from the
			// order of these branches.
			if (id == CpuProfiles.IDAC) {
				// Charging or full, on AC.
				if ((mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
						|| mBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) && mPlugStatus == BatteryManager.BATTERY_PLUGGED_AC) {
					mMaxFreq = c.getInt(maxFreq);
					mMinFreq = c.getInt(minFreq);
					mScalingGovernor = c.getString(scalingGov);
					mCurProfile = getString(R.string.profile_charging_ac_full);
					break;
				}
			} else if (id == CpuProfiles.IDUSB) {
				// Same rule as the AC row, on USB.
				if ((mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
						|| mBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) && mPlugStatus == BatteryManager.BATTERY_PLUGGED_USB) {
					mMaxFreq = c.getInt(maxFreq);
					mMinFreq = c.getInt(minFreq);
					mScalingGovernor = c.getString(scalingGov);
					mCurProfile = getString(R.string.profile_charging_usb_full);
					break;
				}
			} else if (id == CpuProfiles.IDFULL) {
				// Matches charging or full on any power source, unlike the AC and USB rows.
				if (mBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
						|| mBatteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
					mMaxFreq = c.getInt(maxFreq);
					mMinFreq = c.getInt(minFreq);
					mScalingGovernor = c.getString(scalingGov);
					mCurProfile = getString(R.string.profile_charging_full);
					break;
				}
			} else if (id == CpuProfiles.IDBATTERY) {
				int battery = c.getInt(p1);
				// The comparison is strict. With a threshold of 20, level 20 does not match and
				// level 19 does.
				if (mBatteryLevel < battery) {
					mMaxFreq = c.getInt(maxFreq);
					mMinFreq = c.getInt(minFreq);
					mScalingGovernor = c.getString(scalingGov);
					mCurProfile = getString(R.string.profile_battery) + " < " + battery + "%";
					break;
				}
			} else if (id == CpuProfiles.IDTEMP) {
				// The stored value is divided by 10, and again by 1000 if still above 1000. For
				// example, 450 gives 45 and 450000 gives 45. The row matches when the battery
				// temperature exceeds the result.
				int temp = c.getInt(p1) / 10;
				if (temp > 1000) temp = temp / 1000;
				if (mBatteryTemp > temp) {
					mMaxFreq = c.getInt(maxFreq);
					mMinFreq = c.getInt(minFreq);
					mScalingGovernor = c.getString(scalingGov);
					mCurProfile = getString(R.string.profile_temp, Integer.toString(temp)
							+ getString(R.string.C));
					// param2 equal to 1 turns on a warning, which is raised again on every
					// evaluation while the condition holds.
					if (c.getInt(p2) == 1)
						showNotification(this, ProfileHelper.getNotificationIcon(preferences),
								"Temp Warning: " + mBatteryTemp + getString(R.string.C),
								"ROM Toolbox: Tempature Warning!", "Temp is over "
										+ CpuUtil.convertCelciusToFahrenheit(temp)
										+ getString(R.string.F));
					break;
				}
			} else if (id == CpuProfiles.IDSCREENOFF) {
				if (!mIsScreenOn) {
					mMaxFreq = c.getInt(maxFreq);
					mMinFreq = c.getInt(minFreq);
					mScalingGovernor = c.getString(scalingGov);
					mCurProfile = getString(R.string.profile_screen_off);
					break;
				}
			} else if (id == CpuProfiles.IDSCREENON) {
				if (mIsScreenOn) {
					mMaxFreq = c.getInt(maxFreq);
					mMinFreq = c.getInt(minFreq);
					mScalingGovernor = c.getString(scalingGov);
					mCurProfile = getString(R.string.profile_screen_on);
					break;
				}
			} else if (id == CpuProfiles.IDTIME) {
				Date current = new Date();
				current.setSeconds(30);
				int hour1 = c.getInt(p1);
				int min1 = c.getInt(p2);
				int hour2 = c.getInt(p3);
				int min2 = c.getInt(p4);
				Date time1 = ProfileHelper.makeTime(hour1, min1);
				Date time2 = ProfileHelper.makeTime(hour2, min2);
				// Both comparisons are strict, so a time equal to either bound does not match. A
				// window that ends before it starts runs over midnight.
				if (time1.after(time2) ? current.after(time1) || current.before(time2)
						: current.after(time1) && current.before(time2)) {
					mMaxFreq = c.getInt(maxFreq);
					mMinFreq = c.getInt(minFreq);
					mScalingGovernor = c.getString(scalingGov);
					// The label is built from both bounds, so each distinct time window counts as
					// a distinct profile in the mProfile comparison.
					mCurProfile = new String(ProfileHelper.stringTime(time1) + " - "
							+ ProfileHelper.stringTime(time2));
					break;
				}
			} else if (id == CpuProfiles.IDCALL) {
				if (mIsInCall) {
					mMaxFreq = c.getInt(maxFreq);
					mMinFreq = c.getInt(minFreq);
					mScalingGovernor = c.getString(scalingGov);
					mCurProfile = getString(R.string.in_call);
					break;
				}
			}
		} while (c.moveToNext());

		c.close();
		db.close();

		// A row with a zero frequency or an empty governor is never applied.
		if (mMaxFreq != 0 && mMinFreq != 0 && !mScalingGovernor.equals("")
				&& !mCurProfile.equals(mProfile)) {
			// Clearing the pending write first keeps only the latest request and restarts the
			// delay. With a 5000 ms delay, events arriving every 2 s keep pushing the write back.
			mHandler.removeCallbacks(sendCMD);
			mHandler.postDelayed(sendCMD, mProfileDelay);
		}
	}
}
