/*
 * Builds a TWRP OpenRecoveryScript as one plain text line per builder call, in call order, and
 * run() writes it and reboots into recovery. write() is also used by ExtendedCommand. It stages
 * the text in the app's cache directory under the target's file name. It then uses a root shell to
 * create the target's directory, copy the file into place and set mode 0644. The staged copy is
 * deleted afterwards.
 */
package com.valdaza.apps.rom.installer.recovery;

import android.content.Context;

import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.root.Root;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * TWRP's OpenRecoveryScript: the commands are written to /cache/recovery/openrecoveryscript,
 * which TWRP runs on its next start.
 */
public class OpenRecoveryScript {

	public static final String SCRIPT_FILE = "/cache/recovery/openrecoveryscript";

	/**
	 * Writes the script through a file of the app, copied to its place as root.
	 */
	static boolean write(Context context, String script, String path) {
		// The staging file takes the target's name, e.g. openrecoveryscript for SCRIPT_FILE.
		File tmp = new File(context.getCacheDir(), new File(path).getName());
		try {
			FileWriter writer = new FileWriter(tmp);
			try {
				writer.write(script);
			} finally {
				// Closed in finally so the handle is released even if write throws; any
				// IOException returns false before a root command runs.
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The directory creation, copy and chmod go to one root execution, and its overall success
		// is the result.
		boolean success = Root.executeAsRoot("mkdir -p " + new File(path).getParent(),
				"cat \"" + tmp.getPath() + "\" > " + path, "chmod 0644 " + path).success();
		// The staged copy is removed whether or not the root copy succeeded.
		tmp.delete();
		return success;
	}

	public static class ScriptBuilder {

		private final Context mContext;
		private final StringBuilder mScript = new StringBuilder();

		public ScriptBuilder(Context context) {
			mContext = context;
		}

		private ScriptBuilder add(String line) {
			mScript.append(line).append('\n');
			return this;
		}

		public ScriptBuilder backup(String name) {
			return add("backup SDCB " + name);
		}

		public ScriptBuilder wipe(String partition) {
			return add("wipe " + partition);
		}

		public ScriptBuilder wipe_data() {
			return wipe("data");
		}

		public ScriptBuilder wipe_cache() {
			return wipe("cache");
		}

		public ScriptBuilder wipe_dalvik() {
			return wipe("dalvik");
		}

		public ScriptBuilder install(String path) {
			return add("install " + path);
		}

		public ScriptBuilder restore(String name, boolean system, boolean data, boolean cache,
				boolean recovery, boolean boot, boolean sdext) {
			// False flags add nothing: restore("x", true, true, false, false, true, false) gives
			// "restore x SDB"; with every flag false the line ends in a space after the name.
			return add("restore " + name + " " + (system ? "S" : "") + (data ? "D" : "")
					+ (cache ? "C" : "") + (recovery ? "R" : "") + (boot ? "B" : "") + (sdext ? "E" : ""));
		}

		/**
		 * Writes the script and reboots into recovery.
		 */
		public boolean run() {
			// As in ExtendedCommand, the reboot runs only after the script was written.
			return write(mContext, mScript.toString(), SCRIPT_FILE) && Rebooter.rebootRecovery();
		}

	}

}
