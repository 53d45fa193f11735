/*
 * Starts RootBrowser and closes itself. Unlike its siblings it extends plain Activity, but it
 * still sets a titleless wallpaper theme before super.onCreate and finishes at once.
 */
package com.valdaza.liberty.toolboxprp.launcher.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valdaza.file.manager.RootBrowser;

public class StartRootBrowser extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(getApplicationContext(), RootBrowser.class);
        startActivity(intent);
        finish();
    }

}
