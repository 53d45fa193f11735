/*
 * Builds the app list screen's options menu and turns each menu choice into a filter, sort,
 * layout, icon, storage-bar or search change on the AppList, saving most choices to its
 * preferences. onCreateOptionsMenu inflates the menu only after the apps are loaded. It then runs
 * findViews to cache the items and setInitialMenu, which disables items the device can't use,
 * builds the search field and sets the check marks through updateMenuItems. onOptionsItemSelected
 * tries the filter, sort and layout handlers in turn, then the remaining items, and stops at the
 * first one that handles the item. updateMenuItems returns early until findViews has run, so
 * callers may invoke it before the menu exists.
 */
package com.valdaza.apps.app.manager.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.valdaza.apps.app.manager.activities.AppManagerPreferences;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs;
import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.data.AppStorageBar;
import com.valdaza.apps.app.manager.util.AppFilter;
import com.valdaza.apps.app.manager.util.AppSorter;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.linearcolorbar.StorageBar;
import com.jrummyapps.appmanager.R;

public class AppListMenu {

	/**
	 * The owning screen; it supplies the inflater, preferences, adapter, sorter and the list
	 * operations that every handler calls.
	 */
	protected AppList mAppList;
	
	/**
	 * Set only at the end of findViews, so updateMenuItems never touches the cached items while
	 * they are still null.
	 */
	protected boolean mInitialized;
	
	/**
	 * Declared as View, so the expand and collapse listeners check that it is an EditText before
	 * casting.
	 */
	protected View mSearchView;
	
	// Submenu items
	protected MenuItem mMenuItemInternalStorageBar;
	/**
	 * Together with the internal item, these form a choice group; updateMenuItems checks whichever
	 * one matches the current bar type.
	 */
	protected MenuItem mMenuItemExternalStorageBar;
	protected MenuItem mMenuItemSystemStorageBar;
	/**
	 * Both submenus are matched by title text against the current type's string, not by item id.
	 */
	protected SubMenu mSubMenuFilterItems;
	protected SubMenu mSubMenuSortItems;
	
	// Menu items
	protected MenuItem mMenuItemSearch;
	/**
	 * These are the parent items of the nested install-location and backup filters; filterApps
	 * checks the parent when one of its children is picked.
	 */
	protected MenuItem mMenuItemFilterByInstallLocation;
	protected MenuItem mMenuItemFilterByBackup;
	protected MenuItem mMenuItemListUserAppsFirst;
	protected MenuItem mMenuItemShowStorageBar;
	protected MenuItem mMenuItemSimpleList;
	protected MenuItem mMenuItemDetailedList;
	protected MenuItem mMenuItemSimpleGrid;
	protected MenuItem mMenuItemDetailedGrid;
	protected MenuItem mMenuItemAppItemStyle;
	protected MenuItem mMenuItemShowBackupIcon;
	protected MenuItem mMenuItemShowProcessIcon;
	
	public AppListMenu(AppList appList) {
		mAppList = appList;
	}
	
	/**
	 * The menu is ready only when the apps are loaded and an inflater exists; otherwise
	 * onCreateOptionsMenu returns false and builds nothing.
	 */
	private boolean isOptionsMenuReady() {
		MenuInflater inflater = mAppList.getSupportMenuInflater();
		if (!mAppList.isAppsLoaded() || inflater == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Handles the layout, item-style, icon and colour items, and returns false for any other id so
	 * onOptionsItemSelected can try its next handler.
	 */
	private boolean setAppListView(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_simple_list) {
			mAppList.setAppListStyle(AdapterPrefs.AppListStyle.Simple_List);
			mAppList.getAppPrefs().saveAppListStyle(AdapterPrefs.AppListStyle.Simple_List);
			return true;
		} else if (id == R.id.menu_detailed_list) {
			mAppList.setAppListStyle(AdapterPrefs.AppListStyle.Detailed_List);
			mAppList.getAppPrefs().saveAppListStyle(AdapterPrefs.AppListStyle.Detailed_List);
			return true;
		} else if (id == R.id.menu_simple_grid) {
			mAppList.setAppListStyle(AdapterPrefs.AppListStyle.Simple_Grid);
			mAppList.getAppPrefs().saveAppListStyle(AdapterPrefs.AppListStyle.Simple_Grid);
			return true;
		} else if (id == R.id.menu_detailed_grid) {
			mAppList.setAppListStyle(AdapterPrefs.AppListStyle.Detailed_Grid);
			mAppList.getAppPrefs().saveAppListStyle(AdapterPrefs.AppListStyle.Detailed_Grid);
			return true;
		} else if (id == R.id.menu_gradient_items) {
			// The item's check state is read before anything changes and is not toggled here:
			// checked switches to Transparent, unchecked to Gradient. The check mark is redrawn
			// later by updateMenuItems from the new style.
			AdapterPrefs.AppItemStyle appItemStyle;
			if (item.isChecked()) {
				appItemStyle = AdapterPrefs.AppItemStyle.Transparent;
			} else {
				appItemStyle = AdapterPrefs.AppItemStyle.Gradient;
			}
			mAppList.setAppItemStyle(appItemStyle);
			mAppList.saveAdapterPrefs();
			mAppList.getAppPrefs().saveAppItemStyle(appItemStyle);
			return true;
		} else if (id == R.id.menu_show_backup_icon) {
			// The adapter flag and the item are flipped separately, and the item's new state is
			// what gets saved; for example, unchecked becomes checked and true is stored under the
			// key.
			mAppList.getAdapterPrefs().showBackupIcon = !mAppList.getAdapterPrefs().showBackupIcon;
			mAppList.getAdapter().notifyDataSetChanged();
			item.setChecked(!item.isChecked());
			mAppList.getAppPrefs().setBooleanWithKey("__show_backup_icon", item.isChecked());
			return true;
		} else if (id == R.id.menu_show_process_icon) {
			mAppList.getAdapterPrefs().showProcessIcon = !mAppList.getAdapterPrefs().showProcessIcon;
			mAppList.getAdapter().notifyDataSetChanged();
			item.setChecked(!item.isChecked());
			mAppList.getAppPrefs().setBooleanWithKey("__show_process_icon", item.isChecked());
			return true;
		} else if (id == R.id.menu_use_colors) {
			// Here the item is flipped first and the adapter flag is copied from it, so the flag
			// always equals the saved value.
			item.setChecked(!item.isChecked());
			mAppList.getAdapterPrefs().showAppColors = item.isChecked();
			mAppList.getAppPrefs().setBooleanWithKey("__use_app_colors", item.isChecked());
			mAppList.getAdapter().notifyDataSetChanged();
			return true;
		}
		return false;
	}
	
	/**
	 * Checks only the first filter item whose title equals the localized name of the current
	 * filter type, then stops.
	 */
	private void setCurrentFilterItem() {
		for (int i = 0; i < mSubMenuFilterItems.size(); i++) {
			if (mSubMenuFilterItems.getItem(i).getTitle()
				.equals(mAppList.getString(mAppList.getFilterType().getStringId()))) {
				mSubMenuFilterItems.getItem(i).setChecked(true);
				break;
			}
		}
	}
	
	/**
	 * There is no break, so every sort item whose title matches the current sort type's name is
	 * checked.
	 */
	private void setCurrentSortItem() {
		for (int i = 0; i < mSubMenuSortItems.size(); i++) {
			if (mSubMenuSortItems.getItem(i).getTitle()
				.equals(mAppList.getString(mAppList.getSortType().getStringId()))) {
				mSubMenuSortItems.getItem(i).setChecked(true);
			}
		}
	}
	
	/**
	 * Builds a plain EditText as the search item's collapsible action view; it needs
	 * mMenuItemSearch from findViews.
	 */
	private void setSearchView() {
		mSearchView = new EditText(mAppList.getContext());
		mSearchView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		EditText search = (EditText) mSearchView;
		search.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		search.setHint(android.R.string.search_go);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit runs a query with the whole current text, not just the changed
				// characters.
				mAppList.query(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		mMenuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				if (mSearchView instanceof EditText) {
					InputMethodManager imm = (InputMethodManager)
							mAppList.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					mSearchView.requestFocus();
					if (imm != null) {
						imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the text fires onTextChanged with empty text, which resets the query;
				// any other kind of view resets the query and refilters directly.
				if (mSearchView instanceof EditText) {
					((EditText) mSearchView).setText(null);
				} else {
					mAppList.query("");
					mAppList.filter();
				}
				return true;
			}
		});
		// The item is always shown in the action bar, and the collapse flag lets it expand into
		// the search field.
		mMenuItemSearch.setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mMenuItemSearch.setActionView(mSearchView);
	}
	
	/**
	 * Handles the show-bar toggle and the three bar-type choices, and returns false for any other
	 * item.
	 */
	private boolean setStorageBar(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_show_storage_bar) {
			item.setChecked(!item.isChecked());
			mAppList.getAppPrefs().setBooleanWithKey("__show_storage_bar", item.isChecked());
			if (item.isChecked()) {
				// With no bar yet, it is loaded from settings; an existing bar is only made
				// visible again.
				if (mAppList.getStorageBar() == null) {
					mAppList.loadStorageBarFromSettings(true);
				} else {
					mAppList.setStorageBarVisibility(View.VISIBLE);
				}
			} else {
				mAppList.setStorageBarVisibility(View.GONE);
			}
			return true;
		} else if (id == R.id.menu_internal_storage) {
			// The type is saved and checked even when no bar exists, so a bar loaded later can use
			// it; storage usage is refreshed only for an existing bar.
			AppStorageBar storageBar = mAppList.getStorageBar();
			if (storageBar != null) {
				storageBar.setStorageBarType(StorageBar.StorageBarType.Internal_Storage_Bar);
				mAppList.updateStorageUsage();
			}
			item.setChecked(true);
			mAppList.getAppPrefs().saveStorageBarType(StorageBar.StorageBarType.Internal_Storage_Bar);
			return true;
		} else if (id == R.id.menu_external_storage) {
			AppStorageBar storageBar = mAppList.getStorageBar();
			if (storageBar != null) {
				storageBar.setStorageBarType(StorageBar.StorageBarType.External_Storage_Bar);
				mAppList.updateStorageUsage();
			}
			item.setChecked(true);
			mAppList.getAppPrefs().saveStorageBarType(StorageBar.StorageBarType.External_Storage_Bar);
			return true;
		} else if (id == R.id.menu_system_storage) {
			AppStorageBar storageBar = mAppList.getStorageBar();
			if (storageBar != null) {
				storageBar.setStorageBarType(StorageBar.StorageBarType.System_Storage_Bar);
				mAppList.updateStorageUsage();
			}
			item.setChecked(true);
			mAppList.getAppPrefs().saveStorageBarType(StorageBar.StorageBarType.System_Storage_Bar);
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a filter item id to a FilterType; the app-group item opens a dialog instead, and
	 * unknown ids return false.
	 */
	protected boolean filterApps(MenuItem item) {
		AppFilter.FilterType filter = null;
		int id = item.getItemId();
		if (id == R.id.menu_filter_all_apps) {
			filter = AppFilter.FilterType.All_Apps;
		} else if (id == R.id.menu_filter_downloaded_apps) {
			filter = AppFilter.FilterType.Downloaded_Apps;
		} else if (id == R.id.menu_filter_launcher_apps) {
			filter = AppFilter.FilterType.Apps_With_Launcher_Intent;
		} else if (id == R.id.menu_filter_recently_used_apps) {
			filter = AppFilter.FilterType.Recently_Used_Apps;
			item.setChecked(true);
		} else if (id == R.id.menu_filter_running_apps) {
			filter = AppFilter.FilterType.Running_Apps;
		} else if (id == R.id.menu_filter_system_apps) {
			filter = AppFilter.FilterType.System_Apps;
		} else if (id == R.id.menu_filter_frozen_apps) {
			filter = AppFilter.FilterType.Frozen_Apps;
		} else if (id == R.id.menu_filter_defrosted_apps) {
			filter = AppFilter.FilterType.Defrosted_Apps;
		} else if (id == R.id.menu_filter_internal_storage_apps) {
			filter = AppFilter.FilterType.Internal_Storage_Apps;
		} else if (id == R.id.menu_filter_external_storage_apps) {
			filter = AppFilter.FilterType.External_Storage_Apps;
		} else if (id == R.id.menu_filter_location_auto) {
			filter = AppFilter.FilterType.Auto_Install_Location;
			// Nested location and backup choices also check their parent item, so the parent shows
			// which filter group is active.
			mMenuItemFilterByInstallLocation.setChecked(true);
		} else if (id == R.id.menu_filter_location_internal) {
			filter = AppFilter.FilterType.Internal_Install_Location;
			mMenuItemFilterByInstallLocation.setChecked(true);
		} else if (id == R.id.menu_filter_location_external) {
			filter = AppFilter.FilterType.External_Install_Location;
			mMenuItemFilterByInstallLocation.setChecked(true);
		} else if (id == R.id.menu_filter_no_backup) {
			filter = AppFilter.FilterType.Backup_Type_None;
			mMenuItemFilterByBackup.setChecked(true);
		} else if (id == R.id.menu_filter_app_backup) {
			filter = AppFilter.FilterType.Backup_Type_Apk;
			mMenuItemFilterByBackup.setChecked(true);
		} else if (id == R.id.menu_filter_full_backup) {
			filter = AppFilter.FilterType.Backup_Type_Full;
			mMenuItemFilterByBackup.setChecked(true);
		} else if (id == R.id.menu_filter_by_app_group) {
			// Returns before the filter block, so nothing is applied or saved until the dialog
			// acts.
			mAppList.showAppGroupsDialog();
			return true;
		}
		// Any matched type is applied, its item is checked and the type is saved, in that order.
		if (filter != null) {
			mAppList.filter(filter);
			item.setChecked(true);
			mAppList.saveFilterType();
			return true;
		}
		return false;
	}
	
	/**
	 * Must run after inflate, since it looks up items by id, and it calls getSubMenu on the filter
	 * and sort items without a null check.
	 */
	protected void findViews(Menu menu) {
		mMenuItemFilterByBackup = menu.findItem(R.id.menu_filter_by_backup_type);
		mMenuItemFilterByInstallLocation = menu.findItem(R.id.menu_filter_by_install_location);
		mMenuItemSimpleList = menu.findItem(R.id.menu_simple_list);
		mMenuItemDetailedList = menu.findItem(R.id.menu_detailed_list);
		mMenuItemSimpleGrid = menu.findItem(R.id.menu_simple_grid);
		mMenuItemDetailedGrid = menu.findItem(R.id.menu_detailed_grid);
		mMenuItemAppItemStyle = menu.findItem(R.id.menu_gradient_items);
		mMenuItemShowBackupIcon = menu.findItem(R.id.menu_show_backup_icon);
		mMenuItemShowProcessIcon = menu.findItem(R.id.menu_show_process_icon);
		mMenuItemListUserAppsFirst = menu.findItem(R.id.menu_list_user_apps_first);
		mMenuItemShowStorageBar = menu.findItem(R.id.menu_show_storage_bar);
		mMenuItemInternalStorageBar = menu.findItem(R.id.menu_internal_storage);
		mMenuItemExternalStorageBar = menu.findItem(R.id.menu_external_storage);
		mMenuItemSystemStorageBar = menu.findItem(R.id.menu_system_storage);
		mMenuItemSearch = menu.findItem(R.id.menu_search);
		mSubMenuFilterItems = menu.findItem(R.id.menu_filter).getSubMenu();
		mSubMenuSortItems = menu.findItem(R.id.menu_sort).getSubMenu();
		// Set last, after every field is assigned, to allow updateMenuItems to run.
		mInitialized = true;
	}
	
	protected void inflate(Menu menu) {
		MenuInflater inflater = mAppList.getSupportMenuInflater();
		// Uses the inflater that isOptionsMenuReady already found to be non-null.
		inflater.inflate(R.menu.app_manager_main, menu);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!isOptionsMenuReady()) {
			return false;
		}
		// The order matters: setInitialMenu relies on the fields that findViews fills, and
		// findViews needs the inflated items.
		inflate(menu);
		findViews(menu);
		setInitialMenu(menu);
		return true;
	}

	/**
	 * Dispatch order: filter, sort, then layout handlers, then the single items below, with the
	 * storage-bar handler tried last.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (filterApps(item)) {
			return true;
		}
		if (sortFromMenuItem(item)) {
			return true;
		}
		if (setAppListView(item)) {
			return true;
		}
		if (id == R.id.menu_hide_apps) {
			mAppList.showHiddenAppsDialog();
			return true;
		} else if (id == R.id.menu_search || id == R.id.menu_search_backups) {
			return true;
		} else if (item.getItemId() == R.id.menu_list_user_apps_first) {
			// Toggles the item, saves the new state, passes it to the sorter and re-sorts the list
			// at once.
			item.setChecked(!item.isChecked());
			mAppList.getAppPrefs().setBooleanWithKey("__list_downloaded_apps_first", item.isChecked());
			mAppList.getAppSorter().setListDownloadedAppsFirst(item.isChecked());
			mAppList.sort();
			return true;
		} else if (id == R.id.menu_multi_select) {
			mAppList.getMultiSelAppsMenu().show();
			return true;
		} else if (setStorageBar(item)) {
			return true;
		} else if (id == R.id.menu_preferences) {
			mAppList.startActivity(new Intent(mAppList.getContext(), AppManagerPreferences.class));
			return true;
		}
		return false;
	}
	
	protected void setInitialMenu(Menu menu) {
		// Check marks are set from the sorter and adapter prefs before the search view is built
		// and updateMenuItems runs.
		menu.findItem(R.id.menu_list_user_apps_first)
			.setChecked(mAppList.getAppSorter().listDownloadedAppsFirst());
		
		// Disable 2.3 only menu items if SDK < 9
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// Both install-date sort items are disabled on devices below API level 9.
			menu.findItem(R.id.menu_sort_install_date_asc).setEnabled(false);
			menu.findItem(R.id.menu_sort_install_date_desc).setEnabled(false);
		}
		
		// Remove apps2sd filters if apps2sd isn't supported
		if (!AppUtils.isApps2SdSupported()) {
			// The null check skips removal when the menu has no external-storage filter; otherwise
			// both storage-location filters are removed from the filter submenu.
			MenuItem apps2sd = menu.findItem(R.id.menu_filter_external_storage_apps);
			if (apps2sd != null) {
				apps2sd.setEnabled(false);
				SubMenu filter = menu.findItem(R.id.menu_filter).getSubMenu();
				filter.removeItem(R.id.menu_filter_external_storage_apps);
				filter.removeItem(R.id.menu_filter_internal_storage_apps);
			}
		}
		
		menu.findItem(R.id.menu_use_colors).setChecked(mAppList.getAdapterPrefs().showAppColors);
		// Must follow findViews, because setSearchView uses the cached search item.
		setSearchView();
		updateMenuItems();
	}

	/**
	 * Maps a sort item id to a sort type, then checks the item, sorts and saves the type; unknown
	 * ids return false.
	 */
	protected boolean sortFromMenuItem(MenuItem item) {
		AppSorter.AppSortType sortType = null;
		int id = item.getItemId();
		if (id == R.id.menu_sort_name_asc) {
			sortType = AppSorter.AppSortType.Name_Asc;
		} else if (id == R.id.menu_sort_name_desc) {
			sortType = AppSorter.AppSortType.Name_Desc;
		} else if (id == R.id.menu_sort_date_asc) {
			sortType = AppSorter.AppSortType.Date_Asc;
		} else if (id == R.id.menu_sort_date_desc) {
			sortType = AppSorter.AppSortType.Date_Desc;
		} else if (id == R.id.menu_sort_install_date_asc) {
			sortType = AppSorter.AppSortType.InstallDate_Asc;
		} else if (id == R.id.menu_sort_install_date_desc) {
			sortType = AppSorter.AppSortType.InstallDate_Desc;
		} else if (id == R.id.menu_sort_size_asc) {
			sortType = AppSorter.AppSortType.ApkSize_Asc;
		} else if (id == R.id.menu_sort_size_desc) {
			sortType = AppSorter.AppSortType.ApkSize_Desc;
		}
		if (sortType != null) {
			item.setChecked(true);
			mAppList.sort(sortType);
			mAppList.saveSortType();
			return true;
		}
		return false;
	}
	
	/**
	 * Syncs every check mark with the current filter, sort, adapter prefs and storage bar, so it
	 * can run after any state change once the menu is built.
	 */
	public void updateMenuItems() {
		if (!mInitialized) {
			return;
		}
		setCurrentFilterItem();
		setCurrentSortItem();
		AdapterPrefs adapterPrefs = mAppList.getAdapterPrefs();
		boolean isAppItemStyleGradient = 
				adapterPrefs.appItemStyle == AdapterPrefs.AppItemStyle.Gradient ? true : false;
		boolean downloadedAppsFirst = mAppList.getAppSorter().listDownloadedAppsFirst();
		mMenuItemListUserAppsFirst.setChecked(downloadedAppsFirst);
		mMenuItemAppItemStyle.setChecked(isAppItemStyleGradient);
		mMenuItemShowBackupIcon.setChecked(adapterPrefs.showBackupIcon);
		// Only the process-icon item is null-checked; the other cached items are used directly.
		if (mMenuItemShowProcessIcon != null) {
			mMenuItemShowProcessIcon.setChecked(adapterPrefs.showProcessIcon);
		}
		// Checking one layout item is enough to show the current layout among the four choices.
		switch (adapterPrefs.appListStyle) {
			case Simple_List : mMenuItemSimpleList.setChecked(true); break;
			case Detailed_List : mMenuItemDetailedList.setChecked(true); break;
			case Simple_Grid : mMenuItemSimpleGrid.setChecked(true); break;
			case Detailed_Grid : mMenuItemDetailedGrid.setChecked(true); break;
		}
		StorageBar.StorageBarType barType;
		// A live bar's type takes precedence; without one, the saved type is used, so the choice
		// still shows before any bar is loaded.
		if (mAppList.getStorageBar() != null) {
			barType = mAppList.getStorageBar().getStorageBarType();
		} else {
			barType = mAppList.getAppPrefs().getStorageBarType();
		}
		// The show-bar check follows the bar's actual visibility, not the saved flag.
		mMenuItemShowStorageBar.setChecked(mAppList.isStorageBarVisible());
		if (barType == StorageBar.StorageBarType.Internal_Storage_Bar) {
			mMenuItemInternalStorageBar.setChecked(true);
		} else if (barType == StorageBar.StorageBarType.External_Storage_Bar) {
			mMenuItemExternalStorageBar.setChecked(true);
		} else if (barType == StorageBar.StorageBarType.System_Storage_Bar) {
			mMenuItemSystemStorageBar.setChecked(true);
		}
	}
}
