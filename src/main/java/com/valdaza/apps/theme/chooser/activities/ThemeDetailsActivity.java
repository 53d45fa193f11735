/*
 * Shows one theme's details screen. onCreate reads the theme map from the launching intent, wraps
 * it in a Theme, fills the layout through ThemeDetails and titles the action bar.
 * onCreateOptionsMenu adds only the actions that apply to this theme, and onOptionsItemSelected
 * sends each item id to a MainUtil helper or to toggleFavorite. The theme, context and package
 * manager are static fields set in onCreate, so the menu methods rely on onCreate having run
 * first.
 */
package com.valdaza.apps.theme.chooser.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.theme.chooser.data.ThemeDetails;
import com.valdaza.apps.theme.chooser.data.ThemeList;
import com.valdaza.apps.theme.chooser.types.Theme;
import com.valdaza.apps.theme.chooser.util.MainUtil;
import com.jrummyapps.themechooserthemes.R;

import java.util.HashMap;

public class ThemeDetailsActivity extends SherlockActivity {

	public static final String EXTRA_THEME = "theme";

	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on these same values, so each
	 * must stay distinct.
	 */
	private static final int MENU_MARKET = 1;
	private static final int MENU_FAVORITE = 2;
	private static final int MENU_EMAIL_DEVELOPER = 3;
	private static final int MENU_DEVELOPER_WEBSITE = 4;
	private static final int MENU_THEME_CHOOSER = 5;

	private static Context context;
	private static PackageManager pm;
	private MenuItem mMenuItemFavorite;
	private ThemeDetails mThemeDetails;

	private static Theme theme;
	/**
	 * Read only in onCreate: when a drawable has been assigned here before the activity starts, it
	 * replaces the action bar icon.
	 */
	public static Drawable themeIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_theme_details);

		context = this;
		pm = context.getPackageManager();

		HashMap<String, Object> themeData;
		// The extra is cast to a map; any exception while reading it shows its message in a toast
		// and closes the activity, and the return keeps the Theme from being built.
		try {
			themeData = (HashMap<String, Object>) getIntent().getSerializableExtra(EXTRA_THEME);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		theme = new Theme(themeData);

		mThemeDetails = new ThemeDetails(this);
		mThemeDetails.loadTheme(theme);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(theme.getName());
		actionBar.setSubtitle(theme.getDeveloper());
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (themeIcon != null)
			actionBar.setIcon(themeIcon);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The store item appears only when the package named here is installed, and its title is
		// that app's own label.
		PackageInfo pInfo = MainUtil.getPackageInfo(context, "com.android.vending");
		if (pInfo != null) {
			menu.add(Menu.NONE, MENU_MARKET, Menu.NONE, pInfo.applicationInfo.loadLabel(pm).toString())
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		// The favorite item needs the shared theme list to record the change; its title and icon
		// show the action to take, so a theme that is already a favorite gets the remove text and
		// the cancel icon.
		if (ThemeList.getThemeList() != null) {
			int visibleString = theme.isFavorite() ? R.string.m_remove_favorite
					: R.string.m_favorite;
			int visibleIcon = theme.isFavorite() ? R.drawable.ic_action_cancel_dark
					: R.drawable.ic_action_favorite_dark;
			menu.add(Menu.NONE, MENU_FAVORITE, Menu.NONE, getString(visibleString))
			.setIcon(visibleIcon)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			// The item just added is the last one in the menu, so this keeps it for toggleFavorite
			// to relabel later.
			mMenuItemFavorite = menu.getItem(menu.size() - 1);
		}

		boolean hasEmail = theme.getDeveloperEmail() != null;
		if (hasEmail)
			menu.add(Menu.NONE, MENU_EMAIL_DEVELOPER, Menu.NONE, getString(R.string.m_email_developer))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		boolean hasUrl = theme.getDeveloperUrl() != null;
		if (hasUrl)
			menu.add(Menu.NONE, MENU_DEVELOPER_WEBSITE, Menu.NONE, getString(R.string.m_developer_website))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		PackageInfo info = MainUtil.getPackageInfo(context, "com.tmobile.themechooser");
		if (info != null) {
			// Added only when both the chooser package and this theme's own package are installed.
			if (MainUtil.isPackageInstalled(context, theme.getPackageName())) {
				Drawable icon = info.applicationInfo.loadIcon(pm);
				menu.add(Menu.NONE, MENU_THEME_CHOOSER, Menu.NONE, getString(R.string.m_theme_chooser))
				.setIcon(icon)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void toggleFavorite() {
		ThemeList tl = ThemeList.getThemeList();
		if (tl != null) {
			// Title and icon are chosen from the state before the toggle, so they describe the
			// next action: a favorite theme gets the add label here and is then removed.
			int name = theme.isFavorite() ? R.string.m_favorite : R.string.m_remove_favorite;
			int icon = theme.isFavorite() ? R.drawable.ic_action_favorite_dark : R.drawable.ic_action_cancel_dark;
			mMenuItemFavorite.setTitle(getString(name));
			mMenuItemFavorite.setIcon(icon);

			if (theme.isFavorite()) {
				tl.removeFromFavorites(theme);
			} else {
				tl.saveToFavorites(theme);
			}
			// Refreshes the list screen so it shows the changed favorites.
			tl.mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case MENU_MARKET:
			MainUtil.openGooglePlayLink(context, theme);
			return true;
		case MENU_FAVORITE:
			toggleFavorite();
			return true;
		case MENU_EMAIL_DEVELOPER:
			MainUtil.emailDeveloper(context, theme);
			return true;
		case MENU_DEVELOPER_WEBSITE:
			MainUtil.openDeveloperWebsite(context, theme);
			return true;
		case MENU_THEME_CHOOSER:
			MainUtil.startThemeChooser(context);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
