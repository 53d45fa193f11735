package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity (ActionBarSherlock flavour),
 * which is not served here: the content view is set inside a SlidingMenu, and Back closes an open
 * menu first.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {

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
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(getSlidingMenu().setContent(view), params);
	}

	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
	}

	/** Kept for the callers; the action bar always stays above the menu. */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showMenu() {
		getSlidingMenu().showMenu();
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}

	@Override
	public void onBackPressed() {
		if (getSlidingMenu().isMenuShowing()) showContent();
		else super.onBackPressed();
	}
}
