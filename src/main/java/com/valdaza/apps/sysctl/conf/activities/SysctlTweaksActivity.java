/*
 * Hosts the sysctl tweak editor screen. It inflates the layout, builds a SysctlTweaks controller
 * over that view tree, and forwards menu creation and item selection to it. The action bar
 * navigation list is set up only once loading reports it has finished.
 */
package com.valdaza.apps.sysctl.conf.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.sysctl.conf.data.SysctlTweaks;
import com.jrummyapps.cpucontrol.R;

public class SysctlTweaksActivity extends SherlockActivity {

    private SysctlTweaks mSysctlTweaks;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sysctl_tweaks);
        // This must come after setContentView, because the constructor looks up the progress and
        // tweak layouts in the inflated view tree.
        mSysctlTweaks = new SysctlTweaks(this);
        mSysctlTweaks.setOnLoadListener(new SysctlTweaks.OnLoadListener() {
            @Override
            public void onFinished() {
                mSysctlTweaks.setNavigationList();
            }
        });
        mSysctlTweaks.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mSysctlTweaks.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mSysctlTweaks.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
