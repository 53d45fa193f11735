package com.valdaza.apps.app.manager.schedules;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valdaza.apps.app.manager.receivers.ScheduleReceiver;

/**
 * One row of the schedules database.
 * @see ScheduleDatabase
 */
public class ScheduleInfo {

	public int id;
	public boolean enabled;
	public int hourOfDay;
	public int minuteOfHour;
	/** Days of the week, 0 is Sunday */
	public int[] days;
	public long interval;
	public boolean repeating;
	/** Uri of the notification sound, or null for none */
	public String sound;
	public boolean vibrate;
	public long lastRun;
	/** The label of the batch action to run */
	public String action;
	public String extra;
	public boolean selected;

	public boolean isDaySelected(int day) {
		if (days != null) {
			for (int d : days) {
				if (d == day) return true;
			}
		}
		return false;
	}

	/**
	 * The broadcast the alarm sends to ScheduleReceiver; the schedule's id is its request code.
	 */
	public PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, ScheduleReceiver.class);
		intent.setAction(ScheduleReceiver.ACTION_START_APP_ACTION);
		intent.putExtra(ScheduleReceiver.EXTRA_ACTION_KEY, action);
		intent.putExtra(ScheduleReceiver.EXTRA_SCHEDULE_ID, id);
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The broadcast of one day's alarm. The day in its data keeps it apart from the other days'
	 * alarms, which AlarmManager would otherwise replace with it.
	 */
	public PendingIntent getPendingIntent(Context context, int day) {
		Intent intent = new Intent(context, ScheduleReceiver.class);
		intent.setAction(ScheduleReceiver.ACTION_START_APP_ACTION);
		intent.setData(Uri.parse("schedule://" + id + "/" + day));
		intent.putExtra(ScheduleReceiver.EXTRA_ACTION_KEY, action);
		intent.putExtra(ScheduleReceiver.EXTRA_SCHEDULE_ID, id);
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

}
