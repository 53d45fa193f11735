/*
 * Static helpers for an app manager. They inspect installed packages and backup folders, and they
 * change packages by building root shell commands as strings. Most mutating methods find a busybox
 * binary through RootUtils, pass paths and names through shellQuote, and hand the commands to
 * Root.executeAsRoot, returning its CommandResult or its success flag. Backups sit under the
 * folder stored in default SharedPreferences: APKs go in user_apps or system_apps, and data goes
 * in app_data as <package>.tar.gz. Moves and conversions copy the APK to tmp.apk in the app's
 * files dir, check the copy, and then remove the old install before reinstalling or placing the
 * copy. Intent helpers return false instead of throwing when no activity handles the request.
 */
package com.valdaza.apps.app.manager.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.Shell.CommandResult;
import com.valdaza.apps.task.manager.util.TaskUtil;
import com.jrummyapps.appmanager.utils.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static methods and constants and keeps no instance state, so each call depends on its
 * arguments, preferences, the file system and the root shell.
 */
public class AppUtils {

	private static final String TAG = "AppUtils";
	
	/**
	 * Preference key read by getBackupDir; when it is unset the backup root falls back to
	 * DEFAULT_BACKUP_DIR.
	 */
	public static final String KEY_BACKUP_DIR = "backup_folder";
	/**
	 * Evaluated once when the class loads, so a later change in the storage path reported by Root
	 * is not seen here.
	 */
	public static final String DEFAULT_BACKUP_DIR = Root.getSdcardPath() + "/App_Manager";
	/**
	 * These sub-paths start with a slash and are passed as the child of new File(backupDir, ...),
	 * which joins them under the backup root; with the default root, user APKs end up in
	 * <sdcard>/App_Manager/App_Backups/user_apps.
	 */
	public static final String BASE_BACKUP_DIR = "/App_Backups";
	public static final String USER_APP_BACKUP_PATH = BASE_BACKUP_DIR + "/user_apps";
	public static final String SYS_APP_BACKUP_PATH = BASE_BACKUP_DIR + "/system_apps";
	public static final String APP_DATA_BACKUP_PATH = BASE_BACKUP_DIR + "/app_data";
	public static final String APP_INFO_BACKUP_PATH = BASE_BACKUP_DIR + "/backup_info";
	
	public static final String ANDROID_MANIFEST = "AndroidManifest.xml";

	/**
	 * These values match the numbers a compiled manifest stores for android:installLocation (auto
	 * 0, internalOnly 1, preferExternal 2); -1 marks a location that could not be read.
	 */
	public static final int INSTALL_LOCATION_AUTO = 0;
	public static final int INSTALL_LOCATION_INTERNAL = 1;
	public static final int INSTALL_LOCATION_EXTERNAL = 2;
	public static final int INSTALL_LOCATION_UNKNOWN = -1;
	
	/**
	 * 32 * 1024 * 1024 = 33,554,432 bytes; by default, external data larger than this after
	 * exclusions is left out of data backups.
	 */
	public static final long DEFAULT_EXTERNAL_DATA_BACKUP_SIZE = 32 * 1024 * 1024;

	/**
	 * Results of getBackupInstalledState, which compares a backup's versionCode with the installed
	 * one.
	 */
	public static final int BACKUP_SAME_AS_INSTALLED = 0;
	public static final int BACKUP_OLDER_THAN_INSTALLED = 1;
	public static final int BACKUP_NEWER_THAN_INSTALLED = 2;
	public static final int BACKUP_NOT_INSTALLED = 3;
	
	public static final String GOOGLE_INSTALLER_NAME = "com.google.android.feedback";

	/**
	 * Installer name passed to pm install -i when no other is given, and returned by
	 * getMostCommonInstallerName when no installed app reports an installer.
	 */
	public static final String DEFAULT_INSTALLER_NAME = "com.android.vending";
	/**
	 * pm install flags: -f forces internal storage and -s external storage; installApkWithRoot
	 * accepts only these two as a location.
	 */
	public static final String INSTALL_OPTION_INTERNAL = "-f";
	public static final String INSTALL_OPTION_EXTERNAL = "-s";

	public static final String EXTERNAL_STORAGE = Root.getSdcardPath();
	/**
	 * Parent of each package's external data folder, e.g. <sdcard>/Android/data/<package>, as read
	 * by getExternalDataDirectory.
	 */
	public static final File EXTERNAL_APP_STORAGE_DIR = new File(EXTERNAL_STORAGE, "/Android/data/");

	/**
	 * Prefix used by getDalvikCacheFile, which flattens an APK path into a single file name inside
	 * this folder.
	 */
	public static final String DALVIK_CACHE_DIR = "/data/dalvik-cache/";
	
	/**
	 * Mirrors the INSTALL_LOCATION_* ints so getInstallLocation can find the constant whose
	 * getLocation equals a parsed manifest value.
	 */
	public static enum InstallLocation {
		Auto(INSTALL_LOCATION_AUTO),
		Internal(INSTALL_LOCATION_INTERNAL),
		External(INSTALL_LOCATION_EXTERNAL),
		Unknown(INSTALL_LOCATION_UNKNOWN);
		
		private int location;
		
		private InstallLocation(int location) {
			this.location = location;
		}
		
		public int getLocation() {
			return location;
		}
	}

	/**
	 * Kind of backup that getBackupType finds for a package; each kind carries the drawable
	 * resource shown for it.
	 */
	public static enum BackupType {
		None(R.drawable.warning),
		Apk(R.drawable.android_guy),
		Apk_and_Data(R.drawable.android_folder);

		private int drawableId;

		private BackupType(int drawableId) {
			this.drawableId = drawableId;
		}

		public int getDrawableId() {
			return drawableId;
		}
	}

	/**
	 * FLAG_SYSTEM is one bit in ApplicationInfo.flags, so other flags set beside it do not affect
	 * the test.
	 */
	public static boolean isSystemApp(final ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Treats a package as frozen when the component named by its package name, used as both
	 * package and class, is not enabled according to isComponentEnabled. On any exception from
	 * that lookup, such as the IllegalArgumentException PackageManager throws for an unknown
	 * component, the result is the negation of applicationInfo.enabled.
	 */
	public static boolean isPackageFrozen(final PackageInfo packageInfo, final PackageManager pm) {
		boolean isEnabledByManager = true;
		try {
			final ComponentName componentName = new ComponentName(packageInfo.packageName, packageInfo.packageName);
			final int enableFlag = pm.getComponentEnabledSetting(componentName);
			// A DEFAULT setting defers to applicationInfo.enabled, so an untouched package reports
			// frozen only if its manifest disables it.
			isEnabledByManager = isComponentEnabled(enableFlag, packageInfo.applicationInfo.enabled);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Failed getting component info for " + packageInfo.packageName);
			return !packageInfo.applicationInfo.enabled;
		} catch (Exception e) {
			Log.e(TAG, "Failed getting component info for " + packageInfo.packageName);
			return !packageInfo.applicationInfo.enabled;
		}
		return !isEnabledByManager;
	}
	
	public static boolean isComponentEnabled(final PackageManager pm, final String packageName, final String classname, boolean isDefaultEnabled) {
		return isComponentEnabled(pm.getComponentEnabledSetting(new ComponentName(packageName, classname)), isDefaultEnabled);
	}
	
	/**
	 * DEFAULT and any state not listed here, such as the user-disabled state of newer platforms,
	 * return defaultSetting; only the explicit ENABLED and DISABLED values override it.
	 */
	public static boolean isComponentEnabled(final int setting, final boolean defaultSetting) {
		switch (setting) {
			case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
				return defaultSetting;
			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				return true;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
				return false;
			default:
				return defaultSetting;
		}
	}
	
	/**
	 * Guesses from the package name alone whether the app comes from the store. The checks run in
	 * order and the first match decides: the exact list returns true; "android" and names that
	 * TaskUtil reports as system processes return false; any listed prefix returns false;
	 * everything else returns true. Example: "com.android.settings" misses the exact list and
	 * matches the "com.android" prefix, so the result is false.
	 */
	public static boolean isAppMostLikelyOnGooglePlay(final String packageName) {

		String[] exact = { "com.android.chrome" };
		String[] startsWith = { "com.android", "com.verizon", "com.vzw", "htc",
				"com.amazon.", "com.fusionone.", "com.vcast", "com.htc." };
		
		// The exact names are checked first because the listed one also starts with the
		// "com.android" prefix and would otherwise be rejected below.
		for (String s : exact) {
			if (packageName.equals(s)) {
				return true;
			}
		}

		if (packageName.equals("android")) {
			return false;
		}

		if (TaskUtil.isSystemProcess(packageName)) {
			return false;
		}

		// Prefixes are matched with startsWith and "htc" has no dot, so it also rejects a name
		// such as "htcfoo.app".
		for (String prefix : startsWith) {
			if (packageName.startsWith(prefix)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the stored folder string without checking that it exists.
	 */
	public static String getBackupDir(final SharedPreferences prefs) {
		return prefs.getString(KEY_BACKUP_DIR, DEFAULT_BACKUP_DIR);
	}
	
	/**
	 * Premium is decided only by the running package name matching one of two hard-coded names;
	 * every other name, including a free build, is non-premium.
	 */
	public static boolean isPremiumVersion(final Context context) {
		final String packageName = context.getPackageName();
		if (packageName.equals("com.valdaza.liberty.toolboxprp")) {
			return true;
		} else if (packageName.equals("com.valdaza.app.manager")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if the context corresponds to the premium version of the app. If it isn't it shows a dialog letting
	 * the user know the feature requested is only available in the premium version.
	 *
	 * @param context - The preferences's context
	 * @param preferenceKey - The key of the preference
	 * @return <b>true</b> - if the context doesn't correspond to the premium application version<br>
	 * <b>false</b> - if the context corresponds to the premium application version
	 */
	public static boolean checkPremiumFeature(final Context context, String preferenceKey) {
		if (!isPremiumVersion(context)) {
			final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The key defaults to true and is set to false with a synchronous commit before the
			// dialog is shown. The dialog therefore appears only the first time each key is
			// checked; later calls still return true without showing it.
			if (sPrefs.getBoolean(preferenceKey, true)) {
				final SharedPreferences.Editor editor = sPrefs.edit();
				editor.putBoolean(preferenceKey, false);
				editor.commit();
				showPremiumVersionDialog(context);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Launches a dialog to inform the user that the action or feature requires the premium version of the app, and asks
	 * the user if he/she wants to buy the premium version. If he/she agrees to buy it, the application will be redirected
	 * to Play Store.
	 * 
	 * @param context - A valid {@link android.content.Context}
	 */
	public static void showPremiumVersionDialog(final Context context) {
		AssetManager am = context.getAssets();
		// The dialog is not cancelable, so only the close or upgrade button ends it.
		final EasyDialog eDialog = new EasyDialog.Builder(context)
		.setCancelable(false)
		.setIcon(R.drawable.ic_action_google_play)
		.setTitle(R.string.dt_premium_version)
		.setTitleFont(am, "fonts/Roboto-Regular.ttf")
		.setMainFont(am, "fonts/Roboto-Light.ttf")
		.setMessage(context.getText(R.string.dm_premium_app_manager_required).toString())
		.setNegativeButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
		.setPositiveButton(R.string.db_upgrade, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();

				// The store page opened depends on the current package: the free build is sent to
				// one premium package name and every other build to the other.
				String packageName = "";
				if (context.getPackageName().equals("com.valdaza.app.managerfree")) {
					packageName = "com.valdaza.app.manager";
				} else {
					packageName = "com.valdaza.liberty.toolboxprp";
				}

				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + packageName)));
			}
		}).create();
		eDialog.getMessageText().setText(context.getText(R.string.dm_premium_app_manager_required));
		eDialog.show();
	}

	/**
	 * Overload that always force-stops the app and appends the completion marker.
	 */
	public static Shell.CommandResult fixPermissionsWithRoot(final Context context, final AppInfo appInfo) {
		return fixPermissionsWithRoot(context, appInfo, true);
	}
	
	/**
	 * Resets the ownership and modes of an app's APK, its data folder and every folder below it,
	 * as one batch of root commands. The APK gets an owner, group and mode that depend on the kind
	 * of app. Each subfolder from getDataFolders gets rules chosen by its last path component, and
	 * find corrects the files directly inside it. The list runs in a single executeAsRoot call, so
	 * the returned result covers the whole batch.
	 */
	public static Shell.CommandResult fixPermissionsWithRoot(final Context context, final AppInfo appInfo, boolean forceStop) {
		List<String> commandsList = new ArrayList<String>();
		
		final String busybox = RootUtils.findUtility(context, "busybox");
		String apkPath = appInfo.apkPath;
		final String dataDir = appInfo.getDataDir();
		final String uid = appInfo.getUidStr(context.getPackageManager());
		// getDataFolders runs its own root find at this point; if that fails it returns a fixed
		// list of four standard folder names.
		String[] dataDirs = getDataFolders(busybox, dataDir);

		// For a backup entry, the APK to fix is the installed one; if the package is not
		// installed, NameNotFoundException leaves apkPath at the backup's own path.
		if (appInfo.isBackup()) {
			PackageManager pm = context.getPackageManager();
			try {
				ApplicationInfo ai = pm.getApplicationInfo(appInfo.packageName, 0);
				apkPath = ai.sourceDir;
			} catch (PackageManager.NameNotFoundException e) {}
		}
		
		// A uid of "-1" makes the method return an empty CommandResult without running any
		// permission command.
		if (uid.equals("-1")) {
			Log.i(TAG, "Failed getting UID for " + appInfo.packageName);
			return new Shell.CommandResult();
		}
		
		// The mount that holds an APK under /mnt/asec is remounted read-write before its ownership
		// is changed.
		if (apkPath.startsWith("/mnt/asec")) {
			Remounter.remount(apkPath, "rw");
		}
		
		// System APKs get owner 0, group 0 and mode 0644. Private APKs get owner 1000, the app uid
		// as group and mode 0640, so only that group can read them besides the owner. All other
		// APKs get owner and group 1000 and mode 0644.
		if (appInfo.isSystemApp()) {
			Remounter.mountSystemRw();
			commandsList.add(busybox + " chown 0 " + shellQuote(apkPath));
			commandsList.add(busybox + " chown :0 " + shellQuote(apkPath));
			commandsList.add(busybox + " chmod 0644 " + shellQuote(apkPath));
		} else if (appInfo.isPrivateApp()) {
			commandsList.add(busybox + " chown 1000 " + shellQuote(apkPath));
			commandsList.add(busybox + " chown :" + uid + " " + shellQuote(apkPath));
			commandsList.add(busybox + " chmod 0640 " + shellQuote(apkPath));
		} else {
			commandsList.add(busybox + " chown 1000 " + shellQuote(apkPath));
			commandsList.add(busybox + " chown :1000 " + shellQuote(apkPath));
			commandsList.add(busybox + " chmod 0644 " + shellQuote(apkPath));
		}
		
		// The data folder itself gets mode 0755 and the app uid as owner and group; chown with a
		// leading colon changes only the group.
		commandsList.add(busybox + " chmod 0755 " + shellQuote(dataDir));
		commandsList.add(busybox + " chown " + uid + " " + shellQuote(dataDir));
		commandsList.add(busybox + " chown :" + uid + " " + shellQuote(dataDir));
		
		for (String d : dataDirs) {
			// The folder name is the text after the last separator; for example,
			// "/data/data/pkg/databases" gives "databases". This name alone picks the rules, so a
			// nested folder called "cache" also gets the cache rules.
			int i = d.lastIndexOf(File.separator);
			String dirName = (i != 0) ? d.substring(i + 1) : d; 

			String owner;
			String group;
			String dirPerms;
			String filePerms;
			
			// lib is owned by 1000, with 0755 for the folder and its files. shared_prefs and
			// databases use 0771 folders and 0660 files, and cache uses 0771 and 0600. Any other
			// folder uses 0771 for both, and all of these are owned by the app uid.
			if (dirName.equals("lib")) {
				owner = group = "1000";
				dirPerms = filePerms = "0755";
			} else if (dirName.equals("shared_prefs") || dirName.equals("databases")) {
				owner = group = uid; 
				dirPerms = "0771";
				filePerms = "0660";
			} else if (dirName.equals("cache")) {
				owner = group = uid; 
				dirPerms = "0771";
				filePerms = "0600";
			} else {
				owner = group = uid; 
				dirPerms = filePerms = "0771";
			}
			
			commandsList.add(busybox + " chmod " + dirPerms + " " + shellQuote(d));
			commandsList.add(busybox + " chown " + owner + " " + shellQuote(d));
			commandsList.add(busybox + " chown :" + group + " " + shellQuote(d));
			
			// -maxdepth 1 limits each find to files directly inside d; deeper files are covered
			// because each nested folder is its own entry in dataDirs. The "! -perm", "! -user"
			// and "! -group" tests skip files that already match, so only differing files change.
			// The ';' is quoted so the shell passes it on to find.
			String cmd = busybox + " find " + shellQuote(d) + " -type f -maxdepth 1";
			commandsList.add(cmd + " ! -perm " + filePerms + " -exec " + busybox + " chmod " + filePerms + " {} ';'");
			commandsList.add(cmd + " ! -user " + owner + " -exec " + busybox + " chown " + owner + " {} ';'");
			commandsList.add(cmd + " ! -group " + group + " -exec " + busybox + " chown :" + group + " {} ';'");
		}
		
		// Force-stop kills the processes whose name equals the package name, then prints a marker
		// line as the last output of the batch.
		if (forceStop) {
			commandsList.add(busybox + " killall " + shellQuote(appInfo.packageName));
			commandsList.add("echo '----fix-permissions-complete----'");
		}

		String[] commands = commandsList.toArray(new String[0]);
		
		return Root.executeAsRoot(commands);
	}

	/**
	 * Turns a user app into a system app by placing its APK at /system/app/<package>.apk. It
	 * copies the APK to tmp.apk as root and checks that it opens as a zip, then uninstalls with
	 * data kept and remounts /system read-write. It then stages the copy as /system/.tmp.apk,
	 * drops any old target and moves the staged file into place. An app already flagged as system
	 * returns true at once.
	 */
	public static boolean convertToSystemAppWithRoot(final Context context, final AppInfo appInfo) {
		if (appInfo.isSystemApp()) {
			Log.i(TAG, appInfo.packageName + " already is a system app.");
			return true;
		}
		
		final String busybox = RootUtils.findUtility(context, "busybox");

		final File tmpApk = new File(context.getFilesDir(), "tmp.apk");
		final File newFile = new File("/system/app/" + appInfo.packageName + ".apk");
		final File tmpFile = new File("/system/.tmp.apk");
		
		CommandResult cr;

		cr = Root.executeAsRoot(
				busybox + " cp " + shellQuote(appInfo.apkPath) + " " + shellQuote(tmpApk),
				busybox + " chmod 0644 " + shellQuote(tmpApk));
		
		if (cr.success() && isZip(tmpApk.getAbsolutePath())) {
			// Once this uninstall succeeds the app is no longer installed, and the early returns
			// below leave it that way.
			cr = uninstallAppWithRoot(true, appInfo.applicationInfo);
			if (!cr.success()) {
				Log.d(TAG, "Failed uninstalling the app to convert");
				return false;
			}
			if (!Remounter.mountSystemRw()) {
				Log.d(TAG, "Failed mounting the system read/write");
				return false;
			}
			// Staging the copy on the /system partition makes the last step a move within one file
			// system; the return value comes from that move alone.
			Root.executeAsRoot(
					busybox + " cp " + shellQuote(tmpApk) + " " + shellQuote(tmpFile),
					busybox + " chmod 0644 " + shellQuote(tmpFile));
			// exists() runs in the app's own process; any existing target is removed as root
			// before the move.
			if (newFile.exists()) {
				Root.executeAsRoot(
						busybox + " rm " + shellQuote(newFile));
			}
			cr = Root.executeAsRoot(
					busybox + " mv " + shellQuote(tmpFile) + " " + shellQuote(newFile));
			tmpApk.delete();
			return cr.success();
		} else {
			Log.d(TAG, "Failed creating tmp apk file.");
		}
		return false;
	}
	
	/**
	 * Turns a system app into a user app. It copies the APK to tmp.apk, checks that the copy is a
	 * zip, and remounts /system read-write. It then deletes the system APK and its .odex and
	 * installs the copy with pm install -r under DEFAULT_INSTALLER_NAME. An app not flagged as
	 * system returns true at once.
	 */
	public static boolean convertToUserAppWithRoot(final Context context, final AppInfo appInfo) {
		if (!appInfo.isSystemApp()) {
			Log.i(TAG, appInfo.packageName + " already is a user app.");
			return true;
		}

		final String busybox = RootUtils.findUtility(context, "busybox");

		final File tmpApk = new File(context.getFilesDir(), "tmp.apk");

		CommandResult cr;
		
		// The .odex sits beside the APK with the same base name; for example, /system/app/Foo.apk
		// gives /system/app/Foo.odex. It is removed in the same root call whether or not it
		// exists.
		final File odexFile = getOdexFile(appInfo.apkPath);

		cr = Root.executeAsRoot(
				busybox + " cp " + shellQuote(appInfo.apkPath) + " " + shellQuote(tmpApk),
				busybox + " chmod 0644 " + shellQuote(tmpApk));
		
		if (cr.success() && isZip(tmpApk.getAbsolutePath())) {
			Remounter.mountSystemRw();

			Root.executeAsRoot(
					busybox + " rm " + shellQuote(appInfo.apkPath),
					busybox + " rm " + shellQuote(odexFile.getPath()));

			cr = installApkWithRoot(tmpApk.getAbsolutePath());

			tmpApk.delete();
			
			return cr.success();
		} else {
			Log.d(TAG, "Failed creating tmp apk file.");
		}
		
		return false;
	}
	
	/**
	 * Applies the same three APK rules as fixPermissionsWithRoot but takes the private-app group
	 * from applicationInfo.uid, and changes nothing outside the APK.
	 */
	public static Shell.CommandResult setApkPermissionsWithRoot(final Context context, final AppInfo appInfo) {
		final String busybox = RootUtils.findUtility(context, "busybox");
		final String[] commands = new String[3];
		final String apkPath = appInfo.apkPath;
		final String uid = String.valueOf(appInfo.applicationInfo.uid);
		
		if (appInfo.isSystemApp()) {
			commands[0] = busybox + " chown 0 " + shellQuote(apkPath);
			commands[1] = busybox + " chown :0 " + shellQuote(apkPath);
			commands[2] = busybox + " chmod 0644 " + shellQuote(apkPath);
		} else if (appInfo.isPrivateApp()) {
			commands[0] = busybox + " chown 1000 " + shellQuote(apkPath);
			commands[1] = busybox + " chown :" + uid + " " + shellQuote(apkPath);
			commands[2] = busybox + " chmod 0640 " + shellQuote(apkPath);
		} else {
			commands[0] = busybox + " chown 1000 " + shellQuote(apkPath);
			commands[1] = busybox + " chown :1000 " + shellQuote(apkPath);
			commands[2] = busybox + " chmod 0644 " + shellQuote(apkPath);
		}
		
		return Root.executeAsRoot(commands);
	}

	/**
	 * Gives the whole data folder, recursively, to the app uid as owner and group, and adds rwx
	 * for that owner. A null dataDir falls back to /data/data/<package>. An owner of -1 or 0 is
	 * replaced by the installed package's uid and stays unchanged when the package is not
	 * installed. Example: uid 10057 and package p give chown -hR 10057:10057 '/data/data/p', where
	 * -h changes symlinks themselves rather than their targets.
	 */
	public static Shell.CommandResult setDataDirPermissionsWithRoot(final Context context, final ApplicationInfo ai) {
		
		String dataDir = ai.dataDir;
		if (dataDir == null) {
			dataDir = "/data/data/" + ai.packageName;
		}
		int owner = ai.uid;
		if (owner == -1 || owner == 0) {
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo installedInfo = pm.getApplicationInfo(ai.packageName, 0);
				owner = installedInfo.uid;
			} catch (PackageManager.NameNotFoundException e) {}
		}
		final String busybox = RootUtils.findUtility(context, "busybox");
		final String[] commands = new String[] {
				String.format("%s chown -hR %d:%d %s", busybox, owner, owner, shellQuote(dataDir)),
				String.format("%s chmod -R u+rwx %s", busybox, shellQuote(dataDir))
		};
		return Root.executeAsRoot(commands);
	}

	/**
	 * Below API level 5 (ECLAIR) the method returns GOOGLE_INSTALLER_NAME without asking
	 * PackageManager, because getInstallerPackageName exists only from that level. Otherwise it
	 * collects each app's installer, skipping apps that report none, and returns the most frequent
	 * one, or DEFAULT_INSTALLER_NAME when none was found.
	 */
	public static String getMostCommonInstallerName(final PackageManager pm, final List<AppInfo> apps) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			return GOOGLE_INSTALLER_NAME;
		}
		
		final List<String> installers = new ArrayList<String>();
		for (final AppInfo appInfo : apps) {
			final String pkgName = pm.getInstallerPackageName(appInfo.packageName);
			if (pkgName != null) {
				installers.add(pkgName);
			}
		}

		String commonInstaller = getMostCommonItem(installers);
		if (commonInstaller == null) {
			return DEFAULT_INSTALLER_NAME;
		}
		return commonInstaller;
	}
	
	/**
	 * Counts each string in a HashMap and returns the one with the highest count, or null for a
	 * null or empty list. Example: ["a","b","a"] counts a=2 and b=1 and returns "a". Because the
	 * comparison is strict, on a tie the first key met in HashMap iteration order wins, and that
	 * order is not list order.
	 */
	public static String getMostCommonItem(final List<String> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}

		final HashMap<String, Integer> tMap = new HashMap<String, Integer>();
		for (final String t : list) {
			if (tMap.containsKey(t))
				tMap.put(t, tMap.get(t) + 1);
			else
				tMap.put(t, 1);
		}

		int highest = 0;
		String highestText = null;
		for (String key : tMap.keySet()) {
			final int val = tMap.get(key);
			if (val > highest) {
				highest = val;
				highestText = key;
			}
		}

		return highestText;
	}

	/**
	 * Hands the APK to the system installer through an ACTION_VIEW intent with the package-archive
	 * MIME type. It returns false only when no activity handles the intent, and true means only
	 * that the screen was opened.
	 */
	public static boolean installApkByIntent(final Context context, final String apkPath) {
		try {
			context.startActivity(
					new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.fromFile(new File(apkPath)), 
							"application/vnd.android.package-archive"));
		} catch (ActivityNotFoundException a) {
			return false;
		}
		return true;
	}

	/**
	 * These overloads fill in defaults: replace existing (-r), no location flag, and
	 * DEFAULT_INSTALLER_NAME unless an installer is given.
	 */
	public static Shell.CommandResult installApkWithRoot(final String apkLocation) {
		return installApkWithRoot(true, null, DEFAULT_INSTALLER_NAME, apkLocation);
	}

	public static Shell.CommandResult installApkWithRoot(final String installerName, final String apkLocation) {
		return installApkWithRoot(true, null, installerName, apkLocation);
	}
	
	public static Shell.CommandResult installApkWithRoot(final boolean replaceExisting, final String installerName, final String apkLocation) {
		return installApkWithRoot(replaceExisting, null, installerName, apkLocation);
	}
	
	/**
	 * Builds a single pm install command. A null or empty installer omits -i, and any location
	 * other than INSTALL_OPTION_EXTERNAL or INSTALL_OPTION_INTERNAL is ignored. Example: replace
	 * true, "-s", installer "x.y" and "/a.apk" give pm install -i 'x.y' -s -r '/a.apk'.
	 */
	public static Shell.CommandResult installApkWithRoot(final boolean replaceExisting, final String installLocation, final String installerName, final String apkLocation) {	
		StringBuilder command = new StringBuilder();
		command.append("pm install ");
		if (installerName != null && installerName.length() > 0) {
			command.append("-i " + shellQuote(installerName) + " ");
		}
		if (installLocation != null && (installLocation.equals(INSTALL_OPTION_EXTERNAL) || installLocation.equals(INSTALL_OPTION_INTERNAL))) {
			command.append(installLocation + " ");
		}
		if (replaceExisting) {
			command.append("-r ");
		}
		command.append(shellQuote(apkLocation));
		return Root.executeAsRoot(command.toString());
	}

	/**
	 * Compares the installed package's versionCode with the one in the backup's packageInfo.
	 * Example: installed 12 and backup 10 give BACKUP_OLDER_THAN_INSTALLED; installed 10 and
	 * backup 12 give BACKUP_NEWER_THAN_INSTALLED. A package that is not installed gives
	 * BACKUP_NOT_INSTALLED.
	 */
	public static final int getBackupInstalledState(final Context context, final AppInfo binaryApp) {
		int versionCode;
		
		try {
			versionCode = context.getPackageManager().getPackageInfo(binaryApp.packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return BACKUP_NOT_INSTALLED;
		}
				
		if (versionCode == binaryApp.packageInfo.versionCode) {
			return BACKUP_SAME_AS_INSTALLED;
		} else if (versionCode > binaryApp.packageInfo.versionCode) {
			return BACKUP_OLDER_THAN_INSTALLED;
		} else {
			return BACKUP_NEWER_THAN_INSTALLED;
		}
	}

	public static BackupType getBackupType(final Context context, final AppInfo appInfo) {
		final String backupDir = getBackupDir(PreferenceManager.getDefaultSharedPreferences(context));
		final File dataBackupDir = new File(backupDir, APP_DATA_BACKUP_PATH);
		final File userAppsDir = new File(backupDir, USER_APP_BACKUP_PATH);
		final File sysAppsDir = new File(backupDir, SYS_APP_BACKUP_PATH);
		final File dataBackup = new File(dataBackupDir, appInfo.packageName + ".tar.gz");
		// The user_apps folder is checked first, and system_apps only when no user copy exists; a
		// data archive without any APK copy counts as None.
		File apkBackup = new File(userAppsDir, appInfo.packageName + ".apk");
		if (!apkBackup.exists()) {
			apkBackup = new File(sysAppsDir, appInfo.packageName + ".apk");
		}
		if (dataBackup.exists() && apkBackup.exists()) {
			return BackupType.Apk_and_Data;
		} else if (apkBackup.exists()) {
			return BackupType.Apk;
		}
		return BackupType.None;
	}
	
	public static boolean isApps2SdSupported() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			return false;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (Environment.isExternalStorageEmulated()) {
				/*
				 * ToDo: Need to figure out how to determine if the device is using a .img file
				 * or an external SDCard if using GingerBread or later...
				 */
				return false;
			}
		}
		return true;
	}

	/**
	 * Lists the plain files under dir recursively, depth first. A folder whose listFiles returns
	 * null adds nothing, so a missing or unreadable dir yields an empty list.
	 */
	public static final List<File> getFiles(final File dir) {
		List<File> list = new ArrayList<File>();
		final File[] files = dir.listFiles();
		if (files != null) {
			for (final File f : files) {
				if (f.isDirectory()) {
					list.addAll(getFiles(f));
				} else {
					list.add(f);
				}
			}
		}
		return list;
	}

	/**
	 * Walks appDir recursively and parses every file that opens as a zip, whatever its extension,
	 * keeping only those that PackageManager can read as an archive.
	 */
	public static final List<PackageInfo> getAllPackagesFromPath(final PackageManager pm, final File appDir) {
		List<PackageInfo> list = new ArrayList<PackageInfo>();
		final File[] files = appDir.listFiles();
		if (files != null) {
			for (final File f : files) {
				if (f.isDirectory()) {
					list.addAll(getAllPackagesFromPath(pm, f));
				} else {
					if (isZip(f.getAbsolutePath())) {
						PackageInfo pInfo = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
						if (pInfo != null) {
							list.add(pInfo);
						}
					}
				}
			}
		}
		return list;
	}

	public static final List<File> getApkFiles(final File dir) {
		List<File> list = new ArrayList<File>();
		final File[] files = dir.listFiles();
		if (files != null) {
			for (final File f : files) {
				if (f.isDirectory()) {
					list.addAll(getApkFiles(f));
				} else {
					// The suffix test ignores case and includes no dot, so "Foo.apk", "FOO.APK"
					// and a file named "myapk" all match.
					if (f.getName().toUpperCase().endsWith("APK")) {
						list.add(f);
					}
				}
			}
		}
		return list;
	}

	/**
	 * A file counts as valid only if it opens as a zip and getPackageArchiveInfo returns non-null;
	 * the zip check runs first, so files that are not archives never reach the parser.
	 */
	public static boolean isValidApkFile(final PackageManager pm, final File apk) {
		return isValidApkFile(pm, apk.getAbsolutePath());
	}
	
	public static boolean isValidApkFile(final PackageManager pm, final String appDir) {
		if (!isZip(appDir)) {
			return false;
		}
		PackageInfo pInfo = pm.getPackageArchiveInfo(appDir, 0);
		if (pInfo != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Any exception while opening, such as a missing file, no read permission or a corrupt
	 * archive, counts as not a zip.
	 */
	public static boolean isZip(final String filepath) {
		try {
			new ZipFile(filepath).close();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * zipalign -c 4 checks 4-byte alignment; only exit value 1 is read as unaligned, and every
	 * other exit value returns true.
	 */
	public static boolean isZipaligned(final String filepath) {
		final CommandResult cr = Root.executeAsRoot(RootUtils.findUtility("zipalign") + " -c " + 4 + " " + shellQuote(filepath));
		return cr.exitValue != 1;
	}

	/**
	 * Checks alignment first and does nothing more when the APK passes. Otherwise it aligns into
	 * /cache/.tmp_<package>.apk, using -f to overwrite any old temp file. It requires that output
	 * to parse as an APK and then copies it over the original. The three steps short-circuit, so a
	 * failed step skips the rest, and on success setApkPermissionsWithRoot resets the APK's owner
	 * and mode.
	 */
	public static boolean zipalignApkWithRoot(final Context context, final AppInfo appInfo) {
		boolean success = false;
		final String zipalign = RootUtils.findUtility(context, "zipalign");
		success = Root.executeAsRoot(zipalign + " -c " + 4 + " " + shellQuote(appInfo.apkPath)).exitValue != 1;
		if (!success) {
			Log.i(TAG, "Performing zipalign on " + appInfo.apkPath);

			final String busybox = RootUtils.findUtility(context, "busybox");
			final File tmpApk = new File("/cache/" + ".tmp_" + appInfo.packageName + ".apk");

			success = Root.executeAsRoot(zipalign + " -f " + 4 + " " + shellQuote(appInfo.apkPath) + " "
					+ shellQuote(tmpApk)).success()
					&& AppUtils.isValidApkFile(context.getPackageManager(), tmpApk)
					&& Root.executeAsRoot(busybox + " cp -f " + shellQuote(tmpApk) + " " + shellQuote(appInfo.apkPath)).success();
			if (success) {
				AppUtils.setApkPermissionsWithRoot(context, appInfo);
			}
			// The app process tries to delete the temp file first, and a root rm removes it when
			// that delete fails.
			if (tmpApk.exists()) {
				if (!tmpApk.delete()) {
					Root.executeAsRoot(busybox + " rm " + shellQuote(tmpApk));
				}
			}
		}
		return success;
	}

	/**
	 * Counts every entry listed in user_apps and system_apps, not only .apk files; a missing
	 * backup root or folder contributes 0.
	 */
	public static int getNumApkBackups(final SharedPreferences prefs) {
		int total = 0;
		final String backupDir = AppUtils.getBackupDir(prefs);
		final File backupFolder = new File(backupDir);
		
		if (!backupFolder.exists()) {
			return 0;
		}

		final File userAppsBackupDir = new File(backupFolder, AppUtils.USER_APP_BACKUP_PATH);
		final File sysAppsBackupDir = new File(backupFolder, AppUtils.SYS_APP_BACKUP_PATH);
		final File[] userApks = userAppsBackupDir.listFiles();
		final File[] sysApks = sysAppsBackupDir.listFiles();
		if (userApks != null) {
			total += userApks.length;
		}
		if (sysApks != null) {
			total += sysApks.length;
		}
		
		return total;
	}

	public static boolean isAnyApksInBackupDir(final SharedPreferences prefs) {
		return (getNumApkBackups(prefs) > 0);
	}
	
	/**
	 * Builds the expected path only, and the file may not exist. Example: package p as a system
	 * app gives <backup>/App_Backups/system_apps/p.apk.
	 */
	public static File getApkBackupFile(final SharedPreferences prefs, final boolean isSystemApp, final String packageName) {
		File apkFile;
		final String backupDir = getBackupDir(prefs);
		if (isSystemApp) {
			final File sysAppsDir = new File(backupDir, AppUtils.SYS_APP_BACKUP_PATH);
			apkFile = new File(sysAppsDir, packageName + ".apk");
		} else {
			final File userAppsDir = new File(backupDir, AppUtils.USER_APP_BACKUP_PATH);
			apkFile = new File(userAppsDir, packageName + ".apk");
		}
		return apkFile;
	}

	/**
	 * User and system apps share one data folder: <backup>/App_Backups/app_data/<package>.tar.gz.
	 */
	public static File getTarGzBackupFile(final SharedPreferences prefs, final String packageName) {
		final String backupDir = getBackupDir(prefs);
		final File dataBackupDir = new File(backupDir, AppUtils.APP_DATA_BACKUP_PATH);
		return new File(dataBackupDir, packageName + ".tar.gz");
	}

	/**
	 * Reads android:installLocation from the package's compiled AndroidManifest.xml through the
	 * AssetManager of a package context. Apps flagged as installed on external storage return
	 * Unknown at once. Otherwise it walks the tokens to the manifest start tag, parses the
	 * attribute as an int and returns the InstallLocation with that value; for example, "2" gives
	 * External. A missing attribute, an unmatched number, a non-numeric value or any read error
	 * gives Unknown.
	 */
	public static InstallLocation getInstallLocation(final Context context, final ApplicationInfo ai) {

		if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
			return InstallLocation.Unknown;
		}

		try {

			Context packContext = context.createPackageContext(ai.packageName, 0);
			AssetManager am = packContext.getAssets();
			XmlResourceParser xmlIn = null;
			xmlIn = am.openXmlResourceParser(ANDROID_MANIFEST);

			try {
				int evt = xmlIn.getEventType();

				while (evt != XmlPullParser.END_DOCUMENT) {
					switch (evt) {
						case XmlPullParser.START_TAG:
							final String tag = xmlIn.getName();
							// matches with a plain word acts as an exact comparison; any other
							// start tag just advances to the next token while the loop goes on.
							if (!tag.matches("manifest")) {
								evt = xmlIn.nextToken();
								continue;
							}
							for (int i = 0; i < xmlIn.getAttributeCount(); i++) {
								if (xmlIn.getAttributeName(i).matches("installLocation")) {
									try {
										final int intFlags = Integer.parseInt(xmlIn.getAttributeValue(i));
										for (final InstallLocation loc : InstallLocation.values()) {
											if (loc.getLocation() == intFlags) {
												return loc;
											}
										}
									} catch (NumberFormatException e) {
										return InstallLocation.Unknown;
									}
								}
							}
							// This break leaves only the switch, so the loop keeps reading tokens;
							// when the attribute is absent, the loop ends at the end of the
							// document.
							break;
					}
					evt = xmlIn.nextToken();
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed getting install location for " + ai.packageName, e);
			} catch (XmlPullParserException e) {
				Log.e(TAG, "Failed getting install location for " + ai.packageName, e);
			} finally {
				// The parser is closed on every path out of the inner try, including the early
				// returns from inside the loop.
				xmlIn.close();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed getting install location for " + ai.packageName, e);
		} catch (IOException e) {
			Log.e(TAG, "Failed getting install location for " + ai.packageName, e);
		}

		return InstallLocation.Unknown;
	}
	
	/**
	 * Uses versionName, or versionCode as text when versionName is null, and cuts everything from
	 * the first hyphen. Example: "2.1-beta" gives "2.1", and a null name with code 42 gives "42".
	 */
	public static String getDisplayVersionName(final PackageInfo pInfo) {
		String displayName = pInfo.versionName;
		try {
			if (displayName == null) {
				displayName = String.valueOf(pInfo.versionCode);
			}
			final int i = displayName.indexOf("-");
			if (i != -1) {
				displayName = displayName.substring(0, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return displayName;
	}
	
	public static String getShortDisplayVersionName(final PackageInfo pInfo) {
		String displayName = getDisplayVersionName(pInfo);
		if (displayName.length() >= 8) {
			displayName = displayName.substring(0, 7);
		}
		return displayName;
	}

	public static File getDalvikCacheFile(final ApplicationInfo ai) {
		return getDalvikCacheFile(ai.sourceDir);
	}
	
	public static File getDalvikCacheFile(final String apkLocation) {
		String name = apkLocation.substring(1, apkLocation.length());
		name = name.replaceAll(File.separator, "@");
		name += "@classes.dex";

		return new File(DALVIK_CACHE_DIR, name);
	}
	
	public static File getOdexFile(final ApplicationInfo ai) {
		return getOdexFile(ai.sourceDir);
	}
	
	public static File getOdexFile(final String apkLocation) {
		final String apkName = removeExtensionFromPath(apkLocation);
		return new File(apkName + ".odex");
	}
	
	/**
	 * Prefers the dalvik-cache file, then the .odex beside the APK, and returns null when neither
	 * exists.
	 */
	public static File getDexFile(final String apkLocation) {
		File f = getDalvikCacheFile(apkLocation);
		if (f.exists()) {
			return f;
		}
		f = getOdexFile(apkLocation);
		if (f.exists()) {
			return f;
		}
		return null;
	}

	/**
	 * Example:
	 * 
	 * String path = "/system/app/Example.apk"
	 * output will be "/system/app/Example"
	 * 
	 * @param path
	 * @return the path without extension, or the path unchanged if its file name has no extension
	 */
	public static String removeExtensionFromPath(final String path) {
		// Only the file name is searched for a dot, so a dot in a folder name is ignored. For
		// example, "/a.b/c" has no extension and comes back unchanged, while "/data/app/x.y.apk"
		// gives "/data/app/x.y".
		int i = path.lastIndexOf(File.separator);
		String fileName = (i == -1) ? path : path.substring(i + 1);

		int end = fileName.lastIndexOf(".");

		if (end == -1) {
			return path;
		}

		return path.substring(0, path.lastIndexOf(File.separator) + 1) + fileName.substring(0, end);
	}

	public static Shell.CommandResult uninstallAppWithRoot(final ApplicationInfo ai) {
		return uninstallAppWithRoot(false, ai);
	}
	
	/**
	 * keepData adds -k so that pm keeps the package's data. For a system app, /system is remounted
	 * read-write, and the APK plus any .odex beside it are deleted as root before pm uninstall
	 * runs. The returned result is that of pm uninstall alone.
	 */
	public static Shell.CommandResult uninstallAppWithRoot(final boolean keepData, final ApplicationInfo ai) {

		final StringBuilder command = new StringBuilder();
		command.append("pm uninstall ");
		if (keepData) {
			command.append("-k ");
		}
		command.append(shellQuote(ai.packageName));

		if (isSystemApp(ai)) {
			final File odex = getOdexFile(ai.sourceDir);
			final String busybox = RootUtils.getBusyboxUtil();
			
			Remounter.mountSystemRw();
			Root.executeAsRoot(busybox + " rm " + shellQuote(ai.sourceDir));
			if (odex.exists()) {
				Root.executeAsRoot(busybox + " rm " + shellQuote(odex));
			}
		}

		return Root.executeAsRoot(command.toString());
	}

	public static boolean uninstallAppByIntent(final Context context, final String packageName) {
		
		// ACTION_DELETE with a package: URI opens the system uninstall prompt; true means the
		// prompt opened, not that the app was removed.
		final Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
	
	public static Shell.CommandResult clearPackageWithRoot(final String packageName) {
		final String busybox = RootUtils.findUtility("busybox");

		// Both parts form one shell if statement, so rm -rf of /data/data/<package> runs only when
		// pm clear exits non-zero.
		final String clearCommand = "if ! pm clear " + shellQuote(packageName) + " ; then ";
		final String removeDataCommand = busybox + " rm -rf " + shellQuote("/data/data/" + packageName) + " ; fi";

		return Root.executeAsRoot(clearCommand + removeDataCommand);
	}

	/**
	 * Removes only the cache folder under /data/data/<package>; the overload below differs only in
	 * how it finds busybox.
	 */
	public static Shell.CommandResult clearPackageCacheWithRoot(final String packageName) {
		final StringBuilder cache = new StringBuilder();
		cache.append(RootUtils.findUtility("busybox") + " rm -rf " + shellQuote("/data/data/" + packageName + "/cache"));
		return Root.executeAsRoot(cache.toString());
	}
	
	public static Shell.CommandResult clearPackageCacheWithRoot(final Context context, final String packageName) {
		final String busybox = RootUtils.findUtility(context, "busybox");
		return Root.executeAsRoot(busybox + " rm -rf " + shellQuote("/data/data/" + packageName + "/cache"));
	}
	
	/**
	 * Runs pm disable on the package as root; enablePackageWithRoot runs the matching pm enable.
	 */
	public static Shell.CommandResult disablePackageWithRoot(final String packageName) {
		return Root.executeAsRoot("pm disable " + shellQuote(packageName));
	}

	public static Shell.CommandResult enablePackageWithRoot(final String packageName) {
		return Root.executeAsRoot("pm enable " + shellQuote(packageName));
	}

	public static boolean openAppDetailsInGooglePlay(final Context context, final String packageName) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false when the launch intent cannot be started, catching both
	 * ActivityNotFoundException and NullPointerException. getLaunchIntentForPackage returns null
	 * for a package with no launcher entry.
	 */
	public static boolean launchApp(final Context context, final String packageName) {
		final PackageManager manager = context.getPackageManager();
		final Intent intent = manager.getLaunchIntentForPackage(packageName);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tries the platform action for the applications list first, then the explicit settings
	 * component, and returns false only when both fail.
	 */
	public static boolean launchManageApplicationsSettings(final Context context) {
		
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {		
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName("com.android.settings",
						"com.android.settings.ManageApplications");
				intent.setComponent(cn);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Tries the explicit running-services component first, then the all-applications settings
	 * action, and returns false only when both fail.
	 */
	public static boolean launchManagerRunningServicesSettings(final Context context) {

		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName("com.android.settings",
					"com.android.settings.RunningServices");
			intent.setComponent(cn);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {			
			try {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The settings screen and the way it receives the package depend on the API level. Below FROYO
	 * it is an extra named com.android.settings.ApplicationPkgName, at FROYO an extra named "pkg",
	 * and later a data URI with scheme "pkg". FLAG_ACTIVITY_NEW_TASK lets the call start from a
	 * non-activity context, and any exception returns false.
	 */
	public static boolean openAppDetailsInSettings(final Context context, final String packageName) {

		final Intent appSettings = new Intent(Intent.ACTION_VIEW);
		appSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			appSettings.setClassName("com.android.settings", 
					"com.android.settings.InstalledAppDetails");
			appSettings.putExtra("com.android.settings.ApplicationPkgName", packageName);
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			appSettings.setClassName("com.android.settings", 
					"com.android.settings.InstalledAppDetails");
			appSettings.putExtra("pkg", packageName);
		} else {
			appSettings.setClassName("com.android.settings", 
					"com.android.settings.applications.InstalledAppDetails");
			appSettings.setData(Uri.fromParts("pkg", packageName, null));
		}

		try {
			context.startActivity(appSettings);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Sums file lengths under d recursively. Exclusion names are compared with each child's path
	 * relative to d, and only for d's direct children, because the recursive call passes no names.
	 * Example: d = <sdcard>/Android/data/p with exclude "cache" skips p/cache entirely, but
	 * p/files/cache is still counted.
	 */
	private static long getExternalDataDirectorySize(final File d, final String... exclude) {
		final File[] files = d.listFiles();
		long sz = 0;
		if (files != null) {
			for (final File f : files) {
				boolean exclusion = false;

				if (exclude != null) {
					final String dir = d.getAbsolutePath() + File.separator;
					final String loc = f.getAbsolutePath();
					final String id = loc.replaceFirst(dir, "");

					for (final String entry : exclude) {
						if (id.equals(entry)) {
							exclusion = true;
						}
					}
				}

				if (!exclusion) {
					if (f.isDirectory()) {
						sz += getExternalDataDirectorySize(f);
					} else {
						sz += f.length();
					}
				}
			}
		}
		return sz;
	}

	public static File getExternalDataDirectory(final String packageName) {
		return new File(EXTERNAL_APP_STORAGE_DIR, packageName);
	}

	public static File getExternalCacheDirectory(final String packageName) {
		return new File(getExternalDataDirectory(packageName), "cache");
	}

	/**
	 * Moves an app to external storage. It copies the APK to tmp.apk, remounting /system first for
	 * system apps, makes the copy readable and checks that it parses as an APK. It then uninstalls
	 * with data kept and reinstalls with -s and DEFAULT_INSTALLER_NAME. An app already on external
	 * storage returns true at once, and the copy is deleted after the install attempt whatever its
	 * result.
	 */
	public static boolean moveAppToExternalStorage(final Context context, final AppInfo appInfo) {

		if (appInfo.isInstalledToExternalStorage()) {
			return true;
		}

		final PackageManager pm = context.getPackageManager();
		final File backupApk = new File(context.getFilesDir(), "tmp.apk");
		final File apk = new File(appInfo.apkPath);

		// Deletes any leftover tmp.apk first, because the conversion methods use the same file
		// name.
		if (backupApk.exists()) {
			backupApk.delete();
		}

		if (appInfo.isSystemApp()) {
			Remounter.mountSystemRw();
		}
		
		if (!Root.copy(apk, backupApk)) {
			Log.d(TAG, "Failed copying " + apk + " to " + backupApk);
			return false;
		}
		Root.executeAsRoot("chmod 0644 " + shellQuote(backupApk));
		if (!AppUtils.isValidApkFile(pm, backupApk)) {
			Log.d(TAG, backupApk + " is not a valid APk");
			return false;
		}
		
		// From here the app is not installed until the reinstall below succeeds.
		Shell.CommandResult cr = uninstallAppWithRoot(true, appInfo.applicationInfo);
		if (!cr.success()) {
			Log.d(TAG, "failed to uninstall " + appInfo.packageName);
			return false;
		}
		
		cr = installApkWithRoot(true, INSTALL_OPTION_EXTERNAL, DEFAULT_INSTALLER_NAME, backupApk.getAbsolutePath());
		backupApk.delete();

		return cr.success();
	}

	/**
	 * Follows the same steps as moveAppToExternalStorage but reinstalls with -f, and returns false
	 * without logging at each failing step.
	 */
	public static boolean moveAppToInternalStorage(final Context context, final AppInfo app) {

		if (!app.isInstalledToExternalStorage()) {
			return true;
		}

		final PackageManager pm = context.getPackageManager();
		final String busybox = RootUtils.findUtility(context, "busybox");
		final File backupApk = new File(context.getFilesDir(), "tmp.apk");
		final File apk = new File(app.apkPath);

		if (backupApk.exists()) {
			backupApk.delete();
		}

		if (app.isSystemApp()) {
			Remounter.mountSystemRw();
		}
		
		if (!Root.copy(apk, backupApk)) {
			return false;
		}
		Root.executeAsRoot("chmod 0644 " + shellQuote(backupApk));
		if (!AppUtils.isValidApkFile(pm, backupApk)) {
			return false;
		}
		
		Shell.CommandResult cr = uninstallAppWithRoot(true, app.applicationInfo);
		if (!cr.success()) {
			return false;
		}
		
		cr = installApkWithRoot(true, INSTALL_OPTION_INTERNAL, DEFAULT_INSTALLER_NAME, backupApk.getAbsolutePath());
		backupApk.delete();

		return cr.success();
	}

	/**
	 * Copies an APK to destination by trying four commands in order: busybox cp, busybox cp -f,
	 * cat with redirection, and dd. It stops at the first one that succeeds and leaves the file
	 * present. A readable APK is copied through Root.execute, otherwise through
	 * Root.executeAsRoot, and the result of the last command run is returned.
	 */
	public static Shell.CommandResult backupApk(final Context context, final AppInfo binaryApp, final File destination) {
		if (binaryApp.apkPath.startsWith("/system")) {
			Remounter.mountSystemRw();
		}
		final String busybox = RootUtils.getBusyboxUtil(context);
		final File apk = new File(binaryApp.apkPath);
		
		String[] cps = new String[4];
		cps[0] = busybox + " cp " + shellQuote(apk) + " " + shellQuote(destination);
		cps[1] = busybox + " cp -f " + shellQuote(apk) + " " + shellQuote(destination);
		cps[2] = "cat " + shellQuote(apk) + " > " + shellQuote(destination);
		cps[3] = "dd if=" + shellQuote(apk) + " of=" + shellQuote(destination);

		// The app process creates missing parent folders first, and a root mkdir -p runs when that
		// fails.
		File dest = destination.getParentFile();
		if (!dest.exists() && !dest.mkdirs()) {
			Root.executeAsRoot(busybox + " mkdir -p " + shellQuote(dest));
		}

		CommandResult cr = null;
		
		if (apk.canRead()) {
			for (String copy : cps) {
				cr = Root.execute(copy);
				if (cr.success() && destination.exists()) {
					break;
				}
			}
		} else {
			for (String copy : cps) {
				cr = Root.executeAsRoot(copy);
				if (cr.success() && destination.exists()) {
					break;
				}
			}
		}
		
		return cr;
	}
	
	/**
	 * These overloads default to including external data, the 32 MiB limit and excluding "cache";
	 * this one takes the archive path from AppInfo.getDataBackupFile.
	 */
	public static Shell.CommandResult backupAppDataToTarGz(
			final Context context, final AppInfo appInfo) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return backupAppDataToTarGz(context, appInfo, 
				appInfo.getDataBackupFile(prefs), true, 
				DEFAULT_EXTERNAL_DATA_BACKUP_SIZE, "cache");
	}

	public static Shell.CommandResult backupAppDataToTarGz(
			final Context context, final AppInfo appInfo, final File backupFile) {
		return backupAppDataToTarGz(context, appInfo, 
				backupFile, true, DEFAULT_EXTERNAL_DATA_BACKUP_SIZE, "cache");
	}

	/**
	 * Passing explicit exclude names replaces the default "cache", so callers that still want the
	 * cache skipped must list it.
	 */
	public static Shell.CommandResult backupAppDataToTarGz(
			final Context context, final AppInfo appInfo, final File backupFile, String... exclude) {
		return backupAppDataToTarGz(context, appInfo, 
				backupFile, true, DEFAULT_EXTERNAL_DATA_BACKUP_SIZE, exclude);
	}

	public static Shell.CommandResult backupAppDataToTarGz(
			final Context context, final AppInfo appInfo, final File backupFile,
			final boolean includeExternal, String... exclude) {
		return backupAppDataToTarGz(context, appInfo, 
				backupFile, includeExternal, DEFAULT_EXTERNAL_DATA_BACKUP_SIZE, exclude);
	}
	
	/**
	 * Builds one busybox tar -czf command that archives appInfo.dataDir. When includeExternal is
	 * set and the package's external folder exists, that folder is added too if its size is within
	 * the limit. The size is measured without the excluded direct children. Example: with the
	 * 33,554,432-byte default, a 40 MiB external folder is left out and a 10 MiB one is added.
	 */
	public static Shell.CommandResult backupAppDataToTarGz(
			final Context context, final AppInfo appInfo,
			final File backupFile, final boolean includeExternal,
			final long defaultMaxExternalDataBackupSize, 
			String... exclude) {		
		
		final String busybox = RootUtils.getBusyboxUtil(context);
		
		File dest = backupFile.getParentFile();

		if (!dest.exists() && !dest.mkdirs()) {
			Root.executeAsRoot(busybox + " mkdir -p " + shellQuote(dest));
		}
		
		final StringBuilder tarCommand = new StringBuilder();
		
		tarCommand.append(busybox + " tar -czf " + shellQuote(backupFile) + " ");
		
		// Each exclude name becomes a --exclude option placed before the paths to archive.
		if (exclude != null) {
			for (final String ex : exclude) {
				tarCommand.append("--exclude=" + shellQuote(ex) + " ");
			}
		}
		
		tarCommand.append(shellQuote(appInfo.dataDir));
		
		if (includeExternal) {
			final File externalStorageDataDir = getExternalDataDirectory(appInfo.packageName);
			if (externalStorageDataDir.exists()) {
				// a non-positive limit means the external data is always included
				if (defaultMaxExternalDataBackupSize <= 0
						|| getExternalDataDirectorySize(externalStorageDataDir, exclude) 
						<= defaultMaxExternalDataBackupSize) {
					tarCommand.append(" " + shellQuote(externalStorageDataDir.getAbsolutePath()));
				}
			}
		}
			
		return Root.executeAsRoot(tarCommand.toString());
	}

	public static Shell.CommandResult restoreTarGz(final Context context, final File tarGz, String... exclude) {
		final String busybox = RootUtils.getBusyboxUtil(context);
		String unzipApp = busybox + " tar zxvf " + shellQuote(tarGz);
		if (exclude != null) {
			for (String e : exclude) {
				// A leading separator is removed, so "/data/data/p/cache" becomes the pattern
				// "data/data/p/cache".
				if (e.startsWith(File.separator)) {
					e = e.substring(1);
				}
				unzipApp += " --exclude=" + shellQuote(e);
			}
		}
		return Root.executeAsRoot(unzipApp);
	}

	/**
	 * The three untarGz variants run the same extraction and differ only in where the busybox path
	 * comes from: found with a context, found without one, or given by the caller.
	 */
	public static boolean untarGz(final Context c, final File tarGz) {
		final String busybox = RootUtils.getBusyboxUtil(c);
		return Root.executeAsRoot(busybox + " tar zxvf " + shellQuote(tarGz)).success();
	}

	public static boolean untarGz(final File tarGz) {
		final String busybox = RootUtils.getBusyboxUtil();
		return Root.executeAsRoot(busybox + " tar zxvf " + shellQuote(tarGz)).success();
	}

	public static boolean untarGz(final String busybox, final File tarGz) {
		return Root.executeAsRoot(busybox + " tar zxvf " + shellQuote(tarGz)).success();
	}
	
	/**
	 * Lists every folder below dataDir at any depth, one per output line; -mindepth 1 leaves out
	 * dataDir itself, and the split treats runs of CR and LF as one break. If the root find fails
	 * or has no stdout, the method falls back to dataDir plus lib, shared_prefs, databases and
	 * cache, which need not exist.
	 */
	public static String[] getDataFolders(final String busybox, 
			final String dataDir) {
		String[] dataPaths = null;
		String[] result;
		CommandResult cr = Root.executeAsRoot(
				busybox + " find " + shellQuote(dataDir) + " -mindepth 1 -type d");
		if (cr.success() && cr.stdout != null) {
			result = cr.stdout.split("[\r\n]+");
			if (result != null) {
				dataPaths = result;
			}
		}
		if (dataPaths == null) {
			dataPaths = new String[4];
			dataPaths[0] = dataDir + File.separator + "lib";
			dataPaths[1] = dataDir + File.separator + "shared_prefs";
			dataPaths[2] = dataDir + File.separator + "databases";
			dataPaths[3] = dataDir + File.separator + "cache";
		}
		return dataPaths;
	}

	/**
	 * du -Hsk prints the total size in kibibytes followed by the path, and the first
	 * whitespace-separated token is multiplied by 1024; for example, "12\t/data/app/p.apk" gives
	 * 12288. A failed command or unparsable output gives 0. This variant opens its own su Shell,
	 * while the one below uses Root.executeAsRoot with busybox looked up on the PATH.
	 */
	public static long getFileSizeWithRoot(final Context context, final String filepath) {
		final Shell shell = new Shell("su");
		final CommandResult cr = shell.run(RootUtils.findUtility(
				context, "busybox") + " du -Hsk " + shellQuote(filepath));
		if (cr.success() && cr.stdout != null) {
			final String size = cr.stdout.split("\\s+")[0];
			try {
				return Long.parseLong(size) * 1024;
			} catch (NumberFormatException e) {
				Log.e(TAG, "Failed parsing " + cr.stdout);
			}
		}
		return 0;
	}
	
	/**
	 * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so the shell reads it as one literal word. Example: it's becomes 'it'\''s',
	 * and a null argument becomes 'null' through String.valueOf.
	 */
	private static String shellQuote(final Object arg) {
		final String s = String.valueOf(arg);
		return "'" + s.replace("'", "'\\''") + "'";
	}

	public static long getFileSizeWithRoot(final String filepath) {
		CommandResult cr = Root.executeAsRoot("busybox du -Hsk " + shellQuote(filepath));
		if (cr.success() && cr.stdout != null) {
			final String size = cr.stdout.split("\\s+")[0];
			try {
				return Long.parseLong(size) * 1024;
			} catch (NumberFormatException e) {
				Log.e(TAG, "Failed parsing " + cr.stdout);
			}
		}
		return 0;
	}

}
