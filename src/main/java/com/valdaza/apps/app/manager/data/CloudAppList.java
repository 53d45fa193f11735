/*
 * Holds the backups of one cloud service and drives their list view. mCloudApps is the full set
 * that the subclass loads and edits. sortAndFilter rebuilds mListItems, which the adapter shows,
 * from mCloudApps using the current filter and sort order. So every change to mCloudApps needs a
 * sortAndFilter call, usually followed by toggleEmptyList. Subclasses supply delete, restore and
 * login. Ticking items opens a multi-select bar whose actions apply to the ticked rows that are
 * visible.
 */
package com.valdaza.apps.app.manager.data;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.valdaza.apps.app.manager.adapter.CloudAppListAdapter;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppFilter;
import com.valdaza.apps.app.manager.cloud.CloudAppSorter;
import com.valdaza.apps.app.manager.menu.MultiSelCloudApps;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.appmanager.cloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The backups on one cloud service: sorted and filtered, restored or deleted one by one from a
 * tap, or together from the multi-select mode.
 */
public abstract class CloudAppList extends BaseListView implements AdapterView.OnItemClickListener,
		CloudAppListAdapter.OnCheckedCloudAppListener, MultiSelCloudApps.OnActionClickListener {

	/**
	 * Menu ids are these bases plus an enum ordinal, so the third sort type is 102 and the first
	 * filter is 200. Each submenu takes its base minus 1, which the range checks in
	 * onOptionsItemSelected reject.
	 */
	private static final int MENU_SORT = 100, MENU_FILTER = 200;

	public CloudApp.CloudService CLOUD_SERVICE;
	/**
	 * The owning activity sets this once the first listing has been added, and until then it
	 * leaves the sort and filter menu out.
	 */
	public boolean mLoaded;
	public List<CloudApp> mCloudApps = new ArrayList<CloudApp>();
	protected List<CloudApp> mListItems = new ArrayList<CloudApp>();
	protected CloudAppListAdapter mAdapter;
	protected MultiSelCloudApps mMultiSelCloudApps;
	protected CloudAppSorter.SortType mSortType = CloudAppSorter.SortType.Name_Asc;
	protected CloudAppFilter.Filter mFilter = CloudAppFilter.Filter.All;

	public CloudAppList(Context context, ViewGroup rootView) {
		super(context, rootView);
		mAdapter = new CloudAppListAdapter(context).setListItems(mListItems).setOnCheckedCloudAppListener(this);
		mMultiSelCloudApps = new MultiSelCloudApps(this).setOnActionClickListener(this);
		setUniversalAdapter(mAdapter);
		setOnItemClickListener(this);
	}

	public abstract void delete(CloudApp backup);

	protected abstract void deleteSelected(ArrayList<CloudApp> backups);

	public abstract void restore(CloudApp backup);

	protected abstract void restoreSelected(ArrayList<CloudApp> backups);

	public abstract boolean isLoggedIn();

	public abstract void logIn();

	private ArrayList<CloudApp> getSelected() {
		ArrayList<CloudApp> selected = new ArrayList<CloudApp>();
		for (CloudApp app : mListItems) {
			// Only visible items count, so a ticked backup hidden by the current filter is left
			// out of bulk actions and of the count.
			if (app.checked) selected.add(app);
		}
		return selected;
	}

	public void sortAndFilter() {
		// The list is refilled in place, keeping the same list object that was handed to the
		// adapter.
		mListItems.clear();
		mListItems.addAll(CloudAppFilter.filter(mFilter, mCloudApps));
		CloudAppSorter.sort(mSortType, mListItems);
		mAdapter.notifyDataSetChanged();
	}

	public void toggleEmptyList() {
		if (mListItems.isEmpty()) {
			showEmptyList(true, R.string.empty_cloud_list);
		} else {
			hideEmptyLayout();
		}
	}

	public void showSupportProgress(boolean show) {
		SherlockActivity activity = getSherlockActivity();
		if (activity != null) activity.setSupportProgressBarIndeterminateVisibility(show);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu sort = menu.addSubMenu(0, MENU_SORT - 1, 0, R.string.m_sort);
		for (CloudAppSorter.SortType type : CloudAppSorter.SortType.values()) {
			// Each submenu's items form one exclusive checkable group. The enum name becomes the
			// label with underscores as spaces, so Name_Asc reads "Name Asc".
			sort.add(1, MENU_SORT + type.ordinal(), 0, type.toString().replace('_', ' ')).setChecked(type == mSortType);
		}
		sort.setGroupCheckable(1, true, true);
		SubMenu filter = menu.addSubMenu(0, MENU_FILTER - 1, 0, R.string.m_filter);
		for (CloudAppFilter.Filter type : CloudAppFilter.Filter.values()) {
			filter.add(2, MENU_FILTER + type.ordinal(), 0, type.toString().replace('_', ' ')).setChecked(type == mFilter);
		}
		filter.setGroupCheckable(2, true, true);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// This reverses the ids built in onCreateOptionsMenu; an id of 102 picks
		// SortType.values()[2]. Any other id returns false and is left to the caller.
		if (id >= MENU_SORT && id < MENU_SORT + CloudAppSorter.SortType.values().length) {
			mSortType = CloudAppSorter.SortType.values()[id - MENU_SORT];
		} else if (id >= MENU_FILTER && id < MENU_FILTER + CloudAppFilter.Filter.values().length) {
			mFilter = CloudAppFilter.Filter.values()[id - MENU_FILTER];
		} else {
			return false;
		}
		// The chosen item is checked here, and because its group is exclusive the previous choice
		// is unchecked.
		item.setChecked(true);
		sortAndFilter();
		toggleEmptyList();
		return true;
	}

	public void onDestroy() {
		// The owning activity calls this from its own onDestroy to end the multi-select mode.
		mMultiSelCloudApps.finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mListItems, the sorted and filtered list the adapter shows, not
		// mCloudApps.
		final CloudApp backup = mListItems.get(position);
		new EasyDialog.Builder(mContext).setTitle(backup.label).setIcon(backup.icon)
				.setMessage(backup.packageName + "\n" + backup.versionName + "\n" + backup.getSizeStr(mContext))
				.setNegativeButton(R.string.db_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						delete(backup);
					}
				}).setPositiveButton(R.string.btn_restore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						restore(backup);
					}
				}).show();
	}

	@Override
	public void onChecked(CloudApp cloudApp, boolean isChecked) {
		int selected = getSelected().size();
		// The bar opens with the first tick and closes when the last tick is removed. The count is
		// refreshed on every tick either way.
		if (selected > 0 && !mMultiSelCloudApps.isShowing()) {
			mMultiSelCloudApps.show();
		} else if (selected == 0 && mMultiSelCloudApps.isShowing()) {
			mMultiSelCloudApps.finish();
		}
		mMultiSelCloudApps.setNumSelectedText(selected);
	}

	@Override
	public void onClick(MultiSelCloudApps.MultiSelectAction action) {
		switch (action) {
			case SelectAll:
			case SelectInverse:
			case SelectNone:
				for (CloudApp app : mListItems) {
					// One expression covers all three actions: SelectAll sets true, SelectNone
					// sets false, and SelectInverse flips each item, so ticked, unticked becomes
					// unticked, ticked.
					app.checked = action == MultiSelCloudApps.MultiSelectAction.SelectAll
							|| (action == MultiSelCloudApps.MultiSelectAction.SelectInverse && !app.checked);
				}
				mAdapter.notifyDataSetChanged();
				mMultiSelCloudApps.setNumSelectedText(getSelected().size());
				break;
			case DeleteCloudApps:
				// The selection is taken before the bar closes, and the subclass decides how the
				// bulk delete or restore runs.
				deleteSelected(getSelected());
				mMultiSelCloudApps.finish();
				break;
			case RestoreCloudApps:
				restoreSelected(getSelected());
				mMultiSelCloudApps.finish();
				break;
		}
	}

}
