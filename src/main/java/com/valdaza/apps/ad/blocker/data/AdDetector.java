/*
 * Drives the ad-detection screen. It scans installed apps for ad components, fills a list with the
 * apps in which ads were found, and offers per-app actions (uninstall, open, toggle ad components,
 * settings details, store page) through a dialog or a quick-action popup. Construction wires up
 * the list, the live-detection toggle and the scan listener, then starts the scan; each result is
 * appended, the list is re-sorted and the view refreshed. Both menus are built by getActions and
 * dispatched by handleAction, linked by string resource ids stored in each item's data.
 */
package com.valdaza.apps.ad.blocker.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.ad.blocker.adapter.AppListAdapter;
import com.valdaza.apps.ad.blocker.receivers.PackageReceiver;
import com.valdaza.apps.ad.blocker.types.AdProvider;
import com.valdaza.apps.ad.blocker.types.ScannedApp;
import com.valdaza.apps.ad.blocker.util.AdScanner;
import com.valdaza.apps.ad.blocker.util.AdScanner.OnScanListener;
import com.valdaza.apps.ad.blocker.util.PremiumFeatures;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.quickaction.ActionItem;
import com.valdaza.apps.quickaction.QuickAction;
import com.valdaza.apps.quickaction.QuickAction.OnActionItemClickListener;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.Shell.CommandResult;
import com.jrummyapps.adblocker.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdDetector {
    private static final String KEY_CLASS_PATH = "class_path";
    /**
     * Preference key for the live-detection toggle; it is written whenever the toggle changes and
     * read to restore the toggle.
     */
    public static final String KEY_ENABLE_LIVE_AD_DETECTION = "enable_live_ad_detection";
    /**
     * Preference key read once, at construction, to decide whether system apps are included in the
     * scan.
     */
    public static final String KEY_SCAN_SYSTEM_APPS = "scan_system_apps_for_ad_detection";
    private static final int MENU_PREFS = 1;
    private static final String TAG = "AdDetector";

    /**
     * Set by every constructor call, so it holds the latest instance; adapter rows use it to open
     * the quick-action menu.
     */
    private static AdDetector mAdDetector;

    /** Returns the current AdDetector instance, or null if non-created */
    public static AdDetector getAdDetector() {
        return mAdDetector;
    }

    private SharedPreferences mPrefs;
    private AdScanner mAdScanner;
    private Resources resources;
    private PackageManager mPm;
    private Context mContext;
    private AppListAdapter mAdapter;
    private ListView mListView;
    private TextView mEmptyText;

    /**
     * Only one of these two is assigned, depending on platform level. Both are found under the
     * same view id, and every later use repeats the same version check.
     */
    private Switch mLiveDetectionSwitch;
    private ToggleButton mLiveDetectionToggle;

    /** Creates an AdDetector */
    public AdDetector(Activity activity) {
        // Uses the root view of the activity's content, so the list, the empty text and the toggle
        // can be found anywhere in its layout.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    /** Creates an AdDetector */
    public AdDetector(Context context, ViewGroup rootView) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mAdScanner = new AdScanner(context);
        resources = context.getResources();
        mPm = context.getPackageManager();
        mContext = context;
        // Published before any view wiring, so callbacks that reach the detector through the
        // static accessor see this instance.
        mAdDetector = this;

        mAdapter = new AppListAdapter(context);
        mListView = (ListView) rootView.findViewById(R.id.listview);
        mEmptyText = (TextView) rootView.findViewById(R.id.empty_list_text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mLiveDetectionSwitch = (Switch) rootView.findViewById(R.id.toggle_live_detection);
            // The stored state is applied before the listener is attached, so restoring it does
            // not rewrite the preference or the receiver state.
            mLiveDetectionSwitch.setChecked(mPrefs.getBoolean(KEY_ENABLE_LIVE_AD_DETECTION, false));
            mLiveDetectionSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        } else {
            mLiveDetectionToggle = (ToggleButton) rootView.findViewById(R.id.toggle_live_detection);
            mLiveDetectionToggle.setChecked(mPrefs.getBoolean(KEY_ENABLE_LIVE_AD_DETECTION, false));
            mLiveDetectionToggle.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }

        // Enables or disables the toggle by the premium flag, leaving the restored checked state
        // untouched.
        setLiveAdDetectionState();

        // The adapter needs its list before it is attached, since getCount reads it; the scan
        // listener appends into this same list.
        mAdapter.setListItems(new ArrayList<ScannedApp>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);

        // The listener is registered before the scan is started. The listener fields are already
        // set here, because Java runs field initialisers before the constructor body.
        mAdScanner.setOnScanListener(mOnScanListener);
        mAdScanner.scanApps(mPrefs.getBoolean(KEY_SCAN_SYSTEM_APPS, false));
    }

    /**
     * Disables any selected ad activities, receivers, or services in the app.
     * 
     * @param app The scanned app to disable any ad components of
     */
    private void disableAdComponents(final ScannedApp app) {
        // Builds one checkable entry per ad provider, with entry index equal to provider index;
        // the click handler relies on that to update the right provider.
        final List<ListItem> items = new ArrayList<EasyDialog.ListItem>();
        final List<AdProvider> adProviders = app.getAdProviders();
        for (AdProvider provider : adProviders) {
            // The path is the package name, a slash, then the component name, for example
            // com.example.app/com.example.app.AdView, which is the form handed to the pm command.
            final String componentPath = app.getPackageInfo().packageName + "/"
                    + provider.getComponentName();
            ListItem item = new ListItem(provider.getProvider(), provider.isEnabled());
            item.subLabel = provider.getComponentName();
            item.data = componentPath;
            items.add(item);
        }

        new EasyDialog.Builder(mContext)
                .setTitle(app.getAppName())
                .setIcon(app.getAppIcon())
                .setMultiChoiceItems(items, new OnMultiChoiceClickListener() {
                    // Each tick runs the root command at once and mirrors the new state into the
                    // provider object. Cancel and Close only dismiss the dialog, so neither undoes
                    // changes already made.
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        String clsName = (String) items.get(which).data;
                        setComponentState(isChecked, clsName);
                        adProviders.get(which).setEnabled(isChecked);
                    }
                })
                .setNegativeButton(R.string.db_cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.db_close, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Returns the three fixed actions (uninstall, open, disable components), then a details entry
     * only if the settings package is installed and a store entry only if the store package is
     * installed. The list therefore holds three to five items, and positions can shift. Each
     * item's data holds its string resource id, so handlers find actions by id, not by index.
     */
    private List<ListItem> getActions(ScannedApp app) {
        final List<ListItem> actions = new ArrayList<ListItem>();
        ListItem uninstall = new ListItem(resources.getDrawable(R.drawable.tb_delete),
                mContext.getString(R.string.db_uninstall));
        ListItem open = new ListItem(app.getAppIcon(),
                mContext.getString(R.string.db_open));
        ListItem disable = new ListItem(resources.getDrawable(R.drawable.tb_prefs),
                mContext.getString(R.string.disable_components));
        uninstall.data = R.string.db_uninstall;
        open.data = R.string.db_open;
        disable.data = R.string.disable_components;
        actions.add(uninstall);
        actions.add(open);
        actions.add(disable);

        try {
            // Looked up only to check that the settings app is present and to borrow its icon; a
            // failed lookup just leaves the entry out.
            ApplicationInfo appInfo = mPm.getApplicationInfo("com.android.settings", 0);
            ListItem details = new ListItem(appInfo.loadIcon(mPm),
                    mContext.getString(R.string.app_details));
            details.data = R.string.app_details;
            actions.add(details);
        } catch (NameNotFoundException e) {
        }

        try {
            // Same pattern for the store app: if it is not installed, no store entry is offered.
            ApplicationInfo appInfo = mPm.getApplicationInfo("com.android.vending", 0);
            ListItem gPlay = new ListItem(appInfo.loadIcon(mPm),
                    mContext.getString(R.string.google_play));
            gPlay.data = R.string.google_play;
            actions.add(gPlay);
        } catch (NameNotFoundException e) {
        }
        return actions;
    }

    /** Handles selected action */
    private void handleAction(ScannedApp app, int action) {
        // The action is the string resource id stored by getActions; an id that matches none of
        // these branches does nothing.
        if (action == R.string.db_uninstall) {
            uninstallApp(mContext, app.getPackageInfo().packageName);
        } else if (action == R.string.db_open) {
            launchApp(mContext, app.getPackageInfo().packageName);
        } else if (action == R.string.disable_components) {
            disableAdComponents(app);
        } else if (action == R.string.app_details) {
            openAppDetails(mContext, app.getPackageInfo().packageName);
        } else if (action == R.string.google_play) {
            openAppDetailsInGooglePlay(mContext, app.getPackageInfo().packageName);
        }
    }

    /**
     * Starts the specified package's launcher activity. Returns a boolean value
     * indicating whether the activity was successfully launched.
     * 
     * @param context Context to use.
     * @param packageName Package to filter for.
     * @return A boolean value indicating whether the activity was successfully
     *         launched
     */
    public static boolean launchApp(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        // This is null when the package has no launch activity; startActivity then throws
        // NullPointerException, which is caught and reported as false.
        final Intent i = pm.getLaunchIntentForPackage(packageName);
        try {
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return false;
    }

    /**
     * Open a specific application detail page
     * 
     * @param context Context to use.
     * @param packageName Package of application
     * @return Whether open operation was successful
     */
    public static boolean openAppDetails(Context context, String packageName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag allows the activity to be started from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The settings details screen takes different inputs by platform level. Before Froyo it
        // needs an extra named after the settings package; on Froyo it needs a "pkg" extra; later
        // levels use a newer class with the package name as the data URI under the "pkg" scheme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", packageName);
        } else {
            intent.setClassName("com.android.settings",
                    "com.android.settings.applications.InstalledAppDetails");
            intent.setData(Uri.fromParts("pkg", packageName, null));
        }

        // Any exception on start, not only a missing activity, makes this return false.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Opens the specified package's page in Google Play Store.
     * 
     * @param context Context to use.
     * @param packageName Package to filter for.
     */
    public static void openAppDetailsInGooglePlay(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
        }
    }

    /** Disables/Enables component */
    public static CommandResult setComponentState(boolean enable, String clsPath) {
        String action;
        if (enable) {
            action = "enable";
        } else {
            action = "disable";
        }
        // Wraps the path in single quotes for the shell and turns each embedded quote into '\''
        // (close, escaped quote, reopen); for example, a'b becomes 'a'\''b'.
        String cmd = "pm " + action + " '" + clsPath.replace("'", "'\\''") + "'";
        // Runs the command through a root shell; the result is logged and then returned to the
        // caller unchanged.
        CommandResult output = Shell.RootShell.execute(new String[] { cmd });
        String title = "--- " + clsPath + " ---";
        String footer = "";
        // The footer is one dash per title character, so the log block lines up: for clsPath a/b
        // the title "--- a/b ---" has 11 characters, giving 11 dashes.
        for (int i = 0; i < title.length(); i++) {
            footer += "-";
        }
        Log.i(TAG, title);
        Log.i(TAG, "cmd:    " + cmd);
        Log.i(TAG, "stdout: " + output.stdout);
        Log.i(TAG, "stderr: " + output.stderr);
        Log.i(TAG, footer);
        return output;
    }

    /**
     * Enables/Disables live ad detection on app install/uninstall.
     * 
     * @param context
     *            Context to use
     * @param enabled
     *            Whether to enable ad detection, or disable it.
     */
    public static void setPackageReceiverEnabledState(Context context, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, PackageReceiver.class);
        int lastSettings = pm.getComponentEnabledSetting(cn);
        // Only an explicit enabled setting counts as set; the default state is treated as off.
        boolean set = lastSettings == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

        // Writes only when the requested state differs, so repeated calls do nothing, and
        // DONT_KILL_APP keeps this app's process running. With enabled false and the component in
        // its default state, nothing is written.
        if (!set && enabled) {
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else if (set && !enabled) {
            pm.setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Shows actions for the selected package.
     * 
     * @param app The selected app
     */
    private void showActionsDialog(final ScannedApp app) {
        // The items and the click handler share this list, so the clicked index maps straight to
        // an action.
        final List<ListItem> actions = getActions(app);

        new EasyDialog.Builder(mContext)
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .setTitle(app.getAppName())
                .setItems(actions, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is closed first, then the action is dispatched by its stored
                        // resource id.
                        final int action = (Integer) actions.get(which).data;
                        handleAction(app, action);
                    }
                })
                .setPositiveButton(R.string.db_cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Attempts to uninstall the specified package.
     * 
     * @param context Context to use.
     * @param packageName Package to uninstall.
     */
    public static void uninstallApp(Context context, String packageName) {
        // The package: URI asks the system uninstaller to confirm removal; a missing handler is
        // ignored.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
        }
    }

    /**
     * Creates menu options for AdDetector use. Should be called from within
     * host Activity
     * 
     * @param menu Menu to add items to
     */
    public void onCreateOptionsMenu(Menu menu) {
        // Adds one preferences entry under MENU_PREFS, the id that onOptionsItemSelected checks
        // for.
        menu.add(Menu.NONE, MENU_PREFS, Menu.NONE, mContext.getString(R.string.preferences))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    /**
     * Handles click events for custom options supplied from
     * {@link #onCreateOptionsMenu(Menu)}. Should be called from
     * within host Activity
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PREFS:
                // Returns true only for this entry, so the host can handle any other item itself.
                mContext.startActivity(new Intent(mContext, AdBlockerPrefs.class));
                return true;
            default:
                return false;
        }
    }

    /**
     * This should be called from host activity's onRestart() method
     */
    public void onRestart() {
        // Re-reads the stored preference so the toggle reflects changes made elsewhere, such as on
        // the preferences screen. The listener is already attached here, so a changed state also
        // re-applies the receiver state and saves the preference again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mLiveDetectionSwitch.setChecked(mPrefs.getBoolean(KEY_ENABLE_LIVE_AD_DETECTION, false));
        else
            mLiveDetectionToggle.setChecked(mPrefs.getBoolean(KEY_ENABLE_LIVE_AD_DETECTION, false));
    }

    /**
     * Changes only the enabled state, not the checked state, and relies on the constructor having
     * found the toggle for this platform level.
     */
    public void setLiveAdDetectionState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mLiveDetectionSwitch.setEnabled(PremiumFeatures.ENABLE_LIVE_AD_DETECTION);
        else
            mLiveDetectionToggle.setEnabled(PremiumFeatures.ENABLE_LIVE_AD_DETECTION);
    }

    /**
     * Shows a QuickAction menu using actions from given ScannedApp
     * 
     * @param anchor QuickAction menu display's anchor
     * @param app ScannedApp to populate QuickAction with
     */
    public void showActionsAsQuickAction(View anchor, final ScannedApp app) {
        final List<ListItem> actions = getActions(app);
        final QuickAction qa = new QuickAction(mContext);
        ActionItem actionItem = new ActionItem();
        // Action items are added in the same order as actions, so the clicked position indexes
        // that list directly.
        for (ListItem action : actions) {
            actionItem = new ActionItem();
            actionItem.setTitle(action.label);
            actionItem.setIcon(action.icon);
            qa.addActionItem(actionItem);
        }

        qa.setOnActionItemClickListener(new OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, final int pos, int actionId) {
                final int action = (Integer) actions.get(pos).data;
                handleAction(app, action);
            }
        });
        qa.show(anchor);
    }

    private OnScanListener mOnScanListener = new OnScanListener() {

        @Override
        public void onFinished(List<ScannedApp> results) {
            // The list is hidden only when the whole scan found nothing; otherwise visibility is
            // left as it is.
            if (results.isEmpty()) {
                mListView.setVisibility(View.GONE);
                mEmptyText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onProgressUpdate(PackageInfo packageInfo, ScannedApp scannedApp, int progress) {
            // Updates without a scanned app are skipped. Each found app is appended to the
            // adapter's own list, the whole list is re-sorted with the scanner's comparator, and
            // the view is refreshed, so rows stay ordered as results arrive.
            if (scannedApp != null) {
                mAdapter.getListItems().add(scannedApp);
                Collections.sort(mAdapter.getListItems(), AdScanner.mScannedAppComparator);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onScanning(int progress) {
        }

        @Override
        public void onStart() {
        }

    };

    /** When app is clicked */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's sorted list, which is the order shown on screen.
            final ScannedApp app = mAdapter.getItem(position);
            showActionsDialog(app);
        }
    };

    /** When app is long clicked */
    private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final ScannedApp app = mAdapter.getItem(position);
            showActionsAsQuickAction(view, app);
            // Returning true consumes the long press, so the normal click handler does not also
            // fire.
            return true;
        }
    };

    private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Called through the static field, which points to this instance because the
            // constructor set it. The receiver state is changed first, then the choice is saved
            // with a synchronous commit.
            mAdDetector.setPackageReceiverEnabledState(mContext, isChecked);
            final SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(KEY_ENABLE_LIVE_AD_DETECTION, isChecked);
            editor.commit();
        }
    };

}
