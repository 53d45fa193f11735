package com.jaredrummler.android.processes;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the android-processes library's AndroidProcesses (not part of the app): lists the
 * running processes from /proc. The process name is the first word of /proc/PID/cmdline; only apps,
 * named by their package, are listed: kernel threads (empty cmdline), paths (a name holding '/')
 * and shells or daemons (a name without a dot) are left out. An oom_score_adj above 0 counts as a
 * background process.
 */
public class AndroidProcesses {

	public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcessInfo(Context context) {
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		File[] dirs = new File("/proc").listFiles();
		for (File dir : dirs == null ? new File[0] : dirs) {
			if (!dir.getName().matches("\\d+"))
				continue;
			try {
				String name = new String(Files.readAllBytes(new File(dir, "cmdline").toPath())).split("\0")[0];
				if (name.isEmpty() || name.contains("/") || !name.contains("."))
					continue;
				ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name,
						Integer.parseInt(dir.getName()), new String[] { name.split(":")[0] });
				info.uid = (Integer) Files.getAttribute(dir.toPath(), "unix:uid");
				String adj = new String(Files.readAllBytes(new File(dir, "oom_score_adj").toPath())).trim();
				info.importance = Integer.parseInt(adj) > 0 ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
						: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				list.add(info);
			} catch (Exception e) {
				// the process ended while it was read
			}
		}
		return list;
	}

}
