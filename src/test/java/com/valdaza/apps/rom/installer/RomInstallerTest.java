/*
 * Checks that the ROM manager lists only this phone's ROMs, with their versions and description,
 * and that the sliding menu's Flash recovery entry writes the chosen TWRP image to the recovery
 * partition, or leaves no dialog when cancelled.
 */
package com.valdaza.apps.rom.installer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartRomManager;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RomInstallerTest {

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void romListShowsThePhonesRomsAndItsDetails() throws Exception {
		Host h = Host.start(StartRomManager.class);
		assertTrue(h.screen(), h.screen().contains("StandIn ROM"));
		// A ROM for another device must not be listed.
		assertFalse(h.screen(), h.screen().contains("Other ROM"));
		String details = h.step("tap:StandIn ROM").screen();
		assertTrue(details, details.contains("StandIn ROM 1.1") && details.contains("StandIn ROM 1.0")
				&& details.contains("a plain ROM for the stand-in phone"));
	}

	@Test
	public void recoveryListFlashesTheImage() throws Exception {
		Host h = Host.start(StartRomManager.class);
		((SlidingFragmentActivity) h.top()).showMenu();
		// wait:1 gives the recovery list time to load before its row is tapped.
		h.step("tap:Flash recovery").step("wait:1").step("tap:TWRP 2.8.0.1").step("tap:Flash");
		// The recovery partition is mmcblk0p21; only the start of its content is compared.
		assertTrue(read("/dev/block/mmcblk0p21").startsWith("ANDROID!twrp-2.8.0.1"));
	}

	@Test
	public void recoveryFlashCanBeCancelled() throws Exception {
		Host h = Host.start(StartRomManager.class);
		((SlidingFragmentActivity) h.top()).showMenu();
		h.step("tap:Flash recovery").step("wait:1").step("tap:TWRP 2.8.0.1").step("tap:Cancel");
		// "[over it]" marks a dialog over the activity, so none may remain after Cancel.
		assertFalse(h.screen(), h.screen().contains("[over it]"));
	}

}
