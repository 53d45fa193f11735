/*
 * Shows the details of one theme and lets the user install it or open its donation link. The theme
 * arrives as a serialized map in the "theme" intent extra. ThemeDetails displays that map and
 * supplies the name, download URL and donate link used by the action bar and menu. Install starts
 * ThemeInstallerActivity with a local zip path if a download already exists on disk, or with the
 * remote URL otherwise.
 */
package com.valdaza.apps.icon.changer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.icon.changer.data.ThemeDetails;
import com.valdaza.apps.icon.changer.data.ThemeInstaller;
import com.jrummyapps.thememanager.R;

import java.io.File;
import java.util.HashMap;

public class ThemeDetailsActivity extends SherlockActivity {

	private static final int MENU_INSTALL = Menu.FIRST;
	private static final int MENU_DONATE = Menu.FIRST + 1;
	private ThemeDetails mThemeDetails;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ic_theme_details);
		// The "theme" extra is expected to be a serialized String-to-Object map. The cast is
		// unchecked.
		HashMap<String, Object> mTheme = null;
		// If reading or casting the extra fails, the activity shows the message and finishes. The
		// return skips building ThemeDetails and setting the subtitle.
		try {
			mTheme = (HashMap<String, Object>) getIntent().getSerializableExtra("theme");
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "ERROR: " + e.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mThemeDetails = new ThemeDetails(this, mTheme);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setSubtitle(mThemeDetails.getThemeName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_INSTALL, 0, getString(R.string.db_install).toUpperCase())
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The Donate item appears only when the link is neither null nor empty, so a theme without
		// a link shows Install alone.
		if (mThemeDetails.getDonateLink() != null
				&& !mThemeDetails.getDonateLink().equals("")) {
			menu.add(0, MENU_DONATE, 0, "Donate").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INSTALL:
			Intent mInstallTheme = new Intent(ThemeDetailsActivity.this,
					ThemeInstallerActivity.class);
			// The path is derived from the theme URL. If a file already exists there, the
			// installer opens that zip instead of downloading it again.
			String downloadPath = ThemeInstaller.getDownloadPath(mThemeDetails.getThemeURL());
			if (new File(downloadPath).exists()) {
				// These extra keys match ThemeInstallerActivity.EXTRA_ZIP_PATH and
				// EXTRA_ICON_PACK_URL, and exactly one of them is set.
				mInstallTheme.putExtra("zip_path", downloadPath);
			} else {
				mInstallTheme.putExtra("icon_pack_url", mThemeDetails.getThemeURL());
			}
			startActivity(mInstallTheme);
			return true;
		case MENU_DONATE:
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mThemeDetails.getDonateLink()));
				startActivity(i);
			} catch (ActivityNotFoundException e) {}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
