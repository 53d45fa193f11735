/*
 * Finds a named block-device partition by using a root shell and busybox to locate a by-name
 * directory under /dev/block, then listing that directory and matching an entry by its filename.
 * getPartition builds on getPartitionInfo, which throws when the root call gives no stdout or when
 * no entry matches.
 */
package com.valdaza.apps.rom.installer.util;

import android.content.Context;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.exceptions.RootAccessDeniedException;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.Shell;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PartitionHelper {

	public static String getPartition(Context context, String partition)
			throws FileNotFoundException, RootAccessDeniedException {
		FileInfo fi = getPartitionInfo(context, partition);
		// A symlinked entry resolves to its target path, so callers get the device node rather
		// than the by-name link.
		if (fi.isSymlink) {
			return fi.symlinkPath;
		} else {
			return fi.path;
		}
	}

	public static FileInfo getPartitionInfo(Context context, String partition)
			throws FileNotFoundException, RootAccessDeniedException {
		String path = null;

		String busybox = RootUtils.getBusyboxUtil(context);
		String command = busybox + " find /dev/block -type d -name \"by-name\"";
		Shell.CommandResult result = Root.executeAsRoot(new String[] { command });

		if (result.stdout == null) {
			throw new RootAccessDeniedException(
					"Result returned non-zero exit staus or stdout was null\n\n"
							+ "command: " + command + "\n\n" + "exit code: "
							+ result.exitValue + "\n\n" + "stdout: "
							+ result.stdout + "\n\n" + "stderr: "
							+ result.stderr);
		}

		String[] lines = result.stdout.split("\n");
		// Lines that contain "permission denied" in any letter case are find errors for unreadable
		// directories. The first other line is taken as the by-name directory.
		for (String line : lines) {
			if (line.toLowerCase().contains("permission denied")) {
				continue;
			} else {
				path = line;
				break;
			}
		}

		if (path == null) {
			throw new FileNotFoundException("Unable to locate " + partition
					+ " partition.");
		}

		LS ls = new LS();
		List<FileInfo> fis = ls.list(path);

		for (FileInfo fi : fis) {
			// The match is exact and case-sensitive, so "recovery" does not match "RECOVERY".
			if (fi.filename.equals(partition)) {
				return fi;
			}
		}
		throw new FileNotFoundException("Unable to locate " + partition
				+ " partition.");
	}

}
