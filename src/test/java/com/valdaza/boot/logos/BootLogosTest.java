/*
 * Tests the boot logo chooser: device confirmation, per-device logo lists, favorites and search,
 * and installing, backing up and restoring the image written to the logo partition file. shown()
 * joins the titles held by the BootLogos singleton's adapter, each followed by ';'. droidX()
 * starts the activity and confirms the Droid X device. The su_denied marker makes root requests
 * fail; grantSu deletes it after every test, and Root.closeRootShell() runs before a refused
 * attempt so a fresh shell is requested.
 */
package com.valdaza.boot.logos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdaza.apps.root.Root;
import com.valdaza.boot.logos.activities.BootLogoActivity;
import com.valdaza.boot.logos.data.BootLogos;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootLogosTest {

	/**
	 * Block device file the logo image is written to and read back from.
	 */
	private static final File PARTITION = new File("/dev/block/mmcblk1p10");
	private static final File SU_DENIED = new File("/data/local/tmp/su_denied");

	@After
	public void grantSu() {
		SU_DENIED.delete();
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	private static String shown() {
		StringBuilder b = new StringBuilder();
		// Each title is followed by ';', for example "Carbon;Green Android;Red Eye;"; an empty
		// list gives "".
		for (HashMap<String, String> logo : BootLogos.getBootLogos().mAdapter.getListItems()) b.append(logo.get("title")).append(';');
		return b.toString();
	}

	private static Host droidX() throws Exception {
		return Host.start(BootLogoActivity.class).step("tap:Droid X");
	}

	@Test
	public void confirmDeviceListSearchAndFavorites() throws Exception {
		Host h = Host.start(BootLogoActivity.class);
		assertTrue(h.screen(), h.screen().contains("Confirm Device"));
		h.step("tap:Droid X");
		assertEquals("Carbon;Green Android;Red Eye;", shown());
		h.step("tap:Green Android").step("menu:Favorite").step("back").step("menu:Favorites");
		assertEquals("Green Android;", shown());
		h.step("back").step("tap:Search").step("type:car");
		assertEquals("Carbon;", shown());
		h = Host.start(BootLogoActivity.class); // the confirmed device is remembered
		assertEquals("Carbon;Green Android;Red Eye;", shown());
	}

	@Test
	public void detectedDeviceGetsItsOwnLogos() throws Exception {
		// With the device code set to "mecha", no confirmation is needed, and that device's logos
		// and its name as subtitle are shown at once.
		ShadowBuild.setDevice("mecha");
		Host h = Host.start(BootLogoActivity.class);
		assertEquals("Blue Bolt;HTC Green;", shown());
		assertEquals("HTC Thunderbolt", ((BootLogoActivity) h.top()).getSupportActionBar().getSubtitle());
	}

	@Test
	public void installDownloadsTheLogoAndWritesThePartition() throws Exception {
		// Deleting the cached image first means the assertion below proves the install fetched it
		// again.
		new File("/sdcard/romtoolbox/boot_logos/droidx_eye.img").delete();
		droidX().step("tap:Red Eye").step("menu:Install");
		assertEquals("Install complete", ShadowToast.getTextOfLatestToast());
		byte[] logo = read("stubs/server/bootlogos.example/boot-logo-changer/logos/droidx_eye.img");
		assertArrayEquals(logo, read("/sdcard/romtoolbox/boot_logos/droidx_eye.img"));
		assertArrayEquals(logo, read(PARTITION.getPath()));
	}

	@Test
	public void backupInstallFromSdcardAndRestore() throws Exception {
		// Captures the partition before the backup so backup and restore can both be compared with
		// it.
		byte[] before = read(PARTITION.getPath());
		Host h = droidX().step("menu:Backup");
		assertArrayEquals(before, read("/sdcard/romtoolbox/boot_logos/logo_backup.img"));
		h.step("menu:Install from sd").step("tap:Ok").step("tap:custom_logo.img");
		assertArrayEquals(read("/sdcard/custom_logo.img"), read(PARTITION.getPath()));
		h.step("menu:Restore");
		assertEquals("Restore complete", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(before, read(PARTITION.getPath()));
	}

	@Test
	public void refusedSuLeavesThePartition() throws Exception {
		// Resets the partition from the stub copy, so writes by earlier tests do not affect the
		// comparison.
		byte[] before = read("stubs/device/fs/dev/block/mmcblk1p10");
		Files.write(PARTITION.toPath(), before);
		SU_DENIED.createNewFile();
		// Closes any open root shell so the next root request meets the su_denied marker.
		Root.closeRootShell();
		droidX().step("menu:Install from sd").step("tap:Ok").step("tap:custom_logo.img");
		assertEquals("Install failed", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(before, read(PARTITION.getPath()));
	}
}
