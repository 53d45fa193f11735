/*
 * Narrows a list of cloud backups to the entries that match one Filter choice, and always returns
 * a new list without changing the input. The backup-kind and system choices test flags on each
 * CloudApp. The install choices first load the device's installed apps through AppLoader, then
 * hand them to filterByInstallType, which matches apps by package name and compares version codes.
 * Apart from that load, the methods share no state and can be called in any order.
 */
package com.valdaza.apps.app.manager.cloud;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;

import java.util.ArrayList;
import java.util.List;

public class CloudAppFilter {

	/**
	 * These are the user-facing choices. Five of them have the same names as the InstallType
	 * constants, and filter maps each of those to the matching InstallType.
	 */
	public enum Filter {
		All, Downloaded, System, Not_Installed, Installed, Same_As_Installed, Older_Than_Installed,
		Newer_Than_Installed, App_And_Data, App_Only;
	}

	public static enum InstallType {
		Not_Installed, Installed, Same_As_Installed, Older_Than_Installed, Newer_Than_Installed
	}

	/**
	 * Always builds a fresh list, so callers may change the result without touching apps; with All
	 * the result is a plain copy. Each install case calls AppLoader.getTheAppList again at the
	 * moment of filtering.
	 */
	public static List<CloudApp> filter(Filter filter, List<CloudApp> apps) {
		List<CloudApp> filteredList = new ArrayList<CloudApp>();
		switch (filter) {
			case All:
				filteredList.addAll(apps);
				break;
			case Downloaded:
				filteredList.addAll(CloudAppFilter.filterDownloadedApps(apps));
				break;
			case System:
				filteredList.addAll(CloudAppFilter.filterSystemApps(apps));
				break;
			case Not_Installed:
				List<AppInfo> installed = AppLoader.getTheAppList();
				List<CloudApp> notInstalledFilteredList = CloudAppFilter.filterByInstallType(
						CloudAppFilter.InstallType.Not_Installed, installed, apps);
				filteredList.addAll(notInstalledFilteredList);
				break;
			case Installed:
				installed = AppLoader.getTheAppList();
				List<CloudApp> installedFilteredList = CloudAppFilter.filterByInstallType(
						CloudAppFilter.InstallType.Installed, installed, apps);
				filteredList.addAll(installedFilteredList);
				break;
			case Same_As_Installed:
				installed = AppLoader.getTheAppList();
				List<CloudApp> savedSameFilteredList = CloudAppFilter.filterByInstallType(
						CloudAppFilter.InstallType.Same_As_Installed, installed, apps);
				filteredList.addAll(savedSameFilteredList);
				break;
			case Older_Than_Installed:
				installed = AppLoader.getTheAppList();
				List<CloudApp> savedOlderFilteredList = CloudAppFilter.filterByInstallType(
						CloudAppFilter.InstallType.Older_Than_Installed, installed, apps);
				filteredList.addAll(savedOlderFilteredList);
				break;
			case Newer_Than_Installed:
				installed = AppLoader.getTheAppList();
				List<CloudApp> savedNewerFilteredList = CloudAppFilter.filterByInstallType(
						CloudAppFilter.InstallType.Newer_Than_Installed, installed, apps);
				filteredList.addAll(savedNewerFilteredList);
				break;
			case App_And_Data:
				filteredList.addAll(filterAppAndDataBackups(apps));
				break;
			case App_Only:
				filteredList.addAll(filterAppOnlyBackups(apps));
				break;
		}
		return filteredList;
	}

	/**
	 * Keeps backups that carry both an APK and app data. App_Only keeps APK backups without data,
	 * so an entry with data but no APK appears under neither choice.
	 */
	public static List<CloudApp> filterAppAndDataBackups(final List<CloudApp> apps) {
		final List<CloudApp> filteredList = new ArrayList<CloudApp>();
		for (CloudApp app : apps) {
			if (app.hasApkBackup && app.hasDataBackup) {
				filteredList.add(app);
			}
		}
		return filteredList;
	}

	public static List<CloudApp> filterAppOnlyBackups(final List<CloudApp> apps) {
		final List<CloudApp> filteredList = new ArrayList<CloudApp>();
		for (CloudApp app : apps) {
			if (app.hasApkBackup && !app.hasDataBackup) {
				filteredList.add(app);
			}
		}
		return filteredList;
	}

	/**
	 * Returns an empty list when installedApps is null or empty, even for Not_Installed, so then
	 * no backup is reported at all. Each cloud app is paired with the first installed app that has
	 * the same package name, found by a linear scan of installedApps for every backup.
	 */
	public static List<CloudApp> filterByInstallType(InstallType type,
			List<AppInfo> installedApps, List<CloudApp> cloudApps) {
		final List<CloudApp> filteredList = new ArrayList<CloudApp>();
		if (installedApps == null || installedApps.isEmpty()) {
			return filteredList;
		}
		for (CloudApp cloudApp : cloudApps) {
			AppInfo matchingApp = null;
			for (AppInfo installedApp : installedApps) {
				if (installedApp.packageName.equals(cloudApp.packageName)) {
					matchingApp = installedApp;
					break;
				}
			}
			if (matchingApp == null) {
				// the app is not installed
				if (type == InstallType.Not_Installed) {
					filteredList.add(cloudApp);
				}
			} else {
				// Example: installed versionCode 12 against backup versionCode 10 skips this
				// branch and takes the next one, so that backup is listed only when type is
				// Older_Than_Installed.
				if (matchingApp.packageInfo.versionCode == cloudApp.versionCode) {
					// installed the same version as the cloud
					// backup
					if (type == InstallType.Same_As_Installed) {
						filteredList.add(cloudApp);
					}
				} else if (matchingApp.packageInfo.versionCode > cloudApp.versionCode) {
					// installed version is newer than the cloud
					// backup
					if (type == InstallType.Older_Than_Installed) {
						filteredList.add(cloudApp);
					}
				} else if (matchingApp.packageInfo.versionCode < cloudApp.versionCode) {
					// installed version is older than the cloud
					// backup
					if (type == InstallType.Newer_Than_Installed) {
						filteredList.add(cloudApp);
					}
				}
			}
		}
		return filteredList;
	}

	/**
	 * Downloaded means any entry whose isSystemApp flag is false. filterSystemApps keeps the rest,
	 * so the two results together split the input with no overlap.
	 */
	public static List<CloudApp> filterDownloadedApps(final List<CloudApp> apps) {
		final List<CloudApp> filteredList = new ArrayList<CloudApp>();
		for (CloudApp app : apps) {
			if (!app.isSystemApp)
				filteredList.add(app);
		}
		return filteredList;
	}

	public static List<CloudApp> filterSystemApps(final List<CloudApp> apps) {
		final List<CloudApp> filteredList = new ArrayList<CloudApp>();
		for (CloudApp app : apps) {
			if (app.isSystemApp)
				filteredList.add(app);
		}
		return filteredList;
	}
}
