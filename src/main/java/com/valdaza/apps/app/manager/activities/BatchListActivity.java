/*
 * Shows the apps chosen for one batch operation and lets BatchAppList carry it out. The intent
 * must carry the parcelable app list and the operation's string resource id under EXTRA_APPLIST
 * and EXTRA_ACTION_ID, as BatchActivity sends them. That id serves both as the action bar subtitle
 * and as the action given to BatchAppList, which then receives the menu, item selections, activity
 * results and resume calls forwarded from here.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.data.BatchAppList;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;

public class BatchListActivity extends SherlockActivity {

    private static final String TAG = "BatchListActivity";

    private BatchAppList mAppList;

    public static final String EXTRA_APPLIST = "applist";
    /**
     * Key for the string resource id that both names and selects the operation.
     */
    public static final String EXTRA_ACTION_ID = "stringId";

    /*
     * ==================
     * Overridden Methods
     * ==================
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the list claims are consumed; all others go to the default handling.
        if (mAppList.onActivityResult(requestCode, resultCode, data)) {
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lv_main);

        ArrayList<AppInfo> infoList;
        // Assumes both extras are present, since getExtras() returns null for an intent with no
        // extras.
        infoList = getIntent().getExtras().getParcelableArrayList(EXTRA_APPLIST);
        Log.i(TAG, "Got "+infoList.size()+" apps");

        int titleResId = getIntent().getExtras().getInt(EXTRA_ACTION_ID);
        String actionTitle = getString(titleResId);

        getSupportActionBar().setSubtitle(actionTitle);
        // Built at the end of onCreate, so onResume, which runs after onCreate, finds mAppList
        // set.
        mAppList = new BatchAppList(this)
                .setActionId(titleResId)
                .setApps(infoList);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mAppList != null) {
            mAppList.onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mAppList != null) {
            if (mAppList.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAppList.onResume();
    }
}
