/*
 * Runs the icon changer and theme manager on a phone whose SystemUI and framework APKs are zip
 * files on disk. Installs are checked by comparing one image entry in the phone's APK with the
 * same entry in the pack, theme or backup zip. freshPhone copies both APKs back from the device
 * files and empties the backup folder before every test, so each test starts from the shipped
 * files. Packs and themes come from files under stubs/server. entry reads one zip entry's bytes,
 * and edit finds the text box inside a dialog.
 */
package com.valdaza.apps.icon.changer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valdaza.apps.icon.changer.activities.StatusbarIconPrefs;
import com.valdaza.apps.icon.changer.activities.ThemeBackupActivity;
import com.valdaza.apps.icon.changer.receivers.BootReceiver;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartIconChanger;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartThemeManager;
import com.valdaza.run.Host;
import com.valdaza.run.PhoneApps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics lets real bitmaps be decoded and compared, which the wallpaper tests need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconChangerTest {

	private static final String APK = "/system/app/SystemUI.apk";
	private static final String FRAMEWORK = "/system/framework/framework-res.apk";
	/**
	 * The battery icon entry. Packs hold it under a folder named for the target APK, SystemUI/
	 * plus this path, and backups hold it under the package name.
	 */
	private static final String ICON = "res/drawable-mdpi/stat_sys_battery_100.png";
	private static final String PACKS = "stubs/server/downloads.example/icon-changer/packs/";
	/**
	 * Backups are zips; the list labels each one by its file name without .zip.
	 */
	private static final File BACKUPS = new File("/sdcard/romtoolbox/icon-changer-backups");
	private static final File DOWNLOADED = new File("/sdcard/romtoolbox/status_bar/blue_battery.zip");

	/** The phone's SystemUI as shipped, no backups. */
	@Before
	public void freshPhone() throws Exception {
		for (String apk : new String[] { APK, FRAMEWORK })
			Files.copy(Paths.get("stubs/device/fs" + apk), Paths.get(apk), StandardCopyOption.REPLACE_EXISTING);
		DOWNLOADED.delete();
		File[] old = BACKUPS.listFiles();
		// listFiles gives null while the folder does not exist yet, and the loop checks for that.
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * getEntry gives null for a missing name, and getInputStream then throws, so a missing entry
	 * fails the test instead of comparing empty bytes.
	 */
	private static byte[] entry(String zip, String name) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			return z.getInputStream(z.getEntry(name)).readAllBytes();
		}
	}

	/**
	 * Depth-first search through the view tree for the first EditText; returns null when there is
	 * none.
	 */
	private static EditText edit(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	/**
	 * Opens the icon changer, accepts the terms and opens the Battery category, which is where
	 * most tests begin.
	 */
	private static Host battery() throws Exception {
		return Host.start(StartIconChanger.class).step("tap:Accept").step("tap:Battery");
	}

	@Test
	public void categoriesAfterTheTermsThenPacksFilteredByBatteryIncrement() throws Exception {
		Host h = Host.start(StartIconChanger.class);
		assertTrue(h.screen().contains("Use at your own risk."));
		h.step("tap:Accept");
		assertTrue(h.screen().contains("Battery") && h.screen().contains("Download"));
		h.step("tap:Battery");
		assertTrue(h.screen().contains("Green Battery") && h.screen().contains("Blue Battery"));
		// The filter is picked from a dialog and applied with Ok.
		h.step("menu:Filter").step("tap:1% increments").step("tap:Ok");
		assertTrue(h.screen().contains("Green Battery"));
		assertFalse(h.screen().contains("Blue Battery"));
	}

	@Test
	public void declinedTermsCloseTheScreen() throws Exception {
		Host h = Host.start(StartIconChanger.class).step("tap:Decline");
		// Declining must end the screen: either nothing is on top any more, or the top activity is
		// finishing.
		assertTrue(h.top() == null || h.top().isFinishing());
	}

	@Test
	public void installRebuildsSystemUiWithThePackIconThenOffersAReboot() throws Exception {
		// Install only swaps the icon into SystemUI without a backup; the two-second wait gives
		// the rebuild time to finish.
		Host h = battery().step("tap:Green Battery").step("menu:INSTALL").step("tap:Install only").step("wait:2");
		assertArrayEquals(entry(PACKS + "green_battery.zip", "SystemUI/" + ICON), entry(APK, ICON));
		assertTrue(h.screen().contains("Reboot now for the changes to take effect?"));
	}

	@Test
	public void aFrameworkPackRebuildsTheFrameworkApkAndItsBackupRestoresIt() throws Exception {
		PhoneApps.install();
		String icon = "res/drawable-mdpi/stat_sys_download_anim0.png";
		// The framework's icon as shipped, read before the install so it can be compared after the
		// restore.
		byte[] original = entry(FRAMEWORK, icon);
		Host h = Host.start(StartIconChanger.class).step("tap:Accept").step("tap:Download").step("tap:Red Download")
				.step("menu:INSTALL").step("tap:Backup and install").step("tap:OK").step("wait:2").step("tap:Cancel");
		assertArrayEquals(entry(PACKS + "red_download.zip", "framework-res/" + icon), entry(FRAMEWORK, icon));
		// The backup's folder is the framework's package name, "android".
		h.step("menu:Backups").step("tap:" + BACKUPS.list()[0].replace(".zip", "")).step("tap:Restore")
				.step("menu:INSTALL").step("tap:Install only").step("wait:2");
		// Installing the backup with Install only puts the shipped bytes back.
		assertArrayEquals(original, entry(FRAMEWORK, icon));
	}

	@Test
	public void aZipPickedFromStorageInstallsAndItsBackupJoinsTheEmptyBackupsPage() throws Exception {
		// Pick theme browses storage: the folder Cool, then Blue.zip.
		Host h = Host.start(StartThemeManager.class).step("tap:Accept").step("menu:Pick theme").step("tap:Cool")
				.step("tap:Blue.zip").step("menu:INSTALL").step("tap:Backup and install").step("tap:Ok").step("wait:2")
				.step("tap:Cancel");
		assertArrayEquals(entry("/sdcard/AndroidThemes/Blue.zip", "SystemUI/" + ICON), entry(APK, ICON));
		// The new backup shows on the backups page by its name, and the empty-page text is gone.
		assertTrue(h.screen().contains(BACKUPS.list()[0].replace(".zip", "")));
		assertFalse(h.screen().contains("No backups"));
	}

	@Test
	public void favouritesAreKeptForTheNextVisit() throws Exception {
		// The two back steps leave the screen, so the favourite has to last until a fresh start.
		battery().step("longtap:Green Battery").step("tap:Favorite").step("back").step("back");
		// Battery is tapped straight away on this second visit, so the terms accepted earlier are
		// remembered.
		Host h = Host.start(StartIconChanger.class).step("tap:Battery").step("menu:Favorites");
		assertTrue(h.screen().contains("Green Battery"));
		assertFalse(h.screen().contains("Blue Battery"));
	}

	@Test
	public void aDownloadedPackIsOfferedForSharing() throws Exception {
		// Share is looked for on the second long-tap, after the download has been written to
		// DOWNLOADED.
		Host h = battery().step("longtap:Blue Battery").step("tap:Download").step("wait:2").step("longtap:Blue Battery");
		assertArrayEquals(Files.readAllBytes(Paths.get(PACKS + "blue_battery.zip")), Files.readAllBytes(DOWNLOADED.toPath()));
		assertTrue(h.screen().contains("Share"));
	}

	@Test
	public void theListStyleShowsDescriptions() throws Exception {
		Host h = battery();
		// The default style shows no descriptions.
		assertFalse(h.screen().contains("Green, 10% steps"));
		assertTrue(h.step("menu:List style").step("tap:List view").screen().contains("Green, 10% steps"));
	}

	@Test
	public void backupKeepsTheOriginalIconAndTheBackupListRestoresIt() throws Exception {
		PhoneApps.install();
		byte[] original = entry(APK, ICON);
		Host h = battery().step("tap:Green Battery").step("menu:INSTALL").step("tap:Backup and install").step("tap:OK")
				.step("wait:2").step("tap:Cancel");
		File[] zips = BACKUPS.listFiles();
		// Exactly one zip, because freshPhone emptied the folder, so it is the backup just made.
		assertEquals(1, zips.length);
		assertArrayEquals(original, entry(zips[0].getPath(), "com.android.systemui/" + ICON));

		// The list labels a backup by its file name without .zip.
		String name = zips[0].getName().replace(".zip", "");
		h.step("menu:Backups").step("tap:" + name).step("tap:Restore")
				.step("menu:INSTALL").step("tap:Install only").step("wait:2");
		assertArrayEquals(original, entry(APK, ICON));
		assertTrue(h.screen().contains("Reboot now for the changes to take effect?"));
	}

	@Test
	public void backupsCanBeRenamedAndDeleted() throws Exception {
		BACKUPS.mkdirs();
		// A pack zip is copied in as a ready-made backup named old.
		Files.copy(Paths.get(PACKS + "blue_battery.zip"), Paths.get(BACKUPS + "/old.zip"));
		Host h = Host.start(ThemeBackupActivity.class).step("tap:old").step("tap:Rename");
		// The rename dialog's text box is found by walking its decor view, then Ok renames old.zip
		// to older.zip.
		edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("older");
		h.step("tap:Ok");
		assertTrue(new File(BACKUPS, "older.zip").exists());
		h.step("tap:older").step("tap:Delete");
		assertFalse(new File(BACKUPS, "older.zip").exists());
		assertFalse(h.screen().contains("older"));
	}

	@Test
	public void themeManagerListsTheDevicesThemesShowsDetailsAndInstalls() throws Exception {
		PhoneApps.install();
		// Sea Themes is a category in the theme manager's listing, and Ocean is one of its themes.
		Host h = Host.start(StartThemeManager.class).step("tap:Accept").step("tap:Theme Manager").step("tap:Sea Themes");
		assertTrue(h.screen().contains("Teal status bar icons"));
		h.step("tap:Ocean");
		assertTrue(h.screen().contains("Sea Dev") && h.screen().contains("mdpi"));
		h.step("menu:INSTALL").step("menu:INSTALL").step("tap:Install only").step("wait:2");
		// One theme zip carries icons for both APKs, under SystemUI/ and framework-res/, and both
		// must land.
		String zip = "stubs/server/manifests.example/theme-manager/ocean/ocean.zip", adb = "res/drawable-mdpi/stat_sys_adb.png";
		assertArrayEquals(entry(zip, "SystemUI/" + ICON), entry(APK, ICON));
		assertArrayEquals(entry(zip, "framework-res/" + adb), entry(FRAMEWORK, adb));
	}

	@Test
	public void settingSwitchesTheBootReceiverWhichRestoresTheWallpaperSavedByAnInstall() throws Exception {
		PackageManager pm = app().getPackageManager();
		ComponentName receiver = new ComponentName(app(), BootReceiver.class);
		Host.start(StatusbarIconPrefs.class).step("tap:Restore wallpaper").step("back");
		// The setting switches BootReceiver on through the package manager, as checked right after
		// leaving the settings.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

		WallpaperManager wm = WallpaperManager.getInstance(app());
		// This wallpaper is in place before the install, and it is the one the boot must bring
		// back.
		wm.setBitmap(BitmapFactory.decodeFile(PACKS + "battery.png"));
		Host h = battery().step("tap:Green Battery").step("menu:INSTALL").step("tap:Install only").step("wait:2");
		// The wallpaper is changed after the install, so a restored wallpaper differs from the
		// current one.
		wm.setBitmap(BitmapFactory.decodeFile(PACKS + "green_battery.png"));
		h.step("boot");
		assertTrue(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).sameAs(BitmapFactory.decodeFile(PACKS + "battery.png")));
		// After restoring, the flag must be cleared; the default of true makes a missing key fail
		// as well.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("ic_restore_wallpaper_setting_needed", true));
	}

	@Test
	public void noWallpaperIsRestoredWithoutTheSetting() throws Exception {
		// The saved wallpaper file and the flag are in place, but the Restore wallpaper setting
		// was never switched on, so onReceive must set no wallpaper.
		Files.copy(Paths.get(PACKS + "battery.png"), new File(app().getFilesDir(), "wallpaper.jpg").toPath());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("ic_restore_wallpaper_setting_needed", true).commit();
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}
}
