/*
 * sort builds one Comparator per call and hands it to Collections.sort, so the given list itself
 * is reordered. Each comparison first separates system from non-system apps when
 * mListDownloadedAppsFirst is set, then compares by the key the sort type selects, and finally
 * flips the sign for the _Desc types. mPrefs is read only to find an app's data backup file for
 * the backup-size key.
 */
package com.valdaza.apps.app.manager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.jrummyapps.appmanager.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts app lists in place; optionally every downloaded app comes before the system apps.
 */
public class AppSorter {

	public enum AppSortType {
		Name_Asc(R.string.sort_name_asc),
		Name_Desc(R.string.sort_name_desc),
		Date_Asc(R.string.sort_date_asc),
		Date_Desc(R.string.sort_date_desc),
		InstallDate_Asc(R.string.sort_install_date_asc),
		InstallDate_Desc(R.string.sort_install_date_desc),
		ApkSize_Asc(R.string.sort_size_asc),
		ApkSize_Desc(R.string.sort_size_desc),
		BackupSize_Asc(R.string.sort_size_asc),
		BackupSize_Desc(R.string.sort_size_desc);

		private int stringId;

		private AppSortType(int stringId) {
			this.stringId = stringId;
		}

		public int getStringId() {
			return stringId;
		}
	}

	private PackageManager mPackageManager;
	private SharedPreferences mPrefs;
	private boolean mListDownloadedAppsFirst;

	public AppSorter(Context context) {
		this(context, true);
	}

	public AppSorter(Context context, boolean listDownloadedAppsFirst) {
		mPackageManager = context.getPackageManager();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mListDownloadedAppsFirst = listDownloadedAppsFirst;
	}

	public boolean listDownloadedAppsFirst() {
		return mListDownloadedAppsFirst;
	}

	public void setListDownloadedAppsFirst(boolean listDownloadedAppsFirst) {
		mListDownloadedAppsFirst = listDownloadedAppsFirst;
	}

	public void sort(final AppSortType type, List<AppInfo> apps) {
		Collections.sort(apps, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo a, AppInfo b) {
				// The split returns before the sign flip, so downloaded apps stay first under
				// _Desc sorts too: for Name_Desc with a downloaded and b a system app, the result
				// is -1.
				if (mListDownloadedAppsFirst && a.isSystemApp() != b.isSystemApp()) {
					return a.isSystemApp() ? 1 : -1;
				}
				int result;
				switch (type) {
					case Date_Asc:
					case Date_Desc:
						// A missing APK file reports 0 from lastModified, so it counts as the
						// oldest.
						result = compare(new File(a.apkPath).lastModified(), new File(b.apkPath).lastModified());
						break;
					case InstallDate_Asc:
					case InstallDate_Desc:
						result = compare(a.packageInfo.firstInstallTime, b.packageInfo.firstInstallTime);
						break;
					case ApkSize_Asc:
					case ApkSize_Desc:
						result = compare(a.getApkSize(), b.getApkSize());
						break;
					case BackupSize_Asc:
					case BackupSize_Desc:
						result = compare(getBackupSize(a), getBackupSize(b));
						break;
					default:
						// Reached by Name_Asc and Name_Desc.
						result = a.getAppName(mPackageManager).compareToIgnoreCase(b.getAppName(mPackageManager));
						break;
				}
				// Direction comes from the constant's name, so a new descending type must end in
				// _Desc: for Date_Desc with a older than b, result -1 turns into 1 and a goes
				// later.
				return type.toString().endsWith("_Desc") ? -result : result;
			}

			private int compare(long x, long y) {
				// Compared rather than subtracted, since a long difference cast to int could
				// change sign.
				return x < y ? -1 : x == y ? 0 : 1;
			}
		});
	}

	/** The APK plus its data archive */
	private long getBackupSize(AppInfo app) {
		// File.length is 0 for a missing data archive, so such a backup counts as its APK alone.
		return app.getApkSize() + app.getDataBackupFile(mPrefs).length();
	}

}
