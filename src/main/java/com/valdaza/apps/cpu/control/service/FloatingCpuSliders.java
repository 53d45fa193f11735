package com.valdaza.apps.cpu.control.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.valdaza.apps.cpu.control.data.CpuSliders;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.cpucontrol.R;

import java.util.ArrayList;
import java.util.List;

import wei.mark.standout.StandOutWindow;

/**
 * Floating StandOut window that hosts the CPU sliders. Each window inflates its own copy of the
 * layout.
 */
public class FloatingCpuSliders extends StandOutWindow {
	
	/**
	 * Return an Intent defining the persistent notification that runs in the notification
	 * bar (outside of the application) while a window exists.
	 */
	@Override
	protected Intent getPersistentNotificationIntent(int id) {
		// A fresh unique id makes the notification open an additional window on each tap.
		return StandOutWindow.getShowIntent(this, getClass(), getUniqueId());
	}
	
	/**
	 * Inflates the CPU sliders layout into the window frame.
	 */
	@Override
	protected void createAndAttachView(int id, FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes inflate return the frame itself, and CpuSliders is built on that
		// frame.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.cpu_sliders, frame, true);
		frame.setBackgroundResource(R.drawable.bg_fade);
		
		// No reference is kept to the CpuSliders, so it is only reachable through the views and
		// callbacks it sets up.
		new CpuSliders(this, view);
	}

	@Override
	protected void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		Log.d("MultiWindow", "Unexpected data received.");
	}

	@Override
	protected StandOutWindow.LayoutParams getParams(int id, Window window) {
		// Converted from dp, so the window is 280 by 320 dp with 45 dp offsets regardless of
		// screen density.
		int width = (int) AndroidView.convertDpToPixel(280, this);
		int height = (int) AndroidView.convertDpToPixel(320, this);
		int offsetx = (int) AndroidView.convertDpToPixel(45, this);
		int offsety = (int) AndroidView.convertDpToPixel(45, this);
		// Integer.MIN_VALUE + 1 lets the window pick its own position
		return new StandOutWindow.LayoutParams(id, width, height,
				-2147483647,
				-2147483647, offsety, offsetx);
	}

	@Override
	protected int getFlags(int id) {
		// Drop-down functionality is disabled, so getDropDownItems is not used for a menu.
		return StandOutFlags.FLAG_DECORATION_SYSTEM
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_HIDE_ENABLE
				| StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
				| StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE
				| StandOutFlags.FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE
				| StandOutFlags.FLAG_WINDOW_EDGE_TILE_ENABLE;
	}

	@Override
	protected String getAppName() {
		return getString(R.string.title_cpu_sliders);
	}


	@Override
	protected int getAppIcon() {
		return android.R.drawable.ic_menu_add;
	}

	/**
	 * Return the animation that will be used to hide the window.
	 */
	@Override
	protected Animation getHideAnimation(int id) {
		return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
	}
	
	@Override
	protected Animation getShowAnimation(int id) {
		// A known id means the window is being restored from hidden, and that case slides in from
		// the left.
		if (isExistingId(id)) {
			// restore
			return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		} else {
			// add
			return super.getShowAnimation(id);
		}
	}
	
	/**
	 * Return either an Intent to launch when the hidden window notification is clicked, 
	 * or null to do nothing.
	 */
	@Override
	protected Intent getHiddenNotificationIntent(int id) {
		// Passing the window's own id restores that hidden window instead of adding another.
		return StandOutWindow.getShowIntent(this, getClass(), id);
	}
	
	/**
	 * Return the icon used when a window is hidden.
	 */
	@Override
	protected int getHiddenIcon() {
		return android.R.drawable.ic_menu_info_details;
	}

	@Override
	protected String getHiddenNotificationTitle(int id) {
		return getAppName() + " Hidden";
	}


	@Override
	protected String getHiddenNotificationMessage(int id) {
		return "Click to restore";
	}


	/**
	 * Return the message within the persistent notification 
	 * that runs in the notification bar.
	 */
	@Override
	protected String getPersistentNotificationMessage(int id) {
		return "Click to add a new " + getAppName();
	}

	@Override
	protected String getPersistentNotificationTitle(int id) {
		return getAppName() + " Running";
	}
	
	/**
	 * Return a list of items which should appear as menu entries within the 
	 * drop-down-listview menu.
	 */
	@Override
	protected List<StandOutWindow.DropDownListItem> getDropDownItems(int id) {
		return new ArrayList<StandOutWindow.DropDownListItem>();
	}

	@Override
	protected String getTitle(int id) {
		return getAppName();
	}

	@Override
	protected int getThemeStyle() {
		return R.style.ValdaZaAppsTheme;
	}
}
