package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's SlidingActivityBase (not part of the app): what
 * SlidingActivity and SlidingFragmentActivity share, done on the SlidingMenu each holds.
 */
public interface SlidingActivityBase {

	SlidingMenu getSlidingMenu();

	/** The view to set as the activity's content: the given one inside the SlidingMenu. */
	default View slidingContent(View view) {
		return getSlidingMenu().setContent(view);
	}

	default void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
	}

	/** Kept for the callers; the action bar always stays above the menu. */
	default void setSlidingActionBarEnabled(boolean enabled) {
	}

	default void toggle() {
		getSlidingMenu().toggle();
	}

	default void showMenu() {
		getSlidingMenu().showMenu();
	}

	default void showContent() {
		getSlidingMenu().showContent();
	}

	/** Back closes an open menu first: true if it did. */
	default boolean closeMenu() {
		boolean open = getSlidingMenu().isMenuShowing();
		if (open) showContent();
		return open;
	}
}
