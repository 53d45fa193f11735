/*
 * Checks remote manifests for newer ROM and recovery builds for this device and turns the results
 * into status-bar notifications. check runs the recovery comparison and then getRomUpdate on a
 * background thread, and reports through an OnUpdateFoundListener; the ROM result and the final
 * onFinished call are posted to the shared static mHandler, in that order. getRomUpdate matches
 * the ro.rommanager.developerid property against the master manifest and compares the parsed
 * ro.modversion with each supported build via compareVersions. Stored preferences decide which
 * recovery counts as already seen, whether the promotional notification runs, and whether ROM
 * notifications play a sound or vibrate.
 */
package com.valdaza.apps.rom.installer.updates;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valdaza.apps.rom.installer.activities.RecoveryListActivity;
import com.valdaza.apps.rom.installer.activities.RomDetailsActivity;
import com.valdaza.apps.rom.installer.manifests.parser.RomParser;
import com.valdaza.apps.rom.installer.manifests.types.RomInfo;
import com.valdaza.apps.rom.installer.manifests.types.RomManifest;
import com.valdaza.apps.rom.installer.manifests.types.RomManifestInfo;
import com.valdaza.apps.rom.installer.recovery.RecoveryParser;
import com.valdaza.apps.rom.installer.recovery.RecoveryParser.Recovery;
import com.valdaza.apps.rom.installer.util.RomPrefs;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.apps.util.main.Util;
import com.jrummyapps.rominstaller.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class UpdateChecker {

	private static final String TAG = "UpdateChecker";
	/**
	 * Created when the class initializes, so it is bound to the looper of that thread; callbacks
	 * posted here run there, not on the checker's worker thread.
	 */
	private static final Handler mHandler = new Handler();

	public static final String GAPPS_PROP = "/system/etc/g.prop";

	public static final String RO_MODVERSION = "ro.modversion";
	public static final String RO_ADDON_VERSION = "ro.addon.version";
	public static final String RO_ADDON_PLATFORM = "ro.addon.platform";
	public static final String RO_ROMMANAGER_DEVELOPERID = "ro.rommanager.developerid";

	/**
	 * A fixed id, so a newer ROM notification replaces the earlier one instead of stacking.
	 */
	private static final int NOTIFICATION_ROM_UPDATE = 654847;

	private RomPrefs mRomPrefs;
	private Context mContext;

	public static interface OnUpdateFoundListener {
		public void onRomUpdateFound(RomManifestInfo info);

		public void onRecoveryUpdateFound(Recovery info);

		public void onFinished(UpdateInfo updateInfo);
	}

	/**
	 * Only a found ROM update makes hasUpdateAvailable true; recovery results are not carried
	 * here.
	 */
	public static final class UpdateInfo {
		public RomManifestInfo romManifestInfo;

		public boolean hasUpdateAvailable() {
			return romManifestInfo != null;
		}
	}

	public static final class SystemProperty {
		public String key, value;

		public SystemProperty(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public UpdateChecker(Context context) {
		mRomPrefs = new RomPrefs(context);
		mContext = context;
	}

	/**
	 * Returns at once: the network work runs on a new thread, and the listener hears results
	 * through the callbacks below.
	 */
	public void check(final OnUpdateFoundListener listener) {
		if (mRomPrefs.getBoolean("show_notification_ads_for_rom_installer", false)) {
			showNotificationAd(mContext);
		}
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// Check for recovery updates
					String buildDevice = mRomPrefs.getBuildDevice();
					int lastNumberOfRecoveries = mRomPrefs.getInt("number_of_recoveries", 0);
					List<Recovery> recoveries = RecoveryParser.readManifest(buildDevice);
					int currentNumberOfRecoveries = recoveries.size();
					boolean hasNewRecoveries = false;
					// A stored count of zero reports nothing, so the first check never flags new
					// recoveries: stored 3 with 5 now sets the flag, stored 0 with 5 does not.
					if (lastNumberOfRecoveries > 0 && currentNumberOfRecoveries > lastNumberOfRecoveries)
						hasNewRecoveries = true;
					String currentRecoveryKey = mRomPrefs.getCurrentRecovery();
					if (currentRecoveryKey == null)
						currentRecoveryKey = "cwr";
					Recovery latestRecovery = null;
					for (Recovery info : recoveries) {
						if (info.getRecoveryKey().equals(currentRecoveryKey)) {
							latestRecovery = info;
							break;
						}
					}
					String currentRecoveryDisplayName = latestRecovery != null ? latestRecovery.displayName : "";
					// With no stored name the default is the current recovery's own name, so
					// nothing is reported; a stored name that differs from the manifest's reports
					// that recovery.
					String displayName = mRomPrefs.getString("latest_recovery_info", currentRecoveryDisplayName);
					if (latestRecovery != null && !TextUtils.equals(displayName, latestRecovery.displayName)) {
						// Called directly on this worker thread, unlike the ROM callbacks, which
						// are posted to mHandler.
						listener.onRecoveryUpdateFound(latestRecovery);
					} else if (hasNewRecoveries) {
						// A null argument tells the listener only that the number of recoveries
						// grew.
						listener.onRecoveryUpdateFound(null);
					}
				} catch (JSONException e) {
				} catch (Exception e) {
					Log.e(TAG, "Failed checking latest recovery", e);
				}

				Log.i(TAG, "Checking for ROM updates...");
				final RomManifestInfo romManifestInfo = getRomUpdate();
				if (romManifestInfo != null) {
					mHandler.post(new Runnable() {
						public void run() {
							listener.onRomUpdateFound(romManifestInfo);
						}
					});
				}

				Log.i(TAG, "Checking for gapps updates...");

				final UpdateInfo updateInfo = new UpdateInfo();
				updateInfo.romManifestInfo = romManifestInfo;
				// Always posted, even with no ROM update; it goes to the same handler after any
				// onRomUpdateFound post, so the listener sees the result first.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onFinished(updateInfo);
					}
				});
			};
		}.start();
	}

	/**
	 * Returns null when the developer id property is unset, no manifest entry matches it, the ROM
	 * manifest lists no ROMs, no build is newer, or any step throws.
	 */
	public RomManifestInfo getRomUpdate() {
		String developerId = RootCommands.getprop(RO_ROMMANAGER_DEVELOPERID, null);
		if (developerId == null)
			return null;
		String buildDevice = mRomPrefs.getBuildDevice();
		try {
			RomManifestInfo romInfo = null;
			for (RomManifestInfo info : RomParser
					.getMasterRomManifest("http://updates.example/android/ROM/manifests/master_rom_manifest.js")
					.getSupportedRoms(buildDevice)) {
				// Picks the first supported master-manifest entry whose id equals the device's
				// developer id.
				if (info.id.equals(developerId)) {
					romInfo = info;
					break;
				}
			}
			if (romInfo == null)
				return null;
			RomManifest manifest = RomParser.getRomManifest(romInfo.manifestUrl);
			String modVersion = RootCommands.getprop(RO_MODVERSION, null);
			if (manifest.roms == null)
				return null;
			if (!manifest.getSupportedRoms(buildDevice).isEmpty()) {
				String localVersion = parseModVersion(modVersion);
				for (RomInfo rom : manifest.getSupportedRoms(buildDevice)) {
					String sourceVersion = rom.getParsedModVersion();
					// Returns the master-manifest entry, not the build, as soon as any build is
					// newer; a null local version or a non-numeric part throws and the catch below
					// turns that into null.
					if (compareVersions(sourceVersion, localVersion))
						return romInfo;
				}
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * A synchronous form of the ROM check, so it must not run on a thread that may not do network
	 * work.
	 */
	public UpdateInfo getUpdateInfo() {
		UpdateInfo updateInfo = new UpdateInfo();
		updateInfo.romManifestInfo = getRomUpdate();
		return updateInfo;
	}

	public void notifyRomUpdate(RomManifestInfo info) {
		if (info == null)
			return;

		Intent notificationIntent = new Intent(mContext, RomDetailsActivity.class);
		notificationIntent.putExtra(RomDetailsActivity.EXTRA_ROM_MANIFEST_INFO, info);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

		Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.ic_stat_liberty)
				.setContentTitle(mContext.getString(R.string.notif_rom_update_available))
				.setContentText(mContext.getString(R.string.notif_update_for_rom, info.name))
				.getNotification();
		// Auto-cancel removes the notification once the user taps it and opens the details screen
		// with this manifest entry.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentIntent = contentIntent;
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(NOTIFICATION_ROM_UPDATE, notification);

		playSoundAndVibrate(new RomPrefs(mContext));
	}

	/**
	 * Keeps the leading digits and dots before the first hyphen: "7.1.2-nightly-x" becomes
	 * "7.1.2". A string with no such run before a hyphen comes back unchanged, and null or empty
	 * gives null.
	 */
	public static String parseModVersion(String modVersion) {
		if (modVersion == null || modVersion.equals(""))
			return null;
		return modVersion.replaceAll("([0-9.]+?)-.+", "$1");
	}

	/**
	 * Hyphens count as dots, the shorter list is padded with trailing "0" parts, and the parts are
	 * joined into one integer: "4.2.1" and "4.2" give 421 and 420, so true. A null argument or a
	 * non-digit part throws.
	 */
	public static boolean compareVersions(String sourceVersion, String localVersion) throws NumberFormatException {
		sourceVersion = sourceVersion.replaceAll("-", "\\.");
		localVersion = localVersion.replaceAll("-", "\\.");
		String[] v1 = sourceVersion.split("\\.");
		String[] v2 = localVersion.split("\\.");

		List<String> list1 = new ArrayList<String>();
		List<String> list2 = new ArrayList<String>();
		list1.addAll(Arrays.asList(v1));
		list2.addAll(Arrays.asList(v2));

		if (list1.size() > list2.size()) {
			int difference = list1.size() - list2.size();
			for (int i = 0; i < difference; i++) {
				list2.add("0");
			}
		} else {
			int difference = list2.size() - list1.size();
			for (int i = 0; i < difference; i++) {
				list1.add("0");
			}
		}

		String num1 = "";
		for (String s1 : list1) {
			num1 += s1;
		}
		String num2 = "";
		for (String s2 : list2) {
			num2 += s2;
		}

		Integer source = Integer.valueOf(num1);
		Integer local = Integer.valueOf(num2);
		return (source > local) ? true : false;
	}

	/**
	 * A missing file gives an empty list; on an IOException the properties read before the failure
	 * are still returned.
	 */
	public static List<SystemProperty> getProps(String path) {
		File file = new File(path);
		List<SystemProperty> props = new ArrayList<SystemProperty>();
		if (!file.exists())
			return props;

		// If we can't read the file, fix permissions
		if (!file.canRead()) {
			Log.i(TAG, "Fixing permissions on " + path);
			// The remount to read-write surrounds the chmod because the file's partition may be
			// mounted read-only; it is set back to read-only afterwards.
			Remounter.remount(path, "rw");
			RootCommands.chmod(path, "0644");
			Remounter.remount(path, "ro");
		}

		BufferedReader br = null;
		String line;
		try {
			br = new BufferedReader(new FileReader(file));
			while ((line = br.readLine()) != null) {
				if (line.length() == 0 || line.trim().startsWith("#"))
					continue;
				if (line.contains("=")) {
					String sign = "=";
					// Uses " = " as the separator when the line has it, so keys and values lose
					// the spaces around it.
					if (line.contains(" = "))
						sign = " = ";
					String[] split = line.split(sign);
					// A line such as "key=" splits into one part and is skipped.
					if (split.length < 2)
						continue;
					int index = line.indexOf(sign);
					// The value is everything after the first separator: "a=b=c" gives key "a" and
					// value "b=c".
					String value = line.substring(index + sign.length());
					SystemProperty sp = new SystemProperty(split[0], value);
					props.add(sp);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed reading " + path, e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e) {}
		}

		return props;
	}

	/**
	 * A null recovery gives a generic title; FLAG_CANCEL_CURRENT replaces any earlier pending
	 * intent for the recovery list.
	 */
	public static void notifyRecoveryUpdate(Context context, Recovery recovery) {
		Intent recoveryListIntent = new Intent(context, RecoveryListActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, recoveryListIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notif = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setTicker("Recovery Update")
				.setContentText("There is an update to your recovery")
				.setContentTitle(recovery == null ? "New Recoveries Available" : recovery.displayName)
				.setSmallIcon(R.drawable.ic_stat_liberty)
				.setContentIntent(contentIntent).build();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(16841684, notif);
	}

	private void playSoundAndVibrate(RomPrefs prefs) {
		// A sound plays only when a ringtone URI is stored; vibration defaults to on and lasts 300
		// ms.
		String data = prefs.getString("rom_update_sound", null);
		if (data != null) {
			try {
				Ringtone r = RingtoneManager.getRingtone(mContext, Uri.parse(data));
				if (r != null)
					r.play();
			} catch (Exception e) { }
		}
		if (prefs.getBoolean("vibrate_rom_updates", true)) {
			Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(300);
		}
	}

	/**
	 * The Handler is made on the caller's thread, so the notification is built there after the
	 * download finishes on the worker thread; every failure is silently dropped.
	 */
	public static void showNotificationAd(final Context context) {
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					final RomPrefs prefs = new RomPrefs(context);
					String url = "http://updates.example/android/ROM/manifests/notif_ad/ad.js";
					String source = NetworkUtil.readFromUrl(url);
					JSONObject object = new JSONObject(source);
					final int id = object.getInt("id");
					boolean enabled = object.getBoolean("enabled");
					int lastId = new RomPrefs(context).getInt("rom_installer_notif_ad_id", -1);
					// Each ad id is shown at most once: an id equal to the stored one, or a
					// disabled ad, ends the thread.
					if (lastId == id || !enabled) {
						return;
					}
					String imageUrl = object.getString("large_icon");
					final Bitmap largeIcon = Util.getBitmapFromURL(imageUrl);
					final String title = object.getString("content_title");
					final String content = object.getString("context_info");
					final String adUrl = object.getString("url");
					final String packageName = object.getString("package_name");
					final String className = object.getString("class_name");
					// The id is stored before posting, so a failure while building the
					// notification does not cause a second attempt.
					prefs.setInt("rom_installer_notif_ad_id", id);
					handler.post(new Runnable() {
						public void run() {
							PendingIntent contentIntent = null;
							// Opens the ad URL by default; when the named package is installed,
							// the intent is switched to launch its given class, and a
							// NameNotFoundException keeps the URL intent.
							Intent defaultIntent = new Intent("android.intent.action.VIEW", Uri.parse(adUrl));
							try {
								PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
								if (info != null) {
									defaultIntent.setAction("android.intent.action.MAIN");
									defaultIntent.setClassName(packageName, className);
								} else {
									Intent marketIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
									if (marketIntent != null)
										defaultIntent = marketIntent;
								}
							} catch (PackageManager.NameNotFoundException ignore) {
								
							}
							contentIntent = PendingIntent.getActivity(context, 0, defaultIntent, 0);
							// Posted under a random id below 5000, so it rarely replaces another
							// notification.
							Notification notification = new NotificationCompat.Builder(context)
									.setLargeIcon(largeIcon)
									.setSmallIcon(R.drawable.ic_stat_liberty)
									.setContentTitle(title)
									.setContentText(content)
									.setContentIntent(contentIntent)
									.setAutoCancel(true)
									.build();
							((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
									.notify(new Random().nextInt(5000), notification);
						};
					});
				} catch (Exception e) { }
			};
		}.start();
	}
}
