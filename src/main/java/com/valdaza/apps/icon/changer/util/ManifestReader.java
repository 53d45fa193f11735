package com.valdaza.apps.icon.changer.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.valdaza.apps.util.download.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestReader {

	private static final String TAG = "ManifestReader";

	public static final String BASE_URL = "https://downloads.example/";
	public static final String MAIN_MANIFEST_URL = BASE_URL + "icon-changer/manifests/MAIN_MANIFEST.js";
	public static final String CATEGORY_ICONS = "icons";
	public static final String CATEGORY_MANIFESTS = "manifests";
	public static final String FRAMEWORK_PNAME = "android";
	public static final String SYSTEMUI_PNAME = "com.android.systemui";

	public static final String PNAME_SEPERATOR = ";";
	public static final String SYSTEMUI_AND_FRAMEWORK = SYSTEMUI_PNAME + PNAME_SEPERATOR + FRAMEWORK_PNAME;

	public static final String KEY_NAME = "name";
	public static final String KEY_MANIFEST = "manifest";
	public static final String KEY_ICON_URL = "icon";
	public static final String KEY_ICON_PATH = "icon_path";
	public static final String KEY_ICON_PACKAGE_URL = "url";
	public static final String KEY_BATTERY_INCREMENT = "increment";
	public static final String KEY_BATTERY_ICONS = "icon_increments";
	public static final String KEY_BATTERY_CHARGE_ICONS = "charge_increments";
	public static final String KEY_DESC = "desc";
	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_THUMBNAIL_NAME = "thumbnail_name";
	public static final String KEY_SOURCE_DIR = "source_dir";
	public static final String KEY_DENSITY = "density";
	public static final String KEY_THUMBNAIL_FILE = "thumbnail_file";

	public static final String ICON_DOWNLOAD = "Download";
	public static final String ICON_AIRPLANE = "Airplane";
	public static final String ICON_SIGNAL = "Signal";
	public static final String ICON_WIFI = "Wifi";
	public static final String ICON_1X = "1X";
	public static final String ICON_3G = "3G";
	public static final String ICON_4G = "4G";
	public static final String ICON_BATTERY = "Battery";
	public static final String ICON_VIBRATE = "Vibrate";
	public static final String ICON_VOICEMAIL = "Voicemail";
	public static final String ICON_ADB = "ADB";
	public static final String ICON_USB = "USB";
	public static final String ICON_GPS = "GPS";
	public static final String ICON_STATUS_BAR_COLOR = "Status Bar Color";

	public static final int ICON_NAME_INDEX = 0;
	public static final int ICON_FNAME_INDEX = 1;
	public static final int ICON_PNAME_INDEX = 2;

	public static final String DRAWABLE_DOWNLOAD = "stat_sys_download_anim0.png";
	public static final String DRAWABLE_AIRPLANE = "stat_sys_signal_flightmode.png";
	public static final String DRAWABLE_SIGNAL = "stat_sys_signal_4_fully.png";
	public static final String DRAWABLE_WIFI = "stat_sys_wifi_signal_4_fully.png";
	public static final String DRAWABLE_3G = "stat_sys_data_fully_connected_3g.png";
	public static final String DRAWABLE_1X = "stat_sys_data_fully_connected_1x.png";
	public static final String DRAWABLE_4G = "stat_sys_data_fully_connected_4g.png";
	public static final String DRAWABLE_BATTERY = "stat_sys_battery_100.png";
	public static final String DRAWABLE_VIBRATE = "stat_sys_ringer_vibrate.png";
	public static final String DRAWABLE_ADB = "stat_sys_adb.png";
	public static final String DRAWABLE_USB = "stat_sys_data_usb.png";
	public static final String DRAWABLE_VOICEMAIL = "stat_notify_voicemail.png";
	public static final String DRAWABLE_GPS = "stat_sys_gps_acquiring.png";
	public static final String DRAWABLE_STATUS_BAR_COLOR = "statusbar_background.9.png";

	public static final String[][] ICONS = {
		{ ICON_1X, DRAWABLE_1X, SYSTEMUI_PNAME },
		{ ICON_3G, DRAWABLE_3G, SYSTEMUI_PNAME },
		{ ICON_4G, DRAWABLE_4G, SYSTEMUI_PNAME },
		{ ICON_ADB, DRAWABLE_ADB, FRAMEWORK_PNAME },
		{ ICON_AIRPLANE, DRAWABLE_AIRPLANE, SYSTEMUI_AND_FRAMEWORK },
		{ ICON_BATTERY, DRAWABLE_BATTERY, SYSTEMUI_AND_FRAMEWORK },
		{ ICON_DOWNLOAD, DRAWABLE_DOWNLOAD, FRAMEWORK_PNAME },
		{ ICON_GPS, DRAWABLE_GPS, SYSTEMUI_PNAME },
		{ ICON_SIGNAL, DRAWABLE_SIGNAL, SYSTEMUI_PNAME },
		{ ICON_STATUS_BAR_COLOR, DRAWABLE_STATUS_BAR_COLOR, FRAMEWORK_PNAME },
		{ ICON_USB, DRAWABLE_USB, FRAMEWORK_PNAME },
		{ ICON_VIBRATE, DRAWABLE_VIBRATE, SYSTEMUI_PNAME },
		{ ICON_VOICEMAIL, DRAWABLE_VOICEMAIL, FRAMEWORK_PNAME },
		{ ICON_WIFI, DRAWABLE_WIFI, SYSTEMUI_PNAME },
	};

	public static List<HashMap<String, String>> cleanUpManifests(Context context, List<HashMap<String, String>> manifests) {
		PackageManager pm = context.getPackageManager();
		File systemUI = getApplicationFile(pm, SYSTEMUI_PNAME);
		File framework = getApplicationFile(pm, FRAMEWORK_PNAME);

		if (systemUI == null)
			systemUI = new File("/system/app/SystemUI.apk");

		if (framework == null)
			framework = new File("/system/framework/framework-res.apk");

		List<String> systemUIImages = listFilesInZip(systemUI.getAbsolutePath());
		List<String> frameworkImages = listFilesInZip(framework.getAbsolutePath());
		String[] densities = getDensities(context);

		for (Iterator<HashMap<String, String>> iter = manifests.iterator(); iter.hasNext();) {
			HashMap<String, String> iconImage = iter.next();
			String name = iconImage.get(KEY_NAME);
			String[] iconInfoArray = getIconInfoArray(iconImage);

			if (iconInfoArray == null) {
				Log.i(TAG, name + " is not defined");
				iter.remove();
				continue;
			}

			List<String> imageList = null;
			String fileName = iconInfoArray[ICON_FNAME_INDEX];
			String pNames = iconInfoArray[ICON_PNAME_INDEX];
			String[] pNameArr = pNames.split(PNAME_SEPERATOR);
			File sourceApkFile = null;
			String iconPName = null;
			String iconUri = null;
			String density = "";

			// Search each candidate package for the drawable, preferring the device density
			for (String pName : pNameArr) {
				if (pName.equals(SYSTEMUI_PNAME)) {
					sourceApkFile = systemUI;
					imageList = systemUIImages;
				} else if (pName.equals(FRAMEWORK_PNAME)) {
					sourceApkFile = framework;
					imageList = frameworkImages;
				} else {
					sourceApkFile = null;
					imageList = null;
				}

				Log.i(TAG, "Looking for " + fileName + " in " + sourceApkFile + " (package=" + pName + ") ...");
				if (sourceApkFile == null && imageList == null)
					continue;

				for (String d : densities) {
					String uri = String.format("res/drawable-%s/%s", d, fileName);
					if (imageList.contains(uri)) {
						density = d;
						iconUri = uri;
						break;
					}
				}

				if (iconUri != null) {
					iconPName = pName;
					break;
				}
			}

			if (iconUri == null) {
				Log.i(TAG, "Failed to find " + fileName);
				iter.remove();
			} else {
				iconImage.put(KEY_PACKAGE_NAME, iconPName);
				iconImage.put(KEY_SOURCE_DIR, sourceApkFile.getAbsolutePath());
				iconImage.put(KEY_DENSITY, density);
				iconImage.put(KEY_ICON_PATH, iconUri);
			}
		}

		List<String> names = new ArrayList<String>();
		for (Iterator<HashMap<String, String>> iter = manifests.iterator(); iter.hasNext();) {
			String name = iter.next().get(KEY_NAME);
			if (names.contains(name))
				iter.remove();
			else
				names.add(name);
		}

		return manifests;
	}

	/**
	 * Gets the installed APK file of the package with the given
	 * {@code packageName}.
	 * 
	 * @param context
	 * @param packageName
	 *            the name of the package to find.
	 * @return the APK file, or null if the package is not installed.
	 */
	public static final File getApplicationFile(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		return getApplicationFile(pm, packageName);
	}

	/**
	 * Gets the installed APK file of the package with the given
	 * {@code packageName}.
	 * 
	 * @param pm
	 *            the package manager.
	 * @param packageName
	 *            the name of the package to find.
	 * @return the APK file, or null if the package is not installed.
	 */
	public static final File getApplicationFile(PackageManager pm, String packageName) {
		String packagePath = getApplicationPath(pm, packageName);
		return packagePath != null ? new File(packagePath) : null;
	}

	/**
	 * Gets the source directory of the package with the given
	 * {@code packageName}.
	 * 
	 * @param context
	 * @param packageName
	 *            the name of the package to find.
	 * @return the path of the APK, or null if the package is not installed.
	 */
	public static final String getApplicationPath(Context context, String packageName) {
		return getApplicationPath(context.getPackageManager(), packageName);
	}

	/**
	 * Gets the source directory of the package with the given
	 * {@code packageName}.
	 * 
	 * @param pm
	 *            the package manager.
	 * @param packageName
	 *            the name of the package to find.
	 * @return the path of the APK, or null if the package is not installed.
	 */
	public static final String getApplicationPath(PackageManager pm, String packageName) {
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
			return appInfo.sourceDir;
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Gets the density folder names to search. The first item is the current
	 * device density (ldpi if unknown), followed by the remaining entries of
	 * {@link DensityHelper#DENSITIES} in their order.
	 * 
	 * @param context
	 *            the application context.
	 * @return the density folder names with the current device density at
	 *         index 0.
	 */
	public static String[] getDensities(Context context) {
		String[] DENSITIES = new String[DensityHelper.DENSITIES.length];

		DensityHelper.Density d = DensityHelper.getDensity(context);
		String density = d != null ? d.toString().toLowerCase() : "ldpi";
		DENSITIES[0] = density;

		for (int index = 0, i = 1; index < DensityHelper.DENSITIES.length; index++) {
			if (!DensityHelper.DENSITIES[index].equals(density)) {
				try {
					DENSITIES[i++] = DensityHelper.DENSITIES[index];
				} catch (IndexOutOfBoundsException e) {}
			}
		}

		return DENSITIES;
	}


	public static final String[] getIconInfoArray(String iconName) {
		for (int i = 0; i < ICONS.length; i++) {
			if (iconName.equals(ICONS[i][ICON_NAME_INDEX]))
				return ICONS[i];
		}
		return null;
	}


	public static final String[] getIconInfoArray(HashMap<String, String> iconImage) {
		String name = iconImage.get(KEY_NAME);
		String pName = iconImage.get(KEY_PACKAGE_NAME);
		String fName = iconImage.get(KEY_THUMBNAIL_NAME);
		String[] iconInfoArray = new String[3];

		if (pName == null || pName.equals("") || fName == null || fName.equals("")) {
			iconInfoArray = getIconInfoArray(name);
		} else {
			iconInfoArray[ICON_NAME_INDEX] = name;
			iconInfoArray[ICON_PNAME_INDEX] = pName;
			iconInfoArray[ICON_FNAME_INDEX] = fName;
		}

		return iconInfoArray;
	}

	/**
	 * List all files name in zip, including directories.
	 * 
	 * @param zipFilePath
	 *            the zip file path.
	 * @return a list of paths relative to the compressed file of all its
	 *         entries.
	 */
	public static final List<String> listFilesInZip(String zipFilePath) {
		return listFilesInZip(zipFilePath, true);
	}

	/**
	 * List all files name in zip.
	 * 
	 * @param zipFilePath
	 *            the zip file path.
	 * @param includeDirectory
	 *            whether to include directories.
	 * @return a list of paths relative to the compressed file of all its
	 *         entries.
	 */
	public static final List<String> listFilesInZip(String zipFilePath, boolean includeDirectory) {
		List<String> res_ListFileNameInZip = new ArrayList<String>();

		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(zipFilePath);
			Enumeration<? extends ZipEntry> zipEnum = zipfile.entries();
			while (zipEnum.hasMoreElements()) {
				ZipEntry resEntry = zipEnum.nextElement();
				boolean isDirectory = resEntry.isDirectory()
						|| resEntry.getName().endsWith(File.separator);
				if (isDirectory && !includeDirectory)
					continue;
				
				res_ListFileNameInZip.add(resEntry.getName());
			}
		} catch (IOException e) {
			Log.i(TAG, "Error opening zip file" + e);
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {}
			}
		}

		return res_ListFileNameInZip;
	}

	public static final List<HashMap<String, String>> parseMainManifest() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		String json = NetworkUtil.readFromUrl(MAIN_MANIFEST_URL);
		if (json == null) {
			Log.i(TAG, "Failed reading " + MAIN_MANIFEST_URL);
			return list;
		}

		try {
			JSONObject rootObj = new JSONObject(json);
			JSONArray manifests = rootObj.getJSONArray(CATEGORY_MANIFESTS);
			for (int i = 0; i < manifests.length(); i++) {
				JSONObject obj = manifests.getJSONObject(i);
				HashMap<String, String> manifest = new HashMap<String, String>();

				String name = obj.getString(KEY_NAME);
				manifest.put(KEY_NAME, name);
				manifest.put(KEY_MANIFEST, obj.getString(KEY_MANIFEST).replaceFirst("^http:", "https:"));
				manifest.put(KEY_ICON_URL, obj.getString(KEY_ICON_URL));
				manifest.put(KEY_PACKAGE_NAME, obj.optString(KEY_PACKAGE_NAME));
				manifest.put(KEY_THUMBNAIL_NAME, obj.optString(KEY_THUMBNAIL_NAME));

				String thumbnailName = name.replaceAll(" ", "_") + ".png";
				File thumbnailFile = new File(Consts.THUMBNAIL_DIRECTORY, thumbnailName);

				if (thumbnailFile.exists())
					manifest.put(KEY_THUMBNAIL_FILE, "file://" + thumbnailFile.getPath());

				list.add(manifest);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed parsing " + MAIN_MANIFEST_URL, e);
		}
		return list;
	}


	public static final List<HashMap<String, String>> parseMainManifest(Context context, boolean cleanup) {
		List<HashMap<String, String>> list = parseMainManifest();
		return cleanup ? cleanUpManifests(context, list) : list;
	}


	/**
	 * Parses a JSON manifest.
	 * 
	 * @param jsonUrl
	 *            the URL of the manifest.
	 * @return the icons listed in the manifest.
	 */
	public static final List<HashMap<String, String>> parseManifest(String jsonUrl) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		String json = NetworkUtil.readFromUrl(jsonUrl);
		if (json == null) {
			Log.i(TAG, "Failed reading " + jsonUrl);
			return list;
		}

		try {
			JSONObject rootObj = new JSONObject(json);
			String pname = rootObj.getString("package_name");
			JSONArray icons = rootObj.getJSONArray("icons");
			for (int i = 0; i < icons.length(); i++) {
				JSONObject obj = icons.getJSONObject(i);
				HashMap<String, String> icon = new HashMap<String, String>();

				icon.put(KEY_NAME, obj.getString("name"));
				icon.put(KEY_ICON_URL, obj.getString("icon"));
				icon.put(KEY_ICON_PACKAGE_URL, obj.getString("url").replaceFirst("^http:", "https:"));
				icon.put(KEY_DESC, obj.optString("desc"));
				icon.put(KEY_BATTERY_INCREMENT, obj.optString("increment"));
				icon.put(KEY_BATTERY_ICONS, obj.optString("icon_increments"));
				icon.put(KEY_BATTERY_CHARGE_ICONS, obj.optString("charge_increments"));
				icon.put(KEY_PACKAGE_NAME, pname);

				list.add(icon);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed parsing " + jsonUrl, e);
		}

		return list;
	}
}
