/*
 * Shows a ComponentFreezer for the package named in the launching intent's EXTRA_PACKAGE_NAME
 * extra. While loading, the progress bar is on and the title shows the app name passed to onStart.
 * onFinished turns the bar off and sets the icon, title and package name from the PackageDetails.
 */
package com.valdaza.apps.app.manager.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.valdaza.apps.app.manager.data.ComponentFreezer;
import com.valdaza.apps.app.manager.util.ComponentInfoUtil;
import com.jrummyapps.appmanager.details.R;

public class AppFreezerActivity extends SherlockActivity {
	
	public static final String EXTRA_PACKAGE_NAME = "package_name";
	
	private ComponentFreezer mMainView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		
		String packageName;
		// With no extras, getExtras returns null and getString throws NullPointerException, which
		// is rethrown as a RuntimeException naming the missing extra. A bundle without the key
		// gives a null packageName instead, and that null is passed on to load.
		try {
			Bundle extras = getIntent().getExtras();
			packageName = extras.getString(EXTRA_PACKAGE_NAME);
			
			mMainView = new ComponentFreezer(this);
			mMainView.load(new ComponentFreezer.OnLoadListener() {
				@Override
				public void onStart(String appName) {
					setSupportProgressBarVisibility(true);
					getSupportActionBar().setTitle(appName);
				}
				@Override
				public void onFinished(ComponentInfoUtil.PackageDetails pd) {
					setSupportProgressBarVisibility(false);
					ActionBar ab = getSupportActionBar();
					ab.setIcon(pd.appIcon);
					ab.setTitle(pd.appName);
					ab.setSubtitle(pd.packageInfo.packageName);
				}
			}, packageName);
		} catch (NullPointerException e) {
			throw new RuntimeException("No package name specified in intent extras.");
		}
	}
	
}
