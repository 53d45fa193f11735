/*
 * Drives an editable list of sysctl tweaks. load() fetches the default tweaks from SysctlHelper,
 * then mLoadLayout inflates one row for each tweak whose key contains the current filter, with a
 * checkbox, text field or seek bar editor. Each editor writes pending edits into the tweak's new
 * value and shows a revert icon while the edit differs from the current value. The action bar list
 * navigation picks the filter from the first dotted segment of the keys. The options menu either
 * applies the modified tweaks on a worker thread or discards pending edits. The tweak list,
 * preferences and handler are static, so the most recently built instance's prefs and handler
 * serve every instance.
 */
package com.valdaza.apps.sysctl.conf.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.cpu.control.receivers.BootReceiver;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.sysctl.conf.types.SysctlTweak;
import com.valdaza.apps.sysctl.conf.util.SysctlHelper;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.cpucontrol.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SysctlTweaks {

    /**
     * Preference key for the boolean toggled by the action bar checkbox; once it is written,
     * BootReceiver derives the boot receiver state from the preferences.
     */
    public static final String KEY_APPLY_SYSCTL_TWEAKS_AT_BOOT = "apply_sysctl_tweaks_at_boot";
    /**
     * Preference key holding the key prefix, such as "vm.", that decides which rows mLoadLayout
     * shows; it persists across launches.
     */
    public static final String KEY_SYSCTL_FILTER = "sysctl_filter";
    private static final int MENU_APPLY_VALUES = Menu.FIRST;
    private static final int MENU_RESET_ALL = Menu.FIRST + 1;

    /**
     * Static state is shared by all instances; each constructor call replaces the prefs and
     * handler.
     */
    public static List<SysctlTweak> mTweaks;
    private Context mContext;
    public static SharedPreferences mPrefs;
    public static Handler mHandler;
    private OnLoadListener mOnLoadListener;
    /**
     * Unique first dotted segments of the keys, in first-seen order; navigation positions index
     * into this array.
     */
    private String[] mNavigationItems;
    /**
     * Key prefix ending in a dot. A row is shown when its key contains this string anywhere, not
     * only at the start.
     */
    private String mFilter;
    private LinearLayout mTweaksLayout;
    private LinearLayout mProgressLayout;


    /**
     * Rebuilds every row from scratch and should run on the handler's thread. Each shown tweak's
     * new value is reset to its current value, so pending edits on shown rows are dropped each
     * time this runs, while rows hidden by the filter keep theirs.
     */
    public Runnable mLoadLayout = new Runnable() {

        public void run() {

            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final int holo_green = mContext.getResources().getColor(R.color.holo);

            // Clearing first keeps repeated runs from stacking duplicate rows.
            mTweaksLayout.removeAllViews();
            if (mTweaksLayout.getVisibility() != View.VISIBLE) {
                mTweaksLayout.setVisibility(View.VISIBLE);
            }
            if (mProgressLayout.getVisibility() == View.VISIBLE) {
                mProgressLayout.setVisibility(View.GONE);
            }

            // The divider height is 1dp converted to pixels, and one params object is shared by
            // every divider.
            int height = (int) AndroidView.convertDpToPixel(1, mContext);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    height);

            for (final SysctlTweak tweak : mTweaks) {
                // Inflation happens before the filter test, so rows for filtered-out keys are
                // built and then dropped.
                View view = inflater.inflate(R.layout.sysctl_item,
                        mTweaksLayout, false);
                final TextView key = (TextView) view.findViewById(R.id.sysctl_key);
                final TextView desc = (TextView) view.findViewById(R.id.sysctl_desc);

                if (!tweak.getKey().contains(mFilter)) {
                    continue;
                }

                tweak.setNewValue(tweak.getValue());
                key.setText(tweak.getKey());

                // A resource id of -1 means the tweak has no description string, so the sysctl
                // path is shown instead.
                int stringResId = tweak.getStringResId();
                if (stringResId == -1) {
                    desc.setText(tweak.getPath());
                } else {
                    desc.setText(stringResId);
                }

                // The editor type decides which control becomes visible; any other type leaves the
                // row with only its key and description.
                switch (tweak.getEditor()) {
                    case CheckBox:
                        setCheckBox(tweak, view);
                        break;
                    case EditText:
                        setEditText(tweak, view);
                        break;
                    case SeekBar:
                        setSeekBar(tweak, view);
                        break;
                    default:
                        break;
                }

                ImageView divider = new ImageView(mContext);
                divider.setLayoutParams(params);
                divider.setBackgroundColor(holo_green);

                mTweaksLayout.addView(view);
                mTweaksLayout.addView(divider);
            }
        }
    };

    public Runnable mLoadNavigationList = new Runnable() {

        public void run() {
            setNavigationList();
        }
    };

    /**
     * Looks up views from the activity's root view, so the content view must already be set.
     */
    public SysctlTweaks(Activity activity) {
        this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
    }

    public SysctlTweaks(Context context, ViewGroup rootView) {
        // This overwrites the static prefs and handler for all instances. The no-argument Handler
        // binds to the constructing thread's Looper, so every posted rebuild runs on that thread.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
        mHandler = new Handler();

        // Falls back to "vm." when no filter has been saved.
        mFilter = mPrefs.getString(KEY_SYSCTL_FILTER, "vm.");

        mProgressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);
        mTweaksLayout = (LinearLayout) rootView.findViewById(R.id.sysctl_tweaks);
    }

    /**
     * Only tweaks whose new value differs from their value are applied; if none differ, a toast is
     * shown and nothing else happens. Otherwise a progress dialog stays up while a worker thread
     * writes each modified key and value through SysctlHelper.saveToSysctlConf, then reloads
     * /system/etc/sysctl.conf.
     */
    private void applyTweaks() {
        final List<SysctlTweak> tweaks = getModifiedTweaks();

        if (tweaks.isEmpty()) {
            Toast.makeText(mContext, R.string.tst_none_modified, Toast.LENGTH_LONG).show();
            return;
        }

        final EasyDialog pbarDialog = new EasyDialog.Builder(mContext)
                .setTitle(R.string.please_wait)
                .setIndeterminateProgress(R.string.dm_applying_tweaks)
                .show();
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();
                for (SysctlTweak tweak : tweaks) {
                    SysctlHelper.saveToSysctlConf(mContext, tweak.getKey(), tweak.getNewValue());
                    // Making the value equal the new value drops the tweak from getModifiedTweaks,
                    // and the rebuild then shows it with no revert icon.
                    tweak.setValue(tweak.getNewValue());
                }
                SysctlHelper.loadSysctl("/system/etc/sysctl.conf");
                // Both runnables go through the static handler in posting order, so the rows are
                // rebuilt before the dialog closes.
                SysctlTweaks.mHandler.post(mLoadLayout);
                SysctlTweaks.mHandler.post(new Runnable() {

                    public void run() {
                        pbarDialog.dismiss();
                    }
                });

            }
        }.start();
    }

    /**
     * Starts at 0, takes the default value if it parses as an int, then the current value if that
     * parses. Example: value "abc" with default "60" gives 60; when neither parses the result is
     * 0.
     */
    private int getCurrentValue(SysctlTweak tweak) {
        int currentVal = 0;
        try {
            currentVal = Integer.parseInt(tweak.getDefValue());
        } catch (NumberFormatException ex) {
        }
        try {
            currentVal = Integer.parseInt(tweak.getValue());
        } catch (NumberFormatException ex) {
        }
        return currentVal;
    }

    /**
     * Example: keys vm.swappiness, net.core.somaxconn and vm.dirty_ratio yield [vm, net]. A key
     * with no dot yields the whole key.
     */
    private String[] getNavigationItems() {
        List<String> list = new ArrayList<String>();
        for (SysctlTweak tweak : mTweaks) {
            String item = tweak.getKey().split("\\.", 0)[0];
            if (!list.contains(item)) {
                list.add(item);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Steps from the start value by the increment until reaching or passing the end value, and the
     * last step may overshoot. Example: start 0, end 10, increment 4 gives 0, 4, 8, 12; a current
     * value of 6 then makes 0, 4, 6, 8, 12 after sorting. The increment must be positive whenever
     * the start is below the end, or the loop never ends.
     */
    private List<Integer> getSeekBarValues(SysctlTweak tweak, int currentVal) {
        int increment = tweak.getIncrement();
        int endValue = tweak.getEndValue();
        int value = tweak.getStartValue();
        List<Integer> values = new ArrayList<Integer>();
        values.add(value);
        while (value < endValue) {
            value += increment;
            values.add(value);
        }
        // Inserting the current value guarantees the seek bar has an exact position for it.
        if (!values.contains(currentVal)) {
            values.add(currentVal);
            Collections.sort(values);
        }
        return values;
    }

    private void setCheckBox(final SysctlTweak tweak, View view) {
        final ImageView revert = (ImageView) view.findViewById(R.id.sysctl_revert);
        final CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);

        // Only the exact string "1" counts as checked; every other value shows as unchecked.
        final boolean isChecked = tweak.getValue().equals("1");

        box.setVisibility(View.VISIBLE);
        box.setText(isChecked ? R.string.enabled : R.string.disabled);
        box.setChecked(isChecked);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton checkbox,
                                         boolean checked) {
                box.setText(checked ? R.string.enabled : R.string.disabled);
                tweak.setNewValue(checked ? "1" : "0");
                // The revert icon compares against the checked state captured when the row was
                // built, not against the latest value.
                if (checked == isChecked) {
                    revert.setVisibility(View.GONE);
                } else {
                    revert.setVisibility(View.VISIBLE);
                }
            }
        });

        revert.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Restoring the checked state fires the listener, which resets the new value and
                // hides the revert icon.
                box.setChecked(isChecked);
            }
        });

    }

    private void setEditText(final SysctlTweak tweak, View view) {
        final ImageView revert = (ImageView) view.findViewById(R.id.sysctl_revert);
        final EditText editor = (EditText) view.findViewById(R.id.edit_value);

        editor.setVisibility(View.VISIBLE);
        // The hint keeps the current value visible while the field is empty.
        editor.setHint(tweak.getValue());
        // The text is set before the watcher is attached, so filling the field does not record a
        // pending edit.
        editor.setText(tweak.getValue());

        editor.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charsequence, int i,
                                          int j, int k) {
            }

            public void onTextChanged(CharSequence charsequence, int i, int j,
                                      int k) {
                // Every keystroke becomes the pending value unvalidated; clearing the field makes
                // the new value an empty string.
                tweak.setNewValue(charsequence.toString());
                if (charsequence.toString().equals(tweak.getValue())) {
                    revert.setVisibility(View.GONE);
                } else {
                    revert.setVisibility(View.VISIBLE);
                }
            }
        });

        revert.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Resetting the text fires onTextChanged, which restores the new value and hides
                // the icon.
                editor.setText(tweak.getValue());
            }
        });
    }

    private void setSeekBar(final SysctlTweak tweak, View view) {
        final ImageView revert = (ImageView) view.findViewById(R.id.sysctl_revert);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        final TextView seekBarText = (TextView) view.findViewById(R.id.seekbar_value);

        final int currentVal = getCurrentValue(tweak);
        final List<Integer> values = getSeekBarValues(tweak, currentVal);

        int progress = 0;
        int size = values.size();
        for (int i = 0; i < size; i++) {
            if (values.get(i) == currentVal) {
                progress = i;
            }
        }
        final int defaultProgress = progress;

        // With a maximum of size minus 1, each progress step is an index into values. Example:
        // five values give progress 0 to 4.
        seekBar.setMax(size - 1);
        // Progress is set before the listener is attached, so the initial position records no
        // edit.
        seekBar.setProgress(progress);
        seekBar.setVisibility(View.VISIBLE);
        seekBarText.setVisibility(View.VISIBLE);
        // Shows the number followed by the tweak's extra text.
        seekBarText.setText(String.format("%d%s", currentVal, tweak.getExtra()));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekbar, int progress,
                                          boolean fromUser) {
                int value = values.get(progress);
                seekBarText.setText(String.format("%d%s", value, tweak.getExtra()));
                // The pending value is stored as a decimal string so it compares with the string
                // value.
                tweak.setNewValue(Integer.toString(value));
                if (value == currentVal) {
                    revert.setVisibility(View.GONE);
                } else {
                    revert.setVisibility(View.VISIBLE);
                }
            }

            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            public void onStopTrackingTouch(SeekBar seekbar) {
            }
        });

        revert.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Moving back to the initial index fires onProgressChanged, which restores the new
                // value and hides the icon.
                seekBar.setProgress(defaultProgress);
            }
        });

    }

    /**
     * Returns null unless the context is a Sherlock activity or fragment activity; callers then
     * skip action bar setup.
     */
    public ActionBar getActionBar() {
        if (mContext instanceof SherlockActivity) {
            return ((SherlockActivity) mContext).getSupportActionBar();
        } else if (mContext instanceof SherlockFragmentActivity) {
            return ((SherlockFragmentActivity) mContext).getSupportActionBar();
        }
        return null;
    }

    /**
     * Checks every tweak, including ones hidden by the filter, so edits made under an earlier
     * filter stay pending and are applied too.
     */
    public List<SysctlTweak> getModifiedTweaks() {
        List<SysctlTweak> modifiedTweaks = new ArrayList<SysctlTweak>();
        for (SysctlTweak tweak : mTweaks) {
            if (!tweak.getValue().equals(tweak.getNewValue())) {
                modifiedTweaks.add(tweak);
            }
        }
        return modifiedTweaks;
    }

    /**
     * Must be called after construction. The listener callback is posted before the layout
     * rebuild, so navigation setup, which may replace mFilter, runs before the rows are built.
     */
    public void load() {
        mTweaks = SysctlHelper.getDefaultTweaks();
        mNavigationItems = getNavigationItems();
        mHandler.post(mOnLoadFinished);
        mHandler.post(mLoadLayout);
    }

    /**
     * Runs on the handler's thread and does nothing when no listener is set.
     */
    private Runnable mOnLoadFinished = new Runnable() {
        @Override
        public void run() {
            if (mOnLoadListener != null) {
                mOnLoadListener.onFinished();
            }
        }
    };

    public void onCreateOptionsMenu(Menu menu) {

        // Add "Apply Values at Boot" checkbox to ActionBar
        boolean enabled = mPrefs.getBoolean(KEY_APPLY_SYSCTL_TWEAKS_AT_BOOT, false);
        // Action bar customization for Android 4.0 and above
        ActionBar actionBar = getActionBar();
        // The boot checkbox goes in as a custom action bar view only on API 14 and above with a
        // Sherlock action bar; the menu items below are added either way.
        if (actionBar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            CheckBox cb = new CheckBox(mContext);
            cb.setText(mContext.getString(R.string.cb_apply_at_boot));
            cb.setChecked(enabled);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER);
            params.setMargins(0, 0, (int) AndroidView.convertDpToPixel(5, mContext), 0);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor e = mPrefs.edit();
                    e.putBoolean(KEY_APPLY_SYSCTL_TWEAKS_AT_BOOT, isChecked);
                    e.commit();
                    // After saving the flag, BootReceiver works out from the preferences whether
                    // the receiver should be enabled and applies that state.
                    boolean enabled = BootReceiver.enableKernelTweaksBootReceiver(mPrefs);
                    BootReceiver.setBootReceiverState(mContext, enabled);
                }
            });
            // Passing DISPLAY_SHOW_CUSTOM as the mask changes only that display bit.
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(cb, params);
        }

        // Create Apply Values MenuItem
        menu.add(Menu.NONE, MENU_APPLY_VALUES, 0, mContext.getString(R.string.db_apply))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Create Reset All MenuItem
        menu.add(Menu.NONE, MENU_RESET_ALL, 0, mContext.getString(R.string.reset_all))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_APPLY_VALUES:
                applyTweaks();
                return true;
            // Returns false for any other id so the activity hands the item to its superclass.
            case MENU_RESET_ALL:
                // Discards all pending edits, including rows hidden by the filter, then rebuilds.
                for (SysctlTweak tweak : mTweaks) {
                    tweak.setNewValue(tweak.getValue());
                }
                SysctlTweaks.mHandler.post(mLoadLayout);
                return true;
        }
        return false;
    }

    /**
     * Does nothing without an action bar or before load() has filled mTweaks. The adapter gets a
     * fresh list built from the same mTweaks as mNavigationItems, so adapter positions line up
     * with that array.
     */
    public void setNavigationList() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null || mTweaks == null) {
            return;
        }

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, getNavigationItems());

        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar
                .setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            public boolean onNavigationItemSelected(int itemPosition,
                                                    long itemId) {
                // Adds the trailing dot, so choosing "vm" filters on "vm.". Only a real change
                // rebuilds the rows and saves the filter.
                String action = mNavigationItems[itemPosition] + ".";
                if (!action.equals(mFilter)) {
                    mFilter = action;
                    mHandler.post(mLoadLayout);
                    SharedPreferences.Editor e = mPrefs.edit();
                    e.putString(KEY_SYSCTL_FILTER, mFilter);
                    e.commit();
                }
                return true;
            }
        });

        // Finds the entry matching the saved filter. If none matches, the first entry is selected,
        // which relies on there being at least one navigation item.
        int selectedItem = -1;
        for (int i = 0; i < mNavigationItems.length; i++) {
            if ((mNavigationItems[i] + ".").equals(mFilter)) {
                selectedItem = i;
            }
        }
        if (selectedItem == -1) {
            selectedItem = 0;
            // This fallback filter is not written to preferences.
            mFilter = mNavigationItems[0] + ".";
        }
        actionBar.setSelectedNavigationItem(selectedItem);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /**
     * Callback run on the handler's thread after load(), before the first layout rebuild.
     */
    public static interface OnLoadListener {
        public void onFinished();
    }
}
