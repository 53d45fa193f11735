/*
 * Builds a grid screen of boot logos for one supported device, loaded from a manifest, with
 * search, a favorites filter, install from storage, backup, restore and reboot menu actions. The
 * constructor records the instance in a static field, reads preferences and the device, sets up
 * the grid and the logo directory, and then either asks the user to pick a device or starts
 * loading. Loading runs on a worker thread that replaces mBootLogos and posts mLoadList to the
 * handler, which copies that list into the adapter. Search, the favorites filter and clearFilter
 * each rebuild the adapter's own item list from mBootLogos and then notify it. Favorites are kept
 * as one semicolon-joined string of titles in the default shared preferences.
 */
package com.valdaza.boot.logos.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.views.BaseListView;
import com.valdaza.boot.logos.activities.BootLogoInstallerActivity;
import com.valdaza.boot.logos.adapter.IconGridAdapter;
import com.valdaza.boot.logos.util.BootLogoManifestReader;
import com.valdaza.boot.logos.util.BootLogoUtils;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.rebooter.RebootHelper;
import com.jrummyapps.bootlogochanger.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BootLogos extends BaseListView {

    /**
     * Preference key for the favorites string, for example "Logo A;Logo B", which getFavorites
     * splits on ';'.
     */
    public static final String KEY_FAVS = "bl_favs";

    /**
     * Reboot choices handed to RebootHelper.showOptions when the rebooter menu item is selected.
     */
    public static final Rebooter.RebootOption[] REBOOT_OPTIONS = new Rebooter.RebootOption[] {
            Rebooter.RebootOption.Reboot,
            Rebooter.RebootOption.Hot_Reboot,
            Rebooter.RebootOption.Special_Reboot_Recovery};

    // menu items
    private static final int MENU_FAVORITES = 1;
    private static final int MENU_SEARCH = 2;
    private static final int MENU_BACKUP = 3;
    private static final int MENU_RESTORE = 4;
    private static final int MENU_INSTALL_FROM_SD = 5;
    private static final int MENU_REBOOTER = 6;

    /**
     * Set in initializeVariables, so getBootLogos returns the most recently constructed instance,
     * or null before any has been built.
     */
    private static BootLogos bootLogos;

    /**
     * Null until onCreateOptionsMenu runs, which is why toggleFavorites checks it before swapping
     * the icon.
     */
    private MenuItem mFavorites;
    /**
     * Kept as a field so the listeners built in pickAndInstall can dismiss the dialog that they
     * belong to.
     */
    private Dialog mFilePickerDialog;
    private SharedPreferences mPrefs;
    private OnExitListener mOnExitListener;

    public IconGridAdapter mAdapter;

    /**
     * Full, unfiltered list that every filter reads from; the loader thread replaces it as a
     * whole, and it is never cleared.
     */
    private List<HashMap<String, String>> mBootLogos;
    private BootLogoUtils.SupportedDevice mDevice;
    /**
     * Created on the thread that runs the constructor, so mLoadList, posted from the worker
     * thread, runs on that thread.
     */
    private Handler mHandler;

    /**
     * True only while the adapter shows favorites; it decides what back does and which favorites
     * icon the menu shows.
     */
    private boolean mIsViewingFavorites;

    private Runnable mLoadList = new Runnable() {
        @Override
        public void run() {
            // The adapter gets a copy because the filters clear its list in place; if both shared
            // one list, clearFilter's clear() would empty mBootLogos before addAll could refill
            // from it.
            List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
            items.addAll(mBootLogos);
            mAdapter.setListItems(items);
            mGridView.setAdapter(mAdapter);
            hideProgress();
            setListStyle(ListStyle.GridView);
            // Shows the empty-list message when the manifest yields no logos.
            showEmptyList(items.isEmpty(), R.string.tv_no_boot_logos);
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's current, possibly filtered, list rather than
            // mBootLogos.
            HashMap<String, String> item = mAdapter.getItem(position);
            Intent installer = new Intent(mContext, BootLogoInstallerActivity.class);
            // The whole item map travels as one extra; HashMap is Serializable, so putExtra takes
            // it as is.
            installer.putExtra("boot_logo", item);
            mContext.startActivity(installer);
        }
    };

    private TextWatcher mSearchListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Refilters on every change; collapsing the search view sets the text to "", and
            // contains("") is true for every title, so the full list comes back.
            filterBootLogos(s.toString());
        }
    };

    public BootLogos(Activity activity) {
        // Uses the root view of the activity's content as the container.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    public BootLogos(Context context, ViewGroup container) {
        super(context, container);
        // Runs first because loadLogos and the dialog callbacks rely on mPrefs, mDevice, mAdapter
        // and mHandler being set.
        initializeVariables();
        setGridViewParams();
        createDirectories();
        loadLogos();
    }

    /**
     * Need to confirm the device. Generally speaking this should only be
     * needed occasionally. Display to the user a list of devices to
     * select from and after the user has confirmed the device then begin
     * loading the boot logo manifest from the web.
     */
    private void confirmDevice() {
        // The dialog lists every enum value in declaration order, so the clicked index maps
        // straight back into devices; for example which = 2 picks devices[2].
        final BootLogoUtils.SupportedDevice[] devices = BootLogoUtils.SupportedDevice.values();
        String[] deviceNames = new String[devices.length];
        for (int i = 0; i < deviceNames.length; i++) deviceNames[i] = devices[i].getName();
        new EasyDialog.Builder(mContext)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setIcon(R.drawable.ic_launcher_boot_logo_changer)
                .setTitle(R.string.dt_confirm_device)
                .setMessage(R.string.dm_confirm_device)
                .setSingleChoiceItems(deviceNames, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mDevice = devices[which];
                        SharedPreferences.Editor editor = mPrefs.edit();
                        // Saves the chosen device's build-device string, then loads that device's
                        // logos at once.
                        editor.putString("boot_logo_confirmed_device",
                                mDevice.getBuildDevice());
                        editor.commit();
                        loadBootLogos();
                    }
                })
                .setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exit();
                    }
                })
                .show();
    }

    private void createDirectories() {
        File bootLogoDirectory = new File(BootLogoUtils.BOOT_LOGO_DIRECTORY);
        // The directory and its .nomedia file are created only when the directory is missing; an
        // existing directory without .nomedia is left as it is.
        if (!bootLogoDirectory.exists()) {
            bootLogoDirectory.mkdirs();
            try {
                new File(bootLogoDirectory, ".nomedia").createNewFile();
            } catch (IOException e) {
                // A failure to create .nomedia is printed and ignored, and construction goes on.
                e.printStackTrace();
            }
        }
    }

    public static BootLogos getBootLogos() {
        return bootLogos;
    }

    private void initializeVariables() {
        bootLogos = this;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Null when the device is not recognised, which sends loadLogos to confirmDevice.
        mDevice = BootLogoUtils.getSupportedDevice(mContext);
        mBootLogos = new ArrayList<HashMap<String, String>>();
        mAdapter = new IconGridAdapter(mContext);
        mHandler = new Handler();
    }

    private void loadBootLogos() {
        if (mDevice == null) {
            // Without a device there is no manifest URL to read, so the screen exits instead.
            exit();
            return;
        }
        hideList();
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // Gives the worker thread its own Looper before it reads the manifest.
                Looper.prepare();
                // Assigned on the worker thread; mLoadList reads it only after the post below, on
                // the handler's thread.
                mBootLogos =
                    BootLogoManifestReader.getBootLogos(BootLogoUtils.getManifestURL(mDevice));
                mHandler.post(mLoadList);
            }
        }.start();
    }

    /**
     * Starts the task that loads the boot logos. If the device has not been
     * correctly identified, a dialog will prompt the user to select the device.
     * Once the device has been confirmed the boot logos are loaded.
     */
    private void loadLogos() {
        // Loads straight away when a device is known; otherwise the device dialog loads the logos
        // after the user picks one.
        if (mDevice == null) confirmDevice();
        else loadBootLogos();
    }

    /**
     * Parameter for the gridview. Set the selection highlight, column width,
     * fast scrolling, spacing, and click listener.
     */
    private void setGridViewParams() {
        mGridView.setSelector(R.drawable.list_selector_holo_dark);
        // Columns are 110 dp wide, converted to pixels for the current screen density.
        mGridView.setColumnWidth(convertDpToPx(110));
        mGridView.setFastScrollEnabled(true);
        mGridView.setHorizontalSpacing(0);
        mGridView.setVerticalSpacing(0);
        mGridView.setOnItemClickListener(mOnItemClickListener);
    }

    private void toggleFavorites() {
        if (mIsViewingFavorites) {
            clearFilter();
            if (mFavorites != null) mFavorites.setIcon(R.drawable.ic_action_favorite_dark);
        } else {
            // With no stored favorites the view stays unchanged, the flag stays false, and only a
            // toast is shown.
            if (hasFavorites()) {
                filterFavorites();
                if (mFavorites != null) mFavorites.setIcon(R.drawable.ic_action_cancel_dark);
            } else {
                Toast.makeText(mContext, R.string.tst_no_favorites, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void clearFilter() {
        mIsViewingFavorites = false;
        // Refills the adapter's own list in place from the full list and turns off favorites mode.
        mAdapter.getListItems().clear();
        mAdapter.getListItems().addAll(mBootLogos);
        mAdapter.notifyDataSetChanged();
    }

    public void exit() {
        // A registered listener takes precedence; without one, an Activity context is finished,
        // and any other context does nothing.
        if (mOnExitListener != null) {
            mOnExitListener.onExit();
        } else if (mContext instanceof Activity){
            ((Activity) mContext).finish();
        }
    }

    public void filterBootLogos(String search) {
        // empty list and add back all matching search
        mAdapter.getListItems().clear();
        // The match is a case-insensitive substring check, so "nex" matches "Nexus Logo"; it
        // searches all logos and leaves mIsViewingFavorites unchanged.
        search = search.toLowerCase();
        for (HashMap<String, String> logo : mBootLogos) {
            if (logo.get("title").toLowerCase().contains(search))
                mAdapter.getListItems().add(logo);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void filterFavorites() {
        mIsViewingFavorites = true;
        mAdapter.getListItems().clear();
        for (HashMap<String, String> logo : mBootLogos) {
            // isFavorite compares each logo's title exactly against the stored names.
            if (isFavorite(logo)) mAdapter.getListItems().add(logo);
        }
        mAdapter.notifyDataSetChanged();
    }

    public String getDeviceName() {
        if (mDevice != null) return mDevice.getName();
        return null;
    }

    /**
     * Retrieves the current favorite boot logos for the user.
     *
     * @return String[] of favorites. Returns an array with a single blank
     *         element if there are no favorites
     */
    public String[] getFavorites() {
        // For example "A;B" gives {"A","B"}, "" gives {""}, and a trailing ';' gives no extra
        // element because split drops trailing empty strings.
        return mPrefs.getString(BootLogos.KEY_FAVS, "").split(";");
    }

    /**
     * Checks if there are any favorite boot logos saved. Returns false if every
     * saved entry is blank.
     *
     * @return whether or not favorites exist
     */
    public boolean hasFavorites() {
        String[] favorites = getFavorites();
        for (String favorite : favorites) {
            // Blank elements, such as the one produced by an empty string or a leading ';', do not
            // count as favorites.
            if (!favorite.trim().equals("")) return true;
        }
        return false;
    }

    public void installFromSD() {
        // Defaults to true, so the warning appears until the user ticks the never-show-again box.
        if (mPrefs.getBoolean("show_boot_logo_installer_warning", true)) {
            new EasyDialog.Builder(mContext)
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(true)
                    .setTitle(R.string.dt_warning)
                    .setMessage(R.string.dm_install_from_sdcard)
                    .setCheckBox(R.string.cb_never_show_again, false, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            SharedPreferences.Editor editor = mPrefs.edit();
                            // Stores the inverse of the box and saves it at once, so the setting
                            // sticks even if the user then presses cancel.
                            editor.putBoolean("show_boot_logo_installer_warning", !isChecked);
                            editor.commit();
                        }
                    })
                    .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            pickAndInstall();
                        }
                    })
                    .show();
        } else {
            // the warning will not be shown again
            pickAndInstall();
        }
    }

    /**
     * Check if the given boot logo is in the user's favorites.
     *
     * @param bootLogoItem HashMap boot logo item to check
     *
     * @return true or false whether it is a favorite
     */
    public boolean isFavorite(HashMap<String, String> bootLogoItem) {
        String[] favorites = getFavorites();
        for (String favorite : favorites)
            if (favorite.equals(bootLogoItem.get("title"))) return true;
        return false;
    }

    public void onBackPressed() {
        // In favorites view, back returns to the full list; otherwise it leaves the screen.
        if (mIsViewingFavorites) toggleFavorites();
        else exit();
    }

    public void onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_INSTALL_FROM_SD, Menu.NONE,
                mContext.getString(R.string.m_install_from_sd))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        int favIcon = mIsViewingFavorites ? R.drawable.ic_action_cancel_dark
                : R.drawable.ic_action_favorite_dark;
        menu.add(Menu.NONE, MENU_FAVORITES, Menu.NONE,
                mContext.getString(R.string.favorites))
                .setIcon(favIcon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Index 1 is the favorites item only when the menu held no items before, because the
        // install item is added first at index 0.
        mFavorites = menu.getItem(1);
        MenuItem search = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE,
                mContext.getString(R.string.tb_search));
        search.setIcon(R.drawable.ic_action_search_dark)
             .setActionView(R.layout.collapsible_edittext)
             .setShowAsAction(
                     MenuItem.SHOW_AS_ACTION_ALWAYS |
                     MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        final EditText searchText = (EditText) search.getActionView();
        searchText.addTextChangedListener(mSearchListener);
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text fires mSearchListener, which refilters with "" and shows the
                // full list again.
                searchText.setText("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchText.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open so the user can type into the expanded search
                // field at once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return true;
            }
        });
        menu.add(Menu.NONE, MENU_BACKUP, Menu.NONE,
                mContext.getString(R.string.db_backup))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, MENU_RESTORE, Menu.NONE,
                mContext.getString(R.string.db_restore))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, MENU_REBOOTER, Menu.NONE,
                mContext.getString(R.string.title_rebooter))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    /**
     * Returns true for each item this screen handles and false for any other id, so the caller can
     * pass it on.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_FAVORITES:
                toggleFavorites();
                return true;
            case MENU_BACKUP:
                BootLogoInstaller.backupCurrentBootLogo(mContext);
                return true;
            case MENU_RESTORE:
                BootLogoInstaller.restoreBootLogoBackup(mContext);
                return true;
            case MENU_INSTALL_FROM_SD:
                installFromSD();
                return true;
            case MENU_REBOOTER:
                new RebootHelper(mContext).showOptions(REBOOT_OPTIONS);
                return true;
            default:
                return false;
        }
    }

    public void pickAndInstall() {
        FileDialogs fd = new FileDialogs(mContext);
        fd.setOnFileListExitListener(new OnFileListExitListener() {
            @Override
            public void onFileListExit() {
                // Closing the file list also dismisses the dialog that holds it.
                mFilePickerDialog.dismiss();
            }
        });
        fd.setOnFileClickListener(new OnFileClickListener() {
            @Override
            public void onFileClicked(View v, FileInfo fileInfo) {
                // Only the file name suffix is checked, and the check is case-sensitive, so
                // "logo.IMG" is rejected.
                if (fileInfo.getFilename().endsWith(".img")) {
                    BootLogoInstaller.installBootLogo(mContext, fileInfo.getPath());
                    mFilePickerDialog.dismiss();
                } else {
                    Toast.makeText(mContext, "This is not a valid img file",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // Assigned before show, so the field is set by the time either listener can fire.
        mFilePickerDialog = fd.getDialog(FileDialogs.D_PICK_FILE);
        mFilePickerDialog.show();
    }

    public void removeFromFavorites(HashMap<String, String> bootLogoItem) {
        String name = bootLogoItem.get("title");
        String[] favs = mPrefs.getString(KEY_FAVS, "").split(";");
        StringBuilder newFavs = new StringBuilder();
        // Rebuilds the string with each remaining entry followed by ';'; for example "A;B;C" with
        // B removed becomes "A;C;".
        for (String fav : favs) if (!fav.equals(name)) newFavs.append(fav + ";");
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_FAVS, newFavs.toString());
        editor.commit();
        // The item leaves the visible list only in favorites view; in the full view it stays
        // visible.
        if (mIsViewingFavorites) mAdapter.getListItems().remove(bootLogoItem);
        mAdapter.notifyDataSetChanged();
    }

    public void saveToFavorites(HashMap<String, String> bootLogoItem) {
        String add = bootLogoItem.get("title");
        String favorites = mPrefs.getString(KEY_FAVS, "");
        // Returns without writing when the title is already stored, so no duplicates are added.
        for (String favorite : getFavorites()) if (favorite.equals(add)) return;
        // A separator is added only when the stored string is non-empty: "" plus "A" gives "A",
        // and "A" plus "B" gives "A;B".
        String newFavorites = favorites.length() > 0 ? favorites + ";" + add : favorites + add;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(BootLogos.KEY_FAVS, newFavorites);
        editor.commit();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Set an exit listener to be notified when the user presses the back button
     * or the BootLogos should be closed. This listener should only be set if
     * the context passed in the constructor is not an activity, i.e. the call
     * to {@link #exit()} cannot be handled within the BootLogos class.
     *
     * @param listener
     *            exit listener
     */
    public void setOnExitListener(OnExitListener listener) {
        // Read by exit; while this is null, exit finishes the context only if it is an Activity.
        mOnExitListener = listener;
    }

    /**
     * Callback that exit calls in place of finishing the Activity.
     */
    public interface OnExitListener {
        public void onExit();
    }

}
