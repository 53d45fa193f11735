/*
 * Checks three rules of the app manager, using hand-built AppInfo values and one real archive.
 * BackupFilter sorts backups by how their version compares with the installed app. AppSorter
 * orders names with or without downloaded apps first. AppLoader reads an archive file and tells a
 * backup from a plain APK. The helper app builds each AppInfo from a PackageInfo, and packages
 * turns a list back into one short string, so a single assertEquals checks both which apps are in
 * the list and their order.
 */
package com.valdaza.apps.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.AppSorter;
import com.valdaza.apps.app.manager.util.BackupFilter;
import com.valdaza.apps.app.manager.util.InvalidApkException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the App Manager's lists rest on: how backups stand against the installed apps, the
 * order of the list, and what an APK file is.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

	/**
	 * Builds an AppInfo whose label is the last dot-separated part of the package name: for
	 * example, "a.older" gets the label "older". The system flag is the only ApplicationInfo flag
	 * set, and the source path is made up from the package name.
	 */
	static AppInfo app(String pkg, int versionCode, boolean system) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		pi.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		return new AppInfo(pi);
	}

	static String packages(List<AppInfo> apps) {
		StringBuilder b = new StringBuilder();
		// substring(2) drops the "a." prefix that every package in these tests uses, so "a.same"
		// shows as "same". The list's order is kept, and trim removes the trailing space.
		for (AppInfo app : apps) b.append(app.packageName.substring(2)).append(' ');
		return b.toString().trim();
	}

	@Test
	public void backupsAreComparedWithTheInstalledVersion() {
		// a.same has equal versions, a.older has a lower backup version (2 against 5), a.newer has
		// a higher one (7 against 1), and a.gone has no installed match. Each of the four filters
		// should therefore pick exactly one backup, whether the installed app is a system app or
		// not.
		List<AppInfo> installed = Arrays.asList(app("a.same", 3, false), app("a.older", 5, false), app("a.newer", 1, true));
		List<AppInfo> backups = Arrays.asList(app("a.same", 3, false), app("a.older", 2, false), app("a.newer", 7, false),
				app("a.gone", 1, false));
		assertEquals("gone", packages(BackupFilter.filterUnInstalledBackups(backups, installed)));
		assertEquals("same", packages(BackupFilter.filterSameAsInstalledBackups(backups, installed)));
		assertEquals("older", packages(BackupFilter.filterOlderThanInstalledBackups(backups, installed)));
		assertEquals("newer", packages(BackupFilter.filterNewerThanInstalledBackups(backups, installed)));
	}

	@Test
	public void downloadedAppsComeFirstInEitherDirection() {
		// There are two downloaded apps (c, a) and two system apps (b, d). Descending with
		// downloaded apps first gives c a, then d b. With the flag off, plain ascending gives a b
		// c d.
		List<AppInfo> apps = Arrays.asList(app("a.b", 1, true), app("a.c", 1, false), app("a.a", 1, false), app("a.d", 1, true));
		AppSorter sorter = new AppSorter(RuntimeEnvironment.getApplication(), true);
		// sort reorders the list in place, which an Arrays.asList list allows because its size
		// does not change.
		sorter.sort(AppSorter.AppSortType.Name_Desc, apps);
		assertEquals("c a d b", packages(apps));
		sorter.setListDownloadedAppsFirst(false);
		sorter.sort(AppSorter.AppSortType.Name_Asc, apps);
		assertEquals("a b c d", packages(apps));
	}

	@Test
	public void aBackupIsASystemAppByItsFolderAndOnlyApksLoad() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The expected results rest on the path alone: lying under the backups folder makes the
		// archive a backup, and the system_apps subfolder makes it a system app.
		File backup = new File("/sdcard/App_Manager/App_Backups/system_apps/com.example.gamma.apk");
		backup.getParentFile().mkdirs();
		Files.copy(new File("/system/app/Gamma.apk").toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		AppInfo gamma = AppLoader.getAppArchiveInfo(context.getPackageManager(), backup);
		assertTrue(gamma.isBackup());
		assertTrue(gamma.isSystemApp());
		// getApkBackupFile must give back the very file the archive was read from.
		assertEquals(backup, gamma.getApkBackupFile(PreferenceManager.getDefaultSharedPreferences(context)));
		// An archive outside the backups folder loads but is not a backup.
		AppInfo delta = AppLoader.getAppArchiveInfo(context.getPackageManager(), new File("/sdcard/Download/Delta.apk"));
		assertFalse(delta.isBackup());
		try {
			AppLoader.getAppArchiveInfo(context.getPackageManager(), new File("/system/build.prop"));
			// Reaching this line means a non-APK file was read without InvalidApkException, so the
			// test fails here. The empty catch is the passing path.
			throw new AssertionError("build.prop read as an APK");
		} catch (InvalidApkException e) {
		}
	}

}
