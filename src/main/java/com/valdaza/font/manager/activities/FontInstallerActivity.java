/*
 * Hosts a tabbed font screen: a view pager with one fragment per title from a string array, a tab
 * indicator above it, and an action bar menu that is rebuilt for whichever tab is showing. Per-tab
 * state lives in the static map sData, keyed by the tab title string. Most methods here look up an
 * entry, check its type (LocalData, ServerData or PreviewData) and do nothing when it is absent.
 * Menu choices, back presses and lifecycle calls are routed into those entries, and each page
 * change invalidates the menu so onCreateOptionsMenu runs again. onCreate must run first, because
 * it creates sData, sTitles and the pager, which the other methods use without null checks (only
 * isCurrentTab guards sTitles).
 */
package com.valdaza.font.manager.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.CustomViewPager;
import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.font.manager.actions.FontBackup;
import com.valdaza.font.manager.data.LocalData;
import com.valdaza.font.manager.data.PreviewData;
import com.valdaza.font.manager.data.ServerData;
import com.valdaza.font.manager.fragments.FontFragment;
import com.jrummyapps.fontinstaller.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.LinkedHashMap;

public class FontInstallerActivity extends SherlockFragmentActivity {

    private static final String TAG = "FontInstaller";

    /**
     * Ids of the horizontal scroll views handed to CustomViewPager.setScrollViewIds in onCreate.
     */
    private static final int[] SCROLLVIEW_IDS = {
        R.id.hsv_btm_toolbar,
        R.id.hsv_top_toolbar,
        R.id.navigation_bar_hsv
    };

    /**
     * Item ids for the action bar menu. onCreateOptionsMenu adds a different subset for each tab
     * and onOptionsItemSelected dispatches on them, so each id must stay distinct.
     */
    private static final int MENU_REBOOT = 0;
    private static final int MENU_BACKUP_RESTORE = 1;
    private static final int MENU_PREFERENCES = 2;
    private static final int MENU_FAVORITES = 3;
    private static final int MENU_SEARCH = 4;
    private static final int MENU_TOGGLE_PREVIEWS = 5;
    private static final int MENU_INSTALL_PREVIEW = 6;

    /**
     * Statics set in onCreate: sFontInstaller lets FontInstallerPrefs reach the live activity, and
     * sTitles maps a pager position to its tab title.
     */
    private static SharedPreferences sPrefs;
    private static String[] sTitles;
    private static FontInstallerActivity sFontInstaller;

    /**
     * Built once, when the class loads, from the external storage root.
     */
    public static File BACKUP_DIR = new File(
            Constants.EXTERNAL_STORAGE + "/romtoolbox/fonts/backups/");

    /**
     * Default install directory. onCreate replaces it with the path saved under
     * FontInstallerPrefs.KEY_INSTALL_PATH, so a path chosen in the preferences takes effect the
     * next time onCreate runs.
     */
    public static File SYSTEM_FONTS = new File("/system/fonts/");
    
    public CustomViewPager mPager;
    public TableAdapter mAdapter;
    public PageIndicator mIndicator;
    /**
     * Per-tab data objects keyed by tab title text, replaced with an empty map in each onCreate.
     * This class only reads entries, casting each one after an instanceof check.
     */
    public static LinkedHashMap<String, Object> sData;

    /**
     * Favorites action item, kept so toggleFavorites can swap its icon. It is null until the
     * Server tab's menu has been built.
     */
    private MenuItem mFavorites;

    /**
     * Sends the whole current text of the search action view to the server data on each edit. Text
     * cleared on collapse arrives here as an empty query.
     */
    private TextWatcher mSearchListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Object o = sData.get(getString(R.string.fi_title_server));
            if (o != null && o instanceof ServerData) {
                ServerData sData = (ServerData) o;
                sData.searchFonts(s.toString());
            }
        }
    };

    /**
     * Returns the most recently created instance, or null before the first onCreate.
     */
    public static FontInstallerActivity getFontInstaller() {
        return sFontInstaller;
    }

    /**
     * True only when the server entry exists and its favorites filter is on.
     */
    private boolean isViewingFavorites() {
        boolean isViewingFavorites = false;
        Object o = sData.get(getString(R.string.fi_title_server));
        if (o != null && o instanceof ServerData) {
            isViewingFavorites = ((ServerData) o).isFiltered;
        }
        return isViewingFavorites;
    }

    private void reboot() {
        new Rebooter(Rebooter.RebootOption.Reboot).execute();
    }

    /**
     * Switches the server list between all fonts and favorites and keeps the menu icon in step: a
     * cancel icon while filtered, the favorite icon otherwise. When there are no favorites, the
     * filter stays off and a toast explains why.
     */
    private void toggleFavorites() {
        Object o = sData.get(getString(R.string.fi_title_server));
        if (o != null && o instanceof ServerData) {
            ServerData data = (ServerData) o;
            if (data.isFiltered) {
                data.clearFilter();
                if (mFavorites != null) {
                    mFavorites.setIcon(R.drawable.ic_action_favorite_dark);
                }
            } else {
                if (data.hasFavorites()) {
                    data.filterFavorites();
                    if (mFavorites != null) {
                        mFavorites.setIcon(R.drawable.ic_action_cancel_dark);
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.tst_no_favorites), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void togglePreviews() {
        Object o = sData.get(getString(R.string.fi_title_server));
        if (o != null && o instanceof ServerData) {
            ((ServerData) o).togglePreview();
        }
    }

    /**
     * Install is offered only once the preview entry holds a font. onCreateOptionsMenu uses this
     * to decide whether to add the install item.
     */
    public boolean canInstallPreview() {
        Object o = sData.get(getString(R.string.fi_title_preview));
        return o != null && o instanceof PreviewData && ((PreviewData) o).getFont() != null;
    }

    /**
     * Maps the pager position to a tab by comparing its title with the three title strings. Any
     * title that matches none of them falls back to Server. Unlike isCurrentTab, this does not
     * guard against sTitles being null.
     */
    public FontTab getCurrentTab() {
        FontTab currentTab;
        String title = sTitles[getPosition()];
        if (title.equals(getString(R.string.fi_title_local))) {
            currentTab = FontTab.Local;
        } else if (title.equals(getString(R.string.fi_title_server))) {
            currentTab = FontTab.Server;
        } else if (title.equals(getString(R.string.fi_title_preview))) {
            currentTab = FontTab.Preview;
        } else {
            currentTab = FontTab.Server;
        }
        return currentTab;
    }

    /**
     * Returns the local tab's file list, or null when that entry is missing or has another type.
     */
    public FileList getFileList() {
        FileList fileList = null;
        Object o = sData.get(getString(R.string.fi_title_local));
        if (o != null && o instanceof LocalData) {
            fileList = ((LocalData) o).getFileList();
        }
        return fileList;
    }

    public int getPosition() {
        return mPager.getCurrentItem();
    }

    /**
     * Does nothing unless the preview entry exists and already holds a font.
     */
    public void installPreviewFont() {
        Object o = sData.get(getString(R.string.fi_title_preview));
        if (o != null && o instanceof PreviewData) {
            PreviewData data = (PreviewData) o;
            if (data.getFont() != null) {
                data.installFont();
            }
        }
    }

    /**
     * Returns false before onCreate has loaded the titles, so it can be called early without
     * failing.
     */
    public boolean isCurrentTab(FontTab tab) {
        if (sTitles == null) {
            return false;
        }
        switch (tab) {
            case Local:
                return sTitles[getPosition()].equals(getString(R.string.fi_title_local));
            case Server:
                return sTitles[getPosition()].equals(getString(R.string.fi_title_server));
            case Preview:
                return sTitles[getPosition()].equals(getString(R.string.fi_title_preview));
        }
        return false;
    }

    /**
     * Back is handled in this order: on the Local tab it goes to the file list; otherwise an
     * active favorites filter is cleared; only failing both does the activity finish. On the Local
     * tab with no file list, back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (isCurrentTab(FontTab.Local)) {
            FileList fileList = getFileList();
            if (fileList != null) {
                fileList.onBackPressed();
            }
        } else if (isViewingFavorites()) {
            toggleFavorites();
        } else {
            finish();
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Triggers onCreateOptionsMenu so the action bar shows the items for the newly selected
        // tab.
        @Override
        public void onPageSelected(int position) {
            invalidateOptionsMenu();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fi_main);

        sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sFontInstaller = this;

        // Each create starts a fresh map, so entries from an earlier instance are dropped.
        sData = new LinkedHashMap<String, Object>();
        sTitles = getResources().getStringArray(R.array.fi_titles);
        SYSTEM_FONTS = new File(sPrefs.getString(FontInstallerPrefs.KEY_INSTALL_PATH, "/system/fonts/"));

        mAdapter = new TableAdapter(getSupportFragmentManager(), sTitles);

        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setScrollViewIds(SCROLLVIEW_IDS);
        mPager.setAdapter(mAdapter);
        // Keeps pages up to two positions from the current one alive. With three tabs, none is
        // destroyed when switching.
        mPager.setOffscreenPageLimit(2);

        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // Opens on the page at index 1 of the titles array rather than the first.
        mIndicator.setCurrentItem(1);

        // The listener goes on the indicator rather than the pager, because setViewPager makes the
        // indicator the pager's page-change listener and the indicator forwards the events here.
        mIndicator.setOnPageChangeListener(mPageChangeListener);

        // Shown until the user ticks the check box. The box saves the inverse of its state, so
        // ticking it stores false and suppresses the dialog on later launches.
        if (sPrefs.getBoolean("show_download_fontfix_app_dialog", true)) {
            new EasyDialog.Builder(this)
                    .setTitle("Upgrade")
                    .setCheckBox("Do not show again", false, new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            SharedPreferences.Editor e = sPrefs.edit();
                            e.putBoolean("show_download_fontfix_app_dialog", !isChecked);
                            e.commit();
                        }
                    })
                    .setMessage("We have released a new version of the FontFix.\n\n" +
                            "Please download the app from Google Play.")
                    .setNegativeButton(R.string.db_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tries the store app's market URI first and falls back to the web URL
                            // when no activity handles it. The outer catch drops any other launch
                            // failure, so the dialog is still dismissed.
                            try {
                                try {
                                    Intent gpm = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id=com.example.fontinstaller"));
                                    startActivity(gpm);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent hmm = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("https://play.google.com/store/apps/details?id=com.example.fontinstaller"));
                                    startActivity(hmm);
                                }
                            } catch (Exception e) {
                            }
                            dialog.dismiss();
                        }
                    })
            .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem searchItem;
        // The items depend on the current tab, and this runs again after every page change.
        switch (getCurrentTab()) {
            case Local:
                menu.add(0, MENU_REBOOT, 0, getString(R.string.db_reboot))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                menu.add(0, MENU_BACKUP_RESTORE, 0, getString(R.string.a_backup_and_restore))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                menu.add(0, MENU_PREFERENCES, 0, getString(R.string.preferences))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                break;
            case Server:
                int id = isViewingFavorites() ? R.drawable.ic_action_cancel_dark
                        : R.drawable.ic_action_favorite_dark;
                menu.add(0, MENU_FAVORITES, 0, getString(R.string.favorites))
                        .setIcon(id)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                // The favorites item is the first one added for the Server tab, so index 0 finds
                // it.
                mFavorites = menu.getItem(0);
                searchItem = menu.add(0, MENU_SEARCH, 0, getString(R.string.tb_search));
                searchItem.setIcon(R.drawable.ic_action_search_dark).setActionView(
                        R.layout.collapsible_edittext)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                // The collapsible layout's action view is an EditText, and every edit in it goes
                // to mSearchListener.
                final EditText searchText = (EditText) searchItem.getActionView();
                searchText.addTextChangedListener(mSearchListener);
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // On expand, focuses the field and forces the soft keyboard up so typing
                        // can start at once.
                        searchText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Clearing the text on collapse fires mSearchListener, so the server data
                        // receives an empty search.
                        searchText.setText("");
                        return true;
                    }
                });
                menu.add(0, MENU_BACKUP_RESTORE, 0, getString(R.string.a_backup_and_restore))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                menu.add(0, MENU_REBOOT, 0, getString(R.string.db_reboot))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                menu.add(0, MENU_TOGGLE_PREVIEWS, 0, getString(R.string.a_toggle_previews))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                menu.add(0, MENU_PREFERENCES, 0, getString(R.string.preferences))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                break;
            case Preview:
                // The install item appears only when the preview already holds a font.
                if (canInstallPreview()) {
                    menu.add(0, MENU_INSTALL_PREVIEW, 0, getString(R.string.db_install))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
                menu.add(0, MENU_REBOOT, 0, getString(R.string.db_reboot))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                menu.add(0, MENU_BACKUP_RESTORE, 0, getString(R.string.a_backup_and_restore))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                menu.add(0, MENU_PREFERENCES, 0, getString(R.string.preferences))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestory()");

        // Forwards destruction to the local file list and to the server data entry, each only if
        // present.
        FileList fileList = getFileList();
        if (fileList != null) {
            fileList.onDestroy();
        }

        Object o = sData.get(getString(R.string.fi_title_server));
        if (o != null && o instanceof ServerData) {
            ((ServerData) o).onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before API 5 (Eclair) the framework does not call onBackPressed, so the first back
        // key-down is routed to it by hand. Repeats and other keys fall through to the superclass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including unknown ids, so all selections are reported as
        // handled.
        switch (item.getItemId()) {
            case MENU_REBOOT:
                reboot();
                break;
            case MENU_BACKUP_RESTORE:
                new FontBackup(this).show();
                break;
            case MENU_PREFERENCES:
                startActivity(new Intent(this, FontInstallerPrefs.class));
                break;
            case MENU_FAVORITES:
                toggleFavorites();
                break;
            case MENU_TOGGLE_PREVIEWS:
                togglePreviews();
                break;
            case MENU_INSTALL_PREVIEW:
                installPreviewFont();
                break;
        }
        return true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        FileList fileList = getFileList();
        // The restart is passed on only when the Local tab is showing and its file list exists. In
        // that case the two reload flags on RootBrowserPrefs are also reset.
        if (sTitles[getPosition()].equals(getString(R.string.fi_title_local))
                && fileList != null) {
            fileList.onRestart();
            if (RootBrowserPrefs.sReloadPreferences) {
                RootBrowserPrefs.sReloadPreferences = false;
            }
            if (RootBrowserPrefs.sReloadFiles) {
                RootBrowserPrefs.sReloadFiles = false;
            }
        }
    }

    /**
     * Supplies one FontFragment per title, built from the title string, and uses the same titles
     * for the indicator's tabs.
     */
    class TableAdapter extends FragmentPagerAdapter {

        private String[] mTitles;

        public TableAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            mTitles = titles;
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public Fragment getItem(int index) {
            return FontFragment.newInstance(mTitles[index]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        public String[] getTitles() {
            return mTitles;
        }
    };

    /**
     * The tabs that getCurrentTab and isCurrentTab can report. A tab is matched by its title text,
     * not by its pager position.
     */
    public enum FontTab {
        Local,
        Server,
        Preview
    }
}
