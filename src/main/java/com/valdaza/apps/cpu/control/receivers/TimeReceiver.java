/*
 * Forwards a broadcast to CpuProfilesService as an ACTION_TIME start. It does so only when
 * profiles are enabled and CpuProfiles.mUpdatingTime is false, so broadcasts that arrive while
 * BootService is registering time-profile alarms are dropped.
 */
package com.valdaza.apps.cpu.control.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.apps.cpu.control.data.CpuProfiles;
import com.valdaza.apps.cpu.control.service.CpuProfilesService;

public class TimeReceiver extends BroadcastReceiver {

    public static final String ACTION_TIME = "com.valdaza.apps.intent.action.TIMESERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("profiles_enabled", false) && !CpuProfiles.mUpdatingTime) {
            Intent service = new Intent(context, CpuProfilesService.class);
            service.setAction(ACTION_TIME);
            try {
                // The service is started by sending a PendingIntent straight away, with request
                // code 0 and FLAG_UPDATE_CURRENT. If that PendingIntent has been cancelled, send
                // throws CanceledException, which is only printed.
                PendingIntent pintent = PendingIntent.getService(context, 0, service, PendingIntent.FLAG_UPDATE_CURRENT);
                pintent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

}
