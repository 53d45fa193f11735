package com.valdaza.apps.rom.installer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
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
public class RomInstallerTest {

	private static final String DL = "/sdcard/romtoolbox/downloads/roms.example/android/ROM/files/";

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	private static Host queue(String recovery) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("current_recovery", recovery).commit();
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), RomInstallQueueActivity.class)
				.putExtra("romnames", new String[] { "StandIn 1.0" })
				.putExtra("rompaths", new String[] { "/sdcard/StandIn-1.0-robolectric.zip" }));
	}

	@Test
	public void romListShowsThePhonesRomsAndItsDetails() throws Exception {
		Host h = Host.start(StartRomManager.class);
		assertTrue(h.screen(), h.screen().contains("StandIn ROM"));
		assertFalse(h.screen(), h.screen().contains("Other ROM"));
		String details = h.step("tap:StandIn ROM").screen();
		assertTrue(details, details.contains("StandIn ROM 1.1") && details.contains("StandIn ROM 1.0")
				&& details.contains("a plain ROM for the stand-in phone"));
	}

	@Test
	public void downloadTakesTheRomWithItsChoiceAndAddons() throws Exception {
		Host.start(StartRomManager.class).step("tap:StandIn ROM").step("tap:StandIn ROM 1.1").step("tap:Download")
				.step("tap:Fast kernel").step("tap:OK").step("tap:Google Apps").step("tap:OK");
		for (String f : new String[] { "StandIn-1.1-robolectric.zip", "kernel-fast.zip", "gapps-standin.zip" })
			assertTrue(f, new File(DL + f + "/" + f).length() > 0);
		assertFalse(new File(DL + "kernel-stock.zip").exists());
	}

	@Test
	public void twrpInstallWritesTheScriptAndRebootsToRecovery() throws Exception {
		String log = Host.deviceLog();
		Host h = queue("twrp").step("tap:INSTALL").step("tap:OK");
		h.step("tap:OK");
		String script = read("/cache/recovery/openrecoveryscript");
		assertTrue(script, script.endsWith("install /sdcard/StandIn-1.0-robolectric.zip\n"));
		assertTrue(Host.deviceLog().substring(log.length()).contains("reboot recovery"));
	}

	@Test
	public void cwmInstallWithoutRomManagerWritesTheExtendedCommand() throws Exception {
		queue("cwr").step("tap:INSTALL").step("tap:OK").step("tap:Try anyway").step("tap:OK");
		String script = read("/cache/recovery/extendedcommand");
		assertTrue(script, script.endsWith("install_zip(\"/sdcard/StandIn-1.0-robolectric.zip\");\n"));
	}

	@Test
	public void recoveryListFlashesTheImage() throws Exception {
		Host h = Host.start(StartRomManager.class);
		((SlidingFragmentActivity) h.top()).showMenu();
		h.step("tap:Flash recovery").step("wait:1").step("tap:TWRP 2.8.0.1").step("tap:Flash");
		assertTrue(read("/dev/block/mmcblk0p21").startsWith("ANDROID!twrp-2.8.0.1"));
	}

}
