/*
 * Shows and changes the CPU frequency limits, the CPU governor and the I/O scheduler for one
 * screen, writing changes through a root shell into sysfs. loadLayout reads the kernel values on a
 * worker thread, then posts mLoadLayout to sHandler, which fills the sliders and spinners and
 * attaches listeners. User changes reach the set* methods, which write the kernel file on a new
 * thread and, while apply-at-boot is on, also store the value in preferences.
 * updateCurrentFrequency polls once a second and pulls kernel changes back into the views. Fields
 * are written by worker threads and read on the thread sHandler posts to, so views are touched
 * only from posted runnables.
 */
package com.valdaza.apps.cpu.control.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.cpu.control.activities.CpuControlFragment;
import com.valdaza.apps.cpu.control.receivers.BootReceiver;
import com.valdaza.apps.cpu.control.service.FloatingCpuSliders;
import com.valdaza.apps.cpu.control.util.CpuUtil;
import com.valdaza.apps.cpu.control.util.PerflockDisabler;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.cpucontrol.R;

import java.io.File;

import wei.mark.standout.StandOutWindow;

/**
 * One instance listens to both seek bars and both spinners, telling them apart by comparing the
 * control passed in against the stored view fields.
 */
public class CpuSliders extends AndroidView implements
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {
	/**
	 * Milliseconds slept between polls in updateCurrentFrequency.
	 */
	private final static int REFRESH_INTERVAL = 1000;

	/**
	 * Preference keys; the boot-value keys are written by the check box handler when it is
	 * checked, and by the set* methods only while mSetCpuAtBoot is true.
	 */
	public final static String KEY_SETCPU_AT_BOOT = "setCPUBoot_enabled";
	public final static String KEY_REFRESH_CPU_INFO = "refresh_cpu_info";
	public final static String KEY_BOOT_MAXSCALE = "setCPU_max";
	public final static String KEY_BOOT_MINSCALE = "setCPU_min";
	public final static String KEY_BOOT_GOVERNOR = "setCPU_gov";
	public final static String KEY_BOOT_SCHEDULAR = "io_scheduler";

	private final static int MENU_DISABLE_PERFLOCK = 1;
	private final static int MENU_FLOATING_CPU_SLIDERS = 2;

	private SharedPreferences mPrefs;

	/**
	 * mRefresh gates the poll loop; mTracking is true from touch start until one second after
	 * release, so polls do not move a slider under the user; mRefreshCount counts kernel sync
	 * passes in the current loop; mRefreshGeneration is bumped by each updateCurrentFrequency so
	 * older loops exit.
	 */
	private boolean mRefresh = true;
	private boolean mTracking = false;
	private boolean mRefreshCpuInfo = false;
	private int mRefreshCount = 0;
	private volatile int mRefreshGeneration = 0;

	private RelativeLayout mLayout;
	private CheckBox mBootCheckBox;
	private TextView mCurFreq, mPopupText, mMaxText, mMinText;
	private Spinner mSpinSchedular, mSpinGovernor;
	private SeekBar mMaxSlider, mMinSlider;

	private boolean mSetCpuAtBoot;
	/**
	 * Frequencies in kHz, as shown by the division by 1000 before the "MHz" labels.
	 */
	public int mMaxFrequency, mMinFrequency;
	private int[] mScalingFrequencies;
	private String mCurrentFrequency;
	public String mScalingGovernor;
	private String[] mScalingGovernors;

	private CpuUtil.SchedularInfo mSchedularInfo;

	/**
	 * mSlideMax is the last index of mScalingFrequencies and the max of both seek bars, so a
	 * slider's progress is an index into that array, not a frequency; for example, five
	 * frequencies give mSlideMax 4.
	 */
	private int mSlideMax = 0, mMaxScalePosition = 0, mMinScalePosition = 0;

	private Animation mFadeInAnim, mFadeOutAnim;

	public interface OnLoadListener {
		public void onStart();

		public void onFinished();
	}

	private OnLoadListener mOnLoadListener;

	/**
	 * Uses the root view of the activity's content as the view tree that findViews searches.
	 */
	public CpuSliders(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}

	public CpuSliders(Context context, ViewGroup rootView) {
		this(context, rootView, null);
	}

	/**
	 * The order matters: mPrefs and the listener must be set before loadLayout, which reads mPrefs
	 * on its thread and calls onStart, and findViews must run first because loadLayout hides
	 * mLayout. fixPermissions runs on its own thread, so nothing orders its chmod calls before
	 * loadLayout's reads.
	 */
	public CpuSliders(Context context, ViewGroup rootView,
			OnLoadListener listener) {
		super(context, rootView);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mOnLoadListener = listener;
		fixPermissions();
		findViews();
		loadLayout();
	}

	private void findViews() {
		mLayout = (RelativeLayout) mRootView.findViewById(R.id.Main_Layout);
		mPopupText = (TextView) mRootView.findViewById(R.id.Popup);
		mCurFreq = (TextView) mRootView.findViewById(R.id.CurText);
		mMaxText = (TextView) mRootView.findViewById(R.id.MaxText);
		mMinText = (TextView) mRootView.findViewById(R.id.MinText);
		mMaxSlider = (SeekBar) mRootView.findViewById(R.id.Seek_Max);
		mMinSlider = (SeekBar) mRootView.findViewById(R.id.Seek_Min);
		mSpinSchedular = (Spinner) mRootView.findViewById(R.id.Spn_Schedular);
		mSpinGovernor = (Spinner) mRootView.findViewById(R.id.Spn_Gov);
		mBootCheckBox = (CheckBox) mRootView.findViewById(R.id.applyBoot);
	}

	/**
	 * Hides the layout, notifies the load listener and reads the CPU data on
	 * a new thread, then posts {@link #mLoadLayout} to show it.
	 */
	private void loadLayout() {
		mLayout.setVisibility(View.GONE);
		if (mOnLoadListener != null) {
			mOnLoadListener.onStart();
		}
		new Thread() {
			public void run() {
				Looper.prepare();
				mRefreshCpuInfo = mPrefs.getBoolean(KEY_REFRESH_CPU_INFO, false);
				mSetCpuAtBoot = mPrefs.getBoolean(KEY_SETCPU_AT_BOOT, false);
				mScalingGovernors = CpuUtil.getAvailableScalingGovernors();
				mScalingGovernor = CpuUtil.getCurrentScalingGovernor();
				mSchedularInfo = CpuUtil.getSchedularInfo();
				mScalingFrequencies = CpuUtil.getAvailableScalingFreqInKHz();
				mMaxFrequency = CpuUtil.getScalingMaxFrequencyInKHz();
				mMinFrequency = CpuUtil.getScalingMinFrequencyInKHz();
				mCurrentFrequency = CpuUtil.getCurrentScalingFrequencyStrInMHz();
				// An empty frequency list gives -1 here, so the position loops in mLoadLayout and
				// the poll loop do not run.
				mSlideMax = mScalingFrequencies.length - 1;
				// The views are filled only in mLoadLayout on the handler's thread; this worker
				// thread only reads values.
				sHandler.post(mLoadLayout);
			}
		}.start();
	}

	/**
	 * Checks that three cpu0 cpufreq files are readable and, for each one that is not, runs chmod
	 * as root so the later reads can succeed. The first uses Root.executeAsRoot and the other two
	 * use Shell.su.run, opening the directory with 755 and its files with 644.
	 */
	public void fixPermissions() {
		new Thread() {
			public void run() {
				final File freqFile = new File(
						"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
				if (!freqFile.canRead()) {
					final String command = "chmod 0644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
					Root.executeAsRoot(new String[] { command });
				}
				final File timesFile = new File(
						"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies");
				if (!timesFile.canRead()) {
					Shell.su.run("chmod 755 /sys/devices/system/cpu/cpu0/cpufreq/");
					Shell.su.run("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/*");
				}
				final File statsFile = new File(
						"/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state");
				if (!statsFile.canRead()) {
					Shell.su.run("chmod 755 /sys/devices/system/cpu/cpu0/cpufreq/stats/");
					Shell.su.run("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/stats/*");
				}
			};
		}.start();
	}

	/*
	 * Fills the views with the loaded CPU data, shows the layout and starts
	 * refreshing the current frequency
	 */
	public Runnable mLoadLayout = new Runnable() {
		@Override
		public void run() {
			mFadeInAnim = AnimationUtils.loadAnimation(mContext,
					R.anim.appear);
			mFadeOutAnim = AnimationUtils.loadAnimation(mContext,
					R.anim.disappear);
			// Finds the slider index of each limit; for example, with {300000, 600000, 900000,
			// 1200000}, min 600000 and max 1200000 give positions 1 and 3. The loop stops at the
			// max match, so min is found only at or before that index, and a value not in the list
			// leaves the earlier position (initially 0).
			for (int f = 0; f <= mSlideMax; f++) {
				if (mScalingFrequencies[f] == mMinFrequency)
					mMinScalePosition = f;
				if (mScalingFrequencies[f] == mMaxFrequency) {
					mMaxScalePosition = f;
					break;
				}
			}

			mCurFreq.setText(mCurrentFrequency + "MHz");
			// Integer division truncates, so 1512000 kHz is shown as "1512MHz".
			mMaxText.setText(String.valueOf(mMaxFrequency / 1000) + "MHz");
			mMinText.setText(String.valueOf(mMinFrequency / 1000) + "MHz");

			mMaxSlider.setMax(mSlideMax);
			mMinSlider.setMax(mSlideMax);

			// On the first load the listeners are not attached yet, so this moves nothing in the
			// kernel. On a reload from onResume they are attached, but fromUser is false, so
			// onProgressChanged only updates fields and labels.
			mMaxSlider.setProgress(mMaxScalePosition);
			mMinSlider.setProgress(mMinScalePosition);

			mMaxSlider.setOnSeekBarChangeListener(CpuSliders.this);
			mMinSlider.setOnSeekBarChangeListener(CpuSliders.this);

			ArrayAdapter<String> schedularAdapter = new ArrayAdapter<String>(
					mContext,
					android.R.layout.simple_spinner_item,
					mSchedularInfo.schedulars);
			schedularAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinSchedular.setAdapter(schedularAdapter);
			mSpinSchedular.setSelection(mSchedularInfo.position);

			ArrayAdapter<String> governorAdapter = new ArrayAdapter<String>(
					mContext, android.R.layout.simple_spinner_item,
					mScalingGovernors);
			governorAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinGovernor.setAdapter(governorAdapter);

			// If the current governor is not in the list, no selection is made and the spinner
			// keeps its default item.
			for (int s = 0; s < mScalingGovernors.length; s++)
				if (mScalingGovernors[s].equals(mScalingGovernor)) {
					mSpinGovernor.setSelection(s);
					break;
				}

			// The spinners can report their current selection after the listeners are attached;
			// onItemSelected writes only when the chosen value differs from the stored one, so
			// that report writes nothing.
			mSpinGovernor.setOnItemSelectedListener(CpuSliders.this);
			mSpinSchedular.setOnItemSelectedListener(CpuSliders.this);
			mBootCheckBox.setChecked(mSetCpuAtBoot);
			mBootCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// When checked, saves the current max, min, governor and scheduler as
							// boot values. When unchecked, only the flag is written and the old
							// boot values stay stored. The boot receiver is then enabled or
							// disabled from the updated preferences.
							mSetCpuAtBoot = isChecked;
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putBoolean(KEY_SETCPU_AT_BOOT, isChecked);
							if (isChecked) {
								editor.putInt(KEY_BOOT_MAXSCALE,
										mMaxFrequency);
								editor.putInt(KEY_BOOT_MINSCALE,
										mMinFrequency);
								editor.putString(KEY_BOOT_GOVERNOR,
										mScalingGovernor);
								editor.putString(KEY_BOOT_SCHEDULAR,
										mSchedularInfo.schedular);
							}
							editor.commit();
							BootReceiver.setBootReceiverState(mContext,
									BootReceiver
											.enableKernelTweaksBootReceiver(mPrefs));
						}
					});
			mLayout.setVisibility(View.VISIBLE);
			mLayout.startAnimation(mFadeInAnim);
			// Starting the poll here bumps the generation, so a loop left running from an earlier
			// load stops at its next check.
			updateCurrentFrequency();
			if (mOnLoadListener != null) {
				mOnLoadListener.onFinished();
			}
		}
	};

	public void onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_DISABLE_PERFLOCK, 0,
				mContext.getString(R.string.menu_disable_perflock)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(
				0,
				MENU_FLOATING_CPU_SLIDERS,
				0,
				mContext.getString(R.string.m_floating_cpu_sliders)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	/**
	 * Returns true for the two items handled here and false otherwise, leaving other items to the
	 * caller; any exception from showing the floating window becomes a toast.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DISABLE_PERFLOCK:
			PerflockDisabler.askDisablePerflock(mContext);
			return true;

		case MENU_FLOATING_CPU_SLIDERS:
			try {
				StandOutWindow.show(mContext, FloatingCpuSliders.class,
						StandOutWindow.DEFAULT_ID);
			} catch (Exception e) {
				Toast.makeText(mContext, "Failed creatint the service",
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return false;
	}

	/** Stop the thread from updating the current frequency */
	public void onPause() {
		mRefresh = false;
	}

	/** Stop the thread from updating the current frequency when destroyed */
	public void onDestroy() {
		mRefresh = false;
	}

	/** Resume the thread that updates the current frequency */
	public void onResume() {
		mRefresh = true;
		// Reloading the layout also restarts the poll through mLoadLayout, picking up kernel
		// changes made while paused.
		mRefreshCpuInfo = mPrefs.getBoolean(KEY_REFRESH_CPU_INFO, false);
		loadLayout();
	}

	@Override
	public void onProgressChanged(SeekBar control, int val, boolean fromUser) {
		String s;
		if (control == mMaxSlider) {
			mMaxFrequency = mScalingFrequencies[val];
			s = String.valueOf(mMaxFrequency / 1000) + "MHz";
			mMaxText.setText(s);
			mPopupText.setText("Max: " + s);
		} else if (control == mMinSlider) {
			mMinFrequency = mScalingFrequencies[val];
			s = String.valueOf(mMinFrequency / 1000) + "MHz";
			mMinText.setText(s);
			mPopupText.setText("Min: " + s);
		}
		if (fromUser) {
			if (control == mMaxSlider)
				setMaxScale();
			else if (control == mMinSlider)
				setMinScale();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar control) {
		mTracking = true;
		mPopupText.setVisibility(View.VISIBLE);
		mPopupText.startAnimation(mFadeInAnim);
	}

	@Override
	public void onStopTrackingTouch(SeekBar control) {
		mPopupText.startAnimation(mFadeOutAnim);
		mPopupText.setVisibility(View.GONE);
		if (control == mMaxSlider) {
			if (mMaxFrequency < mMinFrequency) {
				mMaxSlider.setProgress(mMinSlider.getProgress());
				setMaxScale();
			}
		} else if (control == mMinSlider) {
			if (mMinFrequency > mMaxFrequency) {
				mMinSlider.setProgress(mMaxSlider.getProgress());
				setMinScale();
			}
		}
		// mTracking is cleared one second later, so a poll already in flight does not snap the
		// sliders back to the old kernel values.
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTracking = false;
			}
		}, 1000);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		if (parent == mSpinGovernor) {
			if (!mScalingGovernors[position].equals(mScalingGovernor)) {
				mScalingGovernor = mScalingGovernors[position];
				setScalingGovernor();
			}
		} else if (parent == mSpinSchedular) {
			if (!mSchedularInfo.schedulars[position]
					.equals(mSchedularInfo.schedular)) {
				mSchedularInfo.schedular = mSchedularInfo.schedulars[position];
				mSchedularInfo.position = position;
				setIoSchedular();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Writes the chosen scheduler only for mmcblk0. It reads mSchedularInfo.schedular when the
	 * thread runs, not when the method is called.
	 */
	public void setIoSchedular() {
		new Thread() {
			public void run() {
				Looper.prepare();
				Shell.su.run("echo " + mSchedularInfo.schedular
						+ " > /sys/block/mmcblk0/queue/scheduler");
				if (mSetCpuAtBoot) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString(KEY_BOOT_SCHEDULAR,
							mSchedularInfo.schedular);
					editor.commit();
				}
			}
		}.start();
	}

	/**
	 * Writes mMaxFrequency, read when the thread runs, to each file in SCALING_MAX_FREQ_FILES in
	 * order and stops at the first file that does not exist, so later files in the list are
	 * skipped. The boot value is committed once, after the loop.
	 */
	public void setMaxScale() {
		new Thread() {
			public void run() {
				Looper.prepare();
				for (String f : CpuUtil.SCALING_MAX_FREQ_FILES) {
					if (!(new File(f)).exists())
						break;
					Shell.su.run("echo " + mMaxFrequency + " > " + f);
				}
				if (mSetCpuAtBoot) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt(KEY_BOOT_MAXSCALE, mMaxFrequency);
					editor.commit();
				}
			}
		}.start();
	}

	/**
	 * Same as setMaxScale for the minimum, except the boot value is committed after each file
	 * written, so nothing is saved when the first file is missing.
	 */
	public void setMinScale() {
		new Thread() {
			public void run() {
				Looper.prepare();
				for (String f : CpuUtil.SCALING_MIN_FREQ_FILES) {
					if (!(new File(f)).exists())
						break;
					Shell.su.run("echo " + mMinFrequency + " > " + f);
					if (mSetCpuAtBoot) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt(KEY_BOOT_MINSCALE, mMinFrequency);
						editor.commit();
					}
				}
			}
		}.start();
	}

	/**
	 * Writes the governor only to cpu0. If the fragment has a tweaks object whose static governor
	 * differs, it posts an update of that static and a reload of the tweaks to the handler's
	 * thread.
	 */
	public void setScalingGovernor() {
		new Thread() {
			public void run() {
				Looper.prepare();
				Shell.su.run("echo " + mScalingGovernor
						+ " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
				if (mSetCpuAtBoot) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString(KEY_BOOT_GOVERNOR, mScalingGovernor);
					editor.commit();
				}
				final ScalingGovernorTweaks governorTweaks = CpuControlFragment
						.getScalingGovernorTweaks();
				if (governorTweaks != null)
					if (!ScalingGovernorTweaks.mScalingGovernor
							.equals(mScalingGovernor)) {
						sHandler.post(new Runnable() {
							@Override
							public void run() {
								ScalingGovernorTweaks.mScalingGovernor = mScalingGovernor;
								governorTweaks.loadTweaks();
							}
						});
					}
			}
		}.start();
	}

	public void updateCurrentFrequency() {
		// The loop captures its generation number; a later call increments the counter, and this
		// loop then ends its while check.
		final int generation = ++mRefreshGeneration;
		new Thread() {
			public void run() {
				Looper.prepare();
				// Reset so that the new loop syncs limits and governor at least once.
				mRefreshCount = 0;
				// Runs until mRefresh is false or a newer loop starts. Each pass sleeps
				// REFRESH_INTERVAL before reading the current frequency.
				while (mRefresh && generation == mRefreshGeneration) {
					try {
						sleep(REFRESH_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					final String currentFrequency = CpuUtil
							.getCurrentScalingFrequencyStrInMHz();
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							// The label is rewritten only when the reading changed.
							if (!currentFrequency.equals(mCurrentFrequency)) {
								mCurrentFrequency = currentFrequency;
								mCurFreq.setText(mCurrentFrequency + "MHz");
							}
						}
					});
					// Equivalent to !mTracking && (mRefreshCpuInfo || mRefreshCount < 1): with
					// continuous refresh off, only the first untouched pass of this loop reads the
					// limits and governor.
					if ((!mTracking && mRefreshCpuInfo)
							|| (!mTracking && mRefreshCount < 1)) {
						final String scalingGovernor = CpuUtil
								.getCurrentScalingGovernor();
						final int maxFrequency = CpuUtil
								.getScalingMaxFrequencyInKHz();
						final int minFrequency = CpuUtil
								.getScalingMinFrequencyInKHz();
						mRefreshCount++;
						sHandler.post(new Runnable() {
							@Override
							public void run() {
								// mTracking is checked again here because the user may have
								// touched a slider after the worker's check. The governor sync
								// below is not gated by it.
								if (!mTracking) {
									if (maxFrequency != mMaxFrequency) {
										mMaxFrequency = maxFrequency;
										// If the kernel value is not in the list, the field is
										// updated but the slider stays where it was.
										for (int f = 0; f <= mSlideMax; f++) {
											if (mScalingFrequencies[f] == mMaxFrequency) {
												mMaxScalePosition = f;
												mMaxSlider
														.setProgress(mMaxScalePosition);
												break;
											}
										}
									}
									if (minFrequency != mMinFrequency) {
										mMinFrequency = minFrequency;
										for (int f = 0; f <= mSlideMax; f++) {
											if (mScalingFrequencies[f] == mMinFrequency) {
												mMinScalePosition = f;
												mMinSlider
														.setProgress(mMinScalePosition);
												break;
											}
										}
									}
								}
								if (!scalingGovernor
										.equals(mScalingGovernor)) {
									mScalingGovernor = scalingGovernor;
									for (int s = 0; s < mScalingGovernors.length; s++) {
										if (mScalingGovernors[s]
												.equals(mScalingGovernor)) {
											mSpinGovernor.setSelection(s);
											break;
										}
									}
								}
							}
						});
					}
				}
			}
		}.start();
	}
}
