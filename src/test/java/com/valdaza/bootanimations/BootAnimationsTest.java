/*
 * Drives the boot animation manager under Robolectric with native graphics. Each test starts from
 * freshPhone(), then from start(), which launches the app, waits for the server list and taps Ok.
 * Server files are read from a local stub directory and compared byte for byte with what lands on
 * the stock path, the download folder or another install location. Device state is checked through
 * file contents and permissions, getprop values and the device log. Root-dependent paths are
 * exercised with the su_denied marker plus Root.closeRootShell(). Static FeatureHelper switches
 * are shared by every test in the JVM, so the lite test puts them back in a finally block.
 */
package com.valdaza.bootanimations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.jrummyapps.bootanimations.R;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.bootanimations.BootAnimationsLite;
import com.valdaza.bootanimations.actions.BootAnimationActions;
import com.valdaza.bootanimations.actions.BootAnimationActions.BootAnimAction;
import com.valdaza.bootanimations.actions.FeatureHelper;
import com.valdaza.bootanimations.activities.BootAnimationPrefs;
import com.valdaza.bootanimations.activities.BootAnimationPreviewActivity;
import com.valdaza.bootanimations.activities.GifToBootActivity;
import com.valdaza.bootanimations.data.ServerData;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.types.BootAnimation.DownloadStatus;
import com.valdaza.file.manager.viewer.GifDecoder;

import com.valdaza.liberty.toolboxprp.launcher.activities.StartBootAnimations;
import com.valdaza.run.Host;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipFile;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootAnimationsTest {

	/**
	 * SERVER is the local copy of the server's files, STOCK the phone's animation path, DIR the
	 * folder downloads go to.
	 */
	static final String SERVER = "stubs/server/downloads.example/bootanimations/";
	static final String STOCK = "/system/media/bootanimation.zip";
	static final File DIR = new File("/sdcard/romtoolbox/boot_animations");

	/** The phone with its stock animation, nothing downloaded, no backup. */
	@Before
	public void freshPhone() throws Exception {
		Files.copy(Paths.get("stubs/device/fs" + STOCK), Paths.get(STOCK), StandardCopyOption.REPLACE_EXISTING);
		// Removes downloads, temp files, the sample files and the alternate install target;
		// waitFor holds the test until the deletion is done.
		new ProcessBuilder("rm", "-rf", DIR.getPath(), "/sdcard/romtoolbox/tmp", "/sdcard/anim.zip",
				"/sdcard/anim.gif", "/data/local/bootanimation.zip", "/system/bin/bootanimation.bak")
				.inheritIO().start().waitFor();
		// Restores the player binary, which the disable step of another test deletes.
		Files.copy(Paths.get("stubs/device/fs/system/bin/bootanimation"), Paths.get("/system/bin/bootanimation"),
				StandardCopyOption.REPLACE_EXISTING);
		// Truncates the device log, so deviceLog() holds only this test's entries.
		Files.write(Paths.get(Host.DEVICE_LOG), new byte[0]);
	}

	static Host start() throws Exception {
		// The one-second wait lets the server list load before Ok is tapped.
		return Host.start(StartBootAnimations.class).step("wait:1").step("tap:Ok");
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	static String mode(String path) throws Exception {
		// Returns the permissions as text, for example "rwxr-xr-x".
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(path)));
	}

	@Test
	public void serverListsSearchesDownloadsAndDeletes() throws Exception {
		Host h = start();
		assertTrue(h.screen().contains("Blue Spin") && h.screen().contains("Green Wave"));
		h.step("menu:Search").step("type:GRE");
		assertTrue(h.screen().contains("Green Wave") && !h.screen().contains("Blue Spin"));
		h.step("tap:Green Wave").step("tap:Favorite").step("menu:Favorites");
		assertTrue(h.screen().contains("Green Wave"));
		assertFalse(h.screen().contains("Red Pulse"));
		// The second Favorites pick returns to the full list, where Red Pulse can be tapped.
		h.step("menu:Favorites").step("tap:Red Pulse").step("tap:Download").step("wait:1");
		assertArrayEquals(bytes(SERVER + "red_pulse.zip"), bytes(DIR + "/red_pulse.zip"));
		h.step("tap:Red Pulse").step("tap:Delete");
		assertFalse(new File(DIR, "red_pulse.zip").exists());
	}

	@Test
	public void cancelStopsTheDownloadAndDropsThePart() throws Exception {
		Host h = start();
		// The third server item, whose download is expected at red_pulse.zip.
		BootAnimation red = ServerData.getBootAnimData().mAdapter.getListItems().get(2);
		BootAnimationActions actions = new BootAnimationActions(h.top());
		File zip = new File(DIR, "red_pulse.zip");
		// the downloader waits to report its first bytes until the user has cancelled
		synchronized (ReflectionHelpers.<Object>getStaticField(Message.class, "sPoolSync")) {
			actions.handleAction(BootAnimAction.Download, red);
			while (!zip.exists()) Thread.sleep(10);
			// While the download runs, the fourth action item becomes the cancel entry.
			assertEquals("Cancel download", actions.getItems(red).get(3).label);
			actions.handleAction(BootAnimAction.Cancel_Download, red);
		}
		// Once the lock is released, the wait lets the downloader see the cancel and delete its
		// part file.
		h.step("wait:1");
		assertFalse(zip.exists());
		assertEquals(DownloadStatus.Normal, red.getDownloadStatus());
	}

	@Test
	public void liteKeepsThePaidFeaturesLocked() throws Exception {
		// The lite launch changes static FeatureHelper switches; the finally block restores the
		// full app's values so later tests are unaffected.
		try {
			Host h = Host.start(BootAnimationsLite.class).step("wait:1").step("tap:Ok");
			h.step("tap:Blue Spin").step("tap:Install").step("wait:1");
			// Installing still works in the lite app.
			assertArrayEquals(bytes(SERVER + "blue_spin.zip"), bytes(STOCK));
			h.step("tap:Blue Spin").step("tap:Preview").step("tap:Unlock boot previews");
			assertFalse(FeatureHelper.ENABLE_PREVIEWS); // billing answers unpaid
			assertFalse(h.top() instanceof BootAnimationPreviewActivity);
			// The lite app leaves the gif-to-boot activity disabled in the package manager.
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, h.top().getPackageManager()
					.getComponentEnabledSetting(new ComponentName(h.top(), GifToBootActivity.class)));
		} finally { // the full app's switches
			FeatureHelper.ENABLE_PREVIEWS = FeatureHelper.ENABLE_GIF_TO_BOOT = FeatureHelper.ENABLE_BOOT_RANDOMIZER = true;
			FeatureHelper.DISABLE_ADS = true;
			FeatureHelper.mOnProFeatureClickedListener = null;
		}
	}

	@Test
	public void installCopiesToTheChosenLocation() throws Exception {
		Host h = start().step("tap:Blue Spin").step("tap:Install").step("wait:1");
		assertArrayEquals(bytes(SERVER + "blue_spin.zip"), bytes(STOCK));
		// The installed animation gets mode rwxr-xr-x.
		assertEquals("rwxr-xr-x", mode(STOCK));

		// Picks /data/local as the install location and saves it to preferences.
		h.step("menu:Install Location").step("tap:/system/media").step("tap:/data/local").step("tap:Save");
		assertEquals("/data/local/bootanimation.zip", PreferenceManager.getDefaultSharedPreferences(h.top())
				.getString("ba_install_location", null));
		h.step("tap:Green Wave").step("tap:Install").step("wait:1");
		assertArrayEquals(bytes(SERVER + "green_wave.zip"), bytes("/data/local/bootanimation.zip"));
	}

	static String entry(String zip, String name) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			// Reads one zip entry as text; getEntry gives null for a missing name, which makes
			// getInputStream fail.
			return new String(z.getInputStream(z.getEntry(name)).readAllBytes());
		}
	}

	static String getprop(String name) throws Exception {
		// Runs getprop on the host; trim drops the trailing newline.
		Process p = new ProcessBuilder("getprop", name).start();
		return new String(p.getInputStream().readAllBytes()).trim();
	}

	@Test
	public void previewPlaysThePartsAndPreviewCurrentRunsThePhonesPlayer() throws Exception {
		Host h = start().step("tap:Blue Spin").step("tap:Download").step("wait:1")
				.step("tap:Blue Spin").step("tap:Preview").step("wait:1");
		assertTrue(h.top() instanceof BootAnimationPreviewActivity);
		// The preview unpacks the animation into the cache, one folder per part.
		File parts = new File(h.top().getCacheDir(), "bootanimation");
		assertTrue(new File(parts, "part1/001.png").exists());
		assertTrue(((ImageView) h.top().findViewById(R.id.previewHolder)).getDrawable() != null);
		h.step("back").step("menu:Preview current").step("wait:1");
		// Preview current runs the phone's player with the exit property at 0, and leaving it sets
		// the property to 1.
		assertEquals("0", getprop("service.bootanim.exit"));
		assertTrue(Host.deviceLog().contains("bootanimation"));
		h.step("back").step("wait:1");
		assertEquals("1", getprop("service.bootanim.exit"));
	}

	@Test
	public void localTabInstallsAZipWithDescTxt() throws Exception {
		// Copies a server zip to /sdcard so the Local tab lists it.
		Files.copy(Paths.get(SERVER + "green_wave.zip"), Paths.get("/sdcard/anim.zip"));
		Host h = start().step("tap:Local").step("tap:anim.zip");
		assertTrue(h.screen().contains("Create gif"));
		h.step("tap:Install").step("wait:1");
		assertArrayEquals(bytes(SERVER + "green_wave.zip"), bytes(STOCK));
	}

	@Test
	public void randomizerInstallsTheNextOneAtBoot() throws Exception {
		// Reports external storage as mounted before the app starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host h = start();
		for (String name : new String[] { "Red Pulse", "Green Wave", "Blue Spin" })
			h.step("tap:" + name).step("tap:Download").step("wait:1").step("tap:" + name).step("tap:Add to randomizer");
		h.step("tap:Red Pulse").step("tap:Favorite").step("menu:Favorites"); // the server list shows Red Pulse only
		h.step("tap:Randomize").step("tap:Blue Spin").step("tap:Remove");
		h.step("tap:Green Wave").step("tap:Set as next").step("tap:OFF"); // the action bar's switch
		assertTrue(PreferenceManager.getDefaultSharedPreferences(h.top()).getBoolean("ba_randomize_enabled", false));

		// The boot step installs the animation set as next and clears ba_next_boot_id afterwards.
		h.step("boot");
		assertArrayEquals(bytes(SERVER + "green_wave.zip"), bytes(STOCK));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertFalse(prefs.contains("ba_next_boot_id"));
	}

	@Test
	public void gifFromAnAnimationAndAnAnimationFromTheGif() throws Exception {
		Host h = start().step("tap:Blue Spin").step("tap:Download").step("wait:1")
				.step("tap:Blue Spin").step("tap:Create gif").step("tap:Ok").step("wait:1");
		GifDecoder gif = new GifDecoder();
		// A read that returns 0 is the success the test expects before checking the frames.
		assertEquals(0, gif.read(new FileInputStream("/sdcard/blue_spin.gif")));
		assertEquals(4, gif.getFrameCount());
		assertEquals(100, gif.getDelay(0));
		assertEquals(0xff0000ff, gif.getFrame(0).getPixel(5, 5));
		assertEquals(0xff8080ff, gif.getFrame(2).getPixel(5, 5));

		// Opens the gif just created in the gif-to-boot activity through a file URI.
		Host.start(new Intent(h.top(), GifToBootActivity.class).setData(Uri.fromFile(new File("/sdcard/blue_spin.gif"))))
				.step("tap:Ok").step("wait:2");
		assertTrue(ShadowToast.showedToast("Success!"));
		// desc.txt gives width, height and fps on its first line, then a part line: play once, no
		// pause, folder part0.
		assertEquals("32 48 10\np 1 0 part0\n", entry("/sdcard/blue_spin.zip", "desc.txt"));
		new File("/sdcard/blue_spin.zip").delete();
	}

	@Test
	public void gifInstallRefusedBySuSaysItFailed() throws Exception {
		Files.copy(Paths.get("/sdcard/rootbrowser/anim.gif"), Paths.get("/sdcard/anim.gif"));
		File suDenied = new File("/data/local/tmp/su_denied");
		suDenied.createNewFile();
		// Keeps the failed install's toast as the latest one.
		Root.closeRootShell(); // an open root shell keeps its root
		try {
			Host.start(new Intent(RuntimeEnvironment.getApplication(), GifToBootActivity.class)
					.setData(Uri.fromFile(new File("/sdcard/anim.gif")))).step("tap:Ok").step("wait:2")
					.step("tap:Install").step("wait:2");
		} finally {
			suDenied.delete();
		}
		assertEquals("Install failed", ShadowToast.getTextOfLatestToast());
		// The stock animation still matches the stub copy after the refused install.
		assertArrayEquals(bytes("stubs/device/fs" + STOCK), bytes(STOCK));
	}

	@Test
	public void descTxtEditorSetsSizeAndFps() throws Exception {
		// Typing 0 after tapping 32 and 10 turns them into 320 and 100, which the first line of
		// desc.txt then shows.
		Host h = start().step("tap:Green Wave").step("tap:Download").step("wait:1")
				.step("tap:Green Wave").step("tap:Desc txt editor").step("tap:Yes").step("wait:1")
				.step("tap:32").step("type:0").step("tap:10").step("type:0").step("tap:Ok").step("wait:1");
		assertEquals("320 48 100", entry(DIR + "/green_wave.zip", "desc.txt").split("\n")[0]);
		// The rewritten zip still holds non-empty frame images.
		assertTrue(entry(DIR + "/green_wave.zip", "part0/002.png").length() > 0);
	}

	@Test
	public void backupRestoreDisableEnableAndRemoveAll() throws Exception {
		Host h = start().step("menu:Backup And Restore").step("tap:Backup");
		// The stub stock animation has the same bytes as the server's red_pulse.zip, so the backup
		// is compared with that file.
		assertArrayEquals(bytes(SERVER + "red_pulse.zip"), bytes(DIR + "/backups/bootanimation.zip"));
		// Overwrites the stock file with one byte so the restore is visible.
		Files.write(Paths.get(STOCK), new byte[] { 1 });
		h.step("menu:Backup And Restore").step("tap:Restore").step("tap:bootanimation.zip").step("wait:1");
		assertArrayEquals(bytes(SERVER + "red_pulse.zip"), bytes(STOCK));

		h.step("menu:Preferences").step("tap:Find locations");
		assertTrue(h.screen().contains("/system/media/bootanimation.zip"));
		h.step("back").step("tap:Manage Boot Animation").step("tap:Disable Boot Animation").step("tap:Ok").step("wait:1");
		// Disabling removes the player binary and sets debug.sf.nobootanimation to 1.
		assertFalse(new File("/system/bin/bootanimation").exists());
		assertEquals("1", getprop("debug.sf.nobootanimation"));
		h.step("tap:Manage Boot Animation").step("tap:Enable Boot Animation").step("tap:Ok").step("wait:1");
		assertTrue(new File("/system/bin/bootanimation").exists());
		assertEquals("1", getprop("ro.kernel.android.bootanim"));
		h.step("tap:Manage Boot Animation").step("tap:Remove Boot Animations").step("tap:Ok").step("wait:1");
		// Remove deletes the stock animation.
		assertFalse(new File(STOCK).exists());
	}

	@Test
	public void restoreWithoutABackupSaysSo() throws Exception {
		start().step("menu:Backup And Restore").step("tap:Restore");
		// With no backup folder present, Restore only shows a toast.
		assertEquals("No backup found", ShadowToast.getTextOfLatestToast());
	}
}
