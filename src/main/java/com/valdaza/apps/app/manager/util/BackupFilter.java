/*
 * filterByState asks getState for each backup, and getState scans the installed list for the first
 * app with the same package name and compares version codes. The four state filters therefore
 * split the backups into parts with no overlap, at a cost of backups times installed apps
 * comparisons. The user and system filters ignore the installed list and reuse AppFilter.
 */
package com.valdaza.apps.app.manager.util;

import com.valdaza.apps.app.manager.types.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Static filters over backups, compared by package name and version code with the installed apps.
 */
public class BackupFilter {

	private static final int NOT_INSTALLED = 0, SAME = 1, OLDER = 2, NEWER = 3;

	/** How a backup stands against the installed list */
	private static int getState(AppInfo backup, List<AppInfo> apps) {
		for (AppInfo app : apps) {
			if (app.packageName.equals(backup.packageName)) {
				int installed = app.packageInfo.versionCode, saved = backup.packageInfo.versionCode;
				// States are from the backup's side: installed 12 and saved 10 gives OLDER,
				// installed 10 and saved 12 gives NEWER.
				return installed == saved ? SAME : installed > saved ? OLDER : NEWER;
			}
		}
		return NOT_INSTALLED;
	}

	private static List<AppInfo> filterByState(List<AppInfo> backups, List<AppInfo> apps, int state) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo backup : backups) {
			if (getState(backup, apps) == state) filtered.add(backup);
		}
		return filtered;
	}

	public static List<AppInfo> filterUnInstalledBackups(List<AppInfo> backups, List<AppInfo> apps) {
		return filterByState(backups, apps, NOT_INSTALLED);
	}

	public static List<AppInfo> filterSameAsInstalledBackups(List<AppInfo> backups, List<AppInfo> apps) {
		return filterByState(backups, apps, SAME);
	}

	public static List<AppInfo> filterOlderThanInstalledBackups(List<AppInfo> backups, List<AppInfo> apps) {
		return filterByState(backups, apps, OLDER);
	}

	public static List<AppInfo> filterNewerThanInstalledBackups(List<AppInfo> backups, List<AppInfo> apps) {
		return filterByState(backups, apps, NEWER);
	}

	public static List<AppInfo> filterSysBackups(List<AppInfo> backups) {
		return AppFilter.filterSystemApps(backups);
	}

	public static List<AppInfo> filterUserBackups(List<AppInfo> backups) {
		return AppFilter.filterDownloadedApps(backups);
	}

}
