/*
 * Hosts an AppActionsHistory object over the lv_main layout. onCreate creates it and calls load.
 * The options menu is built and handled by that object, and the activity falls back to the
 * superclass for items it does not consume.
 */
package com.valdaza.apps.app.manager.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.valdaza.apps.app.manager.data.AppActionsHistory;
import com.jrummyapps.appmanager.details.R;

public class AppActionsHistoryActivity extends SherlockActivity {
	
	public static final String EXTRA_PACKAGE_NAME = "package_name";
	
	private AppActionsHistory mMainView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		
		mMainView = new AppActionsHistory(this);
		mMainView.load();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Skips the view if mMainView has not been assigned yet.
		if (mMainView != null)
			mMainView.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A true return from the view means it handled the item, so the superclass is not asked.
		if (mMainView != null && mMainView.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}
	
}
