/*
 * Opens AutoStartActivity and then finishes itself. The wallpaper theme without a title bar is set
 * before super.onCreate so the brief window shows nothing, and finish keeps this step out of the
 * back stack.
 */
package com.valdaza.liberty.toolboxprp.launcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valdaza.apps.autostart.manager.activities.AutoStartActivity;

public class StartAutoStartManager extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), AutoStartActivity.class);
        startActivity(intent);
        finish();
    }

}
