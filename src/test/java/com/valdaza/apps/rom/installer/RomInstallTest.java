/*
 * Drives the ROM installer screens under Robolectric through Host step scripts, then checks what
 * the app leaves on disk and in the device log. The tests cover the ROM details page, the install
 * queue (add, reorder, remove, undo, backup and wipe), the refusal of an empty queue or an
 * unsupported recovery, downloads installed through the CWM script, and flashing a boot image. The
 * queue helper seeds the default shared preferences with a recovery before it opens the queue, so
 * INSTALL goes straight to writing that recovery's script.
 */
package com.valdaza.apps.rom.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.mobeta.android.dslv.DragSortListView;
import com.valdaza.apps.rom.installer.activities.FlashImageActivity;
import com.valdaza.apps.rom.installer.activities.RomInstallQueueActivity;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartRomManager;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RomInstallTest {

	/**
	 * Reads a whole file as text in the default charset, to inspect the recovery scripts and block
	 * device files the app writes.
	 */
	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	private static Host queue(String recovery, String name, String path) throws Exception {
		// commit() writes synchronously, so the recovery choice is stored before the queue
		// activity starts and reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("current_recovery", recovery).putBoolean("picked_recovery", true).commit();
		// The queue is seeded through parallel one-element romnames and rompaths arrays, so
		// bundle.zip is its first item.
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), RomInstallQueueActivity.class)
				.putExtra("romnames", new String[] { name }).putExtra("rompaths", new String[] { path }));
	}

	@Test
	public void romDetailsShowTheBuildWithItsChoicesAndAddons() throws Exception {
		String s = Host.start(StartRomManager.class).step("tap:StandIn ROM").step("tap:StandIn ROM 1.1")
				.step("tap:Details").screen();
		assertTrue(s, s.contains("File Size:\n1.5 kB") && s.contains("ROM Choices:\nName: Kernel\n1) Stock kernel\n2) Fast kernel")
				&& s.contains("ROM Addons:\n1) Google Apps"));
	}

	@Test
	public void queueAddsReordersRemovesAndInstallsWithBackupAndWipe() throws Exception {
		Host h = queue("twrp", "bundle.zip", "/sdcard/rootbrowser/bundle.zip").step("tap:ADD ZIP").step("tap:Find zips")
				.step("tap:StandIn-1.0-robolectric.zip");
		DragSortListView list = (DragSortListView) h.top().findViewById(android.R.id.list);
		// The list starts as [bundle.zip, StandIn zip]: moveItem(1, 0) gives [StandIn zip,
		// bundle.zip], and removeItem(1) then drops bundle.zip, which the removal message must
		// name.
		list.moveItem(1, 0);
		list.removeItem(1);
		String removed = h.step("wait:0.5").screen();
		assertTrue(removed, removed.contains("Removed bundle.zip") && !removed.contains("\nbundle.zip"));
		// Snapshot of the log, so the later check looks only at lines added by the install.
		String log = Host.deviceLog();
		h.step("tap:UNDO").step("tap:Backup existing rom").step("tap:Wipe data and cache").step("tap:INSTALL").step("tap:OK");
		String script = read("/cache/recovery/openrecoveryscript");
		// TWRP's openrecoveryscript must hold a backup with a digit-and-dash name, both wipes,
		// then installs in queue order; UNDO put bundle.zip back after the StandIn zip.
		assertTrue(script, script.matches("backup SDCB [-0-9]+\nwipe data\nwipe cache\n"
				+ "install /sdcard/StandIn-1.0-robolectric.zip\ninstall /sdcard/rootbrowser/bundle.zip\n"));
		assertTrue(Host.deviceLog().substring(log.length()).contains("reboot recovery"));
	}

	@Test
	public void installRefusesAnEmptyQueueAndAnUnsupportedRecoveryAndAsksAgain() throws Exception {
		// No recovery has been picked here, and the queue starts empty.
		Host h = Host.start(RomInstallQueueActivity.class).step("tap:INSTALL");
		assertTrue(h.screen(), h.screen().contains("PLEASE ADD ZIPS FIRST"));
		h.step("tap:ADD ZIP").step("tap:Find zips").step("tap:StandIn-1.0-robolectric.zip").step("tap:INSTALL")
				.step("tap:Unsupported recovery").step("tap:OK");
		assertTrue(h.screen(), h.screen().contains("This recovery is not supported."));
		// After the refusal, INSTALL shows the recovery picker again, so the unsupported choice
		// does not stick.
		assertTrue(h.step("tap:OK").step("tap:INSTALL").screen().contains("Select your recovery"));
	}

	@Test
	public void downloadsOfABuildWithItsChoiceAndAddonInstallThroughCwmWithBackupAndWipe() throws Exception {
		Host h = Host.start(StartRomManager.class).step("tap:StandIn ROM").step("tap:StandIn ROM 1.0").step("tap:Download")
				.step("tap:OK").step("tap:Google Apps").step("tap:OK");
		// Opens the queue on top of the ROM manager after the build and its Google Apps addon have
		// been downloaded.
		h.top().startActivity(new Intent(h.top(), RomInstallQueueActivity.class));
		h.step("wait:0.1").step("tap:ADD ZIP").step("tap:Downloads").step("tap:StandIn ROM 1.0").step("tap:Stock kernel").step("tap:Google Apps")
				.step("tap:OK").step("tap:Backup existing rom").step("tap:Wipe data and cache").step("tap:INSTALL")
				.step("tap:Unofficial version").step("tap:OK").step("tap:OK");
		String script = read("/cache/recovery/extendedcommand");
		// The CWM extendedcommand script backs up into clockworkmod/backup, formats /data and
		// /cache, then has exactly three install_zip lines in any order: the ROM, the chosen stock
		// kernel and the addon.
		assertTrue(script, script.matches("backup_rom\\(\"/sdcard/clockworkmod/backup/[-0-9]+\"\\);\nformat\\(\"/data\"\\);\n"
				+ "format\\(\"/cache\"\\);\n(install_zip\\(\".*(StandIn-1.0-robolectric|kernel-stock|gapps-standin).zip\"\\);\n){3}"));
		for (String line : script.split("\n"))
			if (line.startsWith("install_zip")) assertTrue(line, new File(line.substring(13, line.length() - 3)).isFile());
		// The reboot must be the last thing logged, after the script is written.
		assertTrue(Host.deviceLog().endsWith("reboot recovery\n"));
	}

	@Test
	public void flashImageWritesThePickedBootImage() throws Exception {
		// Switches the partition from recovery to boot, picks the image in the file picker, then
		// confirms from the FLASH menu item.
		Host.start(FlashImageActivity.class).step("tap:recovery").step("tap:boot").step("tap:...")
				.step("tap:boot-standin.img").step("menu:FLASH").step("tap:Yes");
		// The boot partition is mmcblk0p20 here, and its whole content must equal the picked
		// image's text.
		assertEquals("ANDROID!boot-standin\n", read("/dev/block/mmcblk0p20"));
	}

}
