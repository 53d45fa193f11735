/*
 * Turns a received broadcast into a delayed start of BootService. On any broadcast it gets,
 * onReceive checks the apply_sd_boost_at_boot preference and, if it is set, arms a wakeup alarm
 * that starts BootService with ACTION_BOOT about two seconds later. setBootReceiverEnabledState
 * lets other code switch this receiver's component on or off.
 */
package com.valdaza.apps.sdboost;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Milliseconds between receiving the broadcast and the alarm firing.
	 */
	private static final int BOOT_DELAY = 2000;

	public static final String ACTION_BOOT = "com.valdaza.apps.sd.booster.intent.action.BOOT";

	/**
	 * Writes the component state only when it differs from the request; DONT_KILL_APP keeps the
	 * running app alive.
	 */
	public static void setBootReceiverEnabledState(Context context, boolean state) {
		PackageManager pm = context.getPackageManager();
		ComponentName receiver = new ComponentName(context, BootReceiver.class);

		// Only an explicit ENABLED state counts as enabled, so a component still in its DEFAULT
		// state reads as not enabled and a request for true writes ENABLED.
		boolean enabled = (pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

		if (!enabled && state) {
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} else if (enabled && !state) {
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BootReceiver", "action = " + intent.getAction());
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (mPrefs.getBoolean("apply_sd_boost_at_boot", false)) {
			Intent service = new Intent(context, BootService.class);
			service.setAction(ACTION_BOOT);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeated
			// broadcast replaces the pending alarm instead of adding a second one.
			PendingIntent pIntent = PendingIntent.getService(context, 0, service,
					PendingIntent.FLAG_UPDATE_CURRENT);

			long fireTime = SystemClock.elapsedRealtime() + BOOT_DELAY;
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
			// device to fire.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, fireTime, pIntent);
		}
	}
}
