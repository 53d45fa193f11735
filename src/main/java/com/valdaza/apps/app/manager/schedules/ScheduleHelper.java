/*
 * Builds schedule data and turns it into system alarms. Static helpers add three disabled weekly
 * default schedules, build a default schedule for the next hour, compute the next trigger time
 * from a day, hour and minute, and format intervals and times for log output. An instance holds
 * the AlarmManager. setSchedule walks a schedule's days and registers one alarm per day, either
 * repeating or single, through the setAlarm and setRepeatingAlarm overloads, all of which use
 * RTC_WAKEUP. TimeInterval pairs each selectable interval in milliseconds with its string
 * resource.
 */
package com.valdaza.apps.app.manager.schedules;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.valdaza.apps.app.manager.data.BatchHelper;
import com.jrummyapps.appmanager.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ScheduleHelper {
	
	private static final String TAG = "ScheduleHelper";
	
	private AlarmManager mAlarmManager;
	
	public ScheduleHelper(Context context) {
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Inserts the defaults only if the database file is missing, or always when overwrite is true.
	 * In that case no rows are removed first, so the defaults are added next to any rows already
	 * there.
	 */
	public static void createDefaultSchedules(Context context, boolean overwrite) {
		if (overwrite || !context.getDatabasePath(ScheduleDatabase.DATABASE_NAME).exists()) {
			ScheduleInfo default1 = new ScheduleInfo();
			default1.action = context.getString(BatchHelper.Ids.BACKUP_DOWNLOADED_APPS);
			// Stored days are zero-based with 0 as Sunday; setSchedule adds one to turn them into
			// Calendar.DAY_OF_WEEK values.
			default1.days = new int[] { 0 };
			default1.enabled = false;
			default1.hourOfDay = 14;
			default1.minuteOfHour = 30;
			default1.interval = TimeInterval.Weekly.getInterval();
			default1.repeating = true;
			default1.sound = null;
			default1.vibrate = true;
			
			ScheduleInfo default2 = new ScheduleInfo();
			default2.action = context.getString(BatchHelper.Ids.BACKUP_ALL_NEW_APPS_AND_NEW_VERSIONS);
			default2.days = new int[] { 2, 6 };
			default2.enabled = false;
			default2.hourOfDay = 3;
			default2.minuteOfHour = 0;
			default2.interval = TimeInterval.Weekly.getInterval();
			default2.repeating = true;
			default2.sound = null;
			default2.vibrate = true;
			
			ScheduleInfo default3 = new ScheduleInfo();
			default3.action = context.getString(BatchHelper.Ids.SYNC_BACKUPS_TO_BOX);
			default3.days = new int[] { 3, 5, 0 };
			default3.enabled = false;
			default3.hourOfDay = 20;
			default3.minuteOfHour = 30;
			default3.interval = TimeInterval.Weekly.getInterval();
			default3.repeating = true;
			default3.sound = null;
			default3.vibrate = true;
			
			// The existence check above must run before this open, because opening creates the
			// database file.
			ScheduleDatabase db = new ScheduleDatabase(context);
			db.open(false);
			db.create(default1);
			db.create(default2);
			db.create(default3);
			db.close();
		}
	}
	
	/**
	 * Gets an UNIX time from the given parameters. If the time
	 * determined by the given parameters has already passed, it will 
	 * get the next time possible based on the given parameters.
	 * @param day day of the week for the schedule
	 * @param hour hour of the day for the schedule
	 * @param minute minute of the hour for the schedule
	 * @param interval interval between each run
	 * @return
	 */
	public static long getAlarmTime(int day, int hour, int minute, long interval) {
		long alarmTime, currentTime;
		Calendar calendar = Calendar.getInstance();
		currentTime = calendar.getTimeInMillis();
		// Setting DAY_OF_WEEK stays within the calendar's current week, so the result can lie in
		// the past. For example, on Wednesday at 10:00 with day 2 (Monday), 9:00 and a weekly
		// interval, this yields Monday 9:00 of the same week; the loop then adds 604800000 once,
		// giving next Monday 9:00.
		calendar.set(Calendar.DAY_OF_WEEK, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		alarmTime = calendar.getTimeInMillis();
		// A time equal to now is also pushed forward. With an interval of zero or less the loop
		// does not run, and a past time is returned unchanged.
		while (interval > 0 && alarmTime <= currentTime) {
			alarmTime += interval;
		}
		return alarmTime;
	}
	
	public static ScheduleInfo getDefaultSchedule(Context context) {
		Calendar calendar = Calendar.getInstance();
		// Calendar numbers days from 1 (Sunday) and schedules store them from 0, so one is
		// subtracted.
		int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int hour = calendar.get(Calendar.HOUR_OF_DAY) + 1;
		// An hour after 23 would be 24, so it is clamped to 23 on the same day rather than
		// wrapping; for example, at 23:15 the default is 23:00 today.
		hour = hour >= 24 ? 23 : hour;

		ScheduleInfo def = new ScheduleInfo();
		def.action = context.getString(BatchHelper.Ids.BACKUP_DOWNLOADED_APPS);
		def.days = new int[] { day };
		def.enabled = false;
		def.hourOfDay = hour;
		def.minuteOfHour = 00;
		def.interval = TimeInterval.Weekly.getInterval();
		def.repeating = true;
		def.sound = null;
		def.vibrate = true;
		return def;
	}
	
	/**
	 * Generates a log message from the given parameters
	 * @param interval
	 * @param time
	 * @return
	 */
	public static String getLogMessage(long interval, long time) {
		// KK is the 0–11 hour, paired with the am/pm marker a.
		SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd, yyyy KK:mm a");
		String timeIntervalStr = timeIntervalToString(interval);
		String relativeTime = getTimeSpanString(time);
		String line1, line2, line3;
		line1 = "Set a repeating alarm starting on " + sdf.format(time) + ".";
 		line2 = "Alarm interval: " + timeIntervalStr + ".";
		line3 = "This alarm will trigger " + relativeTime;
		return line1 + "\n" + line2 + "\n" + line3;
	}
	
	public static String getTimeSpanString(long time) {
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
				64L, DateUtils.FORMAT_ABBREV_TIME).toString();
	}
	
	public static String timeIntervalToString(long interval) {		
		// Earlier releases get N/A instead of a breakdown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				long daysLong, hoursLong, minutesLong, secondsLong;
				// Splits the milliseconds into whole days, hours, minutes and seconds, subtracting
				// each part before computing the next. For example, 90061000 ms gives "1 day, 1
				// hour, 1 minute, 1 second".
				daysLong = TimeUnit.DAYS.convert(interval, TimeUnit.MILLISECONDS);
				interval -= TimeUnit.MILLISECONDS.convert(daysLong, TimeUnit.DAYS);
				hoursLong = TimeUnit.HOURS.convert(interval, TimeUnit.MILLISECONDS);
				interval -= TimeUnit.MILLISECONDS.convert(hoursLong, TimeUnit.HOURS);
				minutesLong = TimeUnit.MINUTES.convert(interval, TimeUnit.MILLISECONDS);
				interval -= TimeUnit.MILLISECONDS.convert(minutesLong, TimeUnit.MINUTES);
				secondsLong = TimeUnit.SECONDS.convert(interval, TimeUnit.MILLISECONDS);

				StringBuilder builder = new StringBuilder();
				if (daysLong > 0) {
					builder.append(daysLong == 1 ? "1 day" : daysLong + " days").append(", ");
				}
				if (hoursLong > 0) {
					builder.append(hoursLong == 1 ? "1 hour" : hoursLong + " hours").append(", ");
				}
				if (minutesLong > 0) {
					builder.append(minutesLong == 1 ? "1 minute" : minutesLong + " minutes").append(", ");
				}
				if (secondsLong > 0) {
					builder.append(secondsLong == 1 ? "1 second" : secondsLong + " seconds").append(", ");
				}
				
				String result = builder.toString();
				int len = result.length();
				// Drops the trailing ", " after the last part; an interval under one second leaves
				// an empty string.
				if (len > 2) {
					result = result.substring(0, len - 2);
				}
				return result;
			} catch (Exception e) {
				return "N/A";
			}
		}
		else {
			return "N/A";
		}
	}
	
	public void cancelAlarm(PendingIntent pendingIntent) {
		Log.i(TAG, "Cancelled alarm: " + pendingIntent.toString());
		mAlarmManager.cancel(pendingIntent);
	}
	
	public void setAlarm(PendingIntent pendingIntent, int day, int hour, int minute) {
		// A weekly interval moves a slot that already passed this week to its next occurrence.
		long time = getAlarmTime(day, hour, minute, TimeInterval.Weekly.getInterval());
		setAlarm(pendingIntent, time);
	}
	
	public void setAlarm(PendingIntent pendingIntent, long time) {
		// RTC_WAKEUP takes wall-clock time and wakes the device, and setting an alarm with an
		// equal PendingIntent replaces the earlier one.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		Log.i(TAG, "Set a single alarm to be fired off " + getTimeSpanString(time));
	}
	
	public void setRepeatingAlarm(PendingIntent pendingIntent, int day, int hour,
			int minute, long interval) {
		long time = getAlarmTime(day, hour, minute, interval);
		setRepeatingAlarm(pendingIntent, time, interval);
	}
	
	public void setRepeatingAlarm(PendingIntent pendingIntent, long time, long interval) {
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, interval, pendingIntent);
		Log.i(TAG, getLogMessage(interval, time));
	}
	
	public void setSchedule(Context context, ScheduleInfo scheduleInfo) {
		// A schedule with no days sets no alarm at all.
		if (scheduleInfo.days == null || scheduleInfo.days.length == 0) return;
		int hour = scheduleInfo.hourOfDay;
		int minute = scheduleInfo.minuteOfHour;
		long interval = scheduleInfo.interval;
		for (int day : scheduleInfo.days) {
			// Each day has its own pending intent, so its alarm does not replace the others.
			PendingIntent pendingIntent = scheduleInfo.getPendingIntent(context, day);
			// The +1 converts the stored zero-based day to Calendar's numbering, so a stored 0
			// becomes Calendar.SUNDAY.
			long time = getAlarmTime(day + 1, hour, minute, interval);
			if (scheduleInfo.repeating) {
				setRepeatingAlarm(pendingIntent, time, interval);
			}
			else {
				setAlarm(pendingIntent, time);
			}
		}

	}

	/**
	 * The first argument of each constant is the interval in milliseconds and the second is the
	 * label's string resource. For example, Hourly is 3600000 = 60 × 60 × 1000, and Weekly is
	 * 604800000 = 7 × 86400000.
	 */
	public static enum TimeInterval {
		
		Hourly(3600000, R.string.hourly),
		Six_Hours(21600000, R.string.six_hours),
		Twelve_Hours(43200000, R.string.twelve_hours),
		Daily(86400000, R.string.daily),
		Two_Days(172800000, R.string.two_days),
		Three_Days(259200000, R.string.three_days),
		Four_Days(345600000, R.string.four_days),
		Five_Days(432000000, R.string.five_days),
		Six_Days(518400000, R.string.six_days),
		Weekly(604800000, R.string.weekly),
		Two_Weeks(1209600000, R.string.every_two_weeks),
		Monthly(2620800000L, R.string.monthly);
		
		private long interval;
		private int resId;
		
		TimeInterval(long interval, int resId) {
			this.interval = interval;
			this.resId = resId;
		}
		
		/**
		 * Gets the interval for this TimeInterval
		 * @return interval
		 */
		public long getInterval() {
			return interval;
		}
		
		/**
		 * Gets the string resource id for this TimeInterval
		 * @return resource id
		 */
		public int getStringId() {
			return resId;
		}
	}
}
