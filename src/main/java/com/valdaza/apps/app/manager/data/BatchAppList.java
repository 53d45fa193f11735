/*
 * Shows installed apps as a checkbox list for one batch action and hands the checked ones to a
 * background service. The caller sets the action id with setActionId before setApps, because
 * setApps reads it to decide whether every app starts checked. Checks live on each AppInfo's
 * isChecked flag, so the check helpers, the selection queries and the sorting all work on the one
 * shared mAppList and then refresh the adapter. For Box, Dropbox and Google Drive actions,
 * startAction first makes sure the matching helper is logged in, and the host activity forwards
 * onResume and onActivityResult so a login can complete.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs;
import com.valdaza.apps.app.manager.adapter.AppListAdapter;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppSorter;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of apps that have selectable checkboxes for batch actions.
 */
public class BatchAppList extends BaseListView implements AdapterView.OnItemClickListener,
	AppListAdapter.OnIconClickListener {
	
	/**
	 * Null until setActionId is called; startAction throws while it is still null, and setApps
	 * treats null as a non-selection list that checks every app.
	 */
	private Integer mActionId;
	private List<AppInfo> mAppList = new ArrayList<AppInfo>();
	private AppListAdapter mAdapter;
	private AdapterPrefs mAdapterPrefs = new AdapterPrefs();
	private AppSorter mAppSorter;
	/**
	 * Last sort chosen from the menu, reused when setApps loads apps and when the user-apps-first
	 * toggle re-sorts the list.
	 */
	private AppSorter.AppSortType mSortType;
	/**
	 * The cloud helpers are created only in startAction and only for the matching action, so
	 * onResume and onActivityResult null-check them before use.
	 */
	private DriveHelper mDriveHelper;
	private DropboxHelper mDropboxHelper;
	private BoxHelper mBoxHelper;
	
	public BatchAppList(Activity activity) {
		super(activity);
		// Set before the adapter is built from these prefs, giving checkbox rows with no
		// frozen-app marking.
		mAdapterPrefs.appListStyle = AdapterPrefs.AppListStyle.CheckBox_List;
		mAdapterPrefs.indicateFrozenApps = false;
		mAdapter = new AppListAdapter(mContext, mAdapterPrefs);
		mAppSorter = new AppSorter(mContext);
		// Defaults are downloaded apps first, then name ascending; onCreateOptionsMenu mirrors the
		// first flag in its menu check box.
		mAppSorter.setListDownloadedAppsFirst(true);
		mSortType = AppSorter.AppSortType.Name_Asc;
	}
	
	/**
	 * Returns true only when the service was started, after which the activity is closed. It
	 * returns false without starting anything when nothing is checked or the chosen cloud account
	 * is not logged in; then logIn is launched and the user must press start again afterwards.
	 */
	private boolean startAction() {
		if(mActionId == null)
			throw new RuntimeException("No action specefied");
		ArrayList<AppInfo> apps = getSelectedApps();
		if (apps.isEmpty()) {
			Toast.makeText(mContext, R.string.tst_none_selected, Toast.LENGTH_LONG).show();
			return false;
		}
		// Action ids outside these three branches skip the login check and go straight to the
		// service.
		if (mActionId == BatchHelper.Ids.BACKUP_USER_APPS_TO_BOX
				|| mActionId == BatchHelper.Ids.SYNC_BACKUPS_TO_BOX) {
			mBoxHelper = new BoxHelper(mContext);
			if (!mBoxHelper.isLoggedIn()) {
				Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
				mBoxHelper.logIn();
				return false;
			}
		} else if (mActionId == BatchHelper.Ids.BACKUP_USER_APPS_TO_DROPBOX
			|| mActionId == BatchHelper.Ids.SYNC_BACKUPS_TO_DROPBOX) {
			mDropboxHelper = new DropboxHelper(mContext);
			if(!mDropboxHelper.isLoggedIn()) {
				Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
				mDropboxHelper.logIn();
				return false;
			}
		} else if (mActionId == BatchHelper.Ids.BACKUP_USER_APPS_TO_GOOGLE_DRIVE
				|| mActionId == BatchHelper.Ids.SYNC_BACKUPS_TO_GOOGLE_DRIVE) {
			// The helper returned by init(false) is kept; onActivityResult replaces it with a
			// fresh instance once it handles a login result.
			mDriveHelper = new DriveHelper(mContext).init(false);
			if (!mDriveHelper.isLoggedIn()) {
				Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
				mDriveHelper.logIn();
				return false;
			}
		}
		if (BatchHelper.startService(mContext, mActionId, apps)) {
			getActivity().finish();
			return true;
		}
		return false;
	}
	
	public void checkAll() {
		for (AppInfo app : mAppList) {
			checkApp(app, true);
		}
	}
	
	/**
	 * Every call refreshes the adapter, so checkAll, checkNone and toggleSelectedApps notify once
	 * per app.
	 */
	public void checkApp(AppInfo app, Boolean check) {
		app.setChecked(check);
		mAdapter.notifyDataSetChanged();
	}
	
	public void checkNone() {
		for (AppInfo app : mAppList) {
			checkApp(app, false);
		}
	}

	/**
	 * Builds a new list in mAppList order, so the selection follows the current sort; it is empty
	 * when nothing is checked.
	 */
	public ArrayList<AppInfo> getSelectedApps() {
		ArrayList<AppInfo> appsToBePiratedBabyArgh = new ArrayList<AppInfo>();
		for (AppInfo app : this.mAppList) {
			if (app.isChecked)
				appsToBePiratedBabyArgh.add(app);
		}
		return appsToBePiratedBabyArgh;
	}
	
	public AppInfo[] getSelectedAppsArray() {
		ArrayList<AppInfo> apps = getSelectedApps();
		// A zero-length array argument makes toArray allocate one of the right size.
		return apps.toArray(new AppInfo[] {});
	}
	
	public boolean isAnyAppsSelected() {
		for (AppInfo app : this.mAppList) {
			if (app.isChecked)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the Box or Drive helper consumed the result. The Dropbox helper gets no
	 * result here; it is only notified from onResume.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mBoxHelper != null && mBoxHelper.onActivityResult(requestCode, resultCode, data))
			return true;
		if (mDriveHelper != null && mDriveHelper.onActivityResult(requestCode, resultCode, data)) {
			mDriveHelper = new DriveHelper(mContext).init(false);
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(AppListAdapter adapter, View v, AppInfo app) {
		toggleCheck(app);
	}
	
	public void onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.app_batch_list, menu);
		menu.findItem(R.id.menu_list_user_apps_first).setChecked(mAppSorter.listDownloadedAppsFirst());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long itemId) {
		// The position indexes the adapter, which holds the sorted mAppList, so the tapped row
		// maps to the matching AppInfo.
		AppInfo item = mAdapter.getItem(position);
		item.setChecked(!item.isChecked);
		mAdapter.notifyDataSetChanged();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_select_all) {
			return true;
		} else if (itemId == R.id.menu_start) {
			startAction();
			return true;
		} else if (itemId == R.id.menu_do_select_all) {
			checkAll();
			return true;
		} else if (itemId == R.id.menu_do_select_inverse) {
			toggleSelectedApps();
			return true;
		} else if (itemId == R.id.menu_list_user_apps_first) {
			// item.isChecked() still holds the old state here, so the sorter receives the new
			// value first and the menu item is flipped only after re-sorting. Example: unchecked
			// item, sorter set to true, list re-sorted, item becomes checked.
			mAppSorter.setListDownloadedAppsFirst(!item.isChecked());
			mAppSorter.sort(mSortType, mAppList);
			mAdapter.notifyDataSetChanged();
			item.setChecked(!item.isChecked());
			return true;
		}
		
		// An id that matches no sort item leaves type null and the method returns false, leaving
		// the item to other handlers.
		AppSorter.AppSortType type = null;
		if (itemId == R.id.menu_sort_name_asc) type = AppSorter.AppSortType.Name_Asc;
		else if (itemId == R.id.menu_sort_name_desc) type = AppSorter.AppSortType.Name_Desc;
		else if (itemId == R.id.menu_sort_date_asc) type = AppSorter.AppSortType.Date_Asc;
		else if (itemId == R.id.menu_sort_date_desc) type = AppSorter.AppSortType.Date_Desc;
		else if (itemId == R.id.menu_sort_install_date_asc) type = AppSorter.AppSortType.InstallDate_Asc;
		else if (itemId == R.id.menu_sort_install_date_desc) type = AppSorter.AppSortType.InstallDate_Desc;
		else if (itemId == R.id.menu_sort_size_asc) type = AppSorter.AppSortType.ApkSize_Asc;
		else if (itemId == R.id.menu_sort_size_desc) type = AppSorter.AppSortType.ApkSize_Desc;
		if (type != null) {
			item.setChecked(true);
			mSortType = type;
			mAppSorter.sort(type, mAppList);
			mAdapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	public void onResume() {
		if (mDropboxHelper != null)
			mDropboxHelper.onActivityResume();
		if (mBoxHelper != null)
			mBoxHelper.onResume();
	}
	
	public BatchAppList setActionId(Integer actionId) {
		mActionId = actionId;
		return this;
	}
	
	/**
	 * Must run after setActionId. For the listed selection and wipe actions, apps keep their
	 * incoming check state; for any other action, including a null id, all apps start checked. The
	 * passed list itself is kept and sorted in place.
	 */
	public BatchAppList setApps(List<AppInfo> apps) {
		/* Set all apps as selected if this isn't a selection list */
		if (!(mActionId != null &&
				(mActionId == BatchHelper.Ids.SELECT_SYSTEM_APPS_TO_DEFROST
			|| mActionId == BatchHelper.Ids.SELECT_SYSTEM_APPS_TO_FREEZE
			|| mActionId == BatchHelper.Ids.SELECT_SYSTEM_APPS_TO_UNINSTALL
			|| mActionId == BatchHelper.Ids.SELECT_USER_APPS_TO_DEFROST
			|| mActionId == BatchHelper.Ids.SELECT_USER_APPS_TO_FREEZE
			|| mActionId == BatchHelper.Ids.WIPE_DATA_FOR_ALL_APPS
			|| mActionId == BatchHelper.Ids.WIPE_DATA_FOR_SYSTEM_APPS
			|| mActionId == BatchHelper.Ids.WIPE_DATA_FOR_USER_APPS)))
			for (AppInfo app : apps)
				app.isChecked = true;
		
		mAppList = apps;
		// Adapter and listeners are wired here, so rows respond to taps only after setApps has
		// been called.
		mAdapter.setListItems(mAppList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mAdapter.setOnIconClickListener(this);
		mAppSorter.sort(mSortType, mAppList);
		mAdapter.notifyDataSetChanged();
		return this;
	}
	
	public void toggleCheck(AppInfo app) {
		checkApp(app, !app.isChecked);
	}
	
	/**
	 * Inverts each app on its own, so checked apps become unchecked and unchecked ones checked.
	 */
	public void toggleSelectedApps() {
		for (AppInfo app : mAppList) {
			toggleCheck(app);
		}
	}
}
