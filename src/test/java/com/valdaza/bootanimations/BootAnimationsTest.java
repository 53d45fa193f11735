package com.valdaza.bootanimations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.valdaza.liberty.toolboxprp.launcher.activities.StartBootAnimations;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootAnimationsTest {

	static final String SERVER = "stubs/server/downloads.example/bootanimations/";
	static final String STOCK = "/system/media/bootanimation.zip";
	static final File DIR = new File("/sdcard/romtoolbox/boot_animations");

	/** The phone with its stock animation, nothing downloaded, no backup. */
	@Before
	public void freshPhone() throws Exception {
		Files.copy(Paths.get("stubs/device/fs" + STOCK), Paths.get(STOCK), StandardCopyOption.REPLACE_EXISTING);
		new ProcessBuilder("rm", "-rf", DIR.getPath(), "/sdcard/romtoolbox/tmp", "/sdcard/anim.zip",
				"/sdcard/anim.gif", "/data/local/bootanimation.zip", "/system/bin/bootanimation.bak")
				.inheritIO().start().waitFor();
		Files.copy(Paths.get("stubs/device/fs/system/bin/bootanimation"), Paths.get("/system/bin/bootanimation"),
				StandardCopyOption.REPLACE_EXISTING);
		Files.write(Paths.get(Host.DEVICE_LOG), new byte[0]);
	}

	static Host start() throws Exception {
		return Host.start(StartBootAnimations.class).step("wait:1").step("tap:Ok");
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	static String mode(String path) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(path)));
	}

	@Test
	public void serverListsSearchesDownloadsAndDeletes() throws Exception {
		Host h = start();
		assertTrue(h.screen().contains("Blue Spin") && h.screen().contains("Green Wave"));
		h.step("tap:Green Wave").step("tap:Favorite").step("menu:Favorites");
		assertTrue(h.screen().contains("Green Wave"));
		assertFalse(h.screen().contains("Red Pulse"));
		h.step("menu:Favorites").step("tap:Red Pulse").step("tap:Download").step("wait:1");
		assertArrayEquals(bytes(SERVER + "red_pulse.zip"), bytes(DIR + "/red_pulse.zip"));
		h.step("tap:Red Pulse").step("tap:Delete");
		assertFalse(new File(DIR, "red_pulse.zip").exists());
	}

	@Test
	public void installCopiesToTheChosenLocation() throws Exception {
		Host h = start().step("tap:Blue Spin").step("tap:Install").step("wait:1");
		assertArrayEquals(bytes(SERVER + "blue_spin.zip"), bytes(STOCK));
		assertEquals("rwxr-xr-x", mode(STOCK));

		h.step("menu:Install Location").step("tap:/system/media").step("tap:/data/local").step("tap:Save");
		assertEquals("/data/local/bootanimation.zip", PreferenceManager.getDefaultSharedPreferences(h.top())
				.getString("ba_install_location", null));
		h.step("tap:Green Wave").step("tap:Install").step("wait:1");
		assertArrayEquals(bytes(SERVER + "green_wave.zip"), bytes("/data/local/bootanimation.zip"));
	}
}
