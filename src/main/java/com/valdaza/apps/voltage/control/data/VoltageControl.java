/*
 * Loads the voltage table on a background thread and lists it, each row editing its entry's new mV
 * value through a seek bar. mVoltages is assigned only on the UI thread through sHandler and is
 * shared by the adapter, the row click listener, getNewValues() and applyVoltages(). Applying
 * writes the values as root on a background thread, then calls load() again; the action bar check
 * box stores the values and refreshes the boot receiver state.
 */
package com.valdaza.apps.voltage.control.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.cpu.control.receivers.BootReceiver;
import com.valdaza.apps.cpu.control.util.CpuUtil;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.views.BaseListView;
import com.valdaza.apps.voltage.control.util.VoltageHelper;
import com.valdaza.apps.voltage.control.util.VoltageHelper.Voltage;
import com.jrummyapps.cpucontrol.R;

import java.io.File;
import java.util.List;

/**
 * Lists cpu0's UV_mV_table. A tap shows a row's seek bar (25 mV steps); Apply echoes the new
 * values, in table order, into every core's table, and keeps them for boot while apply-at-boot is
 * on.
 */
public class VoltageControl extends BaseListView {

	/**
	 * Holds the space-separated values saved for boot, written only while
	 * KEY_APPLY_VOLTAGES_AT_BOOT is true.
	 */
	public static final String KEY_VOLTAGE_VALUES = "voltage_values";
	public static final String KEY_APPLY_VOLTAGES_AT_BOOT = "apply_voltages_at_boot";
	private static final int MENU_APPLY_VOLTAGES = Menu.FIRST;
	/**
	 * The seek bar gets MV_MAX / MV_STEP = 64 steps, covering 0 to 1600 mV in 25 mV steps.
	 */
	private static final int MV_STEP = 25, MV_MAX = 1600;

	private SharedPreferences mPrefs;
	private List<Voltage> mVoltages;
	private VoltageAdapter mAdapter = new VoltageAdapter();

	public VoltageControl(Activity activity, ViewGroup root) {
		super(activity, root);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Voltage voltage = mVoltages.get(position);
				// Flips the row's seek bar flag; notifyDataSetChanged rebinds the rows so getView
				// shows or hides it.
				voltage.setShowSeekBar(!voltage.showSeekBar());
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	public void load() {
		showProgress();
		hideList();
		new Thread() {
			@Override
			public void run() {
				// Read off the UI thread; the list and mVoltages are only touched in the posted
				// runnable.
				final List<Voltage> voltages = VoltageHelper.getVoltages();
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						mVoltages = voltages;
						hideProgress();
						// A null or empty result shows the not-supported message, and the adapter
						// is set only when there are rows.
						if (voltages == null || voltages.isEmpty()) {
							showEmptyList(true, R.string.voltages_not_supported);
						} else {
							mListView.setAdapter(mAdapter);
							showList();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The new values joined by spaces, in the order of the table.
	 */
	private String getNewValues() {
		StringBuilder values = new StringBuilder();
		for (Voltage voltage : mVoltages) {
			// A space goes before every value but the first, giving e.g. "950 1000 1150".
			if (values.length() > 0) values.append(' ');
			values.append(voltage.getNewMv());
		}
		return values.toString();
	}

	private void applyVoltages() {
		// Returns when no table has been loaded.
		if (mVoltages == null) return;
		final String values = getNewValues();
		if (mPrefs.getBoolean(KEY_APPLY_VOLTAGES_AT_BOOT, false)) {
			// Saved before the writes so the stored boot values match what is applied now.
			mPrefs.edit().putString(KEY_VOLTAGE_VALUES, values).commit();
		}
		new Thread() {
			@Override
			public void run() {
				// Every core's table, as BootService writes them, up to the first core without one.
				for (int i = 0; i < 4; i++) {
					// Derives each core's path from the cpu0 path: with i = 2, "/cpu0/" becomes
					// "/cpu2/".
					String file = CpuUtil.UV_MV_TABLE.replace("/cpu0/", "/cpu" + i + "/");
					if (!new File(file).exists()) break;
					Root.executeAsRoot(new String[] { "echo " + values + " > " + file });
				}
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, R.string.tst_voltages_applied, Toast.LENGTH_LONG).show();
						// Reloads the table from VoltageHelper after the writes.
						load();
					}
				});
			}
		}.start();
	}

	public void onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			CheckBox cb = new CheckBox(mContext);
			cb.setText(mContext.getString(R.string.cb_apply_at_boot));
			cb.setChecked(mPrefs.getBoolean(KEY_APPLY_VOLTAGES_AT_BOOT, false));
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			lp.setMargins(0, 0, convertDpToPx(5.0F), 0);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean(KEY_APPLY_VOLTAGES_AT_BOOT, isChecked);
					// Turning the option on saves the current new values at once, so boot has
					// values before Apply is pressed; turning it off leaves the saved values in
					// place.
					if (isChecked && mVoltages != null) editor.putString(KEY_VOLTAGE_VALUES, getNewValues());
					editor.commit();
					// The receiver state is worked out from the preferences just committed, which
					// is why commit() comes first.
					BootReceiver.setBootReceiverState(mContext, BootReceiver.enableKernelTweaksBootReceiver(mPrefs));
				}
			});
			// The mask limits the change to DISPLAY_SHOW_CUSTOM and leaves the other display
			// options as they are.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(cb, lp);
		}
		menu.add(Menu.NONE, MENU_APPLY_VOLTAGES, 0, mContext.getString(R.string.db_apply))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_APPLY_VOLTAGES) {
			applyVoltages();
			return true;
		}
		return false;
	}

	private class VoltageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mVoltages.size();
		}

		@Override
		public Voltage getItem(int position) {
			return mVoltages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.voltage_item, parent, false);
			}
			final Voltage voltage = getItem(position);
			final TextView mv = (TextView) convertView.findViewById(R.id.voltage_mv);
			SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.voltage_seekbar);
			((TextView) convertView.findViewById(R.id.voltage_mhz)).setText(voltage.getMhz() + " MHz");
			mv.setText(voltage.getNewMv() + " mV");
			// Detached first so the setProgress below does not reach the listener left by the row
			// this view showed before.
			seekBar.setOnSeekBarChangeListener(null);
			seekBar.setMax(MV_MAX / MV_STEP);
			try {
				// Integer division rounds down: "1162" gives 46, shown on the bar as 46 x 25 =
				// 1150 while the text still reads 1162 mV until the bar is moved. A value that is
				// not a number starts the bar at 0.
				seekBar.setProgress(Integer.parseInt(voltage.getNewMv()) / MV_STEP);
			} catch (NumberFormatException e) {
				seekBar.setProgress(0);
			}
			seekBar.setVisibility(voltage.showSeekBar() ? View.VISIBLE : View.GONE);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags change the value; the setProgress calls above do not.
					if (!fromUser) return;
					// The new value is always a multiple of 25: progress 46 gives "1150".
					voltage.setNewMv(Integer.toString(progress * MV_STEP));
					mv.setText(voltage.getNewMv() + " mV");
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			return convertView;
		}
	}

}
