/*
 * Keeps a list of running processes (Task objects), loads them on background threads, and shows
 * them as a list or grid whose content and look come from preferences stored under one key. Loaded
 * tasks go into mTasks, either replaced whole by setTasks or merged by process name in
 * updateTasks. filter() then copies the tasks that pass the current filter strings into mListItems
 * and sorts both lists. Selection, kill-all, the memory total and the storage bar all work on
 * mListItems. After the first load, refreshUi runs a reload loop that mRefreshUi, mIsPaused and
 * mIsRefreshingUi start and stop, and the static taskList points at the most recently built
 * instance until onDestroy.
 */
package com.valdaza.apps.task.manager.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.appmsg.AppMsg;
import com.valdaza.apps.app.manager.activities.AppInfoActivity;
import com.valdaza.apps.app.manager.fragments.AppActionsDialog;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.linearcolorbar.StorageBar;
import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.activities.TaskManagerActivity;
import com.valdaza.apps.task.manager.adpater.TaskListAdapter;
import com.valdaza.apps.task.manager.adpater.TaskListAdapterPrefs;
import com.valdaza.apps.task.manager.menu.MultiSelTasksMode;
import com.valdaza.apps.task.manager.menu.TaskListMenu;
import com.valdaza.apps.task.manager.service.FloatingTaskManager;
import com.valdaza.apps.task.manager.types.ProcessType;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.ProcessInfo;
import com.valdaza.apps.task.manager.util.TaskLoader;
import com.valdaza.apps.task.manager.util.TaskPrefs;
import com.valdaza.apps.task.manager.util.TaskSorter;
import com.valdaza.apps.task.manager.util.TaskUtil;
import com.valdaza.apps.views.BaseListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import wei.mark.standout.StandOutWindow;

/**
 * Acts as its own item-click, long-click and icon-click listener, so the floating-window and
 * multi-select flags decide what a tap does.
 */
public class TaskList extends BaseListView implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, TaskListAdapter.OnIconClickListener {
	private static final String TAG = "TaskList";
	public static final String DEFAULT_TASK_LIST_KEY = "main_task_list";
	/**
	 * Set by every constructor and cleared by onDestroy, so getTaskList returns the last one
	 * built, or null after destroy.
	 */
	private static TaskList taskList;
	public static final int DEFAULT_REFRESH_RATE = 5000;
	/**
	 * Every task from the last load or refresh, including tasks that the filters hide.
	 */
	private List<Task> mTasks = new ArrayList<Task>();
	/**
	 * Visible subset of mTasks, rebuilt by filter() or query(); selection, kill-all and the memory
	 * total read only this list.
	 */
	private List<Task> mListItems = new ArrayList<Task>();
	private StorageBar mStorageBar;
	private TaskPrefs mTaskPrefs;
	private PackageManager mPackageManager;
	private ActivityManager mActivityManager;
	private TaskLoader mTaskLoader;
	private MultiSelTasksMode mActionModeMultiSel;
	private TaskListAdapter mAdapter;
	/**
	 * The four cached preferences below are read again in onResume, so changes made in settings
	 * apply when the screen returns.
	 */
	private boolean mKillTasksWithRoot;
	private boolean mShowSystemProcesses;
	private String mClickAction;
	private String mLongClickAction;
	private TaskSorter.SortType mSortType;
	/**
	 * Holds ProcessType names, OomGroup names and importance levels as decimal strings; a task is
	 * shown only when its values for these are all present.
	 */
	private List<String> mFilters;
	private boolean mMultiSelectMode;
	private boolean mIsFloatingWindow;
	/**
	 * Loop condition of the refreshUi thread; onPause clears it and the loop ends after its
	 * current sleep.
	 */
	private boolean mRefreshUi;
	/**
	 * True while a refreshUi thread is looping, so onResume and the delayed start in loadTasks
	 * don't start a second loop.
	 */
	private boolean mIsRefreshingUi;
	/**
	 * Set by setTasks; until then, each load hides the list and shows progress.
	 */
	private boolean mIsTasksLoaded;
	private boolean mIsPaused;
	private DriveHelper mDriveHelper;
	private BoxHelper mBoxHelper;
	private DropboxHelper mDropboxHelper;
	/**
	 * Milliseconds: refreshUi passes it to Thread.sleep and divides it by 1000 for the log.
	 */
	private int mRefreshInterval;
	private TaskListMenu mTaskListMenu;

	protected OnUpdateOptionsMenuListener mOnUpdateOptionsMenuListener;
	private OnIgnoreListUpdateListener mOnIgnoreListUpdateListener;

	/**
	 * Called after a load so the host can rebuild its options menu.
	 */
	public interface OnUpdateOptionsMenuListener {
		public void onUpdateOptionsMenu();

	}

	/**
	 * Called after any change to the stored ignore list, so hosts can refresh views of it.
	 */
	public interface OnIgnoreListUpdateListener {
		public void onIgnoreListUpdated();
	}

	/**
	 * Uses the root view of the activity's content as the container for the list and grid views.
	 */
	public TaskList(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}

	public TaskList(Activity activity, String key) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView(), key);
	}

	public TaskList(Context context, ViewGroup rootView) {
		this(context, rootView, DEFAULT_TASK_LIST_KEY);
	}

	/**
	 * TaskPrefs is built first because every later step reads settings from it under this key.
	 */
	public TaskList(Context context, ViewGroup rootView, String key) {
		super(context, rootView);
		mTaskPrefs = new TaskPrefs(context, key);
		mPackageManager = context.getPackageManager();
		mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mTaskLoader = TaskLoader.getInstance(context);
		mActionModeMultiSel = new MultiSelTasksMode(this);
		mTaskListMenu = new TaskListMenu(this);
		mAdapter = new TaskListAdapter(this);
		mKillTasksWithRoot = mTaskPrefs.isKillWithRootEnabled();
		mShowSystemProcesses = mTaskPrefs.showSystemProcesses();
		mClickAction = mTaskPrefs.getString("task_item_click_action", "app_actions_dialog");
		mLongClickAction = mTaskPrefs.getString("task_item_long_click_action", "app_details_page");
		mSortType = mTaskPrefs.getSortType();
		mFilters = mTaskPrefs.getTaskListFilters();
		mRefreshInterval = mTaskPrefs.getRefreshInterval();
		taskList = this;
		setUniversalAdapter(mAdapter);
		setFastScrollEnabled(mTaskPrefs.enableFastScroll(true));
		// GridView.AUTO_FIT lets the column width set in setGridViewWidth decide how many columns
		// fit.
		setNumColumns(GridView.AUTO_FIT);
		setSelector(R.drawable.list_item);
		// Needs mAdapter, set just above, since the style comes from the adapter's prefs.
		setListStyle();
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setOnIconClickListener(this);
	}

	/**
	 * The full filter set: showAllTasks copies it into mFilters, and isShowingAllTasks checks
	 * mFilters against it.
	 */
	public static List<String> getAllFilters() {
		List<String> filters = new ArrayList<String>();
		for (ProcessType type : ProcessType.values())
			filters.add(type.toString());
		for (ProcessInfo.OomPriority.OomGroup group : ProcessInfo.OomPriority.OomGroup.values())
			filters.add(group.toString());
		for (int l : ProcessInfo.IMPORTANCE_LEVELS)
			filters.add(Integer.toString(l));
		return filters;
	}

	public static TaskList getTaskList() {
		return taskList;
	}

	/**
	 * Maps the action string by its index in TaskPrefs.CLICK_ACTIONS: 0 opens details, 1 kills, 2
	 * shows the actions dialog, 3 launches, 4 toggles the check; any other string does nothing.
	 */
	private void handleClick(Task task, String clickAction) {
		if (clickAction.equals(TaskPrefs.CLICK_ACTIONS[0])) openAppDetails(task);
		else if (clickAction.equals(TaskPrefs.CLICK_ACTIONS[1])) killTask(task);
		else if (clickAction.equals(TaskPrefs.CLICK_ACTIONS[2])) {
			// Without app info or a Sherlock activity to host the dialog, the details page is
			// opened instead.
			AppInfo app = task.getAppInfo(getPackageManager(), PackageManager.GET_PERMISSIONS);
			if (app == null) {
				openAppDetails(task);
				return;
			}
			SherlockFragmentActivity activity = getSherlockFragmentActivity();
			if (activity == null) {
				openAppDetails(task);
				return;
			}
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			// Any fragment already tagged "dialog" is removed first so only one shows;
			// addToBackStack lets Back close the new one.
			Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) ft.remove(prev);
			ft.addToBackStack(null);
			AppActionsDialog.newInstance(app).show(ft, "dialog");
		} else if (clickAction.equals(TaskPrefs.CLICK_ACTIONS[3])) {
			launchTask(task);
		} else if (clickAction.equals(TaskPrefs.CLICK_ACTIONS[4])) toggleCheck(task);
	}

	private void launchTask(Task task) {
		// launchApp reports failure by returning false, which shows an alert message naming the
		// app.
		if (!AppUtils.launchApp(mContext, task.packageName)) {
			AppMsg.makeText(getActivity(), mContext.getString(R.string.tst_launch_app_failed, task.getAppName()),
					AppMsg.STYLE_ALERT).show();
		}
	}

	/**
	 * items holds labels and filters holds the stored strings at the same index; checkedItems is
	 * changed in place as boxes are ticked and is applied only by the positive button.
	 */
	private void showFilterDialog(final String[] items, final String[] filters, final boolean[] checkedItems, int titleResId) {
		new EasyDialog.Builder(mContext).setCancelable(true).setIcon(R.drawable.ic_action_filter).setTitle(titleResId)
				.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checkedItems[which] = isChecked;
					}
				}).setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.m_filter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Adds only checked strings that are missing and removes only unchecked
						// ones that are present, so strings from the other filter groups stay
						// untouched.
						for (int i = 0; i < items.length; i++) {
							if (checkedItems[i] && !mFilters.contains(filters[i])) mFilters.add(filters[i]);
							else if (!checkedItems[i] && mFilters.contains(filters[i])) mFilters.remove(filters[i]);
						}
						// Re-filters first, then updates the show-all menu state, then saves, so
						// the view and the menu match the saved filters.
						filter();
						mTaskListMenu.setShowAllFilter();
						mTaskPrefs.saveTaskListFilters(mFilters);
					}
				}).show();
	}

	/**
	 * Opens floating window id 0 for FloatingTaskManager; any exception from the show call is
	 * swallowed.
	 */
	private void startNewTaskListWindow() {
		try {
			StandOutWindow.show(getActivity(), FloatingTaskManager.class, 0);
		} catch (Exception e) {}
	}

	// Drops tasks that are no longer running, then adds newly started ones
	private void updateTasks(List<Task> newTasks) {
		// Matching is by processName, so Task objects that are still running keep their checked
		// and excluded flags. For example, with mTasks {a, b} and newTasks {b, c}, a is removed,
		// the old b stays and c is added, giving {b, c}.
		for (Iterator<Task> iterator = mTasks.iterator(); iterator.hasNext();) {
			Task currentTask = iterator.next();
			boolean remove = true;
			for (Task newTask : newTasks) {
				if (newTask.processName.equals(currentTask.processName)) {
					remove = false;
					break;
				}
			}
			if (remove) iterator.remove();
		}
		for (Task newTask : newTasks) {
			boolean add = true;
			for (Task currentTask : mTasks) {
				if (!newTask.processName.equals(currentTask.processName)) continue;
				add = false;
				break;
			}
			if (add) mTasks.add(newTask);
		}
		// Rebuilds mListItems and re-sorts, so the visible list follows the merged result.
		filter();
	}

	/**
	 * Saves the names, then marks matching loaded tasks excluded; killAll and killTasks skip
	 * excluded tasks.
	 */
	public void addProcessNamesToIgnoreList(List<String> taskNames) {
		mTaskPrefs.addTasksToIgnoreList(taskNames.toArray(new String[0]));
		for (Task task : mTasks)
			if (taskNames.contains(task.processName)) task.isExcluded = true;
		notifyDataSetChanged();
		if (mOnIgnoreListUpdateListener != null) mOnIgnoreListUpdateListener.onIgnoreListUpdated();
	}

	public void addTaskToIgnoreList(Task task) {
		mTaskPrefs.addTaskToIgnoreList(task.processName);
		task.isExcluded = true;
		notifyDataSetChanged();
		if (mOnIgnoreListUpdateListener != null) mOnIgnoreListUpdateListener.onIgnoreListUpdated();
	}

	/**
	 * Only visible tasks are checked; each checkTask call refreshes the adapter and the
	 * multi-select mode once per task.
	 */
	public void checkAll() {
		for (Task task : mListItems)
			checkTask(task, true);
	}

	public void checkNone() {
		for (Task task : mListItems)
			checkTask(task, false);
	}

	public void checkTask(Task task, boolean check) {
		task.setChecked(check);
		notifyDataSetChanged();
		mActionModeMultiSel.update();
	}

	/**
	 * Collects the built-in excluded processes, this app's own package, and every loaded task in
	 * the EXCLUDED_APPLICATION OOM group, skipping duplicates. loadTasks runs it once per key.
	 */
	public void createDefaultIgnoreList() {
		List<String> defaultIgnoreList = new ArrayList<String>();
		defaultIgnoreList.addAll(Arrays.asList(ProcessInfo.DEFAULT_EXCLUDED_PROCESSES));
		defaultIgnoreList.add(mContext.getPackageName());
		for (Task task : mTasks) {
			if (task.getOomInfo().oomGroup == ProcessInfo.OomPriority.OomGroup.EXCLUDED_APPLICATION
					&& !defaultIgnoreList.contains(task.processName)) defaultIgnoreList.add(task.processName);
		}
		addProcessNamesToIgnoreList(defaultIgnoreList);
	}

	/**
	 * The first time, an info dialog shows first; the flag is saved only on OK, so after Cancel
	 * the dialog shows again next time.
	 */
	public void createNewFloatingTaskList() {
		if (mTaskPrefs.getBoolean("showed_floating_task_manager_info", false))
			startNewTaskListWindow();
		else {
			new EasyDialog.Builder(mContext).setCanceledOnTouchOutside(false).setCancelable(false)
					.setIcon(R.drawable.ic_launcher_task_manager).setTitle(R.string.m_floating_task_manager)
					.setMessage(R.string.dm_floating_task_manager)
					.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mTaskPrefs.setBoolean("showed_floating_task_manager_info", true);
							startNewTaskListWindow();
						}
					}).show();
		}
	}

	/**
	 * Rebuilds from mTasks, so it also discards the results of an earlier query(). The storage bar
	 * is updated before sort(), which notifies the adapter.
	 */
	public void filter() {
		mListItems.clear();
		for (Task task : mTasks)
			if (showTaskFromFilters(task)) mListItems.add(task);
		updateStorageUsage();
		sort();
	}

	@Override
	public ActivityManager getActivityManager() {
		return mActivityManager;
	}

	public TaskListAdapter getAdapter() {
		return mAdapter;
	}

	public TaskListAdapterPrefs getAdapterPrefs() {
		return mAdapter.getAdapterPrefs();
	}

	/**
	 * The Box, Drive and Dropbox helpers are created on first request; onActivityResult and
	 * onResume act only on helpers already created.
	 */
	public BoxHelper getBoxHelper() {
		if (mBoxHelper == null) mBoxHelper = new BoxHelper(mContext);
		return mBoxHelper;
	}

	public DriveHelper getDriveHelper() {
		if (mDriveHelper == null) mDriveHelper = new DriveHelper(mContext).init(false);
		return mDriveHelper;
	}

	public DropboxHelper getDropboxHelper() {
		if (mDropboxHelper == null) mDropboxHelper = DropboxHelper.getInstance(mContext);
		return mDropboxHelper;
	}

	public List<String> getFilters() {
		return mFilters;
	}

	public String getKey() {
		return mTaskPrefs.getBaseKey();
	}

	public List<Task> getListItems() {
		return mListItems;
	}

	public MultiSelTasksMode getMultiSelTasksMode() {
		return mActionModeMultiSel;
	}

	@Override
	public PackageManager getPackageManager() {
		return mPackageManager;
	}

	public int getRefreshInterval() {
		return mRefreshInterval;
	}

	/**
	 * Tasks with no AppInfo are skipped, so the result can be shorter than getSelectedTasks().
	 */
	public List<AppInfo> getSelectedApps() {
		List<Task> tasks = getSelectedTasks();
		List<AppInfo> apps = new ArrayList<AppInfo>();
		for (Task task : tasks) {
			AppInfo app = task.getAppInfo(getPackageManager(), 0);
			if (app != null) apps.add(app);
		}
		return apps;
	}

	public AppInfo[] getSelectedAppsArray() {
		return getSelectedApps().toArray(new AppInfo[0]);
	}

	/**
	 * Counts only visible tasks; a checked task that is now filtered out is not returned.
	 */
	public List<Task> getSelectedTasks() {
		List<Task> selectedTasks = new ArrayList<Task>();
		for (Task task : mListItems)
			if (task.isChecked) selectedTasks.add(task);
		return selectedTasks;
	}

	public Task[] getSelectedTasksArray() {
		return getSelectedTasks().toArray(new Task[0]);
	}

	public TaskSorter.SortType getSortType() {
		return mSortType;
	}

	public StorageBar getStorageBar() {
		return mStorageBar;
	}

	public TaskPrefs getTaskPrefs() {
		return mTaskPrefs;
	}

	public List<Task> getTasks() {
		return mTasks;
	}

	/**
	 * Adds resident non-shared memory only for tasks that are a service or an active app. For
	 * example, a service of 10, an active app of 20 and a task that is neither, of 5, give 30.
	 */
	public long getUsedMemoryFromList() {
		long usedMemory = 0;
		for (Task task : mListItems) {
			boolean isAppOnly = !task.isService && !task.isActiveApp;
			if (isAppOnly) continue;
			usedMemory += task.getResidentNonSharedMemory();
		}
		return usedMemory;
	}

	/**
	 * Makes the color bar visible and builds a new StorageBar on each call, then fills it at once.
	 */
	public void initializeStorageBar(boolean showStorageChartLabel) {
		mRootView.findViewById(R.id.linear_colorbar).setVisibility(View.VISIBLE);
		mStorageBar = new StorageBar(mContext, mRootView, StorageBar.StorageBarType.Memory_Storage_Bar);
		if (!showStorageChartLabel) mStorageBar.hideStorageChartLabel();
		else if (!mStorageBar.isStorageChartLabelVisible()) mStorageBar.showStorageChartLabel();
		updateStorageUsage();
	}

	public boolean isAnyAppsSelected() {
		for (Task item : mListItems)
			if (item.isChecked) return true;
		return false;
	}

	public boolean isFloatingWindow() {
		return mIsFloatingWindow;
	}

	/**
	 * True only when every string from getAllFilters is present; extra strings in mFilters don't
	 * change the result.
	 */
	public boolean isShowingAllTasks() {
		for (String filter : getAllFilters())
			if (!mFilters.contains(filter)) return false;
		return true;
	}

	public boolean isStorageBarVisible() {
		// Visibility is read from the view rather than from mStorageBar, so it also reflects
		// setStorageBarVisibility.
		return mRootView.findViewById(R.id.linear_colorbar).getVisibility() == View.VISIBLE;
	}

	public boolean isTasksLoaded() {
		return mIsTasksLoaded;
	}

	public void killAll() {
		// Works on a copy so later changes to mListItems don't affect the background loop;
		// excluded tasks are skipped.
		final List<Task> tasks = new ArrayList<Task>(mListItems);
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				for (Task task : tasks) {
					if (!task.isExcluded) TaskUtil.killProcess(mContext, mKillTasksWithRoot, task.processName);
				}
				// After all the kills, a reload is posted through sHandler; a TaskManagerActivity
				// host reloads through its own loadTasks.
				sHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mContext instanceof TaskManagerActivity) ((TaskManagerActivity) mContext).loadTasks();
						else loadTasks(false);
					}
				});
			}
		}.start();
	}

	/**
	 * Kills whatever task is passed in without checking isExcluded, and then drops it from both
	 * lists instead of reloading.
	 */
	public void killTask(final Task task) {
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				TaskUtil.killProcess(mContext, mKillTasksWithRoot, task.processName);
				sHandler.post(new Runnable() {

					@Override
					public void run() {
						mTasks.remove(task);
						mListItems.remove(task);
						notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	/**
	 * Same as killAll but for the given tasks; excluded ones are skipped and the list reloads
	 * afterwards.
	 */
	public void killTasks(final Task... tasks) {
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				for (Task task : tasks) {
					if (!task.isExcluded) TaskUtil.killProcess(mContext, mKillTasksWithRoot, task.processName);
				}
				sHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mContext instanceof TaskManagerActivity) ((TaskManagerActivity) mContext).loadTasks();
						else loadTasks(false);
					}
				});
			}
		}.start();
	}

	public void loadStorageBarFromSettings(boolean showByDefault) {
		// The preference name is prefixed with this list's key, so each list remembers its own
		// storage-bar setting.
		if (mTaskPrefs.getBoolean(getKey() + "__show_memory_storage_bar", showByDefault)) {
			initializeStorageBar(true);
		}
	}

	/**
	 * Default load: no listener, with auto-refresh at the current interval.
	 */
	public void loadTasks() {
		loadTasks(null, true, mRefreshInterval);
	}

	public void loadTasks(final TaskLoader.OnLoadingTasksListener listener) {
		loadTasks(listener, true, mRefreshInterval);
	}

	/**
	 * The progress view shows only on the first load or when no tasks are held; later loads keep
	 * the list visible while the new data loads.
	 */
	public void loadTasks(final TaskLoader.OnLoadingTasksListener listener, final boolean autoRefresh,
			final int refreshInterval) {
		if (!mIsTasksLoaded || mTasks.isEmpty()) {
			hideList();
			showProgress();
		}
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				final List<Task> tasks = mTaskLoader.getTasks(mSortType, listener);
				sHandler.post(new Runnable() {

					@Override
					public void run() {
						// Grid width is computed here because it depends on the root view's
						// current width.
						setGridViewWidth();
						setTasks(tasks);
						updateOptionsMenu();
						// The default ignore list is built once per key; the listener is called
						// again only on loads after that first one.
						if (!mTaskPrefs.getBoolean(getKey() + "__created_default_ignore_list", false)) {
							createDefaultIgnoreList();
							mTaskPrefs.setBoolean(getKey() + "__created_default_ignore_list", true);
						} else if (mOnUpdateOptionsMenuListener != null) mOnUpdateOptionsMenuListener.onUpdateOptionsMenu();
					}
				});
				// After one interval, the refresh loop starts unless a loop is already running or
				// the list is paused.
				if (autoRefresh) {
					sHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!mIsRefreshingUi && !mIsPaused) refreshUi(refreshInterval, true);
						}
					}, refreshInterval);
				}
			}
		}.start();
	}

	/**
	 * The flag is not passed on, so this behaves like loadTasks().
	 */
	public void loadTasks(boolean showOnlyRunning) {
		loadTasks(null, true, mRefreshInterval);
	}

	/**
	 * Only the interval is used; the flag is not passed on.
	 */
	public void loadTasks(boolean showOnlyRunning, int refreshInterval) {
		loadTasks(null, true, refreshInterval);
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Drive is checked first, and while a DriveHelper exists, Box is not asked. After Drive
	 * consumes a result, a fresh DriveHelper replaces the old one.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mDriveHelper != null) {
			if (mDriveHelper.onActivityResult(requestCode, resultCode, data)) {
				mDriveHelper = new DriveHelper(mContext).init(false);
				return true;
			}
		} else if (mBoxHelper != null) {
			if (mBoxHelper.onActivityResult(requestCode, resultCode, data)) return true;
		}
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return mTaskListMenu.onCreateOptionsMenu(menu);
	}

	public void onDestroy() {
		taskList = null;
	}

	@Override
	public void onIconClick(Task task) {
		if (mIsFloatingWindow) return;
		toggleCheck(task);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Task task = mAdapter.getItem(position);
		if (mIsFloatingWindow) killTask(task);
		else if (mMultiSelectMode) toggleCheck(task);
		else handleClick(task, mClickAction);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false in a floating window leaves the long press unconsumed.
		if (mIsFloatingWindow) return false;
		Task task = mAdapter.getItem(position);
		if (mMultiSelectMode) {
			toggleCheck(task);
			return true;
		}
		handleClick(task, mLongClickAction);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return mTaskListMenu.onOptionsItemSelected(item);
	}

	/**
	 * The refresh thread finishes its current sleep and reload before it exits; mIsRefreshingUi
	 * stays true until then.
	 */
	public void onPause() {
		mIsPaused = true;
		mRefreshUi = false;
	}

	public void onResume() {
		mKillTasksWithRoot = mTaskPrefs.isKillWithRootEnabled();
		mShowSystemProcesses = mTaskPrefs.showSystemProcesses();
		mClickAction = mTaskPrefs.getString("task_item_click_action", "app_actions_dialog");
		mLongClickAction = mTaskPrefs.getString("task_item_long_click_action", "app_details_page");
		// The adapter is notified only when the color setting actually changed.
		if (mTaskPrefs.showTaskItemColors() != getAdapterPrefs().showColors) {
			getAdapterPrefs().showColors = mTaskPrefs.showTaskItemColors();
			notifyDataSetChanged();
		}
		// Exceptions from the helpers' resume calls are swallowed, so one failing helper doesn't
		// stop the rest of onResume.
		if (mDropboxHelper != null) try {
			mDropboxHelper.onActivityResume();
		} catch (Exception e) {}
		if (mBoxHelper != null) try {
			mBoxHelper.onResume();
		} catch (Exception e) {}
		// A loop still asleep since onPause goes on; a new one starts only when none is running.
		mIsPaused = false;
		mRefreshUi = true;
		if (!mIsRefreshingUi) refreshUi(mRefreshInterval, true);
	}

	public void openAppDetails(Task task) {
		Intent intent = new Intent(mContext, AppInfoActivity.class);
		intent.putExtra("package_name", task.packageName);
		// Passes the package name, its PackageInfo with permissions, and the Task itself as extras
		// to the details activity.
		intent.putExtra("package_info", task.loadPackageInfo(mPackageManager, PackageManager.GET_PERMISSIONS));
		intent.putExtra("task_info", task);
		mContext.startActivity(intent);
	}

	/**
	 * Matching is a case-insensitive substring test on the app name, and the current filters still
	 * apply. For example, "clo" matches "Clock". The result is not sorted, and the next filter()
	 * call replaces it.
	 */
	public void query(String query) {
		mListItems.clear();
		query = query.toLowerCase();
		for (Task item : mTasks) {
			if (item.getAppName(mPackageManager).toLowerCase().contains(query) && showTaskFromFilters(item)) mListItems
					.add(item);
		}
		mAdapter.notifyDataSetChanged();
		updateStorageUsage();
	}

	/**
	 * Stores the interval and loop flag first, so a running loop uses the new interval at its next
	 * sleep.
	 */
	public void refreshUi(final int refreshInterval, boolean autoRefresh) {
		mRefreshInterval = refreshInterval;
		mRefreshUi = autoRefresh;
		if (!mIsTasksLoaded || mTasks.isEmpty()) {
			hideList();
			showProgress();
		}
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				mIsRefreshingUi = true;
				// Keeps reloading until onPause() clears mRefreshUi
				do {
					// Integer division: 5000 ms logs 5 and 1500 ms logs 1.
					Log.i(TAG, "Reloading tasks (interval:" + mRefreshInterval / 1000 + " seconds)...");
					// Loads without the sort-on-load path and merges through updateTasks, so
					// existing Task objects keep their state.
					mTaskLoader.getTasks(false, mSortType, new TaskLoader.OnLoadingTasksListener() {

						@Override
						public void onTaskAdded(int total, int pos, Task task) {}

						@Override
						public void onStart() {}

						@Override
						public void onProcessingTasks(int totalTasks) {}

						@Override
						public void onFinished(List<Task> tasks) {
							updateTasks(tasks);
						}
					});
					try {
						Thread.sleep(mRefreshInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (mRefreshUi);
				mIsRefreshingUi = false;
			}
		}.start();
	}

	/**
	 * Reverses addTaskToIgnoreList: the name is removed from the saved list and the task becomes
	 * killable by killAll and killTasks again.
	 */
	public void removeTaskFromIgnoreList(Task task) {
		mTaskPrefs.removeTaskFromIgnoreList(task.processName);
		task.isExcluded = false;
		notifyDataSetChanged();
		if (mOnIgnoreListUpdateListener != null) mOnIgnoreListUpdateListener.onIgnoreListUpdated();
	}

	/**
	 * Goes back to the saved interval; a running loop picks it up at its next sleep.
	 */
	public void resetRefreshInterval() {
		mRefreshInterval = mTaskPrefs.getRefreshInterval();
	}

	public void setAdapterListItemStyle(TaskListAdapterPrefs.TaskItemStyle itemStyle, boolean save) {
		getAdapterPrefs().setTaskItemStyle(itemStyle);
		notifyDataSetChanged();
		if (save) mTaskPrefs.saveTaskItemStyle(itemStyle);
	}

	/**
	 * List style can switch between the list and grid views, so the view type and column width are
	 * set before the adapter is notified.
	 */
	public void setAdapterListStyle(TaskListAdapterPrefs.TaskListStyle listStyle, boolean save) {
		getAdapterPrefs().setTaskListStyle(listStyle);
		setListStyle();
		setGridViewWidth();
		notifyDataSetChanged();
		if (save) mTaskPrefs.saveTaskListStyle(listStyle);
	}

	/**
	 * The new prefs are set before setListStyle, refreshMenu and setGridViewWidth, because all
	 * three read them.
	 */
	public void setAdapterPrefs(TaskListAdapterPrefs prefs) {
		mAdapter.setAdapterPrefs(prefs);
		setListStyle();
		mTaskListMenu.refreshMenu();
		setGridViewWidth();
	}

	/**
	 * Keeps the given list itself and does not re-filter; later dialog edits change that same
	 * list.
	 */
	public void setFilters(List<String> filters) {
		mFilters = filters;
	}

	public void setGridViewWidth() {
		// Half the root width less the spacing is the width for two columns. For example, if 1dp
		// is 2px and the root is 600px: fill is 298, medium 240 and normal 320, so portrait uses
		// 298. A 1000px root gives fill 498, capped to 320, and a 400px root gives fill 198, which
		// is used as is.
		if (mAdapter.getAdapterPrefs().taskListStyle == TaskListAdapterPrefs.TaskListStyle.Detailed_Grid) {
			float horizontalSpacingDP = 1.0F;
			int horizontalSpacing = convertDpToPx(horizontalSpacingDP);
			float normalWidthDP = 160.0F;
			int normalWidth = convertDpToPx(normalWidthDP);
			float mediumWidthDP = 120.0F;
			int mediumWidth = convertDpToPx(mediumWidthDP);
			int fillWidth = mRootView.getWidth() / 2 - horizontalSpacing;
			int width;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					&& fillWidth >= mediumWidth && fillWidth <= normalWidth) width = fillWidth;
			else if (normalWidth < fillWidth) width = normalWidth;
			else if (mediumWidth < fillWidth) width = mediumWidth;
			else width = fillWidth;
			mGridView.setColumnWidth(width);
			mGridView.setHorizontalSpacing(horizontalSpacing);
			mGridView.setVerticalSpacing(horizontalSpacing);
		} else if (mAdapter.getAdapterPrefs().taskListStyle == TaskListAdapterPrefs.TaskListStyle.Simple_Grid) {
			float widthDP = 80.0F;
			int width = convertDpToPx(widthDP);
			float horizontalSpacingDP = 1.0F;
			int horizontalSpacing = convertDpToPx(horizontalSpacingDP);
			mGridView.setColumnWidth(width);
			mGridView.setHorizontalSpacing(horizontalSpacing);
			mGridView.setVerticalSpacing(horizontalSpacing);
		}
	}

	public void setIsFloatingWindow(boolean isFloatingWindow) {
		mIsFloatingWindow = isFloatingWindow;
	}

	public void setIsTasksLoaded(boolean isTasksLoaded) {
		mIsTasksLoaded = isTasksLoaded;
	}

	/**
	 * Both grid styles use the GridView, and every other style uses the ListView.
	 */
	public void setListStyle() {
		switch (getAdapterPrefs().taskListStyle) {
		case Detailed_Grid:
		case Simple_Grid:
			setListStyle(BaseListView.ListStyle.GridView);
			break;
		default:
			setListStyle(BaseListView.ListStyle.ListView);
			break;
		}
	}

	public void setMultiSelectMode(boolean multiSelMode) {
		mMultiSelectMode = multiSelMode;
	}

	public void setOnIconClickListener(TaskListAdapter.OnIconClickListener listener) {
		mAdapter.setOnIconClickListener(listener);
	}

	public void setOnIgnoreListUpdateListener(OnIgnoreListUpdateListener listener) {
		mOnIgnoreListUpdateListener = listener;
	}

	/**
	 * Both views get the listener, so switching list style keeps click handling.
	 */
	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
		mGridView.setOnItemClickListener(listener);
	}

	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mListView.setOnItemLongClickListener(listener);
		mGridView.setOnItemLongClickListener(listener);
	}

	public void setOnUpdateOptionsMenuListener(OnUpdateOptionsMenuListener listener) {
		mOnUpdateOptionsMenuListener = listener;
	}

	public void setRefreshInterval(int refreshInterval) {
		mRefreshInterval = refreshInterval;
	}

	public void setStorageBarVisibility(int visibility) {
		mRootView.findViewById(R.id.linear_colorbar).setVisibility(visibility);
	}

	/**
	 * Replaces the held tasks, which drops all checked states, then filters, and swaps the
	 * progress view for the list.
	 */
	public void setTasks(List<Task> tasks) {
		mIsTasksLoaded = true;
		mTasks.clear();
		mTasks.addAll(tasks);
		mAdapter.notifyDataSetChanged();
		filter();
		if (isShowingProgress()) hideProgress();
		if (!isListVisible()) showList();
	}

	/**
	 * Fills mFilters in place but, unlike the filter dialog, does not save them.
	 */
	public void showAllTasks() {
		mFilters.clear();
		mFilters.addAll(getAllFilters());
		filter();
		mTaskListMenu.setShowAllFilter();
	}

	/**
	 * Each importance level is stored as its decimal string, matching what getAllFilters and
	 * showTaskFromFilters use.
	 */
	public void showFilterByImportanceLevelDialog() {
		int numLevels = ProcessInfo.IMPORTANCE_LEVELS.length;
		final String[] items = new String[numLevels];
		final String[] filters = new String[numLevels];
		final boolean[] checkedItems = new boolean[numLevels];
		for (int i = 0; i < numLevels; i++) {
			items[i] = ProcessInfo.getImportanceLevelName(mContext, ProcessInfo.IMPORTANCE_LEVELS[i]);
			filters[i] = Integer.toString(ProcessInfo.IMPORTANCE_LEVELS[i]);
			checkedItems[i] = mFilters.contains(filters[i]);
		}
		showFilterDialog(items, filters, checkedItems, R.string.tm_sort_importance_level);
	}

	public void showFilterByOomGroupDialog() {
		ProcessInfo.OomPriority.OomGroup[] oomGroups = ProcessInfo.OomPriority.OomGroup.values();
		int numGroups = oomGroups.length;
		final String[] items = new String[numGroups];
		final String[] filters = new String[numGroups];
		final boolean[] checkedItems = new boolean[numGroups];
		for (int i = 0; i < numGroups; i++) {
			items[i] = oomGroups[i].getName(mContext);
			filters[i] = oomGroups[i].toString();
			checkedItems[i] = mFilters.contains(filters[i]);
		}
		showFilterDialog(items, filters, checkedItems, R.string.tm_sort_oom_group);
	}

	public void showFilterByProcessTypeDialog() {
		ProcessType[] processType = ProcessType.values();
		int numProcessType = processType.length;
		final String[] items = new String[numProcessType];
		final String[] filters = new String[numProcessType];
		final boolean[] checkedItems = new boolean[numProcessType];
		for (int i = 0; i < numProcessType; i++) {
			items[i] = processType[i].getName(mContext);
			filters[i] = processType[i].toString();
			checkedItems[i] = mFilters.contains(filters[i]);
		}
		showFilterDialog(items, filters, checkedItems, R.string.tm_sort_process_type);
	}

	public boolean showTaskFromFilters(Task task) {
		// System processes are hidden by the setting before any filter is checked.
		if (!mShowSystemProcesses && task.processType == ProcessType.System_Process) return false;
		// From API 22 on, only process type and OOM group must match; below that, the process
		// importance string must be in mFilters too. For example, with the type and group present
		// but importance 400 absent, the task shows on API 22 but is hidden on API 21.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? mFilters
				.contains(task.processType.toString())
				&& mFilters.contains(task.getOomInfo().oomGroup.toString())
				: mFilters.contains(task.processType.toString())
						&& mFilters.contains(task.getOomInfo().oomGroup.toString())
						&& mFilters.contains(Integer.toString(task.processInfo.importance));
	}

	public void sort() {
		sort(mSortType, true);
	}

	public void sort(TaskSorter.SortType sortType) {
		sort(sortType, true);
	}

	/**
	 * Both lists are sorted so that a later filter() or kill keeps the same order; save stores the
	 * sort type in preferences.
	 */
	public void sort(TaskSorter.SortType sortType, boolean save) {
		mSortType = sortType;
		TaskSorter.sort(mContext, mTasks, sortType);
		TaskSorter.sort(mContext, mListItems, sortType);
		notifyDataSetChanged();
		if (save) mTaskPrefs.saveSortType(sortType);
	}

	public void sort(boolean save) {
		sort(mSortType, save);
	}

	public void toggleCheck(Task task) {
		checkTask(task, !task.isChecked);
	}

	/**
	 * Inverts each visible task on its own, so checked ones become unchecked and the rest become
	 * checked.
	 */
	public void toggleSelectedTasks() {
		for (Task item : mListItems)
			toggleCheck(item);
	}

	public void updateOptionsMenu() {
		if (mOnUpdateOptionsMenuListener != null) mOnUpdateOptionsMenuListener.onUpdateOptionsMenu();
	}

	public void updateStorageUsage() {
		if (mStorageBar != null) {
			// While the chart label is hidden, 0 is passed and the memory sum is skipped.
			long usedMemory = mStorageBar.isStorageChartLabelVisible() ? getUsedMemoryFromList() : 0;
			mStorageBar.updateMemoryUsage(usedMemory);
		}
	}
}
