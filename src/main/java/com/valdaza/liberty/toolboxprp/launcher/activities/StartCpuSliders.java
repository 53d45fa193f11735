/*
 * Launch entry for CpuControlActivity. The titleless wallpaper theme is applied before
 * super.onCreate so the window shows nothing, then the target is started and this activity
 * finishes immediately.
 */
package com.valdaza.liberty.toolboxprp.launcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valdaza.apps.cpu.control.activities.CpuControlActivity;

public class StartCpuSliders extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), CpuControlActivity.class);
        startActivity(intent);
        finish();
    }

}
