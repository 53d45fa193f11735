package com.valdaza.apps.rom.toolbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valdaza.apps.rom.toolbox.SlidingMenu.RomToolboxSlidingMenu;
import com.valdaza.liberty.toolboxprp.R;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * The app's main screen: the tools, performance and interface tabs, with the sliding menu behind
 * them (settings, extra tools, ADB over Wi-Fi, app info). Home toggles the menu.
 */
public class RomToolboxActivity extends SlidingFragmentActivity {

	/**
	 * Read by RomToolboxTab while a tab builds, so it is set before super.onCreate, which also
	 * restores the tabs of a recreated activity.
	 */
	public static SharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_titles);

		View behindView = View.inflate(this, R.layout.rom_toolbox_slide, null);
		setBehindContentView(behindView);
		new RomToolboxSlidingMenu(this, behindView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// RomToolboxTab picks each tab's sections by comparing its title with these strings.
		final String[] titles = { getString(R.string.tab_tools), getString(R.string.tab_performance),
				getString(R.string.tab_interface) };
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public Fragment getItem(int position) {
				return RomToolboxFragment.newInstance(null, titles[position], position);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		// All three tabs stay built, so every button can be reached.
		pager.setOffscreenPageLimit(2);
		((TitlePageIndicator) findViewById(R.id.indicator)).setViewPager(pager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
