/*
 * Reacts to a broadcast by arming a one-shot elapsed-realtime wakeup alarm that starts
 * BootRandomizerService ten seconds later with ACTION_BOOT. It does nothing when randomizing is
 * disabled in the default preferences.
 */
package com.valdaza.bootanimations.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Schedules {@link BootRandomizerService} to start shortly after the broadcast
 * is received, if randomized boot animations are enabled.
 */
public class BootReceiver extends BroadcastReceiver {
	/**
	 * Action placed on the service intent so the started service can tell this trigger apart.
	 */
	public static final String ACTION_BOOT = "com.valdaza.bootanimations.intent.action.BOOT";

	// start delay for BootRandomizerService
	private static final int BOOT_DELAY = 10000;

	public void onReceive(Context context, Intent intent) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (!prefs.getBoolean("ba_randomize_enabled", false)) {
			return;
		}

		final Intent service = new Intent(context, BootRandomizerService.class);
		service.setAction(ACTION_BOOT);

		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
		// repeated broadcast replaces the pending alarm rather than adding another.
		final PendingIntent pi = PendingIntent.getService(context, 0, service,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Based on the elapsed-realtime clock, which counts from boot including sleep, so the
		// alarm fires 10000 ms after now.
		final long triggerTime = BOOT_DELAY + SystemClock.elapsedRealtime();
		final AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
	}
}
