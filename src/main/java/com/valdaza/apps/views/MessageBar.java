/*
 * A bottom bar built in code and laid over the activity's content view. show() fills in the text,
 * button and token and schedules mHide on a Handler to hide the bar after DURATION ms; the token
 * is kept from show() until the button press or clearMessages() drops it.
 */
package com.valdaza.apps.views;

import android.app.Activity;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bar at the bottom of an activity that shows a message with an action button (such as UNDO) for a
 * few seconds. Pressing the button hides the bar and hands the message's token to the listener.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		public void onMessageClick(Parcelable token);
	}

	/**
	 * Milliseconds a message stays up before mHide runs.
	 */
	private static final long DURATION = 5000;

	private LinearLayout mBar;
	private TextView mText;
	private Button mButton;
	private Handler mHandler = new Handler();
	private OnMessageClickListener mListener;
	private Parcelable mToken;

	private Runnable mHide = new Runnable() {
		@Override
		public void run() {
			mBar.setVisibility(View.GONE);
		}
	};

	public MessageBar(Activity activity) {
		mBar = new LinearLayout(activity);
		mBar.setBackgroundColor(0xee222222);
		mBar.setGravity(Gravity.CENTER_VERTICAL);
		mBar.setVisibility(View.GONE);
		mText = new TextView(activity);
		mText.setTextColor(0xffffffff);
		mText.setPadding(24, 0, 24, 0);
		// Width 0 with weight 1 lets the text take all the room the button leaves.
		mBar.addView(mText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		mButton = new Button(activity);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copied before clearMessages() sets mToken to null, so the listener still gets
				// this message's token.
				Parcelable token = mToken;
				clearMessages();
				if (mListener != null) mListener.onMessageClick(token);
			}
		});
		mBar.addView(mButton);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(mBar,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setOnClickListener(OnMessageClickListener listener) {
		mListener = listener;
	}

	public void show(String message, String actionMessage, int actionIcon, Parcelable token) {
		mToken = token;
		mText.setText(message);
		mButton.setText(actionMessage);
		mButton.setCompoundDrawablesWithIntrinsicBounds(actionIcon, 0, 0, 0);
		mBar.setVisibility(View.VISIBLE);
		// Raises the bar above siblings added to the content view after it.
		mBar.bringToFront();
		// Drops the pending hide of an earlier message so the new one gets the full five seconds.
		mHandler.removeCallbacks(mHide);
		mHandler.postDelayed(mHide, DURATION);
	}

	public void clearMessages() {
		mHandler.removeCallbacks(mHide);
		mToken = null;
		mBar.setVisibility(View.GONE);
	}
}
