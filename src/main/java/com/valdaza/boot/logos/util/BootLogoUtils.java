/*
 * Detects which supported phone the app runs on and copies boot logo images to or from that
 * phone's raw logo block device with dd in a root shell. The device comes from matching
 * Build.DEVICE against each enum constant, falling back to a codename saved in default shared
 * preferences; that device then picks the block path and the manifest URL. Backup copies the
 * partition into a file on external storage, and install or restore copies a file back onto the
 * partition. Restore reads the same backup path, so it returns false until a backup file exists.
 */
package com.valdaza.boot.logos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.root.shell.Shell;
import com.valdaza.file.manager.Constants;

import java.io.File;

public class BootLogoUtils {
	
	/**
	 * Each constant pairs a display name with the Build.DEVICE codename used to detect it.
	 */
	public enum SupportedDevice {
		HTC_Thunderbolt("HTC Thunderbolt", "mecha"), Droid_X("Droid X", "cdma_shadow"), Droid_2("Droid 2",
				"cdma_droid2"), Droid_World_Edition("Droid 2 World Edition", "cdma_droid2we"), Milestone_2("Milestone 2",
				"umts_milestone2");
		
		private String name;
		private String device;

		SupportedDevice(String name, String device) {
			this.name = name;
			this.device = device;
		}
		
		public String getBuildDevice() {
			return device;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Raw block devices that dd reads and writes; four of the five enum constants share this first
	 * path.
	 */
	public static final String MOTOROLA_DROIDX_LOGOPATH = "/dev/block/mmcblk1p10";
	public static final String HTC_THUNDERBOLT_LOGOPATH = "/dev/block/mmcblk0p19"; // mecha
	
	/**
	 * Holds a codename the user confirmed, read by getSupportedDevice when Build.DEVICE matches no
	 * constant.
	 */
	public static final String KEY_BUILD_DEVICE = "boot_logo_confirmed_device";
	
	/**
	 * Both paths sit inside double quotes, so they are passed through escapeQuoted before
	 * formatting; bs=4096 copies in 4096-byte blocks.
	 */
	public static final String LOGO_INSTALL_COMMAND = "dd if=\"%s\" of=\"%s\" bs=4096";
	public static final String ROMTOOLBOX_DIRECTORY = Constants.EXTERNAL_STORAGE + "/romtoolbox";
	public static final String BOOT_LOGO_DIRECTORY = ROMTOOLBOX_DIRECTORY + "/boot_logos";
	public static final String BOOT_LOGO_BACKUP_PATH = BOOT_LOGO_DIRECTORY + "/logo_backup.img";

	public static final boolean backupBootLogo(Context context) {
		return backupBootLogo(getSupportedDevice(context));
	}

	public static final boolean backupBootLogo(SupportedDevice device) {
		// Only the backup file's directory is created here; dd creates the file. The partition is
		// the source and the backup file the destination, so installBootLogo's existence check
		// applies to the block device. A null device gives a null path and a false result.
		File f = new File(BOOT_LOGO_BACKUP_PATH).getParentFile();
		if (!f.exists()) f.mkdirs();
		return installBootLogo(getLogoPath(device), BOOT_LOGO_BACKUP_PATH);
	}

	/**
	 * Returns null for a null device, which makes installBootLogo return false.
	 */
	public static final String getLogoPath(SupportedDevice device) {
		if (device == null) return null;
		switch (device) {
			case HTC_Thunderbolt:
				return HTC_THUNDERBOLT_LOGOPATH;
			case Droid_X:
			case Droid_2:
			case Droid_World_Edition:
			case Milestone_2:
				return MOTOROLA_DROIDX_LOGOPATH;
		}
		return null;
	}

	/**
	 * device must be non-null, since a switch on null throws NullPointerException.
	 */
	public static final String getManifestURL(SupportedDevice device) {
		switch (device) {
		case HTC_Thunderbolt:
			return BootLogoManifestReader.HTC_THUNDERBOLT_MANIFEST;
		case Droid_X:
		case Droid_2:
		case Droid_World_Edition:
		case Milestone_2:
			return BootLogoManifestReader.MOTORALA_DROIDX_MANIFEST;
		}
		return null;
	}
	
	public static final SupportedDevice getSupportedDevice(Context context) {
		SupportedDevice device = null;
		for (BootLogoUtils.SupportedDevice dev : BootLogoUtils.SupportedDevice.values()) {
			// The live codename wins over the stored one, and the first matching constant is used.
			if (dev.getBuildDevice().equals(android.os.Build.DEVICE)) {
				device = dev;
				break;
			}
		}
		
		// Fall back to the device the user confirmed earlier
		if (device == null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A stored codename that matches no constant leaves the result null.
			String buildDevice = prefs.getString(BootLogoUtils.KEY_BUILD_DEVICE, null);
			if (buildDevice != null) {
				for (BootLogoUtils.SupportedDevice dev : BootLogoUtils.SupportedDevice.values()) {
					if (dev.getBuildDevice().equals(buildDevice)) {
						device = dev;
						break;
					}
				}
			}
		}
		return device;
	}

	public static final boolean installBootLogo(Context context, String logo) {
		return installBootLogo(logo, getLogoPath(getSupportedDevice(context)));
	}

	public static final boolean installBootLogo(String logo, String logoPath) {
		// Returns false without running anything when either path is null or the source file does
		// not exist.
		if (logo == null || logoPath == null) return false;
		final File file = new File(logo);
		if (!file.exists()) return false;
		String command = String.format(LOGO_INSTALL_COMMAND, escapeQuoted(logo), escapeQuoted(logoPath));
		Log.i("BootLogoUtils", "command: " + command);
		// If plain dd fails, the same command is retried through busybox, and the retry's result
		// is returned.
		if (!Shell.RootShell.execute(command).success()) {
			return Shell.RootShell.execute(String.format("busybox " + LOGO_INSTALL_COMMAND, escapeQuoted(logo),
					escapeQuoted(logoPath))).success();
		} else return true;
	}

	/** Escapes characters that are special inside a double-quoted shell argument. */
	private static String escapeQuoted(String arg) {
		// Backslashes are escaped first, so the backslashes added before quotes, dollar signs and
		// backticks are not doubled again. Example: the input a"$b becomes a\"\$b.
		return arg.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}

	public static final boolean isDeviceSupported(Context context) {
		return getSupportedDevice(context) != null;
	}

	/**
	 * Writes the backup file back onto the detected device's partition; returns false if no backup
	 * exists or no device is detected.
	 */
	public static final boolean restoreBootLogoBackup(Context context) {
		return installBootLogo(BOOT_LOGO_BACKUP_PATH, getLogoPath(getSupportedDevice(context)));
	}
	
	public static final boolean restoreBootLogoBackup(SupportedDevice device) {
		return installBootLogo(BOOT_LOGO_BACKUP_PATH, getLogoPath(device));
	}

}
