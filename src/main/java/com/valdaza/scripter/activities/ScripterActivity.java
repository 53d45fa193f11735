/*
 * Hosts the script list. onCreate hands the layout's root to a new Scripter, which loads and shows
 * the scripts. The menu items either call Scripter and ImportScript or open ScripterPrefs. On
 * restart the list is sorted again, and onDestroy releases Scripter's static instance.
 */
package com.valdaza.scripter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.scripter.actions.ImportScript;
import com.valdaza.scripter.data.Scripter;
import com.jrummyapps.scripter.R;

/**
 * The list of scripts; its menu makes a new script, imports one from a file or from the server, and
 * opens the settings.
 */
public class ScripterActivity extends SherlockActivity {

	/**
	 * Item ids for the menu; onOptionsItemSelected switches on the same values.
	 */
	private static final int MENU_NEW = 0;
	private static final int MENU_IMPORT_FILE = 1;
	private static final int MENU_IMPORT_SERVER = 2;
	private static final int MENU_PREFERENCES = 3;

	private Scripter mScripter;
	private ImportScript mImportScript;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scripter);
		// Constructing Scripter loads the scripts and makes this instance the one
		// Scripter.getScripter returns.
		mScripter = new Scripter(this, (ViewGroup) findViewById(R.id.main));
		mImportScript = new ImportScript(this);
	}

	@Override
	public void onRestart() {
		// Sorts again after returning from another activity such as ScripterPrefs, so a changed
		// sort preference takes effect.
		super.onRestart();
		mScripter.sortScripts();
	}

	@Override
	public void onDestroy() {
		// Runs before super so the static Scripter reference is cleared while this activity is
		// being destroyed.
		mScripter.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_NEW, 0, R.string.scripter_new).setIcon(R.drawable.fb_script)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_IMPORT_FILE, 0, R.string.scripter_import_file);
		menu.add(0, MENU_IMPORT_SERVER, 0, R.string.scripter_import_server);
		menu.add(0, MENU_PREFERENCES, 0, R.string.prefs_title_scripter);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_NEW:
			// Passing null opens the editor for a new script.
			mScripter.editScript(null);
			return true;
		case MENU_IMPORT_FILE:
			mImportScript.importFile();
			return true;
		case MENU_IMPORT_SERVER:
			mImportScript.importFromServer();
			return true;
		case MENU_PREFERENCES:
			startActivity(new Intent(this, ScripterPrefs.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
