/*
 * Hosts one of three list screens, status bar icons, theme manifests or theme backups, chosen in
 * onCreateView by matching the fragment's title against string resources. The most recently
 * created instance of each screen is kept in a static field. The static back and menu methods use
 * those fields to route a call by page position: 0 for icons, 1 for themes and 2 for backups.
 */
package com.valdaza.apps.icon.changer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.icon.changer.activities.ThemeManagerActivity;
import com.valdaza.apps.icon.changer.data.StatusBarIcons;
import com.valdaza.apps.icon.changer.data.ThemeBackupList;
import com.valdaza.apps.icon.changer.data.ThemeList;
import com.jrummyapps.thememanager.R;

public class ThemeManagerFragment extends Fragment {
	
	private static final String KEY_TITLE = "ThemeManagerFragment::Title";

	private String mTitle;
	
	/**
	 * Static holders are replaced each time the matching page's view is created and stay null
	 * until then, so every static dispatcher checks for null first.
	 */
	private static StatusBarIcons statusBarIcons;
	private static ThemeList themeList;
	private static ThemeBackupList themeBackupList;
	
	private StatusBarIcons.OnIconLoadListener mOnIconLoadListener = new StatusBarIcons.OnIconLoadListener() {
		@Override
		public void OnLoaded(String title) {
			// Any exception while refreshing the menu, such as a null static activity reference,
			// is ignored.
			try {
				ThemeManagerActivity.activity.invalidateOptionsMenu();
			} catch (Exception e) { }
		}
	};
	
	public static StatusBarIcons getStatusBarIcons() {
		return statusBarIcons;
	}
	
	public static ThemeBackupList getThemeBackupList() {
		return themeBackupList;
	}
	
	public static ThemeList getThemeList() {
		return themeList;
	}
	
	/**
	 * mTitle is set only here or from saved state; onCreateView calls equals on it, so it must be
	 * non-null by then.
	 */
	public static ThemeManagerFragment newInstance(String title) {
		ThemeManagerFragment fragment = new ThemeManagerFragment();
		fragment.mTitle = title;
		return fragment;
	}
	
	public static void onBackPressed(Activity activity, int position) {
		switch (position) {
		case 0:
			if (statusBarIcons != null)
				statusBarIcons.onBackPressed();
			break;
		case 1:
			if (themeList != null)
				themeList.onBackPressed();
			break;
		case 2:
			// The backups page has no back handling of its own, so back on it closes the activity
			// directly.
			activity.finish();
			break;
		default:
			break;
		}
	}
	
	public static void onCreateOptionsMenu(Menu menu, int position) {
		switch (position) {
		case 0:
			if (statusBarIcons != null)
				statusBarIcons.onCreateOptionsMenu(menu);
			break;
		case 1:
			if (themeList != null)
				themeList.onCreateOptionsMenu(menu);
			break;
		case 2:
			if (themeBackupList != null)
				themeBackupList.onCreateOptionsMenu(menu);
			break;
		default:
			break;
		}
	}
	
	public static boolean onOptionsItemSelected(MenuItem item, int position) {
		switch (position) {
		case 0:
			return statusBarIcons != null ? statusBarIcons.onOptionsItemSelected(item) : false;
		case 1:
			return themeList != null ? themeList.onOptionsItemSelected(item) : false;
		case 2:
			return themeBackupList != null ? themeBackupList.onOptionsItemSelected(item) : false;
		default:
			return false;
		}
	}
	
	public static void onRestart() {
		if (statusBarIcons != null)
			statusBarIcons.onRestart();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment is built without newInstance, so the title is restored here from
		// the key written in onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TITLE))
			mTitle = savedInstanceState.getString(KEY_TITLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup viewGroup = null;
		// Each branch creates its screen, stores it in the static field and starts loading. A
		// title matching none of the three resources returns a null view.
		if (mTitle.equals(getString(R.string.title_theme_manager))) {
			viewGroup = (ViewGroup) inflater.inflate(R.layout.lv_main, null);
			themeList = new ThemeList(getActivity(), viewGroup);
			// Backups entries are turned off on the themes and icons pages, since backups have
			// their own page.
			themeList.setShowBackupsMenuOption(false);
			themeList.loadThemeList();
		} else if (mTitle.equals(getString(R.string.title_statusbar_icons))) {
			viewGroup = (ViewGroup) inflater.inflate(R.layout.lv_main, null);
			statusBarIcons = new StatusBarIcons(getActivity(), viewGroup);
			statusBarIcons.setShowBackupsMenuOption(false);
			statusBarIcons.loadData();
			statusBarIcons.setOnIconLoadListener(mOnIconLoadListener);
		} else if (mTitle.equals(getString(R.string.title_theme_backups))) {
			viewGroup = (ViewGroup) inflater.inflate(R.layout.lv_main, null);
			themeBackupList = new ThemeBackupList(getActivity(), viewGroup);
			themeBackupList.loadList();
		}
		return viewGroup;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TITLE, mTitle);
	}
}
