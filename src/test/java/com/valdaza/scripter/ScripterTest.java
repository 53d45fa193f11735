/*
 * Tests of the scripter screens under Robolectric, driving the app through chained Host steps and
 * checking three things: the screen text, the files the scripts write under /data/local/tmp and
 * /sdcard, and the rows stored in ScripterDatabase. Most tests build their script with newScript
 * and read the stored rows back with scripts(). OUT is the file the test scripts write to show
 * they ran, and SU_DENIED is created only by the refused-su test. clean() removes both files after
 * every test.
 */
package com.valdaza.scripter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.valdaza.liberty.toolboxprp.launcher.activities.StartScripter;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartTerm;
import com.valdaza.run.Host;
import com.valdaza.scripter.db.ScripterDatabase;
import com.valdaza.scripter.types.Script;

import jackpal.androidterm.Term;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScripterTest {

	/**
	 * OUT proves a script's commands ran; the refused-su test creates SU_DENIED and then expects
	 * "Permission denied" and no OUT.
	 */
	private static final File OUT = new File("/data/local/tmp/scripted"), SU_DENIED = new File("/data/local/tmp/su_denied");

	/**
	 * Without this, an OUT left by one test could satisfy another test's OUT.exists() check;
	 * delete on a missing file just returns false.
	 */
	@After
	public void clean() {
		OUT.delete();
		SU_DENIED.delete();
	}

	/**
	 * Returns the Host after Save, so callers can keep chaining steps on the same screen.
	 */
	private static Host newScript(String name, String commands) throws Exception {
		return Host.start(StartScripter.class).step("menu:New script").step("tap:Name").step("type:" + name)
				.step("tap:Commands").step("type:" + commands).step("tap:Save");
	}

	/**
	 * Opens and closes the database on each call, so every assertion sees the rows stored at that
	 * moment.
	 */
	private static List<Script> scripts() {
		ScripterDatabase db = new ScripterDatabase(RuntimeEnvironment.getApplication()).open(false);
		List<Script> scripts = db.getScripts();
		db.close();
		return scripts;
	}

	/**
	 * Decodes with the platform default charset, which is enough for the ASCII the scripts write.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void scriptIsCreatedEditedAndRun() throws Exception {
		// Typing adds to the existing text, as the rename test shows, so the saved command becomes
		// "echo hi from $(id -u); echo done > /data/local/tmp/scripted".
		Host h = newScript("greet", "echo hi from $(id -u)").step("tap:greet").step("tap:Edit")
				.step("tap:echo hi from $(id -u)").step("type:; echo done > " + OUT);
		assertTrue(h.screen(), h.screen().contains("Edit"));
		h.step("tap:Save").step("tap:greet").step("tap:Run as root");
		// Under root, id -u prints 0.
		assertTrue(h.screen(), h.screen().contains("hi from 0"));
		assertEquals("done\n", read(OUT));
		// Deleted here, so the exists check after the plain Run shows that Run wrote it again.
		OUT.delete();
		h.step("tap:Close").step("tap:greet").step("tap:Run");
		assertTrue(h.screen(), h.screen().contains("hi from"));
		assertTrue(OUT.exists());
		assertTrue(scripts().get(0).getLastRunTime() > 0);
	}

	@Test
	public void refusedSuShowsTheErrorAndDoesNothing() throws Exception {
		SU_DENIED.createNewFile();
		Host h = newScript("s", "echo x > " + OUT).step("tap:s").step("tap:Run as root");
		assertTrue(h.screen(), h.screen().contains("Permission denied"));
		assertFalse(OUT.exists());
	}

	@Test
	public void scriptIsRenamedExportedImportedAndDeleted() throws Exception {
		Host h = newScript("one", "echo 1").step("tap:one").step("tap:Rename").step("tap:one").step("type:two").step("tap:Ok");
		// The typed text is added after the old name: "one" + "two" gives "onetwo".
		assertEquals("onetwo", scripts().get(0).getName());
		h.step("tap:onetwo").step("tap:Export").step("tap:Select");
		assertEquals("echo 1", read(new File("/sdcard/onetwo")));
		h.step("menu:Import from file").step("tap:onetwo");
		// An import adds a second row with the same name rather than replacing the first.
		assertEquals(2, scripts().size());
		assertEquals("echo 1", scripts().get(1).getCommands());
		h.step("tap:onetwo").step("tap:Delete");
		assertEquals(1, scripts().size());
		assertTrue(h.screen(), h.screen().contains("onetwo"));
		// clean() only removes OUT and SU_DENIED, so the exported file is deleted here.
		new File("/sdcard/onetwo").delete();
	}

	@Test
	public void tooLargeFileIsNotImported() throws Exception {
		File big = new File("/sdcard/big.sh");
		// 76 * 1024 = 77824 zero bytes, which the app must refuse to import.
		Files.write(big.toPath(), new byte[76 * 1024]);
		Host.start(StartScripter.class).step("menu:Import from file").step("tap:big.sh");
		// The file is removed before the asserts, so a failing assert does not leave it behind.
		big.delete();
		assertEquals("File too large", ShadowToast.getTextOfLatestToast());
		assertEquals(0, scripts().size());
	}

	@Test
	public void scriptsAreImportedFromTheServer() throws Exception {
		Host h = Host.start(StartScripter.class).step("menu:Import from server").step("tap:Disk usage").step("tap:Import");
		assertTrue(h.screen(), h.screen().contains("Disk usage"));
		assertEquals("df /system /data /cache", scripts().get(0).getCommands().trim());
	}

	@Test
	public void lastRunSortsFirstWhenChosen() throws Exception {
		// commit writes the preference synchronously, before the list screen starts and reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("scripter_sort_type", "last_run").commit();
		Host h = newScript("a", "true").step("menu:New script").step("tap:Name").step("type:b").step("tap:Commands")
				.step("type:true").step("tap:Save");
		// Matching "a\n" and "b\n" finds the list rows rather than the same letter inside other
		// words on the screen.
		assertTrue(h.screen(), h.screen().indexOf("a\n") < h.screen().indexOf("b\n"));
		h.step("tap:b").step("tap:Run").step("tap:Close");
		assertTrue(h.screen(), h.screen().indexOf("b\n") < h.screen().indexOf("a\n"));
	}

	@Test
	public void startTermOpensTheTerminal() throws Exception {
		assertTrue(Host.start(StartTerm.class).top() instanceof Term);
	}
}
