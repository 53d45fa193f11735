/*
 * Runs a hosts update check when it receives the UPDATE_CHECKER action, and posts a notification
 * that opens AdBlockerActivity when the check reports updates. onReceive builds an UpdateChecker
 * from the context, registers a listener and only then calls runCheck. The listener joins the
 * names it is given for the log and builds the notification. Broadcasts with any other action are
 * only logged.
 */
package com.valdaza.apps.ad.blocker.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.util.UpdateChecker;
import com.jrummyapps.adblocker.R;

import java.util.List;

public class UpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "UpdateReceiver";
    
    /**
     * Replaced with a new checker on each matching broadcast and used only inside onReceive.
     */
    private UpdateChecker mUpdateChecker;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive()");
        Log.i(TAG, "action: " + action);

        if (action.equals("com.valdaza.apps.ad.blocker.UPDATE_CHECKER")) {
            Log.i(TAG, "Checking for updates to the hosts file...");
            mUpdateChecker = new UpdateChecker(context);
            mUpdateChecker.setOnUpdateCheckListener(new UpdateChecker.OnUpdateCheckListener() {
                @Override
                public void onUpdate(List<String> updates) {
                    StringBuilder updateSb = new StringBuilder();
                    // Joins names with a comma and a space but adds none after the last, so [x, y,
                    // z] gives "x, y, z"; an empty list logs no names.
                    for (int i = 0; i < updates.size(); i++) {
                        updateSb.append(updates.get(i));
                        if (i < updates.size() - 1) {
                            updateSb.append(", ");
                        }
                    }
                    Log.i(TAG, "Updates for " + updateSb.toString() + " available.");
                    final Intent intent = new Intent(context, AdBlockerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // A fixed id means a later update notification replaces the one already shown
                    // instead of adding another.
                    final int NOTIFICATION_ID = 68186;
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_adblocker);
                    notificationBuilder.setTicker(context.getString(R.string.notification_hosts_updates_available));
                    notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                    // Auto-cancel removes the notification once the user taps it.
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setContentTitle(context.getString(R.string.title_ad_detector));
                    notificationBuilder.setContentText(context.getString(R.string.notification_hosts_updates_available));
                    notificationBuilder.setContentIntent(pendingIntent);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                }
            });
            // Starts the check only after the listener is set, so any result it reports has a
            // listener to reach.
            mUpdateChecker.runCheck();
        }
    }

}
