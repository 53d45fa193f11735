/*
 * Runs the ROM manager's backup screen on a phone whose storage already holds two recovery
 * backups, a kernel block device and a properties file, and checks files after each action. TWRP
 * and CWM are the folder names of those two backups as the list shows them. The last test follows
 * the update alarm: the alarms it leaves in AlarmManager, a check at boot, and a check when the
 * alarm fires that ends in a notification.
 */
package com.valdaza.apps.rom.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.format.DateUtils;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valdaza.apps.rom.installer.activities.RomBackupActivity;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartRomManager;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RomBackupsTest {

	private static final String TWRP = "2024-01-01--12-00-00_StandIn", CWM = "2024-01-02.10.00.00";

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void listsTwrpAndCwmBackupsRenamesAndDeletesOne() throws Exception {
		Host h = Host.start(RomBackupActivity.class);
		// (?s) lets .* cross newlines, so the backup name must sit on the line straight after the
		// TWRP heading.
		assertTrue(h.screen(), h.screen().matches("(?s).*TWRP backups\n" + TWRP + "\n.*"));
		assertTrue(h.step("tap:" + CWM).screen().contains("/sdcard/clockworkmod/backup/" + CWM));
		// Rename puts the name in a text box; tapping the box and typing appends -old.
		h.step("tap:Rename").step("tap:" + CWM).step("type:-old").step("tap:Save");
		File old = new File("/sdcard/clockworkmod/backup/" + CWM + "-old");
		assertTrue(old.isDirectory());
		h.step("tap:" + old.getName()).step("tap:Delete").step("tap:Yes");
		// After Delete the folder is gone and neither name shows, since CWM is a prefix of the
		// renamed folder's name.
		assertFalse(old.exists() || h.screen().contains(CWM));
	}

	@Test
	public void backsUpTheKernelImageAndRestoresIt() throws Exception {
		Host h = Host.start(RomBackupActivity.class).step("tap:Backup Kernel").step("tap:2.6.35.10-g931a37e")
				.step("type: saved").step("tap:Okay");
		File img = new File("/sdcard/rom_installer/boot/2.6.35.10-g931a37e_saved.img");
		// The image must be a byte-for-byte copy of the kernel's block device.
		assertArrayEquals(read("/dev/block/mmcblk0p20"), read(img.getPath()));
		// The image is overwritten, so the restore can be seen writing the new bytes back to the
		// device.
		Files.write(img.toPath(), "ANDROID!restored\n".getBytes());
		h.step("tap:2.6.35.10-g931a37e saved").step("tap:Restore");
		assertEquals("ANDROID!restored\n", new String(read("/dev/block/mmcblk0p20")));
	}

	@Test
	public void nandroidReaderListsAndExtractsTheBackedUpApp() throws Exception {
		// Extract opens the backup by partition, and DATA lists its apps with the backup's date.
		Host h = Host.start(RomBackupActivity.class).step("tap:" + TWRP).step("tap:Extract").step("tap:DATA");
		assertTrue(h.screen(), h.screen().contains("Beta") && h.screen().contains("Jan 01, 2024"));
		h.step("tap:Beta").step("tap:Extract").step("tap:Extract");
		// Extracting writes the app's APK to the top of /sdcard under its original file name.
		assertArrayEquals(read("/data/app/com.example.beta-1.apk"), read("/sdcard/com.example.beta-1.apk"));
		h.step("tap:Beta").step("tap:Restore").step("tap:Yes");
		// Restore puts the app's data back, checked by one of its preference files.
		assertTrue(new File("/data/data/com.example.beta/shared_prefs/beta.xml").isFile());
	}

	@Test
	public void updateAlarmChecksTheServerAndNotifiesOfTheNewerRom() throws Exception {
		Host h = Host.start(StartRomManager.class);
		ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		assertEquals(4, am.getScheduledAlarms().size()); // the first weekly days: Sun, Tue, Thu, Sat
		((SlidingFragmentActivity) h.top()).showMenu();
		h.step("tap:Rom updates").step("tap:Daily");
		// Starting again schedules from the new choice: one alarm repeating every day.
		Host.start(StartRomManager.class);
		assertEquals(1, am.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
		assertEquals(DateUtils.DAY_IN_MILLIS, alarm.getIntervalMs());
		File props = new File("/data/local/tmp/props");
		byte[] phone = read(props.getPath());
		// Appending a later modversion makes the phone look up to date, so the check at boot must
		// post nothing.
		Files.write(props.toPath(), "ro.modversion=1.1-20240201-StandIn\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		h.step("boot"); // checks at boot and sets the alarm again
		assertEquals(1, am.getScheduledAlarms().size());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		// With the original properties back, the server's ROM is newer again, and the alarm's
		// check must post a notification naming it.
		Files.write(props.toPath(), phone);
		h.step("alarm");
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).contains("StandIn ROM"));
	}

}
