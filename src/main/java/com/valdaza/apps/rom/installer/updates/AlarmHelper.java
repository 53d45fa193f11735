/*
 * Schedules repeating broadcast alarms that check for ROM updates and keeps their schedule in
 * shared preferences as one delimited string. Alarm holds one weekday slot; its trigger time is
 * computed when it is built, via getAlarmTime, which rolls the weekday and time forward by the
 * interval until it lies in the future. setRepeatingAlarms registers one PendingIntent per list
 * index, and cancelAlarms clears the same request codes, so a list must be cancelled with the
 * Intent it was set with. saveAlarm and getAlarmFromPrefs write and read the stored form, and
 * setInitialAlarms ties these together for the default schedule.
 */
package com.valdaza.apps.rom.installer.updates;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.valdaza.apps.util.main.Prefs;
import com.jrummyapps.rominstaller.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlarmHelper {
  /**
   * Orders alarms by ascending trigger time, comparing explicitly rather than subtracting, so
   * large long differences cannot overflow an int.
   */
  public static final Comparator<Alarm> ALARM_TIME_COMPARATOR = new Comparator<Alarm>() {
    public int compare(Alarm o1, Alarm o2) {
      if (o1.alarmTime < o2.alarmTime) {
        return -1;
      } else if (o1.alarmTime > o2.alarmTime) {
        return 1;
      } else {
        return 0;
      }
    }
  };
  private static final String TAG = "AlarmHelper";
  private static final String DAY_SEPERATOR = ",";
  private static final String ALARM_SEPERATOR = ";";
  private Context mContext;
  private AlarmManager mAlarmManager;

  public AlarmHelper(Context context) {
    mAlarmManager = (AlarmManager) context
        .getSystemService(Context.ALARM_SERVICE);
    mContext = context;
  }

  /**
   * dayOfWeek uses Calendar's constants (1 = Sunday to 7 = Saturday) and hourOfDay runs 0 to 23.
   */
  public static long getAlarmTime(int dayOfWeek, int hourOfDay, int minOfHour,
      long interval) {
    Calendar calendar = Calendar.getInstance();
    long currentTime = calendar.getTimeInMillis();

    // Fields are set within the calendar's current week, so the result may be earlier than now: on
    // a Wednesday at 15:00, day 2 (Monday) at 12:00 lands two days back, and a weekly interval
    // moves it to next Monday at 12:00.
    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minOfHour);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    // Step forward by the interval until the alarm lies in the future
    long alarmTime = calendar.getTimeInMillis();
    // With interval 0, as for one-shot alarms or an unknown stored interval, nothing is stepped
    // and a past time is returned as is.
    while (interval > 0 && alarmTime <= currentTime) {
      alarmTime += interval;
    }
    return alarmTime;
  }

  public static String getLogMessage(long interval, long alarmTime)
      throws NoSuchFieldError {
    // Builds three lines: the start date, the interval in words, and how far the start lies from
    // now.
    SimpleDateFormat mDateFormat = new SimpleDateFormat(
        "E MMM dd, yyyy KK:mm a");
    String timeIntervalLog = "Alarm interval: "
        + timeIntervalToString(interval) + ".";
    String alarmTimeLog = "Set a repeating alarm starting on "
        + mDateFormat.format(alarmTime) + ".";
    String alarmTriggerTimeLog = "This alarm will trigger "
        + getTimeSpanString(alarmTime);
    return alarmTimeLog + "\n" + timeIntervalLog + "\n" + alarmTriggerTimeLog;
  }

  public static String getTimeSpanString(long alarmTime) {
    return DateUtils
        .getRelativeTimeSpanString(
            alarmTime,
            System.currentTimeMillis(),
            64L,
            DateUtils.FORMAT_ABBREV_TIME)
        .toString();
  }

  public static void setInitialAlarms(Context c) {
    Prefs prefs = new Prefs(c);
    // Four weekly alarms at 12:00 on Calendar days 1, 3, 5 and 7, that is Sunday, Tuesday,
    // Thursday and Saturday.
    long interval = TimeInterval.Weekly.getInterval();
    Alarm a1 = new Alarm(true, 1, 12, 0, interval);
    Alarm a2 = new Alarm(true, 3, 12, 0, interval);
    Alarm a3 = new Alarm(true, 5, 12, 0, interval);
    Alarm a4 = new Alarm(true, 7, 12, 0, interval);
    List<Alarm> listAlarm = new ArrayList<Alarm>();
    listAlarm.add(a1);
    listAlarm.add(a2);
    listAlarm.add(a3);
    listAlarm.add(a4);

    AlarmHelper helper = new AlarmHelper(c);

    Intent checkUpdatesIntent = new Intent(c, UpdateReceiver.class);
    checkUpdatesIntent.setAction("com.valdaza.apps.rom.manager.CHECK_ROM_UPDATES");
    // Cancelling all seven request codes before setting clears alarms that an earlier, longer list
    // left at indexes this list does not reuse.
    helper.saveAlarm("check_updates_alarm", listAlarm);
    helper.cancelAlarms(checkUpdatesIntent);
    helper.setRepeatingAlarms(listAlarm, checkUpdatesIntent);

    prefs.setBoolean("check_updates", true);
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static String timeIntervalToString(long milliseconds)
      throws NoSuchFieldError {
    long dateDiff = milliseconds;

    // Peels off whole days, then hours, minutes and seconds from what remains, dropping leftover
    // milliseconds; 90061000 ms gives 1 day, 1 hour, 1 minute, 1 second, and the weekly interval
    // gives "7 days".
    long day = TimeUnit.DAYS.convert(dateDiff, TimeUnit.MILLISECONDS);
    dateDiff = dateDiff
        - TimeUnit.MILLISECONDS.convert(day, TimeUnit.DAYS);
    long hour = TimeUnit.HOURS.convert(dateDiff, TimeUnit.MILLISECONDS);
    dateDiff = dateDiff
        - TimeUnit.MILLISECONDS.convert(hour, TimeUnit.HOURS);
    long minute = TimeUnit.MINUTES.convert(dateDiff, TimeUnit.MILLISECONDS);
    dateDiff = dateDiff
        - TimeUnit.MILLISECONDS.convert(minute, TimeUnit.MINUTES);
    long second = TimeUnit.SECONDS.convert(dateDiff, TimeUnit.MILLISECONDS);

    StringBuilder sb = new StringBuilder();
    if (day > 0) {
      String dayString = day + " day" + ", ";
      // Any count other than 1 is pluralised; units with a zero count are skipped entirely.
      if (day != 1) {
        dayString = dayString.replaceFirst("day", "days");
      }
      sb.append(dayString);
    }
    if (hour > 0) {
      String hourString = hour + " hour" + ", ";
      if (hour != 1) {
        hourString = hourString.replaceFirst("hour", "hours");
      }
      sb.append(hourString);
    }
    if (minute > 0) {
      String minString = minute + " minute" + ", ";
      if (minute != 1) {
        minString = minString.replaceFirst("minute", "minutes");
      }
      sb.append(minString);
    }
    if (second > 0) {
      String secString = second + " second" + ", ";
      if (second != 1) {
        secString = secString.replaceFirst("second", "seconds");
      }
      sb.append(secString);
    }
    String returnString = sb.toString();
    int len = returnString.length();
    // Strips the trailing ", " left by the last unit; an interval under one second yields an empty
    // string.
    if (len > 2) {
      returnString = returnString.substring(0, len - 2);
    }

    return returnString;
  }

  public void cancelAlarm(PendingIntent alarmIntent) {
    Log.i(TAG, "Cancelled alarm: " + alarmIntent.toString());
    mAlarmManager.cancel(alarmIntent);
  }

  /** Cancels the alarms that setRepeatingAlarms set for this intent, one per request code. */
  public void cancelAlarms(Intent intent) {
    // The intent must match the one passed to setRepeatingAlarms in action and component for
    // AlarmManager to find those alarms.
    for (int i = 0; i < 7; i++) {
      cancelAlarm(PendingIntent.getBroadcast(mContext, i, intent, 0));
    }
  }

  /**
   * Parses the form saveAlarm writes, "interval;hour;minute;days;repeating":
   * "Weekly;12;0;1,3,5,7;true" yields four weekly alarms at 12:00. A missing key, or a value that
   * does not split into exactly five parts, gives an empty list.
   */
  public List<Alarm> getAlarmFromPrefs(SharedPreferences prefs, String key) {
    List<Alarm> listAlarm = new ArrayList<Alarm>();
    String prefValue = prefs.getString(key, null);
    if (prefValue == null) {
      return listAlarm;
    }

    String[] splitPrefValue = prefValue.split(ALARM_SEPERATOR);
    if (splitPrefValue.length != 5) {
      return listAlarm;
    }

    // An interval name matching no TimeInterval leaves 0, so these alarms get no forward stepping.
    long interval = 0;
    String timeIntervalName = splitPrefValue[0];
    for (TimeInterval t : TimeInterval.values()) {
      if (timeIntervalName.equals(t.toString())) {
        interval = t.getInterval();
        break;
      }
    }

    // If either number fails to parse, the minute becomes 0 and the hour keeps whatever was
    // parsed, or 12.
    int hourOfDay = 12;
    int minOfHour = 12;
    try {
      hourOfDay = Integer.parseInt(splitPrefValue[1]);
      minOfHour = Integer.parseInt(splitPrefValue[2]);
    } catch (NumberFormatException nfe) {
      minOfHour = 0;
    }

    String[] splitDayOfWeek = splitPrefValue[3].split(DAY_SEPERATOR);
    int[] intDayOfWeek = new int[splitDayOfWeek.length];
    for (int i = 0; i < intDayOfWeek.length; i++) {
      try {
        // Unparseable day entries become -1 rather than being dropped, so there is one alarm per
        // comma-separated entry.
        intDayOfWeek[i] = Integer.parseInt(splitDayOfWeek[i]);
      } catch (NumberFormatException nfe) {
        intDayOfWeek[i] = -1;
      }
    }

    // Only the exact text "true" counts as repeating.
    boolean repeating = splitPrefValue[4].equals("true") ? true : false;
    for (int i : intDayOfWeek) {
      // Each alarm's trigger time is computed here, inside the Alarm constructor.
      listAlarm.add(new Alarm(repeating, i, hourOfDay, minOfHour, interval));
    }

    return listAlarm;
  }

  public List<Alarm> getAlarmFromPrefs(String key) {
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(mContext);
    return getAlarmFromPrefs(prefs, key);
  }

  public void saveAlarm(SharedPreferences prefs, String key,
      List<Alarm> listAlarm) {
    // An empty list writes nothing, leaving any earlier value under the key in place.
    if (listAlarm.size() == 0) {
      return;
    }

    // Only the first alarm's interval, time and repeating flag are stored, so the list's alarms
    // must share them; only the days are kept per alarm.
    Alarm a = listAlarm.get(0);

    String interval = "";
    // An interval matching no TimeInterval is stored as an empty name, which reads back as
    // interval 0.
    for (TimeInterval t : TimeInterval.values()) {
      if (a.interval == t.getInterval()) {
        interval = t.toString();
      }
    }
    String hourOfDay = String.valueOf(a.hourOfDay);
    String minOfHour = String.valueOf(a.minOfHour);
    String dayOfWeek = String.valueOf(a.dayOfWeek);
    for (int i = 1; i < listAlarm.size(); i++) {
      dayOfWeek += DAY_SEPERATOR + String.valueOf(listAlarm.get(i).dayOfWeek);
    }

    String prefValue = interval + ALARM_SEPERATOR + hourOfDay + ALARM_SEPERATOR
        + minOfHour + ALARM_SEPERATOR + dayOfWeek + ALARM_SEPERATOR
        + String.valueOf(a.repeating);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, prefValue);
    // commit writes synchronously, so the value is stored before the caller continues.
    editor.commit();
  }

  public void saveAlarm(String key, List<Alarm> listAlarm) {
    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(mContext);
    saveAlarm(prefs, key, listAlarm);
  }

  public void setAlarm(PendingIntent pendingIntent, int dayOfWeek,
      int hourOfDay, int minOfHour) {
    // Interval 0 means no rolling forward, so a weekday earlier in the calendar's week gives a
    // past time.
    setAlarm(pendingIntent, getAlarmTime(dayOfWeek, hourOfDay, minOfHour, 0));
  }

  public void setAlarm(PendingIntent pendingIntent, long alarmTime) {
    // RTC_WAKEUP uses wall-clock time and wakes the device.
    mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
  }

  public void setRepeatingAlarm(PendingIntent pendingIntent, int dayOfWeek,
      int hourOfDay, int minOfHour, long interval) {
    setRepeatingAlarm(pendingIntent, getAlarmTime(dayOfWeek, hourOfDay,
        minOfHour, interval), interval);
  }

  public void setRepeatingAlarm(PendingIntent pendingIntent, long alarmTime,
      long interval) {
    mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, interval,
        pendingIntent);
  }

  /**
   * Each alarm gets its own request code (its index, at most 7 days a week), as alarms set with
   * one PendingIntent replace each other.
   */
  public void setRepeatingAlarms(List<Alarm> listAlarm, Intent intent) {
    if (listAlarm == null)
      return;

    for (int i = 0; i < listAlarm.size(); i++) {
      Alarm a = listAlarm.get(i);
      // Uses the alarmTime stored when each Alarm was built, not a fresh computation.
      setRepeatingAlarm(PendingIntent.getBroadcast(mContext, i, intent, 0), a.alarmTime, a.interval);
    }
  }

  public static enum TimeInterval {
    /**
     * Millisecond intervals paired with display string resources; the constant names are what
     * saveAlarm stores and getAlarmFromPrefs matches, so renaming one stops saved values from
     * reading back.
     */
    Hourly(DateUtils.HOUR_IN_MILLIS, R.string.hourly), Six_Hours(
        6 * DateUtils.HOUR_IN_MILLIS, R.string.six_hours), Twelve_Hours(
        12 * DateUtils.HOUR_IN_MILLIS, R.string.twelve_hours), Daily(
        DateUtils.DAY_IN_MILLIS, R.string.daily), Two_Days(
        2 * DateUtils.DAY_IN_MILLIS, R.string.two_days), Three_Days(
        3 * DateUtils.DAY_IN_MILLIS, R.string.three_days), Four_Days(
        4 * DateUtils.DAY_IN_MILLIS, R.string.four_days), Five_Days(
        5 * DateUtils.DAY_IN_MILLIS, R.string.five_days), Six_Days(
        6 * DateUtils.DAY_IN_MILLIS, R.string.six_days), Weekly(
        7 * DateUtils.DAY_IN_MILLIS, R.string.weekly);

    private long interval;
    private int resId;

    private TimeInterval(long interval, int resId) {
      this.interval = interval;
      this.resId = resId;
    }

    public long getInterval() {
      return interval;
    }

    public int getStringId() {
      return resId;
    }
  }

  public static final class Alarm {
    public boolean repeating;
    public int dayOfWeek;
    public int hourOfDay;
    public int minOfHour;
    public long interval;
    /**
     * Absolute trigger time in epoch milliseconds; the five-argument constructor derives it via
     * getAlarmTime, while the no-argument one leaves it 0.
     */
    public long alarmTime;

    public Alarm() {

    }

    public Alarm(boolean repeating, int dayOfWeek, int hourOfDay,
        int minOfHour, long interval) {
      this(repeating, dayOfWeek, hourOfDay, minOfHour, interval,
          getAlarmTime(dayOfWeek, hourOfDay, minOfHour, interval));
    }

    public Alarm(boolean repeating, int dayOfWeek, int hourOfDay,
        int minOfHour, long interval, long alarmTime) {
      this.repeating = repeating;
      this.dayOfWeek = dayOfWeek;
      this.hourOfDay = hourOfDay;
      this.minOfHour = minOfHour;
      this.interval = interval;
      this.alarmTime = alarmTime;
    }
  }
}
