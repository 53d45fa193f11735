package com.valdaza.apps.icon.changer.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.icon.changer.data.ThemeBackupList;
import com.jrummyapps.thememanager.R;

/** Hosts the list of icon backups (restore, rename, delete). */
public class ThemeBackupActivity extends SherlockActivity {

	private ThemeBackupList mBackupList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		mBackupList = new ThemeBackupList(this);
		mBackupList.loadList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mBackupList.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mBackupList.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
