/*
 * Re-applies stored schedules when a broadcast arrives: it reads every schedule from the schedules
 * database and hands each enabled one to ScheduleHelper.setSchedule. It returns without work when
 * the database file is missing or unreadable. Any exception thrown while loading or scheduling is
 * logged and not rethrown.
 */
package com.valdaza.apps.app.manager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valdaza.apps.app.manager.schedules.ScheduleDatabase;
import com.valdaza.apps.app.manager.schedules.ScheduleHelper;
import com.valdaza.apps.app.manager.schedules.ScheduleInfo;

import java.io.File;
import java.util.List;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Check if database is created yet
            File checkDb = context.getDatabasePath("schedules_info.db");
            // Runs before ScheduleDatabase is constructed, so nothing is opened when the file does
            // not exist yet.
            if (!checkDb.exists() || !checkDb.canRead()) {
                Log.e("BootReceiver", "Database not created yet. Skipping schedules");
                return;
            }
            ScheduleHelper scheduleHelper = new ScheduleHelper(context);
            ScheduleDatabase database = new ScheduleDatabase(context);
            database.open(false);
            // The list is read in full and the database closed before any schedule is set, so
            // scheduling runs with the database already closed.
            List<ScheduleInfo> schedules = database.getSchedules();
            database.close();
            Log.e("BootReceiver", "Scheduling events...");
            for (ScheduleInfo schedule : schedules) {
                // Only enabled schedules are scheduled.
                if (schedule.enabled) scheduleHelper.setSchedule(context, schedule);
            }
        } catch (Exception e) {
            Log.e("BootReceiver", "Failed loading schedules", e);
        }
    }
}
