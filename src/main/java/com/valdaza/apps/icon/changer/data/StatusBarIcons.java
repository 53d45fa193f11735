/*
 * Shows status-bar icon packs as a list or grid. It starts from a main menu of icon manifests and
 * opens one manifest's items, and it also handles favorites, options-menu actions and first-run
 * warning dialogs. The constructor wires both views to shared click listeners, applies the saved
 * list style and fast-scroll setting, then runs the dialog checks. loadData and loadManifest parse
 * manifests on background threads and hand the results back through mHandler, which is bound to
 * the thread that constructs the object. Both adapters are always given the same items, so
 * switching style keeps the content. Favorites are stored in default SharedPreferences as
 * semicolon-joined "title__name" keys and mirrored in each item's map.
 */
package com.valdaza.apps.icon.changer.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.icon.changer.actions.BatteryIconFilter;
import com.valdaza.apps.icon.changer.actions.IconLongClickActions;
import com.valdaza.apps.icon.changer.actions.ThemePicker;
import com.valdaza.apps.icon.changer.activities.StatusbarIconPrefs;
import com.valdaza.apps.icon.changer.activities.ThemeBackupActivity;
import com.valdaza.apps.icon.changer.activities.ThemeInstallerActivity;
import com.valdaza.apps.icon.changer.adapter.IconGridAdapter;
import com.valdaza.apps.icon.changer.adapter.IconListAdapter;
import com.valdaza.apps.icon.changer.util.Consts;
import com.valdaza.apps.icon.changer.util.ManifestReader;
import com.valdaza.apps.icon.changer.util.PremiumFeatures;
import com.valdaza.apps.root.Rebooter.RebootOption;
import com.valdaza.apps.views.BaseListView;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.valdaza.rebooter.RebootHelper;
import com.jrummyapps.thememanager.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StatusBarIcons extends BaseListView {

    /**
     * Grid column width in dp; the constructor passes it to MainUtil to get the pixel width it
     * gives the GridView.
     */
    private static final int GRID_ITEM_SIZE_IN_DP = 70;

    private static final String TAG = "IconChangerData";

    /**
     * Used both as the preferences key for the saved favorites string and as the per-item map key
     * whose value "true" or "false" marks a favorite.
     */
    private static final String KEY_FAVS = "status_bar_favorites";

    /**
     * Options-menu ids matched in onOptionsItemSelected; MENU_FAVORITES is only added while a
     * manifest's items are shown.
     */
    private static final int MENU_FAVORITES = 4;
    private static final int MENU_PICK_THEME = 5;
    private static final int MENU_REBOOTER = 6;
    private static final int MENU_BACKUPS = 7;
    private static final int MENU_BATTERY_FILTER = 8;
    private static final int MENU_PREFERENCES = 9;
    private static final int MENU_SHOW_LISTVIEW = 2;
    private static final int MENU_SHOW_GRIDVIEW = 3;

    private static final ListStyle DEFAULT_LIST_STYLE = ListStyle.GridView;

    /**
     * Codes dispatched by mHandler; loadData sends MSG_LOAD_LISTVIEW, MSG_LOAD_ICONS_FROM_APKS and
     * MSG_LOAD_FINISHED in that order, so they are handled in that order.
     */
    private static final int MSG_LOAD_LISTVIEW = 0;
    private static final int MSG_LOAD_ICONS_FROM_APKS = 1;
    private static final int MSG_NOTIFY_DATA_SET_CHAGNED = 2;
    private static final int MSG_LOAD_FINISHED = 3;

    /**
     * Set by every constructor call, so getStatusBarIcons returns the most recently built
     * instance.
     */
    private static StatusBarIcons statusBarIcons;

    /**
     * Static thumbnail cache keyed by manifest name; each constructor replaces it with a new empty
     * map, and loadThumbnailsFromAPKs fills it on mHandler's thread.
     */
    public static HashMap<String, Bitmap> thumbnails;

    /**
     * When true, every extracted thumbnail is written to disk whatever the state of the cache
     * directory; nothing in this class changes it.
     */
    private boolean mForceSaveThumbnail = true;

    private OnExitListener mOnExitListener;

    private SharedPreferences mPrefs;

    private IconListAdapter mListAdapter;

    private IconGridAdapter mGridAdapter;

    /**
     * Parsed item lists keyed by manifest URL; loadManifest reuses an entry unless it is null or
     * empty.
     */
    private HashMap<String, List<HashMap<String, String>>> mManifestData;

    /**
     * Main-menu entries, one map per manifest, sorted by name; onBackPressed restores the list
     * from it.
     */
    private List<HashMap<String, String>> mManifests;

    /**
     * Unfiltered items of the current screen; filterFavorites reads from it and
     * clearFavoritesFilter restores it.
     */
    private List<HashMap<String, String>> mListItems;
    
    /**
     * True while the manifest list is shown; it decides what a tap does, whether long clicks are
     * handled and whether the favorites menu item is added.
     */
    private boolean mIsMainMenu = true;

    private boolean mShowBackupsMenuOption = true;

    /**
     * Captured in onCreateOptionsMenu and null until the menu has been built outside the main
     * menu, so every use checks for null.
     */
    private MenuItem mFavorites;

    private boolean mFilterFavorites;

    private String mTitle;

    /**
     * Pending answer of the "never show again" checkbox, written to preferences only when OK is
     * pressed.
     */
    private boolean mShowThemeChooserWarning;

    private boolean mShowOdexWarning;
    
    private OnIconLoadListener mOnIconLoadListener;

    private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false in the main menu leaves the long click unconsumed, so the manifest
            // entries have no long-click options.
            if (mIsMainMenu) {
                return false;
            }

            // Position is resolved through the active adapter, so it refers to the list currently
            // shown, filtered or not.
            HashMap<String, String> info = getItem(position);
            IconLongClickActions actions = new IconLongClickActions(mContext);
            actions.showLongClickOptions(info);

            return true;
        }
    };

    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_DATA_SET_CHAGNED:
                    notifyDataSetChanged();
                    break;
                case MSG_LOAD_LISTVIEW:
                    loadListView();
                    break;
                case MSG_LOAD_ICONS_FROM_APKS:
                    loadThumbnailsFromAPKs();
                    break;
                // After loadData this reports the title that loadData reset to null.
                case MSG_LOAD_FINISHED:
                    if (mOnIconLoadListener != null) {
                        mOnIconLoadListener.OnLoaded(mTitle);
                    }
            }
        }
    };

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In the main menu a tap opens that manifest's items; on an item list it starts the
            // installer or reports the locked feature.
            if (mIsMainMenu) {
                loadManifest(getItem(position));
            } else {
                if (PremiumFeatures.ENABLE_STATUSBAR_ICON_CHANGER) {
                    Intent i = new Intent(mContext, ThemeInstallerActivity.class);
                    // The item map is passed as a Serializable extra under "icon_pack".
                    i.putExtra("icon_pack", getItem(position));
                    mContext.startActivity(i);
                } else if (PremiumFeatures.mOnDisabledFeatureClickedListener != null) {
                    PremiumFeatures.mOnDisabledFeatureClickedListener
                            .onDisabledFeatureClicked(PremiumFeatures.PremiumFeature.StatusBarIconInstaller);
                }
            }
        }

    };

    public StatusBarIcons(Activity activity) {
        // Uses the root view of the activity's content as the parent.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
                .getRootView());
    }

    public StatusBarIcons(Context context, ViewGroup parent) {
        super(context, parent);
        statusBarIcons = this;

        // The maps and adapters must exist before the listeners and list style below are applied,
        // because those steps touch the adapters and preferences.
        mManifestData = new HashMap<String, List<HashMap<String, String>>>();
        thumbnails = new HashMap<String, Bitmap>();
        mManifests = new ArrayList<HashMap<String, String>>();
        mListItems = new ArrayList<HashMap<String, String>>();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mListAdapter = new IconListAdapter(mContext);
        mGridAdapter = new IconGridAdapter(mContext);

        mListView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setOnItemClickListener(mOnItemClickListener);

        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mGridView.setOnItemLongClickListener(mOnItemLongClickListener);

        // The column width is set from the fixed dp size, so the number of columns follows the
        // screen width.
        mGridView.setSelector(R.drawable.sel_normal);

        int columnWidth = (int) MainUtil.convertDpToPixel(
                GRID_ITEM_SIZE_IN_DP, mContext);
        mGridView.setColumnWidth(columnWidth);

        // Fast scroll defaults to on; onRestart reapplies this preference if it has changed since.
        boolean enableFastScroll = mPrefs.getBoolean("ic_enable_fast_scroll", true);
        mGridView.setFastScrollEnabled(enableFastScroll);
        mListView.setFastScrollEnabled(enableFastScroll);

        // A missing style preference falls back to DEFAULT_LIST_STYLE, the grid.
        setListStyle(getListStyleFromPrefs());

        // Runs last, so any warning dialog is shown over views that are already set up.
        checkDialogs();

    }

    /**
     * Shows the odex warning only when isRomDeodexed returns false and the user has not turned the
     * warning off.
     */
    private void checkDeodexedRom() {
        if (!isRomDeodexed()) {
            if (mPrefs.getBoolean("ic_show_odex_warning", true)) {
                // Setting this to false makes the checkbox start checked; pressing OK without
                // unchecking it stores false, so the warning is not shown again.
                mShowOdexWarning = false;

                new EasyDialog.Builder(mContext)
                        .setTitle(R.string.dt_warning)
                        .setMessage(R.string.dm_odex_file_warning)
                        .setCheckBox(R.string.cb_never_show_again,
                                !mShowOdexWarning,
                                new OnCheckedChangeListener() {

                                    @Override
                                    public void onCheckedChanged(
                                            CompoundButton buttonView,
                                            boolean isChecked) {
                                        // Unchecking the box keeps the warning enabled for the
                                        // next launch.
                                        mShowOdexWarning = !isChecked;
                                    }
                                })
                        .setPositiveButton(R.string.db_ok,
                                new OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        Editor editor = mPrefs.edit();
                                        editor.putBoolean("ic_show_odex_warning",
                                                mShowOdexWarning);
                                        editor.commit();
                                    }
                                }).show();
            }
        }
    }

    private void checkDialogs() {
        // Until the terms are accepted, only the terms dialog runs; the odex and theme checks run
        // after acceptance, and the tip is skipped on that run.
        if (!mPrefs.getBoolean("ic_terms_accepted", false)) {
            new EasyDialog.Builder(mContext)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setTitle(R.string.dt_warning)
                    .setMessage(R.string.dm_ic_terms_of_use)
                    .setNegativeButton(R.string.db_decline,
                            new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    // Declining the terms closes the screen, through the exit
                                    // listener if one is set or by finishing the hosting activity.
                                    if (mOnExitListener != null) {
                                        mOnExitListener.OnExit();
                                    } else if (mContext instanceof Activity) {
                                        ((Activity) mContext).finish();
                                    }
                                }
                            })
                    .setPositiveButton(R.string.db_accept,
                            new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    Editor editor = mPrefs.edit();
                                    editor.putBoolean("ic_terms_accepted", true);
                                    editor.commit();
                                    checkDeodexedRom();
                                    checkThemeChooser();
                                }
                            }).show();
        } else {
            // On later launches both checks run directly, and the tip logic below also counts this
            // launch.
            checkDeodexedRom();
            checkThemeChooser();

            // showMetamorphTipOnStart has a side effect: it increments the stored launch counter
            // each time it is called.
            if (showMetamorphTipOnStart()) {
                showMetamorphTip(mContext, new OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        Editor editor = mPrefs.edit();
                        editor.putBoolean("ic_showed_metamorph_tip", true);
                        editor.commit();
                    }
                });
            }
        }
    }

    /**
     * Warns only when a package named com.tmobile.themechooser is installed, using that app's icon
     * and label in the message.
     */
    private void checkThemeChooser() {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pkgInfo;

        try {
            // A missing package throws NameNotFoundException, which the empty catch below turns
            // into "show nothing".
            pkgInfo = pm.getPackageInfo("com.tmobile.themechooser", 0);

            if (pkgInfo == null) {
                return;
            } else if (!mPrefs.getBoolean("ic_show_theme_chooser_warning", true)) {
                return;
            }

            // Starts the pending answer as "don't show again"; the checkbox listener changes it
            // before OK stores it.
            mShowThemeChooserWarning = false;
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            Drawable appIcon = appInfo.loadIcon(pm);
            String appName = appInfo.loadLabel(pm).toString();
            String message = mContext.getString(R.string.dm_theme_chooser_warning, appName);

            new EasyDialog.Builder(mContext)
                    .setTitle(R.string.dt_warning)
                    .setIcon(appIcon)
                    .setMessage(message)
                    .setCheckBox(R.string.cb_never_show_again,
                            !mShowOdexWarning,
                            new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(
                                        CompoundButton buttonView,
                                        boolean isChecked) {
                                    // Unchecking the box keeps this warning enabled.
                                    mShowThemeChooserWarning = !isChecked;
                                }
                            })
                    .setPositiveButton(R.string.db_ok,
                            new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    Editor editor = mPrefs.edit();
                                    editor.putBoolean("ic_show_theme_chooser_warning",
                                            mShowThemeChooserWarning);
                                    editor.commit();
                                }
                            }).show();
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    /**
     * Puts a ".nomedia" file in the workspace root, which tells Android's media scanner to skip
     * that folder, then creates the thumbnail directory; failures of either step are ignored.
     */
    private void createThumbnailDir() {
        File thumbDir = new File(Consts.THUMBNAIL_DIRECTORY);
        File rootDir = new File(Consts.WORKSPACE);
        File noMedia = new File(rootDir, ".nomedia");

        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
            }
        }

        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }
    }

    public static StatusBarIcons getStatusBarIcons() {
        return statusBarIcons;
    }

    /**
     * Returns false if /system/app cannot be listed or if any file there ends in "odex"; for
     * example, "Phone.odex" gives false, while a folder of only ".apk" files gives true.
     */
    public static final boolean isRomDeodexed() {
        File file = new File("/system/app/");

        File[] files = file.listFiles();

        if (files == null) {
            return false;
        }

        for (File f : files) {
            if (f.getName().endsWith("odex")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gives both adapters a new list filled from mManifests rather than mManifests itself, then
     * shows the empty message when there are no manifests.
     */
    private void loadListView() {
        List<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
        listItems.addAll(mManifests);

        mListAdapter.setListItems(listItems);
        mGridAdapter.setListItems(listItems);

        mGridView.setAdapter(mGridAdapter);
        mListView.setAdapter(mListAdapter);

        showEmptyList(listItems.isEmpty(), R.string.tv_no_icons);
    }

    /**
     * Extracts each manifest's icon from its APK on a worker thread. Each bitmap is posted back to
     * mHandler, so the shared thumbnails map and the adapters change only on the handler's thread.
     */
    private void loadThumbnailsFromAPKs() {
        new Thread() {
            public void run() {
                Looper.prepare();
                if (StatusBarIcons.this.mManifests == null
                        || StatusBarIcons.this.mManifests.isEmpty()) {
                    return;
                }

                File thumbDir = new File(Consts.THUMBNAIL_DIRECTORY);
                boolean forceSave = false;

                // Thumbnails are always written when the cache directory is missing or unreadable
                if (!thumbDir.exists() || thumbDir.list() == null) {
                    forceSave = true;
                }

                // Called after forceSave is decided, because creating the directory first would
                // always make exists() true.
                createThumbnailDir();

                for (HashMap<String, String> manifest : StatusBarIcons.this.mManifests) {
                    // Each manifest map must carry "name", "source_dir" and "icon_path"; the name
                    // is both the cache key and the base of the file name.
                    String key = manifest.get("name");
                    String apkFile = manifest.get("source_dir");
                    String drawableName = manifest.get("icon_path");

                    Bitmap bitmap = ThumbnailUtil.getBitmapFromZip(apkFile,
                            drawableName);

                    // Copies into final locals so the posted Runnable can capture this iteration's
                    // key and bitmap.
                    final String thumbKey = key;
                    final Bitmap thumbBitmap = bitmap;
                    StatusBarIcons.this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            StatusBarIcons.thumbnails.put(thumbKey, thumbBitmap);
                            notifyDataSetChanged();
                        }
                    });

                    if (forceSave || StatusBarIcons.this.mForceSaveThumbnail) {
                        // Spaces become underscores, so a manifest named "Wifi Icons" is saved as
                        // "Wifi_Icons.png" in the thumbnail directory.
                        String filename = key.replaceAll(" ", "_") + ".png";
                        String path = new File(Consts.THUMBNAIL_DIRECTORY,
                                filename).getAbsolutePath();
                        ThumbnailUtil.saveBitmapToFile(bitmap, path);
                    }
                }

                // A final refresh half a second after the loop, after the per-icon refreshes
                // posted above.
                StatusBarIcons.this.mHandler.sendEmptyMessageDelayed(
                        MSG_NOTIFY_DATA_SET_CHAGNED, 500);
            }
        }.start();
    }

    /**
     * The tip is shown once before the first theme pick; the picker is then opened from the
     * dismiss listener, so it appears only after the tip closes.
     */
    public static void pickTheme(final Context context) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("ic_showed_metamorph_tip", false)) {
            showMetamorphTip(context, new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Editor editor = prefs.edit();
                    editor.putBoolean("ic_showed_metamorph_tip", true);
                    editor.commit();

                    new ThemePicker(context).pickFromFile();
                }
            });
        } else {
            new ThemePicker(context).pickFromFile();
        }
    }

    /**
     * The listener runs on dismissal, and the positive button dismisses, so pressing it also
     * triggers the listener.
     */
    public static void showMetamorphTip(Context context, OnDismissListener listener) {
        new EasyDialog.Builder(context)
                .setTitle(R.string.dt_did_you_know)
                .setMessage(R.string.dm_metamorph_info)
                .setOnDismissListener(listener)
                .setPositiveButton(R.string.db_cool, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Increments and saves a launch counter on every call, then returns true from the second call
     * on until the tip has been marked as shown. For example, the first launch stores 1 and
     * returns false; the second stores 2 and returns true.
     */
    private boolean showMetamorphTipOnStart() {
        int used = mPrefs.getInt("ic_num_times_used", 0) + 1;
        Editor edit = mPrefs.edit();
        edit.putInt("ic_num_times_used", used);
        edit.commit();

        if (mPrefs.getBoolean("ic_showed_metamorph_tip", false) || used < 2) {
            return false;
        }

        return true;
    }

    private void showRebootOptions() {
        RebootHelper rh = new RebootHelper(mContext);
        // Offers four reboot choices, including restarting only the status bar.
        rh.showOptions(new RebootOption[] {
                RebootOption.Reboot, RebootOption.Hot_Reboot,
                RebootOption.Special_Reboot_Recovery, RebootOption.Restart_Statusbar });
    }

    /**
     * Switches the favorites filter; the menu icon becomes a cancel icon while filtering and a
     * favorite icon otherwise. If there are no favorites, it shows a toast and leaves the filter
     * off.
     */
    private void toggleFavorties() {
        if (mFilterFavorites) {
            clearFavoritesFilter();
            if (mFavorites != null) {
                mFavorites.setIcon(R.drawable.ic_action_favorite_dark);
            }
        } else {
            if (hasFavorites()) {
                filterFavorites();
                if (mFavorites != null) {
                    mFavorites.setIcon(R.drawable.ic_action_cancel_dark);
                }
            } else {
                Toast.makeText(mContext, R.string.tst_no_favorites,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Restores the full unfiltered list of the current screen.
     */
    public void clearFavoritesFilter() {
        mFilterFavorites = false;
        setListItems(mListItems);
    }

    /**
     * Builds the filtered list from mListItems and leaves mListItems untouched, so
     * clearFavoritesFilter can restore it.
     */
    public void filterFavorites() {
        mFilterFavorites = true;
        List<HashMap<String, String>> favs = new ArrayList<HashMap<String, String>>();
        mGridAdapter.getListItems().clear();
        mListAdapter.getListItems().clear();

        for (HashMap<String, String> info : mListItems) {
            String isFav = info.get(KEY_FAVS);
            if (isFav != null && isFav.equals("true")) {
                favs.add(info);
            }
        }

        mGridAdapter.getListItems().clear();
        mListAdapter.getListItems().clear();
        setListItems(favs);
    }

    public List<HashMap<String, String>> getAllListItems() {
        return mListItems;
    }

    /**
     * Splits the saved string on ";", so "Battery__Circle;Signal__Bars" gives two keys.
     */
    public String[] getFavorites() {
        String favs = mPrefs.getString(KEY_FAVS, "");
        return favs.split(";");
    }

    public HashMap<String, String> getItem(int position) {
        // Reads from the adapter that matches the current list style.
        if (mListStyle == ListStyle.ListView) {
            return mListAdapter.getItem(position);
        } else {
            return mGridAdapter.getItem(position);
        }
    }

    public List<HashMap<String, String>> getListItems() {
        if (mListStyle == ListStyle.ListView) {
            return mListAdapter.getListItems();
        } else {
            return mGridAdapter.getListItems();
        }
    }

    public ListStyle getListStyleFromPrefs() {
        String style = mPrefs.getString("ic_list_style", null);

        // The stored value "gridview" selects the grid, any other stored value selects the list,
        // and no stored value gives the grid default.
        return style == null ? DEFAULT_LIST_STYLE
                : style.equals("gridview") ? ListStyle.GridView
                        : ListStyle.ListView;
    }

    /**
     * Checks the unfiltered items, so it still works while the filter is on.
     */
    public boolean hasFavorites() {
        for (HashMap<String, String> info : mListItems) {
            String isFav = info.get(KEY_FAVS);

            if (isFav != null && isFav.equals("true")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reloads the main menu. The worker thread parses and sorts the manifests, and the UI updates
     * then run on mHandler through the three queued messages.
     */
    public void loadData() {
        hideList();
        showProgress();
        new Thread() {
            public void run() {
                Looper.prepare();

                mTitle = null;
                // The result replaces mManifests, so the list that onBackPressed restores is this
                // freshly sorted one.
                mManifests = ManifestReader.parseMainManifest(mContext, true);
                Collections.sort(mManifests, new IconComparator());

                // The contents are copied into the existing mListItems rather than reassigning it.
                mListItems.clear();
                mListItems.addAll(mManifests);

                mHandler.sendEmptyMessage(MSG_LOAD_LISTVIEW);
                mHandler.sendEmptyMessage(MSG_LOAD_ICONS_FROM_APKS);
                mHandler.sendEmptyMessage(MSG_LOAD_FINISHED);
            }
        }.start();
    }

    /**
     * Opens one manifest. mTitle is set before the thread starts because the favorites keys built
     * during loading use it.
     */
    public void loadManifest(final HashMap<String, String> info) {
        final String manifestURL = info.get("manifest");
        mTitle = info.get("name");
        hideList();
        showProgress();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Log.i(TAG, "Loading " + manifestURL);

                List<HashMap<String, String>> listItems = mManifestData
                        .get(manifestURL);

                if (listItems == null || listItems.isEmpty()) {
                    listItems = ManifestReader.parseManifest(manifestURL);
                    // Favorites are marked only on a fresh parse; a cached list keeps the flags
                    // that saveToFavorites and removeFromFavorites wrote into its maps.
                    mManifestData.put(manifestURL, listItems);
                    // Marks the favorites saved before, keyed as saveToFavorites stores them.
                    List<String> favs = Arrays.asList(getFavorites());
                    for (HashMap<String, String> item : listItems) {
                        if (favs.contains(mTitle + "__" + item.get("name"))) {
                            item.put(KEY_FAVS, "true");
                        }
                    }
                }

                final List<HashMap<String, String>> finalList = listItems;
                // Sorting in place also reorders the cached list held in mManifestData.
                Collections.sort(finalList, new IconComparator());

                mListItems.clear();
                mListItems.addAll(finalList);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The main-menu flag is changed on the handler thread, together with the
                        // list swap, so tap handling matches the list on screen.
                        mIsMainMenu = false;
                        setListItems(finalList);
                        hideProgress();
                        showList();
                        if (mOnIconLoadListener != null) {
                            mOnIconLoadListener.OnLoaded(mTitle);
                        }
                    }
                });
            }
        }.start();
    }

    public void notifyDataSetChanged() {
        // Both adapters are refreshed, because both hold the items whichever view is visible.
        mGridAdapter.notifyDataSetChanged();
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Back steps out in order: first the favorites filter, then the item list back to the main
     * menu, and only then the exit listener or the activity.
     */
    public void onBackPressed() {
        if (mFilterFavorites && mFavorites != null) {
            // Goes through the menu handler so the filter toggle also updates the favorites icon.
            onOptionsItemSelected(mFavorites);
        } else if (!mIsMainMenu) {
            List<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
            // Rebuilt from mManifests; mListItems keeps the item list it last held until something
            // resets it.
            listItems.addAll(mManifests);

            setListItems(listItems);

            mIsMainMenu = true;

            mTitle = null;
            
            if (mOnIconLoadListener != null) {
                mOnIconLoadListener.OnLoaded(mTitle);
            }
        } else if (mOnExitListener != null) {
            mOnExitListener.OnExit();
        } else if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }

    /**
     * Builds the menu for the current screen; the favorites item is added first, so
     * menu.getItem(0) returns it.
     */
    public void onCreateOptionsMenu(Menu menu) {

        if (!mIsMainMenu) {
            int favIconRes;
            if (mFilterFavorites) {
                favIconRes = R.drawable.ic_action_cancel_dark;
            } else {
                favIconRes = R.drawable.ic_action_favorite_dark;
            }
            menu.add(Menu.NONE, MENU_FAVORITES, Menu.NONE,
                    mContext.getString(R.string.favorites))
                    .setIcon(favIconRes)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mFavorites = menu.getItem(0);
        }

        menu.add(Menu.NONE, MENU_PICK_THEME, Menu.NONE,
                mContext.getString(R.string.m_pick_theme))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, MENU_REBOOTER, Menu.NONE,
                mContext.getString(R.string.title_rebooter)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The battery filter option appears only when the opened manifest's title is exactly
        // "Battery".
        if (mTitle != null && mTitle.equals("Battery")) {
            menu.add(Menu.NONE, MENU_BATTERY_FILTER, Menu.NONE,
                    mContext.getString(R.string.m_filter)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        }

        // Callers can hide the backups entry through setShowBackupsMenuOption.
        if (mShowBackupsMenuOption) {
            menu.add(Menu.NONE, MENU_BACKUPS, Menu.NONE,
                    mContext.getString(R.string.m_backups)).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        SubMenu listStyles = menu.addSubMenu(mContext
                .getString(R.string.m_list_style));
        listStyles.add(Menu.NONE, MENU_SHOW_LISTVIEW, Menu.NONE,
                mContext.getString(R.string.m_list_style_lv));
        listStyles.add(Menu.NONE, MENU_SHOW_GRIDVIEW, Menu.NONE,
                mContext.getString(R.string.m_list_style_gv));
        // Applies the show-as-action flag to the submenu's own item, not to its children.
        listStyles.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE,
                mContext.getString(R.string.m_preferences)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for ids that are not handled here, so callers can handle them elsewhere.
        switch (item.getItemId()) {
            case MENU_FAVORITES:
                toggleFavorties();
                return true;

            case MENU_REBOOTER:
                showRebootOptions();
                return true;

            case MENU_PICK_THEME:
                pickTheme(mContext);
                return true;

            case MENU_BACKUPS:
                Intent browser = new Intent(mContext, ThemeBackupActivity.class);
                mContext.startActivity(browser);
                return true;
                
            case MENU_BATTERY_FILTER:
                BatteryIconFilter batteryFilter = new BatteryIconFilter(mContext);
                batteryFilter.showFilterDialog(this);
                return true;

            case MENU_PREFERENCES:
                Intent intent = new Intent(mContext, StatusbarIconPrefs.class);
                mContext.startActivity(intent);
                return true;

            case MENU_SHOW_GRIDVIEW:
                // Applies the style first, then saves it, so it survives a restart.
                setListStyle(ListStyle.GridView);
                saveListStyle(ListStyle.GridView);
                return true;

            case MENU_SHOW_LISTVIEW:
                setListStyle(ListStyle.ListView);
                saveListStyle(ListStyle.ListView);
                return true;

            default:
                return false;
        }
    }

    /**
     * Re-extracts thumbnails only in the main menu, then reapplies the fast-scroll preference.
     * Only the grid's state is compared, but both views are set.
     */
    public void onRestart() {
        if (mIsMainMenu) {
            loadThumbnailsFromAPKs();
        }
        boolean fastScroll = mPrefs.getBoolean("ic_enable_fast_scroll", true);

        if (mGridView.isFastScrollEnabled() != fastScroll) {
            mGridView.setFastScrollEnabled(fastScroll);
            mListView.setFastScrollEnabled(fastScroll);
        }
    }

    public void removeFromFavorites(HashMap<String, String> info) {
        // The key uses the current mTitle, the same format loadManifest and saveToFavorites use.
        String key = mTitle + "__" + info.get("name");
        String favorties = mPrefs.getString(KEY_FAVS, "");
        String[] favs = favorties.split(";");
        StringBuilder newFavs = new StringBuilder();

        // Rebuilds the saved string without the key, and each kept entry gets a trailing ";". For
        // example, "Battery__a;Wifi__b" without "Wifi__b" becomes "Battery__a;".
        for (String fav : favs) {
            if (!fav.equals(key)) {
                newFavs.append(fav + ";");
            }
        }

        Editor editor = mPrefs.edit();
        editor.putString(KEY_FAVS, newFavs.toString());
        editor.commit();

        info.put(KEY_FAVS, "false");

        // While filtering, the item also leaves the visible lists, found by map equality.
        if (mFilterFavorites) {
            mGridAdapter.getListItems().remove(info);
            mListAdapter.getListItems().remove(info);
        }
        notifyDataSetChanged();
    }

    public void saveListStyle(ListStyle listStyle) {
        Editor editor = mPrefs.edit();
        // Stored as "listview" or "gridview", the two values getListStyleFromPrefs recognizes.
        editor.putString("ic_list_style",
                listStyle == ListStyle.ListView ? "listview" : "gridview");
        editor.commit();
    }

    /**
     * A key already present returns early, leaving preferences and the item's flag unchanged.
     */
    public void saveToFavorites(HashMap<String, String> info) {
        String key = mTitle + "__" + info.get("name");
        String favorites = mPrefs.getString(KEY_FAVS, "");
        String[] favs = getFavorites();

        for (String fav : favs) {
            if (fav.equals(key)) {
                return;
            }
        }

        // A separator is added only after existing content. For example, "" becomes
        // "Battery__Circle", and then "Battery__Circle;Signal__Bars".
        if (favorites.length() > 0) {
            favorites += ";";
        }
        favorites += key;

        Editor editor = mPrefs.edit();
        editor.putString(KEY_FAVS, favorites);
        editor.commit();

        info.put(KEY_FAVS, "true");
        notifyDataSetChanged();
    }

    /**
     * Copies the given items into both adapters' own lists, so later changes to the passed list do
     * not reach the adapters.
     */
    public void setListItems(List<HashMap<String, String>> listItems) {
        mGridAdapter.getListItems().clear();
        mGridAdapter.getListItems().addAll(listItems);
        mListAdapter.getListItems().clear();
        mListAdapter.getListItems().addAll(listItems);
        notifyDataSetChanged();
    }

    public void setOnExitListener(OnExitListener listener) {
        mOnExitListener = listener;
    }

    public void setOnIconLoadListener(OnIconLoadListener listener) {
        mOnIconLoadListener = listener;
    }

    public void setShowBackupsMenuOption(boolean showBackups) {
        mShowBackupsMenuOption = showBackups;
    }

    /**
     * Lets the host decide what leaving the screen means; without a listener, the activity is
     * finished.
     */
    public static interface OnExitListener {
        abstract void OnExit();
    }

    /**
     * Receives the title of the opened manifest, or null when the main menu is showing.
     */
    public static interface OnIconLoadListener {
        abstract void OnLoaded(String title);
    }

    /**
     * Orders items by their "name" values in String natural order, which is case-sensitive, so
     * every compared map must contain "name".
     */
    private class IconComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> object1,
                HashMap<String, String> object2) {
            return object1.get("name").compareTo(object2.get("name"));
        }
    }
}
