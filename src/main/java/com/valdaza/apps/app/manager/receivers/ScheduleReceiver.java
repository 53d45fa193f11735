/*
 * Carries out a scheduled app action when a broadcast arrives carrying an action key and a
 * schedule id as extras. onReceive finds the enabled schedule with that id and the resource id in
 * BatchHelper.SCHEDULE_ACTIONS_IDS whose string equals the key. If either is missing, it stops
 * with a log message. A worker thread then records the run in the database, gathers the installed
 * and backed-up apps the action's filter selects, and posts the sound, vibration and
 * BatchHelper.startService call to sHandler. mContext, mSchedule and mStringId are set in
 * onReceive and read later by that thread and the posted runnable.
 */
package com.valdaza.apps.app.manager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.app.manager.data.BatchHelper;
import com.valdaza.apps.app.manager.schedules.ScheduleDatabase;
import com.valdaza.apps.app.manager.schedules.ScheduleInfo;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleReceiver extends BroadcastReceiver {
    private static final String TAG = "ScheduleReceiver";
    public static final String ACTION_START_APP_ACTION = "com.valdaza.apps.app.manager.receivers.ACTION_START_APP_ACTION";
    public static final String EXTRA_ACTION_KEY = "actionKey";
    public static final String EXTRA_SCHEDULE_ID = "scheduleId";
    /**
     * Built when the class is initialised, so its posts run on the looper of that thread, not on
     * the worker thread started in onReceive.
     */
    private static final Handler sHandler = new Handler();
    private Integer mStringId;
    private Context mContext;
    private ScheduleInfo mSchedule;

    /**
     * A null sound plays nothing; a ringtone that cannot be obtained is skipped, and any exception
     * is ignored so the scheduled action still starts.
     */
    private void playSound(String sound) {
        if (sound == null) return;
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(sound));
            if (ringtone != null) ringtone.play();
        } catch (Exception e) {}
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionKey = intent.getExtras().getString(EXTRA_ACTION_KEY);
        int id = intent.getExtras().getInt(EXTRA_SCHEDULE_ID);
        Log.d(TAG, "action: " + actionKey + " | id:" + id);

        // Reset before the lookups below, so a null after them means the lookup failed.
        mStringId = null;
        mContext = context;

        ScheduleDatabase database = new ScheduleDatabase(context);
        database.open(false);
        List<ScheduleInfo> schedules = database.getSchedules();
        database.close();

        mSchedule = null;
        // Disabled schedules are skipped even when the id matches, so the action does not run for
        // them.
        for (ScheduleInfo schedule : schedules) {
            if (schedule.enabled) {
                if (schedule.id == id) {
                    mSchedule = schedule;
                    break;
                }
            }
        }
        if (mSchedule == null) {
            Log.d(TAG, "No schedule matches id #" + id + " in the database!");
            return;
        }

        // Search our actions for a matching key
        for (int i : BatchHelper.SCHEDULE_ACTIONS_IDS) {
            // Each id is a string resource compared by its text, e.g. when the key equals the text
            // of the third resource, mStringId becomes that resource id.
            String key = context.getString(i);
            if (key.equals(actionKey)) {
                mStringId = i;
                break;
            }
        }

        if (mStringId == null) {
            Log.d(TAG, "Failed getting the action's string id for " + actionKey);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // Gives the worker thread its own Looper; loop() is not called.
                Looper.prepare();

                ScheduleDatabase database = new ScheduleDatabase(mContext);
                database.open(false);
                // A one-off schedule is disabled in the database once it fires; repeating ones
                // stay enabled.
                if (!mSchedule.repeating) {
                    mSchedule.enabled = false;
                    database.updateEnabled(mSchedule);
                }
                // lastRun is stored as milliseconds since the epoch.
                mSchedule.lastRun = new Date().getTime();
                database.updateLastRun(mSchedule);
                database.close();

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                AppLoader al = new AppLoader(mContext);
                String backupDir = AppUtils.getBackupDir(prefs);
                final List<AppInfo> installedApps = al.getInstalledApplications();
                final List<AppInfo> backup = al.loadAppsFromPath(backupDir, true);
                // The filter receives both the installed apps and those in the backup directory,
                // and getAppsFromId(mStringId) returns the subset for the chosen action.
                final BatchHelper.Filter filter = new BatchHelper.Filter(mContext, installedApps, backup);
                final ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
                appList.addAll(filter.getAppsFromId(mStringId));

                // When no app matches, nothing is played and no service starts.
                if (appList == null || appList.isEmpty()) {
                    Log.d(TAG, "No apps for this schedule!");
                    return;
                }

                // The sound, vibration and service start are posted to sHandler instead of running
                // on this worker thread.
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Starting service...");
                        playSound(mSchedule.sound);
                        if (mSchedule.vibrate) vibrate();
                        BatchHelper.startService(mContext, mStringId, appList);
                    }
                });
            }
        }.start();
    }
}
