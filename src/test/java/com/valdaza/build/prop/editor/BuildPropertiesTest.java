/*
 * Tests the build.prop editor through its list, menus, dialogs, backups and text editor, checking
 * both the rendered screen and the file on disk. keep() reads /system/build.prop before each test
 * and putBack() writes it back and removes the su_denied marker afterwards, so edits never carry
 * over. The tall screen qualifier lets every row render, so screen() sees the whole list. open()
 * launches the editor and taps Close.
 */
package com.valdaza.build.prop.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valdaza.apps.root.Root;
import com.valdaza.build.prop.editor.slidingbar.SlidingBarView;
import com.valdaza.file.manager.texteditor.TextEditor;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartBuildPropEditor;
import com.valdaza.run.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp") // every row of the list shows
public class BuildPropertiesTest {

	private static final File PROP = new File("/system/build.prop");
	private static final File SU_DENIED = new File("/data/local/tmp/su_denied");
	/**
	 * Text of the property file before the test; the tests compare with it and putBack() restores
	 * it.
	 */
	private String mOriginal;

	@Before
	public void keep() throws Exception {
		mOriginal = read(PROP);
	}

	@After
	public void putBack() throws Exception {
		SU_DENIED.delete();
		Files.write(PROP.toPath(), mOriginal.getBytes());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static Host open() throws Exception {
		return Host.start(StartBuildPropEditor.class).step("tap:Close");
	}

	@Test
	public void listsSearchesSortsAndSwitchesViewAndFile() throws Exception {
		Host h = open();
		String s = h.screen();
		// The default order puts dalvik.vm before ro.build.id, so the list starts sorted by name.
		assertTrue(s, s.contains("dalvik.vm.heapsize\n48m\n") && s.indexOf("dalvik.vm") < s.indexOf("ro.build.id"));
		s = h.step("menu:Value (Z-A)").screen();
		// Value (Z-A) puts "user" ahead of "48m", since 'u' sorts after '4'.
		assertTrue(s, s.indexOf("ro.build.type\nuser") < s.indexOf("dalvik.vm"));
		s = h.step("menu:Simple list").screen();
		// The simple list shows names only, one per line.
		assertTrue(s, s.contains("ro.build.type\nro.build.date\n"));
		s = h.step("menu:List all").screen(); // getprop: also /system/default.prop's
		assertTrue(s, s.contains("persist.sys.usb.config\n") && !s.contains("/system/build.prop"));
		s = h.step("menu:/system/default.prop").screen();
		assertTrue(s, s.contains("persist.sys.usb.config") && !s.contains("ro.build.id"));
		s = h.step("menu:List all").step("menu:Detailed list").step("tap:Search").step("type:HEAP").screen();
		assertTrue(s, s.contains("dalvik.vm.heapsize\n48m\n") && !s.contains("ro.build.id"));
	}

	@Test
	public void addsEditsAndDeletesInThePhonesFile() throws Exception {
		// A new property is appended at the end of the file as name=value with a trailing newline.
		Host h = open().step("menu:Add").step("tap:mot.proximity.delay").step("type:100").step("tap:Save");
		assertTrue(read(PROP).endsWith("\nmot.proximity.delay=100\n"));
		assertTrue(h.screen(), h.screen().contains("mot.proximity.delay\n100\n"));
		h.step("tap:ro.sf.lcd_density").step("tap:320").step("tap:Save");
		assertTrue(read(PROP).contains("\nro.sf.lcd_density=320\n"));
		assertTrue(h.screen(), h.screen().contains("ro.sf.lcd_density\n320\n"));
		// Deleting removes the line from the file and the row from the list.
		h.step("tap:ro.build.tags").step("tap:Delete");
		assertFalse(read(PROP).contains("ro.build.tags"));
		assertFalse(h.screen(), h.screen().contains("ro.build.tags"));
	}

	@Test
	public void quickTweakChangesTheProperty() throws Exception {
		Host h = open().step("menu:Build.prop tweaks").step("tap:VM heap size").step("tap:128m").step("tap:Save");
		assertTrue(read(PROP).contains("\ndalvik.vm.heapsize=128m\n"));
		assertTrue(h.screen(), h.screen().contains("dalvik.vm.heapsize=128m") && h.screen().contains("dalvik.vm.heapsize\n128m\n"));
	}

	@Test
	public void backsUpRestoresAndDeletesABackup() throws Exception {
		File dir = new File(SlidingBarView.BACKUP_DIR);
		dir.mkdirs(); // no welcome backup
		// Empties the backup folder so listFiles()[0] is the backup made below.
		for (File f : dir.listFiles()) f.delete();
		Host h = open().step("menu:Backups").step("tap:Create backup");
		File backup = dir.listFiles()[0];
		assertEquals(mOriginal, read(backup));
		assertTrue(backup.getName().endsWith("_system_build.prop"));
		Files.write(PROP.toPath(), "ro.broken=1\n".getBytes());
		// The backup's label in the list is its file name up to the first '_'.
		String name = backup.getName().substring(0, backup.getName().indexOf('_'));
		h.step("tap:" + name).step("tap:Restore");
		assertEquals(mOriginal, read(PROP));
		h.step("tap:" + name).step("tap:Delete");
		assertFalse(backup.exists());
		assertFalse(h.screen(), h.screen().contains(name));
	}

	@Test
	public void editsTheFileInTheTextEditorAndReboots() throws Exception {
		Host h = open().step("menu:Edit");
		// The editor's EditText is the first child of the content frame.
		EditText text = (EditText) ((ViewGroup) h.top().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(h.top() instanceof TextEditor);
		// The editor holds the file without its trailing newline.
		assertEquals(mOriginal.trim(), text.getText().toString());
		text.append("\nro.edited=yes");
		h.step("menu:Save").step("back");
		// Saving writes the text as it stands, with no newline added at the end.
		assertTrue(read(PROP).endsWith("ro.kernel.android.bootanim=1\nro.edited=yes"));
		assertTrue(h.screen(), h.screen().contains("ro.edited\nyes\n"));
		// Keeps the log's length so only text added by the reboot is compared.
		String log = Host.deviceLog();
		h.step("menu:Reboot");
		assertEquals("reboot", Host.deviceLog().substring(log.length()).trim());
	}

	@Test
	public void refusedSuOrAnEmptyNameLeaveTheFile() throws Exception {
		Host h = open();
		// With su refused, saving shows a failure toast and the file stays as it was.
		SU_DENIED.createNewFile();
		Root.closeRootShell();
		h.step("tap:ro.sf.lcd_density").step("tap:320").step("tap:Save");
		assertEquals("Failed saving the property", ShadowToast.getTextOfLatestToast());
		SU_DENIED.delete();
		// A property added with a value but no name is not written.
		h.step("menu:Add").step("tap:Value").step("type:1").step("tap:Save");
		assertEquals(mOriginal, read(PROP));
		assertTrue(h.screen(), h.screen().contains("ro.sf.lcd_density\n240\n"));
	}

	@Test
	public void propLinesAreReadAndRewrittenWithTheirSeparator() throws Exception {
		File f = File.createTempFile("local", ".prop");
		// One line each: a comment, spaces around '=', several '=', an empty value and no
		// separator.
		Files.write(f.toPath(), "# a=0\na = b = c\nx=y=z\nempty=\nno separator\n".getBytes());
		Host h = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), RuntimeEnvironment.getApplication(), BuildProperties.class))
				.step("tap:Close");
		// Each line is split at its first '=', with spaces trimmed, so "a = b = c" shows name a
		// and value "b = c".
		assertTrue(h.screen(), h.screen().contains("a\nb = c\nx\ny=z\n") && h.screen().contains(f.getPath()));
		h.step("tap:a").step("tap:b = c").step("type:d").step("tap:Save");
		// Only the edited line changes, and it keeps its " = " separator.
		assertEquals("# a=0\na = b = cd\nx=y=z\nempty=\nno separator\n", read(f));
	}
}
