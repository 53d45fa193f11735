/*
 * Robolectric tests for the App Manager, plus the static helpers that AppActionsTest imports.
 * setUp marks first-run prefs as seen and registers three fake packages with the shadow package
 * manager. Each case then drives StartAppManager or another screen through Host and checks the app
 * list, the device log, files under BACKUPS, alarms, toasts or outgoing intents. Root commands
 * answer late, so the log and exists helpers poll in 0.1 s steps, up to 50 times, before a case
 * asserts. Cases that delete a stub backup copy it back from stubs/device/fs at the end.
 */
package com.valdaza.apps.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.jrummyapps.appmanager.R;
import com.valdaza.apps.app.manager.activities.AppInfoActivity;
import com.valdaza.apps.app.manager.cloud.dropbox.DropboxBackupUtil;
import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.fragments.AppManagerTab;
import com.valdaza.apps.app.manager.receivers.PackageReceiver;
import com.valdaza.apps.app.manager.schedules.ScheduleActivity;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartAppManager;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The App Manager's jobs, on three installed apps (user apps Alpha and Beta, system app Gamma)
 * and the APKs, backups and data of stubs/device/fs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

	/**
	 * Root of the backup tree: APKs go under user_apps/ and data archives under app_data/.
	 */
	static final String BACKUPS = "/sdcard/App_Manager/App_Backups/";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * versionName comes from versionCode, so 3 gives "3.0"; system sets FLAG_SYSTEM; each package
	 * gets one activity named MainActivity.
	 */
	static void install(String pkg, String label, String apk, int versionCode, boolean system) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.versionName = versionCode + ".0";
		pi.requestedPermissions = new String[] { "android.permission.INTERNET" };
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk;
		pi.applicationInfo.dataDir = "/data/data/" + pkg;
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		ActivityInfo main = new ActivityInfo();
		main.name = pkg + ".MainActivity";
		main.packageName = pkg;
		main.applicationInfo = pi.applicationInfo;
		pi.activities = new ActivityInfo[] { main };
		shadowOf(app().getPackageManager()).installPackage(pi);
	}

	/**
	 * Returns only what was appended after the snapshot, by cutting the current log at the
	 * snapshot's length.
	 */
	static String log(String before) throws Exception {
		return Host.deviceLog().substring(before.length());
	}

	/** The phone's log since before, once it has text or after 5 s: root shells answer in their own time */
	static String log(Host h, String before, String text) throws Exception {
		// Returns even if the text never appears, so the caller's assertion can print the whole
		// log.
		for (int i = 0; i < 50 && !log(before).contains(text); i++) h.step("wait:0.1");
		return log(before);
	}

	/** Whether the file is there, once it is or after 5 s */
	static boolean exists(Host h, String path) throws Exception {
		for (int i = 0; i < 50 && !new File(path).exists(); i++) h.step("wait:0.1");
		return new File(path).exists();
	}

	/** The names the list shows, in its order */
	static String names(Host h, AppList list) {
		// Reads the list's items rather than the screen, so it reflects filters, sorting and
		// queries, and labels each one through the package manager.
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (com.valdaza.apps.app.manager.types.AppInfo app : list.getListItems()) {
			names.add(app.getAppName(app().getPackageManager()));
		}
		return names.toString();
	}

	static Host slider(Host h, String button) throws Exception {
		((SlidingFragmentActivity) h.top()).showMenu();
		return h.step("tap:" + button);
	}

	@Before
	public void setUp() {
		// Marking the first run and the details tutorial as seen keeps their dialogs from covering
		// the taps.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("am_first_time", false)
				.putBoolean("showed_app_details_tutorial", true).commit();
		install("com.example.alpha", "Alpha", "/data/app/com.example.alpha-1.apk", 3, false);
		install("com.example.beta", "Beta", "/data/app/com.example.beta-1.apk", 5, false);
		install("com.example.gamma", "Gamma", "/system/app/Gamma.apk", 1, true);
	}

	@Test
	public void listsFiltersSortsSearchesHidesAndGroupsApps() throws Exception {
		Host h = Host.start(StartAppManager.class);
		AppList list = AppManagerTab.getTheAppList();
		// The screen text starts with the bracketed activity name, then name, version and size for
		// each app in A-Z order.
		assertTrue(h.screen(), h.screen().startsWith("[com.valdaza.apps.app.manager.activities.AppManagerActivity]\n"
				+ "Alpha\n3.0\n1.32 kB\nBeta\n5.0\n1.33 kB\nGamma\n1.0\n"));
		assertEquals("[Gamma]", names(h.step("menu:System apps"), list));
		assertEquals("[Beta, Alpha, Gamma]", names(h.step("menu:All apps").step("menu:Name (Z-A)"), list));
		// The query filters by name text; for example, "ga" keeps only Gamma, and an empty query
		// brings all three back.
		list.query("ga");
		assertEquals("[Gamma]", names(h, list));
		list.query("");
		assertTrue(h.step("menu:Simple list").screen().contains("Beta\n5.0\nAlpha\n3.0\nGamma\n1.0\n"));
		assertTrue(h.step("menu:Simple grid").screen().contains("Beta\nAlpha\nGamma\n"));
		// Hiding Beta removes it from the list while the Z-A sort is dropped back to A-Z below.
		assertEquals("[Alpha, Gamma]", names(h.step("menu:Hide apps").step("tap:Beta").step("tap:Save"), list));
		h.step("menu:Name (A-Z)").step("menu:Multi select").step("tap:Alpha").step("menu:Create app group");
		// The group Mine is built from the multi-select pick of Alpha, so choosing it must show
		// Alpha alone.
		h.step("type:Mine").step("tap:Save").step("menu:App group").step("tap:Mine");
		assertEquals("[Alpha]", names(h, list));
	}

	@Test
	public void showsTheDetailsOfAnAppAndOfAnApkFile() throws Exception {
		String details = Host.start(StartAppManager.class).step("longtap:Alpha").screen();
		assertTrue(details, details.contains("Package: com.example.alpha\nVersion: 3.0 (3)"));
		assertTrue(details.contains("android.permission.INTERNET"));
		// Delta is only an APK file, opened with a VIEW intent on its file URI instead of from the
		// list.
		details = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/Download/Delta.apk")))
				.setClass(app(), AppInfoActivity.class)).screen();
		assertTrue(details, details.contains("Package: com.example.delta\nVersion: 0.9 (2)\nAPK: /sdcard/Download/Delta.apk"));
	}

	@Test
	public void actionsReachThePhoneAndTheHistory() throws Exception {
		// Each pair is a menu label and the command text it must send; for Move to SD card only
		// the prefix is checked, because a path follows.
		String[][] actions = { { "Freeze", "pm disable com.example.alpha" },
				{ "Wipe data", "pm clear com.example.alpha" },
				{ "Link to Google Play", "pm install -i com.android.vending -r /data/app/com.example.alpha-1.apk" },
				{ "Break the Google Play link", "pm install -r /data/app/com.example.alpha-1.apk" },
				{ "Move to SD card", "pm install -i com.android.vending -s -r " },
				{ "Fix permissions", "killall com.example.alpha" },
				{ "Convert to a system app", "pm uninstall -k com.example.alpha" } };
		Host h = Host.start(StartAppManager.class);
		for (String[] action : actions) {
			String before = Host.deviceLog();
			h.step("tap:Alpha").step("tap:" + action[0]);
			assertTrue(action[0] + ": " + log(before), log(h, before, action[1]).contains(action[1]));
		}
		// Convert to a system app must leave the APK in /system/app under the package name.
		assertTrue(exists(h, "/system/app/com.example.alpha.apk"));
		h.step("tap:Alpha").step("tap:Back up app and data");
		assertTrue(exists(h, BACKUPS + "user_apps/com.example.alpha.apk"));
		assertTrue(exists(h, BACKUPS + "app_data/com.example.alpha.tar.gz"));

		String before = Host.deviceLog();
		h.step("menu:Multi select").step("tap:Alpha").step("tap:Beta").step("menu:Uninstall");
		// The wait is for "beta" because Beta's uninstall comes after Alpha's.
		assertTrue(log(before), log(h, before, "beta").contains("pm uninstall com.example.alpha\n"));
		assertTrue(log(before).contains("pm uninstall com.example.beta\n"));
		String history = slider(h, "Actions history").step("wait:1").screen();
		assertTrue(history, history.contains("Uninstall\nCompleted 0 min. ago\n2 apps\nBackup\nCompleted"));
	}

	@Test
	public void backupsAreRestoredDeletedAndSent() throws Exception {
		Host h = Host.start(StartAppManager.class);
		String before = Host.deviceLog();
		// Delta is not installed; it comes from the backup APK kept under BACKUPS.
		h.step("tap:Delta").step("tap:Restore app and data");
		assertTrue(log(before), log(h, before, "delta").contains("pm install -i com.android.vending -r " + BACKUPS
				+ "user_apps/com.example.delta.apk"));
		File data = new File(BACKUPS + "app_data/com.example.delta.tar.gz");
		// An empty data archive makes Send attach both the APK and the archive.
		data.createNewFile();
		Intent send = h.step("tap:Delta").step("tap:Send").outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("[file://" + BACKUPS + "user_apps/com.example.delta.apk, " + Uri.fromFile(data) + "]",
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
		assertFalse(h.step("tap:Delta").step("tap:Delete backup").screen().contains("Delta"));
		// Deleting the backup must remove both the APK and the data archive.
		assertFalse(new File(BACKUPS + "user_apps/com.example.delta.apk").exists() || data.exists());
	}

	@Test
	public void batchAndScheduledBackups() throws Exception {
		Host h = slider(Host.start(StartAppManager.class), "Batch operations");
		String apps = h.step("tap:Backup downloaded apps").screen();
		assertTrue(apps, apps.contains("Alpha") && apps.contains("Beta") && !apps.contains("Gamma"));
		h.step("menu:Start");
		assertTrue(exists(h, BACKUPS + "user_apps/com.example.alpha.apk"));
		assertTrue(exists(h, BACKUPS + "app_data/com.example.beta.tar.gz"));

		h = Host.start(ScheduleActivity.class).step("menu:Add schedule");
		// After Add schedule the screen must hold four schedules.
		assertEquals(4, ((ScheduleActivity) h.top()).mSchedules.size());
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ListView schedules = ((ScheduleActivity) h.top()).getListView();
		// The days label of the schedule at index 2 must read "Sun, Wed, Fri".
		TextView days = schedules.getAdapter().getView(2, null, schedules).findViewById(R.id.daysOfWeek);
		assertEquals("Sun, Wed, Fri", days.getText().toString());
		schedules.getAdapter().getView(3, null, schedules).findViewById(R.id.onoff).performClick();
		h.step("wait:0.1");
		// Switching on the schedule at index 3 must arm exactly one alarm, and after boot there
		// must still be one, not two.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		h.step("boot");
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// The APK backup is deleted so that the alarm run must write it again.
		new File(BACKUPS + "user_apps/com.example.alpha.apk").delete();
		h.step("alarm");
		assertTrue(exists(h, BACKUPS + "user_apps/com.example.alpha.apk"));
		schedules.getAdapter().getView(1, null, schedules).findViewById(R.id.onoff).performClick();
		h.step("wait:0.1");
		// Switching on the schedule at index 1 must bring the total to three alarms.
		assertEquals("one alarm for each day", 3, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void phoneDataApkInstallerAndComponentFreezer() throws Exception {
		Host h = slider(Host.start(StartAppManager.class), "Backup important data");
		h.step("tap:Backup");
		assertTrue(exists(h, BACKUPS + "app_data/wifi.tar.gz"));
		assertTrue(exists(h, "/sdcard/App_Manager/Phone_Data/settings_export.xml"));
		String restore = slider(h, "Restore important data").screen();
		assertTrue(restore, restore.contains("Accounts\n") && restore.contains("Bookmarks\n"));
		File wifi = new File("/data/misc/wifi/wpa_supplicant.conf");
		wifi.delete();
		// The Wi-Fi config is deleted so the restore has to bring it back.
		h.step("tap:Restore").step("wait:1");
		assertTrue(exists(h, wifi.getPath()));
		assertTrue(h.screen(), h.screen().contains("Reboot"));

		String before = Host.deviceLog();
		h = slider(h.step("back"), "APK installer").step("tap:Delta").step("menu:Install");
		// The regex accepts any folder under /sdcard, as long as the file ends in elta.apk and the
		// command is the only line.
		assertTrue(log(before), log(h, before, "elta.apk").matches("(?s)pm install -i com.android.vending -r /sdcard/\\S*elta.apk\n"));

		before = Host.deviceLog();
		h.step("back").step("tap:Alpha").step("tap:Freeze components").step("tap:MainActivity");
		assertTrue(log(before), log(h, before, "MainActivity").contains("pm disable com.example.alpha/com.example.alpha.MainActivity"));
	}

	@Test
	public void cloudButtonsAskToLogIn() throws Exception {
		Host h = Host.start(StartAppManager.class);
		for (String cloud : new String[] { "Dropbox", "Google drive" }) {
			slider(h, cloud);
			// Each cloud entry, when not logged in, must raise the "Log in first" toast.
			assertEquals(cloud, "Log in first", ShadowToast.getTextOfLatestToast());
		}
		slider(h, "Box");
		// Back must close the sliding menu that the Box tap left open.
		assertFalse(((SlidingFragmentActivity) h.step("back").top()).getSlidingMenu().isMenuShowing());
	}


	@Test
	public void anUpdateKeepsTheBackupThatAnUninstallDeletes() throws Exception {
		Host.start(StartAppManager.class);
		// With delete_on_uninstall on, the receiver decides from the intent whether to drop the
		// backup.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("delete_on_uninstall", true).commit();
		File apk = restore(BACKUPS + "user_apps/com.example.delta.apk");
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.example.delta", null));
		// EXTRA_REPLACING set to true marks an update, so the backup must stay.
		new PackageReceiver().onReceive(app(), new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
		assertTrue(apk.exists());
		// The same removal without that extra is a real uninstall, so the backup must go.
		new PackageReceiver().onReceive(app(), removed);
		assertFalse(apk.exists());
		restore(apk.getPath());
	}

	/** Puts back the phone's own copy of a backup that a case deletes. */
	private static File restore(String path) throws Exception {
		// stubs/device/fs mirrors the phone's file tree, so the same path below it holds the
		// original copy.
		Files.copy(Paths.get("stubs/device/fs" + path), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
		return new File(path);
	}

	@Test
	public void aDropboxUploadKeepsTheDataBackupItFound() throws Exception {
		Host.start(StartAppManager.class);
		// The APK backup is removed first, so the upload finds only the data archive and must
		// leave it in place.
		new File(BACKUPS + "user_apps/com.example.beta.apk").delete();
		AppInfo beta = new AppInfo(app().getPackageManager().getPackageInfo("com.example.beta", 0));
		new DropboxBackupUtil(app()).upload(DropboxHelper.getInstance(app()).mApi, beta);
		assertTrue(new File(BACKUPS + "app_data/com.example.beta.tar.gz").exists());
		restore(BACKUPS + "user_apps/com.example.beta.apk");
	}
}
