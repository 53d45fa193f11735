/*
 * Launch entry for the app manager screen. It applies a no-title wallpaper theme before
 * super.onCreate, starts AppManagerActivity, then finishes at once so it never stays on the back
 * stack.
 */
package com.valdaza.liberty.toolboxprp.launcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valdaza.apps.app.manager.activities.AppManagerActivity;

public class StartAppManager extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), AppManagerActivity.class);
        startActivity(intent);
        finish();
    }

}
