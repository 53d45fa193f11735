/*
 * Preferences screen for the font tools: it edits the preview phrase, opens the font-overwrite
 * selection, and lets the user choose an install directory in a directory-only file browser shown
 * inside a dialog. Values are stored in the default SharedPreferences under the three KEY_
 * constants, which FontInstallerActivity also reads. When the phrase is saved while the font
 * screen exists, its preview entry in FontInstallerActivity.sData is told to refresh.
 */
package com.valdaza.font.manager.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.font.manager.actions.FontInstaller;
import com.valdaza.font.manager.data.PreviewData;
import com.jrummyapps.fontinstaller.R;

public class FontInstallerPrefs extends SherlockPreferenceActivity {

    /**
     * Keys shared with FontInstallerActivity. KEY_INSTALL_PATH is read there in onCreate to set
     * SYSTEM_FONTS.
     */
    public static final String KEY_FONT_PHRASE = "fi_font_phrase";
    public static final String KEY_INSTALL_PATH = "fi_install_path";
    public static final String KEY_SELECT_FONTS = "fi_select_fonts";

    /**
     * Working copy of the phrase. It is updated on every keystroke in the dialog, written to
     * preferences only on OK, and reloaded from preferences on Cancel.
     */
    private String mFontPhrase;
    private SharedPreferences mPrefs;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.font_installer_prefs);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to the tv_font_phrase string when no phrase has been saved.
        mFontPhrase = mPrefs.getString(KEY_FONT_PHRASE, getString(R.string.tv_font_phrase));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        PreferenceScreen prefScreen = getPreferenceScreen();

        Preference fontPhrase = prefScreen.findPreference(KEY_FONT_PHRASE);
        fontPhrase.setSummary(mFontPhrase);
        fontPhrase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                new EasyDialog.Builder(FontInstallerPrefs.this)
                        .setTitle(getString(R.string.pt_font_phrase))
                        .setEditText(mFontPhrase, new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
                                // Each change overwrites the working copy, so whatever text is in
                                // the field when OK is pressed gets saved.
                                mFontPhrase = s.toString();
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) { }

                            @Override
                            public void afterTextChanged(Editable s) { }
                        })
                        .setNegativeButton(R.string.db_cancel , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Throws away the typed text by rereading the saved value, so the
                                // next dialog starts from what is stored.
                                mFontPhrase = mPrefs.getString(KEY_FONT_PHRASE, getString(R.string.tv_font_phrase));
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.db_ok , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SharedPreferences.Editor e = mPrefs.edit();
                                e.putString(KEY_FONT_PHRASE, mFontPhrase);
                                e.commit();
                                // Updates the visible summary straight away, since this screen
                                // does not refresh it from preferences by itself.
                                getPreferenceScreen().findPreference(KEY_FONT_PHRASE).setSummary(mFontPhrase);
                                // The preview data is notified only when the font screen has been
                                // created and holds a PreviewData entry.
                                FontInstallerActivity fi = FontInstallerActivity.getFontInstaller();
                                if (fi != null) {
                                    Object o = FontInstallerActivity.sData.get(getString(R.string.fi_title_preview));
                                    if (o != null && o instanceof PreviewData) {
                                        ((PreviewData)o).setFontPhrase();
                                    }
                                }
                            }
                        }).show();
                return true;
            }
        });

        Preference selectFonts = prefScreen.findPreference(KEY_SELECT_FONTS);
        selectFonts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The selection of which system fonts to overwrite is handled entirely by
                // FontInstaller.
                new FontInstaller(FontInstallerPrefs.this).setSystemFontsToOverwrite();
                return true;
            }
        });

        Preference defPath = prefScreen.findPreference(KEY_INSTALL_PATH);
        defPath.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Builds a file browser inside an inflated layout, configures it through
                // FileListPrefBuilder, and then shows it in a dialog starting at the saved install
                // path.
                View v = View.inflate(FontInstallerPrefs.this, R.layout.fb_filelist, null);
                ViewGroup vg = (ViewGroup) v.findViewById(R.id.main);
                final FileList mFileList = new FileList(FontInstallerPrefs.this, vg);
                FileListPrefBuilder lp = new FileListPrefBuilder(mFileList);
                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                // The start directory is the saved path, or /system/fonts/ when none is saved,
                // which is the same default the activity uses.
                final String path = prefs.getString(KEY_INSTALL_PATH, "/system/fonts/");
                lp.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
                lp.setShowHiddenFiles(true);
                lp.setAddParentFolder(true);
                lp.setShowStorageBar(false);
                lp.setExploreFiles(false);
                lp.setOnBackPressedBehavior("exit_on_second_attempt");
                lp.setNavigationBarBrowsing(true);
                lp.setActionToolbarItems(new FileListToolbar.ToolbarItem[] {
                        FileListToolbar.ToolbarItem.GO_HOME,
                        FileListToolbar.ToolbarItem.UP_DIR,
                        FileListToolbar.ToolbarItem.GO_BACK,
                        FileListToolbar.ToolbarItem.GO_FRWD,
                        FileListToolbar.ToolbarItem.JUMP_TO_DIR,
                        FileListToolbar.ToolbarItem.BOOKMARKS,
                        FileListToolbar.ToolbarItem.EXIT
                });
                // build applies the settings above to the file list before it is shown and listed.
                lp.build();

                // The dialog is not cancelable, so back does not close it directly. The key
                // listener routes back to the file list, and the file list's exit listener closes
                // the dialog.
                final EasyDialog dialog = new EasyDialog.Builder(FontInstallerPrefs.this)
                        .setCancelable(false)
                        .setView(v)
                        .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.db_select, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saves the directory the browser is showing when Select is
                                // pressed. Cancel leaves the stored path unchanged.
                                String path = mFileList.mPath;
                                SharedPreferences.Editor e = prefs.edit();
                                e.putString(KEY_INSTALL_PATH, path);
                                e.commit();
                                dialog.dismiss();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Acts only on the release of a back press that was not canceled,
                                // so one press is handled once rather than for both the down and
                                // the up event.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                                    mFileList.onBackPressed();
                                    return true;
                                }
                                return false;
                            }
                        }).show();
                // Registered after show because it needs the dialog instance that show returns.
                mFileList.setOnFileListExitListener(new OnFileListExitListener() {
                    @Override
                    public void onFileListExit() {
                        dialog.dismiss();
                    }
                });
                // Must be set before listFiles so that the first listing already contains only
                // directories.
                mFileList.mFileLister.setOnlyListDirs(true);
                mFileList.listFiles(path);
                mFileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, mFileList.mActionToolbarItems);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow, enabled in onCreate, closes the screen. All other items go to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
