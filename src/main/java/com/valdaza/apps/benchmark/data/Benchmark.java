/*
 * The Run item calls runBenchmark, which refuses while a run is in progress, swaps the list for a
 * progress view and runs Linpack on a new thread; the result is posted back through sHandler and
 * inserted at the head of mResults. ResultAdapter reads mResults directly, so every change to it
 * must be followed by notifyDataSetChanged, as the posted runnable does. The Save item writes only
 * when PremiumFeatures allows it and otherwise reports the disabled feature to the registered
 * listener.
 */
package com.valdaza.apps.benchmark.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.benchmark.util.Linpack;
import com.valdaza.apps.cpu.control.util.PremiumFeatures;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.cpucontrol.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The benchmark page: runs Linpack off the UI thread and lists each result, newest first. Save
 * appends the listed results to linpack.txt on the sdcard.
 */
public class Benchmark extends BaseListView {

	private static final int MENU_RUN = 1, MENU_SAVE = 2;

	private List<Linpack.BenchmarkResult> mResults = new ArrayList<Linpack.BenchmarkResult>();
	private ResultAdapter mAdapter = new ResultAdapter();
	/**
	 * Set when a run starts and cleared only in the posted runnable, so a second Run tap during a
	 * run is ignored.
	 */
	private boolean mRunning;

	public Benchmark(Activity activity, ViewGroup root) {
		super(activity, root);
		mListView.setAdapter(mAdapter);
		showEmptyList(true, R.string.benchmark_empty);
	}

	private String getTitle(Linpack.BenchmarkResult result) {
		return result.mflops + " MFLOPS " + result.mflopsLast;
	}

	private String getSummary(Linpack.BenchmarkResult result) {
		return "Time: " + result.time + "s " + result.timeLast + "\nNorm Res: " + result.res
				+ "\nPrecision: " + result.percision + "\nMax freq: " + result.freq + "MHz";
	}

	private void runBenchmark() {
		if (mRunning) return;
		mRunning = true;
		hideList();
		showProgress(R.string.benchmark_running);
		new Thread() {
			@Override
			public void run() {
				final Linpack.BenchmarkResult result = Linpack.run_benchmark();
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						mRunning = false;
						// Index 0 puts the newest result at the top, and saveResults writes in
						// this same order.
						mResults.add(0, result);
						mAdapter.notifyDataSetChanged();
						hideProgress();
						showList();
					}
				});
			}
		}.start();
	}

	private void saveResults() {
		if (mResults.isEmpty()) {
			Toast.makeText(mContext, R.string.tst_no_data, Toast.LENGTH_LONG).show();
			return;
		}
		File file = new File(Root.getSdcardPath(), "linpack.txt");
		try {
			// Opened in append mode, so each save adds every listed result after what the file
			// already holds, results saved before included.
			FileWriter out = new FileWriter(file, true);
			try {
				for (Linpack.BenchmarkResult result : mResults) {
					out.write(getTitle(result) + "\n" + getSummary(result) + "\n\n");
				}
			} finally {
				// Closed in finally so the writer is released even when a write fails; that
				// IOException then reaches the toast below.
				out.close();
			}
			Toast.makeText(mContext, getString(R.string.tst_benchmark_saved, file.getPath()), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_RUN, 0, mContext.getString(R.string.m_run_benchmark))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_SAVE, 0, mContext.getString(R.string.m_save_benchmark))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_RUN:
				runBenchmark();
				return true;
			case MENU_SAVE:
				if (PremiumFeatures.ENABLE_SAVE_BENCHMARK_DATA) {
					saveResults();
				} else if (PremiumFeatures.mOnPremiumFeatureClickedListener != null) {
					PremiumFeatures.mOnPremiumFeatureClickedListener
							.onFeatureDisabled(PremiumFeatures.PremiumCpuControlFeature.Save_Benchmark_Data);
				}
				return true;
		}
		return false;
	}

	private class ResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mResults.size();
		}

		@Override
		public Linpack.BenchmarkResult getItem(int position) {
			return mResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so ids shift by one each time a result is inserted at the
			// top.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; both text lines are always overwritten below.
			if (convertView == null) {
				convertView = View.inflate(mContext, android.R.layout.simple_list_item_2, null);
			}
			Linpack.BenchmarkResult result = getItem(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(getTitle(result));
			((TextView) convertView.findViewById(android.R.id.text2)).setText(getSummary(result));
			return convertView;
		}
	}

}
