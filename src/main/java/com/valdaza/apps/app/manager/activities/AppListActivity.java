/*
 * Main app list screen, handing nearly all work to AppList. On the first run, onCreate stores the
 * app's own package as hidden. It then registers the package receiver, loads processes, and loads
 * apps while driving the progress bar. When the app load finishes, it loads the storage bar from
 * settings. Menu creation, item selection, activity results and pause, resume and destroy are
 * forwarded to AppList.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.dialogs.HiddenApps;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.jrummyapps.appmanager.R;

import java.util.List;

public class AppListActivity extends SherlockActivity {
	
	private AppList mAppList;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AppList sees the result first, and a true return means it consumed it.
		if (mAppList.onActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist);
		
		mAppList = new AppList(this);
		
		// hide ourself from list
		if (!mAppList.getAppPrefs().getBoolean("set_hidden_packages", false)) {
			String appPkg = mAppList.getContext().getPackageName();
			String[] packages = new String[] { appPkg };
			HiddenApps.setHiddenPackages(mAppList.getAppPrefs(), packages);
			mAppList.getAppPrefs().setBoolean("set_hidden_packages", true);
		}
		
		AppList.OnUpdateOptionsMenuListener updateMenuListener = new AppList.OnUpdateOptionsMenuListener() {
			@Override
			public void onUpdateOptionsMenu() {
				// AppList calls this when its menu must change. invalidateOptionsMenu makes the
				// system call onCreateOptionsMenu again.
				invalidateOptionsMenu();
			}
		};
		
		mAppList.registerPackageReceiver();
		mAppList.loadProcesses(false);
		mAppList.setOnUpdateOptionsMenuListener(updateMenuListener);
		mAppList.loadApps(new AppLoader.OnAppLoadListener() {
			@Override
			public void onStart() {
				setSupportProgressBarVisibility(true);
			}
			@Override
			public void onStartLoading(int max) {
			}
			@Override
			public void onApplicationAdded(AppInfo app, int progress) {
				// Progress is multiplied by 100 because the window progress bar spans 0 to 10000.
				// For example, 50 becomes 5000, the bar's midpoint.
				setSupportProgress(progress * 100);
			}
			@Override
			public void onFinished(List<AppInfo> apps) {
				// The storage bar is loaded only after the app list has finished loading.
				mAppList.loadStorageBarFromSettings(false);
				setSupportProgressBarVisibility(false);
			}
		}, 0, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mAppList.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mAppList.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mAppList.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
			// Home is consumed here and does nothing.
			case android.R.id.home:
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Like onResume and onDestroy, this forward runs after the superclass call.
		mAppList.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mAppList.onResume();
	}
	
}
