package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Stand-in for DeskClock's DigitalClock (not part of the app): shows a time of day in the user's 12
 * or 24 hour format. Live, it follows the current time; otherwise it shows the time given to
 * updateTime.
 */
public class DigitalClock extends TextView {

	private boolean mLive = true;

	private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime(Calendar.getInstance());
		}
	};

	public DigitalClock(Context context) {
		super(context);
	}

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLive(boolean live) {
		if (live != mLive && isAttachedToWindow()) {
			if (live) startTicking();
			else getContext().unregisterReceiver(mTimeReceiver);
		}
		mLive = live;
	}

	private void startTicking() {
		getContext().registerReceiver(mTimeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		updateTime(Calendar.getInstance());
	}

	public void updateTime(int hourOfDay, int minute) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hourOfDay);
		time.set(Calendar.MINUTE, minute);
		updateTime(time);
	}

	private void updateTime(Calendar time) {
		setText(DateFormat.format(DateFormat.is24HourFormat(getContext()) ? "kk:mm" : "h:mm aa", time));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mLive) startTicking();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mLive) getContext().unregisterReceiver(mTimeReceiver);
	}
}
