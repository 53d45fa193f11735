/*
 * Applies saved CPU and kernel settings once after boot and then stops itself. onStart copies the
 * boot preferences into static fields, registers daily time-profile alarms when asked, and starts
 * mBootThread. The thread runs each enabled step in a fixed order: sysctl reload, voltage tables,
 * governor and its tunables, perflock, then setCPU frequencies, governor and I/O scheduler. Each
 * sysfs write is an echo redirect run through Root.executeAsRoot. The flags are shared between
 * onStart and the thread, so they are all set before start(). At the end the thread posts stopSelf
 * to the Handler made in onStart.
 */
package com.valdaza.apps.cpu.control.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.cpu.control.data.CpuProfiles;
import com.valdaza.apps.cpu.control.data.ProfilesDatabase;
import com.valdaza.apps.cpu.control.receivers.TimeReceiver;
import com.valdaza.apps.cpu.control.util.CpuUtil;
import com.valdaza.apps.cpu.control.util.PerflockDisabler;
import com.valdaza.apps.cpu.control.util.ProfileHelper;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.sysctl.conf.util.SysctlHelper;

import java.io.File;

public class BootService extends Service {

    private static final String TAG = "KernelTweaksBootService";
    /**
     * Keeps the outer instance so the anonymous thread can reach Service methods such as stopSelf
     * and getSharedPreferences.
     */
    private BootService service = this;
    private static boolean mApplySysctlTweaks, mApplyVoltages, mApplyScalingGovernorTweaks, mProfileEnabled,
            mApplySetCpu, mDisablePerflock, mHasTime;
    private static SharedPreferences mPrefs;
    private static Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it refuses binding.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "OnStart()");
        // Built in onStart, which runs on the main thread, so the stopSelf posted by the worker
        // runs there.
        mHandler = new Handler();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mApplySetCpu = mPrefs.getBoolean("setCPUBoot_enabled", false);
        mApplySysctlTweaks = mPrefs.getBoolean("apply_sysctl_tweaks_at_boot",  false);
        mApplyVoltages = mPrefs.getBoolean("apply_voltages_at_boot",  false);
        mApplyScalingGovernorTweaks = mPrefs.getBoolean("apply_governor_tweaks_at_boot", false);
        mDisablePerflock = mPrefs.getBoolean("disalbe_perflock_on_boot", false);
        mHasTime = mPrefs.getBoolean("has_time", false);
        mProfileEnabled = mPrefs.getBoolean("profiles_enabled", false);
        // Runs on the main thread before the worker starts. registerTimeProfiles checks mHasTime
        // again and also requires mProfileEnabled.
        if (mHasTime) {
            registerTimeProfiles();
        }
        // A Thread can be started only once. This per-instance thread must therefore reach start()
        // only once for each service instance.
        mBootThread.start();
    }

    private Thread mBootThread = new Thread() {
        @Override
        public void run() {
            // Lets code on this thread create a Handler without throwing. Looper.loop is never
            // called, so nothing posted to this looper ever runs.
            Looper.prepare();
            // Reload the sysctl.conf file
            if (mApplySysctlTweaks) {
                Log.i(TAG, "Applying sysctl tweaks at boot");
                SysctlHelper.loadSysctl("/system/etc/sysctl.conf");
            }
            if (mApplyVoltages) {
                String savedVoltages = mPrefs.getString("voltage_values",  null);
                if (savedVoltages != null) {
                    Log.i(TAG, "Applying voltages at boot");
                    savedVoltages = "echo " + savedVoltages;
                    // Writes the same table to cpu0 through cpu3 and stops at the first CPU whose
                    // UV_mV_table is missing. For example, a device with files only for cpu0 and
                    // cpu1 gets two writes, then the loop breaks at cpu2.
                    for (int i = 0; i < 4; i++) {
                        String cpuVoltageControlFile = "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table".replace("/cpu0/", String.format("/cpu%d/", i));
                        File file = new File(cpuVoltageControlFile);
                        if (file.exists()) {
                            Log.i(TAG, "command:" + savedVoltages);
                            Root.executeAsRoot(new String[] {savedVoltages + " > " + cpuVoltageControlFile});
                        } else {
                            break;
                        }
                    }
                    Root.executeAsRoot(new String[] {savedVoltages});
                }
            }
            if (mApplyScalingGovernorTweaks) {
                // Governor settings come from the "cpu_info" preferences file rather than the
                // default preferences.
                SharedPreferences scalingGovSettings = service.getSharedPreferences("cpu_info", Context.MODE_PRIVATE);
                String value = scalingGovSettings.getString("scaling_governor", null);
                if (value != null) {
                    Log.i(TAG, "Setting the scaling governor to " + value);
                    // Only cpu0's scaling_governor file is written here.
                    Root.executeAsRoot(new String[] {"echo " + value + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"});
                }
                // The governor is read back after the write, so the tunables applied are those of
                // the governor now active. For example, with "ondemand" it lists
                // /sys/devices/system/cpu/cpufreq/ondemand, and for a file named up_threshold it
                // looks up the key "ondemand_up_threshold". listFiles returns null when that
                // folder is absent, and the step is skipped.
                String governor = CpuUtil.getCurrentScalingGovernor();
                File folder = new File("/sys/devices/system/cpu/cpufreq/", governor);
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        value = scalingGovSettings.getString(governor + "_" + file.getName(), null);
                        if (value != null) {
                            Root.executeAsRoot(new String[] {"echo " + value + " > " + file});
                            Log.i(TAG, "set " + file + " to " + value);
                        }
                    }
                }
            }
            if (mDisablePerflock) {
                // The boolean result only chooses the log message; a failure does not stop the
                // later steps.
                if (PerflockDisabler.disablePerflock(service)) {
                    Log.i(TAG, "Disabled perflock!");
                } else {
                    Log.i(TAG, "Failed to disable perflock");
                }
            }
            if (mApplySetCpu) {
                // -1 marks a frequency that was never saved, and its step is skipped.
                int max = mPrefs.getInt("setCPU_max", -1);
                int min = mPrefs.getInt("setCPU_min", -1);
                String gov = mPrefs.getString("setCPU_gov", null);
                String io = mPrefs.getString("io_scheduler", null);

                if (max != -1) {
                    Log.i(TAG, "Set max freq to " + max);
                    // Walks CpuUtil's per-CPU paths in order and stops at the first missing file,
                    // like the voltage loop.
                    for (String s : CpuUtil.SCALING_MAX_FREQ_FILES) {
                        File f = new File(s);
                        if (f.exists())
                            Root.executeAsRoot(new String[] {"echo " + max + " > " + s});
                        else
                            break;
                    }
                }

                if (min != -1) {
                    Log.i(TAG, "Set min freq to " + min);
                    for (String s : CpuUtil.SCALING_MIN_FREQ_FILES) {
                        File f = new File(s);
                        if (f.exists())
                            Root.executeAsRoot(new String[] {"echo " + min + " > " + s});
                        else
                            break;
                    }
                }

                if (gov != null) {
                    Log.i(TAG, "Set scaling governor to " + gov);
                    Root.executeAsRoot(new String[] {"echo " + gov + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"});
                }

                if (io != null) {
                    Log.i(TAG, "Set I/O schedular to " + io);
                    // The scheduler is set for mmcblk0 only.
                    Root.executeAsRoot(new String[] {"echo " + io + " > /sys/block/mmcblk0/queue/scheduler"});
                }
            }
            // The stop is requested only after every enabled step has been issued. Posting it to
            // the main-thread Handler makes stopSelf run on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.stopSelf();
                }
            });
        }
    };

    /**
     * Reads the service rows from ProfilesDatabase. For each row whose profile_id equals
     * CpuProfiles.IDTIME, it sets two daily RTC_WAKEUP alarms, at the start time and at the end
     * time, each broadcasting to TimeReceiver.
     */
    private void registerTimeProfiles() {
        if (mHasTime && mProfileEnabled) {
            AlarmManager alarm = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            ProfilesDatabase profilesDatabase = new ProfilesDatabase(this);
            profilesDatabase.open(false);
            Cursor cursor = profilesDatabase.fetchService();
            // An empty cursor returns here, before moveToFirst, because the do-while below would
            // otherwise read a row that does not exist.
            if (cursor.getCount() == 0) {
                cursor.close();
                profilesDatabase.close();
                return;
            }
            int start_hour = cursor.getColumnIndex("param1");
            int start_minute = cursor.getColumnIndex("param2");
            int end_hour = cursor.getColumnIndex("param3");
            int end_minute = cursor.getColumnIndex("param4");
            int pID = cursor.getColumnIndex("profile_id");
            int _id = cursor.getColumnIndex("_id");
            cursor.moveToFirst();
            do {
                // Only time profiles schedule alarms.
                if (cursor.getInt(pID) == CpuProfiles.IDTIME) {
                    // Raised while alarms are being registered so TimeReceiver ignores broadcasts
                    // in the meantime. It is cleared after the loop.
                    CpuProfiles.mUpdatingTime = true;
                    int int_start_hour = cursor.getInt(start_hour);
                    int int_start_minute = cursor.getInt(start_minute);
                    int int_end_hour = cursor.getInt(end_hour);
                    int int_end_minute = cursor.getInt(end_minute);
                    int id = cursor.getInt(_id);
                    Intent timeIntent = new Intent(service, TimeReceiver.class);
                    timeIntent.setAction("com.valdaza.apps.intent.action.TIME");
                    // Request codes _id and _id + 100 keep the start and end alarms apart, since
                    // their intents are otherwise equal. For example, row 3 uses codes 3 and 103,
                    // and both repeat every INTERVAL_DAY.
                    alarm.setRepeating(AlarmManager.RTC_WAKEUP, ProfileHelper.makeTime(int_start_hour, int_start_minute).getTime(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, id, timeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    alarm.setRepeating(AlarmManager.RTC_WAKEUP, ProfileHelper.makeTime(int_end_hour, int_end_minute).getTime(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, id + 100, timeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
            } while (cursor.moveToNext());
            cursor.close();
            profilesDatabase.close();
            // Cleared only on the non-empty path; the empty-cursor return above never set it.
            CpuProfiles.mUpdatingTime = false;
        }
    }

}
