/*
 * Re-arms the weekly check alarm when a broadcast arrives: if the weekly check preference is on,
 * it reads the saved day of week, hour and minute and passes them, with the PendingIntent from
 * AlarmHelper, to AlarmHelper.setRepeatingAlarm with a seven-day interval. When the preference is
 * off or was never set, nothing is scheduled.
 */
package com.valdaza.apps.ad.blocker.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.apps.ad.blocker.util.AlarmHelper;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences mPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
		if (mPrefs.getBoolean("adblock_check_weekly", false)) {
			PendingIntent sender = AlarmHelper.getPendingIntent(context);
			int day_of_week = mPrefs.getInt("adblock_check_day_of_week", Calendar.SUNDAY);
			int hour_of_day = mPrefs.getInt("adblock_check_hour_of_day", 12);
			int min_of_hour = mPrefs.getInt("adblock_check_min_of_hour", 0);
			// Seven days in milliseconds. The defaults above (Sunday, 12, 0) apply when no time was
			// ever saved.
			long interval = AlarmManager.INTERVAL_DAY * 7;
			AlarmHelper.setRepeatingAlarm(context, sender, day_of_week,
					hour_of_day, min_of_hour, interval);
		}
    }
}
