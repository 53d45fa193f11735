/*
 * Hosts a pager with one file list page per start path, kept in step with the action bar tabs.
 * Selecting a tab moves the pager, and a page change selects the matching tab and rebuilds the
 * menu. Each page's FileList is looked up in the static sFileLists by pager position. The menu,
 * Back key, restart and destroy are all routed to those lists. Restart lowers the reload flags
 * raised by RootBrowserPrefs only after every list's onRestart has run.
 */
package com.valdaza.file.manager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;
import com.jrummyapps.rootbrowser.R;

/**
 * The root browser: one FileListFragment tab per start folder (the root and the external storage),
 * with the current tab's toolbar items in the action bar.
 */
public class RootBrowser extends SherlockFragmentActivity implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener {

	/** The FileList of each tab, by tab position. */
	public static SparseArray<FileList> sFileLists = new SparseArray<FileList>();

	/**
	 * Page count and start folders come from this array, while tab titles come from a separate
	 * resource array. Both must list the same number of entries in the same order, because page
	 * and tab positions are used interchangeably.
	 */
	private static final String[] START_PATHS = { Constants.DEFAULT_HOME_DIRECTORY_PANEL1,
			Constants.DEFAULT_HOME_DIRECTORY_PANEL2 };

	/**
	 * Touches inside these views are not intercepted by the pager, so the views scroll instead of
	 * turning the page.
	 */
	private static final int[] SCROLLVIEW_IDS = { R.id.hsv_btm_toolbar, R.id.hsv_top_toolbar,
			R.id.navigation_bar_hsv };

	private CustomViewPager mPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rootbrowser);
		mPager = (CustomViewPager) findViewById(R.id.pager);
		mPager.setScrollViewIds(SCROLLVIEW_IDS);
		mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return START_PATHS.length;
			}

			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls this only when no fragment exists yet for the
				// position.
				return FileListFragment.newInstance(START_PATHS[position], position);
			}
		});
		mPager.setOnPageChangeListener(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String title : getResources().getStringArray(R.array.rb_tab_titles))
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
	}

	/**
	 * Returns null when no list is stored for the current position, for example after onDestroy
	 * clears the map; every caller checks for that.
	 */
	private FileList getFileList() {
		return sFileLists.get(mPager.getCurrentItem());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		FileList fileList = getFileList();
		if (fileList != null && fileList.getToolbarItems() != null) {
			for (ToolbarItem item : fileList.getToolbarItems()) {
				// The item id is the ToolbarItem ordinal, which onOptionsItemSelected maps back
				// with values()[id]. Items declared up to UP_DIR go in the bar when there is room;
				// later ones go to the overflow.
				menu.add(Menu.NONE, item.ordinal(), Menu.NONE, item.title).setShowAsAction(
						item.ordinal() <= ToolbarItem.UP_DIR.ordinal() ? MenuItem.SHOW_AS_ACTION_IF_ROOM
								: MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FileList fileList = getFileList();
		if (fileList != null)
			fileList.onToolbarItemClick(ToolbarItem.values()[item.getItemId()]);
		return true;
	}

	@Override
	public void onBackPressed() {
		// The activity's own Back handling runs only when the current page has no list.
		FileList fileList = getFileList();
		if (fileList != null)
			fileList.onBackPressed();
		else
			super.onBackPressed();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// The lists get onRestart while the reload flags are still set. Lowering the flags
		// afterwards means a later restart reloads again only after a new settings change.
		for (int i = 0; i < sFileLists.size(); i++)
			sFileLists.valueAt(i).onRestart();
		RootBrowserPrefs.sReloadPreferences = false;
		RootBrowserPrefs.sReloadFiles = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The map is static, so it is cleared after the lists are destroyed to drop them along
		// with this activity.
		for (int i = 0; i < sFileLists.size(); i++)
			sFileLists.valueAt(i).onDestroy();
		sFileLists.clear();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab position and page position are the same index.
		mPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageSelected(int position) {
		getSupportActionBar().setSelectedNavigationItem(position);
		// Rebuilds the menu so it shows the new page's toolbar items.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
