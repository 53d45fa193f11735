package com.valdaza.apps.task.manager.util;

import android.app.ActivityManager;
import android.content.Context;

import com.valdaza.apps.root.RootCommands;

/**
 * Static helpers on processes.
 */
public class TaskUtil {

	/**
	 * Prefix match, so any process whose name starts with an entry of
	 * ProcessInfo.SYSTEM_PROCESSES counts as system.
	 */
	public static boolean isSystemProcess(String processName) {
		return TaskLoader.isSystemProcess(processName);
	}

	/**
	 * As root the process is killed by name; otherwise the package is restarted through the
	 * ActivityManager, which ends only what the system lets an app end.
	 */
	public static void killProcess(Context context, boolean root, String name) {
		if (root)
			RootCommands.kill(name);
		else
			((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).restartPackage(name);
	}

}
