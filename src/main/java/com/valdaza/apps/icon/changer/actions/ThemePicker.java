/*
 * Shows a file-browser dialog for choosing a theme ZIP and hands the chosen path to
 * ThemeInstallerActivity. pickFromFile builds a FileList inside a non-cancelable Dialog,
 * configures it through FileListPrefBuilder, and starts listing in AndroidThemes on external
 * storage when that folder exists, or at the storage root otherwise. Clicking a ZIP dismisses the
 * dialog and starts the activity with the path under the zip_path extra; any other file shows a
 * toast and keeps the dialog open.
 */
package com.valdaza.apps.icon.changer.actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.icon.changer.activities.ThemeInstallerActivity;
import com.valdaza.apps.icon.changer.util.Consts;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.util.FileType;
import com.jrummyapps.thememanager.R;

import java.io.File;

public class ThemePicker extends IconAction {

    public ThemePicker(Context context) {
        this(context, EasyDialog.THEME_DEFAULT);
    }

    public ThemePicker(Context context, int themeId) {
        super(context, themeId);
    }

    public void pickFromFile() {
        final Dialog dialog = new Dialog(mContext, mThemeId);
        dialog.setContentView(R.layout.fb_filelist);
        dialog.setTitle(mContext.getString(R.string.dt_file_picker));
        // Being non-cancelable, the dialog closes only when a ZIP is picked or the file list
        // exits; Back is routed to the file list by the key listener below.
        dialog.setCancelable(false);
        ViewGroup rootView = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();
        final FileList fileList = new FileList(mContext, rootView);
        FileListPrefBuilder prefs = new FileListPrefBuilder(fileList);
        prefs.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
        prefs.setShowHiddenFiles(true);
        prefs.setAddParentFolder(true);
        prefs.setShowStorageBar(false);
        prefs.setExploreFiles(false);
        // Back presses passed from the key listener follow this setting, and an exit reaches
        // onFileListExit, which dismisses the dialog.
        prefs.setOnBackPressedBehavior("exit_on_second_attempt");
        prefs.setNavigationBarBrowsing(true);
        FileListToolbar.ToolbarItem[] visibleToolbarItems = new FileListToolbar.ToolbarItem[] {
                FileListToolbar.ToolbarItem.GO_HOME, FileListToolbar.ToolbarItem.UP_DIR,
                FileListToolbar.ToolbarItem.GO_BACK, FileListToolbar.ToolbarItem.GO_FRWD,
                FileListToolbar.ToolbarItem.SORT_TYPE, FileListToolbar.ToolbarItem.FILTER,
                FileListToolbar.ToolbarItem.BOOKMARKS, FileListToolbar.ToolbarItem.REFRESH,
                FileListToolbar.ToolbarItem.FILE_VIEW, FileListToolbar.ToolbarItem.EXIT
        };
        prefs.setActionToolbarItems(visibleToolbarItems);
        prefs.build();
        fileList.setOnFileClickListener(new OnFileClickListener() {

            @Override
            public void onFileClicked(View v, FileInfo fileInfo) {
                // Non-ZIP files leave the dialog open so the user can keep browsing.
                if (fileInfo.getFileType() != FileType.FileTypes.ZIP) {
                    Toast.makeText(mContext, R.string.tst_not_a_zip, Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    Intent installTheme = new Intent(mContext, ThemeInstallerActivity.class);
                    installTheme.putExtra("zip_path", fileInfo.getPath());
                    mContext.startActivity(installTheme);
                }
            }
        });
        fileList.setOnFileListExitListener(new OnFileListExitListener() {

            @Override
            public void onFileListExit() {
                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) 
            {
                // Acts only on the key-up of an uncanceled Back, so each press is handled once;
                // returning true keeps the dialog from handling it, and every other key event
                // returns false.
                if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                        event.getAction() == KeyEvent.ACTION_UP &&
                        !event.isCanceled()) {
                    // Let the file list handle back navigation
                    fileList.onBackPressed();
                    return true;
                }
                return false;
            }
        });
        // With EXTERNAL_STORAGE/AndroidThemes present, the list opens there; otherwise it opens at
        // EXTERNAL_STORAGE.
        String path = Consts.EXTERNAL_STORAGE;
        File themeDir = new File(Consts.EXTERNAL_STORAGE, "AndroidThemes");
        if (themeDir.exists()) {
            path = themeDir.getAbsolutePath();
        }
        fileList.listFiles(path);
        // The bottom toolbar is attached after listing, and the dialog is shown last, once the
        // list and toolbar are in place.
        fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
        dialog.show();
    }
}
