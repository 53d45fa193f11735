/*
 * Reads, applies and saves kernel parameters by running the sysctl binary and other shell
 * commands, some as root, and wraps the results in SysctlTweak objects. getAllSysctlValues parses
 * the output of `sysctl -a`, and getAllTweaks merges it with the entries of Consts.SYSCTL_TWEAKS.
 * getDefaultTweaks works from the table alone and reads each value from its file. setSysctlValue
 * changes the running kernel. saveToSysctlConf writes to /system/etc/sysctl.conf, which loadSysctl
 * can apply later with `sysctl -p`.
 */
package com.valdaza.apps.sysctl.conf.util;

import android.content.Context;
import android.util.Log;

import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.sysctl.conf.types.SysctlTweak;
import com.valdaza.apps.sysctl.conf.types.SysctlValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SysctlHelper {

	/**
	 * getAllTweaks gives EditText to any key that has no table entry.
	 */
	public static enum SysctlEditor {
		SeekBar, CheckBox, EditText
	}

	public static final String SYSCTL_CONF = "/system/etc/sysctl.conf";
	private static final String TAG = SysctlHelper.class.getSimpleName();

	/**
	 * Runs `sysctl -a` in a non-root shell and sends its output to a temp file in the app files
	 * directory, then reads that file back. On any failure it logs the error and returns what it
	 * has parsed so far, which may be an empty list.
	 */
	public static List<SysctlValue> getAllSysctlValues(Context context) {
		List<SysctlValue> sysctl = new ArrayList<SysctlValue>();
		Shell shell = new Shell.BourneShell();

		File file = new File(context.getFilesDir(), "sysctl.tmp");
		context.getFilesDir().mkdirs();
		shell.run("sysctl -a > \"" + file + "\"");
		shell.run("chmod 0644 \"" + file + "\"");

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file), 1024);
			String line;

			while ((line = reader.readLine()) != null) {
				// "vm.swappiness = 60" splits into key "vm.swappiness" and value "60". A line with
				// no " = ", or with more than one, is skipped.
				String[] keyValue = line.split(" = ");
				if (keyValue.length == 2) {
					sysctl.add(new SysctlValue(keyValue[0], keyValue[1]));
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Failed parsing " + file, e);
		} catch (IOException e) {
			Log.e(TAG, "Failed parsing " + file, e);
		} catch (Exception e) {
			Log.e(TAG, "Failed parsing " + file, e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Deleted on both success and failure, so a later call never reads stale output.
			file.delete();
		}

		return sysctl;
	}

	/**
	 * Starts value, defValue and newValue from the same current value, so the "default" of a
	 * listed parameter is the value it had when the list was built. Each key is matched against
	 * the table with a linear scan.
	 */
	public static List<SysctlTweak> getAllTweaks(Context context) {
		List<SysctlTweak> list = new ArrayList<SysctlTweak>();
		List<SysctlValue> sysctlValues = getAllSysctlValues(context);

		for (SysctlValue value : sysctlValues) {
			SysctlTweak sysctl = new SysctlTweak();
			sysctl.setKey(value.getKey());
			sysctl.setValue(value.getValue());
			sysctl.setDefValue(value.getValue());
			sysctl.setNewValue(value.getValue());

			Object[] tweak = null;
			for (Object[] t : Consts.SYSCTL_TWEAKS) {
				if (value.getKey().equals((String) t[Consts.INDEX_KEY])) {
					tweak = t;
					break;
				}
			}

			if (tweak != null) {
				sysctl.setEditor((SysctlEditor) tweak[Consts.INDEX_EDITOR]);
				sysctl.setStartValue((Integer) tweak[Consts.INDEX_STARTVALUE]);
				sysctl.setEndValue((Integer) tweak[Consts.INDEX_ENDVALUE]);
				sysctl.setIncrement((Integer) tweak[Consts.INDEX_INCREMENT]);
				sysctl.setExtra((String) tweak[Consts.INDEX_EXTRA]);
				sysctl.setStringResId((Integer) tweak[Consts.INDEX_STRING_RESID]);
				sysctl.setPath((String) tweak[Consts.INDEX_PATH]);
			} else {
				sysctl.setEditor(SysctlEditor.EditText);
				// "net.ipv4.ip_forward" becomes /proc/sys/net/ipv4/ip_forward.
				sysctl.setPath(getSysctlFileFromKey(value.getKey()));
			}

			list.add(sysctl);
		}

		// Sorts case-insensitively by key, so every key must be non-null.
		Collections.sort(list, new Comparator<SysctlTweak>() {
			public int compare(SysctlTweak s1, SysctlTweak s2) {
				return s1.getKey().compareToIgnoreCase(s2.getKey());
			}
		});

		return list;
	}

	/**
	 * Uses PATH from the environment and only asks a shell when it is unset. The first directory
	 * that holds the binary wins. Returns null if nothing matches or the shell fails.
	 */
	public static String getBinaryPath(String binary) {
		String path = System.getenv("PATH");

		if (path == null) {
			Shell.CommandResult cr = Shell.BourneShell.execute("echo ${PATH}");
			if (cr.success() && cr.stdout != null) {
				path = cr.stdout;
			} else
				return null;
		}

		String[] pathDirs = path.split(":");
		for (String pathDir : pathDirs) {
			File file = new File(pathDir, binary);
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		}

		return null;
	}

	public static String getBusyBoxPath() {
		String busybox = getBinaryPath("busybox");
		return busybox == null ? "busybox" : busybox;
	}

	/**
	 * A busybox copy in the app files directory takes precedence. A bare "busybox" leaves the
	 * lookup to the shell.
	 */
	public static String getBusyBoxPath(Context context) {
		File busybox = new File(context.getFilesDir(), "busybox");
		if (busybox.exists()) {
			return busybox.getAbsolutePath();
		} else {
			String busyboxPath = getBinaryPath("busybox");
			return busyboxPath == null ? "busybox" : busyboxPath;
		}
	}

	/**
	 * Lists only table entries whose path exists. The value comes from the file and, when that is
	 * empty or null, from `sysctl` run as root, which in turn falls back to the table default.
	 */
	public static List<SysctlTweak> getDefaultTweaks() {
		List<SysctlTweak> list = new ArrayList<SysctlTweak>();

		for (int i = 0; i < Consts.SYSCTL_TWEAKS.length; i++) {
			Object[] tweak = Consts.SYSCTL_TWEAKS[i];
			String path = (String) tweak[Consts.INDEX_PATH];
			if (new File(path).exists()) {
				SysctlTweak sysctl = new SysctlTweak();
				String key = (String) tweak[Consts.INDEX_KEY];
				String defValue = (String) tweak[Consts.INDEX_DEFVALUE];
				String extra = (String) tweak[Consts.INDEX_EXTRA];
				SysctlEditor editor = (SysctlEditor) tweak[Consts.INDEX_EDITOR];
				int stringResId = (Integer) tweak[Consts.INDEX_STRING_RESID];
				int startValue = (Integer) tweak[Consts.INDEX_STARTVALUE];
				int endValue = (Integer) tweak[Consts.INDEX_ENDVALUE];
				int increment = (Integer) tweak[Consts.INDEX_INCREMENT];

				String value = readFile(path);
				if (value == null || value.equals("")) {
					value = getSysctlValue(key, defValue);
				}

				sysctl.setDefValue(defValue);
				sysctl.setEditor(editor);
				sysctl.setEndValue(endValue);
				sysctl.setExtra(extra);
				sysctl.setIncrement(increment);
				sysctl.setKey(key);
				sysctl.setPath(path);
				sysctl.setStartValue(startValue);
				sysctl.setStringResId(stringResId);
				sysctl.setValue(value);
				sysctl.setNewValue(value);

				list.add(sysctl);
			}
		}

		Collections.sort(list, new Comparator<SysctlTweak>() {
			public int compare(SysctlTweak s1, SysctlTweak s2) {
				return s1.getKey().compareToIgnoreCase(s2.getKey());
			}
		});

		return list;
	}

	public static String getSysctlFileFromKey(String key) {
		String[] tokens = key.split("\\.");

		File file = new File("/proc/sys");

		for (int i = 0; i < tokens.length; i++) {
			file = new File(file, tokens[i]);
		}

		return file.getAbsolutePath();
	}

	/**
	 * Takes the text after the first " = " in the output. If stdout is null or has no separator,
	 * the caught exception makes it return defValue.
	 */
	public static String getSysctlValue(String key, String defValue) {
		Shell.CommandResult cr = Root.executeAsRoot(new String[] { "sysctl " + shellQuote(key) });
		if (cr.success()) {
			try {
				return cr.stdout.split(" = ")[1];
			} catch (NullPointerException npe) {
			} catch (IndexOutOfBoundsException ioobe) {
			}
		}
		return defValue;
	}

	public static boolean isSysctlSupported() {
		return getBinaryPath("sysctl") != null;
	}

	/**
	 * Applies every setting in the given file as root. The result reflects only the command's
	 * success flag.
	 */
	public static boolean loadSysctl(String sysctlConfPath) {
		Shell.CommandResult cr = Root.executeAsRoot(new String[] { "sysctl -p " + shellQuote(sysctlConfPath) });
		return cr.success();
	}

	/**
	 * Joins lines with "\n" and adds no trailing newline. A missing or unreadable file gives "". s
	 * becomes null only when reading throws, so the root fallback below runs only in that case.
	 */
	public static String readFile(String file) {
		String s = "";
		File f = new File(file);

		if (f.exists() && f.canRead()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(f), 256);
				String line = reader.readLine();
				while (line != null) {
					s += line;
					line = reader.readLine();
					if (line != null)
						s += "\n";
				}
				reader.close();
			} catch (Exception e) {
				Log.e(TAG, "Error reading file: " + file, e);
				s = null;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// fall back to reading the file as root
		if (s == null && f.exists()) {
			Shell.CommandResult cr = Shell.RootShell.execute("cat " + shellQuote(file));
			if (cr.success()) {
				return cr.stdout;
			}
		}

		return s;
	}

	/**
	 * Replaces the existing "key = " line in place if grep finds one, and otherwise appends a new
	 * line. /system is remounted read-write for the edit and back to read-only afterwards,
	 * whatever the outcome. The return value reflects only the write command.
	 */
	public static boolean saveToSysctlConf(Context context, String key, String value) {
		String busybox = getBusyBoxPath(context);
		Shell.CommandResult cr = Root.executeAsRoot(new String[] { shellQuote(busybox) + " grep " + shellQuote(key + " = ") + " /system/etc/sysctl.conf" });
		Shell.CommandResult cr2;
		Remounter.mountSystemRw();
		if (cr.stdout != null && cr.success() && !cr.stdout.trim().equals("")) {
			// "|" is the sed delimiter, and "&" in a replacement means the whole match, so both
			// are escaped after backslashes. For example, key "a|b" becomes "a\|b".
			String pattern = key.replace("\\", "\\\\").replace("|", "\\|");
			String replacement = (key + " = " + value).replace("\\", "\\\\").replace("|", "\\|").replace("&", "\\&");
			cr2 = Root.executeAsRoot(new String[] { shellQuote(busybox) + " sed -i " + shellQuote("s|" + pattern + " = .*|" + replacement + "|") + " /system/etc/sysctl.conf" });
		} else {
			cr2 = Root.executeAsRoot(new String[] { "echo " + shellQuote(key + " = " + value) + " >> /system/etc/sysctl.conf" });
		}
		Remounter.mountSystemRo();
		return cr2.success();
	}

	public static boolean setSysctlValue(String key, String value) {
		// Changes only the running kernel. To keep the value across boots, also call
		// saveToSysctlConf.
		return Root.executeAsRoot(new String[] { "sysctl -w " + shellQuote(key + "=" + value) }).success();
	}

	/**
	 * Wraps the string in single quotes and turns each embedded ' into '\'' (close the quote, add
	 * an escaped quote, reopen). For example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

}
