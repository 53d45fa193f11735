/*
 * Reads and writes one app list's display settings in SharedPreferences. Most keys are built from
 * a base key prefix plus a suffix from AppListPrefs, so several lists can keep separate settings
 * in one preference file. Enum settings are stored as their toString() text and read back by
 * scanning values() for a match. When a key is missing or its text matches no constant, a default
 * is returned instead. Package lists are stored as one comma-joined string and split on read.
 * getAdapterPrefs and saveAdapterPrefs move a whole AdapterPrefs bundle at once, and setBaseKey
 * retargets the same instance to another list.
 */
package com.valdaza.apps.app.manager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.apps.app.manager.adapter.AdapterPrefs;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs.AppItemStyle;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs.AppListStyle;
import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.data.AppStorageBar;
import com.valdaza.apps.app.manager.util.AppFilter.FilterType;
import com.valdaza.apps.app.manager.util.AppSorter.AppSortType;
import com.valdaza.apps.linearcolorbar.StorageBar.StorageBarType;
import com.valdaza.apps.util.main.Prefs;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPrefs extends Prefs {

    /**
     * Base key used when none is given: the sort type, for example, is stored under
     * "main_app_list__app_sort_type".
     */
    public static final String DEFAULT_PREF_KEY = "main_app_list";
    public static final String KEY_APP_ITEM_CLICK_ACTION = "app_item_click_action";
    public static final String KEY_APP_ITEM_LONG_CLICK_ACTION = "app_item_long_click_action";

    /**
     * Stored values for the click-action settings. Index i here matches
     * CLICK_ACTION_STRING_IDS[i], so both arrays must keep the same order and length.
     */
    public static final String[] CLICK_ACTIONS = new String[]{
            "app_details_page",
            "app_actions_dialog",
            "launch_the_app",
            "select_the_app"
    };

    public static final int[] CLICK_ACTION_STRING_IDS = new int[]{
            R.string.action_app_details_page,
            R.string.action_dialog,
            R.string.action_launch_app,
            R.string.action_select_the_app
    };

    /**
     * These defaults are entries of CLICK_ACTIONS.
     */
    public static final String PREF_DEFAULT_ITEM_CLICK_ACTION = "app_actions_dialog";
    public static final String PREF_DEFAULT_ITEM_LONG_CLICK_ACTION = "app_details_page";

    /**
     * Prefix joined to every key suffix except group keys. Replacing it through a constructor or
     * setBaseKey switches which list's settings all later calls read and write.
     */
    protected String mBaseKey = DEFAULT_PREF_KEY;

    /**
     * Uses the default SharedPreferences file together with DEFAULT_PREF_KEY.
     */
    public AppPrefs(Context context) {
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public AppPrefs(Context context, String preferenceKey) {
        this(PreferenceManager.getDefaultSharedPreferences(context), preferenceKey);
    }

    public AppPrefs(SharedPreferences sharedPreferences) {
        this(sharedPreferences, DEFAULT_PREF_KEY);
    }

    public AppPrefs(SharedPreferences sharedPreferences, String preferenceKey) {
        super(sharedPreferences);
        mBaseKey = preferenceKey;
    }

    /**
     * Takes both the context and the key from the list, so each list's settings stay apart from
     * the main list's.
     */
    public AppPrefs(AppList appList) {
        this(appList.getContext(), appList.getKey());
    }

    public boolean enableFastScroll() {
        return getBoolean(mBaseKey + AppListPrefs.KEY_ENABLE_FAST_SCROLL, true);
    }

    /**
     * A missing or unrecognised style string leaves the AdapterPrefs default in place, and so does
     * a missing date format. The booleans default to the backup icon off and the process icon, app
     * colours and version on.
     */
    public AdapterPrefs getAdapterPrefs() {
        AdapterPrefs apPrefs = new AdapterPrefs();
        final String saveAppListStyle = getString(mBaseKey + AppListPrefs.KEY_APPLIST_STYLE, null);
        final String saveAppItemStyle = getString(mBaseKey + AppListPrefs.KEY_APPITEM_STYLE, null);
        final String saveAppDateFormat = getString(mBaseKey + AppListPrefs.KEY_DATE_FORMAT, null);
        final boolean showBackupIcon = getBoolean(mBaseKey + AppListPrefs.KEY_SHOW_BACKUP_ICON, false);
        final boolean showProcessIcon = getBoolean(mBaseKey + AppListPrefs.KEY_SHOW_PROCESS_ICON, true);
        final boolean showAppColors = getBoolean(mBaseKey + AppListPrefs.KEY_USE_APP_COLORS, true);
        final boolean showVersion = getBoolean((mBaseKey + AppListPrefs.KEY_SHOW_APP_VERSION), true);
        if (saveAppListStyle != null) {
            for (AppListStyle as : AppListStyle.values()) {
                if (as.toString().equals(saveAppListStyle)) {
                    apPrefs.appListStyle = as;
                    break;
                }
            }
        }
        if (saveAppItemStyle != null) {
            for (AppItemStyle s : AppItemStyle.values()) {
                if (s.toString().equals(saveAppItemStyle)) {
                    apPrefs.appItemStyle = s;
                    break;
                }
            }
        }
        if (saveAppDateFormat != null) {
            apPrefs.dateFormat = saveAppDateFormat;
        }
        apPrefs.showAppColors = showAppColors;
        apPrefs.showBackupIcon = showBackupIcon;
        apPrefs.showProcessIcon = showProcessIcon;
        apPrefs.showAppVersion = showVersion;
        return apPrefs;
    }

    public FilterType getAppFilterType() {
        return getAppFilterType(FilterType.All_Apps);
    }

    /**
     * Returns defaultType both when nothing is stored and when the stored text matches no
     * FilterType constant.
     */
    public FilterType getAppFilterType(FilterType defaultType) {
        final String saveFilterType = getString(mBaseKey + AppListPrefs.KEY_APP_FILTER_TYPE, null);
        if (saveFilterType == null) {
            return defaultType;
        }
        for (FilterType type : FilterType.values()) {
            if (type.toString().equals(saveFilterType)) {
                return type;
            }
        }
        return defaultType;
    }

    /**
     * Keyed by groupKey rather than mBaseKey, so a group is read the same way whatever the current
     * list is. Returns a new ArrayList, which is empty when nothing is stored; "a.b,c.d" yields
     * [a.b, c.d].
     */
    public List<String> getAppGroup(String groupKey) {
        final List<String> pkgs = new ArrayList<String>();
        final String packageNames = getString(groupKey + AppListPrefs.KEY_APP_GROUP, null);
        if (packageNames == null) {
            return pkgs;
        }
        pkgs.addAll(Arrays.asList(packageNames.split(AppListPrefs.PACKAGE_SEPERATOR)));
        return pkgs;
    }

    /**
     * Name_Asc is returned for both a missing value and an unknown stored value.
     */
    public AppSortType getAppSortType() {
        final String saveSortType = getString(mBaseKey + AppListPrefs.KEY_APP_SORT_TYPE, null);
        if (saveSortType == null) {
            return AppSortType.Name_Asc;
        }
        for (AppSortType type : AppSortType.values()) {
            if (type.toString().equals(saveSortType)) {
                return type;
            }
        }
        return AppSortType.Name_Asc;
    }

    /**
     * The WithKey helpers take a bare suffix and prefix it with mBaseKey, so callers can store
     * extra per-list settings without a constant here.
     */
    public boolean getBooleanWithKey(final String key, final boolean defaultValue) {
        return getBoolean(mBaseKey + key, defaultValue);
    }

    /**
     * Same splitting as getAppGroup, but the key is built from the current base key.
     */
    public List<String> getHiddenPackages() {
        final List<String> pkgs = new ArrayList<String>();
        final String packageNames = getString(mBaseKey + AppListPrefs.KEY_HIDDEN_PACKAGES, null);
        if (packageNames == null) {
            return pkgs;
        }
        pkgs.addAll(Arrays.asList(packageNames.split(AppListPrefs.PACKAGE_SEPERATOR)));
        return pkgs;
    }

    public int getIntWithKey(final String key, final int defaultValue) {
        return getInt(mBaseKey + key, defaultValue);
    }

    public String getKey() {
        return mBaseKey;
    }

    public StorageBarType getStorageBarType() {
        // The read default is the Internal_Storage_Bar name itself, so a missing key still matches
        // in the loop. The return after the loop covers stored text that matches no constant.
        final String saveStorageBarType = getString(mBaseKey + AppListPrefs.KEY_STORAGE_BAR_TYPE, StorageBarType.Internal_Storage_Bar.toString());
        for (StorageBarType type : StorageBarType.values()) {
            if (type.toString().equals(saveStorageBarType)) {
                return type;
            }
        }
        return StorageBarType.Internal_Storage_Bar;
    }

    public String getStringWithKey(final String key, final String defaultValue) {
        return getString(mBaseKey + key, defaultValue);
    }

    /**
     * Writes all seven fields that getAdapterPrefs reads, under the same keys, so the next read
     * restores this bundle.
     */
    public void saveAdapterPrefs(AdapterPrefs adPrefs) {
        saveAppListStyle(adPrefs.appListStyle);
        saveAppItemStyle(adPrefs.appItemStyle);
        setBoolean(mBaseKey + AppListPrefs.KEY_SHOW_BACKUP_ICON, adPrefs.showBackupIcon);
        setBoolean(mBaseKey + AppListPrefs.KEY_SHOW_PROCESS_ICON, adPrefs.showProcessIcon);
        setBoolean(mBaseKey + AppListPrefs.KEY_USE_APP_COLORS, adPrefs.showAppColors);
        setString(mBaseKey + AppListPrefs.KEY_DATE_FORMAT, adPrefs.dateFormat);
        setBoolean(mBaseKey + AppListPrefs.KEY_SHOW_APP_VERSION, adPrefs.showAppVersion);
    }

    /**
     * Stores the toString() text, which is exactly what getAdapterPrefs compares against when
     * reading.
     */
    public void saveAppItemStyle(AppItemStyle itemStyle) {
        setString(mBaseKey + AppListPrefs.KEY_APPITEM_STYLE, itemStyle.toString());
    }

    public void saveAppListStyle(AppListStyle listStyle) {
        setString(mBaseKey + AppListPrefs.KEY_APPLIST_STYLE, listStyle.toString());
    }

    public void saveSortType(AppSortType sortType) {
        setString(mBaseKey + AppListPrefs.KEY_APP_SORT_TYPE, sortType.toString());
    }

    public void saveStorageBarType(AppStorageBar storageBar) {
        saveStorageBarType(storageBar.getStorageBarType());
    }

    public void saveStorageBarType(StorageBarType storageBarType) {
        setString(mBaseKey + AppListPrefs.KEY_STORAGE_BAR_TYPE, storageBarType.toString());
    }

    /**
     * Returns this so a retarget can be chained with a call, as in
     * prefs.setBaseKey(k).getAppSortType().
     */
    public AppPrefs setBaseKey(String key) {
        mBaseKey = key;
        return this;
    }

    public void setBooleanWithKey(String key, boolean value) {
        setBoolean(mBaseKey + key, value);
    }

    public void setIntWithKey(String key, int value) {
        setInt(mBaseKey + key, value);
    }

    public void setStringWithKey(String key, String value) {
        setString(mBaseKey + key, value);
    }

    public boolean showStorageBar() {
        return showStorageBar(false);
    }

    public boolean showStorageBar(boolean defaultValue) {
        return getBoolean(mBaseKey + AppListPrefs.KEY_SHOW_STORAGE_BAR, defaultValue);
    }

    /**
     * Reads using defaultValue and then writes the inverse: toggling an unset key whose default is
     * true stores false.
     */
    public void toggleBooleanWithKey(final String key, final boolean defaultValue) {
        setBoolean(mBaseKey + key, !getBoolean(mBaseKey + key, defaultValue));
    }

    /**
     * Suffixes joined directly to a base key, so a full key reads like
     * "main_app_list__show_storage_bar".
     */
    public static final class AppListPrefs {
        public static final String KEY_SAVED_APP_GROUP = "__saved_app_group";
        public static final String KEY_APP_GROUP = "__app_group";
        public static final String KEY_SHOW_STORAGE_BAR = "__show_storage_bar";
        public static final String KEY_STORAGE_BAR_TYPE = "__storage_bar_type";
        public static final String KEY_LIST_DOWNLOADED_APPS_FIRST = "__list_downloaded_apps_first";
        public static final String KEY_SHOW_BACKUP_ICON = "__show_backup_icon";
        public static final String KEY_SHOW_PROCESS_ICON = "__show_process_icon";
        public static final String KEY_USE_APP_COLORS = "__use_app_colors";
        public static final String KEY_ENABLE_FAST_SCROLL = "__enable_fast_scroll";
        public static final String KEY_DATE_FORMAT = "__app_date_format";
        public static final String KEY_SHOW_APP_VERSION = "__show_app_version";
        public static final String KEY_APPLIST_STYLE = "__applist_style";
        public static final String KEY_APPITEM_STYLE = "__appitem_style";
        public static final String KEY_APP_SORT_TYPE = "__app_sort_type";
        public static final String KEY_APP_FILTER_TYPE = "__app_filter_type";
        public static final String KEY_HIDDEN_PACKAGES = "__hidden_packages";
        /**
         * Android package names cannot contain commas, so splitting the joined string on this
         * separator gives back the original names.
         */
        public static final String PACKAGE_SEPERATOR = ",";
    }

    /**
     * Suffixes for a backup list's custom filter settings, joined to a base key in the same way as
     * AppListPrefs.
     */
    public static final class BackupListPrefs {
        public static final String KEY_CUSTOM_FILTER_APP_TYPE = "__custom_filter_app_type";
        public static final String KEY_CUSTOM_FILTER_INSTALL_TYPE = "__custom_filter_install_type";
        public static final String KEY_CUSTOM_FILTER_BACKUP_TYPE = "__custom_filter_backup_type";
    }
}
