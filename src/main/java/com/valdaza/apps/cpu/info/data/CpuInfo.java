/*
 * Builds and keeps current a screen of collapsible device-information sections: per-core CPU
 * time-in-state rows with a core spinner, total state time, kernel version, CPU info, memory,
 * battery and ROM details. loadInfo gathers everything on a worker thread into the string fields
 * and the static state lists, then posts mLoadInfo to sHandler to fill the views. mLoadInfo ends
 * by starting updateCpuInfo, a polling thread that re-reads states, memory and battery every
 * mRefreshRate ms and posts view updates. mRefresh and mIsRefreshing, checked inside synchronized
 * methods, let onPuase stop the loop and onResume resume it without launching a second thread.
 */
package com.valdaza.apps.cpu.info.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.cpu.control.service.FloatingCpuInfo;
import com.valdaza.apps.cpu.control.util.CpuUtil;
import com.valdaza.apps.cpu.control.util.CpuUtil.CpuState;
import com.valdaza.apps.cpu.control.util.PremiumFeatures;
import com.valdaza.apps.cpu.control.util.PremiumFeatures.PremiumCpuControlFeature;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.cpucontrol.R;

import java.util.List;

import wei.mark.standout.StandOutWindow;

public class CpuInfo extends AndroidView implements OnClickListener {

	/**
	 * Item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_FLOATING_CPU_INFO = 1;

	/**
	 * State list of the selected core, shared across instances and written by worker threads and
	 * the spinner callback; null until a load finds at least one core, and null makes
	 * loadCpuStatesView hide the time-in-state section.
	 */
	private static List<CpuState> mCpuStates;

	/**
	 * One state list per core, indexed like the spinner; replaced as a whole by every load and
	 * poll.
	 */
	private static List<List<CpuState>> mAllStates;

	/**
	 * Selected core index, kept across polls so each pass re-picks the same core; if a poll
	 * returns fewer cores, mCpuStates keeps its previous list.
	 */
	private int mCpuStatePos = 0;

	/**
	 * Milliseconds the polling loop sleeps before each pass.
	 */
	private int mRefreshRate = 1000;

	/**
	 * Sum of durations in mCpuStates; setTotalStateTime shows "N/A" when it is 0.
	 */
	private long mTotalTimeInState = 0;

	/**
	 * Volatile because the polling thread clears it while other threads read it to decide whether
	 * a new loop must be started.
	 */
	private volatile boolean mIsRefreshing = false;

	/**
	 * Checked by the loop on every pass; onPuase and onDestroy clear it, onResume sets it again.
	 */
	private boolean mRefresh = true;

	private LinearLayout mProgressLayout;

	private LinearLayout mTimeInStateTitle;
	private LinearLayout mTotalStateTimeTitle;
	private LinearLayout mKernelVersionTitle;
	private LinearLayout mCpuInfoTitle;
	private LinearLayout mMemoryTitle;
	private LinearLayout mBatteryInfoTitle;
	private LinearLayout mRomInfoTitle;

	private ImageView mTimeInStateTitleIndicator;
	private ImageView mTotalStateTimeTitleIndicator;
	private ImageView mKernelVersionTitleIndicator;
	private ImageView mCpuInfoTitleIndicator;
	private ImageView mMemoryTitleIndicator;
	private ImageView mBatteryInfoTitleIndicator;
	private ImageView mRomInfoTitleIndicator;

	private LinearLayout mCpuStatesLayout;
	private Spinner mCpuStatesSpinner;
	private TextView mTotalStateTime;
	private TextView mKernelVersion;
	private TextView mCpuInfo;
	private TextView mMemory;
	private TextView mBatteryInfo;
	private TextView mRomInfo;

	/**
	 * Spinner labels, one per entry of mAllStates.
	 */
	private String[] mSpinnerItems;

	/**
	 * Text built off the view thread by loadInfo and updateCpuInfo, then copied into the text
	 * views by the matching set methods.
	 */
	private String mKernelVersionStr;
	private String mCpuInfoStr;
	private String mMemoryInfoStr;
	private String mBatteryInfoStr;
	private String mRomInfoStr;

	/**
	 * Null until setCpuSlideInfo runs; the lifecycle methods check for null before forwarding.
	 */
	private CpuSlideInfo mCpuSlideInfo;

	public CpuInfo(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content));
	}

	/**
	 * findViews must run before setOnClickListeners, which attaches to the views it found.
	 */
	public CpuInfo(Context context, ViewGroup rootView) {
		super(context, rootView);

		findViews();
		setOnClickListeners();
	}

	private void findViews() {
		mProgressLayout = (LinearLayout) mRootView.findViewById(R.id.progress_layout);

		mTimeInStateTitle = (LinearLayout) mRootView.findViewById(R.id.time_in_state_title);
		mTimeInStateTitleIndicator = (ImageView) mRootView
				.findViewById(R.id.time_in_state_title_indicator);
		mCpuStatesLayout = (LinearLayout) mRootView.findViewById(R.id.cpu_states);
		mCpuStatesSpinner = (Spinner) mRootView.findViewById(R.id.spin_cpu_core);

		mTotalStateTimeTitle = (LinearLayout) mRootView.findViewById(R.id.total_state_time_title);
		mTotalStateTimeTitleIndicator = (ImageView) mRootView
				.findViewById(R.id.total_state_time_title_indicator);
		mTotalStateTime = (TextView) mRootView.findViewById(R.id.total_state_time);

		mKernelVersionTitle = (LinearLayout) mRootView.findViewById(R.id.kernel_version_title);
		mKernelVersionTitleIndicator = (ImageView) mRootView
				.findViewById(R.id.kernel_version_title_indicator);
		mKernelVersion = (TextView) mRootView.findViewById(R.id.kernel_version);

		mCpuInfoTitle = (LinearLayout) mRootView.findViewById(R.id.cpu_info_title);
		mCpuInfoTitleIndicator = (ImageView) mRootView.findViewById(R.id.cpu_info_title_indicator);
		mCpuInfo = (TextView) mRootView.findViewById(R.id.cpu_info);

		mMemoryTitle = (LinearLayout) mRootView.findViewById(R.id.memory_title);
		mMemoryTitleIndicator = (ImageView) mRootView.findViewById(R.id.memory_title_indicator);
		mMemory = (TextView) mRootView.findViewById(R.id.memory);

		mBatteryInfoTitle = (LinearLayout) mRootView.findViewById(R.id.battery_info_title);
		mBatteryInfoTitleIndicator = (ImageView) mRootView
				.findViewById(R.id.battery_info_title_indicator);
		mBatteryInfo = (TextView) mRootView.findViewById(R.id.battery_info);

		mRomInfoTitle = (LinearLayout) mRootView.findViewById(R.id.rom_info_title);
		mRomInfoTitleIndicator = (ImageView) mRootView.findViewById(R.id.rom_info_title_indicator);
		mRomInfo = (TextView) mRootView.findViewById(R.id.rom_info);
	}

	/**
	 * Labels by position, so three core lists give {"cpu0", "cpu1", "cpu2"}.
	 */
	private String[] getAvailableCoresFromCpuStates() {
		String[] spinnerItems = new String[mAllStates.size()];
		for (int i = 0; i < mAllStates.size(); i++) {
			spinnerItems[i] = String.format("cpu%d", i);
		}
		return spinnerItems;
	}

	/**
	 * Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky battery
	 * intent without registering anything; a missing level (-1) or technology prints "N/A". For
	 * example a level of 57 yields "Battery Level: 57%".
	 */
	private String getBatteryInfo() {
		String temp = CpuUtil.getBatteryTemp(mContext);
		String level = null;
		String tech = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			if (batteryIntent != null) {
				int rawlevel = batteryIntent.getIntExtra("level", -1);
				if (rawlevel != -1) {
					level = Integer.toString(rawlevel) + "%";
				}
				tech = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			}
		}
		String info = "Battery Temp: " + (temp == null ? "N/A" : temp) + "\n";
		info += "Battery Level: " + (level == null ? "N/A" : level) + "\n";
		info += "Technology: " + (tech == null ? "N/A" : tech);
		return info;
	}

	/**
	 * Returns 0 when no core is selected, which setTotalStateTime shows as "N/A"; durations 100
	 * and 250 give 350.
	 */
	private long getTotalStateTime() {
		if (mCpuStates == null) return 0;
		long stateTime = 0;
		for (CpuState state : mCpuStates) {
			stateTime += state.getDuration();
		}
		return stateTime;
	}

	/**
	 * Reveals only the section titles; each section body keeps its own visibility.
	 */
	private void hideProgress() {
		mProgressLayout.setVisibility(View.GONE);
		mTimeInStateTitle.setVisibility(View.VISIBLE);
		mTotalStateTimeTitle.setVisibility(View.VISIBLE);
		mKernelVersionTitle.setVisibility(View.VISIBLE);
		mCpuInfoTitle.setVisibility(View.VISIBLE);
		mMemoryTitle.setVisibility(View.VISIBLE);
		mBatteryInfoTitle.setVisibility(View.VISIBLE);
		mRomInfoTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the rows from scratch; removeAllViews keeps repeated polls from appending duplicate
	 * rows. Rows are inflated unattached and added explicitly. Needs mCpuStates to be non-null.
	 */
	private void loadCpuStates() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout parent = mCpuStatesLayout;
		parent.removeAllViews();
		for (CpuState cpuState : mCpuStates) {
			View view = inflater.inflate(R.layout.cpu_state_row, parent, false);
			TextView tvMhz = (TextView) view.findViewById(R.id.frequency);
			TextView tvPerc = (TextView) view.findViewById(R.id.perc);
			TextView tvTime = (TextView) view.findViewById(R.id.time);
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressbar);
			tvMhz.setText(cpuState.getMhz() + "MHz");
			tvPerc.setText(cpuState.perc);
			tvTime.setText(cpuState.getTime());
			pb.setProgress(cpuState.progress);
			parent.addView(view);
		}
	}

	/**
	 * Guards loadCpuStates: with no states the title and spinner are hidden and no rows are built.
	 */
	private void loadCpuStatesView() {
		if (mCpuStates == null) {
			mTimeInStateTitle.setVisibility(View.GONE);
			mCpuStatesSpinner.setVisibility(View.GONE);
			return;
		}
		loadCpuStates();
	}

	/**
	 * hideProgress runs first so that loadCpuStatesView can hide the time-in-state title again
	 * when there are no states. Polling starts here only when no loop is already running.
	 */
	private Runnable mLoadInfo = new Runnable() {
		@Override
		public void run() {
			hideProgress();
			loadCpuStatesView();
			setCpuStatesSpinner();
			setTotalStateTime();
			setKernelVersion();
			setCpuInfo();
			setMemoryInfo();
			setBatteryInfo();
			setRomInfo();
			if (!mIsRefreshing) updateCpuInfo();
		}
	};

	/**
	 * The spinner is revealed only while the state rows are expanded. setSelection restores the
	 * previously chosen core after the adapter is replaced. Picking a core swaps mCpuStates,
	 * recomputes the total and redraws; a position past the end of mAllStates raises
	 * IndexOutOfBoundsException, which is swallowed and leaves the view unchanged.
	 */
	private void setCpuStatesSpinner() {
		if (mCpuStatesLayout.getVisibility() == View.VISIBLE) {
			mCpuStatesSpinner.setVisibility(View.VISIBLE);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, mSpinnerItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCpuStatesSpinner.setAdapter(adapter);
		mCpuStatesSpinner.setSelection(mCpuStatePos);
		mCpuStatesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				try {
					mCpuStates = mAllStates.get(pos);
					mCpuStatePos = pos;
					mTotalTimeInState = getTotalStateTime();
					loadCpuStates();
					setTotalStateTime();
				} catch (IndexOutOfBoundsException e) {
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * All seven title rows route their clicks to onClick, which tells them apart by identity.
	 */
	private void setOnClickListeners() {
		mTimeInStateTitle.setOnClickListener(this);
		mTotalStateTimeTitle.setOnClickListener(this);
		mKernelVersionTitle.setOnClickListener(this);
		mCpuInfoTitle.setOnClickListener(this);
		mMemoryTitle.setOnClickListener(this);
		mBatteryInfoTitle.setOnClickListener(this);
		mRomInfoTitle.setOnClickListener(this);
	}

	private void setTotalStateTime() {
		if (mTotalTimeInState == 0) mTotalStateTime.setText("N/A");
		else mTotalStateTime.setText(CpuUtil.formatStateDuration(mTotalTimeInState));
	}

	/**
	 * Needs setCpuSlideInfo to have run first, as mCpuSlideInfo is not null-checked here.
	 */
	public void exitSlider(View view) {
		mCpuSlideInfo.exitSlider(view);
	}

	/**
	 * One "Label: value" line per Build field, joined by newlines with no trailing newline.
	 */
	public String getRomInfo() {
		String st = "Board: " + Build.BOARD;
		st += "\n";
		st += "Product: " + Build.PRODUCT;
		st += "\n";
		st += "Model: " + Build.MODEL;
		st += "\n";
		st += "Device: " + Build.DEVICE;
		st += "\n";
		st += "Build: " + Build.DISPLAY;
		st += "\n";
		st += "Manufacturer: " + Build.MANUFACTURER;
		st += "\n";
		st += "Brand: " + Build.BRAND;
		st += "\n";
		st += "CPU ABI: " + Build.CPU_ABI;
		return st;
	}

	/**
	 * Reads everything on a new thread and posts mLoadInfo once all fields are set. With an empty
	 * core list mCpuStates is left as it was, null on a first load. The total is computed only
	 * after mCpuStates is chosen.
	 */
	public void loadInfo() {

		new Thread() {

			@Override
			public void run() {
				Looper.prepare();

				mAllStates = CpuUtil.getAllCpuStates(mContext);

				if (!mAllStates.isEmpty()) {
					mCpuStates = mAllStates.get(0);
				}

				mCpuInfoStr = CpuUtil.getCpuInfo();
				mKernelVersionStr = CpuUtil.getFormattedKernelVersion();
				mMemoryInfoStr = CpuUtil.getMemoryInfo();
				mBatteryInfoStr = getBatteryInfo();
				mRomInfoStr = getRomInfo();
				mTotalTimeInState = getTotalStateTime();
				
				mSpinnerItems = getAvailableCoresFromCpuStates();

				sHandler.post(mLoadInfo);
			}

		}.start();

	}
	
	@Override
	public void onClick(View v) {
		// Each title toggles its body and swaps its indicator between collapsed and expanded; for
		// time-in-state the spinner appears only when there is more than one core.
		if (v == mTimeInStateTitle) {
			if (mCpuStatesLayout.getVisibility() == View.VISIBLE) {
				mCpuStatesLayout.setVisibility(View.GONE);
				mCpuStatesSpinner.setVisibility(View.GONE);
				mTimeInStateTitleIndicator.setImageResource(R.drawable.collapsed);
			} else {
				mCpuStatesLayout.setVisibility(View.VISIBLE);
				if (mAllStates.size() > 1) {
					mCpuStatesSpinner.setVisibility(View.VISIBLE);
				} else {
					mCpuStatesSpinner.setVisibility(View.GONE);
				}
				mTimeInStateTitleIndicator.setImageResource(R.drawable.expanded);
			}
		} else if (v == mTotalStateTimeTitle) {
			if (mTotalStateTime.getVisibility() == View.VISIBLE) {
				mTotalStateTime.setVisibility(View.GONE);
				mTotalStateTimeTitleIndicator.setImageResource(R.drawable.collapsed);
			} else {
				mTotalStateTime.setVisibility(View.VISIBLE);
				mTotalStateTimeTitleIndicator.setImageResource(R.drawable.expanded);
			}
		} else if (v == mKernelVersionTitle) {
			if (mKernelVersion.getVisibility() == View.VISIBLE) {
				mKernelVersion.setVisibility(View.GONE);
				mKernelVersionTitleIndicator.setImageResource(R.drawable.collapsed);
			} else {
				mKernelVersion.setVisibility(View.VISIBLE);
				mKernelVersionTitleIndicator.setImageResource(R.drawable.expanded);
			}
		} else if (v == mCpuInfoTitle) {
			if (mCpuInfo.getVisibility() == View.VISIBLE) {
				mCpuInfo.setVisibility(View.GONE);
				mCpuInfoTitleIndicator.setImageResource(R.drawable.collapsed);
			} else {
				mCpuInfo.setVisibility(View.VISIBLE);
				mCpuInfoTitleIndicator.setImageResource(R.drawable.expanded);
			}
		} else if (v == mMemoryTitle) {
			if (mMemory.getVisibility() == View.VISIBLE) {
				mMemory.setVisibility(View.GONE);
				mMemoryTitleIndicator.setImageResource(R.drawable.collapsed);
			} else {
				mMemory.setVisibility(View.VISIBLE);
				mMemoryTitleIndicator.setImageResource(R.drawable.expanded);
			}
		} else if (v == mBatteryInfoTitle) {
			if (mBatteryInfo.getVisibility() == View.VISIBLE) {
				mBatteryInfo.setVisibility(View.GONE);
				mBatteryInfoTitleIndicator.setImageResource(R.drawable.collapsed);
			} else {
				mBatteryInfo.setVisibility(View.VISIBLE);
				mBatteryInfoTitleIndicator.setImageResource(R.drawable.expanded);
			}
		} else if (v == mRomInfoTitle) {
			if (mRomInfo.getVisibility() == View.VISIBLE) {
				mRomInfo.setVisibility(View.GONE);
				mRomInfoTitleIndicator.setImageResource(R.drawable.collapsed);
			} else {
				mRomInfo.setVisibility(View.VISIBLE);
				mRomInfoTitleIndicator.setImageResource(R.drawable.expanded);
			}
		}
	}

	public void onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_FLOATING_CPU_INFO, 0, mContext.getString(R.string.m_floating_cpu_info))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	/**
	 * Clearing mRefresh ends the polling loop at its next check; a pass already running still
	 * finishes and posts its update.
	 */
	public void onDestroy() {
		if (mCpuSlideInfo != null) mCpuSlideInfo.onDestroy();
		mRefresh = false;
	}

	/**
	 * Consumes the floating item whether or not the feature is enabled: it shows the floating
	 * window, toasts on failure, or reports the disabled feature to the listener if one is set.
	 * Other ids return false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_FLOATING_CPU_INFO:
				if (PremiumFeatures.ENABLE_FLOATING_CPU_INFO) {
					try {
						StandOutWindow.show(mContext, FloatingCpuInfo.class,
								StandOutWindow.DEFAULT_ID);
					} catch (Exception e) {
						Toast.makeText(mContext, "Failed creatint the service", Toast.LENGTH_LONG)
								.show();
					}
				} else if (PremiumFeatures.mOnPremiumFeatureClickedListener != null) {
					PremiumFeatures.mOnPremiumFeatureClickedListener
							.onFeatureDisabled(PremiumCpuControlFeature.Floating_Cpu_Info);
				}
				return true;
		}
		return false;
	}

	/**
	 * Synchronized with continueRefreshing so that clearing mRefresh cannot interleave with the
	 * loop's check.
	 */
	public synchronized void onPuase() {
		mRefresh = false;
		if (mCpuSlideInfo != null) mCpuSlideInfo.onPause();
	}

	public synchronized void onResume() {
		if (mCpuSlideInfo != null) mCpuSlideInfo.onResume();
		mRefresh = true;
		// If the old loop is still sleeping, mIsRefreshing is still true and that loop simply
		// carries on now that mRefresh is set; a new thread starts only after the old one has
		// exited.
		if (!mIsRefreshing) updateCpuInfo();
	}

	public void setBatteryInfo() {
		mBatteryInfo.setText(mBatteryInfoStr);
	}

	public void setCpuInfo() {
		mCpuInfo.setText(mCpuInfoStr);
	}

	/**
	 * Creates the slide panel and starts its refresh at 1000 ms.
	 */
	public void setCpuSlideInfo() {
		mCpuSlideInfo = new CpuSlideInfo(mContext, mRootView);
		mCpuSlideInfo.initializeSlidingDrawer();
		mCpuSlideInfo.refresh(1000);
	}

	public void setKernelVersion() {
		mKernelVersion.setText(mKernelVersionStr);
	}

	public void setMemoryInfo() {
		mMemory.setText(mMemoryInfoStr);
	}

	public void setRomInfo() {
		mRomInfo.setText(mRomInfoStr);
	}

	/**
	 * Clears mIsRefreshing under the same lock that returns false, so onResume sees either a live
	 * loop or a cleared flag, never a loop about to quit with the flag still set.
	 */
	private synchronized boolean continueRefreshing() {
		if (!mRefresh) mIsRefreshing = false;
		return mRefresh;
	}

	/**
	 * The flag is set before the thread starts, so a caller that checks it right after this
	 * returns will not start a second loop.
	 */
	public void updateCpuInfo() {
		mIsRefreshing = true;
		new Thread() {

			@Override
			public void run() {
				// Each pass sleeps first, then reads; an interrupt only cuts the sleep short.
				while (continueRefreshing()) {
					try {
						Thread.sleep(mRefreshRate);
					} catch (InterruptedException e) {
					}

					mAllStates = CpuUtil.getAllCpuStates(mContext);

					if (mCpuStatePos < mAllStates.size()) {
						mCpuStates = mAllStates.get(mCpuStatePos);
					}

					mMemoryInfoStr = CpuUtil.getMemoryInfo();
					mBatteryInfoStr = getBatteryInfo();
					mSpinnerItems = getAvailableCoresFromCpuStates();
					mTotalTimeInState = getTotalStateTime();

					// Only the time-in-state rows, total, memory and battery are refreshed each
					// pass; kernel, CPU and ROM text stay as loaded.
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							loadCpuStatesView();
							setTotalStateTime();
							setMemoryInfo();
							setBatteryInfo();
						}
					});

				}
			}

		}.start();
	}
}
