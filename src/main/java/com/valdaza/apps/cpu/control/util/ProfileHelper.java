/*
 * Picks a temperature status-bar icon from preferences and formats an hour and minute as lowercase
 * 12-hour text.
 */
package com.valdaza.apps.cpu.control.util;

import android.content.SharedPreferences;

import com.jrummyapps.cpucontrol.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProfileHelper {

	/**
	 * Stored values 1 to 7 select stat_temp2 to stat_temp8, so the default "7" gives stat_temp8.
	 * Any other number gives stat_temp1, and non-numeric text throws NumberFormatException.
	 */
	public static int getNotificationIcon(SharedPreferences prefs) {
		String temp_icon = prefs.getString("temp_icon", "7");
		switch (Integer.parseInt(temp_icon)) {
			case 1:
				return R.drawable.stat_temp2;
			case 2:
				return R.drawable.stat_temp3;
			case 3:
				return R.drawable.stat_temp4;
			case 4:
				return R.drawable.stat_temp5;
			case 5:
				return R.drawable.stat_temp6;
			case 6:
				return R.drawable.stat_temp7;
			case 7:
				return R.drawable.stat_temp8;
			default:
				return R.drawable.stat_temp1;
		}
	}

	/**
	 * Keeps today's date from the clock and sets the given hour and minute, with seconds fixed at
	 * 1.
	 */
	public static Date makeTime(int hour, int minute) {
		Date date = new Date();
		date.setMinutes(minute);
		date.setHours(hour);
		date.setSeconds(1);
		return date;
	}

	public static String stringTime(int hour, int minute) {
		// For example 14 and 5 give 02:05pm in an English locale.
		return new SimpleDateFormat("hh:mma").format(makeTime(hour, minute)).toLowerCase();
	}

	public static String stringTime(Date date) {
		return new SimpleDateFormat("hh:mma").format(date).toLowerCase();
	}

}
