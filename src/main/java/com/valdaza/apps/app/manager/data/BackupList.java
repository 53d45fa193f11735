/*
 * An AppList that shows backed-up apps instead of installed ones. loadApps starts a background
 * loader that scans the user_apps and system_apps folders under the backup directory, sets
 * mFinishedLoading, then posts mSetAppsRunnable to sHandler. Every filter pass rebuilds the
 * visible items from filterBackups, then removes hidden apps, sorts and refreshes storage and
 * empty state. Once registered, a broadcast receiver keeps mApps in step with backup-complete and
 * delete-backup broadcasts, and onDestroy unregisters it.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs;
import com.valdaza.apps.app.manager.menu.BackupListMenu;
import com.valdaza.apps.app.manager.menu.MultiSelBackupsMenu;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppFilter;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.jrummyapps.appmanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BackupList extends AppList {
	
	/**
	 * Serves both as the default list name and as the prefix of the one-time preference key below.
	 */
	public static final String MAIN_BACKUP_LIST = "main_backup_list";
	private static final String PREF_SET_INITIAL_PREFS = MAIN_BACKUP_LIST
			+ "_set_initial_prefs";
	
	/**
	 * Tracks registration so the receiver is unregistered at most once per registration. Android
	 * throws IllegalArgumentException when unregistering a receiver that is not registered.
	 */
	private boolean mRegisteredBackupReceiver;
	
	protected static final AppFilter.FilterType DEFAULT_FILTER_TYPE = AppFilter.FilterType.All_Backups;
	
	public BackupList(Activity act) {
		this(act, (ViewGroup)act
				.findViewById(android.R.id.content)
				.getRootView(), MAIN_BACKUP_LIST);
	}
	
	public BackupList(Activity act, String listName) {
		this(act, (ViewGroup)act
				.findViewById(android.R.id.content)
				.getRootView(), listName);
	}
	
	public BackupList(Context c, ViewGroup rootView) {
		this(c, rootView, MAIN_BACKUP_LIST);
	}
	
	public BackupList(Context c, ViewGroup rootView, String listName) {
		super(c, rootView, listName);
		setInitialListPrefs();
	}
	
	/**
	 * The key is built from MAIN_BACKUP_LIST, not listName, so every backup list shares one flag.
	 * The flag is stored before the adapter prefs are saved, and the process icon is hidden only
	 * on that first run; later user changes survive.
	 */
	private void setInitialListPrefs() {
		if (!mAppPrefs.getBoolean(PREF_SET_INITIAL_PREFS, false)) {
			mAppPrefs.setBoolean(PREF_SET_INITIAL_PREFS, true);
			AdapterPrefs adapterPrefs = mAdapter.getAdapterPrefs();
			adapterPrefs.showProcessIcon = false;
			mAppPrefs.saveAdapterPrefs(adapterPrefs);
		}
	}
	
	@Override
	public void onDestroy() {
		unregisterAppBackupReceiver();
		super.onDestroy();
	}
	
	private BroadcastReceiver mAppBackupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent data) {
			final String action = data.getAction();
			// The incoming AppInfo replaces every entry with the same package name and inherits
			// that entry's icon, checked state, frozen state and frozen icon. If no entry matches,
			// it is simply added.
			if (action.equals("com.valdaza.apps.app.manager.actions.BACKUP_COMPLETE")) {
				final AppInfo app = data.getExtras().getParcelable("appinfo");
				final String packageName = app.packageName;
				for (Iterator<AppInfo> iter = mApps.iterator(); iter.hasNext();) {
					AppInfo entry = iter.next();
					if (entry.packageName.equals(packageName)) {
						app.setAppIcon(entry.getAppIcon());
						app.setChecked(entry.isChecked);
						app.setIsFrozen(entry.isFrozen());
						app.setFrozenIcon(entry.getFrozenIcon());
						iter.remove();
					}
				}
				mApps.add(app);
				filter();
			}
			else if (action.equals("com.valdaza.apps.app.manager.actions.DELETE_BACKUP")) {
				Bundle extras = data.getExtras();
				boolean deletedApk = extras.getBoolean("deleted_apk_backup");
				final AppInfo app = extras.getParcelable("app_info");
				final String packageName = app.packageName;
				for (Iterator<AppInfo> iter = mApps.iterator(); iter.hasNext();) {
					if (iter.next().packageName.equals(packageName) && deletedApk) {
						iter.remove();
						break;
					}
				}
				filter();
			}
		}
		
	};

	@Override
	public void filter() {
		filter(mFilterType);
	}
	
	/**
	 * The order matters: setEmptyList reads the adapter count, so it must come after the items are
	 * rebuilt and sorted.
	 */
	@Override
	public void filter(AppFilter.FilterType filterType) {
		mFilterType = filterType;
		mListItems.clear();
		mListItems.addAll(mAppFilter.filterBackups(mFilterType));
		removeHiddenApps();
		sort();
		updateStorageUsage();
		setEmptyList();
	}
	
	/** Returns the current set backup directory.*/
	public String getBackupDir() {
		return AppUtils.getBackupDir(mAppPrefs.getSharedPreferences());
	}
	
	/** Returns the {@link File} of the current set backup directory.*/
	public File getBackupDirectory() {
		return new File(getBackupDir());
	}
	
	/** Returns the latest list of installed apps.*/
	public List<AppInfo> getTheLatestAppList() {
		// Prefers the installed apps of main_app_list when that list exists and is non-empty. Next
		// it uses the loader's cached mAppList, and only then queries installed applications on
		// the calling thread.
		AppList theAppList = AppList.getTheAppList("main_app_list");
		return (theAppList == null || theAppList.getApps().isEmpty()) ? 
				(mAppLoader.mAppList == null ? mAppLoader.getInstalledApplications()
				: mAppLoader.mAppList)
						: theAppList.getApps();
	}
	
	@Override
	protected void initialize(String listName) {
		super.initialize(listName);
		mAppListMenu = new BackupListMenu(this);
		mMenuMultiSelApps = new MultiSelBackupsMenu(this);
	}
	
	@Override
	public void loadApps() {
		// Defaults to GET_PERMISSIONS, without loading icons when loading finishes.
		loadApps(null, PackageManager.GET_PERMISSIONS, false);
	}
	
	@Override
	public void loadApps(AppLoader.OnAppLoadListener onAppLoadListener) {
		loadApps(onAppLoadListener, PackageManager.GET_PERMISSIONS, false);
	}
	
	@Override
	public void loadApps(AppLoader.OnAppLoadListener onAppLoadListener, int flags) {
		loadApps(onAppLoadListener, flags, false);
	}
	
	@Override
	public void loadApps(AppLoader.OnAppLoadListener onAppLoadListener, int flags,
			boolean loadAppIconsOnFinish) {
		// The progress indicator is shown and the list hidden before the thread starts, so the UI
		// reflects loading while the scan runs.
		TheBackupLoader loader = new TheBackupLoader(onAppLoadListener, flags);
		loader.setLoadAppIconsOnFinish(loadAppIconsOnFinish);
		final Thread thread = new Thread(loader);
		showProgress();
		hideList();
		thread.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		return mAppListMenu.onCreateOptionsMenu(m);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mAppListMenu.onOptionsItemSelected(item);
	}
	
	/**
	 * Pair this with unregisterAppBackupReceiver; onDestroy makes that call.
	 */
	public void registerAppBackupReceiver() {
		mRegisteredBackupReceiver = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valdaza.apps.app.manager.actions.BACKUP_COMPLETE");
		filter.addAction("com.valdaza.apps.app.manager.actions.DELETE_BACKUP");
		mContext.registerReceiver(mAppBackupReceiver, filter);
	}
	
	@Override
	public void setApps(List<AppInfo> apps) {
		mApps.clear();
		mApps.addAll(apps);
		// The app groups receive the same list, and filter then rebuilds what is visible.
		mAppGroups.setApps(apps);
		setGridViewWidth();
		filter();
	}
	
	@Override
	protected void setEmptyList() {
		// Three states: while loading, the progress indicator stays up; once loaded with an empty
		// adapter, the backup-specific empty message shows; otherwise the list shows.
		if (!mFinishedLoading) showProgress();
		else if (mAdapter.getCount() == 0)
			showEmptyList(true, R.string.empty_backup_list_message);
		else {
			hideEmptyLayout();
			showList();
		}
	}
	
	/** Unregister this list's backup broadcast receiver.*/
	public void unregisterAppBackupReceiver() {
		if (mRegisteredBackupReceiver) {
			mRegisteredBackupReceiver = false;
			mContext.unregisterReceiver(mAppBackupReceiver);
		}
	}
	
	protected class TheBackupLoader extends TheAppLoader {

		public TheBackupLoader(AppLoader.OnAppLoadListener onAppLoadListener, int flags) {
			super(onAppLoadListener, flags);
		}
		
		@Override
		protected void loadApps() {
			// The child path is joined under the parent, so a backup dir of /sdcard/backups gives
			// /sdcard/backups/App_Backups/user_apps.
			File userAppsPath = new File(getBackupDir(), "/App_Backups/user_apps");
			File systemAppsPath = new File(getBackupDir(), "/App_Backups/system_apps");
			// Runs on the background thread. User apps are added before system apps, and a missing
			// folder is skipped, so with neither present the list is empty.
			mApps = new ArrayList<AppInfo>();
			if (userAppsPath.exists())
				mApps.addAll(mAppLoader.loadAppsFromPath(userAppsPath.getAbsolutePath(), false));
			if (systemAppsPath.exists())
				mApps.addAll(mAppLoader.loadAppsFromPath(systemAppsPath.getAbsolutePath(), false));
			
			// The flag is set before posting, so a later setEmptyList shows the empty message
			// rather than leaving the progress indicator up.
			mFinishedLoading = true;
			sHandler.post(mSetAppsRunnable);
		}
		
	}
	
}
