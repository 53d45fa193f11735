/*
 * Resolves where a boot animation archive should be installed. The no-argument lookup returns the
 * first existing path from a fixed list of vendor and system locations, falling back to
 * /data/local. The preferences variant lets a saved location override that probe.
 * parseLocationsFromBinary runs busybox strings over the bootanimation binary and keeps the words
 * that look like zip paths.
 */
package com.valdaza.bootanimations.util;

import android.content.SharedPreferences;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BootLocationUtil {
	public static final String BOOTANIMATION_BINARY = "/system/bin/bootanimation";
	public static final String BOOT_DATA_LOCAL = "/data/local/bootanimation.zip";
	/**
	 * Fallback when none of the candidate paths exists.
	 */
	public static final String BOOT_DEFAULT = BOOT_DATA_LOCAL;
	public static final String BOOT_HTC_DROID_DNA = "/system/customize/resource/vzw_bootup.zip";
	public static final String BOOT_HTC_EVO4G = "/system/customize/resource/bootanimation.zip";
	public static final String BOOT_HTC_THUNDERBOLT = "/system/customize/resource/VZW_bootanimation.zip";
	public static final String BOOT_MIUI = "/data/system/bootanimation.zip";
	public static final String BOOT_MOTOROLA_TRIUMPH = "/hidden/data/power-on-animation/bootanimation.zip";
	public static final String BOOT_SAMSUNG_I9003 = "/system/media/sanim.zip";
	public static final String BOOT_SYSTEM_MEDIA = "/system/media/bootanimation.zip";

	public static final String KEY_BOOT_LOCATION = "ba_install_location";

	/**
	 * Search order matters: vendor-specific paths come first, so a device with both a vendor path
	 * and a generic one gets the vendor path.
	 */
	public static final String[] BOOTANIMATION_LOCATIONS = new String[] {
			BOOT_HTC_EVO4G, BOOT_HTC_THUNDERBOLT, BOOT_SAMSUNG_I9003,
			BOOT_MOTOROLA_TRIUMPH, BOOT_MIUI, BOOT_HTC_DROID_DNA,
			BOOT_DATA_LOCAL, BOOT_SYSTEM_MEDIA };

	public static String getBootAnimationLocation() {
		for (String location : BOOTANIMATION_LOCATIONS) {
			// Probes the filesystem on every call; if only /system/media/bootanimation.zip exists,
			// it is returned after seven misses.
			if (new File(location).exists())
				return location;
		}

		return BOOT_DEFAULT;
	}

	public static String getBootAnimationLocation(SharedPreferences prefs) {
		// The probe runs even when a saved location exists, because Java evaluates the default
		// argument before the call.
		return prefs.getString(KEY_BOOT_LOCATION, getBootAnimationLocation());
	}

	/**
	 * This method parses the binary for bootanimation locations. If the binary
	 * contains path strings, most likely it will include one or more
	 * bootanimation locations.
	 * 
	 * @return An array of possible bootanimation locations found in the
	 *         binary, or null if the binary is missing or could not be read
	 */
	public static String[] parseLocationsFromBinary() {
		final File f = new File(BOOTANIMATION_BINARY);
		if (!f.exists()) {
			return null;
		}

		final Shell.CommandResult result = Shell.BourneShell
				.execute("busybox strings " + BOOTANIMATION_BINARY);
		if (!result.success() || result.stdout == null) {
			return null;
		}

		// Splits on runs of spaces and newlines; tabs are not separators.
		String[] parts = result.stdout.split("[ \n]+");
		List<String> locations = new ArrayList<String>();

		for (String word : parts) {
			// A word is kept when it contains a slash and ends in .zip, such as
			// /system/media/bootanimation.zip; duplicates are kept.
			if (word.contains("/") && word.endsWith(".zip")) {
				locations.add(word);
			}
		}

		// Returns an empty array, not null, when the strings output has no matching words.
		return locations.toArray(new String[0]);
	}
}
