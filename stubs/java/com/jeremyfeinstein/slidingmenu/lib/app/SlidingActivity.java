package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's SlidingActivity, ActionBarSherlock flavour (not part of
 * the app): the content view is set inside a SlidingMenu, and Back closes an open menu first.
 */
public class SlidingActivity extends SherlockActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) mSlidingMenu = new SlidingMenu(this);
		return mSlidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(slidingContent(view));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(slidingContent(view), params);
	}

	@Override
	public void onBackPressed() {
		if (!closeMenu()) super.onBackPressed();
	}
}
