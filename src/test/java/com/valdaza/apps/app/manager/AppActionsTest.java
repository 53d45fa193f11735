/*
 * Robolectric tests for the app actions dialog and the import of phone data, reusing
 * AppManagerTest's setUp, install, log and slider helpers. Each case installs Alpha, Beta and
 * Gamma, then opens StartAppManager through Host. It checks the commands appended to the device
 * log, the files left behind, the intents sent outside the app, or the content resolver inserts.
 * Cases that change an APK work on a copy made by copy, so the shared stub APKs stay as they are.
 */
package com.valdaza.apps.app.manager;

import static com.valdaza.apps.app.manager.AppManagerTest.app;
import static com.valdaza.apps.app.manager.AppManagerTest.install;
import static com.valdaza.apps.app.manager.AppManagerTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.UserDictionary;

import com.valdaza.liberty.toolboxprp.launcher.activities.StartAppManager;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The app actions that AppManagerTest leaves out, from the app's actions dialog, on apps whose
 * APKs are copies (the actions change them); and the import of an XML backup of phone data.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {

	/**
	 * Creates missing parent folders and overwrites an existing target, then returns the target
	 * path so it can go straight into install.
	 */
	static String copy(String apk, String to) throws Exception {
		new File(to).getParentFile().mkdirs();
		Files.copy(new File(apk).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return to;
	}

	@Before
	public void setUp() {
		// Runs the other class's @Before, which sets the first-run prefs and installs the three
		// apps.
		new AppManagerTest().setUp();
	}

	@Test
	public void freezesThenDefrosts() throws Exception {
		Host h = Host.start(StartAppManager.class);
		String before = Host.deviceLog();
		h.step("tap:Alpha").step("tap:Freeze");
		// log(h, before, text) keeps stepping for up to 5 s until the text shows up, because root
		// commands finish later than the tap.
		assertTrue(log(h, before, "disable").endsWith("pm disable com.example.alpha\n"));
		// the phone's package manager disables the app and tells the apps so
		app().getPackageManager().setApplicationEnabledSetting("com.example.alpha",
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.alpha")));
		before = Host.deviceLog();
		// The short wait lets the package-changed broadcast be handled before Alpha's actions open
		// again, so Defrost is offered.
		h.step("wait:0.1").step("tap:Alpha").step("tap:Defrost");
		assertTrue(log(h, before, "enable").endsWith("pm enable com.example.alpha\n"));
	}

	@Test
	public void wipesCacheZipalignsAndShares() throws Exception {
		String apk = copy("/data/app/com.example.alpha-1.apk", "/data/app/com.example.eta-1.apk");
		install("com.example.eta", "Eta", apk, 1, false);
		File cache = new File("/data/data/com.example.eta/cache/c.tmp");
		cache.getParentFile().mkdirs();
		cache.createNewFile();
		Host h = Host.start(StartAppManager.class).step("tap:Eta").step("tap:Wipe cache");
		// Polls at most 50 times, 0.1 s apart, stopping as soon as the file is gone; the whole
		// cache folder must then be gone.
		for (int i = 0; i < 50 && cache.exists(); i++) h.step("wait:0.1");
		assertFalse(cache.getParentFile().exists());
		h.step("tap:Eta").step("tap:Zipalign").step("wait:2");
		// Runs zipalign's check mode with 4-byte alignment on the APK; exit code 0 means it is
		// aligned.
		assertEquals(0, new ProcessBuilder("zipalign", "-c", "4", apk).start().waitFor());
		// The first intent sent outside the app carries the actual share intent in EXTRA_INTENT.
		Intent share = h.step("tap:Eta").step("tap:Share").outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Eta: https://play.google.com/store/apps/details?id=com.example.eta",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void importsAnXmlBackupOfPhoneData() throws Exception {
		File words = new File("/sdcard/App_Manager/Phone_Data/userdictionary_export.xml");
		words.getParentFile().mkdirs();
		// The entry has both _id and word, but only word is expected to reach the insert.
		Files.write(words.toPath(), "<backup type=\"userdictionary\"><entry _id=\"7\" word=\"rooted\" /></backup>".getBytes());
		AppManagerTest.slider(Host.start(StartAppManager.class), "Restore important data").step("tap:Restore").step("wait:1");
		// Deleted right after the restore so the file does not reach other cases.
		words.delete();
		String inserted = "";
		for (ShadowContentResolver.InsertStatement insert : shadowOf(app().getContentResolver()).getInsertStatements()) {
			// Joins the values of every insert into the user dictionary; the exact match below
			// means there was one insert, with only the word.
			if (insert.getUri().equals(UserDictionary.Words.CONTENT_URI)) inserted += insert.getContentValues();
		}
		assertEquals("word=rooted", inserted);
	}

	@Test
	public void movesToThePhoneAndConvertsToAUserApp() throws Exception {
		install("com.example.theta", "Theta", copy("/data/app/com.example.beta-1.apk", "/data/app-asec/theta.apk"), 1, false);
		// Setting this flag makes Theta look installed on external storage.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.example.theta").applicationInfo.flags |=
				ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		install("com.example.iota", "Iota", copy("/system/app/Gamma.apk", "/system/app/Iota.apk"), 1, true);
		String before = Host.deviceLog();
		Host h = Host.start(StartAppManager.class).step("tap:Theta").step("tap:Move to phone");
		String moved = log(h, before, "-f -r");
		// Moving must uninstall while keeping data (-k), then reinstall from a tmp.apk copy with
		// -f, in that order.
		assertTrue(moved, moved.matches("(?s)pm uninstall -k com.example.theta\npm install -i com.android.vending -f -r \\S*tmp.apk\n"));
		before = Host.deviceLog();
		h.step("tap:Iota").step("tap:Convert to a user app");
		assertTrue(log(h, before, "install").matches("(?s)pm install -i com.android.vending -r \\S*tmp.apk\n"));
		// Converting a system app must also remove its APK from /system/app.
		assertFalse(new File("/system/app/Iota.apk").exists());
		String history = AppManagerTest.slider(h, "Actions history").step("wait:1").screen();
		assertTrue(history, history.contains("Convert To User App\nCompleted") && history.contains("Move To Phone\nCompleted"));
	}

}
