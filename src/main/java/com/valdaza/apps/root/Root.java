package com.valdaza.apps.root;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.valdaza.apps.root.exceptions.RootAccessDeniedException;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.OpenShell;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.SimpleCommand;
import com.valdaza.apps.util.main.Log;
import com.valdaza.apps.util.main.Prefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Root {

	/** The tag used with android's logger. */
	public static final String TAG = "RootUtils";

	/**
	 * The default timeout used when calling <code>runCommands(..)</code> or
	 * <code>runRootCommands(..)</code> without a timeout.
	 * 
	 * @see #runCommands(String...)
	 */
	public static int DEFAULT_TIMEOUT = 15000;

	/** The shared open shell controlled by Su. */
	public static OpenShell sRootShell;

	/** The shared open shell used for normal tasks. */
	public static OpenShell sBourneShell;

	/** A cached flag telling whether root access was found. */
	private static boolean sIsRooted;

	/** Preference key to store if the phone has busybox installed. */
	public static final String PREF_HAS_BUSYBOX = "has_busybox";

	/** Preference key to store if the phone has su access. */
	public static final String PREF_IS_ROOTED = "is_rooted";

	/**
	 * A list of packages that may have used <code>super user</code> access.
	 * 
	 * @see RootUtils#getAssetFromPackageWithSuAccess(String)
	 */
	public static final String[] PACKAGES_WITH_SU_ACCESS = {
		"com.valdaza.liberty.toolboxprp",
		"com.valdaza.liberty.toolbox",
		"com.valdaza.app.managerfree",
		"com.valdaza.app.manager",
		"com.valdaza.root.browser",
		"com.koushikdutta.rommanager",
		"com.keramidas.TitaniumBackup"
	};

	/** Package name for the SuperSU app for root access. */
	public static final String SUPERSU_PNAME = "eu.chainfire.supersu";

	/** Package name for Super User app for root access. */
	public static final String SUPERUSER_PNAME = "com.noshufou.android.su";

	/** Package name for the Super Douche app for root access. */
	public static final String SUPERDOUCHE_PNAME = "com.koushikdutta.superuser";

	/**
	 * Check if running <code>busybox</code> succeeds.
	 * 
	 * @param context
	 *            The context to use.
	 * 
	 * @return <code>true</code> if the command was successful; otherwise;
	 *         <code>false</code>.
	 */
	public static boolean checkBusybox(final Context context) {
		return Shell.BourneShell.execute("busybox").success();
	}

	/**
	 * Check if the binary <code>su</code> is accessible.
	 * 
	 * @see OpenShell#canSu()
	 * @see Shell#canSu(boolean)
	 */
	public static boolean checkRootAccess() {
		return OpenShell.canSu() || Shell.canSu(true);
	}

	/** Closes the currently leased Bourne Shell. */
	public static void closeBourneShell() {
		if (sBourneShell != null) {
			try {
				sBourneShell.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sBourneShell = null;
		}
	}

	/** Closes the currently leased root shell. */
	public static void closeRootShell() {
		if (sRootShell != null) {
			try {
				sRootShell.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			sRootShell = null;
		}
	}

	/**
	 * Copy a file to the specified location. Tries busybox <code>cp</code>
	 * first and falls back to busybox <code>cat</code>. A read-only mount of
	 * the destination is remounted read-write for the copy and back afterwards.
	 * 
	 * @param srcFile
	 *            The file to copy.
	 * @param destFile
	 *            The location to copy to.
	 * @return <code>true</code> if the file was successfully copied.
	 *         <code>false</code> otherwise.
	 */
	public static boolean copy(File srcFile, File destFile) {
		Remounter.Mount mountPoint = Remounter.getMountFromFile(destFile);
		boolean remount = false;
		if (mountPoint != null && !mountPoint.getCurrentMount().equals("rw")) {
			remount = true;
			Remounter.remount(mountPoint, "rw");
		}
		String busybox = RootUtils.findUtility("busybox");

		String cp = busybox + " cp -f " + shellQuote(srcFile.toString()) + ' ' + shellQuote(destFile.toString());
		boolean res = executeAsRoot(cp).success();
		if (!res) {
			String cat = busybox + " cat " + shellQuote(srcFile.toString()) + " > " + shellQuote(destFile.toString());
			res = executeAsRoot(cat).success();
		}

		if (remount)
			Remounter.remount(mountPoint, "ro");

		return res;
	}

	/** Closes the shared root and Bourne shells. */
	public static void destroy() {
		closeRootShell();
		closeBourneShell();
	}

	/**
	 * Execute a command.
	 * 
	 * @see SimpleCommand
	 */
	public static Shell.CommandResult execute(int timeout, String... commands) {
		try {
			SimpleCommand command = new SimpleCommand(timeout, commands);
			getBourneShell().add(command).waitForFinish();
			return new Shell.CommandResult(command);
		} catch (Exception e) {
			return Shell.BourneShell.execute(commands);
		}
	}

	/**
	 * Execute a command with the default timeout.
	 * 
	 * @see SimpleCommand
	 */
	public static Shell.CommandResult execute(String... commands) {
		try {
			SimpleCommand command = new SimpleCommand(commands);
			getBourneShell().add(command).waitForFinish();
			return new Shell.CommandResult(command);
		} catch (Exception e) {
			return Shell.BourneShell.execute(commands);
		}
	}

	/**
	 * Execute a command.
	 * 
	 * @see SimpleCommand
	 */
	public static Shell.CommandResult executeAsRoot(int timeout, String... commands) {
		try {
			SimpleCommand command = new SimpleCommand(timeout, commands);
			getRootShell().add(command).waitForFinish();
			return new Shell.CommandResult(command);
		} catch (Exception e) {
			return Shell.RootShell.execute(commands);
		}
	}

	/**
	 * Execute a command with the default timeout.
	 * 
	 * @see SimpleCommand
	 */
	public static Shell.CommandResult executeAsRoot(String... commands) {
		try {
			SimpleCommand command = new SimpleCommand(commands);
			getRootShell().add(command).waitForFinish();
			return new Shell.CommandResult(command);
		} catch (Exception e) {
			return Shell.RootShell.execute(commands);
		}
	}

	/**
	 * Checks whether a file exists or not.
	 * 
	 * @param file
	 *            The file to check.
	 * @return <code>true</code> if the file exists; otherwise,
	 *         <code>false</code>.
	 */
	public static boolean fileExists(final File file) {
		if (file.exists()) {
			return true;
		}
		try {
			if (new LS().path(file.getAbsolutePath())
					.listSingle(true).list().size() == 1) {
				return true;
			}
		} catch (Exception e) {
			// do nothing
		}
		return false;
	}

	/**
	 * Returns the shared open shell.
	 * 
	 * @return The only active unrooted open shell. It is the responsibility of
	 *         the caller to close the shell when finished.
	 * @throws RootAccessDeniedException
	 * @throws IOException
	 *             If open shell could not be started.
	 */
	public static OpenShell getBourneShell()
			throws RootAccessDeniedException, IOException {
		if (sBourneShell == null) {
			sBourneShell = OpenShell.startShell();
		}
		return sBourneShell;
	}

	/**
	 * Gets a list of busybox applets found by executing
	 * <code>busybox --list</code> or <code>busybox</code> in a terminal.
	 * 
	 * @param utilPath
	 *            The full file path of the busybox binary.
	 * @return The list of busybox applets found by executing
	 *         <code>busybox --list</code> or <code>busybox</code> in a terminal
	 *         using the given {@code utilPath}.
	 */
	public static List<String> getBusyboxApplets(String utilPath) {
		List<String> applets = new ArrayList<String>();

		Shell shell = new Shell.BourneShell();
		Shell.CommandResult cr = shell.run(utilPath + " --list");

		if (cr.success() && cr.stdout != null) {
			// found applets with --list
			String[] tmpApplets = cr.stdout.split("[\r\n]+");
			applets.addAll(Arrays.asList(tmpApplets));
		} else {
			cr = shell.run(utilPath);
			if (cr.success() && cr.stdout != null) {
				// list applets without --list: they follow the line ending in "functions:"
				boolean listApplets = false;

				String[] lines = cr.stdout.split("[\r\n]+");
				for (String line : lines) {
					if (listApplets) {
						String[] tmpApplets = line.split("\\s+");
						for (String applet : tmpApplets) {
							applet = applet.replace(",", "");
							if (!applet.trim().equals("")) {
								applets.add(applet);
							}
						}
					} else if (line.trim().endsWith("functions:")) {
						listApplets = true;
					}
				}
			}
		}

		return applets;
	}

	/** @see #getBusyboxVersion(String) */
	public static String getBusyboxVersion() {
		return getBusyboxVersion("busybox");
	}

	/**
	 * Gets the busybox version found from executing <code>busybox</code> in a
	 * terminal
	 * 
	 * @param utilPath
	 *            The busybox path or name.
	 * @return The second word of the first output line, or <code>null</code>
	 *         if it could not be read.
	 */
	public static String getBusyboxVersion(String utilPath) {
		String version = null;
		Shell.CommandResult cr = Shell.BourneShell.execute(utilPath);

		if (cr.success() && cr.stdout != null) {
			try {
				version = cr.stdout.split("[\r\n]+")[0].split("\\s+")[1];
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}

		return version;
	}

	/**
	 * Returns the shared open shell.
	 * 
	 * @return The only active rooted open shell. It is the responsibility of
	 *         the caller to close the shell when finished.
	 * @throws RootAccessDeniedException
	 * @throws IOException
	 *             If open shell could not be started.
	 */
	public static OpenShell getRootShell()
			throws RootAccessDeniedException, IOException {

		if (sRootShell == null) {
			sRootShell = OpenShell.startRootShell();
		}

		return sRootShell;
	}

	/**
	 * Get the sdcard path. Below API 17 the external storage directory is
	 * used; otherwise <code>$EXTERNAL_STORAGE</code>, then a few known paths,
	 * then <code>/sdcard</code>.
	 * 
	 * @return The generic path to the external storage/sdcard.
	 */
	public static final String getSdcardPath() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		String exsdcard = System.getenv("EXTERNAL_STORAGE");

		if (exsdcard != null)
			return exsdcard;

		File f = null;

		f = new File("/storage/sdcard0");

		if (f.exists())
			return f.getAbsolutePath();

		f = new File("/storage/emulated/legacy");

		if (f.exists())
			return f.getAbsolutePath();

		return "/sdcard";
	}

	/** Gets the su version. */
	public static String getSuVersion() {
		return Shell.BourneShell.execute("su -v").stdout;
	}

	/**
	 * Checks if busybox is available, using the saved preference first and
	 * then {@link #checkBusybox(Context)}.
	 * 
	 * @param context
	 *            The context to use.
	 * @return <code>true</code> if busybox was found.
	 */
	public static boolean hasBusybox(final Context context) {
		Prefs prefs = new Prefs(context);
		boolean hasBusybox = prefs.getBoolean(PREF_HAS_BUSYBOX, false);

		if (hasBusybox) {
			return true;
		} else if (checkBusybox(context)) {
			prefs.setBoolean(PREF_HAS_BUSYBOX, true);
			return true;
		}

		return false;
	}

	/**
	 * Checks if the phone is rooted.
	 * <p>
	 * This method checks in
	 * <ol>
	 * <li>Memory</li>
	 * <li>Saved preferences</li>
	 * <li>The system</li>
	 * </ol>
	 * </p>
	 * 
	 * @return <code>true</code> if the phone is rooted; otherwise,
	 *         <code>false</code>.
	 */
	public static boolean isRooted(final Context context) {
		Prefs prefs = new Prefs(context);

		if (sIsRooted) {
			return true;
		} else if (prefs.getBoolean(PREF_IS_ROOTED, false)) {
			sIsRooted = true;
			return true;
		}

		sIsRooted = checkRootAccess();
		prefs.setBoolean(PREF_IS_ROOTED, sIsRooted);

		return sIsRooted;
	}

	/**
	 * Run a command in the shared Bourne shell and return the command object
	 * to get the stdout and stderr results.
	 * 
	 * @param commands
	 *            The commands to execute.
	 * 
	 * @return The results of the commands ran.
	 */
	public static SimpleCommand runCommands(int timeout, final String... commands) {
		SimpleCommand command = new SimpleCommand(timeout, commands);

		try {
			getBourneShell().add(command).waitForFinish();
		} catch (RootAccessDeniedException e1) {
			Log.e(TAG, "Failed running commands", e1);
		} catch (IOException e1) {
			Log.e(TAG, "Failed running commands", e1);
		} catch (TimeoutException e) {
			Log.e(TAG, "Failed running commands", e);
		} catch (Exception e) {
			Log.e(TAG, "Failed running commands", e);
		}

		return command;
	}

	/**
	 * Run a command in the shared Bourne shell with the default timeout.
	 * The <code>SimpleCommand</code> is returned even if running it failed.
	 * 
	 * @param commands
	 *            The commands to execute.
	 * 
	 * @return The results of the commands ran.
	 * @see SimpleCommand
	 */
	public static SimpleCommand runCommands(final String... commands) {
		return runCommands(DEFAULT_TIMEOUT, commands);
	}

	/**
	 * Run a command in the shared root shell and return the command object to
	 * get the stdout and stderr results.
	 * 
	 * @param commands
	 *            The commands to execute.
	 * 
	 * @return The results of the commands ran.
	 */
	public static SimpleCommand runRootCommands(int timeout, final String... commands) {
		SimpleCommand command = new SimpleCommand(timeout, commands);

		try {
			getRootShell().add(command).waitForFinish();
		} catch (RootAccessDeniedException e1) {
			Log.e(TAG, "Failed running privledged commands", e1);
		} catch (IOException e1) {
			Log.e(TAG, "Failed running privledged commands", e1);
		} catch (TimeoutException e) {
			Log.e(TAG, "Failed running privledged commands", e);
		} catch (Exception e) {
			Log.e(TAG, "Failed running privledged commands", e);
		}

		return command;
	}

	/**
	 * Run a command in the shared root shell with the default timeout.
	 * The <code>SimpleCommand</code> is returned even if running it failed.
	 * 
	 * @param commands
	 *            The commands to execute.
	 * 
	 * @return The results of the commands ran.
	 * @see SimpleCommand
	 */
	public static SimpleCommand runRootCommands(final String... commands) {
		return runRootCommands(DEFAULT_TIMEOUT, commands);
	}

	/** Wraps an argument in single quotes for the shell. */
	private static String shellQuote(final String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	private Context mContext;

	public Root(final Context context) {
		mContext = context;
	}

	/** Gets the instance of the <code>Superuser</code> application. */
	public PackageInfo getSuperuserApplication(final PackageManager pm) {
		try {
			return pm.getPackageInfo(SUPERUSER_PNAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			return pm.getPackageInfo(SUPERSU_PNAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		try {
			return pm.getPackageInfo(SUPERDOUCHE_PNAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return null;
	}

	/**
	 * Checks if the phone is rooted using {@link #isRooted(Context)} with
	 * this instance's context.
	 * 
	 * @return <code>true</code> if this phone is rooted; <code>false</code>
	 *         otherwise.
	 */
	public boolean isRooted() {
		return isRooted(mContext);
	}

}
