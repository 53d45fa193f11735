/*
 * Reacts to package install, update and removal broadcasts to keep app backups in step with
 * installed packages, depending on two preferences. onReceive takes the package name from the
 * intent data. It then either asks AppActionService to back up an added or replaced package, or
 * deletes the stored APK and data backups of a removed package and broadcasts what was deleted.
 * The static helpers enable the receiver component only while backup_on_install or
 * delete_on_uninstall is on. mSharedPrefs is set in onReceive before either action runs, and
 * deleteBackup depends on it.
 */
package com.valdaza.apps.app.manager.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.app.manager.service.AppActionService;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.util.InvalidApkException;
import com.valdaza.apps.util.main.Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PackageReceiver extends BroadcastReceiver {

    private static final String TAG = "PackageReceiver";

    private SharedPreferences mSharedPrefs;

    /**
     * Sends a one-element list with the package's AppInfo to AppActionService, asking it to back
     * up without status bar progress; a package the package manager cannot find is only logged.
     */
    private void backupPackage(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            AppInfo appInfo = new AppInfo(packageInfo);

            List<AppInfo> appList = new ArrayList<AppInfo>();
            appList.add(appInfo);
            
            Intent i = new Intent(context, AppActionService.class);
            i.setAction("com.valdaza.apps.app.manager.service.ACTION_BACKUP_APPS");
            // The list is cast to Serializable so putExtra stores it as a serializable extra.
            i.putExtra("app_list", (Serializable) appList);
            i.putExtra("hide_statusbar_progress", true);
            context.startService(i);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, packageName + " was added but not found by package manager o.O");
        }
    }

    private void deleteBackup(Context context, String packageName) {
        File apk = AppUtils.getApkBackupFile(mSharedPrefs, false, packageName);
        File data = AppUtils.getTarGzBackupFile(mSharedPrefs, packageName);

        // Falls back to the backup path built with the true flag when the first one does not
        // exist; if neither exists, nothing is deleted or broadcast.
        if (!apk.exists()) {
            apk = AppUtils.getApkBackupFile(mSharedPrefs, true, packageName);
        }
        // deletedData stays false when there is no data archive, so the broadcast reports false
        // for it.
        boolean deleted, deletedData = false;
        if (!apk.exists()) return;
        AppInfo appInfo = null;
        try {
            // Archive info is read before deletion. An InvalidApkException is logged and the
            // backup is still deleted, but no broadcast is sent.
            appInfo = AppLoader.getAppArchiveInfo(context.getPackageManager(), apk);
        } catch (InvalidApkException e) {
            Log.w(TAG, "Could not read backup archive of " + packageName, e);
        }
        deleted = apk.delete();
        apk.delete();
        if (data.exists()) deletedData = data.delete();
        if (appInfo == null) return;

        // Listeners receive the app info read from the archive and whether the APK and data
        // backups were actually deleted.
        Intent i = new Intent("com.valdaza.apps.app.manager.actions.DELETE_BACKUP");
        i.putExtra("app_info", appInfo);
        i.putExtra("deleted_apk_backup", deleted);
        i.putExtra("deleted_data_backup", deletedData);
        context.sendBroadcast(i);
    }

    public static void setPackageReceiverEnabledState(Context context, boolean enable) {
        PackageManager pm = context.getPackageManager();
        ComponentName receiver = new ComponentName(context, PackageReceiver.class);
        // COMPONENT_ENABLED_STATE_DEFAULT counts as not enabled here. Enabling therefore always
        // writes the explicit ENABLED state, while disabling a receiver still in its default state
        // changes nothing. DONT_KILL_APP keeps the app's process running when the state changes.
        boolean enabled = pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (!enabled && enable) {
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else if (enabled && !enable) {
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public static void setPackageReceiverState(Context context) {
        boolean enable = shouldEnablePackageReceiver(PreferenceManager.getDefaultSharedPreferences(context));
        setPackageReceiverEnabledState(context, enable);
    }

    /**
     * Either preference alone is enough: backup on with delete off, or the reverse, both give
     * true; only both off gives false.
     */
    public static boolean shouldEnablePackageReceiver(SharedPreferences sharedPreferences) {
        if (sharedPreferences.getBoolean("backup_on_install", false)) {
            return true;
        } else if (sharedPreferences.getBoolean("delete_on_uninstall", false)) {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        String packageName;
        try {
            action = intent.getAction();
            // The data string has the form package:name, so the part after the colon is the
            // package name, e.g. package:com.example.app gives com.example.app. Missing data or no
            // colon ends in the catch, and the broadcast is ignored.
            packageName = intent.getDataString().split(":")[1];
        } catch (Exception e) {
            return;
        }
        // Stored in the field because deleteBackup reads it.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean autoBackup = mSharedPrefs.getBoolean("backup_on_install", false);
        final boolean autoDelete = mSharedPrefs.getBoolean("delete_on_uninstall", false);

        // Without external storage, neither backing up nor deleting runs.
        if (!Util.isSdPresent()) {
            Log.i(TAG, "SDcard isn't present on the device.");
            return;
        } else if (autoBackup
                && (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REPLACED))) {
            backupPackage(context, packageName);
        } else if (autoDelete && action.equals(Intent.ACTION_PACKAGE_REMOVED)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // A removal with EXTRA_REPLACING true is part of an update, so the backup is kept in
            // that case.
            deleteBackup(context, packageName);
        }
    }
}
