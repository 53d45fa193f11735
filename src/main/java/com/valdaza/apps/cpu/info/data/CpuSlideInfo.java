/*
 * refresh starts one background loop that builds the text with getSlideInfo, posts it to mInfo
 * through sHandler and sleeps mRefreshRate milliseconds. onPause and onDestroy clear mRefresh, and
 * the loop ends at its next check; onResume restarts it with the last rate. mIsRefreshing, changed
 * only under the object's lock, keeps a second loop from starting while one is alive.
 */
package com.valdaza.apps.cpu.info.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.valdaza.apps.cpu.control.util.CpuUtil;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.cpucontrol.R;

/**
 * The sliding drawer of the CPU info page: each core's current frequency and governor and the
 * battery temperature, read again every refresh interval while the page is shown.
 */
public class CpuSlideInfo extends AndroidView {

	private SlidingDrawer mDrawer;
	private TextView mInfo;
	private int mRefreshRate = 1000;
	private boolean mRefresh, mIsRefreshing;

	public CpuSlideInfo(Context context, ViewGroup rootView) {
		super(context, rootView);
		mDrawer = (SlidingDrawer) rootView.findViewById(R.id.slide_info);
		mInfo = (TextView) rootView.findViewById(R.id.slide_info_text);
	}

	/**
	 * One line per core up to the first core without a current frequency, then the temperature.
	 */
	private String getSlideInfo() {
		String info = "";
		for (int i = 0; i < CpuUtil.SCALING_CUR_FREQ_FILES.length; i++) {
			String freq = CpuUtil.readFile(CpuUtil.SCALING_CUR_FREQ_FILES[i], false);
			// The first core with no reading ends the list, so later cores are not shown.
			if (freq == null) break;
			try {
				// The reading is divided by 1000: 1500000 becomes 1500MHz.
				info += "cpu" + i + ": " + Integer.parseInt(freq.trim()) / 1000 + "MHz "
						+ CpuUtil.readFile(CpuUtil.SCALING_GOVERNOR_FILES[i], false) + "\n";
			} catch (NumberFormatException e) {
				info += "cpu" + i + ": offline\n";
			}
		}
		return info + "Battery Temp: " + CpuUtil.getBatteryTemp(mContext);
	}

	public void initializeSlidingDrawer() {
		mDrawer.setVisibility(View.VISIBLE);
	}

	public void exitSlider(View view) {
		mDrawer.animateClose();
	}

	/**
	 * Clearing mIsRefreshing under the same lock as refresh means a refresh that arrives just as
	 * the loop quits starts a new thread instead of being lost.
	 */
	private synchronized boolean continueRefreshing() {
		if (!mRefresh) mIsRefreshing = false;
		return mRefresh;
	}

	public synchronized void refresh(int ms) {
		mRefreshRate = ms;
		mRefresh = true;
		// A running loop picks up the new rate at its next sleep.
		if (mIsRefreshing) return;
		mIsRefreshing = true;
		new Thread() {
			@Override
			public void run() {
				while (continueRefreshing()) {
					final String info = getSlideInfo();
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							mInfo.setText(info);
						}
					});
					try {
						sleep(mRefreshRate);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}

	public synchronized void onPause() {
		mRefresh = false;
	}

	public void onResume() {
		refresh(mRefreshRate);
	}

	public synchronized void onDestroy() {
		mRefresh = false;
	}

}
