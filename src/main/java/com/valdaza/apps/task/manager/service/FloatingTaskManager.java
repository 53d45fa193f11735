/*
 * Shows the task list inside a floating overlay window that can be moved and resized, managed by
 * the StandOutWindow base class, which calls these overrides to build, style and describe each
 * window. createAndAttachView inflates the app list layout into the window frame and has a
 * TaskList fill it. The other overrides supply the window's flags, size, animations and
 * notification texts and intents. Windows are told apart by id: the persistent notification opens
 * a new window, and the hidden notification restores the same one.
 */
package com.valdaza.apps.task.manager.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.data.TaskList;

import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.StandOutWindow;

public class FloatingTaskManager extends StandOutWindow {

	/**
	 * Scales by densityDpi over the 160 dpi baseline. On a 320 dpi screen, 280dp becomes 280 * 2 =
	 * 560px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	@Override
	protected void createAndAttachView(final int id, FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.applist, frame,
				true);
		frame.setBackgroundColor(0xFF191919);
		// The floating-window flag is set on the TaskList before loadTasks is called.
		TaskList mTaskList = new TaskList(this, view);
		mTaskList.setIsFloatingWindow(true);
		mTaskList.loadTasks();
	}

	@Override
	protected int getAppIcon() {
		return android.R.drawable.ic_menu_add;
	}

	@Override
	protected String getAppName() {
		return getString(R.string.title_task_manager);
	}

	@Override
	protected List<DropDownListItem> getDropDownItems(final int id) {
		return new ArrayList<DropDownListItem>();
	}

	@Override
	protected int getFlags(int id) {
		// Combines system decorations, dragging by the body, hiding, bringing to front on tap,
		// edge limits, pinch resizing and edge tiling. The drop-down is disabled, which fits the
		// empty list returned by getDropDownItems.
		return (StandOutFlags.FLAG_DECORATION_SYSTEM
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
				| StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
				| StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE
				| StandOutFlags.FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE | StandOutFlags.FLAG_WINDOW_EDGE_TILE_ENABLE);
	}

	@Override
	protected int getHiddenIcon() {
		return android.R.drawable.ic_menu_info_details;
	}

	@Override
	protected Intent getHiddenNotificationIntent(int id) {
		return StandOutWindow.getShowIntent(this, getClass(), id);
	}

	@Override
	protected String getHiddenNotificationMessage(int id) {
		return "Click to restore";
	}

	@Override
	protected String getHiddenNotificationTitle(int id) {
		return getAppName() + " Hidden";
	}

	@Override
	protected Animation getHideAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	}

	@Override
	protected LayoutParams getParams(int id, Window window) {
		// Default size is 280 by 300dp with a 45dp minimum in each direction, all converted to
		// pixels and truncated by the int cast.
		int width = (int) convertDpToPixel(280, this);
		int height = (int) convertDpToPixel(300, this);
		int minWidth = (int) convertDpToPixel(45, this);
		int minHeight = (int) convertDpToPixel(45, this);
		return new LayoutParams(id, width, height, Integer.MIN_VALUE + 1,
				Integer.MIN_VALUE + 1, minHeight, minWidth);
	}

	@Override
	protected Intent getPersistentNotificationIntent(int id) {
		// Uses a fresh id from getUniqueId instead of the given id, so tapping the persistent
		// notification opens another window. getHiddenNotificationIntent passes the given id, so
		// it shows that same window again.
		return StandOutWindow.getShowIntent(this, getClass(), getUniqueId());
	}

	@Override
	protected String getPersistentNotificationMessage(int id) {
		return "Click to add a new " + getAppName();
	}

	@Override
	protected String getPersistentNotificationTitle(int id) {
		return getAppName() + " Running";
	}

	@Override
	protected Animation getShowAnimation(int id) {
		// A window whose id already exists slides in from the left; any other window uses the base
		// class animation.
		if (isExistingId(id)) {
			return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		} else {
			return super.getShowAnimation(id);
		}
	}

	@Override
	protected int getThemeStyle() {
		return R.style.ValdaZaAppsTheme;
	}

	@Override
	protected String getTitle(int id) {
		return getAppName();
	}

	@Override
	protected void onReceiveData(int id, int requestCode, Bundle data, final Class<? extends StandOutWindow> cls, int toId) {
		// No request code is handled: every incoming data request falls to the default branch and
		// is only logged.
		switch (requestCode) {
		default:
			Log.d("MultiWindow", "Unexpected data received.");
			break;
		}
	}

}
