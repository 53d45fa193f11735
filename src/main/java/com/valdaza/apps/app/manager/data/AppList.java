/*
 * Shows installed apps in a list or grid and keeps the visible subset in step with filtering,
 * hiding, searching, sorting and selection. Apps are loaded on a background thread into mApps, the
 * full set. filter then derives mListItems from mApps, either through the filter helper or from a
 * saved app group, drops hidden packages, sorts both lists and refreshes the storage bar and the
 * empty-state layout. A package broadcast receiver patches mApps and the loader's cached list when
 * a package is added, changed or removed, then filters again. Each instance registers itself in a
 * static map under its preference key until onDestroy removes it.
 */
package com.valdaza.apps.app.manager.data;

import static com.valdaza.apps.views.AndroidView.convertDpToPx;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs.AppItemStyle;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs.AppListStyle;
import com.valdaza.apps.app.manager.adapter.AppListAdapter;
import com.valdaza.apps.app.manager.adapter.AppListAdapter.OnIconClickListener;
import com.valdaza.apps.app.manager.data.AppGroups.AppGroup;
import com.valdaza.apps.app.manager.data.AppGroups.OnGroupSelectedListener;
import com.valdaza.apps.app.manager.dialogs.HiddenApps;
import com.valdaza.apps.app.manager.dialogs.HiddenApps.OnSavedListener;
import com.valdaza.apps.app.manager.fragments.AppActionsDialog;
import com.valdaza.apps.app.manager.info.AppDetails;
import com.valdaza.apps.app.manager.menu.AppListMenu;
import com.valdaza.apps.app.manager.menu.MultiSelAppsMenu;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppFilter.FilterType;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.AppLoader.OnAppLoadListener;
import com.valdaza.apps.app.manager.util.AppSorter;
import com.valdaza.apps.app.manager.util.AppSorter.AppSortType;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.utils.AppFilterHelper;
import com.valdaza.apps.app.manager.utils.AppPrefs;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.linearcolorbar.StorageBar.StorageBarType;
import com.valdaza.apps.task.manager.util.TaskLoader;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppList extends BaseListView implements OnItemClickListener, OnItemLongClickListener,
        OnGroupSelectedListener, OnIconClickListener {

	private static final String TAG = "AppList";

	/**
	 * Used by initialize as the fallback when no filter type has been saved in preferences.
	 */
	protected static final FilterType DEFAULT_FILTER_TYPE = FilterType.All_Apps;

	/**
	 * Registry and preference key used by the constructors that take no key of their own.
	 */
	public static final String MAIN_APP_LIST_KEY = "main_app_list";

	/**
	 * Live lists keyed by preference key. An instance built with a key already in use replaces the
	 * earlier entry. An entry stays until onDestroy removes it, and it holds the instance and its
	 * context until then.
	 */
	private static HashMap<String, AppList> appLists = new HashMap<String, AppList>();

	/**
	 * Prefix for per-list preference keys such as "__show_storage_bar" and
	 * "__list_downloaded_apps_first", so several lists keep separate settings.
	 */
	protected String mPrefKey;

	protected PackageManager mPackageManager;
	protected ActivityManager mActivityManager;
	protected AppListMenu mAppListMenu;
	protected MultiSelAppsMenu mMenuMultiSelApps;
	protected OnUpdateOptionsMenuListener mOnUpdateOptionsMenuListener;
	protected AppListAdapter mAdapter;
	protected AppFilterHelper mAppFilter;
	protected AppLoader mAppLoader;
	/**
	 * mApps holds every loaded app. mListItems is the filtered and searched subset that the check,
	 * selection, query and storage-usage methods walk.
	 */
	protected List<AppInfo> mApps;
	protected List<AppInfo> mListItems;
	protected AppGroups mAppGroups;
	protected AppPrefs mAppPrefs;
	protected FilterType mFilterType;
	protected AppSortType mSortType;
	protected AppSorter mAppSorter;
	protected DriveHelper mDriveHelper;
	protected DropboxHelper mDropboxHelper;
	protected BoxHelper mBoxHelper;
	/**
	 * True while a polling thread from loadProcesses is running. onResume reads it so that it does
	 * not start a second thread.
	 */
	protected boolean mLoadingProcesses;
	/**
	 * Remembers the last requested refresh mode, so onResume can restore polling after onPause has
	 * cleared mRefreshProcesses.
	 */
	protected boolean mRefreshInOnResume;
	/**
	 * Checked at the end of each polling pass. While true, the loop runs again.
	 */
	protected boolean mRefreshProcesses;
	/**
	 * Milliseconds the polling thread sleeps between task loads.
	 */
	protected int mRefreshInterval = 10000;
	protected AppStorageBar mStorageBar;
	protected boolean mMultiSelectMode;
	protected boolean mRegisteredPackageReceiver;
	/**
	 * Set only when a loadApps result reaches the list. Until then setEmptyList keeps showing
	 * progress instead of the empty message.
	 */
	protected boolean mFinishedLoading;
	/**
	 * Compared against AppPrefs.CLICK_ACTIONS in handleClick. Both actions are read again on every
	 * onResume.
	 */
	protected String mClickAction;
	protected String mLongClickAction;

	public AppList(Activity activity) {
		// Uses the root of the activity's content view as the root view for the list.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView(), MAIN_APP_LIST_KEY);
	}

	public AppList(Activity activity, String prefKey) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView(), prefKey);
	}

	public AppList(Context context, ViewGroup rootView) {
		this(context, rootView, MAIN_APP_LIST_KEY);
	}

	public AppList(Context context, ViewGroup rootView, String prefKey) {
		// initialize must run before the following calls, because it creates mAdapter and
		// mAppPrefs, which they read.
		super(context, rootView);
		initialize(prefKey);
		setUniversalAdapter(mAdapter);
		setFastScrollEnabled(mAppPrefs.enableFastScroll());
		setNumColumns(GridView.AUTO_FIT);
		setSelector(R.drawable.list_item);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setOnGroupSelectedListener(this);
		setOnIconClickListener(this);
		// Runs last so the list or grid style matches the adapter prefs that are now loaded.
		setListStyle();
	}

	public static AppList getTheAppList(String appListKey) {
		// Returns null when no live list is registered under the key.
		return appLists.get(appListKey);
	}

	/**
	 * On removal, drops every entry with the broadcast's package name from both lists. On any
	 * other action, reloads the package and replaces all matching entries with one fresh AppInfo.
	 */
	private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The data string is a package URI: "package:com.example.app" splits on ":" into
			// "com.example.app".
			String packageName = intent.getDataString().split(":")[1];
			if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Iterator<AppInfo> iterator = mApps.iterator();
				while (iterator.hasNext()) {
					AppInfo app = iterator.next();
					if (packageName.equals(app.packageName)) {
						iterator.remove();
					}
				}
				if (mAppLoader.mAppList != null) {
					iterator = mAppLoader.mAppList.iterator();
					while (iterator.hasNext()) {
						AppInfo app = iterator.next();
						if (packageName.equals(app.packageName)) {
							iterator.remove();
						}
					}
				}
			}
			else {
				// If the package cannot be found, the stack trace is printed, both lists stay
				// unchanged and filter still runs below.
				try {
					PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0);
					AppInfo app = new AppInfo(packageInfo);

					Iterator<AppInfo> iterator = mApps.iterator();
					while (iterator.hasNext()) {
						AppInfo a = iterator.next();
						if (packageName.equals(a.packageName)) {
							iterator.remove();
						}
					}
					// Appended at the end of the list; the sort inside filter puts it back in
					// order.
					mApps.add(app);

					// The loader's cached list is null until it has loaded. When present it is
					// kept in step with mApps.
					if (mAppLoader.mAppList != null) {
						iterator = mAppLoader.mAppList.iterator();
						while (iterator.hasNext()) {
							AppInfo a = iterator.next();
							if (packageName.equals(a.packageName)) {
								iterator.remove();
							}
						}
						mAppLoader.mAppList.add(app);
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Runs for every action, so the visible list, sort order and storage bar reflect the
			// change.
			filter();
		}
	};

	private void handleClick(AppInfo app, String action) {
		// Actions are matched against CLICK_ACTIONS by index. Index 0 opens the details page, 1
		// shows the actions dialog, 2 launches the app and 3 toggles the check. A string matching
		// none of them does nothing.
		if (action.equals(AppPrefs.CLICK_ACTIONS[0])) {
			AppDetails.startAppDetailsActivity(mContext, app);
		}
		else if (action.equals(AppPrefs.CLICK_ACTIONS[1])) {
			// This branch needs the context to be a SherlockFragmentActivity; for any other
			// context the helper returns null.
			SherlockFragmentActivity activity = getSherlockFragmentActivity();
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			// Removing an earlier fragment tagged "dialog" in the same transaction leaves only one
			// actions dialog on screen. Adding to the back stack lets Back dismiss it.
			Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create app actions dialog
			AppActionsDialog dialog = AppActionsDialog.newInstance(app);
			dialog.show(ft, "dialog");
		}
		else if (action.equals(AppPrefs.CLICK_ACTIONS[2])) {
			AppUtils.launchApp(mContext, app.packageName);
		}
		else if (action.equals(AppPrefs.CLICK_ACTIONS[3])) {
			toggleCheck(app);
		}
	}

	private void setListStyle() {
		// Both grid styles map to a GridView; every other list style falls back to a ListView.
		switch (mAdapter.getAdapterPrefs().appListStyle) {
		case Detailed_Grid:
		case Simple_Grid:
			setListStyle(ListStyle.GridView);
			break;
		default:
			setListStyle(ListStyle.ListView);
			break;
		}
	}

	public void checkAll() {
		// Only visible items are touched, so apps hidden by the current filter keep their check
		// state. Each checkApp call notifies the adapter and updates the menu once per item.
		for (AppInfo appInfo : mListItems) {
			checkApp(appInfo, true);
		}
	}

	public void checkApp(AppInfo appInfo, Boolean checked) {
		appInfo.setChecked(checked);
		mAdapter.notifyDataSetChanged();
		mMenuMultiSelApps.update();
	}

	public void checkNone() {
		for (AppInfo appInfo : mListItems) {
			checkApp(appInfo, false);
		}
	}

	public void filter() {
		// Re-applies the current filter type. Because filter rebuilds from mApps, any earlier
		// search query is discarded.
		filter(mFilterType);
	}

	public void filter(FilterType filterType) {
		// App_Group delegates to the saved group. filterByAppGroup sets mFilterType only when a
		// group is found.
		if (filterType == FilterType.App_Group) {
			AppGroup appGroup = getSavedAppGroup();
			filterByAppGroup(appGroup);
		}
		else {
			// Every other type is stored, and mListItems is rebuilt from the full mApps. Hidden
			// apps are removed before sorting and before the storage bar and empty state are
			// computed, so those reflect the final list.
			mFilterType = filterType;
			List<AppInfo> apps = mAppFilter.filter(filterType, mApps);

			mListItems.clear();
			mListItems.addAll(apps);

			removeHiddenApps();
			sort();
			updateStorageUsage();
			setEmptyList();
		}
	}

	public void filterByAppGroup(AppGroup appGroup) {
		// A null group, for example when no group key is saved, leaves mListItems as it is and
		// only sorts.
		if (appGroup == null) {
			sort();
			return;
		}
		if (mFilterType != FilterType.App_Group) {
			mFilterType = FilterType.App_Group;
		}
		// The menu is updated after mFilterType becomes App_Group, so the menu items reflect group
		// mode.
		mAppListMenu.updateMenuItems();
		mAppGroups.setCurrentGroupKey(appGroup.key);
		List<String> packageNames = mAppPrefs.getAppGroup(appGroup.key);
		mListItems.clear();
		for (AppInfo appInfo : mApps) {
			// Keeps only apps whose package names appear in the group's stored list. This path
			// calls neither removeHiddenApps nor setEmptyList.
			if (packageNames.contains(appInfo.packageName)) {
				mListItems.add(appInfo);
			}
		}
		saveFilterType();
		saveAppGroupKey();
		sort();
		updateStorageUsage();
	}

	// @formatter:off
	public AppListAdapter getAdapter() { return mAdapter; }
	public AdapterPrefs getAdapterPrefs() { return mAdapter.getAdapterPrefs(); }
	public AppLoader getAppLoader() { return mAppLoader; }
	public AppPrefs getAppPrefs() { return mAppPrefs; }
	public AppSorter getAppSorter() { return mAppSorter; }
	public List<AppInfo> getApps() { return mApps; }
	/**
	 * The three cloud helpers are created lazily on first access. onActivityResult and onResume
	 * act only on helpers that already exist.
	 */
	public BoxHelper getBoxHelper() { return mBoxHelper == null ? mBoxHelper = new BoxHelper(mContext) : mBoxHelper; }
	public DriveHelper getDriveHelper() { return mDriveHelper == null ? mDriveHelper = new DriveHelper(mContext).init(false) : mDriveHelper; }
	public DropboxHelper getDropboxHelper() { return mDropboxHelper == null ? mDropboxHelper = DropboxHelper.getInstance(mContext) : mDropboxHelper; }
	public FilterType getFilterType() { return mFilterType; }
	public String getKey() { return mPrefKey; }
	public List<AppInfo> getListItems() { return mListItems; }
	public MultiSelAppsMenu getMultiSelAppsMenu() { return mMenuMultiSelApps; }
	// @formatter:on

	public AppGroup getSavedAppGroup() {
		// Reads prefKey plus "__saved_app_group". The empty default applies when nothing has been
		// saved.
		final String key = mPrefKey + "__saved_app_group";
		final String appGroupKey = mAppPrefs.getString(key, "");
		return AppGroups.getAppGroup(mContext, appGroupKey);
	}

	public List<AppInfo> getSelectedApps() {
		// Scans only mListItems, so checked apps that the current filter hides are not returned.
		List<AppInfo> selectedApps = new ArrayList<AppInfo>();
		for (AppInfo app : mListItems) {
			if (app.isChecked) {
				selectedApps.add(app);
			}
		}
		return selectedApps;
	}

	public AppInfo[] getSelectedAppsArray() {
		List<AppInfo> apps = getSelectedApps();
		// Passing a zero-length array lets toArray allocate one of the right size.
		return apps.toArray(new AppInfo[0]);
	}

	@Override
	public SherlockActivity getSherlockActivity() {
		// Returns null when the context is not a SherlockActivity. The action bar and menu
		// inflater getters then try the fragment activity.
		if (mContext instanceof SherlockActivity) {
			return (SherlockActivity) mContext;
		}
		return null;
	}

	@Override
	public SherlockFragmentActivity getSherlockFragmentActivity() {
		if (mContext instanceof SherlockFragmentActivity) {
			return (SherlockFragmentActivity) mContext;
		}
		return null;
	}

	public AppSortType getSortType() { return mSortType; }
	public AppStorageBar getStorageBar() { return mStorageBar; }

	@Override
	public ActionBar getSupportActionBar() {
		// Tries SherlockActivity first, then SherlockFragmentActivity. Returns null when the
		// context is neither.
		SherlockActivity sherlockActivity = getSherlockActivity();
		if (sherlockActivity != null) {
			return sherlockActivity.getSupportActionBar();
		}
		else {
			SherlockFragmentActivity sherlockFragmentActivity = getSherlockFragmentActivity();
			if (sherlockFragmentActivity != null) {
				return sherlockFragmentActivity.getSupportActionBar();
			}
		}
		return null;
	}

	@Override
	public MenuInflater getSupportMenuInflater() {
		// Same lookup order as getSupportActionBar, with null for any other context.
		SherlockActivity sherlockActivity = getSherlockActivity();
		if (sherlockActivity != null) {
			return sherlockActivity.getSupportMenuInflater();
		}
		else {
			SherlockFragmentActivity sherlockFragmentActivity = getSherlockFragmentActivity();
			if (sherlockFragmentActivity != null) {
				return sherlockFragmentActivity.getSupportMenuInflater();
			}
		}
		return null;
	}

	protected void initialize(String prefKey) {
		mPrefKey = prefKey;
		// Preferences are created first because the click actions, sorter and saved filter and
		// sort types below read from them.
		mAppPrefs = new AppPrefs(this);
		mApps = new ArrayList<AppInfo>();
		mListItems = new ArrayList<AppInfo>();
		mPackageManager = getPackageManager();
		mActivityManager = getActivityManager();
		mMenuMultiSelApps = new MultiSelAppsMenu(this);
		mAppListMenu = new AppListMenu(this);
		mAppLoader = AppLoader.getInstance(mPackageManager);
		mAdapter = new AppListAdapter(this);
		mAppGroups = new AppGroups(mContext);
		mAppFilter = new AppFilterHelper(this);
		// "app_actions_dialog" and "app_details_page" are the defaults when the user has not
		// chosen click actions.
		mClickAction = mAppPrefs.getString("app_item_click_action", "app_actions_dialog");
		mLongClickAction = mAppPrefs.getString("app_item_long_click_action", "app_details_page");
		// Downloaded apps are listed first unless the preference for this list says otherwise.
		mAppSorter = new AppSorter(mContext, mAppPrefs.getBoolean(mPrefKey + "__list_downloaded_apps_first", true));
		// The saved filter and sort types fill only fields that are still null, so a value
		// assigned earlier is kept.
		if (mFilterType == null) {
			mFilterType = mAppPrefs.getAppFilterType(DEFAULT_FILTER_TYPE);
		}
		if (mSortType == null) {
			mSortType = mAppPrefs.getAppSortType();
		}
		// Registration comes last, once the instance is fully set up.
		appLists.put(mPrefKey, this);
	}

	public void initializeStorageBar(StorageBarType type) {
		// The bar is built on the root view and filled from the currently visible items, then the
		// colour bar view is made visible.
		mStorageBar = new AppStorageBar(mContext, mRootView, type);
		mStorageBar.updateAppUsage(getListItems());
		mRootView.findViewById(R.id.linear_colorbar).setVisibility(View.VISIBLE);
	}

	public boolean isAnyAppsSelected() {
		for (AppInfo app : mListItems) {
			if (app.isChecked) return true;
		}
		return false;
	}

	public boolean isAppsLoaded() {
		return mFinishedLoading;
	}

	public boolean isListEmpty() {
		// Checks the adapter's own list rather than mListItems.
		return mAdapter.getListItems().isEmpty();
	}

	public boolean isStorageBarVisible() {
		return mRootView.findViewById(R.id.linear_colorbar).getVisibility() == View.VISIBLE;
	}

	public void loadAdapterFromPrefs() {
		// Replaces the adapter prefs and refreshes the menu. Unlike setAdapterPrefs, it does not
		// re-apply the list style or column width.
		AdapterPrefs prefs = mAppPrefs.getAdapterPrefs();
		mAdapter.setAdapterPrefs(prefs);
		mAppListMenu.updateMenuItems();
	}

	public void loadApps() {
		loadApps(null);
	}

	public void loadApps(OnAppLoadListener listener) {
		loadApps(listener, 0);
	}

	public void loadApps(OnAppLoadListener listener, int flags) {
		loadApps(listener, flags, false);
	}

	public void loadApps(final OnAppLoadListener listener, final int flags, final boolean loadIconsOnFinish) {
		// Progress is shown and the list hidden at once. The load itself runs on a new worker
		// thread.
		showProgress();
		hideList();
		new Thread() {
			public void run() {
				// Prepares a Looper on this fresh thread, so code run here that needs one can
				// create handlers. Each call starts a new thread, so it is prepared once per
				// thread.
				Looper.prepare();
				final List<AppInfo> apps = mAppLoader.getInstalledApplications(listener, flags);
				// The result is handed to the list through sHandler, while the worker thread
				// continues with the optional icon caching below.
				sHandler.post(new Runnable() {
					public void run() {
						// Set before setApps, so the setEmptyList reached through filter shows the
						// empty message instead of progress.
						mFinishedLoading = true;
						hideProgress();
						showList();
						setApps(apps);
						updateOptionsMenu();
					}
				});
				// Icons are fetched after the result is posted, so the list can appear before
				// every icon is cached. The frozen icon is fetched only for frozen apps.
				if (loadIconsOnFinish) {
					Resources res = getResources();
					PackageManager packageManager = getPackageManager();
					for (AppInfo app : apps) {
						app.getAppIcon(res, packageManager);
						if (app.isFrozen(packageManager)) {
							app.getFrozenIcon(res, packageManager);
						}
					}
				}
			};
		}.start();
	}

	public void loadProcesses(boolean refresh) {
		// With refresh true, polling repeats until onPause clears mRefreshProcesses. With false,
		// it runs a single pass.
		mRefreshProcesses = refresh;
		mRefreshInOnResume = refresh;
		new Thread() {
			public void run() {
				Looper.prepare();
				// Each pass loads tasks and sleeps for the interval, then posts the UI update. The
				// first update therefore arrives one interval after the start.
				do {
					mLoadingProcesses = true;
					TaskLoader.getInstance(mContext).getTasks();
					try {
						sleep(mRefreshInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sHandler.post(new Runnable() {
						public void run() {
							// The Running_Apps filter depends on task data, so it is re-applied.
							// Other filters only redraw, and only when process icons are shown.
							if (mFilterType == FilterType.Running_Apps) {
								filter();
							}
							else {
								if (getAdapterPrefs().showProcessIcon) {
									mAdapter.notifyDataSetChanged();
								}
							}
						}
					});
				} while (mRefreshProcesses);
				mLoadingProcesses = false;
			};
		}.start();
	}

	public void loadStorageBarFromSettings(boolean showByDefault) {
		// Reads prefKey plus "__show_storage_bar". showByDefault applies when the preference is
		// unset.
		if (mAppPrefs.getBoolean(mPrefKey + "__show_storage_bar", showByDefault)) {
			initializeStorageBar(mAppPrefs.getStorageBarType());
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// When a Drive helper exists, it handles the result and is then replaced by a freshly
		// initialised helper. The Box helper is consulted only when no Drive helper has been
		// created. Returns true only when a helper handled the result.
		if (mDriveHelper != null) {
			if (mDriveHelper.onActivityResult(requestCode, resultCode, data)) {
				mDriveHelper = new DriveHelper(mContext).init(false);
				return true;
			}
		}
		else if (mBoxHelper != null) {
			return mBoxHelper.onActivityResult(requestCode, resultCode, data);
		}
		return false;
	}

	@Override
	public void onClick(AppListAdapter adapter, View v, AppInfo appInfo) {
		// An icon click toggles the check whether or not multi-select mode is on.
		toggleCheck(appInfo);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return mAppListMenu.onCreateOptionsMenu(menu);
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		// Unregisters the receiver and removes the static registry entry, which is what releases
		// this instance from the map.
		unregisterPackageReceiver();
		appLists.remove(mPrefKey);
	}

	@Override
	public void onGroupSelected(AppGroup group) {
		filterByAppGroup(group);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		AppInfo appInfo = mAdapter.getItem(position);
		// In multi-select mode a tap toggles the check; otherwise the configured click action
		// runs.
		if (mMultiSelectMode) {
			toggleCheck(appInfo);
		}
		else {
			handleClick(appInfo, mClickAction);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean onItemLongClick(AdapterView adapter, View view, int position, long id) {
		AppInfo app = mAdapter.getItem(position);
		// Returning true consumes the long press, so no normal click follows it.
		handleClick(app, mLongClickAction);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return mAppListMenu.onOptionsItemSelected(item);
	}

	public void onPause() {
		Log.i(TAG, "onPause()");
		// Stops polling after the current pass. mRefreshInOnResume is kept so onResume can restart
		// polling.
		mRefreshProcesses = false;
	}

	public void onResume() {
		Log.i(TAG, "onResume()");
		// Read again here so click-action preferences changed elsewhere take effect on return.
		mClickAction = mAppPrefs.getString("app_item_click_action", "app_actions_dialog");
		mLongClickAction = mAppPrefs.getString("app_item_long_click_action", "app_details_page");
		// If the old polling thread is still alive, only its refresh flag is restored and no
		// second thread is started. Otherwise a new thread starts in the saved mode.
		if (!mLoadingProcesses) {
			loadProcesses(mRefreshInOnResume);
		}
		else {
			mRefreshProcesses = mRefreshInOnResume;
		}
		if (mDropboxHelper != null) {
			mDropboxHelper.onActivityResume();
		}
		if (mBoxHelper != null) {
			mBoxHelper.onResume();
		}
	}

	public void query(String query) {
		// Each query starts from the freshly filtered list, not from an earlier query's result.
		// For example, "map" matches "Maps" and "Roadmap".
		filter();
		// A copy is needed because mListItems is cleared and refilled from it.
		List<AppInfo> tmp = new ArrayList<AppInfo>();
		for (AppInfo app : mListItems) {
			tmp.add(app);
		}
		mListItems.clear();
		// The match is a case-insensitive substring test under the default locale. An empty query
		// keeps every item.
		query = query.toLowerCase();
		for (AppInfo app : tmp) {
			if (app.getAppName(mPackageManager).toLowerCase().contains(query)) {
				mListItems.add(app);
			}
		}
		mAdapter.notifyDataSetChanged();
		updateStorageUsage();
	}

	public void registerPackageReceiver() {
		// Records the registration so unregisterPackageReceiver only unregisters a receiver that
		// was registered.
		mRegisteredPackageReceiver = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry package: URIs, so the filter must declare that scheme to match
		// them.
		filter.addDataScheme("package");
		mContext.registerReceiver(mPackageReceiver, filter);
	}

	public void removeHiddenApps() {
		// Hidden packages are removed from the visible list only. mApps still holds them, so the
		// hidden-apps dialog can list them.
		List<String> hiddenPackages = mAppPrefs.getHiddenPackages();

		Iterator<AppInfo> iterator = mListItems.iterator();
		while (iterator.hasNext()) {
			if (hiddenPackages.contains(iterator.next().packageName)) {
				iterator.remove();
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	public void saveAdapterPrefs() {
		mAppPrefs.saveAdapterPrefs(mAdapter.getAdapterPrefs());
	}

	public void saveAppGroupKey() {
		// Persisted so getSavedAppGroup can restore the group when the filter type is App_Group.
		mAppPrefs.setStringWithKey("__saved_app_group", mAppGroups.getCurrentGroupKey());
	}

	public void saveFilterType() {
		mAppPrefs.setStringWithKey("__app_filter_type", mFilterType.toString());
	}

	public void saveSortType() {
		mAppPrefs.saveSortType(mSortType);
	}

	public void setAdapterPrefs(AdapterPrefs prefs) {
		// Unlike loadAdapterFromPrefs, this also re-applies the list style and the grid column
		// width.
		mAdapter.setAdapterPrefs(prefs);
		setListStyle();
		mAppListMenu.updateMenuItems();
		setGridViewWidth();
	}

	public AppList setAppFilterType(FilterType filterType) {
		// Chainable. It does not refilter; call filter to apply the new type.
		mFilterType = filterType;
		return this;
	}

	public void setAppItemStyle(AppItemStyle style) {
		// Mutates the adapter's prefs object in place. The change is persisted only when
		// saveAdapterPrefs is called.
		AdapterPrefs prefs = mAdapter.getAdapterPrefs();
		prefs.appItemStyle = style;

		setGridViewWidth();
		mAdapter.notifyDataSetChanged();
		mAppListMenu.updateMenuItems();
	}

	public void setAppListStyle(AppListStyle style) {
		AdapterPrefs prefs = mAdapter.getAdapterPrefs();
		prefs.appListStyle = style;
		
		setListStyle();

		setGridViewWidth();
		mAdapter.notifyDataSetChanged();
		mAppListMenu.updateMenuItems();
	}

	public AppList setAppSortType(AppSortType sortType) {
		mSortType = sortType;
		return this;
	}

	public void setApps(List<AppInfo> apps) {
		// References are copied into the list's own mApps. Column width is computed before filter
		// redraws the items.
		mApps.clear();
		mApps.addAll(apps);
		mAppGroups.setApps(mApps);
		setGridViewWidth();
		filter();
	}

	protected void setEmptyList() {
		// While apps are loading, progress is shown. After loading, the adapter count decides
		// between the empty message and the list.
		if (!mFinishedLoading) {
			showProgress();
		}
		else {
			if (mAdapter.getCount() == 0) {
				showEmptyList(true, R.string.empty_app_list_message);
			}
			else {
				hideEmptyLayout();
			}
		}
	}

	public void setFilterType(FilterType filterType) {
		mFilterType = filterType;
	}

	protected void setGridViewWidth() {
		// Dynamically determine the GridView columns' width
		if (mAdapter.getAdapterPrefs().appListStyle == AppListStyle.Detailed_Grid) {
			int spacingWidth = convertDpToPx(mContext, 1);
			int smallWidth = convertDpToPx(mContext, 120);
			int largeWidth = convertDpToPx(mContext, 160);

			int width = mRootView.getWidth() / 2 - spacingWidth;
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
			        && width >= smallWidth && width <= largeWidth) {
				largeWidth = width;
			}
			else {
				if (largeWidth >= width) {
					if (smallWidth < width) {
						largeWidth = smallWidth;
					}
					else {
						largeWidth = width;
					}
				}
			}

			mGridView.setColumnWidth(largeWidth);
			mGridView.setHorizontalSpacing(spacingWidth);
			mGridView.setVerticalSpacing(spacingWidth);
		}
		else if (mAdapter.getAdapterPrefs().appListStyle == AppListStyle.Simple_Grid) {
			// Simple grids use a fixed 80dp column. List styles leave the grid untouched.
			int columnWidth = convertDpToPx(mContext, 80);
			int spacingWidth = convertDpToPx(mContext, 1);
			mGridView.setColumnWidth(columnWidth);
			mGridView.setHorizontalSpacing(spacingWidth);
			mGridView.setVerticalSpacing(spacingWidth);
		}
	}

	public void setMultiSelectMode(boolean isChecked) {
		mMultiSelectMode = isChecked;
	}

	public void setOnGroupSelectedListener(OnGroupSelectedListener listener) {
		mAppGroups.setOnGroupSelectedListener(listener);
	}

	public void setOnIconClickListener(OnIconClickListener listener) {
		// The adapter's icon-click toggle flag is cleared, and icon clicks are routed to the given
		// listener instead.
		mAdapter.getAdapterPrefs().toggleCheckOnIconClick = false;
		mAdapter.setOnIconClickListener(listener);
	}

	public void setOnUpdateOptionsMenuListener(OnUpdateOptionsMenuListener listener) {
		mOnUpdateOptionsMenuListener = listener;
	}

	public AppList setShowUserAppsFirst(boolean listDownloadedAppsFirst) {
		// Chainable. It affects the next sort, not the current order.
		mAppSorter.setListDownloadedAppsFirst(listDownloadedAppsFirst);
		return this;
	}

	public void setSortType(AppSortType sortType) {
		mSortType = sortType;
	}

	public void setStorageBarVisibility(int visibility) {
		mRootView.findViewById(R.id.linear_colorbar).setVisibility(visibility);
	}

	public void showAppGroupsDialog() {
		mAppGroups.showAppGroupsDialog();
	}

	public void showHiddenAppsDialog() {
		// The dialog gets the full mApps, including hidden apps. After saving, filter re-applies
		// the hidden list.
		new HiddenApps(mContext, mApps).setPrefKey(mPrefKey)
		.setOnSavedListener(new OnSavedListener() {
			@Override
			public void onSaved() {
				filter();
			}
		})
		.show();
	}

	public void sort() {
		// Sorts the full and the visible list with the same type, then notifies the adapter once.
		mAppSorter.sort(mSortType, mApps);
		mAppSorter.sort(mSortType, mListItems);
		mAdapter.notifyDataSetChanged();
	}

	public void sort(AppSortType sortType) {
		setSortType(sortType);
		sort();
	}

	public void toggleCheck(AppInfo app) {
		checkApp(app, !app.isChecked);
	}

	public void toggleSelectedApps() {
		// Inverts each visible item's check on its own, so checked items become unchecked and
		// unchecked ones become checked.
		for (AppInfo appInfo : mListItems) {
			toggleCheck(appInfo);
		}
	}

	public void unregisterPackageReceiver() {
		// Without this guard, unregisterReceiver would throw IllegalArgumentException for a
		// receiver that is not registered.
		if (mRegisteredPackageReceiver) {
			mRegisteredPackageReceiver = false;
			mContext.unregisterReceiver(mPackageReceiver);
		}
	}

	public void updateOptionsMenu() {
		// Does nothing when no listener has been set.
		if (mOnUpdateOptionsMenuListener != null) {
			mOnUpdateOptionsMenuListener.onUpdateOptionsMenu();
		}
	}

	public void updateStorageUsage() {
		// Does nothing until a storage bar has been initialised.
		if (mStorageBar != null) {
			mStorageBar.updateAppUsage(getListItems());
		}
	}

	/**
	 * Runnable form of the load sequence: prepare a Looper, load the apps, post mSetAppsRunnable,
	 * then optionally cache icons. Unlike loadApps, it neither sets mFinishedLoading nor shows
	 * progress.
	 */
	protected class TheAppLoader implements Runnable {

		protected OnAppLoadListener mOnAppLoadListener;
		/**
		 * Shadows the outer mApps. mSetAppsRunnable passes this loader's result to the outer
		 * setApps.
		 */
		protected List<AppInfo> mApps;
		protected int mFlags;
		protected boolean mLoadAppIcons;
		protected Runnable mSetAppsRunnable = new Runnable() {
			public void run() {
				hideProgress();
				showList();
				setApps(mApps);
				updateOptionsMenu();
			}
		};

		public TheAppLoader(OnAppLoadListener listener, int flags) {
			mOnAppLoadListener = listener;
			mFlags = flags;
		}

		protected void loadApps() {
			mApps = mAppLoader.getInstalledApplications(mOnAppLoadListener, mFlags);
			sHandler.post(mSetAppsRunnable);
			if (mLoadAppIcons) {
				for (AppInfo app : mApps) {
					app.getAppIcon(getResources(), getPackageManager());
					// The frozen check uses the outer mPackageManager, while the icon calls fetch
					// a package manager through getPackageManager.
					if (app.isFrozen(mPackageManager)) {
						app.getFrozenIcon(getResources(), getPackageManager());
					}
				}
			}
		}

		@Override
		public void run() {
			Looper.prepare();
			loadApps();
		}

		/**
		 * Chainable. It must be set before run for icons to be cached.
		 */
		public TheAppLoader setLoadAppIconsOnFinish(boolean loadAppIcons) {
			mLoadAppIcons = loadAppIcons;
			return this;
		}

	}

	/**
	 * Called by updateOptionsMenu, which loadApps runs after the loaded apps are set.
	 */
	public interface OnUpdateOptionsMenuListener {
		void onUpdateOptionsMenu();
	}

}
