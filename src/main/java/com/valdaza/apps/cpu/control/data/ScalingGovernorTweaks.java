package com.valdaza.apps.cpu.control.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.valdaza.apps.cpu.control.receivers.BootReceiver;
import com.valdaza.apps.cpu.control.util.CpuUtil;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.cpucontrol.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScalingGovernorTweaks extends BaseListView {

    /**
     * The governor name is appended to this, so "ondemand" gives
     * /sys/devices/system/cpu/cpufreq/ondemand.
     */
    public static final String CPUFREQ = "/sys/devices/system/cpu/cpufreq/";
    public static final String KEY_SCALING_GOVERNOR = "scaling_governor";
    public static final String KEY_APPLY_GOVERNOR_TWEAKS_AT_BOOT = "apply_governor_tweaks_at_boot";
    /**
     * Bound to the Looper of the thread that runs the constructor; loadTweaks posts its view
     * updates through it.
     */
    private static Handler mHandler;
    /**
     * Set by getGovernorTweaks and by the governor drop-down; it prefixes every boot key written
     * to "cpu_info".
     */
    public static String mScalingGovernor;
    private static String[] mAvailableScalingGovernors;
    private static SharedPreferences mPrefs;
    private OnLoadListener mOnLoadListener;
    private static GovernorTweaksAdapter mAdapter;
    private static List<GovernorTweak> mGovernorTweaks;
    /**
     * Latest dialog text; stays null until the user types, which is how an untouched dialog is
     * told apart.
     */
    private static String mTweakValue;
    /**
     * Records a save requested before the load finished; the posted load callback acts on it and
     * clears it.
     */
    private static boolean mSaveBootValuesOnLoad;

    public ScalingGovernorTweaks(Activity activity) {
        // Uses the root of the activity's content view as the list container.
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    public ScalingGovernorTweaks(Context context, ViewGroup listGroupView) {
        super(context, listGroupView);
        mHandler = new Handler();
        mAdapter = new GovernorTweaksAdapter(context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        mListView.setOnItemClickListener(mOnItemClickListener);
        loadTweaks();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View v,
                                final int position, final long id) {
            // The adapter holds the very list stored in mGovernorTweaks, so editing this object
            // also changes what saveBootValues writes.
            final GovernorTweak tweak = mAdapter.getItem(position);
            editTweak(tweak);
        }

    };

    private void editTweak(final GovernorTweak tweak) {
        // Cleared so text from an earlier dialog cannot be applied to this tweak.
        mTweakValue = null;
        new EasyDialog.Builder(mContext)
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .setTitle(tweak.name)
                .setEditText(tweak.value, tweak.value,
                        new TextWatcher() {

                            @Override
                            public void beforeTextChanged(
                                    final CharSequence s, final int start,
                                    final int count, final int after) {
                            }

                            @Override
                            public void onTextChanged(
                                    final CharSequence s, final int start,
                                    final int before, final int count) {
                                mTweakValue = s.toString();
                            }

                            @Override
                            public void afterTextChanged(final Editable s) {
                            }
                        })
                .setPositiveButton(R.string.db_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                // With no typing the value stays as it was and no command runs.
                                if (mTweakValue != null) {
                                    tweak.value = mTweakValue;
                                    mAdapter.notifyDataSetChanged();
                                    // Execute tweak using root shell command
                                    Root.executeAsRoot(new String[]{"echo '"
                                            + tweak.value.replace("'", "'\\''") + "' > "
                                            + tweak.path});
                                    if (mPrefs.getBoolean(
                                            KEY_APPLY_GOVERNOR_TWEAKS_AT_BOOT,
                                            false)) {
                                        final SharedPreferences.Editor editor = mContext
                                                .getSharedPreferences(
                                                        "cpu_info", Context.MODE_PRIVATE)
                                                .edit();
                                        // Key example: governor "ondemand" and name "up threshold"
                                        // give "ondemand_up_threshold", which restores the file's
                                        // underscores.
                                        editor.putString(mScalingGovernor
                                                        + "_"
                                                        + tweak.name.replaceAll(
                                                        " ", "_"),
                                                tweak.value);
                                        editor.commit();
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.db_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    private static class GovernorTweaksAdapter extends BaseAdapter {

        private List<GovernorTweak> mTweaks;
        private LayoutInflater mInflater;

        public GovernorTweaksAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // mTweaks is null until setListItems; loadTweaks sets the items before attaching the
            // adapter, so its path never counts a null list.
            return mTweaks.size();
        }

        @Override
        public GovernorTweak getItem(final int position) {
            return mTweaks.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Position doubles as id, so ids do not survive a reload that changes the list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The holder caches both text views in the row's tag, so a recycled row skips
                // findViewById.
                convertView = mInflater.inflate(R.layout.governor_tweak, null);
                holder = new ViewHolder();
                holder.mName = (TextView) convertView.findViewById(R.id.name);
                holder.mValue = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A position past the end returns null instead of throwing.
            if (position >= mTweaks.size()) {
                Log.d("GovernorTweakAdapter",
                        "position out of range in adapter");
                return null;
            }
            final GovernorTweak tweak = getItem(position);
            holder.setGovernorTweak(tweak);
            return convertView;
        }

        public void setListItems(final List<GovernorTweak> tweaks) {
            mTweaks = tweaks;
        }

        public class ViewHolder {
            private TextView mName;
            private TextView mValue;

            private void setGovernorTweak(final GovernorTweak item) {
                mName.setText(item.name);
                mValue.setText(item.value);
            }
        }
    }

    /**
     * path is the absolute file, name is the file name with underscores shown as spaces, and value
     * is the contents as read; only value is changed afterwards, by the dialog.
     */
    public static class GovernorTweak {

        public String path;
        public String name;
        public String value;

        public GovernorTweak(final String _path, final String _name,
                             final String _value) {
            path = _path;
            name = _name;
            value = _value;
        }

    }

    /**
     * Reads the current governor, which also resets mScalingGovernor, then through root sets its
     * directory to 755 and its files to 644 so they can be listed and read. An unlistable
     * directory gives an empty list. It runs shell commands and file reads, so loadTweaks calls it
     * off the UI thread.
     */
    public static List<GovernorTweak> getGovernorTweaks() {
        final List<GovernorTweak> tweaks = new ArrayList<GovernorTweak>();
        mScalingGovernor = CpuUtil.getCurrentScalingGovernor();
        final File base = new File(CPUFREQ, mScalingGovernor);
        Shell.su.run(new String[]{"chmod 755 " + base});
        Shell.su.run("chmod 644 " + base + "/*");
        final File[] files = base.listFiles();
        if (files != null) {
            for (final File file : files) {
                final String path = file.getAbsolutePath();
                // E.g. "up_threshold" is shown as "up threshold".
                final String name = file.getName().replaceAll("_", " ");
                final String value = CpuUtil.readFile(path);
                tweaks.add(new GovernorTweak(path, name, value));
            }
        }
        // Case-insensitive by display name, so "Sampling rate" sorts before "up threshold".
        Collections.sort(tweaks, new Comparator<GovernorTweak>() {
            @Override
            public int compare(final GovernorTweak t1, final GovernorTweak t2) {
                return t1.name.compareToIgnoreCase(t2.name);
            }
        });
        return tweaks;
    }

    /**
     * Saves the governor and every loaded tweak into "cpu_info" for applying at boot. This needs a
     * finished load, since mGovernorTweaks is null before that, so a call before then is left to
     * the load, which saves the values when it finishes with the option still on.
     */
    private void saveBootValues() {
        if (mGovernorTweaks == null) {
            mSaveBootValuesOnLoad = true;
            return;
        }
        final SharedPreferences.Editor editor = mContext
                .getSharedPreferences("cpu_info", Context.MODE_PRIVATE).edit();
        // The governor is saved with the tweaks so the stored values can be matched to it.
        editor.putString(KEY_SCALING_GOVERNOR, mScalingGovernor);
        String keyName;
        for (final GovernorTweak tweak : mGovernorTweaks) {
            keyName = mScalingGovernor + "_"
                    + tweak.name.replaceAll(" ", "_");
            editor.putString(keyName, tweak.value);
        }
        editor.commit();
    }

    @Override
    public ActionBar getSupportActionBar() {
        // Gives the action bar of either supported activity type; for any other context it is null
        // and both action bar methods do nothing.
        if (mContext instanceof SherlockActivity) {
            return ((SherlockActivity) mContext).getSupportActionBar();
        } else if (mContext instanceof SherlockFragmentActivity) {
            return ((SherlockFragmentActivity) mContext).getSupportActionBar();
        }
        return null;
    }

    public void loadTweaks() {
        showProgress();
        hideList();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // Both reads touch the shell or sysfs, so they run on the worker thread and are
                // stored in the static fields before the post.
                mAvailableScalingGovernors = CpuUtil.getAvailableScalingGovernors();
                mGovernorTweaks = getGovernorTweaks();
                // View and adapter changes have to happen on the handler's thread, not this
                // worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener runs before the adapter is attached, but after both static
                        // fields are filled.
                        if (mOnLoadListener != null) {
                            mOnLoadListener.onFinished();
                        }
                        mAdapter.setListItems(mGovernorTweaks);
                        mListView.setAdapter(mAdapter);
                        // Saves only if a request was pending and the option is still on; the flag
                        // is cleared either way, so a stale request does not carry into a later
                        // load.
                        if (mSaveBootValuesOnLoad
                                && mPrefs.getBoolean(KEY_APPLY_GOVERNOR_TWEAKS_AT_BOOT, false)) {
                            saveBootValues();
                        }
                        mSaveBootValuesOnLoad = false;
                        hideProgress();
                        showList();
                        // An empty directory shows the no_gov_tweaks message instead of a blank
                        // list.
                        showEmptyList(mGovernorTweaks.isEmpty(),
                                R.string.no_gov_tweaks);
                    }
                });
            }
        }.start();
    }

    /**
     * ActionBarSherlock Methods.
     */
    public void onCreateOptionsMenu(Menu menu) {
        final boolean atBoot = mPrefs.getBoolean(
                KEY_APPLY_GOVERNOR_TWEAKS_AT_BOOT, false);
        final ActionBar actionBar = getSupportActionBar();
        // Only added on API 14 and newer, and only when an action bar exists.
        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final CheckBox cb = new CheckBox(mContext);
            cb.setText(mContext.getString(R.string.cb_apply_at_boot));
            cb.setChecked(atBoot);
            final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            // A 5 dp right margin, converted to pixels.
            lp.setMargins(0, 0, convertDpToPx(5.0F), 0);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked) {
                    // commit writes before returning, so the prefs handed to BootReceiver already
                    // hold the new choice.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean(
                            KEY_APPLY_GOVERNOR_TWEAKS_AT_BOOT,
                            isChecked);
                    editor.commit();
                    BootReceiver.setBootReceiverState(mContext,
                            BootReceiver
                                    .enableKernelTweaksBootReceiver(mPrefs));
                    // Turning the option on snapshots the current values; turning it off leaves
                    // earlier ones in "cpu_info".
                    if (isChecked) {
                        saveBootValues();
                    }
                }
            });
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(cb, lp);
        }
    }

    public void setNavigationList() {
        final ActionBar actionBar = getSupportActionBar();
        // Both governor fields come from loadTweaks, so this does nothing until a load has
        // finished, e.g. when called from the OnLoadListener.
        if (actionBar == null || mAvailableScalingGovernors == null
                || mScalingGovernor == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Make an array adapter that holds all items
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, mAvailableScalingGovernors);
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        // Set the adapter and callback
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter,
                new ActionBar.OnNavigationListener() {
                    @Override
                    public boolean onNavigationItemSelected(
                            final int itemPosition, final long itemId) {
                        // itemPosition indexes the same array that backs the drop-down adapter.
                        final String g = mAvailableScalingGovernors[itemPosition];
                        // Picking the active governor writes and reloads nothing, including when
                        // the initial selection set below reports it.
                        if (!g.equals(mScalingGovernor)) {
                            mScalingGovernor = g;
                            // Only cpu0's scaling_governor is written.
                            Shell.RootShell
                                    .execute("echo "
                                            + mScalingGovernor
                                            + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
                            // The reload reads the current governor again and lists its own
                            // directory, so the list follows the switch.
                            loadTweaks();
                            if (mPrefs.getBoolean(
                                    KEY_APPLY_GOVERNOR_TWEAKS_AT_BOOT, false)) {
                                final SharedPreferences.Editor editor = mContext
                                        .getSharedPreferences("cpu_info", Context.MODE_PRIVATE)
                                        .edit();
                                // Only the governor key is saved here; tweak values reach
                                // "cpu_info" through dialog edits or by turning the checkbox on.
                                editor.putString(KEY_SCALING_GOVERNOR,
                                        mScalingGovernor);
                                editor.commit();
                            }
                        }
                        return true;
                    }
                });
        // Falls back to the first entry when the current governor is not in the list.
        int selection = 0;
        for (int i = 0; i < mAvailableScalingGovernors.length; i++) {
            if (mAvailableScalingGovernors[i].equals(mScalingGovernor)) {
                selection = i;
            }
        }
        actionBar.setSelectedNavigationItem(selection);
    }

    /**
     * Called on the handler's thread when a load finishes.
     */
    public static interface OnLoadListener {
        void onFinished();
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnLoadListener(final OnLoadListener listener) {
        mOnLoadListener = listener;
    }

}
