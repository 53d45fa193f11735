/*
 * Exercises the font installer: server fonts listed in their own typefaces, favorites, the
 * preview, installing over system fonts, backup and restore, installing a local .ttf, and the
 * settings. freshPhone copies the stock Roboto fonts back into /system/fonts and clears the
 * backups and sdcard fonts, so every test starts from the shipped state. start() opens the
 * installer and dismisses its opening dialog. Installs and restores finish in the background, so
 * those tests wait a second before assertInstalled compares bytes, mode and owner.
 */
package com.valdaza.font.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.fontinstaller.R;
import com.valdaza.font.manager.activities.FontInstallerActivity;
import com.valdaza.font.manager.adapters.FontListAdapter;
import com.valdaza.font.manager.data.PreviewData;
import com.valdaza.font.manager.data.ServerData;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartFontInstaller;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real fonts: a file that is no font fails to load
public class FontInstallerTest {

	/**
	 * PHONE holds the stock copies and SERVER the files the font server serves; expected bytes are
	 * read from both.
	 */
	private static final String PHONE = "stubs/device/fs/system/fonts/";
	private static final String SERVER = "stubs/server/fonts.example/romtoolbox/goodies/fonts/";
	/**
	 * By default only this font is overwritten: Bold keeps its stock bytes unless the settings add
	 * it.
	 */
	private static final String REGULAR = "/system/fonts/Roboto-Regular.ttf";

	/** The phone's fonts as shipped, no backup, no font on the sdcard's top. */
	@Before
	public void freshPhone() throws Exception {
		for (String f : new String[] { "Roboto-Regular.ttf", "Roboto-Bold.ttf" })
			Files.copy(Paths.get(PHONE + f), Paths.get("/system/fonts/" + f), StandardCopyOption.REPLACE_EXISTING);
		// listFiles returns null when the folder is absent, and the files go first because a
		// folder that still holds files cannot be deleted.
		for (File f : dir("backups").listFiles() == null ? new File[0] : dir("backups").listFiles()) f.delete();
		dir("backups").delete();
		new File("/sdcard/Mono.ttf").delete();
		// Removing these keeps the Local tab from listing files left by another test.
		new File("/sdcard/bad.ttf").delete();
	}

	private static File dir(String name) {
		return new File("/sdcard/romtoolbox/fonts/" + name);
	}

	private static Host start() throws Exception {
		// Host throws if nothing shows "Close", so this also checks that the dialog appears.
		return Host.start(StartFontInstaller.class).step("tap:Close");
	}

	private static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	/** The file holds the font, with the mode and owner the installer sets. */
	private static void assertInstalled(String path, String font) throws Exception {
		Path p = Paths.get(path);
		assertArrayEquals(bytes(font), bytes(path));
		// rw-r--r-- is mode 0644; the "unix" attribute view gives the numeric uid and gid.
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(p)));
		assertEquals(1000, Files.getAttribute(p, "unix:uid"));
		assertEquals(1000, Files.getAttribute(p, "unix:gid"));
	}

	private static ListView serverList(View v) {
		// A depth-first search returns the first list backed by FontListAdapter, or null when
		// there is none.
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof FontListAdapter) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = serverList(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	@Test
	public void serverListsFontsInTheirOwnFaceAndFiltersFavorites() throws Exception {
		Host h = start();
		ListView list = serverList(h.top().getWindow().getDecorView());
		// The server offers two fonts; getChildAt sees only laid-out rows, and both are on screen.
		assertEquals(2, list.getCount());
		Typeface mono = ((TextView) list.getChildAt(0).findViewById(R.id.name)).getTypeface();
		Typeface serif = ((TextView) list.getChildAt(1).findViewById(R.id.name)).getTypeface();
		assertNotEquals(Typeface.DEFAULT, mono);
		// Each row shows its own loaded face: neither is the default and the two differ.
		assertNotEquals(mono, serif);

		h.step("tap:DejaVu Serif").step("tap:Favorite").step("menu:Favorites");
		// The same list view now shows only the favorite, because the filter swaps what its
		// adapter holds.
		assertEquals(1, list.getCount());
		assertEquals("DejaVu Serif", ((FontListAdapter) list.getAdapter()).getItem(0).getName());
	}

	@Test
	public void aFavoriteWhosePreviewFailsToDownloadIsStillAFavorite() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("fi_favorites", "DejaVu Serif").commit();
		// With no cached preview, the list has to download it, and the moved server file makes
		// that download fail.
		new File(ServerData.PREVIEWS_DIR + "DejaVuSerif.ttf").delete();
		Path font = Paths.get(SERVER + "DejaVuSerif.ttf"), away = Paths.get(SERVER + "DejaVuSerif.away");
		Files.move(font, away); // the server has lost the file
		try {
			Host h = start().step("menu:Favorites");
			ListView list = serverList(h.top().getWindow().getDecorView());
			assertEquals(1, list.getCount());
			assertEquals("DejaVu Serif", ((FontListAdapter) list.getAdapter()).getItem(0).getName());
		} finally {
			// Moves the server file back even when an assertion fails, so later tests still find
			// it.
			Files.move(away, font);
		}
	}

	@Test
	public void previewShowsThePhraseOfTheSettingsInTheFont() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("fi_font_phrase", "Sphinx of black quartz").commit();
		Host h = start().step("tap:DejaVu Serif").step("tap:Preview");
		FontInstallerActivity fi = (FontInstallerActivity) h.top();
		assertTrue(fi.isCurrentTab(FontInstallerActivity.FontTab.Preview));
		// sData is a static map keyed by tab name; the Preview entry holds the chosen font.
		PreviewData preview = (PreviewData) FontInstallerActivity.sData.get("Preview");
		assertEquals("DejaVu Serif", preview.getFont().getName());
		TextView phrase = (TextView) fi.findViewById(R.id.preview);
		assertEquals("Sphinx of black quartz", phrase.getText().toString());
		assertEquals(preview.getFont().getTypeface(), phrase.getTypeface());
	}

	@Test
	public void installReplacesTheChosenSystemFontsThenOffersAReboot() throws Exception {
		// Continue confirms the warning, and wait:1 gives the background copy time to finish.
		Host h = start().step("tap:DejaVu Serif").step("tap:Install").step("tap:Continue").step("wait:1");
		assertInstalled(REGULAR, SERVER + "DejaVuSerif.ttf");
		assertArrayEquals(bytes(PHONE + "Roboto-Bold.ttf"), bytes("/system/fonts/Roboto-Bold.ttf"));
		// A default target the phone lacks is skipped, not created.
		assertFalse(new File("/system/fonts/Arial.ttf").exists()); // a default name the phone lacks
		assertTrue(h.screen().contains("Reboot now for the changes to take effect?"));
	}

	@Test
	public void backupAndRestoreTheSystemFonts() throws Exception {
		Host h = start().step("menu:Backup and restore").step("tap:Backup");
		assertArrayEquals(bytes(PHONE + "Roboto-Regular.ttf"), bytes(dir("backups") + "/Roboto-Regular.ttf"));
		assertArrayEquals(bytes(PHONE + "Roboto-Bold.ttf"), bytes(dir("backups") + "/Roboto-Bold.ttf"));

		// Corrupting Regular to three bytes makes the restore's effect visible.
		Files.write(Paths.get(REGULAR), new byte[] { 1, 2, 3 });
		h.step("menu:Backup and restore").step("tap:Restore");
		// The restore asks for confirmation, and its positive button is clicked directly by id.
		ShadowDialog.getLatestDialog().findViewById(R.id.easy_positive).performClick();
		h.step("wait:1");
		assertInstalled(REGULAR, PHONE + "Roboto-Regular.ttf");
		assertTrue(h.screen().contains("Reboot now for the changes to take effect?"));
	}

	@Test
	public void restoreWithoutABackupSaysSo() throws Exception {
		start().step("menu:Backup and restore").step("tap:Restore");
		// freshPhone removed the backups folder, so there is nothing to restore.
		assertEquals("No backup found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void localTabInstallsATtfFromTheSdcard() throws Exception {
		// The Local tab lists fonts on the sdcard's top level, where the copy is placed.
		Files.copy(Paths.get(SERVER + "DejaVuSansMono.ttf"), Paths.get("/sdcard/Mono.ttf"));
		start().step("tap:Local").step("tap:Mono.ttf").step("tap:Install").step("tap:Continue").step("wait:1");
		assertInstalled(REGULAR, "/sdcard/Mono.ttf");
	}

	@Test
	public void aFileThatIsNoFontIsNotInstalled() throws Exception {
		Files.write(Paths.get("/sdcard/bad.ttf"), "not a font".getBytes());
		Host h = start().step("tap:Local").step("tap:bad.ttf").step("tap:Install").step("tap:Continue");
		assertTrue(h.screen().contains("This file is not a font that can be read."));
		// A rejected file leaves the installed Regular font untouched.
		assertArrayEquals(bytes(PHONE + "Roboto-Regular.ttf"), bytes(REGULAR));
	}

	@Test
	public void settingsSetThePhraseTheFontsToOverwriteAndTheInstallPath() throws Exception {
		// The phrase field shows the default sentence; tapping it and typing appends "!".
		// Roboto-Bold is then checked as an extra target, and Select keeps the default install
		// path.
		Host h = start().step("menu:Preferences").step("tap:Font phrase")
				.step("tap:The quick brown fox jumps over the lazy dog").step("type:!").step("tap:OK")
				.step("tap:Fonts to overwrite").step("tap:Roboto-Bold.ttf").step("tap:OK")
				.step("tap:Install path").step("tap:Select").step("back");
		assertEquals("/system/fonts/", PreferenceManager.getDefaultSharedPreferences(h.top())
				.getString("fi_install_path", null));
		TextView phrase = (TextView) h.top().findViewById(R.id.preview);
		assertEquals("The quick brown fox jumps over the lazy dog!", phrase.getText().toString());

		h.step("tap:DejaVu Serif").step("tap:Install").step("tap:Continue").step("wait:1");
		assertInstalled(REGULAR, SERVER + "DejaVuSerif.ttf");
		// With Bold selected, both system fonts now get the chosen font.
		assertInstalled("/system/fonts/Roboto-Bold.ttf", SERVER + "DejaVuSerif.ttf");
	}
}
