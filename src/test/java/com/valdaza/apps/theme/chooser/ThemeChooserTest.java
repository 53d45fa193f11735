/*
 * Drives the theme chooser under Robolectric through the Host helper, which starts an activity and
 * performs scripted steps (taps, long taps, menu picks, typing, waits, back) and then checks
 * either the live list or the rendered screen text. shown() reads the adapter of the ThemeList
 * singleton, so each assertion sees the list as it stands after the latest step. Each test starts
 * from open(), which launches the chooser and taps Ok. quickActions registers packages with the
 * shadow package manager before opening, then checks which quick actions the long-tap popup offers
 * and which intents they start.
 */
package com.valdaza.apps.theme.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.jrummyapps.themechooserthemes.R;
import com.valdaza.apps.screenshots.ScreenshotViewer;
import com.valdaza.apps.theme.chooser.data.ThemeList;
import com.valdaza.apps.theme.chooser.types.Theme;
import com.valdaza.liberty.toolboxprp.launcher.activities.StartThemeChooser;
import com.valdaza.run.Host;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeChooserTest {

	/**
	 * Joins the first word of each listed theme's name with single spaces, so "Green Machine CM10"
	 * contributes "Green"; an empty list gives "" because of the trim.
	 */
	private static String shown() {
		StringBuilder b = new StringBuilder();
		for (Theme t : ThemeList.getThemeList().mAdapter.getListItems()) b.append(t.getName().split(" ")[0]).append(' ');
		return b.toString().trim();
	}

	/**
	 * Every test runs its steps on the Host returned here, so the first step after it already sees
	 * the list.
	 */
	private static Host open() throws Exception {
		return Host.start(StartThemeChooser.class).step("tap:Ok");
	}

	@Test
	public void listSortFilterAndSearch() throws Exception {
		Host h = open();
		assertEquals("Green Blue Red Carbon", shown()); // by price: free ones by downloads, then $0.99, $1.99
		h.step("menu:Sort").step("tap:Downloads").step("tap:Ascending");
		assertEquals("Red Carbon Blue Green", shown());
		// Each later filter comes after Show all, so its expected list is checked against the full
		// set of themes.
		h.step("menu:Filter by ROM").step("tap:CM9");
		assertEquals("Blue", shown());
		h.step("menu:Show all").step("menu:Developers").step("tap:Arctic Themes").step("tap:Filter");
		assertEquals("Blue Green", shown());
		h.step("menu:Show all").step("menu:Price").step("tap:Free").step("tap:Filter");
		assertEquals("Red Carbon", shown());
		h.step("menu:Show all").step("menu:Downloads").step("tap:100 - 500").step("tap:Filter");
		assertEquals("Carbon Blue Green", shown());
		h.step("menu:Favorites");
		// With no favorite yet, Favorites shows a toast instead of switching the list.
		assertEquals("No favorites", ShadowToast.getTextOfLatestToast());
		// The long tap opens the quick-action popup, whose Favorite entry marks the theme before
		// the list is switched to favorites.
		h.step("longtap:Green Machine CM10").step("tap:Favorite").step("menu:Favorites");
		assertEquals("Green", shown());
		// The typed "carbon" matches "Carbon AOKP Theme", so the search ignores case.
		h.step("menu:Show all").step("tap:Search").step("type:carbon");
		assertEquals("Carbon", shown());
	}

	@Test
	public void priceSortComparesAmounts() throws Exception {
		Host h = open();
		for (Theme t : ThemeList.getThemeList().mThemes) // a double-digit price and a single-digit one
			if (!t.getPrice().equals("Free")) t.setPrice(t.getName().startsWith("Carbon") ? "$10.99" : "$9.99");
		// Descending by price gives $10.99 before $9.99; a plain string comparison would rank
		// "$9.99" above "$10.99", since '9' sorts after '1'.
		h.step("menu:Sort").step("tap:Price").step("tap:Descending");
		assertEquals("Carbon Red Green Blue", shown());
	}

	@Test
	public void detailsShowDescriptionRatingAndScreenshots() throws Exception {
		Host h = open().step("tap:Red Alert CM7 Theme").step("wait:1"); // screenshots load on the image loader's threads
		// Passing screen() as the assertion message prints the whole screen text if the check
		// fails.
		assertTrue(h.screen(), h.screen().contains("100 - 500 downloads\nRed everything for CM7.\n"));
		assertEquals(4.0f, ((RatingBar) h.top().findViewById(R.id.rating)).getRating(), 0.01f);
		ViewGroup shots = (ViewGroup) h.top().findViewById(R.id.screenshots);
		assertEquals(2, shots.getChildCount());
		assertEquals(View.VISIBLE, shots.getChildAt(1).getVisibility()); // shown once loaded
		// Tapping the screenshot strip opens ScreenshotViewer, whose pager holds one page per
		// screenshot and starts on the first.
		h.step("tap:@id/screenshots");
		assertTrue(h.top() instanceof ScreenshotViewer);
		// The pager is the first child of the viewer's content frame.
		ViewPager pager = (ViewPager) ((ViewGroup) h.top().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void detailsMenuTogglesTheFavorite() throws Exception {
		Host h = open().step("tap:Red Alert CM7 Theme").step("menu:Favorite").step("back").step("menu:Favorites");
		assertEquals("Red", shown());
		h.step("tap:Red Alert CM7 Theme").step("menu:Remove favorite").step("back");
		// Removing the last favorite leaves the favorites list empty, so shown() returns "".
		assertEquals("", shown());
	}

	/**
	 * Long-taps a theme, clicks the popup entry labelled with the action and returns the next
	 * activity intent recorded by the shadow application, or null when the action starts none;
	 * found.get(0) throws if no view in the popup carries that text.
	 */
	private static Intent quickAction(Host h, String theme, String action) throws Exception {
		h.step("longtap:" + theme);
		ArrayList<View> found = new ArrayList<View>();
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		content.findViewsWithText(found, action, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void quickActions() throws Exception {
		// Registers three packages with the shadow package manager before the chooser opens.
		for (String p : new String[] { "com.android.vending", "com.android.browser", "com.example.themes.redalert" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = p;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		Host h = open();
		h.step("longtap:Red Alert CM7 Theme");
		// endsWith pins both which quick actions appear and their order.
		assertTrue(h.screen(), h.screen().endsWith("[over it]\nUninstall\nGoogle Play\nFavorite\nDetails\nWebsite\nEmail\n"));
		h.step("back").step("longtap:Carbon AOKP Theme"); // it names no website
		assertTrue(h.screen(), h.screen().endsWith("[over it]\nGoogle Play\nFavorite\nDetails\nEmail\n"));
		h.step("back");

		// Uninstall points at the theme's package through a package: URI.
		assertEquals("package:com.example.themes.redalert", quickAction(h, "Red Alert CM7 Theme", "Uninstall").getDataString());
		assertEquals("market://details?id=com.example.themes.redalert", quickAction(h, "Red Alert CM7 Theme", "Google Play").getDataString());
		assertEquals("http://ruby-designs.example/", quickAction(h, "Red Alert CM7 Theme", "Website").getDataString());
		// The Email action's intent carries a second intent under EXTRA_INTENT, and that inner
		// intent holds the address.
		Intent email = quickAction(h, "Red Alert CM7 Theme", "Email").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ruby@designs.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Favorite starts no activity, so its return value is ignored and the effect is checked
		// through the Favorites menu.
		quickAction(h, "Red Alert CM7 Theme", "Favorite");
		h.step("menu:Favorites");
		assertEquals("Red", shown());
	}
}
