/*
 * Shows an installable-theme list with sorting, filtering, search and favorites, on top of
 * BaseListView. loadList reads the themes on a worker thread, marks favorites, builds the
 * developer and download-count filter sets, sorts, and then posts mLoadList back through mHandler,
 * which wires the adapter and sets mDoneLoading. mThemes is the sorted master list, and the
 * adapter's list is a separate filtered view that filter, queryThemes and clearFilters rebuild
 * from it. Filter state lives in fields that dialogs change and filter() combines; favorites and
 * the default tap action persist in default shared preferences. onCreateOptionsMenu builds the
 * menu and onOptionsItemSelected routes each item to the matching dialog or action.
 */
package com.valdaza.apps.theme.chooser.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.view.SubMenu;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.Builder;
import com.valdaza.apps.theme.chooser.adapters.ThemeListAdapter;
import com.valdaza.apps.theme.chooser.types.Theme;
import com.valdaza.apps.theme.chooser.util.MainUtil;
import com.valdaza.apps.theme.chooser.util.ManifestReader;
import com.valdaza.apps.theme.chooser.util.ThemeSorter;
import com.valdaza.apps.theme.chooser.util.ThemeSorter.DownloadCountComparator;
import com.valdaza.apps.theme.chooser.util.ThemeSorter.SortDirection;
import com.valdaza.apps.theme.chooser.util.ThemeSorter.SortType;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.themechooserthemes.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ThemeList extends BaseListView {

	/**
	 * Stores favorite theme names joined by ';'. saveToFavorites writes "A;B", removeFromFavorites
	 * writes "A;B;", and getFavorites splits either form on ';'.
	 */
	private static final String KEY_FAVORITES = "theme_chooser_favorites";

	/**
	 * When true, tapping a theme opens its Google Play link instead of its details screen.
	 */
	public static final String KEY_OPEN_GOOGLE_PLAY_AS_DEFAULT_ACTION = "tc_open_google_play_as_default_action";

	/**
	 * Defaults to true, so the missing-package warning shows until the user saves a false value
	 * from its dialog.
	 */
	public static final String KEY_SHOW_THEME_CHOOSER_WARNING = "tc_show_theme_chooser_warning";

	/**
	 * Menu item ids. Each value is distinct because onOptionsItemSelected tells the items apart
	 * only by id.
	 */
	private static final int MENU_SEARCH = 1;
	private static final int MENU_FAVORITES = 2;
	private static final int MENU_SORT = 3;
	private static final int MENU_SHOW_ALL = 4;
	private static final int MENU_FILTER_DEVS = 5;

	private static final int MENU_FILTER_BY_ROM = 6;
	/**
	 * Shown after the show-all label in filterByRom. filter() matches the chosen entry as a
	 * lower-cased substring of the theme name, so "CM10" keeps a theme named "Foo cm10".
	 */
	private static final String[] ROM_FILTERS = new String[] { "CM7", "CM9",
			"CM10", "AOKP" };

	private static final int MENU_FILTER_PRICE = 7;
	private static final int MENU_FILTER_DOWNLOADS = 8;
	private static final int MENU_THEME_CHOOSER = 9;
	private static final int MENU_PREFERENCES = 10;

	/**
	 * Set only at the end of mLoadList, after the adapter is attached; several public methods
	 * return early until then.
	 */
	private boolean mDoneLoading = false;

	/**
	 * Row index in singleFilterByDeveloper's dialog, where 0 is the all-developers row and 1..n
	 * are developers.
	 */
	private int mSelectedDeveloper;
	/**
	 * Row index into sortOptions in sortThemes, 0 through 4, or -1 when no row matches the current
	 * sort.
	 */
	private int mSelectedSortType;

	/**
	 * Reset to true each time the sort dialog opens; while true, the chosen sort is written to
	 * preferences.
	 */
	private boolean mSaveSortType;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that built this view;
	 * loadList uses it to run mLoadList there.
	 */
	private Handler mHandler;

	/**
	 * Full sorted list of loaded themes. It is never filtered; every filter rebuilds the adapter's
	 * separate list from it.
	 */
	public List<Theme> mThemes;

	public ThemeListAdapter mAdapter;

	/**
	 * Last constructed instance, returned by getThemeList; null until a ThemeList has been built.
	 */
	private static ThemeList themeList;

	private SortType mSortType;

	/**
	 * Developers and download-count strings a theme must match to pass filter(). loadList and
	 * clearFilters fill them with every value; the dialogs narrow them in place.
	 */
	private List<String> mDevelopers, mNumDownloadCategories;

	/**
	 * When true, filter() keeps only themes flagged as favorites.
	 */
	private boolean mIsViewingFavs;

	/**
	 * Both true means price does not filter anything; filter() keeps a theme only if the flag for
	 * its free/paid side is set.
	 */
	private boolean mShowFreeApps = true, mShowPaidApps = true;

	private SharedPreferences mPrefs;

	/**
	 * In-memory copy of KEY_OPEN_GOOGLE_PLAY_AS_DEFAULT_ACTION, read once in the constructor and
	 * updated by showDefaultActionPreference.
	 */
	private boolean mOpenGooglePlayAsDefault;

	/**
	 * Uses the root view of the activity's content area as the parent view group.
	 */
	public ThemeList(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}

	/**
	 * mPrefs is set before it is read for the tap action and the saved sort, and checkThemeChooser
	 * runs last because its dialog reads mPrefs. mRomFilter starts as the show-all label, which
	 * filter() treats as no ROM filter.
	 */
	public ThemeList(Context context, ViewGroup parent) {
		super(context, parent);
		themeList = this;
		mAdapter = new ThemeListAdapter(context);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mOpenGooglePlayAsDefault = mPrefs.getBoolean(
				KEY_OPEN_GOOGLE_PLAY_AS_DEFAULT_ACTION, false);
		mSortType = ThemeSorter.getSavedSortType(mPrefs);
		mRomFilter = mContext.getString(R.string.m_show_all);
		mHandler = new Handler();
		checkThemeChooser();
	}

	/**
	 * Value written to KEY_SHOW_THEME_CHOOSER_WARNING when the warning closes. The
	 * never-show-again box starts checked and this starts false, so closing without touching the
	 * box stores false.
	 */
	private boolean mShowThemeChooserWarning;

	/**
	 * If the theme chooser package is not installed and the warning preference is still true,
	 * shows a dialog. Exit saves the preference and finishes the activity; OK saves it and stays.
	 */
	private void checkThemeChooser() {
		if (!MainUtil.isPackageInstalled(mContext,
				"com.tmobile.themechooser")) {
			Log.i("ThemeList",
					"The Theme Chooser is not installed on this device!");
			if (mPrefs.getBoolean(
					KEY_SHOW_THEME_CHOOSER_WARNING, true)) {
				new EasyDialog.Builder(mContext)
						.setTitle(R.string.dt_warning)
						.setMessage(
								R.string.dm_tc_theme_chooser_not_installed)
						.setCheckBox(R.string.cb_never_show_again, true,
								new OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										// Unchecking never-show-again flips this to true, so the
										// warning appears again on the next launch.
										mShowThemeChooserWarning = !isChecked;
									}
								})
						.setNegativeButton(R.string.db_exit,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										SharedPreferences.Editor editor = mPrefs
												.edit();
										editor.putBoolean(
												KEY_SHOW_THEME_CHOOSER_WARNING,
												mShowThemeChooserWarning);
										editor.commit();
										// finish() is only possible when the view was built with
										// an Activity context; otherwise Exit just closes the
										// dialog.
										if (mContext instanceof Activity) {
											((Activity) mContext).finish();
										}
									}
								})
						.setPositiveButton(R.string.db_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										SharedPreferences.Editor editor = mPrefs
												.edit();
										editor.putBoolean(
												KEY_SHOW_THEME_CHOOSER_WARNING,
												mShowThemeChooserWarning);
										editor.commit();
									}
								}).show();
			}
		}
	}

	/**
	 * Returns each distinct developer once, sorted case-insensitively; for themes by "b", "A", "b"
	 * the result is ["A", "b"].
	 */
	private List<String> getDeveloperList(List<Theme> list) {
		List<String> developers = new ArrayList<String>();
		for (Theme theme : list) {
			if (!developers.contains(theme.getDeveloper()))
				developers.add(theme.getDeveloper());
		}
		Collections.sort(developers, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		return developers;
	}

	/**
	 * Returns each distinct download-count string once, ordered by DownloadCountComparator
	 * descending. These strings are both the dialog labels and the values filter() compares
	 * against.
	 */
	private List<String> getNumDownloadCategories(List<Theme> list) {
		List<String> categories = new ArrayList<String>();
		for (Theme theme : list) {
			if (!categories.contains(theme.getDownloads()))
				categories.add(theme.getDownloads());
		}
		Collections.sort(categories, new DownloadCountComparator(
				SortDirection.DESCENDING));
		return categories;
	}

	/**
	 * Turns a sort-dialog label and a direction into a SortType by comparing against the same
	 * localized strings sortThemes uses for its rows. A label that matches none falls back to
	 * ThemeSorter.DEFAULT_SORT_TYPE.
	 */
	private SortType getSortTypeFromChoice(String type, SortDirection direction) {
		if (type.equals(mContext.getString(R.string.sort_theme_name))) {
			if (direction == SortDirection.ASCENDING)
				return SortType.NAME_ASCENDING;
			else
				return SortType.NAME_DESCENDING;
		} else if (type.equals(mContext.getString(R.string.sort_developer))) {
			if (direction == SortDirection.ASCENDING)
				return SortType.DEVELOPER_ASCENDING;
			else
				return SortType.DEVELOPER_DESCENDING;
		} else if (type.equals(mContext.getString(R.string.sort_price))) {
			if (direction == SortDirection.ASCENDING)
				return SortType.PRICE_ASCENDING;
			else
				return SortType.PRICE_DESCENDING;
		} else if (type.equals(mContext.getString(R.string.sort_rating))) {
			if (direction == SortDirection.ASCENDING)
				return SortType.RATING_ASCENDING;
			else
				return SortType.RATING_DESCENDING;
		} else if (type.equals(mContext.getString(R.string.m_downloads))) {
			if (direction == SortDirection.ASCENDING)
				return SortType.DOWNLOADS_ASCENDING;
			else
				return SortType.DOWNLOADS_DESCENDING;
		} else {
			return ThemeSorter.DEFAULT_SORT_TYPE;
		}
	}

	public static ThemeList getThemeList() {
		return themeList;
	}

	/**
	 * Sorts both the master list and the visible list. mThemes must be sorted too, because
	 * filter() rebuilds the visible list in mThemes order and would otherwise lose the new sort.
	 */
	private void resort() {
		ThemeSorter.sortThemes(mThemes, mSortType);
		ThemeSorter.sortThemes(mAdapter.getListItems(), mSortType);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks a theme as a favorite only on an exact, case-sensitive name match with a stored name;
	 * every other theme is cleared.
	 */
	private void setFavorites(List<Theme> list) {
		String[] favorites = getFavorites();
		for (Theme theme : list) {
			boolean isFav = false;
			for (String favorite : favorites) {
				if (favorite.equals(theme.getName())) {
					isFav = true;
					break;
				}
			}
			theme.setFavorite(isFav);
		}
	}

	/**
	 * Leaving favorites mode always re-filters. Entering it happens only when at least one
	 * non-blank name is stored; otherwise a toast shows and the mode stays off.
	 */
	private void toggleFavorites() {
		if (mIsViewingFavs) {
			mIsViewingFavs = false;
			filter();
		} else {
			if (hasFavorites()) {
				mIsViewingFavs = true;
				filter();
			} else
				Toast.makeText(mContext, R.string.tst_no_favorites,
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns early before loading finishes, since mThemes and the filter lists are set only by
	 * loadList. Every filter is reset to its widest value and the visible list becomes a copy of
	 * mThemes. The sort order and the search text are left as they are.
	 */
	public void clearFilters() {
		if (!mDoneLoading)
			return;

		mIsViewingFavs = false;
		mNumDownloadCategories = getNumDownloadCategories(mThemes);
		mDevelopers = getDeveloperList(mThemes);
		mShowFreeApps = true;
		mShowPaidApps = true;
		mRomFilter = mContext.getString(R.string.m_show_all);
		mAdapter.getListItems().clear();
		mAdapter.getListItems().addAll(mThemes);
		mAdapter.notifyDataSetChanged();
	}

	private String mRomFilter;

	/**
	 * Rebuilds the visible list from mThemes, in its sorted order, keeping only themes that pass
	 * all five checks: developer, price, favorites mode, download category and ROM name. The
	 * search query from queryThemes is not one of these checks.
	 */
	public void filter() {
		if (mAdapter != null && mAdapter.getListItems() != null) {
			mAdapter.getListItems().clear();
			for (Theme theme : mThemes) {
				if (mDevelopers.contains(theme.getDeveloper())) {
					// Only a price equal to "free" in any case counts as free; any other price
					// string, such as "$0.99", counts as paid.
					boolean isFree = theme.getPrice().equalsIgnoreCase("free");
					// && binds before ||, so this reads (free and free shown) or (paid and paid
					// shown).
					if (isFree && mShowFreeApps || !isFree && mShowPaidApps) {
						if (!mIsViewingFavs || theme.isFavorite()) {
							if (mNumDownloadCategories.contains(theme
									.getDownloads())) {
								// The show-all label disables the ROM check; otherwise the ROM
								// string must appear in the lower-cased theme name.
								if (mRomFilter.equals(mContext
										.getString(R.string.m_show_all))
										|| theme.getName()
												.toLowerCase()
												.contains(
														mRomFilter
																.toLowerCase())) {
									mAdapter.getListItems().add(theme);
								}
							}
						}
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Offers every download category from the full list, pre-checking those the current filter
	 * allows. Checkbox changes go only into checks, so Cancel leaves the filter as it was.
	 */
	public void filterByDownloadCount() {
		if (!mDoneLoading)
			return;

		final List<String> categories = getNumDownloadCategories(mThemes);
		int size = categories.size();
		final boolean[] items = new boolean[size];
		// Keyed by category string; the positive button reads it back for each category to rebuild
		// the allowed set.
		final HashMap<Object, Boolean> checks = new HashMap<Object, Boolean>();
		for (int i = 0; i < size; i++) {
			items[i] = mNumDownloadCategories.contains(categories.get(i));
			checks.put(categories.get(i), items[i]);
		}
		new Builder(mContext)
				.setTitle(R.string.m_downloads)
				.setMultiChoiceItems(categories.toArray(new String[0]), items,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								checks.put(categories.get(which), isChecked);
							}
						})
				.setPositiveButton(R.string.m_filter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Changes the shared list in place, so filter() sees the new set
								// right away.
								mNumDownloadCategories.clear();
								for (String name : categories) {
									if (checks.get(name))
										mNumDownloadCategories.add(name);
								}
								filter();
							}
						})
				.setNegativeButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * The checkbox listener writes mShowFreeApps and mShowPaidApps at once, so Cancel only skips
	 * re-filtering; the new flags still take effect the next time filter() runs.
	 */
	public void filterByPrice() {
		if (!mDoneLoading)
			return;

		String[] price = { mContext.getString(R.string.free),
				mContext.getString(R.string.paid) };
		boolean[] items = { mShowFreeApps, mShowPaidApps };
		new Builder(mContext)
				.setTitle(R.string.m_price)
				.setMultiChoiceItems(price, items,
						new OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// Row 0 is the free entry and row 1 is the paid entry, matching
								// the order of price.
								if (which == 0)
									mShowFreeApps = isChecked;
								else
									mShowPaidApps = isChecked;
							}
						})
				.setNegativeButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.m_filter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								filter();
							}
						}).show();
	}

	/**
	 * Lists the show-all label followed by ROM_FILTERS. Picking a row applies it and re-filters at
	 * once; the single button only closes the dialog.
	 */
	public void filterByRom() {
		final List<String> roms = new ArrayList<String>();
		roms.add(mContext.getString(R.string.m_show_all));
		roms.addAll(Arrays.asList(ROM_FILTERS));
		// Stays -1 when mRomFilter matches no row, so no row starts selected.
		int filter = -1;
		for (int i = 0; i < roms.size(); i++) {
			if (mRomFilter.equals(roms.get(i))) {
				filter = i;
				break;
			}
		}
		new Builder(mContext)
				.setTitle(R.string.m_filter_by_rom)
				.setSingleChoiceItems(roms.toArray(new String[0]), filter,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mRomFilter = roms.get(which);
								filter();
							}
						})
				.setPositiveButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Shows only themes flagged as favorites and ignores every other filter field.
	 */
	public void filterFavorites() {
		mAdapter.getListItems().clear();
		for (Theme theme : mThemes) {
			if (theme.isFavorite())
				mAdapter.getListItems().add(theme);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Splits the stored string on ';'. Callers skip or never match blank entries, so the trailing
	 * separator removeFromFavorites leaves behind has no effect.
	 */
	public String[] getFavorites() {
		String favorites = mPrefs.getString(KEY_FAVORITES, "");
		return favorites.split(";");
	}

	/**
	 * True only if some stored entry is non-blank after trimming; blank entries come from an empty
	 * preference or doubled separators.
	 */
	public boolean hasFavorites() {
		String[] favorites = getFavorites();
		for (String favorite : favorites) {
			if (!favorite.trim().equals(""))
				return true;
		}
		return false;
	}

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Uses the adapter's item at the tapped position, so the tap maps to the currently
			// filtered and sorted list.
			final Theme theme = mAdapter.getItem(position);
			if (mOpenGooglePlayAsDefault)
				MainUtil.openGooglePlayLink(mContext, theme);
			else
				MainUtil.showThemeDetails(mContext, theme);
		}
	};

	/**
	 * The long-click listener opens a quick-action view anchored at the pressed row.
	 */
	private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			final Theme theme = mAdapter.getItem(position);
			MainUtil.showQuickAction(mContext, theme, view);
			// Returning true consumes the long click.
			return true;
		}
	};

	/**
	 * Runs through mHandler after loadList's worker thread has filled mThemes and the filter
	 * lists. It hides the progress view, shows the empty message when no themes were loaded, and
	 * attaches the adapter. mDoneLoading is set last, so no guarded method runs against a
	 * half-wired list.
	 */
	private Runnable mLoadList = new Runnable() {
		@Override
		public void run() {
			hideProgress();

			setListStyle(ListStyle.ListView);

			showEmptyList(mThemes.isEmpty(),
					R.string.tv_no_theme_chooser_themes_available);

			// The adapter gets its own copy because filter(), queryThemes and clearFilters clear
			// the adapter's list before rebuilding it; sharing mThemes would wipe the master list.
			List<Theme> list = new ArrayList<Theme>();
			list.addAll(mThemes);

			mAdapter.setListItems(list);
			mListView.setAdapter(mAdapter);
			mListView.setFastScrollEnabled(true);
			mListView.setOnItemClickListener(mOnItemClickListener);
			mListView.setOnItemLongClickListener(mOnItemLongClickListener);

			mDoneLoading = true;
		}
	};

	/**
	 * Shows progress, then on a new thread loads the themes and prepares the favorite flags, the
	 * filter sets and the sort, so the list is attached already sorted and with every filter open.
	 */
	public void loadList() {
		hideList();
		showProgress();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mThemes = ManifestReader.getThemeList();
				setFavorites(mThemes);
				mDevelopers = getDeveloperList(mThemes);
				mNumDownloadCategories = getNumDownloadCategories(mThemes);
				ThemeSorter.sortThemes(mThemes, mSortType);
				// Hands the remaining UI work to the thread that owns mHandler.
				mHandler.post(mLoadList);
			}
		}.start();
	}

	/**
	 * Multi-select version of the developer filter: every developer from the full list,
	 * pre-checked when the current filter allows it. The allowed set is replaced only when the
	 * Filter button is pressed.
	 */
	public void multiFilterByDeveloper() {
		if (!mDoneLoading)
			return;

		final List<String> developers = getDeveloperList(mThemes);
		int size = developers.size();
		final boolean[] items = new boolean[size];
		final HashMap<Object, Boolean> checks = new HashMap<Object, Boolean>();
		for (int i = 0; i < size; i++) {
			items[i] = mDevelopers.contains(developers.get(i));
			checks.put(developers.get(i), items[i]);
		}
		new Builder(mContext)
				.setTitle(R.string.m_developers)
				.setMultiChoiceItems(developers.toArray(new String[0]), items,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								checks.put(developers.get(which), isChecked);
							}
						})
				.setPositiveButton(R.string.m_filter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mDevelopers.clear();
								for (String name : developers) {
									if (checks.get(name))
										mDevelopers.add(name);
								}
								filter();
							}
						})
				.setNegativeButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Adds Sort, a Filter submenu, a collapsible search field, a theme chooser shortcut when that
	 * package is installed, and Preferences. Each item's id is what onOptionsItemSelected switches
	 * on.
	 */
	public void onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SORT, 0, mContext.getString(R.string.m_sort))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		SubMenu filter = menu.addSubMenu(mContext.getString(R.string.m_filter));
		filter.add(0, MENU_SHOW_ALL, 0, mContext.getString(R.string.m_show_all));
		filter.add(0, MENU_FILTER_DEVS, 0,
				mContext.getString(R.string.m_developers));
		filter.add(0, MENU_FILTER_BY_ROM, 0,
				mContext.getString(R.string.m_filter_by_rom));
		filter.add(0, MENU_FILTER_PRICE, 0,
				mContext.getString(R.string.m_price));
		filter.add(0, MENU_FILTER_DOWNLOADS, 0,
				mContext.getString(R.string.m_downloads));
		filter.add(0, MENU_FAVORITES, 0, mContext.getString(R.string.favorites));
		// getItem() is the submenu's own item in the action bar, so the Filter entry is always
		// shown with its text.
		filter.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		final MenuItem search = menu.add(0, MENU_SEARCH, 0, mContext.getString(R.string.tb_search));
		search.setIcon(R.drawable.ic_action_search_dark)
				.setActionView(R.layout.collapsible_edittext)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// The collapsible_edittext layout's root is cast to EditText, and each text change reaches
		// mSearchListener.
		final EditText searchText = (EditText) search.getActionView();
		searchText.addTextChangedListener(mSearchListener);

		// Expanding the search field focuses it and forces the soft keyboard up. Collapsing clears
		// the text, which runs queryThemes with an empty query; every name contains the empty
		// string, so the full list comes back.
		search.setOnActionExpandListener(new OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchText.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(
						InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchText.setText("");
				return true;
			}
		});
		
		// The launcher item is added only when package info is found for the theme chooser, using
		// that app's own icon.
		PackageInfo packageInfo = MainUtil.getPackageInfo(mContext, "com.tmobile.themechooser");
		if (packageInfo != null) {
			Drawable icon = packageInfo.applicationInfo.loadIcon(mContext.getPackageManager());
			menu.add(0, MENU_THEME_CHOOSER, 0, mContext.getString(R.string.m_theme_chooser))
					.setIcon(icon)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		menu.add(0, MENU_PREFERENCES, 0, mContext.getString(R.string.m_preferences))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	/**
	 * Each change to the search text re-runs queryThemes once loading has finished; before that,
	 * typing is ignored.
	 */
	private TextWatcher mSearchListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!mDoneLoading)
				return;
			queryThemes(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Returns true for every id added in onCreateOptionsMenu and false for any other id, so
	 * unknown items fall through to the caller. The developers entry opens the single-choice
	 * dialog.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SORT:
			sortThemes();
			return true;

		case MENU_SHOW_ALL:
			clearFilters();
			return true;

		case MENU_FAVORITES:
			toggleFavorites();
			return true;

		case MENU_FILTER_DEVS:
			singleFilterByDeveloper();
			return true;

		case MENU_FILTER_BY_ROM:
			filterByRom();
			return true;

		case MENU_FILTER_PRICE:
			filterByPrice();
			return true;

		case MENU_FILTER_DOWNLOADS:
			filterByDownloadCount();
			return true;
			
		case MENU_THEME_CHOOSER:
			MainUtil.startThemeChooser(mContext);
			return true;

		case MENU_PREFERENCES:
			showDefaultActionPreference();
			return true;

		default:
			return false;
		}
	}

	/**
	 * Replaces the visible list with every theme in mThemes whose name contains the query,
	 * ignoring case; "dark" matches "Blue Dark". The filters filter() applies are not used here,
	 * so a search shows results from the whole list.
	 */
	public void queryThemes(String queryStr) {
		mAdapter.getListItems().clear();
		queryStr = queryStr.toLowerCase();
		for (Theme theme : mThemes) {
			if (theme.getName().toLowerCase().contains(queryStr))
				mAdapter.getListItems().add(theme);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the stored string without any entry equal to the name, writing ';' after each kept
	 * entry; "A;B;C" minus B becomes "A;C;".
	 */
	public void removeFromFavorites(Theme theme) {
		String name = theme.getName();
		SharedPreferences settings = mPrefs;
		String favoritesString = settings.getString(KEY_FAVORITES, "");
		String[] favorites = favoritesString.split(";");
		StringBuilder sb = new StringBuilder();
		for (String favorite : favorites) {
			if (!favorite.equals(name))
				sb.append(favorite + ";");
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_FAVORITES, sb.toString());
		editor.commit();

		theme.setFavorite(false);
		// Flags are cleared by name in both lists, since a theme with the same name may be a
		// different Theme object in each.
		for (Theme t : mThemes) {
			if (theme.getName().equals(t.getName()))
				t.setFavorite(false);
		}
		for (Theme t : mAdapter.getListItems()) {
			if (theme.getName().equals(t.getName()))
				t.setFavorite(false);
		}

		// In favorites mode, re-filtering drops the theme that was just removed from the visible
		// list.
		if (mIsViewingFavs)
			filter();

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing if the name is already stored. Otherwise it appends the name, adding ';' only
	 * when the string is non-empty, so "" becomes "D" and "D" becomes "D;E".
	 */
	public void saveToFavorites(Theme theme) {
		String name = theme.getName();
		SharedPreferences settings = mPrefs;
		String favorites = settings.getString(KEY_FAVORITES, "");
		String[] favoritesArray = getFavorites();
		for (String favorite : favoritesArray) {
			if (favorite.equals(name))
				return;
		}
		if (favorites.length() > 0)
			favorites += ";";
		favorites += name;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_FAVORITES, favorites);
		editor.commit();

		theme.setFavorite(true);
		// Sets the flag by name in both the master and visible lists, as removeFromFavorites does.
		// The visible list is not re-filtered.
		for (Theme t : mThemes) {
			if (theme.getName().equals(t.getName()))
				t.setFavorite(true);
		}
		for (Theme t : mAdapter.getListItems()) {
			if (theme.getName().equals(t.getName()))
				t.setFavorite(true);
		}
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Row 0 is theme details and row 1 is Google Play. A pick updates the field and the preference
	 * at once; the button only closes the dialog.
	 */
	public void showDefaultActionPreference() {
		String[] options = new String[] {
				mContext.getString(R.string.db_theme_details),
				mContext.getString(R.string.q_google_play) };
		int choice = mOpenGooglePlayAsDefault ? 1 : 0;
		new Builder(mContext)
				.setTitle(R.string.m_preferences)
				.setMessage(R.string.dm_tc_prefs)
				.setSingleChoiceItems(options, choice,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (which == 0)
									mOpenGooglePlayAsDefault = false;
								else
									mOpenGooglePlayAsDefault = true;
								SharedPreferences.Editor editor = mPrefs.edit();
								editor.putBoolean(
										KEY_OPEN_GOOGLE_PLAY_AS_DEFAULT_ACTION,
										mOpenGooglePlayAsDefault);
								editor.commit();
							}
						})
				.setPositiveButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Single-choice developer filter with an all-developers row at index 0. The chosen row is held
	 * in mSelectedDeveloper and applied only on the Filter button.
	 */
	public void singleFilterByDeveloper() {
		if (!mDoneLoading)
			return;

		final List<String> developers = new ArrayList<String>();
		developers.add(mContext.getString(R.string.all_developers));
		developers.addAll(getDeveloperList(mThemes));
		mSelectedDeveloper = 0;
		// A developer is preselected only when the filter allows exactly one; with [All, A, B] and
		// mDevelopers [B], row 2 starts selected. Otherwise row 0 is preselected.
		if (mDevelopers.size() == 1) {
			String dev = mDevelopers.get(0);
			for (int i = 0; i < developers.size(); i++) {
				if (developers.get(i).equals(dev))
					mSelectedDeveloper = i;
			}
		}
		new Builder(mContext)
				.setTitle(R.string.m_developers)
				.setSingleChoiceItems(developers.toArray(new String[0]),
						mSelectedDeveloper, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mSelectedDeveloper = which;
							}
						})
				.setPositiveButton(R.string.m_filter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mDevelopers.clear();
								// Row 0 refills the set with every developer from the full list;
								// any other row leaves that one developer alone.
								if (mSelectedDeveloper == 0)
									mDevelopers.addAll(getDeveloperList(mThemes));
								else
									mDevelopers.add(developers
											.get(mSelectedDeveloper));
								filter();
							}
						})
				.setNegativeButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Preselects the row for the current sort, lets the user pick a row, then applies it
	 * descending or ascending depending on which button is pressed. When the save box is checked,
	 * the new sort is saved before re-sorting.
	 */
	public void sortThemes() {
		final String[] sortOptions = new String[] {
				mContext.getString(R.string.sort_theme_name),
				mContext.getString(R.string.sort_developer),
				mContext.getString(R.string.sort_price),
				mContext.getString(R.string.sort_rating),
				mContext.getString(R.string.m_downloads) };
		mSaveSortType = true;
		mSelectedSortType = -1;
		// Each row stands for two SortType constants, one per direction, so both map to the same
		// index.
		switch (mSortType) {
		case NAME_ASCENDING:
		case NAME_DESCENDING:
			mSelectedSortType = 0;
			break;
		case DEVELOPER_ASCENDING:
		case DEVELOPER_DESCENDING:
			mSelectedSortType = 1;
			break;
		case PRICE_ASCENDING:
		case PRICE_DESCENDING:
			mSelectedSortType = 2;
			break;
		case RATING_ASCENDING:
		case RATING_DESCENDING:
			mSelectedSortType = 3;
			break;
		case DOWNLOADS_ASCENDING:
		case DOWNLOADS_DESCENDING:
			mSelectedSortType = 4;
			break;
		}
		new Builder(mContext)
				.setCanceledOnTouchOutside(true)
				.setCancelable(true)
				.setTitle(R.string.dt_sort_themes)
				.setSingleChoiceItems(sortOptions, mSelectedSortType,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mSelectedSortType = which;
							}
						})
				.setCheckBox(R.string.cb_save_sort_type, mSaveSortType,
						new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								mSaveSortType = isChecked;
							}
						})
				.setNegativeButton(R.string.descending,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Converts the chosen row's label back into a SortType; the label
								// and direction together pick the constant.
								mSortType = getSortTypeFromChoice(
										sortOptions[mSelectedSortType],
										SortDirection.DESCENDING);
								if (mSaveSortType)
									ThemeSorter.saveSortType(mPrefs, mSortType);
								resort();
							}
						})
				.setPositiveButton(R.string.ascending,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mSortType = getSortTypeFromChoice(
										sortOptions[mSelectedSortType],
										SortDirection.ASCENDING);
								if (mSaveSortType)
									ThemeSorter.saveSortType(mPrefs, mSortType);
								resort();
							}
						}).show();
	}
}
