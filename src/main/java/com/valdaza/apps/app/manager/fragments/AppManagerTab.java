/*
 * Builds one of three list tabs (apps, running tasks or backups), chosen by comparing the
 * fragment's title with the matching string resources. The list it builds is kept in a static
 * field so other code can reach it through the static getters. onCreateView inflates the shared
 * applist layout, builds the list around it, then runs the matching load routine, which sets up
 * preferences, receivers and listeners before starting the load. Load callbacks reach the activity
 * through AppManagerActivity.getTheAppManager(), and several of them check it for null. close()
 * drops all three static references, and the title survives recreation through the saved-state
 * bundle.
 */
package com.valdaza.apps.app.manager.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.apps.app.manager.activities.AppManagerActivity;
import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.data.BackupList;
import com.valdaza.apps.app.manager.data.MainTaskList;
import com.valdaza.apps.app.manager.dialogs.HiddenApps;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.task.manager.data.TaskList;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskLoader;
import com.jrummyapps.appmanager.R;

import java.util.List;

public class AppManagerTab extends Fragment {
	
	/**
	 * Bundle key under which onSaveInstanceState stores mTitle and onCreate reads it back.
	 */
	private static final String KEY_TITLE = "AppManagerTab:Title";
	
	/**
	 * Gives the host each inflated tab view with its position; called at the end of onCreateView,
	 * with a null view if the title matched none of the three tabs.
	 */
	public interface OnCreateViewListener {
		
		public void onCreated(View view,int position);
		
	}
	
	/**
	 * Shared by all instances: each field is replaced whenever a tab with the matching title
	 * builds its view, so the getters return the most recently built list, or null before that or
	 * after close().
	 */
	private static AppList theAppList;
	private static MainTaskList theTaskList;
	private static BackupList theBackupList;
	
	private OnCreateViewListener mOnCreateViewListener;
	
	private String mTitle;
	private int mPosition;
	
	public static void close() {
		theAppList = null;
		theTaskList = null;
		theBackupList = null;
	}
	
	public static AppList getTheAppList() {
		return theAppList;
	}
	
	public static BackupList getTheBackupList() {
		return theBackupList;
	}
	
	public static TaskList getTheTaskList() {
		return theTaskList;
	}
	
	/**
	 * Requires theAppList to be set. The first time, tracked by the set_hidden_packages
	 * preference, it seeds the hidden-package list with this app's own package name; the flag
	 * stops later runs from overwriting that list again.
	 */
	private void loadTheAppList() {
		if(!theAppList.getAppPrefs().getBoolean("set_hidden_packages", false)) {
			String[] hiddenApps = new String[] { theAppList.getContext().getPackageName() };
			HiddenApps.setHiddenPackages(theAppList.getAppPrefs(), hiddenApps);
			theAppList.getAppPrefs().setBoolean("set_hidden_packages", true);
		}
        // Invalidates the options menu only while the app list tab is the current tab, so this
        // list's updates leave other tabs' menus alone.
        AppList.OnUpdateOptionsMenuListener optionMenuListener = new AppList.OnUpdateOptionsMenuListener() {
        	
			@Override
			public void onUpdateOptionsMenu() {
				AppManagerActivity theAppManager = AppManagerActivity.getTheAppManager();
				if(theAppManager != null) {
					if(theAppManager.getCurrentTabName().equals(theAppManager.getString(R.string.title_app_list))) {
						theAppManager.invalidateOptionsMenu();
					}
				}
			}
		};
		theAppList.registerPackageReceiver();
		theAppList.loadProcesses(false);
		theAppList.setOnUpdateOptionsMenuListener(optionMenuListener);
		// Loads with PackageManager.GET_PERMISSIONS so package info includes permissions; the
		// progress bar turned on in onStart is turned off again in onFinished.
		theAppList.loadApps(new AppLoader.OnAppLoadListener() {
			
			public void onStartLoading(int appsSize) {}
			
			@Override
			public void onStart() {
				AppManagerActivity.getTheAppManager().setSupportProgressBarVisibility(true);
			}
			
			@Override
			public void onFinished(List<AppInfo> appList) {
				theAppList.loadStorageBarFromSettings(false);
				AppManagerActivity theAppManager = AppManagerActivity.getTheAppManager();
				if(theAppManager != null) {
					theAppManager.setSupportProgressBarVisibility(false);
					if(theAppManager.mProgressDialog != null)
						theAppManager.mProgressDialog.dismiss();
				}
				// After the app list finishes, the backup list is re-filtered, but only if the
				// backup tab has already been built.
				if(theBackupList != null)
					theBackupList.filter();
			}
			
			@Override
			public void onApplicationAdded(AppInfo app, int progress) {
				AppManagerActivity theAppManager = AppManagerActivity.getTheAppManager();
				if(theAppManager != null) {
					// Scales the loader's progress by 100 for the activity's progress bar, so a
					// progress of 37 is sent as 3700.
					theAppManager.setSupportProgress(progress * 100);
				}
			}
		}, PackageManager.GET_PERMISSIONS, false);
	}
	
	/**
	 * Requires theTaskList to be set. It refreshes the menu only while the task tab is current,
	 * reloads the activity's ignore list when it changes, and, of the loader callbacks, only
	 * onFinished does work, restoring the storage bar from settings.
	 */
	private void loadTheTaskList() {
		theTaskList.setOnUpdateOptionsMenuListener(new TaskList.OnUpdateOptionsMenuListener() {
			
			@Override
			public void onUpdateOptionsMenu() {
				AppManagerActivity theAppManager = AppManagerActivity.getTheAppManager();
				if(theAppManager != null) {
					if(theAppManager.getCurrentTabName().equals(theAppManager.getString(R.string.title_task_list))) {
						theAppManager.invalidateOptionsMenu();
					}
				}
			}
		});
		theTaskList.setOnIgnoreListUpdateListener(new TaskList.OnIgnoreListUpdateListener() {
			
			@Override
			public void onIgnoreListUpdated() {
				AppManagerActivity theAppManager = AppManagerActivity.getTheAppManager();
				if(theAppManager != null) {
					if(theAppManager.mIgnoreList != null) {
						theAppManager.mIgnoreList.load();
					}
				}
			}
		});
		theTaskList.loadTasks(new TaskLoader.OnLoadingTasksListener() {
			
			public void onProcessingTasks(int taskCount) {}
			
			public void onStart() {}
			
			public void onTaskAdded(int primaryPID, int threadCount, Task task) {}
			
			@Override
			public void onFinished(List<Task> taskList) {
				theTaskList.loadStorageBarFromSettings(false);
			}
		});
	}
	
	/**
	 * Requires theBackupList to be set. It does the same first-time seeding as loadTheAppList, but
	 * in the backup list's own preferences. The null check in onFinished covers close() having
	 * cleared the field before loading ends.
	 */
	private void loadTheBackupList() {
		if(!theBackupList.getAppPrefs().getBoolean("set_hidden_packages", false)) {
			String[] hiddenApps = new String[] { theBackupList.getContext().getPackageName() };
			HiddenApps.setHiddenPackages(theBackupList.getAppPrefs(), hiddenApps);
			theBackupList.getAppPrefs().setBoolean("set_hidden_packages", true);
		}
		theBackupList.registerAppBackupReceiver();
		theBackupList.loadApps(new AppLoader.OnAppLoadListener() {
			
			public void onStartLoading(int appsSize) {}
			
			public void onStart() {}
			
			public void onApplicationAdded(AppInfo app, int progress) {}
			
			public void onFinished(List<AppInfo> appList) {
				if(theBackupList != null)
					theBackupList.loadStorageBarFromSettings(false);
			}
		}, PackageManager.GET_PERMISSIONS, false);
	}
	
	public AppManagerTab() {}
	
	/**
	 * Listener, title and position go into plain fields, not arguments. A fragment rebuilt by the
	 * framework through the no-arg constructor therefore gets only mTitle back, from saved state,
	 * while its listener is null and mPosition is 0.
	 */
	public static AppManagerTab newInstance(OnCreateViewListener listener, String title, int position) {
		final AppManagerTab fragment = new AppManagerTab();
		fragment.mOnCreateViewListener = listener;
		fragment.mTitle = title;
		fragment.mPosition = position;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(KEY_TITLE)) {
				mTitle = savedInstanceState.getString(KEY_TITLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = null;
		// mTitle must be non-null here, which holds when it is set through newInstance or restored
		// in onCreate. All three branches inflate the same applist layout.
		if(mTitle.equals(getString(R.string.title_app_list))) {
			view = (ViewGroup) inflater.inflate(R.layout.applist, null);
			theAppList = new AppList(getActivity(), view);
			loadTheAppList();
		} else if(mTitle.equals(getString(R.string.title_task_list))) {
			view = (ViewGroup) inflater.inflate(R.layout.applist, null);
			theTaskList = new MainTaskList(getActivity(), view);
			loadTheTaskList();
		} else if(mTitle.equals(getString(R.string.title_backup_list))) {
			view = (ViewGroup) inflater.inflate(R.layout.applist, null);
			theBackupList = new BackupList(getActivity(), view);
			loadTheBackupList();
		}
		if(mOnCreateViewListener != null)
			mOnCreateViewListener.onCreated(view, mPosition);
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TITLE, mTitle);
	}
}
