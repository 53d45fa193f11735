/*
 * Lists zip theme backups found in two backup folders and lets the user restore, rename or delete
 * them. loadList scans both folders on a background thread, turns each zip into a map through
 * convertFileToThemeBackup, sorts the maps by title, then posts them to mHandler, where the
 * loadList runnable binds them to the adapter. Tapping a row opens an option dialog whose handlers
 * change the file on disk and then the adapter's list in place. The options menu adds theme
 * picking, reboot choices and preferences. The static themeBackupList field gives access to the
 * latest instance, so addBackupToList can insert a new entry and keep the list sorted.
 */
package com.valdaza.apps.icon.changer.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.icon.changer.activities.StatusbarIconPrefs;
import com.valdaza.apps.icon.changer.activities.ThemeInstallerActivity;
import com.valdaza.apps.icon.changer.adapter.IconicListAdapter;
import com.valdaza.apps.icon.changer.util.Consts;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.views.BaseListView;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.rebooter.RebootHelper;
import com.jrummyapps.thememanager.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ThemeBackupList extends BaseListView {

    /**
     * Scanned together with OLD_BACKUP_FOLDER; entries from both folders end up in one sorted
     * list.
     */
    private static final File BACKUP_FOLDER = new File(Consts.ICON_BACKUP_DIR);

    private static final File OLD_BACKUP_FOLDER = new File(Consts.OLD_BACKUP_DIRECTORY);

    /**
     * Map key holding the absolute zip path; restore, rename and delete all read the file from it.
     */
    private static final String KEY_PATH = "file_path";

    /**
     * Menu item ids dispatched in onOptionsItemSelected.
     */
    private static final int REBOOTER = 2;

    private static final int PREFERENCES = 3;

    private static final String TAG = "ThemeBackupList";

    private static final int PICK_THEME = 1;

    /**
     * Set in the constructor, so it always refers to the most recently constructed instance.
     */
    private static ThemeBackupList themeBackupList;

    /**
     * Created when this object is constructed, so it is bound to that thread's Looper, and
     * runnables posted to it run there rather than on the loader thread.
     */
    private Handler mHandler = new Handler();

    private IconicListAdapter mAdapter;

    private List<HashMap<String, Object>> mBackups;

    private String mBackupName;

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            // The map is used by reference, so rename and delete change the same object the
            // adapter shows.
            final HashMap<String, Object> backup = mAdapter.getItem(pos);
            String[] titles = new String[]{
                    mContext.getString(R.string.db_restore),
                    mContext.getString(R.string.tb_rename),
                    mContext.getString(R.string.tb_delete)
            };
            Drawable[] icons = new Drawable[]{
                    mContext.getResources().getDrawable(R.drawable.tb_add),
                    mContext.getResources().getDrawable(R.drawable.tb_rename),
                    mContext.getResources().getDrawable(R.drawable.tb_delete)
            };
            new EasyDialog.Builder(mContext)
                    .setIcon(R.drawable.fb_zip)
                    .setTitle((String) backup.get("title"))
                    .setItems(icons, titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int option) {
                            dialog.dismiss();
                            // Option indexes follow the order of titles and icons above: 0
                            // restore, 1 rename, anything else delete.
                            if (option == 0) {
                                Intent restoreTask = new Intent(mContext,
                                        ThemeInstallerActivity.class);
                                // The installer receives only the zip path, under the "zip_path"
                                // extra.
                                restoreTask.putExtra("zip_path",
                                        (String) backup.get(KEY_PATH));
                                mContext.startActivity(restoreTask);
                            } else if (option == 1) {
                                renameBackup(backup);
                            } else {
                                File zip = new File((String) backup.get(KEY_PATH));
                                // Returns only if deletion failed and the file is still there; a
                                // file that was already missing still has its row removed.
                                if (!zip.delete() && zip.exists()) {
                                    return;
                                }
                                mAdapter.getListItems().remove(backup);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int option) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    };

    private Runnable loadList = new Runnable() {
        @Override
        public void run() {
            // Runs on mHandler's thread after mBackups has been replaced by the loader; it binds
            // the adapter, the item listener and the empty-state message in one step.
            mAdapter.setListItems(mBackups);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mOnItemClickListener);
            boolean empty = mBackups.isEmpty();
            showEmptyList(empty, R.string.tv_no_backups);
            if (empty) setSmallMessage(R.string.tv_no_backups_small);
        }
    };

    public ThemeBackupList(Activity activity) {
        // Uses the root of the activity's content view as the container BaseListView works in.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    public ThemeBackupList(Context context, ViewGroup rootView) {
        super(context, rootView);

        themeBackupList = this;

        mAdapter = new IconicListAdapter(context);
        mBackups = new ArrayList<>();
    }

    public static final HashMap<String, Object> convertFileToThemeBackup(File file) {
        // KK is the hour from 0 to 11, and the trailing "a" adds the AM/PM marker, so the summary
        // reads as a 12-hour time.
        String backupDate = new SimpleDateFormat(
                "MMM dd, yyyy KK:mm:ss a").format(file.lastModified());

        HashMap<String, Object> backup = new HashMap<>();
        backup.put("icon", R.drawable.fb_zip);
        // The regex strips only a trailing lowercase ".zip": "Blue.zip" becomes "Blue", while
        // "Blue.ZIP" keeps its extension.
        backup.put("title", file.getName().replaceAll("\\.zip$", ""));
        backup.put("summary", backupDate);
        backup.put(KEY_PATH, file.getAbsolutePath());
        return backup;
    }

    public static ThemeBackupList getThemeBackupList() {
        return themeBackupList;
    }

    private void showRebootOptions() {
        new RebootHelper(mContext)
                .showOptions(new Rebooter.RebootOption[]{Rebooter.RebootOption.Reboot,
                        Rebooter.RebootOption.Hot_Reboot, Rebooter.RebootOption.Special_Reboot_Recovery,
                        Rebooter.RebootOption.Restart_Statusbar});
    }

    /**
     * Appends to the adapter's current list and re-sorts it with BackupComparator, so new entries
     * land in title order instead of at the end.
     */
    public void addBackupToList(HashMap<String, Object> backupItem) {
        mAdapter.getListItems().add(backupItem);
        Collections.sort(mAdapter.getListItems(), new BackupComparator());
        mAdapter.notifyDataSetChanged();
        // Hides the empty layout and shows the list, because the list may have been empty before
        // this insert.
        hideEmptyLayout();
        showList();
    }

    public void loadList() {
        // The progress view stays up and the list stays hidden until the loadList runnable rebinds
        // the adapter.
        showProgress();

        hideList();

        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                List<File> files = new ArrayList<>();
                final List<HashMap<String, Object>> backups = new ArrayList<>();
                // listFiles returns null when a folder is missing or unreadable; such a folder is
                // skipped, so no backups gives an empty list rather than an error.
                File[] fileArray = BACKUP_FOLDER.listFiles();
                File[] oldFileArray = OLD_BACKUP_FOLDER.listFiles();
                if (fileArray != null && fileArray.length > 0) {
                    files.addAll(Arrays.asList(fileArray));
                }
                if (oldFileArray != null && oldFileArray.length > 0) {
                    files.addAll(Arrays.asList(oldFileArray));
                }

                if (!files.isEmpty()) {
                    for (File file : files) {
                        // Only files that FileUtils identifies as zips become entries; everything
                        // else is logged and left out.
                        if (!FileUtils.isZipFile(file.getAbsolutePath())) {
                            Log.i(TAG, "Skipped adding '" + file + "' (not a zip)");
                            continue;
                        }
                        backups.add(convertFileToThemeBackup(file));
                    }
                }

                Collections.sort(backups, new BackupComparator());

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The finished list is swapped in on the handler's thread, so mBackups is
                        // never replaced while the loader is still building it.
                        mBackups = backups;
                        loadList.run();
                    }
                });
            }
        }
               .start();
    }

    public void onCreateOptionsMenu(Menu menu) {
        // Pick theme and rebooter always appear in the action bar with their text; preferences
        // goes to the overflow.
        menu.add(Menu.NONE, PICK_THEME, Menu.NONE, mContext.getString(R.string.m_pick_theme))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, REBOOTER, Menu.NONE, mContext.getString(R.string.title_rebooter))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, PREFERENCES, Menu.NONE, mContext.getString(R.string.m_preferences))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case PICK_THEME:
                StatusBarIcons.pickTheme(mContext);
                return true;
            case REBOOTER:
                showRebootOptions();
                return true;
            case PREFERENCES:
                mContext.startActivity(new Intent(mContext, StatusbarIconPrefs.class));
                return true;
            default:
                // Returning false for unknown ids lets the caller handle other menu items.
                return false;
        }
    }

    public void renameBackup(final HashMap<String, Object> backup) {
        // Starts from the current title and tracks every edit through the text watcher, so the OK
        // handler reads the latest typed name.
        mBackupName = (String) backup.get("title");
        new EasyDialog.Builder(mContext)
                .setIcon(R.drawable.tb_rename)
                .setTitle(R.string.tb_rename)
                .setEditText(mBackupName, new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mBackupName = s.toString();
                    }
                })
                .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int arg1) {
                        d.dismiss();
                    }
                })
                .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int arg1) {
                        File file = new File((String) backup.get(KEY_PATH));
                        File parent = file.getParentFile();
                        // The new file stays in the same folder: a backup at ".../Old.zip" renamed
                        // to "New" becomes ".../New.zip".
                        File newFile = new File(parent, mBackupName + ".zip");
                        // An empty name or an existing target file stops the rename, so no backup
                        // is overwritten.
                        if (mBackupName.equals("") || newFile.exists()) {
                            return;
                        }
                        if (!file.renameTo(newFile)) {
                            return;
                        }
                        // Title and path are updated in the shared map only after renameTo
                        // succeeds, so the list never points at a file that was not renamed.
                        backup.put("title", mBackupName);
                        backup.put(KEY_PATH, newFile.getAbsolutePath());
                        mAdapter.notifyDataSetChanged();
                        d.dismiss();
                    }
                })
                .show();
    }

    class BackupComparator implements Comparator<HashMap<String, Object>> {
        @Override
        public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
            String itemTitle1 = (String) object1.get("title");
            String itemTitle2 = (String) object2.get("title");
            // String.compareTo is case-sensitive and compares char codes, so "Zeta" sorts before
            // "alpha".
            return itemTitle1.compareTo(itemTitle2);
        }

    }

}
