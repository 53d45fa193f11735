package com.valdaza.liberty.toolboxprp.launcher.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Only calls through to the superclass; it sets no theme or content and opens no other screen.
 */
public class StartAppManager extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
