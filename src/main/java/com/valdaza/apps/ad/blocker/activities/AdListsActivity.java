/*
 * Shows three lists, Black, White and Redirection, as action bar tabs over one AdLists object,
 * which also builds and handles the options menu. Selecting a tab asks AdLists to load the list
 * named by the tab's text.
 */
package com.valdaza.apps.ad.blocker.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.data.AdLists;
import com.jrummyapps.adblocker.R;

public class AdListsActivity extends SherlockActivity implements ActionBar.TabListener {

	private AdLists mAdLists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lv_main);
		// Created before the tabs are added, because in tab mode the first tab added becomes
		// selected and onTabSelected already needs this object.
		mAdLists = new AdLists(this);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab = getSupportActionBar().newTab();
		// The tab text is the exact name passed to loadList, so renaming a tab changes which list
		// is requested.
		tab.setText("Black");
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);
		ActionBar.Tab tab2 = getSupportActionBar().newTab();
		tab2.setText("White");
		tab2.setTabListener(this);
		getSupportActionBar().addTab(tab2);
		ActionBar.Tab tab3 = getSupportActionBar().newTab();
		tab3.setText("Redirection");
		tab3.setTabListener(this);
		getSupportActionBar().addTab(tab3);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mAdLists.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mAdLists.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reselecting the tab already shown does not reload its list.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mAdLists.loadList(tab.getText().toString());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
