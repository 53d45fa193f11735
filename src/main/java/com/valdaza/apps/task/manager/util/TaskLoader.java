/*
 * Builds a sorted list of Task objects from the device's running app processes and caches it in
 * mTaskList. Each process is paired with the first running service and the first visible task
 * whose package name equals the process name. getTasks is the main path: it requeries services,
 * tasks and processes through the load methods and reads the ignore list from default shared
 * preferences. It reports progress to an optional listener by posting onto a static Handler. The
 * static helpers getTaskFromList and isProcessRunning read mTaskList through getTaskLoader, so
 * they find nothing until a getTasks call has finished on that loader.
 */
package com.valdaza.apps.task.manager.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskSorter.SortType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import static com.valdaza.apps.task.manager.util.TaskSorter.DEFAULT_SORT_TYPE;

public class TaskLoader {

	public static final String	KEY_IGNORE_LIST				= "__task_ignore_list";
	public static final String	DEFAULT_TASK_LIST_KEY		= "main_task_list";

	/**
	 * Created when the class is first initialized, on the Looper of that thread; every listener
	 * callback is posted here, so callbacks run on that thread's loop and not on the thread
	 * calling getTasks.
	 */
	private static final Handler mHandler = new Handler();
	/**
	 * Set by getInstance or by the first constructor call; theTaskLoader instead follows every
	 * constructor call, so it names the most recently built loader.
	 */
	private static volatile TaskLoader instance;
	private static TaskLoader	theTaskLoader;

	private ActivityManager		mActivityManager;
	private Context				mContext;
	private SharedPreferences	mSharedPrefs;

	/**
	 * Results of the last load call; each stays null until its load method or lazy getter runs.
	 */
	public List<ActivityManager.RunningAppProcessInfo>	mRunningProcesses;
	public List<ActivityManager.RunningTaskInfo>		mRunningTasks;
	public List<Task>									mTaskList;
	public List<String>									mIgnoreList;
	public List<ActivityManager.RunningServiceInfo>		mServices;

	public interface OnLoadingTasksListener {
		public void onStart();

		public void onProcessingTasks(final int total);

		public void onTaskAdded(final int total, final int added, final Task task);

		public void onFinished(final List<Task> tasks);
	}

	/**
	 * Registers itself through setTheTaskLoader, so loaders built directly also become visible to
	 * the static helpers.
	 */
	public TaskLoader(Context context) {
		mContext = context;
		setTheTaskLoader(this);
	}

	/**
	 * Double-checked locking on a volatile field; only the first caller's context is kept, and
	 * later context arguments are ignored.
	 */
	public static TaskLoader getInstance(Context c) {
		if (instance == null) {
			synchronized (TaskLoader.class) {

				if (instance == null) {
					instance = new TaskLoader(c);
				}
			}
		}
		return instance;
	}

	/**
	 * Compares the service component's package name with the process name and returns the first
	 * match, or null when none matches.
	 */
	public static RunningServiceInfo getRunningServiceInfo(List<RunningServiceInfo> services, String processName) {
		for (ActivityManager.RunningServiceInfo serviceInfo : services) {
			if (processName.equals(serviceInfo.service.getPackageName())) {
				return serviceInfo;
			}
		}
		return null;
	}

	/**
	 * Matches on the package of the task's base activity; returns null when no visible task
	 * belongs to the process.
	 */
	public static RunningTaskInfo getRunningTaskInfo(List<RunningTaskInfo> tasks, String processName) {
		for (ActivityManager.RunningTaskInfo taskInfo : tasks) {
			if (processName.equals(taskInfo.baseActivity.getPackageName())) {
				return taskInfo;
			}
		}
		return null;
	}

	public static Task getTaskFromList(String processName) {
		TaskLoader loader = TaskLoader.getTaskLoader();
		if (loader != null && loader.mTaskList != null) {
			for (Task task : loader.mTaskList) {
				if (task.processName.equals(processName))
					return task;
			}
		}
		return null;
	}

	/**
	 * Prefers the most recently constructed loader over the getInstance singleton; returns null if
	 * neither exists yet.
	 */
	public static TaskLoader getTaskLoader() {
		if (theTaskLoader != null) {
			return theTaskLoader;
		} else if (instance != null) {
			return instance;
		}
		return null;
	}

	public static boolean isActiveApplication(
			List<ActivityManager.RunningTaskInfo> tasks, String processName) {
		for (ActivityManager.RunningTaskInfo taskInfo : tasks) {
			if (processName.equals(taskInfo.baseActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isProcessRunning(String processName) {
		boolean res = false;
		TaskLoader loader = TaskLoader.getTaskLoader();
		if (loader != null && loader.mTaskList != null) {
			for (Task task : loader.mTaskList) {
				if (task.processName.equals(processName)) {
					res = true;
					break;
				}
			}
		}
		return res;
	}

	public static boolean isService(List<RunningServiceInfo> services, String processName) {
		for (ActivityManager.RunningServiceInfo serviceInfo : services) {
			if (processName.equals(serviceInfo.service.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a process is a system process.
	 * 
	 * @param processName
	 *            the name of the process.
	 * @return {@code true} if the process is a system process.
	 */
	public static boolean isSystemProcess(String processName) {
		// A prefix match, so an entry in ProcessInfo.SYSTEM_PROCESSES also covers any longer
		// process name that begins with it.
		for (String system : ProcessInfo.SYSTEM_PROCESSES) {
			if (processName.startsWith(system))
				return true;
		}
		return false;
	}

	/**
	 * This and the three wrappers below do nothing for a null listener; otherwise they post to
	 * mHandler, so callbacks arrive later and in the order they were posted.
	 */
	private void onFinished(final OnLoadingTasksListener listener, final List<Task> tasks) {
		if (listener == null)
			return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFinished(tasks);
			}
		});
	}

	private void onProcessingTasks(final OnLoadingTasksListener listener, final int total) {
		if (listener == null)
			return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onProcessingTasks(total);
			}
		});
	}

	private void onStart(final OnLoadingTasksListener listener) {
		if (listener == null)
			return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
			}
		});
	}

	private void onTaskAdded(final OnLoadingTasksListener listener, final int total, final int added, final Task task) {
		if (listener == null)
			return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onTaskAdded(total, added, task);
			}
		});
	}

	/**
	 * Always replaces theTaskLoader, but sets instance only if no singleton exists yet.
	 */
	private void setTheTaskLoader(TaskLoader loader) {
		TaskLoader.theTaskLoader = loader;
		if (instance == null)
			instance = loader;
	}

	public ActivityManager getActivityManager() {
		if (mActivityManager == null)
			mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		return mActivityManager;
	}

	/**
	 * Loads the ignore list once; call loadIgnoreList to force a reread.
	 */
	public List<String> getIgnoreList() {
		if (mIgnoreList == null)
			loadIgnoreList();
		return mIgnoreList;
	}

	/**
	 * Reads the stored string under key plus KEY_IGNORE_LIST, for example
	 * "main_task_list__task_ignore_list". It returns an alphabetically sorted list, which is empty
	 * when the preference is absent.
	 */
	public List<String> getIgnoreList(String key) {
		List<String> list = new ArrayList<String>();
		String[] prefList = getIgnoreListArray(key);
		if (prefList != null) {
			list.addAll(Arrays.asList(prefList));
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Returns null when the preference is absent; a stored empty string is not special-cased here,
	 * so split yields one empty entry.
	 */
	public String[] getIgnoreListArray(String key) {
		String[] list = null;
		String str = getSharedPreferences().getString(key + KEY_IGNORE_LIST, null);
		if (str != null) {
			list = str.split(";");
		}
		return list;
	}

	public List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
		if (mRunningProcesses == null)
			loadRunningProcesses();
		return mRunningProcesses;
	}

	public List<ActivityManager.RunningServiceInfo> getRunningServices() {
		if (mServices == null)
			loadRunningServices();
		return mServices;
	}

	public List<ActivityManager.RunningTaskInfo> getRunningTasks() {
		if (mRunningTasks == null)
			loadRunningTasks();
		return mRunningTasks;
	}
	public SharedPreferences getSharedPreferences() {
		if (mSharedPrefs == null)
			mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return mSharedPrefs;
	}
	public List<Task> getTasks() {
		return getTasks(false, DEFAULT_SORT_TYPE, null);
	}
	public List<Task> getTasks(OnLoadingTasksListener listener) {
		return getTasks(false, DEFAULT_SORT_TYPE, listener);
	}
	public List<Task> getTasks(SortType sortType) {
		return getTasks(false, sortType, null);
	}
	public List<Task> getTasks(SortType sortType,
			OnLoadingTasksListener listener) {
		return getTasks(false, sortType, listener);
	}
	public List<Task> getTasks(boolean showSystem, SortType sortType,
			OnLoadingTasksListener listener) {

		// Posted before any querying, so onStart always reaches the listener ahead of the other
		// callbacks.
		onStart(listener);

		List<Task> tasks = new ArrayList<Task>();

		// Services, visible tasks and running processes are queried again on every call.
		List<ActivityManager.RunningTaskInfo> visible = loadRunningTasks();
		List<ActivityManager.RunningServiceInfo> services = loadRunningServices();
		List<ActivityManager.RunningAppProcessInfo> processes = loadRunningProcesses();

		// total counts processes, not tasks; with 3 processes where the second fails, the listener
		// sees added values of 1 and then 3.
		final int total = processes.size();
		List<String> ignoreList = loadIgnoreList();
		onProcessingTasks(listener, total);

		for (int x = 0; x < total; x++) {
			// Each process gets its own try so one failing Task construction is logged and skipped
			// while the rest are still added.
			try {
				ActivityManager.RunningAppProcessInfo info = processes.get(x);

				ActivityManager.RunningServiceInfo service = getRunningServiceInfo(services, info.processName);
				ActivityManager.RunningTaskInfo task = getRunningTaskInfo(visible, info.processName);

				Task running = new Task(info,service,task,ignoreList,showSystem);
				tasks.add(running);
				onTaskAdded(listener, total, x + 1, running);
			} catch (Exception e) {
				Log.e("TaskLoader","error getting tasks",e);
			}
		}

		// Sorts in place, so the listener, the cache and the caller all receive the same sorted
		// list object.
		TaskSorter.sort(mContext, tasks, sortType);

		onFinished(listener, tasks);

		mTaskList = tasks;

		return tasks;
	}

	/**
	 * Builds the list with default options only the first time; later calls return the cache until
	 * getTasks runs again.
	 */
	public List<Task> getTasksList() {
		if (mTaskList == null) {
			mTaskList = getTasks();
		}
		return mTaskList;
	}

	public boolean isTasksListEmpty() {
		return mTaskList == null || mTaskList.isEmpty();
	}
	public List<String> loadIgnoreList() {
		mIgnoreList = getIgnoreList(DEFAULT_TASK_LIST_KEY);
		return mIgnoreList;
	}

	public List<ActivityManager.RunningAppProcessInfo> loadRunningProcesses() {
		// Process information comes from the AndroidProcesses library rather than ActivityManager.
		mRunningProcesses = AndroidProcesses.getRunningAppProcessInfo(mContext);
		return mRunningProcesses;
	}

	public List<ActivityManager.RunningServiceInfo> loadRunningServices() {
		ActivityManager mgr = getActivityManager();
		// Integer.MAX_VALUE asks the system for as many services as it will report.
		mServices = mgr.getRunningServices(Integer.MAX_VALUE);
		return mServices;
	}

	public List<ActivityManager.RunningTaskInfo> loadRunningTasks() {
		ActivityManager mgr = getActivityManager();
		// Copied into an ArrayList so entries can be removed through the iterator; tasks with no
		// running activities are dropped.
		mRunningTasks = new ArrayList<ActivityManager.RunningTaskInfo>(mgr.getRunningTasks(Integer.MAX_VALUE));
		Iterator<ActivityManager.RunningTaskInfo> iterator = mRunningTasks.iterator();
		while (iterator.hasNext()) {
			ActivityManager.RunningTaskInfo task = iterator.next();
			if (task.numRunning == 0) {
				iterator.remove();
			}
		}
		return mRunningTasks;
	}

}
