package com.valdaza.liberty.toolboxprp.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valdaza.run.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

	@Test
	public void commandShortcutIsMadeAndRunsItsCommandsAsRoot() throws Exception {
		Host.start(CommandShortcut.class).step("tap:Presets").step("tap:Reboot Bootloader").step("tap:Create");
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Reboot Bootloader", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("reboot bootloader", shortcut.getStringExtra("commands"));

		String log = Host.deviceLog();
		Host h = Host.start(shortcut.putExtra("commands", "reboot bootloader\necho done"));
		assertEquals(h.screen(), "reboot bootloader", Host.deviceLog().substring(log.length()).trim());
		assertTrue(h.screen(), h.screen().contains("Success!\n\nstdout:\ndone"));
	}

}
