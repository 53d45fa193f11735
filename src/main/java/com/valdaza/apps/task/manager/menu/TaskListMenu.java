/*
 * Builds the task list's options menu and reacts to its items. The menu is built only once tasks
 * are loaded and an inflater exists. onCreateOptionsMenu inflates the menu, caches the items other
 * methods reuse, then syncs every checked state from TaskList's current settings.
 * onOptionsItemSelected passes the chosen item down a chain of handlers, each owning a set of item
 * ids. The handlers change TaskList and save some choices through its task prefs.
 * onCreateOptionsMenu must run before selections arrive, because several handlers read the cached
 * items.
 */
package com.valdaza.apps.task.manager.menu;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SearchViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.activities.TaskManagerPrefs;
import com.valdaza.apps.task.manager.adpater.TaskListAdapterPrefs;
import com.valdaza.apps.task.manager.adpater.TaskListAdapterPrefs.TaskListStyle;
import com.valdaza.apps.task.manager.data.TaskList;
import com.valdaza.apps.task.manager.util.TaskSorter;
import com.valdaza.apps.task.manager.util.TaskSorter.SortType;

/**
 * Holds one TaskList for its whole life; the menu and item fields stay null until
 * onCreateOptionsMenu succeeds.
 */
public class TaskListMenu {

	private TaskList mTaskList;
	/**
	 * Kept so refreshMenu can re-sync checked states later without a new inflation.
	 */
	private Menu mMenu;
	private MenuInflater mMenuInflater;

	/**
	 * These four items are cached from the inflated menu; setShowAllFilter and setShowProcessIcon
	 * return early while their item is still null.
	 */
	private MenuItem mItemSearch;
	private MenuItem mItemShowAll;
	private MenuItem mItemProcessIcon;
	private MenuItem mItemSortAsc;

	/**
	 * Holds either a platform search view from SearchViewCompat or a plain EditText; the expand
	 * and collapse listeners branch on instanceof EditText to tell them apart.
	 */
	private View mSearchView;

	public TaskListMenu(TaskList appList) {
		mTaskList = appList;
		// The inflater is fetched once here; if it is null, isOptionsMenuReady stays false and the
		// menu is never built.
		mMenuInflater = appList.getSupportMenuInflater();
	}

	private boolean createNewFloatingTaskList(MenuItem item) {
		if (item.getItemId() == R.id.menu_floating_task_manager) {
			mTaskList.createNewFloatingTaskList();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the show-all item changes state here: turning it on resets the filters to all,
	 * refilters and saves them. Turning it off just flips the check. The other three ids only open
	 * their filter dialogs.
	 */
	private boolean filter(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_filter_all_processes) {
			item.setChecked(!item.isChecked());
			if (item.isChecked()) {
				mTaskList.setFilters(TaskList.getAllFilters());
				mTaskList.filter();
				// Disabled so the user cannot uncheck it directly; setShowAllFilter enables it
				// again once TaskList no longer shows all tasks.
				item.setEnabled(false);
				mTaskList.getTaskPrefs().saveTaskListFilters(mTaskList.getFilters());
			}
			return true;
		} else if (id == R.id.menu_filter_process_type) {
			mTaskList.showFilterByProcessTypeDialog();
			return true;
		} else if (id == R.id.menu_filter_oom_group) {
			mTaskList.showFilterByOomGroupDialog();
			return true;
		} else if (id == R.id.menu_filter_importance_level) {
			mTaskList.showFilterByImportanceLevelDialog();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * onCreateOptionsMenu returns false without inflating anything unless both conditions hold.
	 */
	private boolean isOptionsMenuReady() {
		 return mTaskList.isTasksLoaded() && mMenuInflater != null;
	}

	private boolean killAll(MenuItem item) {
		if (item.getItemId() == R.id.menu_end_all) {
			mTaskList.killAll();
			return true;
		}
		return false;
	}

	private boolean openPreferences(MenuItem item) {
		if (item.getItemId() == R.id.menu_preferences) {
			mTaskList.getContext().startActivity(
					new Intent(mTaskList.getContext(), TaskManagerPrefs.class));
			return true;
		}
		return false;
	}

	/**
	 * The check state picks the style: checked gives Gradient, unchecked gives Transparent.
	 */
	private boolean setAdapterItemStyle(MenuItem item) {
		if (item.getItemId() == R.id.menu_gradient_items) {
			item.setChecked(!item.isChecked());
			if (item.isChecked())
				mTaskList.setAdapterListItemStyle(
						TaskListAdapterPrefs.TaskItemStyle.Gradient, true);
			else
				mTaskList.setAdapterListItemStyle(
						TaskListAdapterPrefs.TaskItemStyle.Transparent, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null style means the id is not one of the four layout items, so false lets the next
	 * handler try it.
	 */
	private boolean setAdapterListStyle(MenuItem item) {
		TaskListStyle listStyle = null;
		int id = item.getItemId();
		if (id == R.id.menu_simple_list) {
			listStyle = TaskListStyle.Simple_List;
		} else if (id == R.id.menu_detailed_list) {
			listStyle = TaskListStyle.Detailed_List;
		} else if (id == R.id.menu_simple_grid) {
			listStyle = TaskListStyle.Simple_Grid;
		} else if (id == R.id.menu_detailed_grid) {
			listStyle = TaskListStyle.Detailed_Grid;
		}
		if (listStyle != null) {
			mTaskList.setAdapterListStyle(listStyle, true);
			item.setChecked(true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pushes TaskList's current state into the check marks. It runs at creation and again from
	 * refreshMenu, and it reads mItemSortAsc, so the cached items must already be set.
	 */
	private void setMenuItems(Menu menu) {

		menu.findItem(R.id.menu_show_excluded_icon).setChecked(
				mTaskList.getAdapterPrefs().showExcludedIcon);
		menu.findItem(R.id.menu_show_storage_bar).setChecked(
				mTaskList.isStorageBarVisible());
		menu.findItem(R.id.menu_gradient_items).setChecked(
				mTaskList.getAdapterPrefs().taskItemStyle == TaskListAdapterPrefs.TaskItemStyle.Gradient);

		// Each stored rate, from 1 second to 1 minute, checks its matching interval item.
		int refreshInterval = mTaskList.getRefreshInterval();
		// Any interval not in this table leaves every interval item as it was.
		switch (refreshInterval) {
		case 1000:
			menu.findItem(R.id.menu_one_sec).setChecked(true);
			break;
		case 2000:
			menu.findItem(R.id.menu_two_sec).setChecked(true);
			break;
		case 3000:
			menu.findItem(R.id.menu_three_sec).setChecked(true);
			break;
		case 4000:
			menu.findItem(R.id.menu_four_sec).setChecked(true);
			break;
		case 5000:
			menu.findItem(R.id.menu_five_sec).setChecked(true);
			break;
		case 10000:
			menu.findItem(R.id.menu_ten_sec).setChecked(true);
			break;
		case 15000:
			menu.findItem(R.id.menu_fifteen_sec).setChecked(true);
			break;
		case 30000:
			menu.findItem(R.id.menu_thirty_sec).setChecked(true);
			break;
		case 60000:
			menu.findItem(R.id.menu_one_minute).setChecked(true);
			break;
		}

		switch (mTaskList.getAdapterPrefs().taskListStyle) {
		case Simple_List:	menu.findItem(R.id.menu_simple_list).setChecked(true);	break;
		case Detailed_List:	menu.findItem(R.id.menu_detailed_list).setChecked(true);break;
		case Simple_Grid:	menu.findItem(R.id.menu_simple_grid).setChecked(true);	break;
		case Detailed_Grid:	menu.findItem(R.id.menu_detailed_grid).setChecked(true);break;
		}

		// The ascending checkbox shows the direction and the switch below checks the field item.
		// Both PSS and RSS sorts map to the single size item.
		boolean ascending = TaskSorter.isSortTypeAscending(mTaskList.getSortType());
		mItemSortAsc.setChecked(ascending);
		switch (mTaskList.getSortType()) {
		case NAME_ASCENDING:
		case NAME_DESCENDING:					menu.findItem(R.id.menu_sort_name).setChecked(true);			break;
		case RSS_SIZE_ASCENDING:
		case RSS_SIZE_DESCENDING:
		case PSS_SIZE_ASCENDING:
		case PSS_SIZE_DESCENDING:				menu.findItem(R.id.menu_sort_size).setChecked(true);			break;
		case PROCESS_TYPE_ASCENDING:
		case PROCESS_TYPE_DESCENDING:			menu.findItem(R.id.menu_sort_process_type).setChecked(true);	break;
		case IMPORTANCE_LEVEL_ASCENDING:
		case IMPORTANCE_LEVEL_DESCENDING:		menu.findItem(R.id.menu_sort_importance_level).setChecked(true);break;
		case OOM_GROUP_ASCENDING:
		case OOM_GROUP_DESCENDING:				menu.findItem(R.id.menu_sort_oom_group).setChecked(true);		break;
		}

		TaskListAdapterPrefs pref = mTaskList.getAdapterPrefs();
		menu.findItem(R.id.menu_use_colors).setChecked(pref.showColors);

		// These read the cached item fields. setSearchView builds a new search view and listeners
		// on every call, refreshMenu included.
		setShowProcessIcon();
		setShowAllFilter();
		setSearchView();
	}

	/**
	 * Uses -1 as "not a rate item". For example, menu_ten_sec gives 10000 ms, which is set on
	 * TaskList, checked and saved.
	 */
	private boolean setRefreshRate(MenuItem item) {
		int id = item.getItemId();
		int rate = -1;
		if (id == R.id.menu_one_sec) {
			rate = 1000;
		} else if (id == R.id.menu_two_sec) {
			rate = 2000;
		} else if (id == R.id.menu_three_sec) {
			rate = 3000;
		} else if (id == R.id.menu_four_sec) {
			rate = 4000;
		} else if (id == R.id.menu_five_sec) {
			rate = 5000;
		} else if (id == R.id.menu_ten_sec) {
			rate = 10000;
		} else if (id == R.id.menu_fifteen_sec) {
			rate = 15000;
		} else if (id == R.id.menu_thirty_sec) {
			rate = 30000;
		} else if (id == R.id.menu_one_minute) {
			rate = 60000;
		}
		if (rate != -1) {
			mTaskList.setRefreshInterval(rate);
			item.setChecked(true);
			mTaskList.getTaskPrefs().saveRefreshInterval(mTaskList);
			return true;
		} else {
			return false;
		}
	}

	private void setSearchView() {

		// A null result is handled by the EditText fallback below, so either kind of view ends up
		// in mSearchView.
		mSearchView = SearchViewCompat.newSearchView(mTaskList.getContext());
		if (mSearchView != null) {
			SearchViewCompat.setOnQueryTextListener(mSearchView,
					new SearchViewCompat.OnQueryTextListenerCompat() {
						@Override
						public boolean onQueryTextSubmit(String query) {
							// Submitting only clears focus and collapses; the filtering already
							// happened in onQueryTextChange, which queries TaskList on every
							// change.
							mSearchView.clearFocus();
							mItemSearch.collapseActionView();
							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							mTaskList.query(newText);
							return true;
						}
					});
		}

		else {
			// No native SearchView available, fall back to a plain EditText
			mSearchView = new EditText(mTaskList.getContext());
			mSearchView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			EditText searchView = (EditText) mSearchView;
			searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchView.setHint(android.R.string.search_go);
			searchView.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					mTaskList.query(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}

		// Only the EditText fallback gets an explicit focus request and soft keyboard toggle when
		// the search item expands.
		mItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				if (mSearchView instanceof EditText) {
					InputMethodManager imm = (InputMethodManager) 
							mTaskList.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					mSearchView.requestFocus();
					if (imm != null)
						imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				return true;
			}

			// Collapsing clears the query. setText(null) fires the TextWatcher, which queries with
			// the now empty text, while the search-view path queries "" directly.
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (mSearchView instanceof EditText)
					((EditText) mSearchView).setText(null);
				else
					mTaskList.query("");
				return true;
			}
		});

		// Keeps the search item in the action bar at all times and lets it expand into
		// mSearchView.
		mItemSearch.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
			| MenuItem.SHOW_AS_ACTION_ALWAYS);

		mItemSearch.setActionView(mSearchView);
	}

	/**
	 * The ascending item flips its check, then reverses the current sort direction on the same
	 * field, e.g. NAME_ASCENDING becomes NAME_DESCENDING. A field item instead reads the ascending
	 * box. For example, size with the box unchecked gives RSS_SIZE_DESCENDING; the size item
	 * always picks RSS.
	 */
	private boolean setSortType(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_check_ascending) {
			item.setChecked(!item.isChecked());

			SortType newType = null;
			switch (mTaskList.getSortType()) {
			case PSS_SIZE_ASCENDING:		newType = SortType.PSS_SIZE_DESCENDING;			break;
			case PSS_SIZE_DESCENDING:		newType = SortType.PSS_SIZE_ASCENDING;			break;
			case RSS_SIZE_ASCENDING:		newType = SortType.RSS_SIZE_DESCENDING;			break;
			case RSS_SIZE_DESCENDING:		newType = SortType.RSS_SIZE_ASCENDING;			break;
			case IMPORTANCE_LEVEL_ASCENDING:newType = SortType.IMPORTANCE_LEVEL_DESCENDING; break;
			case IMPORTANCE_LEVEL_DESCENDING:newType = SortType.IMPORTANCE_LEVEL_ASCENDING;	break;
			case NAME_ASCENDING:			newType = SortType.NAME_DESCENDING;				break;
			case NAME_DESCENDING:			newType = SortType.NAME_ASCENDING;				break;
			case PROCESS_TYPE_ASCENDING:	newType = SortType.PROCESS_TYPE_DESCENDING;		break;
			case PROCESS_TYPE_DESCENDING:	newType = SortType.PROCESS_TYPE_ASCENDING;		break;
			case OOM_GROUP_ASCENDING:		newType = SortType.OOM_GROUP_DESCENDING;		break;
			case OOM_GROUP_DESCENDING:		newType = SortType.OOM_GROUP_ASCENDING;			break;
			}

			// newType stays null only when the current sort type is none of the twelve listed, and
			// the method then returns false.
			if (newType != null) {
				mTaskList.sort(newType, true);
				return true;
			} else {
				return false;
			}
		}

		else {
			SortType newType = null;
			if (id == R.id.menu_sort_name)
				newType = mItemSortAsc.isChecked() ? SortType.NAME_ASCENDING : SortType.NAME_DESCENDING;
			else if (id == R.id.menu_sort_size)
				newType = mItemSortAsc.isChecked() ? SortType.RSS_SIZE_ASCENDING : SortType.RSS_SIZE_DESCENDING;
			else if (id == R.id.menu_sort_process_type)
				newType = mItemSortAsc.isChecked() ? SortType.PROCESS_TYPE_ASCENDING : SortType.PROCESS_TYPE_DESCENDING;
			else if (id == R.id.menu_sort_importance_level)
				newType = mItemSortAsc.isChecked() ? SortType.IMPORTANCE_LEVEL_ASCENDING : SortType.IMPORTANCE_LEVEL_DESCENDING;
			else if (id == R.id.menu_sort_oom_group)
				newType = mItemSortAsc.isChecked() ? SortType.OOM_GROUP_ASCENDING : SortType.OOM_GROUP_DESCENDING;

			if (newType != null) {
				mTaskList.sort(newType, true);
				item.setChecked(true);
				// Whether the process icon item is enabled depends on the sort field, so it is
				// checked again here. A direction flip keeps the field, which is why the ascending
				// branch does not need this call.
				setShowProcessIcon();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Showing the bar creates it lazily the first time, or otherwise makes it visible and updates
	 * its usage. Hiding uses GONE, so it takes no layout space. The pref key is prefixed with the
	 * list's key, so each list keeps its own setting.
	 */
	private boolean setStorageBar(MenuItem item) {
		if (item.getItemId() == R.id.menu_show_storage_bar) {
			item.setChecked(!item.isChecked());
			if (item.isChecked()) {
				if (mTaskList.getStorageBar() == null) {
					mTaskList.initializeStorageBar(true);
				} else {
					mTaskList.setStorageBarVisibility(View.VISIBLE);
					mTaskList.updateStorageUsage();
				}
			} else {
				mTaskList.setStorageBarVisibility(View.GONE);
			}
			mTaskList.getTaskPrefs().setBoolean(
					mTaskList.getKey() + "__show_memory_storage_bar", item
							.isChecked());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores the flag in both adapter prefs and task prefs, then notifies the adapter so rows
	 * redraw with or without colors.
	 */
	private boolean setUseColors(MenuItem item) {
		if (item.getItemId() == R.id.menu_use_colors) {
			item.setChecked(!item.isChecked());
			mTaskList.getAdapterPrefs().showColors = item.isChecked();
			mTaskList.getTaskPrefs().setBoolean("color_process_type", item.isChecked());
			mTaskList.notifyDataSetChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The items are cached before setMenuItems because it and the methods it calls read them.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!isOptionsMenuReady())
			return false;

		mMenuInflater.inflate(R.menu.task_manager, menu);
		mItemShowAll = menu.findItem(R.id.menu_filter_all_processes);
		mItemProcessIcon = menu.findItem(R.id.menu_show_process_icon);
		mItemSearch = menu.findItem(R.id.menu_search_tasks);
		mItemSortAsc = menu.findItem(R.id.menu_check_ascending);

		// Set only after a successful inflation, so refreshMenu does nothing before then.
		mMenu = menu;

		setMenuItems(menu);

		return true;
	}

	/**
	 * Each handler returns false for ids it does not own, so the chain falls through to the next.
	 * If none match, false leaves the item to the caller.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (setSortType(item))
			return true;

		else if (filter(item))
			return true;

		else if (setAdapterListStyle(item))
			return true;

		else if (setAdapterItemStyle(item))
			return true;

		else if (setShowExcludedIcon(item))
			return true;

		else if (setStorageBar(item))
			return true;

		else if (item.getItemId() == R.id.menu_multi_select) {
			// The multi-select item is the one case handled inline rather than by a helper.
			mTaskList.getMultiSelTasksMode().show();
			return true;
		}

		else if (setRefreshRate(item))
			return true;

		else if (createNewFloatingTaskList(item))
			return true;

		else if (killAll(item))
			return true;

		else if (openPreferences(item))
			return true;

		else if (setUseColors(item))
			return true;

		else
			return false;
	}

	/**
	 * Any exception thrown while re-syncing is caught and ignored. A refresh that fails partway
	 * leaves the menu partly updated, with no error.
	 */
	public void refreshMenu() {
		if (mMenu != null) {
			try {
				setMenuItems(mMenu);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Mirrors filter(): the item is checked and disabled while all tasks show, and unchecked and
	 * enabled otherwise.
	 */
	public void setShowAllFilter() {
		if (mItemShowAll == null)
			return;

		if (mTaskList.isShowingAllTasks()) {
			mItemShowAll.setChecked(true);
			mItemShowAll.setEnabled(false);
		} else {
			mItemShowAll.setChecked(false);
			mItemShowAll.setEnabled(true);
		}
	}

	/**
	 * Covers two ids. The excluded icon and the process icon each flip their check, store it in
	 * adapter prefs and task prefs, and redraw the list.
	 */
	public boolean setShowExcludedIcon(MenuItem item) {
		if (item.getItemId() == R.id.menu_show_excluded_icon) {
			item.setChecked(!item.isChecked());
			mTaskList.getAdapterPrefs().setShowExcludedIcon(item.isChecked());
			mTaskList.getTaskPrefs().setShowExcludedIcon(item.isChecked());
			mTaskList.notifyDataSetChanged();
			return true;
		} else if (item.getItemId() == R.id.menu_show_process_icon) {
			item.setChecked(!item.isChecked());
			mTaskList.getAdapterPrefs().setShowProcessIcon(item.isChecked());
			mTaskList.getTaskPrefs().setShowProcessTypeIcon(item.isChecked());
			mTaskList.notifyDataSetChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the stored check state but enables the item only for name, PSS and RSS sorts. Process
	 * type, importance level and OOM group sorts disable it.
	 */
	public void setShowProcessIcon() {
		if (mItemProcessIcon == null)
			return;

		mItemProcessIcon.setChecked(mTaskList.getAdapterPrefs().showProcessIcon);

		if (mTaskList.getSortType() == TaskSorter.SortType.NAME_ASCENDING
		 || mTaskList.getSortType() == TaskSorter.SortType.NAME_DESCENDING
		 || mTaskList.getSortType() == TaskSorter.SortType.PSS_SIZE_ASCENDING
		 || mTaskList.getSortType() == TaskSorter.SortType.PSS_SIZE_DESCENDING
		 || mTaskList.getSortType() == TaskSorter.SortType.RSS_SIZE_ASCENDING
		 || mTaskList.getSortType() == TaskSorter.SortType.RSS_SIZE_DESCENDING)
			mItemProcessIcon.setEnabled(true);
		else
			mItemProcessIcon.setEnabled(false);
	}

}
