/*
 * Maps the backup list's options-menu items onto filter and sort types for the shared AppList by
 * overriding the hooks of AppListMenu. onCreateOptionsMenu inflates the backup_list menu, looks up
 * its items, applies the initial state and ticks the colors item from the adapter prefs. When a
 * filter or sort item is recognised, it is checked and the chosen type is applied and then saved,
 * so the choice persists. onOptionsItemSelected only delegates to AppListMenu.
 */
package com.valdaza.apps.app.manager.menu;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.data.BackupList;
import com.valdaza.apps.app.manager.util.AppFilter.FilterType;
import com.valdaza.apps.app.manager.util.AppSorter.AppSortType;
import com.valdaza.apps.app.manager.utils.AppFilterHelper;
import com.jrummyapps.appmanager.R;

public class BackupListMenu extends AppListMenu {

	public BackupListMenu(AppList appList) {
		super(appList);
	}

	@Override
	protected boolean filterApps(MenuItem item) {
		int id = item.getItemId();
		FilterType type = null;
		if (id == R.id.menu_filter_all_backups)
			type = FilterType.All_Backups;
		else if (id == R.id.menu_filter_user_apps)
			type = FilterType.User_Backups;
		else if (id == R.id.menu_filter_system_apps)
			type = FilterType.Sys_Backups;
		else if (id == R.id.menu_filter_not_installed)
			type = FilterType.UnInstalled_Backups;
		else if (id == R.id.menu_filter_same_as_installed)
			type = FilterType.SameAsInstalled_Backups;
		else if (id == R.id.menu_filter_older_than_installed)
			type = FilterType.OlderThanInstalled_Backups;
		else if (id == R.id.menu_filter_newer_than_installed)
			type = FilterType.NewerThanInstalled_Backups;
		else if (id == R.id.menu_filter_app_data_backup)
			type = FilterType.ApkData_Backups;
		else if (id == R.id.menu_filter_app_backup)
			type = FilterType.ApkOnly_Backups;
		else if (id == R.id.menu_filter_custom_filter) {
			// The custom filter works only when the list really is a BackupList, but it still
			// returns true in every case, so the item always counts as handled.
			if (mAppList instanceof BackupList) {
				AppFilterHelper
						.createCustomBackupFilter((BackupList) mAppList);
				item.setChecked(true);
			}
			return true;
		}
		// A null type means the id matched none of the fixed filter items.
		if (type != null) {
			mAppList.filter(type);
			item.setChecked(true);
			// The type is saved after the filter is applied, so the stored type is the one now in
			// effect.
			mAppList.saveFilterType();
			return true;
		}
		return false;
	}

	@Override
	protected void findViews(Menu menu) {
		super.findViews(menu);
		// Replaces the search item that the superclass found with the backup menu's own search
		// item, which uses a different id.
		mMenuItemSearch = menu.findItem(R.id.menu_search_backups);
	}

	@Override
	protected void inflate(Menu menu) {
		mAppList.getSupportMenuInflater().inflate(
				R.menu.backup_list, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflating must come first, because findItem only returns items after they are inflated;
		// findViews and setInitialMenu then work on the filled menu.
		inflate(menu);
		findViews(menu);
		setInitialMenu(menu);
		// This relies on backup_list containing menu_use_colors; its check state mirrors the
		// adapter's showAppColors preference.
		menu.findItem(R.id.menu_use_colors).setChecked(
				mAppList.getAdapterPrefs().showAppColors);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean sortFromMenuItem(MenuItem item) {
		int id = item.getItemId();
		AppSortType type = null;
		if (id == R.id.menu_sort_name_asc)
			type = AppSortType.Name_Asc;
		else if (id == R.id.menu_sort_name_desc)
			type = AppSortType.Name_Desc;
		else if (id == R.id.menu_sort_date_asc)
			type = AppSortType.Date_Asc;
		else if (id == R.id.menu_sort_date_desc)
			type = AppSortType.Date_Desc;
		else if (id == R.id.menu_sort_install_date_asc)
			type = AppSortType.InstallDate_Asc;
		else if (id == R.id.menu_sort_install_date_desc)
			type = AppSortType.InstallDate_Desc;
		else if (id == R.id.menu_sort_size_asc)
			type = AppSortType.BackupSize_Asc;
		else if (id == R.id.menu_sort_size_desc)
			type = AppSortType.BackupSize_Desc;
		if (type != null) {
			// The item is checked, the list is sorted and the sort type is saved, the same pattern
			// as the filters.
			item.setChecked(true);
			mAppList.sort(type);
			mAppList.saveSortType();
			return true;
		}
		return false;
	}

}
