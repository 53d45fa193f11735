/*
 * Drives a disk benchmark screen: one checkbox row per buffer size, a slider that picks the test
 * file size, and a start button. Clicking start clears the result texts and runs every checked
 * buffer size in turn on a background thread, each through DiskBenchmark against the same temp
 * file on external storage. Write and read rates come back through listener callbacks, are rounded
 * to two decimals and shown in each row. UI changes before and after the run are posted to
 * sHandler.
 */
package com.valdaza.apps.sdboost;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jrummyapps.sdbooster.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SdBenchmark implements View.OnClickListener {

	/**
	 * Fixed scratch path; it is deleted before a run because DiskBenchmark.bench refuses an
	 * existing file.
	 */
	private static final String TEST_FILE = Environment.getExternalStorageDirectory().getPath() + "/disk-benchmark-temp";

	/**
	 * Buffer sizes in KB, one row each.
	 */
	private static final int[] BENCHMARK_BUFFER_SIZES = new int[] { 128, 512, 1024, 2048, 3072, 4096 };
	/**
	 * File sizes in MB, indexed by slider position.
	 */
	private static final int[] TEST_FILE_SIZES = new int[] { 50, 100, 150, 200, 250, 300, 350, 400, 450, 500 };

	/**
	 * Bound to the looper of the thread that initializes this class; the benchmark thread posts
	 * its UI changes through it.
	 */
	private static final Handler sHandler = new Handler();

	private List<SdcardBenchmark> mSdcardBenchmarks = new ArrayList<SdcardBenchmark>();

	private Context mContext;

	private Button mStartButton;
	private TextView mTestSizeTitle;
	private SeekBar mTestSizeSlider;
	private LinearLayout mBenchmarkLayout;

	/**
	 * Building it resets DiskBenchmark's static handler to the constructing thread's looper, so
	 * the listener callbacks that set TextViews run there.
	 */
	private DiskBenchmark mDiskBenchmark = new DiskBenchmark();

	public SdBenchmark(Activity activity) {
		// Looks up views from the whole window root, so that layout must contain start,
		// test_file_size_title, seekbar and benchmarks.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}

	public SdBenchmark(Context context, ViewGroup parent) {
		mContext = context;
		mStartButton = (Button) parent.findViewById(R.id.start);
		mTestSizeTitle = (TextView) parent.findViewById(R.id.test_file_size_title);
		mTestSizeSlider = (SeekBar) parent.findViewById(R.id.seekbar);
		mBenchmarkLayout = (LinearLayout) parent.findViewById(R.id.benchmarks);

		mStartButton.setOnClickListener(this);
		setTestFileSizeSlider();
		setBufferSizesLayout();
	}

	private void clearResults() {
		for (SdcardBenchmark bench : mSdcardBenchmarks) {
			bench.textWrite.setText("Write: ");
			bench.textRead.setText("Read: ");
		}
	}

	private long getTestFileSize() {
		// Maps the slider index to bytes: the default index 1 gives 100 * 1048576 = 104857600, and
		// the largest, 500 MB, is 524288000, which fits in an int before widening to long.
		return TEST_FILE_SIZES[mTestSizeSlider.getProgress()] * (1024 * 1024);
	}

	private void setBufferSizesLayout() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clears earlier rows; this is called only from the constructor, so the row list and the
		// views stay in step.
		mBenchmarkLayout.removeAllViews();
		for (int i = 0; i < BENCHMARK_BUFFER_SIZES.length; i++) {
			View view = inflater.inflate(R.layout.sd_benchmark_item, mBenchmarkLayout, false);

			final CheckBox checkbox = (CheckBox) view.findViewById(R.id.benchmark_checkbox);
			final TextView textWrite = (TextView) view.findViewById(R.id.benchmark_write);
			final TextView textRead = (TextView) view.findViewById(R.id.benchmark_read);

			SdcardBenchmark bench = new SdcardBenchmark();
			bench.buffer = BENCHMARK_BUFFER_SIZES[i];
			bench.checkbox = checkbox;
			bench.textWrite = textWrite;
			bench.textRead = textRead;

			checkbox.setText(bench.buffer + "KB");
			checkbox.setChecked(true);

			mSdcardBenchmarks.add(bench);
			mBenchmarkLayout.addView(view);
		}
	}

	private void setTestFileSizeSlider() {
		mTestSizeSlider.setMax(TEST_FILE_SIZES.length - 1);
		// Starts at index 1 (100 MB) and sets the title by hand, because this progress change
		// happens before the listener is attached.
		mTestSizeSlider.setProgress(1);
		mTestSizeTitle.setText(mContext.getString(R.string.test_file_size, TEST_FILE_SIZES[1]));
		mTestSizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mTestSizeTitle.setText(mContext.getString(R.string.test_file_size,
						TEST_FILE_SIZES[progress]));
			}
		});
	}

	private void startBenchmark() {
		new Thread() {
			public void run() {
				// Posted rather than called, since this code runs off the UI thread; the progress
				// bar is shown only for ActionBarSherlock activities.
				sHandler.post(new Runnable() {
					public void run() {
						if (mContext instanceof SherlockActivity) {
							((SherlockActivity) mContext).setSupportProgressBarVisibility(true);
						} else if (mContext instanceof SherlockFragmentActivity) {
							((SherlockFragmentActivity) mContext).setSupportProgressBarVisibility(true);
						}
						mStartButton.setEnabled(false);
					};
				});
				// Removes a leftover temp file so that bench will not refuse to run.
				if (new File(TEST_FILE).exists()) {
					new File(TEST_FILE).delete();
				}
				// Rows run one after another on this thread; each bench call blocks until its
				// write and read phases finish.
				for (final SdcardBenchmark sdcardBenchmark : mSdcardBenchmarks) {
					if (sdcardBenchmark.checkbox.isChecked()) {
						// Converts the row's KB buffer size to bytes: 512 KB becomes 524288.
						mDiskBenchmark.bench(sdcardBenchmark.buffer * 1024, getTestFileSize(), TEST_FILE,
								new DiskBenchmark.BenchmarkListener() {
									public void onWrite(float speed) {
										try {
											// Rounds to two decimals by format and parse, with a
											// dot as the decimal separator whatever the locale.
											double writespeed = Double.valueOf(new DecimalFormat(
													"0.00", new DecimalFormatSymbols(Locale.US)).format(speed));
											// Shows the parsed double, so trailing zeros are lost:
											// 12.50 shows as 12.5.
											sdcardBenchmark.textWrite.setText("Write: " + writespeed
													+ " MB/s");
										} catch (NumberFormatException e) {
										}
									}

									public void onRead(float speed) {
										try {
											double readspeed = Double.valueOf(new DecimalFormat("0.00",
													new DecimalFormatSymbols(Locale.US)).format(speed));
											sdcardBenchmark.textRead.setText("Read: " + readspeed
													+ " MB/s");
										} catch (NumberFormatException e) {
										}
									}
								});
					}
				}
				// Re-enables start once every checked row has finished.
				sHandler.post(new Runnable() {
					public void run() {
						if (mContext instanceof SherlockActivity) {
							((SherlockActivity) mContext).setSupportProgressBarVisibility(false);
						} else if (mContext instanceof SherlockFragmentActivity) {
							((SherlockFragmentActivity) mContext).setSupportProgressBarVisibility(false);
						}
						mStartButton.setEnabled(true);
					};
				});
			};
		}.start();
	}

	public void onClick(View v) {
		if (v == mStartButton) {
			// Results are cleared on the UI thread before the worker starts.
			clearResults();
			startBenchmark();
		}
	}

	private static class SdcardBenchmark {
		public int buffer;
		public CheckBox checkbox;
		public TextView textRead;
		public TextView textWrite;
	}
}
