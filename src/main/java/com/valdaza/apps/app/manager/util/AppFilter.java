/*
 * Each static method walks the given list once, in order, and copies into a fresh ArrayList the
 * apps whose AppInfo test passes, so the result keeps the input's order. The methods come in pairs
 * built on one test and its negation (system or not, on external storage or not, frozen or not),
 * so two paired calls split a list into two parts with no app in both. FilterType holds the label
 * resource of every filter choice; it is only a tag here, and callers map a type to a method.
 */
package com.valdaza.apps.app.manager.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Static filters over app lists. Each returns a new list and leaves the given one as it is.
 */
public class AppFilter {

	/**
	 * Labels are not unique: System_Apps and Sys_Backups share one string, as do Backup_Type_Apk
	 * and ApkOnly_Backups, so code that must know the chosen filter should keep the constant, not
	 * its label.
	 */
	public enum FilterType {
		All_Apps(R.string.filter_all_apps),
		Downloaded_Apps(R.string.filter_downloaded_apps),
		System_Apps(R.string.filter_system_apps),
		Apps_With_Launcher_Intent(R.string.filter_launcher_apps),
		Recently_Used_Apps(R.string.filter_recently_used_apps),
		Running_Apps(R.string.filter_running_apps),
		Frozen_Apps(R.string.filter_frozen_apps),
		Defrosted_Apps(R.string.filter_defrosted_apps),
		Internal_Storage_Apps(R.string.filter_internal_storage_apps),
		External_Storage_Apps(R.string.filter_external_storage_apps),
		Auto_Install_Location(R.string.filter_location_auto),
		Internal_Install_Location(R.string.filter_location_internal),
		External_Install_Location(R.string.filter_location_external),
		Backup_Type_None(R.string.filter_no_backup),
		Backup_Type_Apk(R.string.filter_app_backup),
		Backup_Type_Full(R.string.filter_full_backup),
		App_Group(R.string.filter_by_app_group),
		All_Backups(R.string.filter_all_backups),
		User_Backups(R.string.filter_user_apps),
		Sys_Backups(R.string.filter_system_apps),
		UnInstalled_Backups(R.string.filter_not_installed),
		SameAsInstalled_Backups(R.string.filter_same_as_installed),
		OlderThanInstalled_Backups(R.string.filter_older_than_installed),
		NewerThanInstalled_Backups(R.string.filter_newer_than_installed),
		ApkData_Backups(R.string.filter_app_data_backup),
		ApkOnly_Backups(R.string.filter_app_backup);

		private int stringId;

		private FilterType(int stringId) {
			this.stringId = stringId;
		}

		public int getStringId() {
			return stringId;
		}
	}

	/**
	 * Downloaded here means any app whose isSystemApp() is false.
	 */
	public static List<AppInfo> filterDownloadedApps(List<AppInfo> apps) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (!app.isSystemApp()) filtered.add(app);
		}
		return filtered;
	}

	public static List<AppInfo> filterSystemApps(List<AppInfo> apps) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (app.isSystemApp()) filtered.add(app);
		}
		return filtered;
	}

	public static List<AppInfo> filterAppsOnInternalStorage(List<AppInfo> apps) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (!app.isInstalledToExternalStorage()) filtered.add(app);
		}
		return filtered;
	}

	public static List<AppInfo> filterAppsOnExternalStorage(List<AppInfo> apps) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (app.isInstalledToExternalStorage()) filtered.add(app);
		}
		return filtered;
	}

	/**
	 * pm is passed through to each app's isFrozen test; filterDefrostedApps keeps the apps for
	 * which the same test is false.
	 */
	public static List<AppInfo> filterFrozenApps(PackageManager pm, List<AppInfo> apps) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (app.isFrozen(pm)) filtered.add(app);
		}
		return filtered;
	}

	public static List<AppInfo> filterDefrostedApps(PackageManager pm, List<AppInfo> apps) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (!app.isFrozen(pm)) filtered.add(app);
		}
		return filtered;
	}

	/**
	 * getBackupType(context) is evaluated once per app and compared with ==, which is exact for
	 * enum constants.
	 */
	public static List<AppInfo> filterByBackupType(Context context, List<AppInfo> apps, AppUtils.BackupType type) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			if (app.getBackupType(context) == type) filtered.add(app);
		}
		return filtered;
	}

}
