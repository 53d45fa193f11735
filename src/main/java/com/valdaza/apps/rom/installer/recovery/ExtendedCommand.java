/*
 * Builds a ClockworkMod extendedcommand script as one function-call line per builder call, in call
 * order. run() writes the script to SCRIPT_FILE through OpenRecoveryScript.write and then reboots
 * into recovery. wipe_dalvik_cache() also writes a separate shell script, and it does so as soon
 * as it is called.
 */
package com.valdaza.apps.rom.installer.recovery;

import android.content.Context;

import com.valdaza.apps.root.Rebooter;

import java.io.File;

/**
 * ClockworkMod's extendedcommand: the commands are written to /cache/recovery/extendedcommand,
 * which CWM runs on its next start.
 */
public class ExtendedCommand {

	public static final String SCRIPT_FILE = "/cache/recovery/extendedcommand";

	/**
	 * The helper script that the run_program line runs; it is written when wipe_dalvik_cache() is
	 * called, before run() writes the command file.
	 */
	public static final File WIPE_DALVIK_SCRIPTFILE = new File("/cache/recovery/wipe_dalvik_cache.sh");

	public static boolean createWipeDalvikScript(Context context) {
		return OpenRecoveryScript.write(context, "#!/sbin/sh\nrm -rf /data/dalvik-cache /cache/dalvik-cache\n",
				WIPE_DALVIK_SCRIPTFILE.getPath());
	}

	public static class ScriptBuilder {

		private final Context mContext;
		private final StringBuilder mScript = new StringBuilder();

		public ScriptBuilder(Context context) {
			mContext = context;
		}

		/**
		 * Each call appends one line, e.g. add("format", "/data") gives format("/data"); and a
		 * call with no arguments gives command(); with each argument wrapped in double quotes as
		 * given.
		 */
		private ScriptBuilder add(String command, String... args) {
			mScript.append(command).append('(');
			for (int i = 0; i < args.length; i++) {
				mScript.append(i == 0 ? "" : ", ").append('"').append(args[i]).append('"');
			}
			mScript.append(");\n");
			return this;
		}

		public ScriptBuilder print_header() {
			return add("ui_print", "ROM Installer");
		}

		public ScriptBuilder backup_rom(String path) {
			return add("backup_rom", path);
		}

		public ScriptBuilder restore_rom(String path, boolean boot, boolean system, boolean data,
				boolean cache, boolean sdext) {
			// Each flag becomes its word or the "no" form, so restore_rom(p, true, false, true,
			// true, false) gives restore_rom("p", "boot", "nosystem", "data", "cache",
			// "nosd-ext");
			return add("restore_rom", path, boot ? "boot" : "noboot", system ? "system" : "nosystem",
					data ? "data" : "nodata", cache ? "cache" : "nocache", sdext ? "sd-ext" : "nosd-ext");
		}

		public ScriptBuilder format(String partition) {
			return add("format", partition);
		}

		public ScriptBuilder format_data() {
			return format("/data");
		}

		public ScriptBuilder format_cache() {
			return format("/cache");
		}

		public ScriptBuilder wipe_dalvik_cache() {
			// The helper file is written here, while the builder is used, rather than in run().
			createWipeDalvikScript(mContext);
			return add("run_program", "/sbin/sh", WIPE_DALVIK_SCRIPTFILE.getPath());
		}

		public ScriptBuilder install_zip(String path) {
			return add("install_zip", path);
		}

		/**
		 * Writes the script and reboots into recovery.
		 */
		public boolean run() {
			// The && short-circuits: no reboot is attempted if the script could not be written,
			// and true means both steps reported success.
			return OpenRecoveryScript.write(mContext, mScript.toString(), SCRIPT_FILE) && Rebooter.rebootRecovery();
		}

	}

}
