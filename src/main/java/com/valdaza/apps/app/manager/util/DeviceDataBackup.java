/*
 * Archives and restores pieces of Android system state (accounts, widgets, Bluetooth and Wi-Fi
 * data, locale properties, data-usage files, messaging data and wallpaper) with root shell
 * commands built around a busybox binary. Backup methods gather the paths that exist and hand them
 * to RootCommands.tar, except backupMms, which builds its own tar command. Every restore method
 * first extracts the archive with AppUtils.untarGz; most then run busybox find, chmod or chown as
 * root so the extracted files get the mode and owner set here. The locale and data-usage restores
 * reset modes on the same path constants their backups collected.
 */
package com.valdaza.apps.app.manager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.RootUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DeviceDataBackup {

	/**
	 * Wi-Fi and Bluetooth locations; each is archived as a single path by its backup method after
	 * a Root.fileExists check.
	 */
	public static final String WPA_SUPPLICANT = "/data/misc/wifi/wpa_supplicant.conf";
	public static final String BLUETOOTHD = "/data/misc/bluetoothd";

	public static final String PERSIST_SYS_COUNTRY = "/data/property/persist.sys.country";
	public static final String PERSIST_SYS_LANGUAGE = "/data/property/persist.sys.language";
	public static final String PERSIST_SYS_LOCAL = "/data/property/persist.sys.localevar";
	public static final String PERSIST_SYS_TIMEZONE = "/data/property/persist.sys.timezone";
	public static final String NETPOLICY_XML = "/data/system/netpolicy.xml";
	public static final String NETSTATS = "/data/system/netstats";

	/**
	 * Grouped lists walked by the locale and data-usage methods; their order only sets the order
	 * of paths passed to tar and find.
	 */
	public static final String[] DATA_USAGE_FILES = new String[] {NETPOLICY_XML, NETSTATS};
	public static final String[] LOCAL_FILES = new String[] {
		PERSIST_SYS_COUNTRY, PERSIST_SYS_LANGUAGE, PERSIST_SYS_LOCAL, PERSIST_SYS_TIMEZONE};

	/**
	 * Finds accounts.db under /data/system and tars the matches; finding none counts as success
	 * and returns true without calling tar.
	 */
	public static boolean backupAccounts(Context context, File output) {
		final String busybox = RootUtils.getBusyboxUtil(context);

		final List<File> files = RootCommands.find(context, "/data/system", "accounts.db");
		if (files.isEmpty()) return true;

		return RootCommands.tar(busybox, output, files);
	}

	/**
	 * Same pattern as backupAccounts for appwidgets.xml, including true on no match.
	 */
	public static boolean backupAppWidgets(Context context, File output) {
		final String busybox = RootUtils.getBusyboxUtil(context);

		final List<File> files = RootCommands.find(context, "/data/system", "appwidgets.xml");
		if (files.isEmpty()) return true;

		return RootCommands.tar(busybox, output, files);
	}

	/**
	 * Unlike the find-based methods, a missing Bluetooth directory returns false.
	 */
	public static boolean backupBluetoothPairings(Context context, File output) {

		if (!Root.fileExists(new File(BLUETOOTHD))) return false;

		return RootCommands.tar(output, BLUETOOTHD);
	}

	/**
	 * Keeps only those of the four locale property files that exist, so tar gets no missing paths,
	 * and returns true when none exist. Example: if only persist.sys.timezone exists, the archive
	 * holds that single file.
	 */
	public static boolean backupCountryLanguageAndTimeZoneData(Context context, File output) {
		final List<File> files = new ArrayList<File>();

		for (final String file : LOCAL_FILES) {
			final File localFile = new File(file);
			if (Root.fileExists(localFile)) {
				files.add(localFile);
			}
		}
		if (files.isEmpty()) return true;

		// busybox is resolved only after the empty check, so nothing is looked up when there is
		// nothing to archive.
		final String busybox = RootUtils.getBusyboxUtil(context);
		return RootCommands.tar(busybox, output, files);
	}

	/**
	 * Same filtering as the locale backup, over netpolicy.xml and netstats.
	 */
	public static boolean backupDataUsage(Context context, File output) {
		final List<File> files = new ArrayList<File>();

		for (final String file : DATA_USAGE_FILES) {
			final File dataFile = new File(file);
			if (Root.fileExists(dataFile)) {
				files.add(dataFile);
			}
		}
		if (files.isEmpty()) return true;

		final String busybox = RootUtils.getBusyboxUtil(context);
		return RootCommands.tar(busybox, output, files);
	}

	/**
	 * Builds one busybox tar -czf command string with an --exclude option per ignore entry, placed
	 * before the two data folders, and runs it as a single root command whose success flag is the
	 * result.
	 */
	public static boolean backupMms(Context context, File output) {
		final String busybox = RootUtils.getBusyboxUtil(context);
		final List<String> folders = Arrays.asList(new String[] {
				"/data/data/com.android.mms", "/data/data/com.android.providers.telephony"});
		final List<String> ignore = Arrays.asList(new String[] {
				"com.android.mms/lib", "com.android.mms/cache",
				"com.android.providers.telephony/shared_prefs"});

		// A quote inside the output path is closed, escaped and reopened: a path a'b becomes
		// 'a'\''b'.
		final StringBuilder sb = new StringBuilder();
		// The output path is single-quoted, so a path with spaces stays one shell argument.
		sb.append(busybox + " tar -czf '" + output.toString().replace("'", "'\\''") + "' ");
		if (ignore != null) {
			for (final String exclude : ignore) {
				sb.append("--exclude='" + exclude + "' ");
			}
		}
		for (final String folder : folders) {
			sb.append(folder + " ");
		}

		return Root.executeAsRoot(new String[] {sb.toString()}).success();
	}

	/**
	 * Looks for both wallpaper and wallpaper_info.xml; unlike backupAccounts, finding neither
	 * returns false.
	 */
	public static boolean backupWallpaper(Context context, File output) {
		final String[] wallpaperFiles = new String[] {"wallpaper", "wallpaper_info.xml"};
		final String busybox = RootUtils.getBusyboxUtil(context);
		final List<File> files = RootCommands.find(context, "/data/system", wallpaperFiles);
		if (files.isEmpty()) return false;

		return RootCommands.tar(busybox, output, files);
	}

	/**
	 * Returns false when wpa_supplicant.conf is absent; otherwise archives that one file through
	 * the tar overload that takes a Context.
	 */
	public static boolean backupWifiAccessPoints(Context context, File output) {
		final File wpaSupplicant = new File(WPA_SUPPLICANT);
		if (!Root.fileExists(wpaSupplicant)) return false;

		return RootCommands.tar(context, output, WPA_SUPPLICANT);
	}

	/**
	 * Extraction must succeed first; only then are accounts.db files under /data/system given mode
	 * 0660 and system as user and group.
	 */
	public static boolean restoreAccounts(Context context, File file) {
		final String busybox = RootUtils.getBusyboxUtil(context);
		if (!AppUtils.untarGz(busybox, file)) return false;

		// er is the shared find prefix. Each of the three commands appends a negated test, so
		// chmod or chown runs only on files whose mode, user or group differs. The quoted ';'
		// reaches find as its -exec terminator instead of ending the shell command.
		final String er = busybox + " find \"/data/system/\" -type f -name accounts.db";
		final String setMode = er + " ! -perm " + " 0660 -exec " + busybox + " chmod " + " 0660 {} ';'";
		final String setUser = er + " ! -user " + " system -exec " + busybox + " chown " + " system {} ';'";
		final String setGroup = er + " ! -group system -exec " + busybox + " chown :system {} ';'";

		// All three commands go in one root call, and its success flag is the result.
		return Root.executeAsRoot(new String[] {
				setMode,
				setUser,
				setGroup
		}).success();
	}

	/**
	 * Same sequence as restoreAccounts, applied to appwidgets.xml.
	 */
	public static boolean restoreAppWidgets(Context context, File file) {
		final String busybox = RootUtils.getBusyboxUtil(context);
		if (!AppUtils.untarGz(busybox, file)) return false;

		final String er = busybox + " find \"/data/system/\" -type f -name appwidgets.xml";
		final String setMode = er + " ! -perm " + " 0660 -exec " + busybox + " chmod " + " 0660 {} ';'";
		final String setUser = er + " ! -user " + " system -exec " + busybox + " chown " + " system {} ';'";
		final String setGroup = er + " ! -group system -exec " + busybox + " chown :system {} ';'";

		return Root.executeAsRoot(new String[] {
				setMode,
				setUser,
				setGroup
		}).success();
	}

	/**
	 * Extraction only, through the Context overload of untarGz; no mode or owner is reset
	 * afterwards.
	 */
	public static boolean restoreBluetoothPairings(Context context, File file) {
		return AppUtils.untarGz(context, file);
	}

	/**
	 * Returns false only when extraction fails; the chmod and chown results are not checked, and
	 * true is returned after them.
	 */
	public static boolean restoreCountryLanguageAndTimeZoneData(Context context, File file) {
		final String busybox = RootUtils.getBusyboxUtil(context);
		if (!AppUtils.untarGz(busybox, file)) return false;

		final StringBuilder sb = new StringBuilder();
		// find is given the four LOCAL_FILES paths directly instead of a -name search. Each of
		// those files not already 0600 and root:root is then changed.
		sb.append(busybox + " find");
		for (final String path : LOCAL_FILES) {
			sb.append(" " + path);
		}
		final String prefix = sb.toString();
		final String setMode = prefix + " ! -perm " + " 0600 -exec " + busybox + " chmod " + " 0600 {} ';'";
		final String setUser = prefix + " ! -user " + " root -exec " + busybox + " chown " + " root {} ';'";
		final String setGroup = prefix + " ! -group root -exec " + busybox + " chown :root {} ';'";

		Root.executeAsRoot(new String[] {
				setMode,
				setUser,
				setGroup
		});

		return true;
	}

	/**
	 * After extraction, netpolicy.xml gets mode 0600 and netstats 0700, both owned by
	 * system:system. These four commands run without the negated find tests used by the other
	 * restores.
	 */
	public static boolean restoreDataUsage(Context context, File file) {
		final String busybox = RootUtils.getBusyboxUtil(context);
		if (!AppUtils.untarGz(busybox, file)) return false;

		Root.executeAsRoot(new String[] {
				busybox + " chmod 0600 " + NETPOLICY_XML,
				busybox + " chown system:system " + NETPOLICY_XML,
				busybox + " chmod 0700 " + NETSTATS,
				busybox + " chown system:system " + NETSTATS
		});

		return true;
	}

	/**
	 * After extraction, permissions are repaired for the telephony provider and messaging
	 * packages. A package that is not installed raises NameNotFoundException and is skipped, and
	 * true is still returned.
	 */
	public static boolean restoreMms(Context context, File file) {
		final String busybox = RootUtils.getBusyboxUtil(context);
		if (!AppUtils.untarGz(busybox, file)) return false;

		for (final String pkg : new String[] {"com.android.providers.telephony", "com.android.mms"}) {
			try {
				final PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkg, 0);
				AppUtils.fixPermissionsWithRoot(context, new AppInfo(pInfo), true);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return true;
	}

	/**
	 * wallpaper is set to 0700 and wallpaper_info.xml to 0600, both system-owned, using the same
	 * negated find tests as restoreAccounts; only an extraction failure returns false.
	 */
	public static boolean restoreWallpaper(Context context, File file) {
		final String busybox = RootUtils.getBusyboxUtil(context);
		if (!AppUtils.untarGz(busybox, file)) return false;

		final String er = busybox + " find /data/system/ -type f -name wallpaper";
		final String ei = busybox + " find /data/system/ -type f -name wallpaper_info.xml";
		final String setMode = er + " ! -perm " + " 0700 -exec " + busybox + " chmod " + " 0700 {} ';'";
		final String setUser = er + " ! -user " + " system -exec " + busybox + " chown " + " system {} ';'";
		final String setGroup = er + " ! -group system -exec " + busybox + " chown :system {} ';'";
		final String setIMode = ei + " ! -perm " + " 0600 -exec " + busybox + " chmod " + " 0600 {} ';'";
		final String setIUser = ei + " ! -user " + " system -exec " + busybox + " chown " + " system {} ';'";
		final String setIGroup = ei + " ! -group system -exec " + busybox + " chown :system {} ';'";

		Root.executeAsRoot(new String[] {
				setMode,
				setUser,
				setGroup,
				setIMode,
				setIUser,
				setIGroup
		});

		return true;
	}

	/**
	 * Extraction only, like restoreBluetoothPairings.
	 */
	public static boolean restoreWifiAccessPoints(Context context, File file) {
		return AppUtils.untarGz(context, file);
	}
}
