/*
 * Tests the two shortcut-making activities: each makes a shortcut, and Host's "shortcut" step
 * opens the last shortcut intent the app returned or broadcast, as a tap on the home screen would.
 */
package com.valdaza.liberty.toolboxprp.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdaza.run.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

	@Test
	public void commandShortcutIsMadeAndRunsItsCommandsAsRoot() throws Exception {
		String log = Host.deviceLog();
		Host h = Host.start(CommandShortcut.class).step("tap:Presets").step("tap:Reboot Bootloader")
				.step("tap:@id/shortcutCommands").step("type:\necho done").step("tap:Create").step("shortcut");
		assertEquals(h.screen(), "reboot bootloader", Host.deviceLog().substring(log.length()).trim());
		assertTrue(h.screen(), h.screen().contains("Success!\n\nstdout:\ndone"));
	}

	@Test
	public void toolShortcutOpensTheTool() throws Exception {
		Host h = Host.start(CreateShortcut.class).step("tap:Rebooter").step("shortcut");
		assertTrue(h.screen(), h.screen().contains("Reboot recovery"));
	}
}
