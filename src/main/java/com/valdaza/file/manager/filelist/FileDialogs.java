/*
 * Builds one of three dialogs on request: a file picker, a folder picker and a bookmark list, each
 * wrapping a FileList or BookmarkList. Callers register listeners and optionally a start path,
 * then call getDialog with one of the D_ constants. The file-click, file-list-exit and bookmark
 * listeners are copied into the list when the dialog is built, so they must be set beforehand. The
 * cancel and folder-selected listeners are read only when their event fires. Both pickers send the
 * back key to the list's own back handling and consume it, so the dialog does not act on back
 * itself.
 */
package com.valdaza.file.manager.filelist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.bookmarks.OnBookmarkClickListener;
import com.valdaza.file.manager.bookmarks.OnBookmarkLongClickListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.rootbrowser.R;

import java.io.File;

public class FileDialogs {

    public static final int D_PICK_FILE = 0;
    public static final int D_PICK_FOLDER = 1;
    public static final int D_BOOKMARKS = 2;

    /**
     * Starting folder for the pickers. When it is null at build time it is replaced by the SD card
     * path, and that value is kept for later dialogs.
     */
    private String mPath;
    private Context mContext;
    private OnFileClickListener mOnFileClickListener;
    private OnBookmarkClickListener mOnBookmarkClickListener;
    private OnBookmarkLongClickListener mOnBookmarkLongClickListener;
    private OnDialogCancelListener mOnDialogCancelListener;
    private OnFileListExitListener mOnFileListExitListener;
    private OnFolderSelectedListener mOnFolderSelectedListener;

    /**
     * Receives the dialog and the D_ constant it was built with, not a button index.
     */
    public static interface OnDialogCancelListener {
        public void OnDialogCancel(DialogInterface dialog, int which);
    }

    public static interface OnFolderSelectedListener {
        public void OnFolderSelected(File selectedFolder);
    }

    public FileDialogs(Context context) {
        mContext = context;
    }

    /**
     * Returns a new dialog for D_PICK_FILE, D_PICK_FOLDER or D_BOOKMARKS, and null for any other
     * id. Each call builds fresh views and a fresh list.
     */
    public Dialog getDialog(final int id) {
        if (id == D_PICK_FILE) {
            final Dialog dialog = new Dialog(mContext, MainUtil.getDialogTheme());
            dialog.setContentView(R.layout.fb_filelist);
            dialog.setTitle(mContext.getString(R.string.dt_file_picker));
            // The dialog is not cancelable, so back is handled by the key listener below, and
            // leaving depends on the list's exit listener.
            dialog.setCancelable(false);
            // The FileList is built over the dialog's root view, so the content view must be set
            // before this lookup.
            final ViewGroup group = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();
            final FileList fileList = new FileList(mContext, group);
            if (mPath == null) {
                mPath = Root.getSdcardPath();
            }
            FileListPrefBuilder prefs = new FileListPrefBuilder(fileList);
            prefs.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
            prefs.setShowHiddenFiles(true);
            prefs.setAddParentFolder(true);
            prefs.setShowStorageBar(false);
            prefs.setExploreFiles(false);
            prefs.setOnBackPressedBehavior("exit_on_second_attempt");
            prefs.setNavigationBarBrowsing(true);
            prefs.setActionToolbarItems(new FileListToolbar.ToolbarItem[]{FileListToolbar.ToolbarItem.GO_HOME,
                    FileListToolbar.ToolbarItem.UP_DIR, FileListToolbar.ToolbarItem.GO_BACK,
                    FileListToolbar.ToolbarItem.GO_FRWD, FileListToolbar.ToolbarItem.SORT_TYPE,
                    FileListToolbar.ToolbarItem.FILTER, FileListToolbar.ToolbarItem.BOOKMARKS,
                    FileListToolbar.ToolbarItem.REFRESH, FileListToolbar.ToolbarItem.FILE_VIEW,
                    FileListToolbar.ToolbarItem.EXIT});
            // The preferences are applied here, before the first listFiles call below, so the
            // first listing already runs with these settings.
            prefs.build();
            if (mOnFileClickListener != null) {
                fileList.setOnFileClickListener(mOnFileClickListener);
            }
            if (mOnFileListExitListener != null) {
                fileList.setOnFileListExitListener(mOnFileListExitListener);
            }
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the key-up of an uncancelled back press is forwarded, so one press
                    // gives one back step. Returning true stops the dialog from handling back
                    // itself.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        fileList.onBackPressed();
                        return true;
                    }
                    return false;
                }
            });

            fileList.listFiles(mPath);
            // The bottom toolbar is set up after the listing, from the items held in the list's
            // mActionToolbarItems.
            fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
            return dialog;
        } else if (id == D_PICK_FOLDER) {
            // The layout is inflated without a parent so the FileList can be built before the
            // dialog exists; the view is then handed to the builder through setView.
            View view = View.inflate(mContext, R.layout.fb_filelist, null);
            final ViewGroup group = (ViewGroup) view.findViewById(R.id.main);
            final FileList fileList = new FileList(mContext, group);
            FileListPrefBuilder prefs = new FileListPrefBuilder(fileList);
            if (mPath == null) {
                mPath = Root.getSdcardPath();
            }
            final Dialog dialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_DEFAULT).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (mOnDialogCancelListener != null) {
                                mOnDialogCancelListener.OnDialogCancel(dialog, id);
                            }
                        };
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        fileList.onBackPressed();
                        return true;
                    }
                    return false;
                }
            }).setView(view)
                    .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.db_select, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen folder is whatever path the list is showing when Select
                            // is tapped, not the starting mPath.
                            if (mOnFolderSelectedListener != null)
                                mOnFolderSelectedListener.OnFolderSelected(new File(fileList.mPath));
                            dialog.dismiss();
                        }
                    }).create();
            prefs.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
            prefs.setShowHiddenFiles(true);
            prefs.setAddParentFolder(true);
            prefs.setShowStorageBar(false);
            prefs.setExploreFiles(false);
            prefs.setOnBackPressedBehavior("exit_on_second_attempt");
            prefs.setNavigationBarBrowsing(true);
            prefs.setActionToolbarItems(new FileListToolbar.ToolbarItem[]{FileListToolbar.ToolbarItem.GO_HOME,
                    FileListToolbar.ToolbarItem.UP_DIR, FileListToolbar.ToolbarItem.GO_BACK,
                    FileListToolbar.ToolbarItem.GO_FRWD, FileListToolbar.ToolbarItem.SORT_TYPE,
                    FileListToolbar.ToolbarItem.FILTER, FileListToolbar.ToolbarItem.BOOKMARKS,
                    FileListToolbar.ToolbarItem.REFRESH, FileListToolbar.ToolbarItem.FILE_VIEW,
                    FileListToolbar.ToolbarItem.EXIT});
            prefs.build();
            if (mOnFileClickListener != null) {
                fileList.setOnFileClickListener(mOnFileClickListener);
            }
            // This listener is installed after create() because it refers to the dialog. Exiting
            // the list dismisses the picker and reports D_PICK_FOLDER to the cancel listener. The
            // registered mOnFileListExitListener is not used for this dialog.
            fileList.setOnFileListExitListener(new OnFileListExitListener() {
                
                public void onFileListExit() {
                    dialog.dismiss();
                    if (mOnDialogCancelListener != null) {
                        mOnDialogCancelListener.OnDialogCancel(dialog, id);
                    }
                }
            });

            fileList.listFiles(mPath);
            fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);

            return dialog;
        } else if (id == D_BOOKMARKS) {
            final Dialog dialog = new Dialog(mContext, MainUtil.getDialogTheme());
            // The no-title feature must be requested before setContentView, since Android rejects
            // it once content has been added. As a result, the setTitle call below shows no title
            // bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fb_bookmarks);
            dialog.setTitle(mContext.getString(R.string.tb_bookmark));
            dialog.setCancelable(true);
            ViewGroup group = (ViewGroup) dialog.findViewById(android.R.id.content).getRootView();
            BookmarkList bookmarkList = new BookmarkList(mContext, group);
            if (mOnBookmarkClickListener != null)
                bookmarkList.setOnBookmarkClickListener(mOnBookmarkClickListener);
            if (mOnBookmarkLongClickListener != null)
                bookmarkList.setOnBookmarkLongClickListener(mOnBookmarkLongClickListener);
            // Dismisses explicitly, then forwards D_BOOKMARKS to the cancel listener if one is
            // set.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (mOnDialogCancelListener != null)
                        mOnDialogCancelListener.OnDialogCancel(dialog, id);
                }
            });
            return dialog;
        } else {
            return null;
        }
    }

    public void setOnBookmarkClickListener(OnBookmarkClickListener listener) {
        mOnBookmarkClickListener = listener;
    }

    public void setOnBookmarkLongClickListener(OnBookmarkLongClickListener listener) {
        mOnBookmarkLongClickListener = listener;
    }

    /**
     * This listener is read when a cancel happens, so setting it after getDialog still affects
     * dialogs already built.
     */
    public void setOnDialogCancelListener(OnDialogCancelListener listener) {
        mOnDialogCancelListener = listener;
    }

    /**
     * This applies only to dialogs built after the call, because getDialog copies the listener
     * into the list.
     */
    public void setOnFileClickListener(OnFileClickListener listener) {
        mOnFileClickListener = listener;
    }

    public void setOnFileListExitListener(OnFileListExitListener listener) {
        mOnFileListExitListener = listener;
    }

    public void setOnFolderSelectedListener(OnFolderSelectedListener listener) {
        mOnFolderSelectedListener = listener;
    }

    /**
     * Returns this so the path can be chained before getDialog, e.g. new
     * FileDialogs(ctx).setPath(p).getDialog(D_PICK_FOLDER).
     */
    public FileDialogs setPath(String path) {
        mPath = path;
        return this;
    }

}
