/*
 * Shows an AppList of receivers, filtered by an action that the user picks from a drop-down list
 * in the action bar. onCreate builds the list and restores its last query before it sets up the
 * bar, because the preselected drop-down entry comes from the list's current action. Picking an
 * entry finds the matching value in a parallel resource array and asks the list to reload
 * receivers for it. Menu creation, menu clicks and destruction are passed on to the list.
 */
package com.valdaza.apps.autostart.manager.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.autostart.manager.data.AppList;
import com.jrummyapps.autostartmanager.R;

public class AutoStartActivity extends SherlockActivity implements ActionBar.OnNavigationListener {
	
	private static final String TAG = AutoStartActivity.class.getSimpleName();
	
	/**
	 * Starts false, so the first navigation callback after setup only flips this flag and does not
	 * reload the list.
	 */
	private boolean mFromUser;
	private AppList mAppList;

	private void configureActionBar() {
    	final ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayShowTitleEnabled(false);
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    	final ArrayAdapter<CharSequence> operationsAdapter = ArrayAdapter.createFromResource(
                getSupportActionBar().getThemedContext(),
                R.array.auto_start_actions, R.layout.sherlock_spinner_item);
    	operationsAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
    	// The adapter's row layouts are set before the adapter and this listener are installed,
    	// and the entry is then preselected.
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    	actionBar.setListNavigationCallbacks(operationsAdapter, this);
    	setDropDownPosition();
    }
    
    /**
     * Finds the index of the list's current action in auto_start_actions_values, treating null as
     * an empty string; if nothing matches, the result is 0. For example, an action equal to the
     * third value gives 2.
     */
    private int getSpinnerPosition() {
    	String action = mAppList.getAction();
    	if (action == null) action = "";
    	int position = 0;
    	String[] actionValues = getResources().getStringArray(R.array.auto_start_actions_values);
    	for (int i = 0; i < actionValues.length; i++) {
    		if (action.equals(actionValues[i])) {
				position = i;
				break;
			}
    	}
    	return position;
    }
    
    private void setDropDownPosition() {
    	int position = getSpinnerPosition();
    	getSupportActionBar().setSelectedNavigationItem(position);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);

		mAppList = new AppList(this);
		// Must run before configureActionBar, which reads the action restored here to choose the
		// drop-down position.
		mAppList.loadLastQuery();

		configureActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mAppList.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");

		super.onDestroy();
		mAppList.onDestroy();
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		if (!mFromUser) {
			mFromUser = true;
            return false;
        }
		// The position indexes the values array, so it needs the same order and length as the
		// auto_start_actions display array.
		String action = getResources().getStringArray(R.array.auto_start_actions_values)[position];
    	mAppList.loadReceivers(action);
    	return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (mAppList.onOptionsItemSelected(item)) return true;
		return super.onOptionsItemSelected(item);
	}
}
