/*
 * Drives the SD booster: preset and custom read-ahead values written to the kernel file
 * SdBooster.READ_AHEAD_KB, an empty custom value that must not be written, re-applying at boot,
 * the read and write benchmark, and the storage chart with its du sizing outside the sdcard.
 * phone() runs before each test, pointing external storage at /sdcard and resetting the read-ahead
 * file to 128, so every test starts from the same value.
 */
package com.valdaza.apps.sdboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.jrummyapps.sdbooster.R;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartSdBoost;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdBoosterTest {

	private static final File SDCARD = new File("/sdcard");

	@Before
	public void phone() throws Exception {
		// Later tests may repoint storage; this resets it for each test.
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		write(SdBooster.READ_AHEAD_KB, "128\n");
	}

	private static void write(String path, String text) throws Exception {
		// Creates missing parent folders first, so nested paths can be written; Files.write
		// replaces any earlier content.
		new File(path).getParentFile().mkdirs();
		Files.write(Paths.get(path), text.getBytes());
	}

	/** Picks a preset in the booster's spinner (the benchmark page beside it shows the same sizes). */
	private static Host pick(Host h, String preset) throws Exception {
		Spinner spinner = (Spinner) h.top().findViewById(R.id.sdboost_spinner);
		// Selects the entry equal to the preset; if none matches, the selection stays as it was.
		// wait:0 lets the selection reach the activity.
		for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(preset)) spinner.setSelection(i);
		return h.step("wait:0");
	}

	private static String readAhead() throws Exception {
		return new String(Files.readAllBytes(Paths.get(SdBooster.READ_AHEAD_KB))).trim();
	}

	@Test
	public void presetAndCustomValuesReachTheKernel() throws Exception {
		Host h = Host.start(StartSdBoost.class);
		// The current value is read from the read-ahead file written in phone().
		assertTrue(h.screen(), h.screen().contains("Current Value: 128KB"));
		pick(h, "2048KB").step("menu:Apply boost");
		assertEquals("2048", readAhead());
		// The typed custom value is written as is and then shown as the current value.
		h.step("tap:Custom").step("type:777").step("menu:Apply boost");
		assertEquals("777", readAhead());
		assertTrue(h.screen(), h.screen().contains("Current Value: 777KB"));
	}

	@Test
	public void emptyCustomValueIsNotWrittenAndGarbageReadsAs128() throws Exception {
		// Unparseable content shows as 128; applying an empty custom value must leave the file and
		// the stored preference untouched.
		write(SdBooster.READ_AHEAD_KB, "fast\n");
		Host h = Host.start(StartSdBoost.class);
		assertTrue(h.screen(), h.screen().contains("Current Value: 128KB"));
		h.step("tap:Custom").step("menu:Apply boost");
		assertEquals("fast", readAhead());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.contains(SdBooster.KEY_SDBOOST_VALUE));
	}

	@Test
	public void valueIsAppliedAtBoot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The pick is not applied by hand, so the file only reaches 1024 if the boot step applies
		// the saved value.
		pick(Host.start(StartSdBoost.class), "1024KB").step("tap:Apply on boot").step("boot");
		assertEquals("1024", readAhead());
	}

	@Test
	public void benchmarkShowsWriteAndReadSpeeds() throws Exception {
		Locale.setDefault(Locale.GERMANY); // a comma locale: the speeds still show
		Host h = Host.start(StartSdBoost.class);
		((SeekBar) h.top().findViewById(R.id.seekbar)).setProgress(0);
		// Each tap unchecks a size, so only 128KB stays checked and gets measured.
		for (String b : new String[] { "512KB", "1024KB", "2048KB", "3072KB", "4096KB" }) h.step("tap:" + b);
		h.step("tap:Start");
		// Only 128KB has speeds, and they use a dot even under the German locale; the unchecked
		// 512KB row stays empty.
		assertTrue(h.screen(), h.screen().matches("(?s).*\\[x\\] 128KB\nWrite: [\\d.]+ MB/s\nRead: [\\d.]+ MB/s\n\\[ \\] 512KB\nWrite: \nRead: .*"));
		// The benchmark's temporary file must be deleted afterwards.
		assertFalse(new File(SDCARD, "disk-benchmark-temp").exists());
	}

	@Test
	public void storageChartListsLargestFirstAndDrillsDown() throws Exception {
		// Listings are cached per folder for the process, so this test charts a storage of its own.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard/chart"));
		// new char[3000] is 3000 NUL characters, one byte each when encoded, so Music holds 3000 +
		// 8 = 3008 bytes, shown as 3.01 kB, ahead of notes.txt at 500 B.
		write("/sdcard/chart/Music/song.mp3", new String(new char[3000]));
		write("/sdcard/chart/Music/list.m3u", "song.mp3");
		write("/sdcard/chart/notes.txt", new String(new char[500]));
		Host h = Host.start(StartSdBoost.class);
		assertTrue(h.screen(), h.screen().contains("Parent Folder\nMusic/\n3.01 kB\nnotes.txt\n500 B\n"));
		h.step("tap:Music/");
		// Inside Music the files sort the same way: song.mp3 at 3.00 kB, then the 8-byte list.m3u.
		assertTrue(h.screen(), h.screen().contains("Parent Folder\nsong.mp3\n3.00 kB\nlist.m3u\n8 B\n"));
		h.step("tap:Parent Folder");
		assertTrue(h.screen(), h.screen().contains("Parent Folder\nMusic/\n"));
	}

	@Test
	public void foldersOutsideTheSdcardAreSizedWithRootDu() throws Exception {
		// Outside the sdcard, sizes come from du, which counts whole 1024-byte blocks, so folder a
		// shows at least 9000 and a multiple of 1024 and sorts first.
		write("/data/local/tmp/chart/a/big", new String(new char[9000]));
		write("/data/local/tmp/chart/small", "x");
		List<FileStatHelper.FileStat> stats = FileStatHelper.getFileStats(RuntimeEnvironment.getApplication(),
				new File("/data/local/tmp/chart"));
		assertEquals(2, stats.size());
		assertEquals("/data/local/tmp/chart/a", stats.get(0).file.getPath());
		assertTrue(stats.get(0).bytes >= 9000 && stats.get(0).bytes % 1024 == 0);
		assertEquals("/data/local/tmp/chart/small", stats.get(1).file.getPath());
	}
}
