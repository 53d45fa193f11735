/*
 * Drives the auto-start manager screens through Host, whose step strings tap, long-tap, open menus
 * and wait, and checks both the screen text and the shell commands that reach the device log.
 * Before each test, PhoneApps.install sets up the phone's apps and the log is saved, so newLog
 * returns only the lines added since then. Tests that want root refused create the SU_DENIED
 * marker file, and grantSu deletes it after every test so the next test starts with root granted.
 * Toasts are read through ShadowToast, and intents leaving the app are caught by instrumentation
 * monitors.
 */
package com.valdaza.apps.autostart.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valdaza.apps.autostart.manager.data.AppList;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartAutoStartManager;
import com.valdaza.run.Host;
import com.valdaza.run.PhoneApps;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

	private static final File SU_DENIED = new File("/data/local/tmp/su_denied");
	/**
	 * The device log as it was at the last snapshot; newLog cuts this prefix off.
	 */
	private String mLog;

	@Before
	public void phone() throws Exception {
		PhoneApps.install();
		mLog = Host.deviceLog();
	}

	@After
	public void grantSu() {
		SU_DENIED.delete();
	}

	/**
	 * Relies on the log only growing at its end. For example, a saved log of 100 characters and a
	 * current log of 160 give the last 60.
	 */
	private String newLog() throws Exception {
		return Host.deviceLog().substring(mLog.length());
	}

	/**
	 * Passes the whole screen text as the failure message, so a failed check shows what was on
	 * screen.
	 */
	private static void assertShows(Host h, String text) {
		assertTrue(h.screen(), h.screen().contains(text));
	}

	@Test
	public void listsReceiversByActionSearchesAndShowsSystemApps() throws Exception {
		Host h = Host.start(StartAutoStartManager.class);
		// Each app line is followed by a count of its receivers by state. System apps stay out of
		// the list until the menu shows them.
		assertShows(h, "Alarm Clock\n2 enabled found\n");
		assertShows(h, "Weather\n1 disabled, 1 enabled found\n");
		assertFalse(h.screen().contains("Play Store"));
		// Tapping an action limits the list to apps with receivers for it. Only Weather has one
		// for a connectivity change, and its count now covers just that receiver.
		h.step("tap:Connectivity change");
		assertShows(h, "Weather\n1 enabled found\nConnectivity change\n");
		assertFalse(h.screen().contains("Alarm Clock"));
		h.step("menu:Show system apps").step("tap:Boot completed");
		assertShows(h, "Alarm Clock\n1 enabled found\nPlay Store\n1 enabled found\n");
		// The search is set on the shared AppList directly, not through the UI, and the zero wait
		// lets the screen refresh. The uppercase query still finds Weather, so matching ignores
		// case.
		AppList.getAppList().searchApps("WEA");
		h.step("wait:0");
		assertShows(h, "AutoStartActivity]\nWeather\n1 disabled, 1 enabled found\nBoot completed\n");
	}

	@Test
	public void receiversAreSwitchedAndRestoredAsRoot() throws Exception {
		// Tapping an app expands its receivers, and tapping a receiver flips its state: Weather's
		// disabled UpdateReceiver becomes enabled, and Alarm Clock's BootReceiver becomes
		// disabled.
		Host h = Host.start(StartAutoStartManager.class).step("tap:Weather").step("tap:(Weather).UpdateReceiver");
		h.step("tap:Alarm Clock").step("tap:(Alarm Clock).BootReceiver");
		// Each switch becomes one pm enable or pm disable command on package/class, in the order
		// of the taps.
		assertEquals("pm enable com.example.weather/com.example.weather.UpdateReceiver\n"
				+ "pm disable com.example.alarmclock/com.example.alarmclock.BootReceiver\n", newLog());
		// [ ] marks a receiver that is now disabled; [x] marks an enabled one, as in the
		// refused-root test.
		assertShows(h, "Alarm Clock\n1 disabled, 1 enabled found\n(Alarm Clock).BootReceiver\n1 intent filters, default: Enabled\n[ ] \n");
		assertShows(h, "Weather\n2 enabled found\n");
		assertEquals("Disabled: com.example.alarmclock.BootReceiver", ShadowToast.getTextOfLatestToast());
		// A new snapshot, so that newLog holds only the commands sent by the restore.
		mLog = Host.deviceLog();
		h.step("menu:Restore all");
		String restored = newLog();
		// The two restore commands are checked with contains rather than as one string, so their
		// order is not fixed.
		assertTrue(restored, restored.contains("pm enable com.example.alarmclock/com.example.alarmclock.BootReceiver\n")
				&& restored.contains("pm disable com.example.weather/com.example.weather.UpdateReceiver\n"));
		assertShows(h, "Alarm Clock\n2 enabled found\n");
		assertEquals("Restored receivers: 2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedSuLeavesTheReceiverAsItWas() throws Exception {
		// With root refused, no command reaches the log, the box stays checked and a failure toast
		// appears.
		SU_DENIED.createNewFile();
		Host h = Host.start(StartAutoStartManager.class).step("tap:Alarm Clock").step("tap:(Alarm Clock).BootReceiver");
		assertEquals("", newLog());
		assertShows(h, "Alarm Clock\n2 enabled found\n(Alarm Clock).BootReceiver\n1 intent filters, default: Enabled\n[x] \n");
		assertEquals("Failed change receiver", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void advancedFreezerSwitchesActivitiesReceiversAndServices() throws Exception {
		// Long-tapping an app opens its options. Advanced freezer lists its activities, receivers
		// and services, each with its own box.
		Host h = Host.start(StartAutoStartManager.class).step("longtap:Alarm Clock").step("tap:Advanced freezer");
		assertShows(h, "Activities\n(Alarm Clock).MainActivity\n[x] \nReceivers\n(Alarm Clock).BootReceiver\n[x] \n"
				+ "(Alarm Clock).AlarmReceiver\n[x] \nServices\n(Alarm Clock).AlarmService\n[x] \n");
		h.step("tap:(Alarm Clock).MainActivity").step("tap:(Alarm Clock).AlarmReceiver").step("tap:(Alarm Clock).AlarmService");
		assertEquals("pm disable com.example.alarmclock/com.example.alarmclock.MainActivity\n"
				+ "pm disable com.example.alarmclock/com.example.alarmclock.AlarmReceiver\n"
				+ "pm disable com.example.alarmclock/com.example.alarmclock.AlarmService\n", newLog());
		assertShows(h, "(Alarm Clock).AlarmService\n[ ] \n");
		// Root is refused only after the service was disabled, so the next tap must leave the box
		// unchecked and report the failure by the component's name.
		SU_DENIED.createNewFile();
		h.step("tap:(Alarm Clock).AlarmService");
		assertShows(h, "(Alarm Clock).AlarmService\n[ ] \n");
		assertEquals("Failed to change: (Alarm Clock).AlarmService", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressOptions() throws Exception {
		// A real process whose name is set to the package by exec -a, so the app shows as running.
		// waitFor then checks that the kill ended it within two seconds.
		Process alarmClock = new ProcessBuilder("bash", "-c", "exec -a com.example.alarmclock sleep 600").start();
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		// With block set to true, these monitors catch the launch, uninstall (ACTION_DELETE with
		// package: data) and market (ACTION_VIEW with market: data) intents and return at once
		// instead of starting anything. getHits counts each intent caught.
		Instrumentation.ActivityMonitor launch = in.addMonitor("com.example.alarmclock.MainActivity", null, true);
		IntentFilter delete = new IntentFilter(Intent.ACTION_DELETE), market = new IntentFilter(Intent.ACTION_VIEW);
		delete.addDataScheme("package");
		market.addDataScheme("market");
		Instrumentation.ActivityMonitor uninstall = in.addMonitor(delete, null, true), store = in.addMonitor(market, null, true);

		Host h = Host.start(StartAutoStartManager.class);
		// The running apps are read by a thread of their own, after the list has loaded.
		for (int i = 0; i < 20 && !h.screen().contains("Running"); i++) h.step("wait:0.1");
		assertShows(h, "Alarm Clock\n2 enabled found\nRunning\n");
		h.step("longtap:Alarm Clock").step("tap:Kill");
		assertEquals("am kill com.example.alarmclock\n", newLog());
		assertTrue(alarmClock.waitFor(2, TimeUnit.SECONDS));
		// After the kill, the Running mark under Alarm Clock must be gone.
		assertFalse(h.screen(), h.screen().contains("Alarm Clock\n2 enabled found\nRunning\n"));
		h.step("longtap:Alarm Clock").step("tap:Details");
		// Details opens a window over the list that names each receiver with its state and its
		// intent-filter actions. Close ends it.
		assertShows(h, "[over it]\nAlarm Clock\n(Alarm Clock).BootReceiver\nEnabled\nIntent filters:\nandroid.intent.action.BOOT_COMPLETED\n"
				+ "(Alarm Clock).AlarmReceiver\nEnabled\nIntent filters:\ncom.example.alarmclock.ALARM\nClose\n");
		h.step("tap:Close");
		// Each option gets its own long-tap, and each option should trigger its monitor exactly
		// once.
		for (String option : new String[] { "Launch app", "Uninstall app", "Find in market" }) h.step("longtap:Alarm Clock").step("tap:" + option);
		assertEquals(1, launch.getHits());
		assertEquals(1, uninstall.getHits());
		assertEquals(1, store.getHits());
	}
}
