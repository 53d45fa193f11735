/*
 * Hosts the theme list screen: onCreate sets the layout, then builds a ThemeList and loads it, and
 * both menu callbacks are handed to that object first.
 */
package com.valdaza.apps.theme.chooser.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.theme.chooser.data.ThemeList;
import com.jrummyapps.themechooserthemes.R;

public class ThemeListActivity extends SherlockActivity {

	private ThemeList mThemeList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		mThemeList = new ThemeList(this);
		mThemeList.loadList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mThemeList.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ThemeList returns true when it handled the item; only otherwise does the default
		// handling run.
		if (mThemeList.onOptionsItemSelected(item)) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}
