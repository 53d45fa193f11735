/*
 * Schedules and cancels a repeating wall-clock wakeup alarm that broadcasts UPDATE_ACTION to
 * UpdateReceiver.
 */
package com.valdaza.apps.ad.blocker.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valdaza.apps.ad.blocker.receivers.UpdateReceiver;

import java.util.Calendar;

public class AlarmHelper {
	
	public static final String UPDATE_ACTION = "com.valdaza.apps.ad.blocker.UPDATE_CHECKER";
	
	public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
	public static Intent getAlarmIntent(Context context) {
		Intent intent = new Intent(context, UpdateReceiver.class);
		intent.setAction(UPDATE_ACTION);
		return intent;
	}
	
	/**
	 * Request code 0 with the same explicit Intent gives an equal PendingIntent on every call. So
	 * one obtained later can be passed to cancelAlarm to stop an alarm set earlier;
	 * FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
	 */
	public static PendingIntent getPendingIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, getAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void setRepeatingAlarm(Context context, PendingIntent pendingIntent, int dayOfWeek, int hourOfDay, int minute, long interval) {
		Calendar calendar = Calendar.getInstance();
		long currentTime = calendar.getTimeInMillis();
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The fields set above pick a time in the current week, and if that time has passed it
		// moves a week ahead. For example, asking for Monday 09:00 on a Wednesday gives next
		// Monday 09:00.
		if (calendar.getTimeInMillis() < currentTime) {
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
		}

		AlarmManager alarmManager;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// interval is in milliseconds, and RTC_WAKEUP wakes the device when the alarm fires.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
	}
}
