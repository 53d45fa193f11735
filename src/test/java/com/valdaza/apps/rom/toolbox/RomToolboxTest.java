/*
 * Exercises the toolbox's main screen: the tool list with and without the feature overviews, every
 * tool button and shortcut launcher, the Apps2SD and ADB over Wi-Fi root actions, and the sliding
 * menu's settings, changelog and outward links. Intents sent to other apps are read from h.outside
 * in send order. Root commands are read from Host.deviceLog by the part added after a snapshot.
 * The order of tools and the exact URLs are asserted, so changing a button, label or link means
 * editing these expectations.
 */
package com.valdaza.apps.rom.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.autostart.manager.activities.AutoStartActivity;
import com.valdaza.apps.icon.changer.activities.StatusBarIconsActivity;
import com.valdaza.apps.icon.changer.activities.ThemeManagerActivity;
import com.valdaza.apps.rom.installer.activities.RomInstallerActivity;
import com.valdaza.apps.sdboost.SdBoosterActivity;
import com.valdaza.apps.task.manager.activities.TaskManagerActivity;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.cpu.control.activities.CpuControlActivity;
import com.valdaza.apps.cpu.control.activities.CpuControlPrefs;
import com.valdaza.apps.cpu.control.activities.KernelTweaksActivity;
import com.valdaza.apps.icon.changer.activities.StatusbarIconPrefs;
import com.valdaza.apps.rom.installer.activities.RomInstallerPreferences;
import com.valdaza.apps.rom.toolbox.cross_promo.CrossPromoActivity;
import com.valdaza.apps.task.manager.activities.TaskManagerPrefs;
import com.valdaza.apps.theme.chooser.activities.ThemeListActivity;
import com.valdaza.bootanimations.activities.BootAnimationActivity;
import com.valdaza.bootanimations.activities.BootAnimationPrefs;
import com.valdaza.build.prop.editor.BuildProperties;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.font.manager.activities.FontInstallerActivity;
import com.valdaza.font.manager.activities.FontInstallerPrefs;
import com.valdaza.liberty.toolboxprp.ChangelogActivity;
import com.valdaza.liberty.toolboxprp.MainPreferences;
import com.valdaza.liberty.toolboxprp.R;
import com.valdaza.liberty.toolboxprp.shortcuts.CreateShortcut;
import com.valdaza.run.Host;
import com.valdaza.scripter.activities.ScripterActivity;
import com.valdaza.scripter.activities.ScripterPrefs;

import jackpal.androidterm.Term;
import jackpal.androidterm.TermPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RomToolboxTest {

	/**
	 * The action bar home button's label; tapping it opens the sliding menu.
	 */
	private static final String MENU = "tap:Toolbox, Navigate up";

	@Test
	public void tabsShowTheirSectionsAndTheSettingHidesTheOverviews() throws Exception {
		Host h = Host.start(RomToolboxActivity.class);
		// With the default setting, each section starts with its overview heading and text before
		// its buttons.
		assertTrue(h.screen(), h.screen().contains("Tools overview\nInstall ROMs, browse and script the system, block ads and manage apps.\n"
				+ "Download and install ROMs, add-ons and recoveries for your phone.\nROM Manager\n"));
		// Turns show_feature_info off, then backs out of settings and the menu; mPrefs is read
		// directly to confirm the stored value.
		h.step(MENU).step("tap:Main settings").step("tap:Show feature info").step("back").step("back");
		assertFalse(RomToolboxActivity.mPrefs.getBoolean("show_feature_info", true));
		// A fresh start reads the setting, so the overviews are gone and only the buttons show, in
		// this order.
		String s = Host.start(RomToolboxActivity.class).screen();
		assertFalse(s, s.contains("Tools overview"));
		assertTrue(s, s.contains("ROM Manager\nRoot Browser\nFile Manager Pro\nScripter\nTerminal\nSafetyNet Checker\nDNS Changer\n"
				+ "Auto Start Manager\nApps2SD\nRebooter\nFile Manager\nCPU Control\nKernel Tweaks\nBuild Prop Editor\n"
				+ "Task Manager\nSD Card Booster\nFont Installer\nBoot Animations\nTheme Manager\nStatus Bar Icons\nTheme Chooser\n"));
	}

	@Test
	public void eachButtonOpensItsTool() throws Exception {
		// Each row holds a button label, the activity it must open and, optionally, a step that
		// dismisses a dialog shown with that tool.
		Object[][] buttons = { { "Root Browser", RootBrowser.class }, { "Scripter", ScripterActivity.class },
				{ "Terminal", Term.class }, { "CPU Control", CpuControlActivity.class },
				{ "Kernel Tweaks", KernelTweaksActivity.class },
				{ "Font Installer", FontInstallerActivity.class }, { "Theme Chooser", ThemeListActivity.class },
				{ "Build Prop Editor", BuildProperties.class, "tap:Close" }, { "Boot Animations", BootAnimationActivity.class, "tap:Ok" },
				{ "ROM Manager", RomInstallerActivity.class }, { "DNS Changer", AdBlockerActivity.class },
				{ "Auto Start Manager", AutoStartActivity.class }, { "Task Manager", TaskManagerActivity.class },
				{ "SD Card Booster", SdBoosterActivity.class }, { "Theme Manager", ThemeManagerActivity.class, "tap:Decline" },
				{ "Status Bar Icons", StatusBarIconsActivity.class, "tap:Decline" } };
		Host h = Host.start(RomToolboxActivity.class);
		// Rebooter shows its choices on the main screen instead of opening an activity, so it is
		// checked on its own.
		String s = h.step("tap:Rebooter").screen();
		assertTrue(s, s.contains("Reboot recovery"));
		h.step("back");
		for (Object[] b : buttons) {
			// The label is the failure message, naming the button whose activity was wrong.
			assertEquals((String) b[0], b[1], h.step("tap:" + b[0]).top().getClass());
			if (b.length > 2) h.step((String) b[2]); // a welcome or terms that Back does not close
			// The cap of six Back steps keeps a tool that never returns from looping forever; the
			// next tap then fails instead.
			for (int i = 0; i < 6 && !(h.top() instanceof RomToolboxActivity); i++) h.step("back"); // folders first
		}
		h.step("tap:File Manager Pro").step("tap:SafetyNet Checker").step("tap:File Manager"); // not installed: their market pages
		// The three market intents are recorded in tap order.
		assertEquals("[market://details?id=fm.clean.pro, market://details?id=com.jrummyapps.safetynetchecker, market://details?id=fm.clean]",
				Arrays.toString(h.outside.stream().map(Intent::getDataString).toArray()));
	}

	@Test
	public void eachLauncherIsOfferedAsAShortcutUnderItsIconAndOpensItsTool() throws Exception {
		CreateShortcut c = (CreateShortcut) Host.start(CreateShortcut.class).top();
		// The shortcut picker offers 17 launchers.
		assertEquals(17, c.getListView().getCount());
		for (int i = 0; i < 17; i++) {
			c.getListView().performItemClick(null, i, 0);
			// Each click sets the activity result, from which the shortcut intent, name and icon
			// resource are read back through the shadow.
			Intent r = shadowOf(c).getResultIntent(), launcher = r.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			String label = r.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), icon = ((Intent.ShortcutIconResource) r
					.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName;
			assertTrue(label + " " + icon, label.equals("Kernel Tweaks") == icon.endsWith("/appicon")); // the one label the code gives no icon
			// Builds the launcher class named in the shortcut intent with that intent; it must
			// finish at once and start a tool outside the launcher package.
			Activity a = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).create().get();
			Intent tool = shadowOf(a).getNextStartedActivity();
			assertTrue(label, a.isFinishing() && tool != null && !tool.getComponent().getClassName().contains(".launcher."));
		}
	}

	@Test
	public void apps2sdSetsTheInstallLocationThroughSu() throws Exception {
		// Choosing SD card must leave location 2, labelled external, in the install location file
		// the su commands write.
		Host.start(RomToolboxActivity.class).step("tap:Apps2SD").step("tap:SD card");
		assertEquals("2[external]", new String(Files.readAllBytes(new File("/data/local/tmp/install_location").toPath())).trim());
	}

	@Test
	public void slidingMenuOpensEachSettingsScreenAndTheChangelog() throws Exception {
		// Expected screens, in the order of the settings rows in the menu.
		Class<?>[] screens = { MainPreferences.class, CrossPromoActivity.class, BootAnimationPrefs.class, CpuControlPrefs.class,
				AdBlockerPrefs.class, FontInstallerPrefs.class, StatusbarIconPrefs.class, TaskManagerPrefs.class,
				RomInstallerPreferences.class, RootBrowserPrefs.class, ScripterPrefs.class, TermPreferences.class };
		Host h = Host.start(RomToolboxActivity.class).step(MENU);
		ViewGroup settings = (ViewGroup) h.top().findViewById(R.id.settings_layout);
		for (int i = 0; i < screens.length; i++) {
			// rows and dividers alternate
			settings.getChildAt(2 * i).performClick();
			// wait:0 lets the started activity come to the top before it is checked.
			assertEquals(screens[i], h.step("wait:0").top().getClass());
			h.step("back");
		}
		assertEquals(ChangelogActivity.class, h.step("tap:Changelog").top().getClass());
		String s = h.step("back").step("tap:More apps").screen();
		// More apps opens the cross promotion list with each app's description.
		assertTrue(s, s.contains("BusyBox Installer\nInstalls the BusyBox binaries that root apps use."));
		// the menu covers the main screen, whose button has the ad blocker row's title too
		assertEquals(AdBlockerActivity.class, h.step("back").step("longtap:DNS Changer").top().getClass());
	}

	@Test
	public void slidingMenuRowsFireTheirIntents() throws Exception {
		Host h = Host.start(RomToolboxActivity.class).step(MENU);
		// Rows are tapped in this order; Yes answers the prompt that follows Email us.
		for (String row : new String[] { "Busybox Installer", "Report Bug", "Like us", "Follow us", "Rate app", "Share app", "Email us", "Yes" })
			h.step("tap:" + row);
		// The first five rows each send a view intent, so h.outside entries 0 to 4 must carry
		// these URIs in order.
		String[] views = { "market://details?id=com.valdaza.busybox.installer", "http://support.toolbox-maker.example/",
				"https://www.facebook.com/ExampleApps", "https://twitter.com/#!/exampledev", "market://details?id=com.valdaza.liberty.toolboxprp" };
		for (int i = 0; i < views.length; i++) assertEquals(views[i], h.outside.get(i).getDataString());
		// Share app sends a chooser whose wrapped intent carries text ending in the app's store
		// id.
		Intent share = h.outside.get(5).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.valdaza.liberty.toolboxprp"));
		Intent mail = h.outside.get(6); // with the phone's log, which su wrote
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The log attachment must exist and not be empty.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void adbOverWifiTogglesThroughSu() throws Exception {
		// Snapshot, so only the commands from this toggle are compared.
		String log = Host.deviceLog();
		Host h = Host.start(RomToolboxActivity.class).step(MENU).step("tap:ADB over Wi-Fi");
		// Turning it on sets the adb TCP port to 5555 and restarts adbd; the row then shows
		// checked with an adb connect hint.
		assertEquals("setprop service.adb.tcp.port 5555\nstop adbd\nstart adbd", Host.deviceLog().substring(log.length()).trim());
		assertTrue(h.screen(), h.screen().contains("[x] ADB over Wi-Fi\nadb connect "));
		log = Host.deviceLog();
		h.step("tap:ADB over Wi-Fi");
		// Turning it off sets the port to -1 and restarts adbd again.
		assertEquals("setprop service.adb.tcp.port -1\nstop adbd\nstart adbd", Host.deviceLog().substring(log.length()).trim());
		assertTrue(h.screen(), h.screen().contains("[ ] ADB over Wi-Fi\nADB over Wi-Fi is off"));
	}
}
