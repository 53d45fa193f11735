package com.valdaza.apps.task.manager.util;

/**
 * Static helpers on processes.
 */
public class TaskUtil {

	/**
	 * Prefix match, so any process whose name starts with an entry of
	 * ProcessInfo.SYSTEM_PROCESSES counts as system.
	 */
	public static boolean isSystemProcess(String processName) {
		for (String system : ProcessInfo.SYSTEM_PROCESSES) {
			if (processName.startsWith(system))
				return true;
		}
		return false;
	}

}
