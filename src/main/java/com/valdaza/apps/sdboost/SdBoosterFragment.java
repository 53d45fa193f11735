/*
 * Hosts one of three screens, chosen by a title string. newInstance stores the title, onCreate
 * restores it from saved state, and onCreateView compares it with string resources to inflate the
 * matching layout and build the matching controller. Each controller is kept in a static field, so
 * the static getters return the one created most recently. A title that matches none of the three
 * yields a null view.
 */
package com.valdaza.apps.sdboost;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jrummyapps.sdbooster.R;

public final class SdBoosterFragment extends Fragment {
	/**
	 * Bundle key under which the title survives recreation.
	 */
	private static final String KEY_TITLE = "SdBoosterFragment:Title";
	
	private static SdBooster mSdBooster;
	private static SdBenchmark mSdBenchmark;
	private static StorageChart mStorageChart;
	
	private String mTitle;
	
	/**
	 * @return the {@link SdBenchmark}
	 */
	public static SdBenchmark getSdBenchmark() {
		return mSdBenchmark;
	}
	/**
	 * @return the {@link SdBooster}
	 */
	public static SdBooster getSdBooster() {
		return mSdBooster;
	}

	/**
	 * @return the {@link StorageChart}
	 */
	public static StorageChart getStorageChart() {
		return mStorageChart;
	}
	
	/**
	 * Used to create a new instance of this {@link Fragment}
	 * 
	 * @param title A title to identify what view to inflate
	 * @return a new instance of {@link SdBoosterFragment}
	 */
	public static SdBoosterFragment newInstance(String title) {
		SdBoosterFragment fragment = new SdBoosterFragment();
		fragment.mTitle = title;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment the system rebuilds with the no-arg constructor has lost the title set by
		// newInstance, so the saved value is restored here.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TITLE)) {
			mTitle = savedInstanceState.getString(KEY_TITLE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ViewGroup v = null;
		// mTitle must already come from newInstance or saved state, and it is compared with
		// localized resources, so callers must pass these same strings.
		if (mTitle.equals(getString(R.string.title_sdboost))) {
			v = (ViewGroup) inflater.inflate(R.layout.sd_boost, null);
			mSdBooster = new SdBooster(getActivity(), v);
		} else if (mTitle.equals(getString(R.string.title_benchmark))) {
			v = (ViewGroup) inflater.inflate(R.layout.sd_benchmark, null);
			mSdBenchmark = new SdBenchmark(getActivity(), v);
		} else if (mTitle.equals(getString(R.string.title_storage_chart))) {
			v = (ViewGroup) inflater.inflate(R.layout.file_stat_chart, null);
			mStorageChart = new StorageChart(getActivity(), v);
			// The storage screen starts charting at the external storage directory.
			mStorageChart.drawChart(Environment.getExternalStorageDirectory());
		}
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with the restore in onCreate.
		outState.putString(KEY_TITLE, mTitle);
	}
}
