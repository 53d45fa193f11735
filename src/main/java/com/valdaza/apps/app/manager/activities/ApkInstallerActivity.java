/*
 * Lists APKs through ApkInstallerData and lets the user install the selected ones, with
 * Root.getSdcardPath() shown as the action bar subtitle. onCreate builds the loader, ties its
 * start and finish callbacks to the window progress bar, then calls loadApks. The one Install menu
 * item hands off to installSelected.
 */
package com.valdaza.apps.app.manager.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.valdaza.apps.app.manager.data.ApkInstallerData;
import com.valdaza.apps.root.Root;
import com.jrummyapps.appmanager.R;

public class ApkInstallerActivity extends SherlockActivity {
	
	private static final int MENU_INSTALL = 1;
	private ApkInstallerData mApkInstaller;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both progress features are requested before super.onCreate and setContentView, because a
		// window feature can only be requested before content is set. Without them the listener's
		// progress calls have no bar to show.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		
		getSupportActionBar().setSubtitle(Root.getSdcardPath());
		
		mApkInstaller = new ApkInstallerData(this);
		// The listener is attached before loadApks is called, so the callbacks of that load reach
		// it.
		mApkInstaller.setOnLoadListener(new ApkInstallerData.OnLoadListener() {
			@Override
			public void onStart() {
				ApkInstallerActivity.this.setSupportProgressBarVisibility(true);
			}
			@Override
			public void onFinished() {
				ApkInstallerActivity.this.setSupportProgressBarVisibility(false);
			}
		});
		
		mApkInstaller.loadApks();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_INSTALL, 0, R.string.btn_install)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// MENU_INSTALL matches the id given in onCreateOptionsMenu; every other item goes to the
		// superclass.
		case MENU_INSTALL:
			mApkInstaller.installSelected();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
