/*
 * Drives the root browser through Host, which taps, types and picks menu items by their visible
 * text and throws when a step finds nothing to act on; each test then checks the files on disk,
 * the tabs' paths, toasts or the intents the app started. RootBrowser.sFileLists is static, so
 * tab() reads whichever browser the latest steps left. folder() rebuilds a scratch folder under
 * /sdcard/rbtest for each test, while SAMPLES holds fixed sample files. Tests that refuse su
 * create SU_DENIED, and the @After hook removes it.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valdaza.apps.root.Permission;
import com.valdaza.apps.root.Root;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.FileLister;
import com.valdaza.file.manager.texteditor.TextEditor;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.viewer.GifViewer;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartRootBrowser;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RootBrowserTest {

	/** The phone's sample files (stubs/device/fs/sdcard/rootbrowser). */
	private static final String SAMPLES = "/sdcard/rootbrowser";
	/**
	 * While this file exists, the tests expect su to be refused; RebooterTest uses the same path.
	 */
	private static final File SU_DENIED = new File("/data/local/tmp/su_denied");

	@After
	public void grantSu() {
		// Runs after every test, so a refusal cannot carry into the next test; delete simply
		// returns false when the file is absent.
		SU_DENIED.delete();
	}

	private static FileList tab(int position) {
		// Index 0 is the tab labelled Root and 1 the one labelled Storage, as
		// browsesFoldersInTwoTabs switches between them.
		return RootBrowser.sFileLists.get(position);
	}

	/** Starts the browser and goes to the folder with "Go to folder". */
	private static Host browse(String folder) throws Exception {
		return goTo(Host.start(StartRootBrowser.class), folder);
	}

	private static Host goTo(Host h, String folder) throws Exception {
		// Tapping "/" focuses the path field, and type appends to it, so only the text after the
		// first character is typed; for example, "/sdcard/rbtest/edit" types "sdcard/rbtest/edit".
		return h.step("menu:Home").step("menu:Go to folder").step("tap:/").step("type:" + folder.substring(1)).step("tap:Ok");
	}

	/** Closes the app's open shells, whose waiting readers would keep the host settling. */
	private static void closeShells() {
		// Later commands then open a fresh shell, which is how a newly created SU_DENIED takes
		// effect.
		Root.destroy();
	}

	/** An empty folder of the phone's storage, holding the given text files. */
	private static File folder(String name, String... files) throws Exception {
		File dir = new File("/sdcard/rbtest/" + name);
		// Deleting first makes reruns start empty; each listed file then holds the four bytes
		// "text".
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		for (String file : files)
			Files.write(new File(dir, file).toPath(), "text".getBytes());
		return dir;
	}

	private static String read(File file) throws Exception {
		// The trim drops any trailing newline the editor may write, so contents compare as plain
		// words.
		return new String(Files.readAllBytes(file.toPath())).trim();
	}

	@Test
	public void browsesFoldersInTwoTabs() throws Exception {
		Host h = Host.start(StartRootBrowser.class).step("tap:data");
		assertEquals("/data", tab(0).mPath);
		assertTrue(h.screen().contains("local"));
		// Tab 1 moves to /etc while tab 0 stays at /data, which shows the tabs keep separate
		// paths.
		h.step("tap:Storage").step("menu:Home").step("tap:etc");
		assertEquals("/etc", tab(1).mPath);
		// Back inside a tab goes up one folder instead of leaving the browser.
		h.step("back");
		assertEquals("/", tab(1).mPath);
		h.step("tap:Root").step("tap:..");
		assertEquals("/", tab(0).mPath);
	}

	@Test
	public void editsAndSavesATextFile() throws Exception {
		File dir = folder("edit", "notes.txt");
		Host h = browse(dir.getPath()).step("tap:notes.txt");
		assertTrue(h.top() instanceof TextEditor);
		// "tap:text" taps the editor field showing the file's content, and Host appends to the
		// field tapped last, giving "text" + " edited".
		h.step("tap:text").step("type: edited").step("menu:Save");
		assertEquals("text edited", read(new File(dir, "notes.txt")));
		assertEquals("Saved notes.txt", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensAFileWhoseNameHoldsAHash() throws Exception {
		File dir = folder("hash", "a#1.txt");
		Host h = browse(dir.getPath()).step("tap:a#1.txt");
		assertTrue(h.top() instanceof TextEditor);
		// In a URI a '#' starts the fragment, so the path still ending in "a#1.txt" shows the hash
		// was encoded rather than cut off.
		assertEquals(dir + "/a#1.txt", h.top().getIntent().getData().getPath());
	}

	@Test
	public void opensFilesByType() throws Exception {
		// The log only grows, so a snapshot taken here lets substring(log.length()) isolate what
		// this test added.
		String log = Host.deviceLog();
		Host h = browse(SAMPLES).step("tap:app.apk").step("tap:Install");
		// Closes the shell that ran the install before the log is read.
		closeShells();
		assertTrue(Host.deviceLog().substring(log.length()).contains("pm install -r /sdcard/rootbrowser/app.apk"));
		assertTrue(h.step("tap:hello.sh").step("tap:Execute").screen().contains("script says hi"));
		closeShells();
		h.step("tap:Ok");
		for (String archive : new String[] { "bundle.zip", "bundle.tar" }) {
			assertTrue(archive, h.step("tap:" + archive).step("tap:inner").screen().contains("in.txt"));
			// Two backs leave the "inner" folder and then the archive itself.
			h.step("back").step("back");
		}
		assertTrue(h.step("tap:pack.rar").step("tap:docs").step("tap:readme.txt").screen().contains("hello from rar"));
		// Three backs climb out of docs, then the rar, back to the samples folder.
		h.step("back").step("back").step("back").step("tap:anim.gif");
		assertTrue(h.top() instanceof GifViewer);
		assertEquals(SAMPLES + "/anim.gif", h.top().getIntent().getData().getPath());
	}

	@Test
	public void longPressActionsChangeTheFiles() throws Exception {
		File dir = folder("actions", "a.txt");
		new File(dir, "sub").mkdir();
		Host h = browse(dir.getPath()).step("longtap:a.txt").step("tap:Copy").step("tap:sub").step("tap:Select");
		assertEquals("text", read(new File(dir, "sub/a.txt")));
		// The rename field shows "a.txt"; tapping it and typing appends ".old".
		h.step("longtap:a.txt").step("tap:Rename").step("tap:a.txt").step("type:.old").step("tap:Ok");
		File renamed = new File(dir, "a.txt.old");
		h.step("longtap:a.txt.old").step("tap:Permissions").step("type:0600").step("tap:Ok");
		// The mode change runs through a shell, which is closed before the mode is read.
		closeShells();
		// Mode 0600 reads as rw------- in the POSIX string form.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(renamed.toPath())));
		h.step("longtap:a.txt.old").step("tap:Move").step("tap:sub").step("tap:Select");
		assertTrue(new File(dir, "sub/a.txt.old").exists() && !renamed.exists());
		// The first Delete is the long-press action and the second confirms it.
		h.step("longtap:sub").step("tap:Delete").step("tap:Delete");
		assertFalse(new File(dir, "sub").exists());
	}

	@Test
	public void extractsAZipAndBookmarksAFolder() throws Exception {
		Host h = browse(SAMPLES).step("longtap:bundle.zip").step("tap:Extract");
		assertEquals("zipped", read(new File(Constants.EXTRACTED_DIR, "bundle/inner/in.txt")));
		File dir = folder("bookmark");
		new File(dir, "kept").mkdir();
		// The bookmark list shows each bookmark as its full path, so that path is tapped.
		goTo(h, dir.getPath()).step("longtap:kept").step("tap:Bookmark").step("menu:Home").step("menu:Bookmark")
				.step("tap:" + dir + "/kept");
		assertEquals(dir + "/kept", tab(0).mPath);
	}

	@Test
	public void sharesOneOrSeveralFiles() throws Exception {
		File[] files = { new File(SAMPLES, "notes.txt"), new File(SAMPLES, "anim.gif") };
		Activity browser = Host.start(StartRootBrowser.class).top();
		new ShareFile(browser, files[0]).share();
		new ShareFile(browser, files).share();
		Intent both = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the latest first
		Intent one = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Share intents come wrapped, so EXTRA_INTENT holds the real send; a single file travels
		// as a file Uri in EXTRA_STREAM.
		assertEquals(Uri.fromFile(files[0]), ((Intent) one.getParcelableExtra(Intent.EXTRA_INTENT))
				.getParcelableExtra(Intent.EXTRA_STREAM));
		// Several files switch the wrapped intent to ACTION_SEND_MULTIPLE.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) both.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void pickerReturnsThePickedFile() throws Exception {
		Host h = Host.start(FilePicker.class);
		// The picker is captured before the steps, because once it finishes Host drops it from the
		// stack and top() no longer returns it.
		Activity picker = h.top();
		h.step("tap:rootbrowser").step("tap:notes.txt");
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(SAMPLES + "/notes.txt", shadowOf(picker).getResultIntent().getData().getPath());
	}

	@Test
	public void missingPathsAndRefusedSuShowErrors() throws Exception {
		Host h = browse("/nothing/here");
		assertEquals("/nothing/here is not a folder", ShadowToast.getTextOfLatestToast());
		// A path that is not a folder leaves the tab where it was.
		assertEquals("/", tab(0).mPath);
		File dir = folder("refused", "a.txt");
		SU_DENIED.createNewFile();
		// Closing the open shells makes the next command ask su again and meet the refusal.
		closeShells();
		goTo(h, dir.getPath()).step("longtap:a.txt").step("tap:Permissions").step("type:0600").step("tap:Ok");
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		Host.start(new Intent(RuntimeEnvironment.getApplication(), TextEditor.class)
				.setData(Uri.parse("file:///nothing/here.txt")));
		assertEquals("Cannot open /nothing/here.txt", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileRulesOfTheBrowser() throws Exception {
		assertEquals(FileType.FileTypes.IMAGE, FileType.getFileType("PNG"));
		assertEquals(FileType.FileTypes.UNKNOWN, FileType.getFileType(null));
		// the Permissions prompt keeps the execute bit of a setuid file
		assertEquals("4755", Permission.parsePermissionMode("-rwsr-xr-x"));
		// A lowercase 's' means setuid plus owner execute, giving 4755; an uppercase 'S' means
		// setuid without execute, so the owner's rw- is 6 and the result is 4655.
		assertEquals("4655", Permission.parsePermissionMode("-rwSr-xr-x"));
		assertEquals(Arrays.asList("inner"), FileUtils.listRootDirsInZip(SAMPLES + "/bundle.zip"));
		assertEquals(Arrays.asList("inner/in.txt"), FileUtils.listFilesInZip(SAMPLES + "/bundle.zip", "inner"));
		FileLister folders = new FileLister(RuntimeEnvironment.getApplication());
		folders.setOnlyListDirs(true);
		// The samples folder holds only files, so listing folders alone yields none.
		assertEquals(0, folders.listFiles(SAMPLES).size());
		// the builder keeps what it was not asked to change
		browse(SAMPLES);
		// Building without any setters must leave these three settings at their defaults.
		new FileListPrefBuilder(tab(0)).build();
		assertEquals(Constants.EXIT_ON_SECOND_ATTEMPT, tab(0).mOnBackPressedBehavior);
		assertTrue(tab(0).mNavigationBarBrowsing);
		assertEquals(Constants.ACTION_TOOLBAR_ITEMS, tab(0).mActionToolbarItems);
	}
}
