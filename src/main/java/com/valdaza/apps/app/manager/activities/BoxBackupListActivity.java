/*
 * Hosts a BoxBackupList that loads the backups and handles this screen's menu, activity results
 * and lifecycle calls. The list's menu items are added and handled only once its mLoaded flag is
 * set.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.data.BoxBackupList;
import com.jrummyapps.appmanager.cloud.R;

public class BoxBackupListActivity extends SherlockActivity {
    
    private BoxBackupList mBoxList;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the list reports that it handled a result, it is reloaded so the screen reflects
        // the change.
        if (mBoxList.onActivityResult(requestCode, resultCode, data))
            mBoxList.load();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so both requests come
        // ahead of setContentView.
        requestWindowFeature((long) Window.FEATURE_PROGRESS);
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lv_main);
        mBoxList = new BoxBackupList(this);
        mBoxList.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until loading finishes the list adds no items, leaving only the default menu.
        if (mBoxList.mLoaded) {
            mBoxList.onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBoxList.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mBoxList != null) {
            if (mBoxList.mLoaded && mBoxList.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBoxList.onResume();
    }
}
