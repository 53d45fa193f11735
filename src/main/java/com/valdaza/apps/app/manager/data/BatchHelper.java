/*
 * Chooses which installed apps or backups a batch action applies to, and starts the service that
 * carries it out. Each action is keyed by a string resource id, so one value is both the label
 * shown to the user and the key that code compares. A Filter holds an installed-app list and a
 * backup list, taken either from the shared AppList cache or from the caller. getAppsFromId picks
 * the entries for one action, and the caller then passes them, as an ArrayList, to startService.
 * startService sends them in an Intent to AppActionService or to one of the cloud upload services.
 */
package com.valdaza.apps.app.manager.data;

import android.content.Context;
import android.content.Intent;

import com.valdaza.apps.app.manager.service.AppActionService;
import com.valdaza.apps.app.manager.service.BoxBackupService;
import com.valdaza.apps.app.manager.service.DriveBackupService;
import com.valdaza.apps.app.manager.service.DropboxBackupService;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppFilter;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.util.BackupFilter;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.List;

public class BatchHelper {

	/**
	 * Each constant is an R.string id, and distinct string resources get distinct ids. That keeps
	 * the == comparisons in getAppsFromId and startService unambiguous. A new action needs its own
	 * string resource, plus a branch in each of those two methods.
	 */
	public static class Ids {

		/* Used by Schedule Actions */
		public static final int BACKUP_DOWNLOADED_APPS = R.string.backup_downloaded_apps;
		public static final int BACKUP_SYSTEM_APPS = R.string.backup_system_apps;
		public static final int BACKUP_ALL_APPS = R.string.backup_all_apps;
		public static final int BACKUP_ALL_NEW_APPS_AND_NEW_VERSIONS = R.string.backup_all_new_apps_and_new_versions;
		public static final int REDO_BACKUPS_FOR_NEW_DATA = R.string.redo_backups_for_new_data;
		public static final int REDO_BACKUPS_FOR_NEW_VERSIONS = R.string.redo_backups_for_new_versions;
		public static final int SYNC_BACKUPS_TO_BOX = R.string.sync_backups_to_box;
		public static final int SYNC_BACKUPS_TO_DROPBOX = R.string.sync_backups_to_dropbox;
		public static final int SYNC_BACKUPS_TO_GOOGLE_DRIVE = R.string.sync_backups_to_google_drive;

		public static final int BACKUP_USER_APPS_TO_BOX = R.string.backup_user_apps_to_box;
		public static final int BACKUP_USER_APPS_TO_DROPBOX = R.string.backup_user_apps_to_dropbox;
		public static final int BACKUP_USER_APPS_TO_GOOGLE_DRIVE = R.string.backup_user_apps_to_google_drive;

		public static final int RESTORE_MISSING_APPS = R.string.restore_missing_apps;
		public static final int RESTORE_SYSTEM_DATA = R.string.restore_system_data;
		public static final int RESTORE_NEWER_VERSIONS_OF_USER_APPS = R.string.restore_newer_versions_of_user_apps;
		public static final int RESTORE_ALL_APPS = R.string.restore_all_apps;

		public static final int UNINSTALL_DOWNLOADED_APPS = R.string.uninstall_downloaded_apps;
		public static final int UNINSTALL_DOWNLOADED_APPS_WITH_BACKUP = R.string.uninstall_downloaded_apps_with_backup;
		public static final int UNINSTALL_DOWNLOADED_APPS_WITH_NO_BACKUP = R.string.uninstall_downloaded_apps_with_no_backup;
		public static final int SELECT_SYSTEM_APPS_TO_UNINSTALL = R.string.select_system_apps_to_uninstall;

		public static final int DELETE_BACKUPS_FOR_UNINSTALLED_APPS = R.string.delete_backups_for_uninstalled_apps;
		public static final int DELETE_BACKUPS_FOR_ALL_SYSTEM_APPS = R.string.delete_backups_for_all_system_apps;
		public static final int DELETE_BACKUPS_FOR_ALL_USER_APPS = R.string.delete_backups_for_all_user_apps;
		public static final int DELETE_ALL_APP_BACKUPS = R.string.delete_all_app_backups;

		public static final int MOVE_USER_APPS_TO_THE_SD_CARD = R.string.move_user_apps_to_the_sd_card;
		public static final int MOVE_APPS_ON_SD_CARD_TO_PHONE = R.string.move_apps_on_sd_card_to_phone;

		public static final int SELECT_USER_APPS_TO_FREEZE = R.string.select_user_apps_to_freeze;
		public static final int SELECT_SYSTEM_APPS_TO_FREEZE = R.string.select_system_apps_to_freeze;
		public static final int SELECT_USER_APPS_TO_DEFROST = R.string.select_user_apps_to_defrost;
		public static final int SELECT_SYSTEM_APPS_TO_DEFROST = R.string.select_system_apps_to_defrost;

		public static final int WIPE_DATA_FOR_USER_APPS = R.string.wipe_data_for_user_apps;
		public static final int WIPE_DATA_FOR_SYSTEM_APPS = R.string.wipe_data_for_system_apps;
		public static final int WIPE_DATA_FOR_ALL_APPS = R.string.wipe_data_for_all_apps;

		public static final int LINK_USER_APPS_TO_GOOGLE_PLAY = R.string.link_user_apps_to_google_play;
		public static final int LINK_SYSTEM_APPS_TO_GOOGLE_PLAY = R.string.link_system_apps_to_google_play;
		public static final int REMOVE_GOOGLE_PLAY_LINKS = R.string.remove_google_play_links;
		public static final int FORCE_APPS_TO_AUTO_UPDATE_IN_GOOGLE_PLAY = R.string.force_apps_to_auto_update_in_google_play;

	}

	/**
	 * Groups the action ids by category. FREEZE_IDS lists the system-app entries before the
	 * user-app ones, unlike the other groups.
	 */
	public static class Arrays {

		public static final int[] BACKUP_IDS = { Ids.BACKUP_DOWNLOADED_APPS, Ids.BACKUP_SYSTEM_APPS,
				Ids.BACKUP_ALL_APPS, Ids.BACKUP_ALL_NEW_APPS_AND_NEW_VERSIONS, Ids.REDO_BACKUPS_FOR_NEW_DATA,
				Ids.REDO_BACKUPS_FOR_NEW_VERSIONS };

		public static final int[] CLOUD_BACKUP_IDS = { Ids.SYNC_BACKUPS_TO_BOX, Ids.SYNC_BACKUPS_TO_DROPBOX,
				Ids.SYNC_BACKUPS_TO_GOOGLE_DRIVE, Ids.BACKUP_USER_APPS_TO_BOX, Ids.BACKUP_USER_APPS_TO_DROPBOX,
				Ids.BACKUP_USER_APPS_TO_GOOGLE_DRIVE };

		public static final int[] RESTORE_IDS = { Ids.RESTORE_MISSING_APPS, Ids.RESTORE_SYSTEM_DATA,
				Ids.RESTORE_NEWER_VERSIONS_OF_USER_APPS, Ids.RESTORE_ALL_APPS };

		public static final int[] UNINSTALL_IDS = { Ids.UNINSTALL_DOWNLOADED_APPS,
				Ids.UNINSTALL_DOWNLOADED_APPS_WITH_BACKUP, Ids.UNINSTALL_DOWNLOADED_APPS_WITH_NO_BACKUP,
				Ids.SELECT_SYSTEM_APPS_TO_UNINSTALL };

		public static final int[] DELETE_IDS = { Ids.DELETE_BACKUPS_FOR_UNINSTALLED_APPS,
				Ids.DELETE_BACKUPS_FOR_ALL_SYSTEM_APPS, Ids.DELETE_BACKUPS_FOR_ALL_USER_APPS,
				Ids.DELETE_ALL_APP_BACKUPS };

		public static final int[] MOVE_IDS = { Ids.MOVE_USER_APPS_TO_THE_SD_CARD, Ids.MOVE_APPS_ON_SD_CARD_TO_PHONE };

		public static final int[] FREEZE_IDS = { Ids.SELECT_SYSTEM_APPS_TO_FREEZE, Ids.SELECT_USER_APPS_TO_FREEZE,
				Ids.SELECT_SYSTEM_APPS_TO_DEFROST, Ids.SELECT_USER_APPS_TO_DEFROST };

		public static final int[] CLEAR_DATA_IDS = { Ids.WIPE_DATA_FOR_USER_APPS, Ids.WIPE_DATA_FOR_SYSTEM_APPS,
				Ids.WIPE_DATA_FOR_ALL_APPS };

		public static final int[] GOOGLE_PLAY_IDS = { Ids.LINK_USER_APPS_TO_GOOGLE_PLAY,
				Ids.LINK_SYSTEM_APPS_TO_GOOGLE_PLAY, Ids.REMOVE_GOOGLE_PLAY_LINKS,
				Ids.FORCE_APPS_TO_AUTO_UPDATE_IN_GOOGLE_PLAY };

	}

	/**
	 * Holds BACKUP_IDS, CLOUD_BACKUP_IDS and DELETE_IDS concatenated in that order, written out
	 * again rather than built from Arrays. A new backup, cloud or delete id must be added here as
	 * well to appear among the schedulable actions. Restore, uninstall, move, freeze, wipe and
	 * Google Play actions are not included.
	 */
	public static final int[] SCHEDULE_ACTIONS_IDS = { Ids.BACKUP_DOWNLOADED_APPS, Ids.BACKUP_SYSTEM_APPS,
			Ids.BACKUP_ALL_APPS, Ids.BACKUP_ALL_NEW_APPS_AND_NEW_VERSIONS, Ids.REDO_BACKUPS_FOR_NEW_DATA,
			Ids.REDO_BACKUPS_FOR_NEW_VERSIONS, Ids.SYNC_BACKUPS_TO_BOX, Ids.SYNC_BACKUPS_TO_DROPBOX,
			Ids.SYNC_BACKUPS_TO_GOOGLE_DRIVE, Ids.BACKUP_USER_APPS_TO_BOX, Ids.BACKUP_USER_APPS_TO_DROPBOX,
			Ids.BACKUP_USER_APPS_TO_GOOGLE_DRIVE, Ids.DELETE_BACKUPS_FOR_UNINSTALLED_APPS,
			Ids.DELETE_BACKUPS_FOR_ALL_SYSTEM_APPS, Ids.DELETE_BACKUPS_FOR_ALL_USER_APPS, Ids.DELETE_ALL_APP_BACKUPS };

	public static class Filter {

		/**
		 * mAppList holds the installed apps and mBackupList holds the backups. loadLists fills
		 * them with fresh copies, but the three-argument constructor stores the caller's lists as
		 * they are. Branches that return these fields hand back that same object.
		 */
		private List<AppInfo> mAppList;
		private List<AppInfo> mBackupList;

		private Context mContext;

		/**
		 * Loads both lists from the AppList cache straight away, so getAppsFromId can be called as
		 * soon as the constructor returns.
		 */
		public Filter(Context context) {
			this.mContext = context;
			loadLists();
		}

		/**
		 * Keeps the given lists without copying them and without calling loadLists.
		 */
		public Filter(Context context, List<AppInfo> appList, List<AppInfo> backupList) {
			this.mContext = context;
			this.mAppList = appList;
			this.mBackupList = backupList;
		}

		/**
		 * Walks an if/else chain that compares the id with each Ids constant and returns the
		 * matching subset. Some branches return a new list from a filter; others return mAppList
		 * or mBackupList itself. Any id not listed, including ones outside Ids, falls through to
		 * the whole app list.
		 */
		public List<AppInfo> getAppsFromId(int id) {

			if (id == Ids.BACKUP_DOWNLOADED_APPS) {
				return AppFilter.filterDownloadedApps(mAppList);
			} else if (id == Ids.BACKUP_SYSTEM_APPS) {
				return AppFilter.filterSystemApps(mAppList);
			} else if (id == Ids.BACKUP_ALL_APPS) {
				return mAppList;
			} else if (id == Ids.BACKUP_ALL_NEW_APPS_AND_NEW_VERSIONS) {
				// Restricts to downloaded apps first, so system apps never appear here even if
				// they lack a backup.
				List<AppInfo> downloaded = AppFilter.filterDownloadedApps(mAppList);
				return filterNewAppsAndNewVersions(mContext, downloaded, mBackupList);
			} else if (id == Ids.REDO_BACKUPS_FOR_NEW_DATA) {
				// Picks apps whose current backup type is Apk_and_Data, meaning those whose data
				// was backed up along with the APK.
				return AppFilter.filterByBackupType(mContext, mAppList, AppUtils.BackupType.Apk_and_Data);
			} else if (id == Ids.REDO_BACKUPS_FOR_NEW_VERSIONS) {
				// Unlike the branch above, works on all installed apps, system ones included.
				return filterNewVersions(mAppList, mBackupList);
			} else if (id == Ids.RESTORE_MISSING_APPS) {
				// Uses the same filter as DELETE_BACKUPS_FOR_UNINSTALLED_APPS, so both actions see
				// the same backups.
				return BackupFilter.filterUnInstalledBackups(mBackupList, mAppList);
			} else if (id == Ids.RESTORE_SYSTEM_DATA) {
				// Returns backup entries, not installed-app entries.
				return filterInstalledBackupsWithSystemData(mAppList, mBackupList);
			} else if (id == Ids.RESTORE_NEWER_VERSIONS_OF_USER_APPS) {
				return BackupFilter.filterNewerThanInstalledBackups(mBackupList, mAppList);
			} else if (id == Ids.RESTORE_ALL_APPS) {
				return mBackupList;
			} else if (id == Ids.UNINSTALL_DOWNLOADED_APPS) {
				return AppFilter.filterDownloadedApps(mAppList);
			} else if (id == Ids.UNINSTALL_DOWNLOADED_APPS_WITH_BACKUP) {
				List<AppInfo> downloaded = AppFilter.filterDownloadedApps(mAppList);
				// Keeps downloaded apps whose backup type is Apk. Apps with an Apk_and_Data backup
				// are not matched by this equality test.
				return AppFilter.filterByBackupType(mContext, downloaded, AppUtils.BackupType.Apk);
			} else if (id == Ids.UNINSTALL_DOWNLOADED_APPS_WITH_NO_BACKUP) {
				List<AppInfo> downloaded = AppFilter.filterDownloadedApps(mAppList);
				// Keeps downloaded apps that have no backup at all.
				return AppFilter.filterByBackupType(mContext, downloaded, AppUtils.BackupType.None);
			} else if (id == Ids.SELECT_SYSTEM_APPS_TO_UNINSTALL) {
				return AppFilter.filterSystemApps(mAppList);
			} else if (id == Ids.DELETE_BACKUPS_FOR_UNINSTALLED_APPS) {
				return BackupFilter.filterUnInstalledBackups(mBackupList, mAppList);
			} else if (id == Ids.DELETE_BACKUPS_FOR_ALL_SYSTEM_APPS) {
				return BackupFilter.filterSysBackups(mBackupList);
			} else if (id == Ids.DELETE_BACKUPS_FOR_ALL_USER_APPS) {
				return BackupFilter.filterUserBackups(mBackupList);
			} else if (id == Ids.DELETE_ALL_APP_BACKUPS) {
				return mBackupList;
			} else if (id == Ids.MOVE_USER_APPS_TO_THE_SD_CARD) {
				// Applies the downloaded-app filter first and then the internal-storage filter, so
				// system apps are never offered for a move to the SD card.
				return AppFilter.filterAppsOnInternalStorage(AppFilter.filterDownloadedApps(mAppList));
			} else if (id == Ids.MOVE_APPS_ON_SD_CARD_TO_PHONE) {
				// Applies no downloaded-app filter, so any app on external storage qualifies.
				return AppFilter.filterAppsOnExternalStorage(mAppList);
			} else if (id == Ids.SELECT_SYSTEM_APPS_TO_FREEZE) {
				List<AppInfo> filtered = AppFilter.filterSystemApps(mAppList);
				// Freezing offers only apps that are currently defrosted, and the defrost branches
				// below offer only frozen ones. Both checks need the PackageManager from the
				// stored Context.
				return AppFilter.filterDefrostedApps(mContext.getPackageManager(), filtered);
			} else if (id == Ids.SELECT_USER_APPS_TO_FREEZE) {
				List<AppInfo> filtered = AppFilter.filterDownloadedApps(mAppList);
				return AppFilter.filterDefrostedApps(mContext.getPackageManager(), filtered);
			} else if (id == Ids.SELECT_SYSTEM_APPS_TO_DEFROST) {
				List<AppInfo> filtered = AppFilter.filterSystemApps(mAppList);
				return AppFilter.filterFrozenApps(mContext.getPackageManager(), filtered);
			} else if (id == Ids.SELECT_USER_APPS_TO_DEFROST) {
				List<AppInfo> filtered = AppFilter.filterDownloadedApps(mAppList);
				return AppFilter.filterFrozenApps(mContext.getPackageManager(), filtered);
			} else if (id == Ids.LINK_USER_APPS_TO_GOOGLE_PLAY || id == Ids.WIPE_DATA_FOR_USER_APPS) {
				return AppFilter.filterDownloadedApps(mAppList);
			} else if (id == Ids.LINK_SYSTEM_APPS_TO_GOOGLE_PLAY || id == Ids.WIPE_DATA_FOR_SYSTEM_APPS) {
				return AppFilter.filterSystemApps(mAppList);
			} else if (id == Ids.WIPE_DATA_FOR_ALL_APPS) {
				return mAppList;
			} else if (id == Ids.REMOVE_GOOGLE_PLAY_LINKS || id == Ids.FORCE_APPS_TO_AUTO_UPDATE_IN_GOOGLE_PLAY) {
				// Builds a new list, preserving the order of mAppList, that keeps each app whose
				// package name passes isAppMostLikelyOnGooglePlay.
				List<AppInfo> list = new ArrayList<AppInfo>();
				for (AppInfo app : mAppList) {
					if (AppUtils.isAppMostLikelyOnGooglePlay(app.packageName)) {
						list.add(app);
					}
				}
				return list;
			} else if (id == Ids.SYNC_BACKUPS_TO_BOX || id == Ids.SYNC_BACKUPS_TO_DROPBOX
					|| id == Ids.SYNC_BACKUPS_TO_GOOGLE_DRIVE) {
				// Syncing uploads every backup, while the branch below uploads installed
				// downloaded apps. Both reach the same upload action in startService.
				return mBackupList;
			} else if (id == Ids.BACKUP_USER_APPS_TO_BOX || id == Ids.BACKUP_USER_APPS_TO_DROPBOX
					|| id == Ids.BACKUP_USER_APPS_TO_GOOGLE_DRIVE) {
				return AppFilter.filterDownloadedApps(mAppList);
			} else {
				return mAppList;
			}
		}

		public void loadLists() {
			// The two cache keys must match the names the list-producing code registers under. An
			// unknown key leaves the matching list empty.
			AppList appListData = AppList.getTheAppList("main_app_list");
			AppList backupListData = AppList.getTheAppList("main_backup_list");

			// Always allocates new lists before filling them. A missing cache entry, or one whose
			// getApps() is null, yields an empty list rather than null. Calling this again
			// refreshes both lists and replaces any lists given to the three-argument constructor.
			mAppList = new ArrayList<AppInfo>();
			mBackupList = new ArrayList<AppInfo>();

			if (appListData != null) {
				if (appListData.getApps() != null) {
					mAppList.addAll(appListData.getApps());
				}
			}

			if (backupListData != null) {
				if (backupListData.getApps() != null) {
					mBackupList.addAll(backupListData.getApps());
				}
			}
		}

	}

	/**
	 * Keeps system backups whose packageName equals that of some installed app, using a nested
	 * linear scan. For example, system backups [a, b] and installed apps [b, c] give [b]. The
	 * result holds backup entries in backup order. The second parameter is simply a backup list.
	 */
	public static List<AppInfo> filterInstalledBackupsWithSystemData(List<AppInfo> installedApps,
			List<AppInfo> installedBackups) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		List<AppInfo> system = BackupFilter.filterSysBackups(installedBackups);
		boolean includes;
		for (AppInfo backup : system) {
			includes = false;
			for (AppInfo app : installedApps) {
				// Match is by package name only; versions are not compared.
				if (backup.packageName.equals(app.packageName)) {
					includes = true;
					break;
				}
			}
			if (includes) {
				filtered.add(backup);
			}
		}
		return filtered;
	}

	/**
	 * Returns installed apps, in appList order, that either have BackupType.None or whose package
	 * appears among the backups returned by filterOlderThanInstalledBackups. For example, with x
	 * having no backup, y's package in newBackups and z in neither, the result is [x, y]. The
	 * Context is needed only for getBackupType.
	 */
	public static List<AppInfo> filterNewAppsAndNewVersions(Context context, List<AppInfo> appList,
			List<AppInfo> backupList) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		List<AppInfo> newBackups = BackupFilter.filterOlderThanInstalledBackups(backupList, appList);
		boolean includes;
		for (AppInfo app : appList) {
			includes = false;
			for (AppInfo backup : newBackups) {
				if (app.packageName.equals(backup.packageName)) {
					includes = true;
					break;
				}
			}
			// The backup-type check runs for every app, even when includes is already true.
			if (app.getBackupType(context) == AppUtils.BackupType.None || includes) {
				filtered.add(app);
			}
		}
		return filtered;
	}

	/**
	 * Same matching as filterNewAppsAndNewVersions but without the BackupType.None clause, so apps
	 * that have never been backed up are left out.
	 */
	public static List<AppInfo> filterNewVersions(List<AppInfo> appList, List<AppInfo> backupList) {
		List<AppInfo> filtered = new ArrayList<AppInfo>();
		List<AppInfo> newBackups = BackupFilter.filterOlderThanInstalledBackups(backupList, appList);
		boolean includes;
		for (AppInfo app : appList) {
			includes = false;
			for (AppInfo backup : newBackups) {
				if (app.packageName.equals(backup.packageName)) {
					includes = true;
					break;
				}
			}
			if (includes) {
				filtered.add(app);
			}
		}
		return filtered;
	}

	/**
	 * Builds an explicit Intent for the service that handles the id's category and starts it with
	 * the given apps. Returns true when a branch matched, and false, starting nothing, for any
	 * other id. The list must be an ArrayList because putParcelableArrayListExtra takes one, so
	 * callers convert the List from getAppsFromId first.
	 */
	public static boolean startService(Context context, int id, ArrayList<AppInfo> appList) {
		Intent intent;

		if (id == Ids.BACKUP_ALL_APPS || id == Ids.BACKUP_ALL_NEW_APPS_AND_NEW_VERSIONS
				|| id == Ids.BACKUP_DOWNLOADED_APPS || id == Ids.BACKUP_SYSTEM_APPS
				|| id == Ids.REDO_BACKUPS_FOR_NEW_DATA || id == Ids.REDO_BACKUPS_FOR_NEW_VERSIONS) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_BACKUP_APPS");
			// AppActionService branches put the apps under "app_list", while the cloud branches
			// use "APPS". Moving an id between those groups means changing the key too.
			intent.putParcelableArrayListExtra("app_list", appList);
			// Only REDO_BACKUPS_FOR_NEW_DATA sends backup_apk=false. The other backup ids send no
			// flag, leaving the choice to the service's default.
			if (id == Ids.REDO_BACKUPS_FOR_NEW_DATA) {
				intent.putExtra("backup_apk", false);
			}
			context.startService(intent);
		} else if (id == Ids.RESTORE_MISSING_APPS || id == Ids.RESTORE_SYSTEM_DATA
				|| id == Ids.RESTORE_NEWER_VERSIONS_OF_USER_APPS || id == Ids.RESTORE_ALL_APPS) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_RESTORE_APPS");
			intent.putParcelableArrayListExtra("app_list", appList);
			// Restoring system data sends both restore_apk and restore_google_play_link as false.
			// The other restore ids send neither extra.
			if (id == Ids.RESTORE_SYSTEM_DATA) {
				intent.putExtra("restore_apk", false);
				intent.putExtra("restore_google_play_link", false);
			}
			context.startService(intent);
		} else if (id == Ids.UNINSTALL_DOWNLOADED_APPS || id == Ids.UNINSTALL_DOWNLOADED_APPS_WITH_BACKUP
				|| id == Ids.UNINSTALL_DOWNLOADED_APPS_WITH_NO_BACKUP || id == Ids.SELECT_SYSTEM_APPS_TO_UNINSTALL) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_UNINSTALL_APPS");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.DELETE_BACKUPS_FOR_ALL_SYSTEM_APPS || id == Ids.DELETE_BACKUPS_FOR_ALL_USER_APPS
				|| id == Ids.DELETE_BACKUPS_FOR_UNINSTALLED_APPS || id == Ids.DELETE_ALL_APP_BACKUPS) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_DELETE_APP_BACKUPS");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.MOVE_APPS_ON_SD_CARD_TO_PHONE) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_MOVE_APPS_TO_PHONE");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.MOVE_USER_APPS_TO_THE_SD_CARD) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_MOVE_APPS_TO_SDCARD");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.SELECT_SYSTEM_APPS_TO_FREEZE || id == Ids.SELECT_USER_APPS_TO_FREEZE) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_FREEZE_APPS");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.SELECT_SYSTEM_APPS_TO_DEFROST || id == Ids.SELECT_USER_APPS_TO_DEFROST) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_DEFROST_APPS");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.WIPE_DATA_FOR_ALL_APPS || id == Ids.WIPE_DATA_FOR_SYSTEM_APPS
				|| id == Ids.WIPE_DATA_FOR_USER_APPS) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_CLEAR_APP_DATA");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.LINK_USER_APPS_TO_GOOGLE_PLAY || id == Ids.LINK_SYSTEM_APPS_TO_GOOGLE_PLAY) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_LINK_APPS_TO_GOOGLE_PLAY");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.REMOVE_GOOGLE_PLAY_LINKS) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_BREAK_GOOGLE_PLAY_LINKS");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.FORCE_APPS_TO_AUTO_UPDATE_IN_GOOGLE_PLAY) {
			intent = new Intent(context, AppActionService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.ACTION_FORCE_AUTO_UPDATES");
			intent.putParcelableArrayListExtra("app_list", appList);
			context.startService(intent);
		} else if (id == Ids.BACKUP_USER_APPS_TO_BOX || id == Ids.SYNC_BACKUPS_TO_BOX) {
			intent = new Intent(context, BoxBackupService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.UPLOAD_TO_BOX");
			intent.putParcelableArrayListExtra("APPS", appList);
			context.startService(intent);
		} else if (id == Ids.BACKUP_USER_APPS_TO_DROPBOX || id == Ids.SYNC_BACKUPS_TO_DROPBOX) {
			intent = new Intent(context, DropboxBackupService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.UPLOAD_TO_DROPBOX");
			intent.putParcelableArrayListExtra("APPS", appList);
			context.startService(intent);
		} else if (id == Ids.BACKUP_USER_APPS_TO_GOOGLE_DRIVE || id == Ids.SYNC_BACKUPS_TO_GOOGLE_DRIVE) {
			intent = new Intent(context, DriveBackupService.class);
			intent.setAction("com.valdaza.apps.app.manager.service.UPLOAD_TO_GDRIVE");
			intent.putParcelableArrayListExtra("APPS", appList);
			context.startService(intent);
		} else {
			return false;
		}
		// Every branch that starts a service reaches this line; only the final else returns false.
		return true;
	}

}
