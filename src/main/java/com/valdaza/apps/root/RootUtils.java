package com.valdaza.apps.root;

import android.content.Context;
import android.os.Build;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;

/** A collection of API's for helping you get started. */
public class RootUtils {

	/**
	 * Finds an executable by looking in the application's files directory,
	 * then in <code>$PATH</code>.
	 * 
	 * @param context
	 *            The Android Context.
	 * @param utility
	 *            The name of the utility.
	 * @return The full path of the utility you are looking for. If the utility
	 *         is not found, then <code>utility</code> is returned as the
	 *         default.
	 */
	public static String findUtility(final Context context, final String utility) {
		String utilPath = getUtilityInFilesDir(context, utility);

		if (utilPath != null) return utilPath;

		utilPath = findUtilityInPath(utility);

		if (utilPath != null) return utilPath;
		if (utilPath == null) return utility;
		return utilPath;
	}

	/**
	 * Finds an executable by looking first in <code>$PATH</code>, then in the
	 * files directories of the packages with su access.
	 * 
	 * @param utility
	 *            The name of the utility.
	 * @return The full path of the utility you are looking for. If the utility
	 *         is not found, then <code>utility</code> is returned as the
	 *         default.
	 * @see #getAssetFromPackageWithSuAccess(String)
	 */
	public static String findUtility(final String utility) {
		String utilPath = findUtilityInPath(utility);

		if (utilPath != null) return utilPath;

		String asset = getAssetFromPackageWithSuAccess(utility);
		return asset != null ? asset : utility;
	}

	/**
	 * Loops through the directories in <code>$PATH</code> to find the utility
	 * name provided as the argument.
	 * 
	 * @param utility
	 *            The name of the utility that is being looked for.
	 * @return The full path to the <code>utility</code> or <code>null</code> if
	 *         the utility could not be found.
	 */
	public static String findUtilityInPath(final String utility) {
		String[] path = System.getenv("PATH").split(":");

		for (String bin : path) {
			File util = new File(bin, utility);
			if (util.exists()) {
				return util.getAbsolutePath();
			}
		}

		return null;
	}

	/** Finds the asset by looping through the known packages. */
	public static final String getAssetFromPackageWithSuAccess(String filename) {
		for (String pkg : Root.PACKAGES_WITH_SU_ACCESS) {
			File f = new File("/data/data/" + pkg + "/files/" + filename);
			if (f.exists()) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					return f.getAbsolutePath();
				} else {
					if (f.canExecute()) {
						return f.getAbsolutePath();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Find and get the full path of <code>busybox</code>.
	 * 
	 * @return The full path of the busybox executable, or the name
	 *         <code>busybox</code> if it was not found.
	 * 
	 * @see #findUtility(String)
	 * @see #getBusyboxUtil(Context)
	 */
	public static String getBusyboxUtil() {
		return findUtility("busybox");
	}

	/**
	 * Find and get the full path of <code>busybox</code>, looking in the
	 * application's files directory first.
	 * 
	 * @param context
	 *            The context you are using.
	 * @return The full path of the busybox executable, or the name
	 *         <code>busybox</code> if it was not found.
	 * 
	 * @see #findUtility(Context, String)
	 * @see #getBusyboxUtil()
	 */
	public static String getBusyboxUtil(final Context context) {
		return findUtility(context, "busybox");
	}

	/**
	 * Get the full path of <code>utility</code> in the application's private
	 * directory.
	 * 
	 * @param context
	 *            The context you are using.
	 * 
	 * @return The full path of the utility in the application private directory
	 *         or <code>null</code> if the utility doesn't exist in the
	 *         directory.
	 */
	public static String getUtilityInFilesDir(final Context context, final String utility) {
		File filesDir = context.getFilesDir();
		File util = new File(filesDir, utility);
		if (util.exists()) {
			return util.getAbsolutePath();
		}

		return null;
	}

	/** Checks if a file is executable or not. */
	public static boolean isExecutable(final File file) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return file.canExecute();
		}

		String ls = RootUtils.findUtilityInPath("ls");
		String command = ls + " -ld " + shellQuote(file.toString());

		Shell.CommandResult cr = Root.execute(command);

		if (cr.success() && cr.stdout != null) {
			String permissions = cr.stdout.split("\\s+")[0];
			Permission.PermissionInfo perms = new Permission.PermissionInfo(permissions);
			return perms.canExecute(Permission.OTHER);
		}

		return false;
	}

	/** Wraps an argument in single quotes for the shell. */
	private static String shellQuote(final String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}
}
