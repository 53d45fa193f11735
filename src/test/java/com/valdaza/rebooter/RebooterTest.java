/*
 * Checks that each Rebooter option sends its command line to the device log and closes the
 * activity, and that a recovery shortcut made through ACTION_CREATE_SHORTCUT runs "reboot
 * recovery" when opened. It also checks that a refused su sends nothing and shows an error toast.
 * The su marker file is removed after every test.
 */
package com.valdaza.rebooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valdaza.apps.root.Root;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartRebooter;
import com.valdaza.run.Host;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RebooterTest {

	private static final File SU_DENIED = new File("/data/local/tmp/su_denied");

	@After
	public void grantSu() {
		SU_DENIED.delete();
	}

	private static String logAfter(String log) throws Exception {
		return Host.deviceLog().substring(log.length());
	}

	@Test
	public void eachRebootOptionReachesThePhone() throws Exception {
		// Each pair is a button label and the command expected at the end of what the log gained;
		// endsWith allows other lines before it.
		String[][] options = { { "Reboot", "reboot\n" }, { "Fast reboot", "killall zygote\n" },
				{ "Reboot recovery", "reboot recovery\n" }, { "Reboot bootloader", "reboot bootloader\n" },
				{ "Power off", "reboot -p\n" }, { "Restart systemui", "killall com.android.systemui\n" } };
		for (String[] o : options) {
			String log = Host.deviceLog();
			Host h = Host.start(StartRebooter.class).step("tap:" + o[0]);
			assertTrue(o[0] + " sent: " + logAfter(log), logAfter(log).trim().endsWith(o[1].trim()));
			// A null top means the activity finished and Host dropped it from its stack.
			assertEquals(null, h.top());
		}
	}

	@Test
	public void recoveryShortcutIsMadeAndRun() throws Exception {
		String log = Host.deviceLog();
		// Create returns the shortcut intent, and the "shortcut" step then opens it.
		Host.start(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(RuntimeEnvironment.getApplication(), RebootShortcut.class))
				.step("tap:Reboot recovery").step("tap:Create").step("shortcut");
		assertEquals("reboot recovery", logAfter(log).trim());
	}

	@Test
	public void refusedSuShowsTheError() throws Exception {
		SU_DENIED.createNewFile();
		// A new shell is needed for the marker to be seen.
		Root.closeRootShell(); // an open root shell keeps its root
		String log = Host.deviceLog();
		Host.start(StartRebooter.class).step("tap:Reboot bootloader");
		// Nothing may reach the log when su is refused.
		assertEquals("", logAfter(log));
		assertEquals("Error with command", ShadowToast.getTextOfLatestToast());
	}
}
