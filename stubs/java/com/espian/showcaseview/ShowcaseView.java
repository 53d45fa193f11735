package com.espian.showcaseview;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for espian's ShowcaseView (not part of the app): a dimmed layer over the activity with a
 * title, a detail text and an OK button that hides it. It points at nothing in particular. With
 * ConfigOptions.block false, touches outside the texts pass through to the views below.
 */
public class ShowcaseView extends LinearLayout {

	public interface OnShowcaseEventListener {
		public void onShowcaseViewHide(ShowcaseView showcaseView);

		public void onShowcaseViewShow(ShowcaseView showcaseView);
	}

	public static class ConfigOptions {
		public boolean block = true;
	}

	private ConfigOptions mOptions;
	private OnShowcaseEventListener mListener;

	private ShowcaseView(Activity activity, String title, String details, ConfigOptions options) {
		super(activity);
		mOptions = options;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xcc000000);
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextSize(22f);
		titleView.setTextColor(0xffffffff);
		addView(titleView);
		TextView detailView = new TextView(activity);
		detailView.setText(details);
		detailView.setTextColor(0xffdddddd);
		addView(detailView);
		Button ok = new Button(activity);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		addView(ok);
	}

	/** Lays a showcase over the activity; the type and item id are not used. */
	public static ShowcaseView insertShowcaseViewWithType(int type, int itemId, Activity activity,
			String title, String details, ConfigOptions options) {
		ShowcaseView view = new ShowcaseView(activity, title, details, options);
		((ViewGroup) activity.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		mListener = listener;
	}

	public void hide() {
		setVisibility(GONE);
		((ViewGroup) getParent()).removeView(this);
		if (mListener != null) mListener.onShowcaseViewHide(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mOptions.block;
	}
}
