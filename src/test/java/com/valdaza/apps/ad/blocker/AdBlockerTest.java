/*
 * Robolectric tests that drive the ad blocker screens through Host step by step and check what
 * reaches the hosts file, alarms, notifications, the package manager and the device log. Before
 * each case /system/etc/hosts is reset to one localhost line. After each case the SU_DENIED marker
 * is deleted, so a denial set in one case does not carry into the next. The blocking cases share
 * blockAds, which walks the same three taps and leaves the follow-up prompt to the caller.
 */
package com.valdaza.apps.ad.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.ad.blocker.activities.AdDetectorActivity;
import com.valdaza.apps.ad.blocker.activities.AdListsActivity;
import com.valdaza.apps.ad.blocker.data.AdLists;
import com.valdaza.apps.ad.blocker.util.AdDatabase;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

	/**
	 * Each case asserts on this file directly, comparing against the one-line content written
	 * before it.
	 */
	private static final File HOSTS = new File("/system/etc/hosts");
	/**
	 * While this file exists the install fails with "Error creating hosts", as the no-root case
	 * checks.
	 */
	private static final File SU_DENIED = new File("/data/local/tmp/su_denied");
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void plainHosts() throws Exception {
		Files.write(HOSTS.toPath(), "127.0.0.1 localhost\n".getBytes());
	}

	@After
	public void grantSu() {
		SU_DENIED.delete();
	}

	private static String hosts() throws Exception {
		return new String(Files.readAllBytes(HOSTS.toPath()));
	}

	/**
	 * The first tap dismisses the opening dialog; callers answer whatever the app asks next, such
	 * as the "No" tap or a PIN.
	 */
	private static Host blockAds() throws Exception {
		return Host.start(AdBlockerActivity.class).step("tap:Okay").step("tap:Block ads").step("tap:Block now");
	}

	@Test
	public void blocksAdsWithUserListsDisablesAndRestoresBackup() throws Exception {
		// The last argument is the enabled flag: only the enabled Black entry is expected in
		// hosts, and neither the disabled Black entry nor the White entry may appear.
		AdDatabase db = new AdDatabase(app).open(true);
		db.createRow("Black", "tracker.example", "127.0.0.1", 1);
		db.createRow("Black", "off.example", "127.0.0.1", 0);
		db.createRow("White", "banners.adnet.example", "127.0.0.1", 1);
		db.close();
		Host h = blockAds().step("tap:No");
		String blocked = hosts();
		// The bundled list is written under a "# hosts.adblock" header line.
		assertTrue(blocked, blocked.contains("# hosts.adblock\n127.0.0.1 ads.admob.example\n"));
		assertTrue(blocked, blocked.contains("127.0.0.1    tracker.example"));
		assertFalse(blocked, blocked.contains("off.example") || blocked.contains("banners.adnet.example"));
		assertTrue(h.screen(), h.screen().contains("Blocked hosts\n7\n"));
		// The backup is taken while blocking is on; disabling must bring hosts back to exactly the
		// localhost line.
		h.step("menu:Backup hosts").step("tap:Save").step("menu:Disable ad blocking").step("tap:No");
		assertEquals("127.0.0.1 localhost\n", hosts());
		assertTrue(h.screen(), h.screen().contains("[ ] Block ads"));
		// The backup is listed as hosts_ followed by today's date in MM-dd-yyyy form, so the tap
		// picks the one saved above, and restoring it must give back the blocked text byte for
		// byte.
		h.step("menu:Restore hosts").step("tap:hosts_" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()));
		assertEquals(blocked, hosts());
	}

	@Test
	public void installWithoutRootShowsErrorAndKeepsHosts() throws Exception {
		SU_DENIED.createNewFile();
		assertTrue(blockAds().screen().contains("Error creating hosts"));
		assertEquals("127.0.0.1 localhost\n", hosts());
	}

	@Test
	public void pinLockGuardsInstall() throws Exception {
		Host.start(AdBlockerPrefs.class).step("tap:Lock with PIN").step("type:1234").step("tap:Ok").step("back");
		// A wrong PIN keeps the PIN prompt on screen and leaves hosts untouched; only the right
		// PIN lets the install write the list.
		Host h = blockAds().step("type:4321").step("tap:Ok");
		assertTrue(h.screen(), h.screen().contains("Enter your PIN"));
		assertEquals("127.0.0.1 localhost\n", hosts());
		h.step("type:1234").step("tap:Ok");
		assertTrue(hosts().contains("ads.admob.example"));
	}

	@Test
	public void userListsAreEditedExportedAndImported() throws Exception {
		// The list is exported while the edited entry is its only row, then that row is deleted,
		// so the import below has only the export to bring it back from.
		Host h = Host.start(AdListsActivity.class).step("menu:Add").step("type:bad.example").step("tap:Add")
				.step("tap:bad.example").step("longtap:bad.example").step("tap:Edit").step("tap:ads.example.com")
				.step("type:.net").step("tap:Edit").step("menu:Export db").step("longtap:bad.example.net").step("tap:Delete");
		assertTrue(AdLists.getAdLists(app).isEmpty());
		h.step("menu:Import db");
		List<com.valdaza.apps.dialogs.EasyDialog.ListItem> lists = AdLists.getAdLists(app);
		assertEquals("bad.example.net", lists.get(0).label);
		// The earlier tap on the entry left it unchecked, and the import keeps that flag.
		assertFalse(lists.get(0).checked);
	}

	/**
	 * Returns the Calendar day of week for a time in milliseconds, in the default time zone.
	 */
	private static int day(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	@Test
	public void weeklyAlarmReArmedAtBootFindsNewerList() throws Exception {
		// A stored list version of 1 plus an existing hosts.adblock file set up an older local
		// list; after the alarm runs the file is expected to be gone.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("adblock_ver", 1).commit();
		new File(app.getFilesDir(), "hosts.adblock").createNewFile();
		Host h = Host.start(AdBlockerPrefs.class).step("tap:Check for list updates weekly");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Turning the weekly check on must schedule a Sunday alarm, and after the boot step the
		// next alarm must still fall on a Sunday.
		assertEquals(Calendar.SUNDAY, day(alarms.peekNextScheduledAlarm().triggerAtTime));
		h.step("boot");
		assertEquals(Calendar.SUNDAY, day(alarms.peekNextScheduledAlarm().triggerAtTime));
		h.step("alarm");
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(68186);
		assertEquals("Updated hosts lists are available", n.extras.getString(Notification.EXTRA_TEXT));
		assertFalse(new File(app.getFilesDir(), "hosts.adblock").exists());
	}

	@Test
	public void dnsPresetAndCustomPairReachThePhoneAndFollowNetworkChanges() throws Exception {
		// Only the part of the log appended after this snapshot is checked, so earlier cases
		// cannot satisfy the asserts.
		String log = Host.deviceLog();
		Host h = Host.start(AdBlockerActivity.class).step("tap:Okay").step("tap:OpenDNS").step("tap:Apply DNS").step("tap:Custom");
		String[] octets = { "9", "9", "9", "9", "149", "112", "112", "112" };
		// i / 4 + 1 picks field group 1 or 2 and i % 4 picks letter a to d; for example, i = 5
		// taps "dns2 b" and types 112.
		for (int i = 0; i < 8; i++) h.step("tap:dns" + (i / 4 + 1) + " " + "abcd".charAt(i % 4)).step("type:" + octets[i]);
		h.step("tap:Apply DNS").step("tap:Apply on Wi-Fi connect");
		String pair = "setprop net.dns1 9.9.9.9\nsetprop net.dns2 149.112.112.112\n";
		assertTrue(Host.deviceLog().substring(log.length()).contains("setprop net.dns1 208.67.222.222\nsetprop net.dns2 208.67.220.220\n"));
		assertTrue(Host.deviceLog().substring(log.length()).contains(pair));
		log = Host.deviceLog();
		// the new network hands the phone its own DNS pair
		Files.write(Paths.get("/data/local/tmp/props"), "net.dns1=10.0.0.1\nnet.dns2=10.0.0.2\n".getBytes(), StandardOpenOption.APPEND);
		h.step("broadcast:android.net.conn.CONNECTIVITY_CHANGE");
		// After the connectivity broadcast the app must write the custom pair again over the
		// values the new network set.
		assertTrue(Host.deviceLog().substring(log.length()).contains(pair));
	}

	/**
	 * Registers a fake package whose activities carry the given class names; the detector is
	 * expected to recognise ad libraries by those names.
	 */
	private void install(String pkg, String label, String... components) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new android.content.pm.ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		p.activities = new ActivityInfo[components.length];
		for (int i = 0; i < components.length; i++) {
			p.activities[i] = new ActivityInfo();
			p.activities[i].name = components[i];
			p.activities[i].packageName = pkg;
			p.activities[i].applicationInfo = p.applicationInfo;
		}
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	@Test
	public void adDetectorListsAdAppsDisablesComponentAndWatchesInstalls() throws Exception {
		install("com.example.game", "Game", "com.google.ads.AdActivity", "com.example.game.Main");
		String log = Host.deviceLog();
		Host h = Host.start(AdDetectorActivity.class);
		assertTrue(h.screen(), h.screen().contains("Game\nAdMob\n"));
		h.step("tap:Game").step("tap:Disable components").step("tap:AdMob");
		// Disabling a component sends pm disable with package/class form.
		assertTrue(Host.deviceLog().substring(log.length()).contains("pm disable com.example.game/com.google.ads.AdActivity\n"));
		h.step("tap:Close").step("tap:Live ad detection");
		install("com.example.news", "News", "com.mopub.mobileads.MoPubActivity");
		h.step("broadcast:android.intent.action.PACKAGE_ADDED=com.example.news");
		// The install notification is looked up by the hash code of the new package name.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification("com.example.news".hashCode());
		assertEquals("Ads: MoPub", n.extras.getString(Notification.EXTRA_TEXT));
	}
}
