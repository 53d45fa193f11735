/*
 * Shows the details of one app, with a sliding menu of app actions behind the content. onCreate
 * picks its source: a file path from the intent data, read as an archive through AppLoader, or
 * else extras carrying an AppInfo, a PackageInfo or a package name, plus an optional Task. It
 * tries the AppInfo, the PackageInfo and the package name in turn through the loadAppDetails
 * overloads, each of which fills AppDetails and the action bar. If none of them loads, it falls
 * back to process info from the Task. A one-time tutorial overlay, remembered in the default
 * shared preferences, is shown from onCreateOptionsMenu and blocks Back until it is hidden.
 */
package com.valdaza.apps.app.manager.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.espian.showcaseview.ShowcaseView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.valdaza.apps.app.manager.appicon.AppIconLoader;
import com.valdaza.apps.app.manager.info.AppActionsSlider;
import com.valdaza.apps.app.manager.info.AppDetails;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.util.InvalidApkException;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskLoader;
import com.jrummyapps.appmanager.details.R;

import java.io.File;

public class AppInfoActivity extends SlidingActivity {
	
	public static final String EXTRA_PACKAGE_NAME = "package_name";
	public static final String EXTRA_PACKAGE_INFO = "package_info";
	public static final String EXTRA_TASK_INFO = "task_info";
	public static final String EXTRA_APP_INFO = "app_info";
	public static final String EXTRA_SHOW_SLIDING_MENU = "show_sliding_menu";
	
	private static final String PREF_SHOWED_TUTORIAL = "showed_app_details_tutorial";
	
	private AppDetails mAppDetails;
	private AppActionsSlider mSlidingView;
	/**
	 * sv stays null until showTutorial runs, and isShowingTutorial relies on that.
	 */
	private ShowcaseView sv;
	private SharedPreferences mSharedPrefs;
	
	private boolean isShowingTutorial() {
		if (sv == null) return false;
		return sv.isShown();
	}
	
	/**
	 * Returns false only for a null pi, so that onCreate can chain the overloads with ||.
	 * Otherwise it loads the details and starts the icon load, using the default icon on failure.
	 * It sets the title to the app label and the subtitle to the short version name.
	 */
	private boolean loadAppDetails(PackageInfo pi) {
		if (pi == null) return false;
		mAppDetails.load(pi);
		AppIconLoader.loadAppIcon(this, new AppIconLoader.AppIconLoadListener() {
			@Override
			public void onStart(ApplicationInfo app) {}
			@Override
			public void onFinished(ApplicationInfo info, Drawable icon) {
				getSupportActionBar().setIcon(icon);
			}
			@Override
			public void onFailed(ApplicationInfo info, Drawable default_icon) {
				getSupportActionBar().setIcon(default_icon);
			}
		}, pi.applicationInfo);
		CharSequence appLabel = pi.applicationInfo.loadLabel(getPackageManager());
		getSupportActionBar().setTitle(appLabel.toString());
		getSupportActionBar()
				.setSubtitle(
						getString(R.string.subtitle_version, AppUtils.getShortDisplayVersionName(pi)));
		return true;
	}
	
	/**
	 * Works like the PackageInfo overload, but a backup is loaded through loadBackupInfo.
	 * ai.applicationInfo and ai.packageInfo are read without null checks, so a non-null ai must
	 * carry both.
	 */
	private boolean loadAppDetails(AppInfo ai) {
		if (ai == null) return false;
		if (ai.isBackup())
			mAppDetails.loadBackupInfo(ai.packageInfo);
		else
			mAppDetails.load(ai.packageInfo);
		AppIconLoader.loadAppIcon(this, new AppIconLoader.AppIconLoadListener() {
			@Override
			public void onStart(ApplicationInfo app) {}
			@Override
			public void onFinished(ApplicationInfo info, Drawable icon) {
				getSupportActionBar().setIcon(icon);
			}
			@Override
			public void onFailed(ApplicationInfo info, Drawable default_icon) {
				getSupportActionBar().setIcon(default_icon);
			}
		}, ai.applicationInfo);
		CharSequence appLabel = ai.applicationInfo.loadLabel(getPackageManager());
		getSupportActionBar().setTitle(appLabel.toString());
		getSupportActionBar()
				.setSubtitle(
						getString(R.string.subtitle_version,
								AppUtils.getShortDisplayVersionName(ai.packageInfo)));
		return true;
	}
	
	/**
	 * Looks up the installed package with its permissions. An unknown name or any other exception
	 * gives false, so the caller's chain simply ends unloaded.
	 */
	private boolean loadAppDetails(String packageName) {
		if (packageName == null) return false;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(packageName,
				PackageManager.GET_PERMISSIONS);
			return loadAppDetails(pi);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	@SuppressLint("InflateParams")
	private void setSlidingMenu() {
		// The view is inflated without a parent because setBehindContentView attaches it.
		final View sliding = View.inflate(this, R.layout.app_details_slide, null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setSlidingActionBarEnabled(true);
		mSlidingView = new AppActionsSlider(this, (ViewGroup) sliding);
		setBehindContentView(sliding);
		setSlidingActionBarEnabled(true);
		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.actionbar_home_width);
		sm.setBehindScrollScale(0.25f);
		// With this touch mode a swipe from anywhere opens the menu. onCreate switches it to
		// TOUCHMODE_NONE when no actions are loaded.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}
	
	private void showTutorial() {
		// The details layout is hidden while the overlay is up. onShowcaseViewHide makes it
		// visible again and stores the flag so the tutorial is not shown again; commit writes the
		// flag synchronously.
		findViewById(R.id.app_details_layout).setVisibility(View.GONE);
		String title = getString(R.string.tut_app_actions_title);
		String details = getString(R.string.tut_app_actions_details);
		ShowcaseView.OnShowcaseEventListener listener = new ShowcaseView.OnShowcaseEventListener() {
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				findViewById(R.id.app_details_layout).setVisibility(View.VISIBLE);
				SharedPreferences.Editor edit = mSharedPrefs.edit();
				edit.putBoolean(PREF_SHOWED_TUTORIAL, true);
				edit.commit();
			}
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {	
			}
		};
		ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
		// With block set to false, touches pass through the overlay to the views beneath.
		co.block = false;
		sv = ShowcaseView.insertShowcaseViewWithType(0, 0, this, title,
			details, co);
		sv.setOnShowcaseEventListener(listener);
	}
	
	private boolean showTutorialView() {
		// Below Ice Cream Sandwich the tutorial is never shown. Otherwise it shows until the flag
		// has been stored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return false;
		return !mSharedPrefs.getBoolean(PREF_SHOWED_TUTORIAL, false);
	}
	
	@Override
	public void onBackPressed() {
		// While the overlay is visible, Back does nothing; otherwise the activity finishes
		// directly.
		if (isShowingTutorial()) return;
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_details_layout);
		setSlidingMenu();
		File tempFile = null;
		Uri data = getIntent().getData();
		if (data != null && data.getPath() != null) tempFile = new File(data.getPath());
		String packageName = null;
		PackageInfo packageInfo = null;
		Task task = null;
		AppInfo appInfo = null;
		boolean loaded = false;
		boolean slideothers = true;
		Bundle extras = getIntent().getExtras();
		// An intent with neither extras nor a data path cannot name an app, so it fails. This
		// check also guarantees that extras is non-null in the else branch below.
		if (extras == null && tempFile == null)
			throw new RuntimeException("You must add the "
																	+ "extras to load the app info.");
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mAppDetails = new AppDetails(this);
		// A file path takes priority over any extras. An invalid archive closes the activity
		// before anything else is loaded.
		if (tempFile != null) {
			slideothers = true;
			try {
				appInfo = AppLoader.getAppArchiveInfo(getPackageManager(), tempFile,
					PackageManager.GET_PERMISSIONS);
				packageInfo = appInfo.packageInfo;
				packageName = appInfo.packageName;
			} catch (InvalidApkException e) {
				finish();
				return;
			}
		} else {
			// EXTRA_APP_INFO wins over the separate name and PackageInfo extras. The sliding menu
			// defaults to shown when EXTRA_SHOW_SLIDING_MENU is absent.
			if (extras.containsKey(EXTRA_APP_INFO)) {
				appInfo = extras.getParcelable(EXTRA_APP_INFO);
				packageName = appInfo.packageName;
				packageInfo = appInfo.packageInfo;
			} else {
				packageName = extras.getString(EXTRA_PACKAGE_NAME);
				packageInfo = extras.getParcelable(EXTRA_PACKAGE_INFO);
			}
			task = extras.getParcelable(EXTRA_TASK_INFO);
			slideothers = extras.getBoolean(EXTRA_SHOW_SLIDING_MENU, true);
		}
		// Fills the gaps: a name taken from the PackageInfo, and a task looked up by that name, so
		// a running process can still be shown when no package data loads.
		if (packageName == null && packageInfo != null) packageName = packageInfo.packageName;
		if (task == null && packageName != null) task = TaskLoader.getTaskFromList(packageName);
		// try the app info first, then the package info, then the package name
		loaded = loadAppDetails(appInfo) || loadAppDetails(packageInfo)
							|| loadAppDetails(packageName);
		// Nothing loaded and no task was found, so the details are hidden and only the error
		// dialog remains.
		if (!loaded && task == null) {
			mAppDetails.hideAppDetails();
			mAppDetails.showErrorDialog();
		}
		// A load through the PackageInfo or name path leaves appInfo null. One is built here from
		// the PackageInfo that AppDetails now holds, for the slider below.
		if (loaded && appInfo == null) appInfo = new AppInfo(mAppDetails.getPackageInfo());
		// Process info is dropped for an archive or a backup, since neither is the running app.
		if (appInfo != null && task != null && (appInfo.isFromFile || appInfo.isBackup()))
			task = null;
		if (task != null) {
			// The second argument is true when no package details loaded. In that case only the
			// process is shown, with the task's name and icon in the action bar.
			mAppDetails.loadProcessInfo(task, !loaded);
			if (!loaded) {
				mAppDetails.hideAppDetails();
				getSupportActionBar().setTitle(task.getAppName(getPackageManager()));
				getSupportActionBar().setIcon(task.getIcon(this));
			}
		}
		// When there is no AppInfo, or the caller turned the menu off, swiping is disabled so the
		// unloaded menu cannot be opened.
		if (appInfo != null && slideothers) {
			mSlidingView.load(appInfo);
			mAppDetails.mAppActionsSlider = mSlidingView;
		} else {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The tutorial check runs each time the options menu is created.
		if (showTutorialView())
			showTutorial();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		// AppDetails is released before the superclass tears the activity down.
		mAppDetails.onDestroy();
		super.onDestroy();
	}
	
	@TargetApi(5)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API 5 the framework never calls onBackPressed, so it is routed here, and the
		// key is consumed.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home hides the tutorial first if it is up, then opens or closes the sliding
				// menu.
				if (isShowingTutorial()) sv.hide();
				toggle();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
