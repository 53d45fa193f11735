/*
 * filter maps an app FilterType either straight to an AppFilter method or to a per-app test in one
 * loop, and types with no rule there return a copy of the list. filterBackups does the same for
 * backup types on the wrapped list's apps, comparing with the BackupList's latest installed list.
 * createCustomBackupFilter shows the backup types of CUSTOM_GROUPS as one multi-choice list; on OK
 * it saves each group's ticks under its key and keeps the backups that match some ticked type in
 * every group.
 */
package com.valdaza.apps.app.manager.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.data.BackupList;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppFilter;
import com.valdaza.apps.app.manager.util.AppFilter.FilterType;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.util.BackupFilter;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.task.manager.util.TaskLoader;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Applies a FilterType to an AppList's apps, or to a BackupList's backups.
 */
public class AppFilterHelper {

	/** The three groups of the custom backup filter, each stored under its own key */
	private static final FilterType[][] CUSTOM_GROUPS = {
			{ FilterType.User_Backups, FilterType.Sys_Backups },
			{ FilterType.UnInstalled_Backups, FilterType.SameAsInstalled_Backups,
					FilterType.OlderThanInstalled_Backups, FilterType.NewerThanInstalled_Backups },
			{ FilterType.ApkData_Backups, FilterType.ApkOnly_Backups } };

	/**
	 * Index g pairs each key with CUSTOM_GROUPS[g], so the two arrays must keep the same order and
	 * length.
	 */
	private static final String[] CUSTOM_KEYS = { AppPrefs.BackupListPrefs.KEY_CUSTOM_FILTER_APP_TYPE,
			AppPrefs.BackupListPrefs.KEY_CUSTOM_FILTER_INSTALL_TYPE,
			AppPrefs.BackupListPrefs.KEY_CUSTOM_FILTER_BACKUP_TYPE };

	private AppList mAppList;
	private Context mContext;

	public AppFilterHelper(AppList appList) {
		mAppList = appList;
		mContext = appList.getContext();
	}

	/**
	 * Shows the three groups of backup filters; the backups matching one ticked entry of every
	 * group are listed.
	 */
	public static void createCustomBackupFilter(final BackupList backupList) {
		final AppPrefs prefs = backupList.getAppPrefs();
		final List<ListItem> items = new ArrayList<ListItem>();
		for (int g = 0; g < CUSTOM_GROUPS.length; g++) {
			// The saved value is the ticked names joined by commas. With nothing saved yet the
			// default "" splits into [""], and saved.contains("") ticks every entry of the group.
			List<String> saved = Arrays.asList(prefs.getStringWithKey(CUSTOM_KEYS[g], "").split(","));
			for (FilterType type : CUSTOM_GROUPS[g]) {
				ListItem item = new ListItem(backupList.getString(type.getStringId()),
						saved.contains(type.name()) || saved.contains(""));
				// The constant rides along in data because some labels repeat and the OK handler
				// needs the type itself.
				item.data = type;
				items.add(item);
			}
		}
		new EasyDialog.Builder(backupList.getContext())
				.setTitle(R.string.filter_custom_filter)
				.setMultiChoiceItems(items, null)
				.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppFilterHelper helper = new AppFilterHelper(backupList);
						// A copy, so retainAll below never touches the list behind getApps.
						List<AppInfo> filtered = new ArrayList<AppInfo>(backupList.getApps());
						for (int g = 0; g < CUSTOM_GROUPS.length; g++) {
							List<String> checked = new ArrayList<String>();
							List<AppInfo> matching = new ArrayList<AppInfo>();
							for (ListItem item : items) {
								FilterType type = (FilterType) item.data;
								if (item.checked && Arrays.asList(CUSTOM_GROUPS[g]).contains(type)) {
									checked.add(type.name());
									// Within a group the ticked types are joined as a union;
									// duplicates in matching do not matter to retainAll.
									matching.addAll(helper.filterBackups(type));
								}
							}
							// "-" marks a group with nothing ticked; it matches no name and is not
							// "", so the dialog opens next time with that group all unticked.
							prefs.setStringWithKey(CUSTOM_KEYS[g], checked.isEmpty() ? "-" : TextUtils.join(",", checked));
							// Groups are intersected: with User_Backups, SameAsInstalled_Backups
							// and ApkData_Backups ticked, only user backups whose version equals
							// the installed one and that hold data are kept; a group with no tick
							// empties the list.
							filtered.retainAll(matching);
						}
						// The filtered backups replace the shown items before hidden apps are
						// dropped and the rest sorted.
						backupList.getListItems().clear();
						backupList.getListItems().addAll(filtered);
						backupList.removeHiddenApps();
						backupList.sort();
					}
				}).show();
	}

	public List<AppInfo> filter(FilterType type, List<AppInfo> apps) {
		PackageManager pm = mContext.getPackageManager();
		// Types handled here have a ready AppFilter method; the rest fall through to the loop
		// below.
		switch (type) {
			case Downloaded_Apps: return AppFilter.filterDownloadedApps(apps);
			case System_Apps: return AppFilter.filterSystemApps(apps);
			case Frozen_Apps: return AppFilter.filterFrozenApps(pm, apps);
			case Defrosted_Apps: return AppFilter.filterDefrostedApps(pm, apps);
			case Internal_Storage_Apps: return AppFilter.filterAppsOnInternalStorage(apps);
			case External_Storage_Apps: return AppFilter.filterAppsOnExternalStorage(apps);
			case Backup_Type_None: return AppFilter.filterByBackupType(mContext, apps, AppUtils.BackupType.None);
			case Backup_Type_Apk: return AppFilter.filterByBackupType(mContext, apps, AppUtils.BackupType.Apk);
			case Backup_Type_Full: return AppFilter.filterByBackupType(mContext, apps, AppUtils.BackupType.Apk_and_Data);
			default: break;
		}
		List<String> recent = new ArrayList<String>();
		// Recent package names are gathered once, only for this type, from all recent tasks the
		// service returns; tasks whose base intent names no component are skipped.
		if (type == FilterType.Recently_Used_Apps) {
			ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RecentTaskInfo task : am.getRecentTasks(Integer.MAX_VALUE, 0)) {
				if (task.baseIntent.getComponent() != null) recent.add(task.baseIntent.getComponent().getPackageName());
			}
		}
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo app : apps) {
			boolean add;
			switch (type) {
				case Apps_With_Launcher_Intent: add = pm.getLaunchIntentForPackage(app.packageName) != null; break;
				case Recently_Used_Apps: add = recent.contains(app.packageName); break;
				case Running_Apps: add = TaskLoader.getTaskFromList(app.packageName) != null; break;
				case Auto_Install_Location: add = isInstallLocation(app, AppUtils.InstallLocation.Auto); break;
				case Internal_Install_Location: add = isInstallLocation(app, AppUtils.InstallLocation.Internal); break;
				case External_Install_Location: add = isInstallLocation(app, AppUtils.InstallLocation.External); break;
				// All_Apps, App_Group and the backup types keep every app, giving a plain copy.
				default: add = true; break;
			}
			if (add) filtered.add(app);
		}
		return filtered;
	}

	private boolean isInstallLocation(AppInfo app, AppUtils.InstallLocation location) {
		return AppUtils.getInstallLocation(mContext, app.applicationInfo) == location;
	}

	public List<AppInfo> filterBackups(FilterType type) {
		List<AppInfo> backups = mAppList.getApps();
		// Only a BackupList has an installed list to compare with; for any other AppList it is
		// empty, so every backup counts as not installed.
		List<AppInfo> installed = mAppList instanceof BackupList
				? ((BackupList) mAppList).getTheLatestAppList() : new ArrayList<AppInfo>();
		switch (type) {
			case User_Backups: return BackupFilter.filterUserBackups(backups);
			case Sys_Backups: return BackupFilter.filterSysBackups(backups);
			case UnInstalled_Backups: return BackupFilter.filterUnInstalledBackups(backups, installed);
			case SameAsInstalled_Backups: return BackupFilter.filterSameAsInstalledBackups(backups, installed);
			case OlderThanInstalled_Backups: return BackupFilter.filterOlderThanInstalledBackups(backups, installed);
			case NewerThanInstalled_Backups: return BackupFilter.filterNewerThanInstalledBackups(backups, installed);
			case ApkData_Backups: return AppFilter.filterByBackupType(mContext, backups, AppUtils.BackupType.Apk_and_Data);
			case ApkOnly_Backups: return AppFilter.filterByBackupType(mContext, backups, AppUtils.BackupType.Apk);
			default: return new ArrayList<AppInfo>(backups);
		}
	}

}
