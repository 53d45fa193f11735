package com.valdaza.apps.root;

import android.text.TextUtils;

import com.valdaza.apps.root.Remounter.Mount;
import com.valdaza.apps.root.exceptions.BrokenBusyboxException;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.Shell.BourneShell;
import com.valdaza.apps.root.shell.Shell.CommandResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a busybox binary available on the device and the
 * information gathered from it.
 * 
 */

@SuppressWarnings("unused")
public class Busybox {

	private static final String BUSYBOX_URL = "http://tools-host.example/app_assets/busybox";

	public String path;
	public String version;
	public List<String> applets;
	public FileInfo fileInfo;
	public boolean isExecutable;

	/**
	 * ls must report exactly one entry for the path. The binary is first run unprivileged. If that
	 * fails or prints nothing, it is made 0755 and rerun as root.
	 */
	public Busybox(String busyboxPath) throws BrokenBusyboxException {
		LS busyboxLS = new LS();
		List<FileInfo> list = busyboxLS.path(busyboxPath).listSingle(true).list();
		if (list == null || list.size() != 1) {
			throw new BrokenBusyboxException("Error getting information about busybox");
		}

		CommandResult result;
		result = Root.execute(busyboxPath);
		if (!result.success() || result.stdout == null) {
			Root.executeAsRoot("chmod 0755 \"" + busyboxPath + "\"");
			result = Root.executeAsRoot(busyboxPath);
			// After the root run, a null stdout is accepted. In that case applets is empty and
			// version is null.
			if (!result.success()) {
				throw new BrokenBusyboxException("Busybox is not executable");
			}
		}

		path = busyboxPath;
		applets = parseAppletsFromResult(result);
		version = parseVersionFromResult(result);
		fileInfo = list.get(0);
		// This uses the exit code of whichever run was kept, which may be the root run.
		isExecutable = result.exitValue == 0;
	}

	/**
	 * Tries to list applets available with the busybox binary at the selected path.
	 * It will return either the applets found on the standard output of busybox or
	 * it will parse the output of the executable.
	 * @param busyboxPath the busybox path
	 * @return a list of the applet names
	 */
	public static List<String> getApplets(String busyboxPath) {
		List<String> applets = new ArrayList<>();
		Shell shell = new BourneShell();
		// "--list" prints one applet per line. If it fails, the applets are parsed from the plain
		// help output instead.
		CommandResult result = shell.run(busyboxPath + " --list");
		if (result.success() && result.stdout != null) {
			// Runs of CR and LF are split as one, so CRLF endings and blank lines add no entries.
			applets.addAll(Arrays.asList(result.stdout.split("[\r\n]+")));
		} else {
			result = shell.run(busyboxPath);
			applets.addAll(parseAppletsFromResult(result));
		}
		return applets;
	}

    /**
     * Tries to get a version string from the busybox binary at the selected path.
     * @param busyboxPath path to the selected busybox
     * @return the busybox version String
     */
	public static String getVersion(String busyboxPath) {
		String version = null;
		CommandResult result = BourneShell.execute(busyboxPath);
		if(result.success() && result.stdout != null) {
			try {
				version = parseVersionFromResult(result);
			} catch (IndexOutOfBoundsException ignore) {}
		}
		return version;
	}

	public static boolean isExecutable() {
		return BourneShell.execute("busybox").success();
	}

	public static boolean isExecutable(String busyboxPath) {
		return BourneShell.execute(busyboxPath).success();
	}

	/**
	 * Lines are skipped until one ends with "functions:". Every whitespace-separated token after
	 * that is an applet, with commas stripped. For example, "  [, [[, ash," yields "[", "[[",
	 * "ash". Failure or a missing marker line gives an empty list.
	 */
	private static List<String> parseAppletsFromResult(CommandResult result) {
		List<String> returnList = new ArrayList<>();
		if(result.success() && result.stdout != null) {
			String[] lines = result.stdout.split("[\r\n]+");
			boolean listingApplets = false;
			for(String line : lines) {
				if(!listingApplets) {
					if(line.trim().endsWith("functions:")) {
						listingApplets = true;
						// From now on, the lines will contain applets organized in columns
					}
				} else {
					String[] parts = line.split("\\s+");
					for(String part : parts) {
						String applet = part.replace(",", "");
						if(!applet.trim().equals("")) {
							returnList.add(applet);
						}
					}
				}
			}
		}
		return returnList;
	}

	private static String parseVersionFromResult(CommandResult result) {
		String version;
		try {
			// This takes the second word of the first line. For example, "BusyBox v1.2.3.git.abc
			// (x)" gives "v1.2.3" once the ".git." suffix is cut. It returns null if stdout is
			// null or the line has one word.
			version = result.stdout.split("[\r\n]+")[0].split("\\s+")[1];
			if(version.contains(".git.")) {
				version = version.substring(0, version.indexOf(".git."));
			}
		} catch (NullPointerException | IndexOutOfBoundsException e) {
			version = null;
		}
		return version;
	}

    /**
     * Symlink busybox and its applets to a path
     *
     * @param busyboxPath Path to busybox
     * @param toPath path to place symlinks at
     * @return {@code false} if no applets could be found after the install failed, else {@code true}
     */
	public static boolean symlinkBusybox(String busyboxPath, String toPath) {
		boolean success = true;

		// The target mount is remounted read-write only if it is not already. Its original state
		// is restored before returning.
		Mount toMount = Remounter.getMountFromPath(toPath);
		String mountState = toMount.getCurrentMount();
		if (!TextUtils.equals(mountState, "rw")) {
			Remounter.remount(toMount, "rw");
		}

		// Both paths are quoted so that spaces survive the shell.
		CommandResult result = Root.executeAsRoot("\"" + busyboxPath + "\" --install -s \"" + toPath + "/\"");
		if (!result.success()) {
			// As a fallback, each applet is linked one by one. toolbox's ln is tried first, then
			// busybox's. This stops at the first utility whose whole batch succeeds.
			List<String> applets = getApplets(busyboxPath);
			if(applets.isEmpty()) {
				// Only an empty applet list makes this false. It stays true even if every ln batch
				// fails.
				success = false;
			} else {
				String[] availableUtilities = {"toolbox", "busybox"};
				for(String utility : availableUtilities) {
					String path = RootUtils.findUtilityInPath(utility);
					if(path != null) {
						List<String> commands = new ArrayList<>();
						for(String applet : applets) {
							commands.add(path + " ln -s \"" + busyboxPath + "\" \"" + toPath + "/" + applet + "\"");
						}
						result = Root.executeAsRoot(commands.toArray(new String[] {}));
						if(result.success()) {
							break;
						}
					}
				}
			}
		}

		Remounter.remount(toMount, mountState);
		return success;
	}

	public boolean hasApplet(String applet) {
		return applets.contains(applet);
	}
}
