/*
 * Schedules delayed startup work when a broadcast arrives. onReceive reads the default preferences
 * and sets wakeup alarms that start BootService, plus CpuProfilesService when profiles are
 * enabled, both with the ACTION_BOOT action. enableKernelTweaksBootReceiver reports whether any of
 * the boot-time preferences is on. setBootReceiverState switches this receiver's component on or
 * off in the PackageManager.
 */
package com.valdaza.apps.cpu.control.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.cpu.control.service.BootService;
import com.valdaza.apps.cpu.control.service.CpuProfilesService;

public class BootReceiver extends BroadcastReceiver {

    public static final String ACTION_BOOT = "com.valdaza.liberty.toolbox.intent.action.BOOT";

    /**
     * Returns true as soon as any one of seven boolean preferences is set. Missing keys read as
     * false, so a fresh install gets false. The keys, including "disalbe_perflock_on_boot", must
     * match the spelling BootService reads.
     */
    public static boolean enableKernelTweaksBootReceiver(SharedPreferences prefs) {
        if (prefs.getBoolean("apply_sysctl_tweaks_at_boot", false))
            return true;
        if (prefs.getBoolean("apply_voltages_at_boot", false))
            return true;
        if (prefs.getBoolean("apply_governor_tweaks_at_boot", false))
            return true;
        if (prefs.getBoolean("setCPUBoot_enabled", false))
            return true;
        if (prefs.getBoolean("disalbe_perflock_on_boot", false))
            return true;
        if (prefs.getBoolean("has_time", false))
            return true;
        if (prefs.getBoolean("profiles_enabled", false))
            return true;

        return false;
    }

    public static void setBootReceiverState(Context context, boolean enable) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, BootReceiver.class);
        // Only the explicit ENABLED state counts as enabled. The default state reads as not
        // enabled, so asking to enable a component still in its default state always writes, while
        // asking to disable it writes nothing.
        boolean enabled = packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        boolean changed = false;
        if (!enabled && enable)
            changed = true;
        else if (enabled && !enable)
            changed = true;
        // DONT_KILL_APP keeps the app's running process alive when the component state changes.
        if (changed)
            packageManager.setComponentEnabledSetting(componentName, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CpuControlBootReceiver", "onReceiver()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Worked delay: with boot_time "5", the alarm fires 60000 + 5*1000 = 65000 ms from now on
        // the elapsed-realtime clock and wakes the device. A non-numeric boot_time makes parseInt
        // throw NumberFormatException.
        if (prefs.getBoolean("profiles_enabled", false)) {
            Intent profiles = new Intent(context, CpuProfilesService.class);
            profiles.setAction(ACTION_BOOT);
            ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000 + Integer.parseInt(prefs.getString("boot_time", "5"))*1000, PendingIntent.getService(context, 0, profiles, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // BootService is scheduled whatever the preferences say. It also uses request code 0, but
        // PendingIntent matching compares the component, so this alarm does not replace the
        // profiles alarm.
        Intent boot = new Intent(context, BootService.class);
        boot.setAction(ACTION_BOOT);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000 + Integer.parseInt(prefs.getString("boot_time", "5"))*1000, PendingIntent.getService(context, 0, boot, PendingIntent.FLAG_UPDATE_CURRENT));
    }

}
