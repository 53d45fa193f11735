/*
 * Trampoline to TaskManagerActivity. It applies a titleless wallpaper theme before super.onCreate,
 * starts the task manager, and finishes immediately so this activity never remains on the back
 * stack.
 */
package com.valdaza.liberty.toolboxprp.launcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valdaza.apps.task.manager.activities.TaskManagerActivity;

public class StartTaskManager extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), TaskManagerActivity.class);
        startActivity(intent);
        finish();
    }

}
