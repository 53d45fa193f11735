/*
 * Orders a task list in place by one of the SortType keys. The comparator always compares
 * ascending and shares one case for both directions of each key; sort() uses it as is or wrapped
 * in Collections.reverseOrder, depending on the sort type's name.
 */
package com.valdaza.apps.task.manager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valdaza.apps.task.manager.types.Task;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts tasks by name, memory, process type, importance or OOM group, each ascending or
 * descending.
 */
public class TaskSorter {

	public enum SortType {
		NAME_ASCENDING, NAME_DESCENDING,
		PSS_SIZE_ASCENDING, PSS_SIZE_DESCENDING,
		RSS_SIZE_ASCENDING, RSS_SIZE_DESCENDING,
		PROCESS_TYPE_ASCENDING, PROCESS_TYPE_DESCENDING,
		IMPORTANCE_LEVEL_ASCENDING, IMPORTANCE_LEVEL_DESCENDING,
		OOM_GROUP_ASCENDING, OOM_GROUP_DESCENDING
	}

	public static final SortType DEFAULT_SORT_TYPE = SortType.PROCESS_TYPE_ASCENDING;

	public static boolean isSortTypeAscending(SortType sortType) {
		// Goes by the constant's name, so a new constant must end in _ASCENDING to sort ascending;
		// any other name sorts descending.
		return sortType.name().endsWith("_ASCENDING");
	}

	public static void sort(Context context, List<Task> tasks, final SortType sortType) {
		final PackageManager pm = context.getPackageManager();
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Comparator<Task> comparator = new Comparator<Task>() {

			@Override
			public int compare(Task a, Task b) {
				switch (sortType) {
				case NAME_ASCENDING:
				case NAME_DESCENDING:
					return a.getAppName(pm).compareToIgnoreCase(b.getAppName(pm));
				case PSS_SIZE_ASCENDING:
				case PSS_SIZE_DESCENDING:
					return Long.valueOf(a.getPssMemory(am)).compareTo(b.getPssMemory(am));
				case RSS_SIZE_ASCENDING:
				case RSS_SIZE_DESCENDING:
					return Long.valueOf(a.getRssMemory()).compareTo(b.getRssMemory());
				case IMPORTANCE_LEVEL_ASCENDING:
				case IMPORTANCE_LEVEL_DESCENDING:
					// Difference of the two importance values: for 100 and 400 it gives -300, so
					// the 100 task comes first when ascending.
					return a.processInfo.importance - b.processInfo.importance;
				case OOM_GROUP_ASCENDING:
				case OOM_GROUP_DESCENDING:
					return a.getOomInfo().priority - b.getOomInfo().priority;
				default:
					// Reached by both PROCESS_TYPE constants, and by any constant without its own
					// case.
					return a.processType.compareTo(b.processType);
				}
			}
		};
		// Collections.sort is stable and the reversed comparator still returns 0 for equal keys,
		// so tasks with equal keys keep their input order in either direction.
		Collections.sort(tasks, isSortTypeAscending(sortType) ? comparator : Collections.reverseOrder(comparator));
	}

}
