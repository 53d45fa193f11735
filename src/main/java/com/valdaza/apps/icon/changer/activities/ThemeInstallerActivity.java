/*
 * Loads a theme for installation from one of three sources and offers install, backup and
 * selection actions in the action bar. The source comes from the launching intent: a serialized
 * icon-pack map, a zip path given as an extra or as the intent's data URI, or a download URL.
 * ThemeInstaller does the loading and carries out every menu action. If no usable source is found,
 * the activity shows a toast, logs the reason and finishes.
 */
package com.valdaza.apps.icon.changer.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.icon.changer.data.ThemeInstaller;
import com.jrummyapps.thememanager.R;

import java.util.HashMap;

public class ThemeInstallerActivity extends SherlockActivity {

	private static final String TAG = "IconChangerActivity";
	public static final String EXTRA_ZIP_PATH = "zip_path";
	public static final String EXTRA_ICON_PACK_URL = "icon_pack_url";
	/**
	 * Expected to hold a HashMap<String,String>; a value that fails the cast is treated as absent.
	 */
	public static final String EXTRA_ICON_PACK = "icon_pack";
	private static final int MENU_INSTALL = Menu.FIRST;
	private static final int MENU_CANCEL = Menu.FIRST + 1;
	private static final int MENU_SELALL = Menu.FIRST + 2;
	private static final int MENU_SELNONE = Menu.FIRST + 3;
	private static final int MENU_BACKUP = Menu.FIRST + 4;
	private ThemeInstaller mThemeInstaller;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ic_icon_installer);

		Bundle bundle = getIntent().getExtras();
		Uri data = getIntent().getData();

		// An intent with neither extras nor a data URI names no source, so the activity exits
		// before any installer is built.
		if (bundle == null && data == null) {
			exitWithError("Theme not found or is corrupt!");
			return;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String openZipPath = null;
		String openIconPackURL = null;
		HashMap<String, String> iconPack = null;

		if (bundle != null) {
			openZipPath = bundle.getString(EXTRA_ZIP_PATH);
			openIconPackURL = bundle.getString(EXTRA_ICON_PACK_URL);
			// If the cast fails, iconPack stays null and loading falls through to the zip or URL
			// source.
			try {
				iconPack = (HashMap<String, String>) getIntent().getSerializableExtra(
						EXTRA_ICON_PACK);
			} catch (Exception e) {
			}
		}

		// A data URI path, such as one given when a zip file is opened, overrides any zip path
		// taken from the extras.
		if (data != null && data.getPath() != null) {
			openZipPath = data.getPath();
		}

		mThemeInstaller = new ThemeInstaller(this);

		mThemeInstaller.hideButtons();
		// Only one source is loaded, in this order: icon-pack map, then zip path, then URL. For
		// example, extras holding both zip_path and icon_pack_url load the zip only.
		if (iconPack != null) {
			mThemeInstaller.loadIconPack(iconPack);
		} else if (openZipPath != null) {
			mThemeInstaller.loadZip(openZipPath);
		} else if (openIconPackURL != null) {
			mThemeInstaller.loadURL(openIconPackURL);
		} else {
			exitWithError("Theme not found or is corrupt!");
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cancel and Install are always shown with text. Backup, select-all and deselect-all carry
		// no always or if-room flag, so they go to the overflow menu.
		menu.add(0, MENU_CANCEL, 0, getString(R.string.db_cancel).toUpperCase()).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_INSTALL, 0, getString(R.string.db_install).toUpperCase()).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_BACKUP, 0, getString(R.string.db_backup)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_SELALL, 0, getString(R.string.tb_select)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_SELNONE, 0, getString(R.string.tb_unselect)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CANCEL:
			finish();
			return true;
		case MENU_INSTALL:
			// Install goes through the installer's backup prompt rather than installing directly.
			mThemeInstaller.promptBackupAndInstall();
			return true;
		case MENU_SELALL:
			mThemeInstaller.selectAll();
			return true;
		case MENU_SELNONE:
			mThemeInstaller.deselectAll();
			return true;
		case MENU_BACKUP:
			mThemeInstaller.createBackup();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The toast text is fixed; the error argument appears only in the log.
	 */
	private void exitWithError(String error) {
		Toast.makeText(getApplicationContext(), "ZIP not found or corrupt!",
				Toast.LENGTH_LONG).show();
		Log.i(TAG, "Error loading theme: " + error);
		finish();
		return;
	}
}
