/*
 * Shows and edits the user's own host entries stored in the ad database, one list type at a time,
 * and can write those lists into the hosts file. Every row is read once into mListItems, an
 * in-memory cache shared by all types, and loadList filters that cache by the current type into
 * the adapter. Add, edit, toggle and delete change the cache, the adapter and the database
 * together, so the three stay in step without rereading. Import, export and apply do their file
 * work on worker threads and post UI results back through mHandler.
 */
package com.valdaza.apps.ad.blocker.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.util.AdDatabase;
import com.valdaza.apps.ad.blocker.util.Consts;
import com.valdaza.apps.ad.blocker.util.HostsInstaller;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialogListAdapter;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.adblocker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdLists extends BaseListView {

    private static final String TAG = "AdLists";

    /**
     * Cache of every row across all list types, filled by getAdLists on the first loadList; null
     * means it must be reread. The adapter holds only the items of mType, and they are the same
     * objects as in this cache, so a change to an item shows in both.
     */
    private List<EasyDialog.ListItem> mListItems;

    private EasyDialogListAdapter mAdapter;
    private AdDatabase mDb;
    /**
     * Created with no looper argument, so it posts to the thread that built this view; the worker
     * threads below use it to get back to that thread.
     */
    private Handler mHandler;

    /**
     * List type shown now, set by loadList; new rows get this type, and it picks which dialog add
     * and edit open.
     */
    private String mType;
    /**
     * Last text typed into the single-field add or edit dialog, written by mHostnameTextWatcher on
     * each change and read when the positive button is pressed.
     */
    private String mHostname;

    /**
     * Ids for the options menu; each is added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_ADD = 1;
    private static final int MENU_IMPORT = 2;
    private static final int MENU_EXPORT = 3;
    private static final int MENU_DELETE_ALL = 4;
    private static final int MENU_APPLY_NOW = 5;

    /**
     * A tap flips the item's enabled state rather than opening it.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            toggleEnabledSetting(mAdapter.getItem(position));
        }
    };

    private TextWatcher mHostnameTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mHostname = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returning true consumes the long press, so the tap listener does not also fire.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            showLongClickOptions(mAdapter.getItem(position));
            return true;
        }
    };

    /**
     * Passes the root view above the activity's content view as rootView.
     */
    public AdLists(Activity activity) {
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    /**
     * Wires the adapter, which starts empty, to mListView from the base class; nothing is loaded
     * until loadList is called with a type.
     */
    public AdLists(Context context, ViewGroup rootView) {
        super(context, rootView);

        mDb = new AdDatabase(context);

        mAdapter = new EasyDialogListAdapter(context, new ArrayList<EasyDialog.ListItem>(), EasyDialogListAdapter.TYPE_MULTI_CHOICE);
        mHandler = new Handler();

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
    }

    /**
     * Writes the row first so that getLastID can supply the new row's id for the item's data
     * array, laid out as id, type, hostname, ip, enabled. loadList must have run before, so the
     * cache is not null. The item joins the cache, and loadList then refilters and resorts the
     * adapter, so the new item appears in sorted place rather than at the end.
     */
    private void addHostname(String hostname, String ip) {
        mDb.open(false);
        mDb.createRow(mType, hostname, ip, AdDatabase.ENABLED);
        EasyDialog.ListItem li = new EasyDialog.ListItem(hostname, true);
        li.data = new Object[] {
                mDb.getLastID(), mType, hostname, ip, true
        };
        mListItems.add(li);
        mDb.close();
        loadList(mType);
    }

    /**
     * Dialog with both a hostname and an ip field, for the Redirection type. Both values are read
     * straight from the fields when the add button is pressed, so the text watcher plays no part
     * here.
     */
    private void addRedirection() {
        View view = ((LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.ad_redirection, null);
        final EditText ed_ip = (EditText) view.findViewById(R.id.edittext_ip);
        final EditText ed_url = (EditText) view.findViewById(R.id.edittext_hostname);

        new EasyDialog.Builder(mContext)
                .setIcon(R.drawable.tb_add)
                .setTitle(R.string.db_add)
                .setView(view)
                .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.db_add, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String hostname = ed_url.getText().toString();
                        String ip = ed_ip.getText().toString();
                        // A value is refused when it is empty or holds any space, so "a b" fails
                        // while "ab" passes; no other format check is made. On refusal the error
                        // dialog opens.
                        if (hostname == null || hostname.equals("") || hostname.contains(" ")
                                || ip == null || ip.equals("") || ip.contains(" ")) {
                            showInvalidValuesDialog();
                        } else {
                            addHostname(hostname, ed_ip.getText().toString());
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Single-field dialog for every type other than Redirection; the ip is fixed to the loopback
     * address, so each such host maps to the local machine.
     */
    private void addSite() {
        new EasyDialog.Builder(mContext)
                .setIcon(R.drawable.tb_add)
                .setTitle(R.string.db_add)
                .setMessage(R.string.dm_hostname)
                .setEditText("", mContext.getString(R.string.hostname_hint), mHostnameTextWatcher)
                .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.db_add, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mHostname is only what the watcher last saw; the same empty-or-space
                        // check as the redirection dialog applies.
                        if (mHostname == null || mHostname.equals("") || mHostname.contains(" ")) {
                            showInvalidValuesDialog();
                        } else {
                            addHostname(mHostname, "127.0.0.1");
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Picks the dialog by exact, case-sensitive match on type: "Redirection" gets hostname and ip
     * fields, any other type only a hostname.
     */
    private void addSite(String type) {
        if (type.equals("Redirection")) {
            addRedirection();
        } else {
            addSite();
        }
    }

    /**
     * Updates an item's hostname and ip in place, in the adapter, the cache and the database. The
     * enabled flag is read from li.checked, so updateRow writes the current state back unchanged.
     * Example: editing item id 7 from label a to b sets data[2] and the label to b, then every
     * cached item whose data[0] is 7 gets the same values before row 7 is updated.
     */
    private void commitEdit(EasyDialog.ListItem li, String hostname, String ip) {
        Object[] objects = (Object[]) li.data;
        int id = (Integer) objects[0];
        int enabled = li.checked.booleanValue() ? AdDatabase.ENABLED : AdDatabase.DISABLED;

        // Index 2 is the hostname and index 3 the ip, as laid out in addHostname and getAdLists.
        objects[3] = ip;
        objects[2] = hostname;
        li.label = hostname;

        mAdapter.notifyDataSetChanged();

        // Items are matched by row id, not by object, so any cached item with the same id is
        // updated too; for the item shown, which is the cached object itself, this rewrites the
        // same values.
        for (EasyDialog.ListItem listitem : mListItems) {
            objects = (Object[]) listitem.data;
            if ((Integer) objects[0] == id) {
                objects[2] = hostname;
                objects[3] = ip;
                listitem.label = hostname;
            }
        }

        mDb.open(false);
        mDb.updateRow(id, mType, hostname, ip, enabled);
        mDb.close();
    }

    /**
     * Clears the rows of every type, not only mType, then nulls the cache so loadList rereads the
     * now empty table.
     */
    private void deleteAll() {
        mDb.open(false);
        mDb.deleteAll();
        mDb.close();
        mListItems = null;
        loadList(mType);
    }

    /**
     * Removes the row by id and, only if the database reports success, drops the item from the
     * adapter and the cache and refreshes the empty-list message. Returns whether the delete
     * succeeded; on failure the list is left as it was.
     */
    private boolean deleteItem(EasyDialog.ListItem li) {
        mDb.open(false);
        boolean successful = false;
        Object[] objects = (Object[]) li.data;
        int id = (Integer) objects[0];
        if (mDb.deleteRow(id)) {
            successful = true;
            mAdapter.getListItems().remove(li);
            mListItems.remove(li);
            mAdapter.notifyDataSetChanged();

            // The empty state depends on the adapter, which holds only mType, so emptying one type
            // shows the message even while other types still have rows.
            showEmptyList(mAdapter.getListItems().isEmpty(), R.string.empty_adlist);
            setSmallMessage(R.string.empty_adlist_hint);
            setSmallMessage(mAdapter.getListItems().isEmpty());
        }
        mDb.close();
        return successful;
    }

    /**
     * Edit dialog for a plain hostname; the field starts with the current label, and saving sets
     * the ip to the loopback address.
     */
    private void editItem(final EasyDialog.ListItem li) {
        new EasyDialog.Builder(mContext)
                .setIcon(R.drawable.edit)
                .setTitle(R.string.db_edit)
                .setMessage(R.string.dm_hostname)
                .setEditText(li.label, mContext.getString(R.string.hostname_hint),
                        mHostnameTextWatcher)
                .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.db_edit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mHostname == null || mHostname.equals("") || mHostname.contains(" ")) {
                            showInvalidValuesDialog();
                        } else {
                            commitEdit(li, mHostname, "127.0.0.1");
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Same type dispatch as addSite(String).
     */
    private void editItem(EasyDialog.ListItem li, String type) {
        if (type.equals("Redirection")) {
            editRedirection(li);
        } else {
            editItem(li);
        }
    }

    /**
     * Pre-fills both fields from the item, the ip from data index 3. Saving passes the typed
     * values, after the empty-or-space check, to commitEdit.
     */
    private void editRedirection(final EasyDialog.ListItem li) {
        String ip = (String) ((Object[]) li.data)[3];

        View view = ((LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.ad_redirection, null);
        final EditText ed_ip = (EditText) view.findViewById(R.id.edittext_ip);
        final EditText ed_url = (EditText) view.findViewById(R.id.edittext_hostname);

        ed_url.setText(li.label);
        ed_ip.setText(ip);

        new EasyDialog.Builder(mContext)
                .setIcon(R.drawable.edit)
                .setTitle(R.string.db_edit)
                .setView(view)
                .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String hostname = ed_url.getText().toString();
                        String ip = ed_ip.getText().toString();
                        if (hostname == null || hostname.equals("") || hostname.contains(" ")
                                || ip == null || ip.equals("") || ip.contains(" ")) {
                            showInvalidValuesDialog();
                        } else {
                            commitEdit(li, hostname, ip);
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Returns a new sorted list of the items whose data index 1 equals type exactly; the input
     * list is not changed, and the returned items are the same objects. An empty input or no match
     * gives an empty list.
     */
    public static List<EasyDialog.ListItem> filterListByType(List<EasyDialog.ListItem> list,
            String type) {
        List<EasyDialog.ListItem> filteredList = new ArrayList<EasyDialog.ListItem>();
        for (EasyDialog.ListItem li : list) {
            String listType = (String) ((Object[]) li.data)[1];
            if (listType.equals(type))
                filteredList.add(li);
        }
        Collections.sort(filteredList, EasyDialog.LIST_ITEM_COMPARATOR);
        return filteredList;
    }

    /**
     * Loads every row of the ad database as list items. Each item's data holds
     * the id, list type, hostname, ip and enabled state.
     */
    public static List<EasyDialog.ListItem> getAdLists(Context context) {
        List<EasyDialog.ListItem> list = new ArrayList<EasyDialog.ListItem>();
        AdDatabase db = null;
        Cursor c = null;
        try {
            db = new AdDatabase(context);
            db.open(false);
            c = db.fetchAll();
            // Rows are walked by count, from the first row and stepping once per item, so an empty
            // table gives no items.
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) {
                int id = c.getInt(AdDatabase.INDEX_ROWID);
                String listType = c.getString(AdDatabase.INDEX_TYPE);
                String hostname = c.getString(AdDatabase.INDEX_URL);
                String ip = c.getString(AdDatabase.INDEX_IP);
                // A stored enabled value counts as true only when it equals AdDatabase.ENABLED;
                // any other number reads as disabled.
                boolean enabled = c.getInt(AdDatabase.INDEX_ENABLED) == AdDatabase.ENABLED ? true : false;
                EasyDialog.ListItem li = new EasyDialog.ListItem(hostname, enabled);
                li.data = new Object[] {
                        id, listType, hostname, ip, enabled
                };
                list.add(li);
                c.moveToNext();
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed getting values from database", e);
        } catch (Exception e) {
            Log.e(TAG, "Failed getting values from database", e);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Sorted with the same comparator as filterListByType, so a filtered list keeps this
        // order.
        Collections.sort(list, EasyDialog.LIST_ITEM_COMPARATOR);
        return list;
    }

    /**
     * Shared error dialog for every add and edit whose values fail the empty-or-space check.
     */
    private void showInvalidValuesDialog() {
        new EasyDialog.Builder(mContext)
                .setTitle(R.string.dt_error)
                .setMessage(R.string.dm_enter_valid_values)
                .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Menu positions are tied to the arrays: index 0 is edit and 1 is delete, matching which in
     * the click handler below. The menu dialog is dismissed before the chosen action opens its own
     * dialog.
     */
    private void showLongClickOptions(final EasyDialog.ListItem li) {
        String[] items = new String[] {
                mContext.getString(R.string.db_edit), mContext.getString(R.string.db_delete)
        };
        Drawable[] icons = new Drawable[] {
                mContext.getResources().getDrawable(R.drawable.edit),
                mContext.getResources().getDrawable(R.drawable.tb_delete),
        };
        new EasyDialog.Builder(mContext)
                .setTitle(li.label)
                .setItems(icons, items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                editItem(li, mType);
                                break;
                            case 1:
                                deleteItem(li);
                                break;
                        }
                    }
                })
                .setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Flips the item's checked state and mirrors it into data index 4, copies it to every cached
     * item with the same row id, then writes only the enabled flag to the database. Example: an
     * enabled item with id 3 becomes unchecked, data[4] turns false, and updateEnabledSetting gets
     * 3 and false.
     */
    private void toggleEnabledSetting(EasyDialog.ListItem li) {
        Object[] objects = (Object[]) li.data;
        int id = (Integer) objects[0];

        li.checked = !li.checked;
        objects[4] = li.checked;

        mAdapter.notifyDataSetChanged();

        for (EasyDialog.ListItem listitem : mListItems) {
            objects = (Object[]) listitem.data;
            if ((Integer) objects[0] == id) {
                listitem.checked = li.checked;
                objects[4] = listitem.checked;
            }
        }

        mDb.open(false);
        mDb.updateEnabledSetting(id, li.checked);
        mDb.close();
    }

    /**
     * Applies the user lists to the hosts file through HostsInstaller on a worker thread, behind a
     * progress dialog that can be neither cancelled nor closed by touching outside it.
     */
    public void apply() {
        final HostsInstaller installer = new HostsInstaller(mContext);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final EasyDialog pbarDialog = new EasyDialog.Builder(mContext)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setTitle(R.string.please_wait)
                .setIndeterminateProgress(R.string.dm_installing_hosts)
                .show();
        new Thread() {
            public void run() {
                // Prepares a looper on the worker thread, so code run here that needs one, such as
                // creating a Handler or a Toast, does not throw.
                Looper.prepare();
                // The hosts path comes from preferences, with the system hosts file as the
                // default.
                String hostsPath = prefs.getString("adblocker_hosts_path",
                        "/system/etc/hosts");
                installer.applyUserLists(hostsPath);
                // When an AdBlocker instance exists, its hosts info is reread from the same path
                // and its refresh runnable is posted to mHandler; any exception in this step is
                // swallowed, so the dismissal below still runs.
                AdBlocker adBlocker = AdBlocker.getAdBlocker();
                if (adBlocker != null) {
                    try {
                        adBlocker.setHostsInfo(adBlocker.getHostsInfo(hostsPath));
                        mHandler.post(adBlocker.mLoadHostsInfo);
                    } catch (Exception e) {
                    }
                }
                // Dismissal is posted because the dialog belongs to the handler's thread, not to
                // this worker.
                mHandler.post(new Runnable() {
                    public void run() {
                        pbarDialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * Copies the app's database file into the ad lists directory on a worker thread, creating the
     * directory first, then posts a toast back through mHandler once copyFile returns.
     */
    public void exportDatabase() {
        new Thread() {
            public void run() {
                Looper.prepare();
                File internalDB = mContext.getDatabasePath("AdBlocker.db");
                File externalDB = new File(Consts.Places.HOSTS_ADLISTS_DIRECTORY,
                        "AdBlocker.db");
                externalDB.getParentFile().mkdirs();
                FileUtil.copyFile(internalDB, externalDB);
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, R.string.tst_exported_db, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }.start();
    }

    /**
     * Checks for the exported file on the calling thread and stops with a toast if it is absent.
     * Otherwise the file replaces the app's database on a worker thread, and the posted runnable
     * reloads mType so the list shows the imported rows.
     */
    public void importDatabase() {
        File database = new File(Consts.Places.HOSTS_ADLISTS_DIRECTORY, "AdBlocker.db");
        if (!database.exists()) {
            Toast.makeText(mContext, R.string.tst_db_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        new Thread() {
            public void run() {
                Looper.prepare();
                File internalDB = mContext.getDatabasePath("AdBlocker.db");
                File externalDB = new File(Consts.Places.HOSTS_ADLISTS_DIRECTORY,
                        "AdBlocker.db");
                FileUtil.copyFile(externalDB, internalDB);
                mHandler.post(new Runnable() {
                    public void run() {
                        // Nulling the cache here, on the handler's thread, forces loadList to
                        // reread the database instead of showing the rows read before the import.
                        mListItems = null;
                        loadList(mType);
                        Toast.makeText(mContext, R.string.tst_imported_db, Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }.start();
    }

    /**
     * Sets the current type, reads the database only when the cache is null, and replaces the
     * adapter's contents with that type's sorted items. Switching types later reuses the cache
     * without touching the database.
     */
    public void loadList(String listType) {
        mType = listType;
        if (mListItems == null) {
            mListItems = getAdLists(mContext);
        }
        List<EasyDialog.ListItem> filteredList = filterListByType(mListItems, mType);

        mAdapter.getListItems().clear();
        mAdapter.getListItems().addAll(filteredList);
        mAdapter.notifyDataSetChanged();

        // The empty-list message and the small hint show only when this type has no items.
        showEmptyList(filteredList.isEmpty(), R.string.empty_adlist);
        setSmallMessage(R.string.empty_adlist_hint);
        setSmallMessage(filteredList.isEmpty());
    }

    /**
     * Item ids are the MENU_ constants that onOptionsItemSelected switches on; only Add is always
     * shown in the action bar.
     */
    public void onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD, 0, mContext.getString(R.string.db_add))
                .setIcon(R.drawable.ic_action_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MENU_EXPORT, 0, mContext.getString(R.string.m_export_db)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MENU_IMPORT, 0, mContext.getString(R.string.m_import_db)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MENU_DELETE_ALL, 0, mContext.getString(R.string.m_delete_all_items))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MENU_APPLY_NOW, 0, mContext.getString(R.string.m_apply_now)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    /**
     * Returns true for the five items added in onCreateOptionsMenu and false for any other id,
     * leaving that id to other handlers. Add reads mType, so loadList must have set a type first.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                addSite(mType);
                return true;
            case MENU_IMPORT:
                importDatabase();
                return true;
            case MENU_EXPORT:
                exportDatabase();
                return true;
            case MENU_DELETE_ALL:
                deleteAll();
                return true;
            case MENU_APPLY_NOW:
                apply();
                return true;
        }
        return false;
    }

}
