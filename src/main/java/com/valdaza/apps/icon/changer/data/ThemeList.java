/*
 * Shows a two-level browser of downloadable themes. The first level is a sorted list of theme
 * manifests fetched from a remote JSON index and filtered to the current device; the second is the
 * themes inside a chosen manifest. Loading and parsing run in the nested ManifestParser on a
 * worker thread, and results are posted through mHandler back to the thread that built the object.
 * mIsViewingThemes records which level is shown, so a click either drills into a manifest or opens
 * a theme's details, and onBackPressed steps from themes back to the saved manifest list.
 */
package com.valdaza.apps.icon.changer.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.icon.changer.activities.StatusbarIconPrefs;
import com.valdaza.apps.icon.changer.activities.ThemeBackupActivity;
import com.valdaza.apps.icon.changer.activities.ThemeDetailsActivity;
import com.valdaza.apps.icon.changer.adapter.ThemeListAdapter;
import com.valdaza.apps.icon.changer.util.PremiumFeatures;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.apps.views.BaseListView;
import com.valdaza.rebooter.RebootHelper;
import com.jrummyapps.thememanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeList extends BaseListView {
	
	/**
	 * Item ids for the options menu; onOptionsItemSelected dispatches on these same values.
	 */
	private static final int MENU_PICK_THEME = 1, MENU_REBOOTER = 2, MENU_BACKUPS = 3, MENU_PREFERENCES = 4;
	/**
	 * mIsViewingThemes is false while manifests are listed and true once a manifest's themes are
	 * shown; it decides both click handling and back handling.
	 */
	private boolean mIsViewingThemes = false, mShowBackupsMenuOption = true;
	private ThemeListAdapter mAdapter;
	/**
	 * mManifests is a separate copy of the manifest list, so clearing mThemeList to hold a
	 * manifest's themes never loses what onBackPressed restores.
	 */
	private List<HashMap<String, Object>> mThemeList, mManifests;
	/**
	 * Per-session cache of parsed themes keyed by manifest URL, so reopening a manifest skips the
	 * download.
	 */
	private HashMap<String, List<HashMap<String, Object>>> mSavedData;
	/**
	 * Created with no Looper argument, so it binds to the constructing thread's Looper and posted
	 * work runs there, normally the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	@SuppressWarnings("unchecked")
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> item = mAdapter.getItem(position);
			// Manifest level: open the manifest's themes unless it is premium and premium themes
			// are disabled, in which case the registered listener, if any, is told instead.
			if (!mIsViewingThemes) {
				// Every manifest map built by getThemeList holds this Boolean, so the unboxing
				// cast has a value at this level.
				final boolean premium = (Boolean) item.get(ManifestParser.KEY_PREMIUM);
				if (!premium || PremiumFeatures.ENABLE_PREMIUM_THEMES) {
					String manifest = (String) mAdapter.getItem(position).get(ManifestParser.KEY_MANIFEST);
					loadThemesFromManifest(manifest);
				} else {
					if (PremiumFeatures.mOnDisabledFeatureClickedListener != null)
						PremiumFeatures.mOnDisabledFeatureClickedListener.onDisabledFeatureClicked(PremiumFeatures.PremiumFeature.PremiumThemeList);
				}
			} else {
				// Theme level: the whole theme map goes to the details screen as a Serializable
				// extra; its values are Strings and String arrays.
				Intent details = new Intent(mContext, ThemeDetailsActivity.class);
				details.putExtra("theme", item);
				mContext.startActivity(details);
			}
		}
	};
	
	public ThemeList(Activity activity) {
		// Uses the root view of the activity's content as the container for the list.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}
	
	public ThemeList(Context context, ViewGroup viewGroup) {
		super(context, viewGroup);
		mAdapter = new ThemeListAdapter(context);
		mThemeList = new ArrayList<HashMap<String,Object>>();
		mManifests = new ArrayList<HashMap<String,Object>>();
		mSavedData = new HashMap<String, List<HashMap<String,Object>>>();
		
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setFastScrollEnabled(true);
	}
	
	private void showRebootOptions() {
		new RebootHelper(mContext).showOptions(new Rebooter.RebootOption[] { Rebooter.RebootOption.Reboot,
				Rebooter.RebootOption.Hot_Reboot, Rebooter.RebootOption.Special_Reboot_Recovery,
				Rebooter.RebootOption.Restart_Statusbar });
	}
	
	/**
	 * Fetches the manifest index off the UI thread, then installs a fresh copy of it as the
	 * adapter's data and shows the empty-state text when no manifest matched this device.
	 */
	public void loadThemeList() {
		hideList();
		showProgress();
		new Thread() {
			public void run() {
				// Gives the worker thread its own Looper before the network and parsing calls run
				// on it.
				Looper.prepare();
				mThemeList = ManifestParser.getThemeList(Build.DEVICE);
				mManifests.clear();
				// The copy is taken before any manifest is opened, because loadThemesFromManifest
				// later clears and refills mThemeList.
				mManifests.addAll(mThemeList);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The adapter gets its own list, so later clear and addAll calls on the
						// adapter's items leave mThemeList and mManifests untouched.
						List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
						list.addAll(mThemeList);
						mAdapter.setListItems(list);
						mListView.setAdapter(mAdapter);
						showEmptyList(list.isEmpty(), R.string.tv_no_icons);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Loads one manifest's themes, from mSavedData when present, otherwise by downloading and
	 * caching them, and swaps them into the adapter on the handler thread.
	 */
	public void loadThemesFromManifest(final String manifest) {
		hideList();
		showProgress();
		new Thread() {
			public void run() {
				Looper.prepare();
				// Reuse themes already downloaded for this manifest
				List<HashMap<String, Object>> list = mSavedData.get(manifest);
				// An empty cached list counts as a miss, so a manifest that failed or had no
				// themes is fetched again on the next open.
				if (list == null || list.isEmpty()) {
					list = ManifestParser.getThemes(manifest);
					mSavedData.put(manifest, list);
				}
				// mThemeList is reused as the holder of the current level's items; the manifests
				// survive in mManifests.
				mThemeList.clear();
				mThemeList.addAll(list);
				final List<HashMap<String, Object>> listItems = list;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The flag is switched only when the new items are installed, so a click
						// during loading still sees the manifest level.
						mIsViewingThemes = true;
						mAdapter.getListItems().clear();
						mAdapter.getListItems().addAll(listItems);
						mAdapter.notifyDataSetChanged();
						hideProgress();
						showList();
					}
				});
			}
		}.start();
	}
	
	/**
	 * At the theme level, refills the adapter from mManifests without any network call; at the
	 * manifest level, finishes the hosting activity if the context is one.
	 */
	public void onBackPressed() {
		if (mIsViewingThemes) {
			mIsViewingThemes = false;
			mAdapter.getListItems().clear();
			mAdapter.getListItems().addAll(mManifests);
			mAdapter.notifyDataSetChanged();
		} else if (mContext instanceof Activity) {
			((Activity)mContext).finish();
		}
	}

	public void onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PICK_THEME, Menu.NONE, mContext.getString(R.string.m_pick_theme))
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, MENU_REBOOTER, Menu.NONE, mContext.getString(R.string.title_rebooter))
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The backups entry appears only while mShowBackupsMenuOption is true; the other three
		// entries are always added.
		if (mShowBackupsMenuOption)
			menu.add(Menu.NONE, MENU_BACKUPS, Menu.NONE, mContext.getString(R.string.m_backups))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, mContext.getString(R.string.m_preferences))
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	/**
	 * Returns true for the four ids added above and false for any other, leaving that item to
	 * other handlers.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PICK_THEME:
			StatusBarIcons.pickTheme(mContext);
			return true;
		case MENU_REBOOTER:
			showRebootOptions();
			return true;
		case MENU_BACKUPS:
			mContext.startActivity(new Intent(mContext, ThemeBackupActivity.class));
			return true;
		case MENU_PREFERENCES:
			mContext.startActivity(new Intent(mContext, StatusbarIconPrefs.class));
			return true;
		default:
			return false;
		}
	}

	public void setShowBackupsMenuOption(boolean show) {
		mShowBackupsMenuOption = show;
	}
	
	/**
	 * Turns the remote JSON index and per-manifest JSON into lists of string-keyed maps that the
	 * adapter and details screen read through the KEY_ constants.
	 */
	public static class ManifestParser {

		private static final String TAG = "ThemeList::ManifestParser";
		public static final String MANIFESTS_JSON_ARRAY = "manifests";
		public static final String THEMES_JSON_ARRAY = "themes";
		public static final String THEME_MANIFEST = "https://manifests.example/theme-manager/manifests/themes.js";
		public static final String ALL_DEVICES_KEY = "*";
		public static final String KEY_MANIFEST = "manifest";
		public static final String KEY_TITLE = "title";
		public static final String KEY_DESCRIPTION = "description";
		public static final String KEY_PREMIUM = "premium";
		public static final String KEY_ICON = "icon";
		public static final String KEY_DEVICES = "devices";
		public static final String KEY_DONATE_LINK = "donate_link";
		public static final String KEY_THEME_VERSION = "version";
		public static final String KEY_THEME_URL = "url";
		public static final String KEY_DENSITIES = "densities";
		public static final String KEY_SCREENSHOTS = "screenshots";
		public static final String KEY_DEVELOPER = "developer";
		
		/**
		 * Any JSONException stops parsing and returns the maps built so far. Because the sort runs
		 * inside the try, a bad third entry leaves the first two matching entries unsorted.
		 */
		public final static List<HashMap<String, Object>> getThemeList(String device) {
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			String manifest = NetworkUtil.readFromUrl(THEME_MANIFEST);
			try {
				JSONArray array = new JSONObject(manifest).getJSONArray(MANIFESTS_JSON_ARRAY);
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					String manifestUrl 	= item.getString(KEY_MANIFEST).replaceFirst("^http:", "https:");
					String title 		= item.getString(KEY_TITLE);
					String description 	= item.getString(KEY_DESCRIPTION);
					boolean premium		= item.getBoolean(KEY_PREMIUM);
					String icon			= item.getString(KEY_ICON);
					JSONArray devices	= item.getJSONArray(KEY_DEVICES);
					String[] devicesArray = new String[devices.length()];
					// Keep only manifests that list this device or all devices
					boolean deviceSupported = false;
					// Every device entry is copied into devicesArray even after a match; with
					// device "hammerhead" and devices ["mako", "*"], the "*" entry marks the
					// manifest as supported.
					for (int j = 0; j < devices.length(); j++) {
						devicesArray[j] = devices.getString(j);
						if (devicesArray[j].equals(device) || devicesArray[j].equals(ALL_DEVICES_KEY))
							deviceSupported = true;
					}
					if (deviceSupported) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put(KEY_MANIFEST, manifestUrl);
						map.put(KEY_TITLE, title);
						map.put(KEY_DESCRIPTION, description);
						map.put(KEY_PREMIUM, premium);
						map.put(KEY_ICON, icon);
						map.put(KEY_DEVICES, devicesArray);
						list.add(map);
					}
				}
				// Orders manifests by title using ThemeComparator.
				Collections.sort(list, new ThemeComparator());
			} catch (JSONException e) {
				// Parse failures are only logged; callers always get a list, possibly empty or
				// partial.
				Log.e(TAG, "Failed parsing " + THEME_MANIFEST, e);
			}
			return list;
		}
		
		/**
		 * Builds one map per theme. title and url are required, so a theme missing either ends
		 * parsing with the themes read so far. version, description, developer and the manifest's
		 * donate link fall back to the empty string when absent.
		 */
		public final static List<HashMap<String, Object>> getThemes(String manifestUrl) {
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			String manifest = NetworkUtil.readFromUrl(manifestUrl);
			try {
				JSONObject root = new JSONObject(manifest);
				String donateLink = root.optString(KEY_DONATE_LINK);
				JSONArray arr = root.getJSONArray(THEMES_JSON_ARRAY);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject theme = arr.getJSONObject(i);
					String title 		= theme.getString(KEY_TITLE);
					String version		= theme.optString(KEY_THEME_VERSION);
					String description 	= theme.optString(KEY_DESCRIPTION);
					String developer	= theme.optString(KEY_DEVELOPER);
					String url 			= theme.getString(KEY_THEME_URL).replaceFirst("^http:", "https:");
					
					// Screenshots and densities stay null when their arrays are absent, so readers
					// of these map values must handle null.
					JSONArray ssArr = theme.optJSONArray(KEY_SCREENSHOTS);
					String[] screenshots = null;
					if (ssArr != null) {
						screenshots = new String[ssArr.length()];
						for (int j = 0; j < screenshots.length; j++)
							screenshots[j] = ssArr.getString(j);
					}
					
					JSONArray dArr = theme.optJSONArray(KEY_DENSITIES);
					String[] densities = null;
					if (dArr != null) {
						densities = new String[dArr.length()];
						for (int j = 0; j < densities.length; j++)
							densities[j] = dArr.getString(j);
					}
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put(KEY_DONATE_LINK, donateLink);
					map.put(KEY_TITLE, title);
					map.put(KEY_THEME_VERSION, version);
					map.put(KEY_DESCRIPTION, description);
					map.put(KEY_DEVELOPER, developer);
					map.put(KEY_THEME_URL, url);
					map.put(KEY_SCREENSHOTS, screenshots);
					map.put(KEY_DENSITIES, densities);
					
					list.add(map);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Failed parsing " + THEME_MANIFEST, e);
			}
			return list;
		}
		
		public static class ThemeComparator implements Comparator<HashMap<String, Object>> {
			@Override
			public int compare(HashMap<String, Object> item1, HashMap<String, Object> item2) {
				String title1 = (String) item1.get(KEY_TITLE);
				String title2 = (String) item2.get(KEY_TITLE);
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; a map with
				// no title makes this throw.
				return title1.compareTo(title2);
			}
		}
	}
	
}
