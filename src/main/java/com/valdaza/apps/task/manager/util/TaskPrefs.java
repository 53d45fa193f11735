/*
 * Reads and writes task-list settings in default SharedPreferences through the Prefs base class.
 * Most keys are mBaseKey followed by a TaskListPrefs suffix, so each named list ("main_task_list"
 * by default) keeps its own ignore list, sort type, styles, filters and icon flags. The boot
 * killer list, kill-with-root and item colors use fixed keys shared by all lists. List settings
 * are stored as one string joined by ";". Each add or remove method rereads the current list,
 * rebuilds the whole string and writes it back. Enum settings are stored with toString and matched
 * against values() on read, falling back to a default.
 */
package com.valdaza.apps.task.manager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.adpater.TaskListAdapterPrefs;
import com.valdaza.apps.task.manager.adpater.TaskListAdapterPrefs.TaskItemStyle;
import com.valdaza.apps.task.manager.adpater.TaskListAdapterPrefs.TaskListStyle;
import com.valdaza.apps.task.manager.data.TaskList;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskSorter.SortType;
import com.valdaza.apps.util.main.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TaskPrefs extends Prefs {
	/**
	 * These keys are not prefixed with mBaseKey, so one boot killer setup serves every list.
	 */
	public static final class BootKillerPrefs {
		public static final String	KEY_BOOT_KILLER_ENABLED		= "boot_killer_enabled";
		public static final String	KEY_BOOT_KILLER_LIST		= "task_manager_boot_killer";
		public static final String	KEY_KILL_AS_ROOT			= "boot_killer_chuck_norris";
	}
	public static final class TaskListPrefs {
		public static final String	KEY_CREATED_DEFAULT_IGNORE_LIST	= "__created_default_ignore_list";
		public static final String	KEY_ENABLE_FASTSCROLL	= "__tasklist_enable_fastscroll";
		/**
		 * Same string as TaskLoader.KEY_IGNORE_LIST, so TaskLoader reads the ignore list written
		 * here under the same base key.
		 */
		public static final String	KEY_IGNORE_LIST			= "__task_ignore_list";
		public static final String	KEY_REFRESH_INTERVAL	= "__tasklist_refresh_interval";
		public static final String	KEY_SHOW_EXCLUDED_ICON	= "__show_excluded_icon";
		public static final String	KEY_SHOW_PROCESS_TYPE_ICON = "__show_process_type_icon";
		public static final String	KEY_SHOW_STORAGE_BAR	= "__show_memory_storage_bar";
		public static final String	KEY_SHOW_SYSTEM_PROCESSES = "__show_system_processes";
		public static final String	KEY_SORT_TYPE			= "__tasklist_sort_type";
		public static final String	KEY_TASK_FILTERS		= "__tasklist_filters";
		public static final String	KEY_TASK_ITEM_STYLE		= "__task_item_style";
		public static final String	KEY_TASK_LIST_STYLE		= "__task_list_style";
		public static final boolean	DEFAULT_SHOW_STORAGE_BAR_BOOL = false;
	}

	/**
	 * Parallel to CLICK_ACTIONS by index; for example, index 1 pairs R.string.action_kill_task
	 * with "kill_task". The two defaults below are values from CLICK_ACTIONS.
	 */
	public static final int[]	CLICK_ACTION_STRING_IDS		= new int[] { R.string.action_app_details_page, R.string.action_kill_task, R.string.action_dialog, R.string.action_launch_app, R.string.action_select_the_app };
	public static final String[] CLICK_ACTIONS = { "app_details_page", "kill_task", "app_actions_dialog", "launch_the_app", "select_the_app" };

	public static final String	KEY_COLOR_TASK_ITEMS		= "color_process_type";
	public static final String	KEY_SHOWED_FLOATING_WINDOW_DETAILS	= "showed_floating_task_manager_info";
	public static final String	KEY_TASK_ITEM_CLICK_ACTION	= "task_item_click_action";

	public static final String	KEY_TASK_ITEM_LONG_CLICK_ACTION = "task_item_long_click_action";

	public static final String	KEY_KILL_WITH_ROOT			= "let_chuck_norris_kill_your_tasks";

	public static final String	PREF_DEFAULT_ITEM_CLICK_ACTION = "app_actions_dialog";

	public static final String	PREF_DEFAULT_ITEM_LONG_CLICK_ACTION = "app_details_page";

	private String				mBaseKey;

	public TaskPrefs(Context context) {
		this(context, TaskLoader.DEFAULT_TASK_LIST_KEY);
	}
	
	/**
	 * Every constructor ends in the SharedPreferences-plus-base form; without a base,
	 * DEFAULT_TASK_LIST_KEY is used.
	 */
	public TaskPrefs(Context context, String base) {
		this(PreferenceManager.getDefaultSharedPreferences(context), base);
	}
	
	public TaskPrefs(SharedPreferences prefs) {
		this(prefs,TaskLoader.DEFAULT_TASK_LIST_KEY);
	}
	
	public TaskPrefs(SharedPreferences prefs, String base) {
		super(prefs);
		mBaseKey = base;
	}

	/**
	 * Stored entries keep their order and new packages are appended only if not yet stored; for
	 * example, stored "a;b" plus ("b","c") gives "a;b;c".
	 */
	public void addPackagesToStartupKiller(String... packages) {
		List<String> apps = getStartupKillerPackageList();
		StringBuilder sb = new StringBuilder();
		for (String s : apps) {
			if (sb.toString().length() > 0)
				sb.append(";");
			sb.append(s);
		}
		for (String s : packages) {
			if (!apps.contains(s)) {
				if (sb.toString().length() > 0)
					sb.append(";");
				sb.append(s);
			}
		}
		setString(BootKillerPrefs.KEY_BOOT_KILLER_LIST, sb.toString());
	}

	public void addTaskToIgnoreList(Task task) {
		addTaskToIgnoreList(task.processName);
	}

	/**
	 * Writes processName first, then every other stored entry, so it is never stored twice. Stored
	 * "a;c" plus "b" gives "b;a;c"; order is irrelevant because getIgnoreList sorts on read.
	 */
	public void addTaskToIgnoreList(String processName) {
		List<String> ignoreList = getIgnoreList();
		StringBuilder sb = new StringBuilder();
		sb.append(processName);
		for (String str : ignoreList) {
			if (!str.equals(processName)) {
				sb.append(";" + str);
			}
		}
		setString(mBaseKey + TaskListPrefs.KEY_IGNORE_LIST, sb.toString());
	}

	public void addTasksToIgnoreList(List<Task> tasks) {
		String[] tasksToIgnore = new String[tasks.size()];
		for (int x = 0; x < tasks.size(); x++) {
			tasksToIgnore[x] = tasks.get(x).processName;
		}
		addTasksToIgnoreList(tasksToIgnore);
	}

	public void addTasksToIgnoreList(Task[] tasks) {
		String[] tasksToIgnore = new String[tasks.length];
		for (int x = 0; x < tasks.length; x++) {
			tasksToIgnore[x] = tasks[x].processName;
		}
		addTasksToIgnoreList(tasksToIgnore);
	}

	/**
	 * New names come first, then current entries not among them; current [a,b] plus [b,c] stores
	 * "b;c;a".
	 */
	public void addTasksToIgnoreList(String[] processNames) {
		List<String> currList = getIgnoreList();
		List<String> tasksToIgnore = Arrays.asList(processNames);
		StringBuilder sb = new StringBuilder();
		for (String str : processNames) {
			if (sb.toString().length() > 0)
				sb.append(";");
			sb.append(str);
		}
		for (String str : currList) {
			if (!tasksToIgnore.contains(str)) {
				if (sb.toString().length() > 0)
					sb.append(";");
				sb.append(str);
			}
		}
		setString(mBaseKey + TaskListPrefs.KEY_IGNORE_LIST, sb.toString());
	}

	/**
	 * An empty string, which getIgnoreListArray treats the same as no list.
	 */
	public void clearIgnoreList() {
		setString(mBaseKey + TaskListPrefs.KEY_IGNORE_LIST, "");
	}
	public void clearStartupKillerPackageList() {
		setString(BootKillerPrefs.KEY_BOOT_KILLER_LIST, "");
	}
	public boolean enableFastScroll() {
		return enableFastScroll(true);
	}
	public boolean enableFastScroll(boolean defaultValue) {
		return getBoolean(mBaseKey + TaskListPrefs.KEY_ENABLE_FASTSCROLL,
				defaultValue);
	}
	public String getBaseKey() {
		return mBaseKey;
	}
	/**
	 * Returns a sorted copy, so callers may modify it without touching preferences.
	 */
	public List<String> getIgnoreList() {
		List<String> list = new ArrayList<String>();
		String[] prefList = getIgnoreListArray();
		if (prefList != null) {
			list.addAll(Arrays.asList(prefList));
		}
		Collections.sort(list);
		return list;
	}
	public String[] getIgnoreListArray() {
		String[] list = null;
		String str = getString(mBaseKey + TaskListPrefs.KEY_IGNORE_LIST, null);
		// Both an absent and an empty value give null, and getIgnoreList turns that into an empty
		// list.
		if (str != null && str.length() > 0) {
			list = str.split(";");
		}
		return list;
	}
	public int getRefreshInterval() {
		return getInt(mBaseKey + TaskListPrefs.KEY_REFRESH_INTERVAL, TaskList.DEFAULT_REFRESH_RATE);
	}
	public SortType getSortType() {
		return getSortType(SortType.PROCESS_TYPE_ASCENDING);
	}
	/**
	 * Matching by toString lets an unknown stored value fall back to defaultSort instead of
	 * throwing, as valueOf would.
	 */
	public SortType getSortType(SortType defaultSort) {
		String type = getString(mBaseKey + TaskListPrefs.KEY_SORT_TYPE,
				defaultSort.toString());
		for (SortType sort : SortType.values()) {
			if (sort.toString().equals(type)) {
				return sort;
			}
		}
		return defaultSort;
	}

	/**
	 * Keeps stored order and is not sorted; an absent or empty value gives an empty list.
	 */
	public List<String> getStartupKillerPackageList() {
		List<String> list = new ArrayList<String>();
		String str = getString(BootKillerPrefs.KEY_BOOT_KILLER_LIST, null);
		if (str != null && str.length() > 0) {
			list.addAll(Arrays.asList(str.split(";")));
		}
		return list;
	}

	public TaskItemStyle getTaskItemStyle() {
		return getTaskItemStyle(TaskItemStyle.Gradient);
	}

	public TaskItemStyle getTaskItemStyle(TaskItemStyle defaultStyle) {
		String style = getString(mBaseKey + TaskListPrefs.KEY_TASK_ITEM_STYLE,
				defaultStyle.toString());
		for (TaskItemStyle taskStyle : TaskItemStyle.values()) {
			if (taskStyle.toString().equals(style)) {
				return taskStyle;
			}
		}
		return defaultStyle;
	}

	/**
	 * Each getter applies its own default, so an unconfigured list gets Detailed_Grid, Gradient
	 * and all icons and colors shown.
	 */
	public TaskListAdapterPrefs getTaskListAdapterPrefs() {
		return new TaskListAdapterPrefs()
				.setTaskListStyle(getTaskListStyle())
				.setTaskItemStyle(getTaskItemStyle())
				.setShowExcludedIcon(showExcludedIcon())
				.setShowProcessIcon(showProcessTypeIcon())
				.setShowColors(showTaskItemColors());
	}

	/**
	 * Only an absent key falls back to all filters from TaskList.getAllFilters. A stored value,
	 * even one saved from an empty list, is split and used as is.
	 */
	public List<String> getTaskListFilters() {
		List<String> list = new ArrayList<String>();
		String str = getString(mBaseKey + TaskListPrefs.KEY_TASK_FILTERS, null);
		if (str == null) {
			list.addAll(TaskList.getAllFilters());
		} else {
			String[] filters = str.split(";");
			for (String filter : filters) {
				list.add(filter);
			}
		}
		return list;
	}

	public TaskListStyle getTaskListStyle() {
		return getTaskListStyle(TaskListStyle.Detailed_Grid);
	}
	public TaskListStyle getTaskListStyle(TaskListStyle defaultStyle) {
		String style = getString(mBaseKey + TaskListPrefs.KEY_TASK_LIST_STYLE,
				defaultStyle.toString());
		for (TaskListStyle taskStyle : TaskListStyle.values()) {
			if (taskStyle.toString().equals(style)) {
				return taskStyle;
			}
		}
		return defaultStyle;
	}

	public boolean isKillWithRootEnabled() {
		return getBoolean(KEY_KILL_WITH_ROOT, false);
	}

	/**
	 * Drops every stored occurrence of each given package and keeps the rest in order; for
	 * example, stored "a;b;c" minus ("b") gives "a;c".
	 */
	public void removePackagesFromStartupKiller(String... packages) {
		List<String> apps = getStartupKillerPackageList();
		List<String> appsArray = Arrays.asList(packages);
		StringBuilder sb = new StringBuilder();
		for (String str : apps) {
			if (!appsArray.contains(str)) {
				if (sb.toString().length() > 0)
					sb.append(";");
				sb.append(str);
			}
		}
		setString(BootKillerPrefs.KEY_BOOT_KILLER_LIST, sb.toString());
	}

	public void removeTaskFromIgnoreList(Task task) {
		removeTaskFromIgnoreList(task.processName);
	}

	/**
	 * Rewrites the list without processName, so removing a name that is not stored only rewrites
	 * it in sorted order.
	 */
	public void removeTaskFromIgnoreList(String processName) {
		List<String> ignoreList = getIgnoreList();
		StringBuilder sb = new StringBuilder();
		for (String str : ignoreList) {
			if (!str.equals(processName)) {
				if (sb.toString().length() > 0)
					sb.append(";");
				sb.append(str);
			}
		}
		setString(mBaseKey + TaskListPrefs.KEY_IGNORE_LIST, sb.toString());
	}

	/**
	 * Mirror of getTaskListAdapterPrefs; note that the colors flag goes to the global key, not a
	 * per-list one.
	 */
	public void saveAdapterPrefs(TaskListAdapterPrefs prefs) {
		saveTaskItemStyle(prefs.taskItemStyle);
		saveTaskListStyle(prefs.taskListStyle);
		setShowProcessTypeIcon(prefs.showProcessIcon);
		saveShowTaskItemColors(prefs.showColors);
		setShowExcludedIcon(prefs.showExcludedIcon);
	}
	/**
	 * Keyed by the list's own getKey(), not mBaseKey, so it can save for a list other than the one
	 * this instance targets.
	 */
	public void saveRefreshInterval(TaskList list) {
		setInt(list.getKey() + TaskListPrefs.KEY_REFRESH_INTERVAL,
				list.getRefreshInterval());
	}
	public void saveShowTaskItemColors(boolean showColors) {
		setBoolean(KEY_COLOR_TASK_ITEMS, showColors);
	}

	public void saveSortType(SortType sort) {
		setString(mBaseKey + TaskListPrefs.KEY_SORT_TYPE, sort.toString());
	}

	public void saveTaskItemStyle(TaskItemStyle style) {
		setString(mBaseKey + TaskListPrefs.KEY_TASK_ITEM_STYLE, style.toString());
	}

	/**
	 * Joined with ";"; an empty filter list stores "", which getTaskListFilters will not expand
	 * back to all filters.
	 */
	public void saveTaskListFilters(List<String> filters) {
		String joined = "";
		for (String item : filters) {
			if (joined.length() > 0)
				joined += ";";
			joined += item;
		}
		setString(mBaseKey + TaskListPrefs.KEY_TASK_FILTERS, joined);
	}

	public void saveTaskListStyle(TaskListStyle style) {
		setString(mBaseKey + TaskListPrefs.KEY_TASK_LIST_STYLE, style.toString());
	}

	/**
	 * Changes which list all later prefixed reads and writes address; values saved under the old
	 * key remain.
	 */
	public void setBaseKey(String key) {
		mBaseKey = key;
	}

	public void setKillWithRoot(boolean enable) {
		setBoolean(KEY_KILL_WITH_ROOT, enable);
	}

	public void setShowExcludedIcon(TaskListAdapterPrefs prefs) {
		setShowExcludedIcon(prefs.showExcludedIcon);
	}

	public void setShowExcludedIcon(boolean showExcludedIcon) {
		setBoolean(mBaseKey + TaskListPrefs.KEY_SHOW_EXCLUDED_ICON, showExcludedIcon);
	}

	public void setShowProcessTypeIcon(TaskListAdapterPrefs prefs) {
		setShowProcessTypeIcon(prefs.showProcessIcon);
	}

	public void setShowProcessTypeIcon(boolean showProcessTypeIcon) {
		setBoolean(mBaseKey + TaskListPrefs.KEY_SHOW_PROCESS_TYPE_ICON, showProcessTypeIcon);
	}

	public boolean showExcludedIcon() {
		return showExcludedIcon(true);
	}

	public boolean showExcludedIcon(boolean defaultValue) {
		return getBoolean(mBaseKey + TaskListPrefs.KEY_SHOW_EXCLUDED_ICON,
				defaultValue);
	}

	public boolean showProcessTypeIcon() {
		return showProcessTypeIcon(true);
	}

	public boolean showProcessTypeIcon(boolean defaultValue) {
		return getBoolean(mBaseKey + TaskListPrefs.KEY_SHOW_PROCESS_TYPE_ICON,
				defaultValue);
	}

	/**
	 * Defaults to true, so system processes are shown until the setting is saved.
	 */
	public boolean showSystemProcesses() {
		return getBoolean(mBaseKey + TaskListPrefs.KEY_SHOW_SYSTEM_PROCESSES, true);
	}
	/**
	 * Uses the fixed key, so this flag is shared by every list regardless of mBaseKey.
	 */
	public boolean showTaskItemColors() {
		return getBoolean(KEY_COLOR_TASK_ITEMS, true);
	}

}
