/*
 * Activity that lists the properties of a prop file through the shared BuildPropData and puts a
 * SlidingBarView panel behind the list. onCreate stores this activity, the data object and the
 * panel in static fields, which other classes read through the static getters. It then loads the
 * file named by the intent or /system/build.prop. Load callbacks in mOnLoadPropListener drive the
 * progress bar, the action bar subtitle and a menu rebuild. The options menu filters, sorts and
 * restyles the list, and opens other files through an "open" submenu built from mLocations.
 */
package com.valdaza.build.prop.editor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.build.prop.editor.data.BuildPropData;
import com.valdaza.build.prop.editor.slidingbar.SlidingBarView;
import com.valdaza.build.prop.editor.types.Property;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.texteditor.TextEditor;
import com.jrummyapps.buildpropeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * BuildProperties is the main activity listing the build properties.
 * @see BuildPropData
 * @see SlidingBarView
 */
public class BuildProperties extends SlidingActivity {
	
	/** Project's tag for output logging and debugging only */
	private static final String TAG = "BuildProperties";
	
	// MENU
	
	/** Id offset for the items of the 'open' sub menu */
	private static final int NAVIGATION_MENU_OFFSET = 999;
	
	/** Option menu item id for backup */
	private static final int MENU_BACKUP = 10;
	/** Option menu item id for reboot */
	private static final int MENU_REBOOT = 11;
	/** Option menu item id for 'Build.prop Tweaks.' */
	private static final int MENU_BUILD_PROP_TWEAKS = 12;
	
	/**
	 * Fixed item ids all stay below NAVIGATION_MENU_OFFSET, so onOptionsItemSelected can separate
	 * them from the submenu ids with a single >= test.
	 */
	private static final int MENU_SORT_NAME_ASC = 5;
	private static final int MENU_SORT_NAME_DESC = 6;
	private static final int MENU_SORT_VALUE_ASC = 7;
	private static final int MENU_SORT_VALUE_DESC = 8;
	private static final int MENU_SEARCH = 9;
	
	private static final int MENU_ADD_PROPERTY = 1;
	private static final int MENU_SIMPLE_VIEW = 2;
	private static final int MENU_DETAILED_VIEW = 3;
	private static final int MENU_EDIT = 4;
	
	/**
	 * Static and replaced on every onCreate; getBuildPropData returns null until the first
	 * activity instance is created.
	 */
	private static BuildPropData mBuildPropData;
	
	/**
	 * Candidate files; getLocations offers only those that exist on the device.
	 */
	private static final String[] PROP_FILES = {
		"/system/build.prop",
		"/system/default.prop",
		"/default.prop",
		"/data/local.prop"
	};
	
	/**
	 * Index 0 holds the "list all" label, then the existing prop files, and the last entry holds
	 * the "pick file" label; each menu item id is its index plus NAVIGATION_MENU_OFFSET.
	 */
	private List<String> mLocations;
	
	/**
	 * Assigned before show(), so both picker callbacks can dismiss it.
	 */
	private Dialog mFilePickerDialog;
	
	/**
	 * Set in onCreate; with several instances the most recently created one is toggled.
	 */
	private static BuildProperties mBuildProperties;
	
	private static SlidingBarView mSlidingBarView;
	
	private Handler mHandler = new Handler();
	
	/**
	 * Defaults to true, so the welcome prompt appears until the user ticks its checkbox.
	 */
	private static final String PREF_SHOW_NEW_BUILDPROP_APP_PROMPT = "show_new_buildprop_app_prompt";
	
	/**
	 * Read by the welcome dialog's checkbox listener, so it must be assigned before
	 * showWelcomeDialog runs.
	 */
	private SharedPreferences mPrefs;
	
	public static BuildPropData getBuildPropData() {
		return mBuildPropData;
	}
	
	/**
	 * Example: if only /system/build.prop and /default.prop exist, the list is [all,
	 * /system/build.prop, /default.prop, pick], giving menu ids 999 to 1002.
	 */
	private void getLocations() {
		mLocations = new ArrayList<String>();
		mLocations.add(getString(R.string.d_list_all));
		for (String prop : PROP_FILES) {
			if (new File(prop).exists()) {
				mLocations.add(prop);
			}
		}
		mLocations.add(getString(R.string.d_pick_file));
	}
	
	public static SlidingBarView getSlidingBarView() {
		return mSlidingBarView;
	}
	
	/**
	 * The listeners are registered before the dialog is fetched, and the dialog is stored in
	 * mFilePickerDialog before show(), so neither callback sees a null field.
	 */
	private void pickFile() {
		FileDialogs fileDialogs = new FileDialogs(this);
		fileDialogs.setOnFileListExitListener(new OnFileListExitListener() {
			@Override
			public void onFileListExit() {
				mFilePickerDialog.dismiss();
			}
		});
		fileDialogs.setOnFileClickListener(new OnFileClickListener() {
			@Override
			public void onFileClicked(View clickedView, FileInfo file) {
				mFilePickerDialog.dismiss();
				Log.i(TAG, "Loading " + file.getPath());
				// The outcome of the load arrives later through mOnLoadPropListener.
				mBuildPropData.loadPropFile(file.getPath());
			}
		});
		mFilePickerDialog = fileDialogs.getDialog(FileDialogs.D_PICK_FILE);
		mFilePickerDialog.show();
	}
	
	/**
	 * The dialog cannot be cancelled by the back key or an outside touch, so only its two buttons
	 * close it.
	 */
	private void showWelcomeDialog() {
		new EasyDialog.Builder(this)
		.setCanceledOnTouchOutside(false)
		.setCancelable(false)
		.setIcon(R.drawable.ic_launcher_build_prop)
		.setTitle(R.string.dt_welcome)
		.setMessage("We released a new version of the BuildProp Editor.\n\nPlease download the app from Google Play.")
		.setCheckBox("Do not show again", false, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = mPrefs.edit();
				// Stores the inverse of the checkbox: ticking it saves false, and onCreate then
				// skips the prompt. commit() writes synchronously.
				editor.putBoolean(PREF_SHOW_NEW_BUILDPROP_APP_PROMPT, !isChecked);
				editor.commit();
			}
		})
		.setNegativeButton(R.string.db_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// File.list() returns null when the directory is missing or is not a directory.
				// Only then is it created and the loaded prop file backed up, so this backup
				// happens at most once per missing directory.
				File backups = new File(SlidingBarView.BACKUP_DIR);
				if (backups.list() == null) {
					backups.mkdirs();
					File buildProp = mBuildPropData.getPropFile();
					if (buildProp != null) {
						mSlidingBarView.backupBuildProp(buildProp);
					}
				}
			}
		})
		.setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Same first-run backup as the close button.
				File backups = new File(SlidingBarView.BACKUP_DIR);
				if (backups.list() == null) {
					backups.mkdirs();
					File buildProp = mBuildPropData.getPropFile();
					if (buildProp != null) {
						mSlidingBarView.backupBuildProp(buildProp);
					}
				}
				// The inner catch falls back to the web URL when no app handles the market scheme.
				// The outer catch silently ignores a failure of that fallback as well.
				try {
					try {
						Intent launch = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.valdaza.apps.build.prop.editor"));
						startActivity(launch);
					} catch (ActivityNotFoundException e) {
						Intent launch = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=com.valdaza.apps.build.prop.editor"));
						startActivity(launch);
					}
				} catch (Exception e) {
				}
			}
		})
		.show();
	}
	
	/**
	 * Returns false when no activity has been created yet, so callers can tell whether the panel
	 * was toggled.
	 */
	public static boolean toggleSlidingBar() {
		if (mBuildProperties != null) {
			mBuildProperties.toggle();
			return true;
		}
		return false;
	}
	
	/**
	 * Each text change re-queries with the box's whole text. Collapsing the search view clears the
	 * text, which re-queries with an empty string.
	 */
	private TextWatcher mSearchListener = new TextWatcher() {		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mBuildPropData.queryProps(s.toString());
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, which is why these calls
		// come first.
		requestWindowFeature((long) Window.FEATURE_PROGRESS);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(R.string.title_build_properties);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bp_list);
		// Static references used by getBuildPropData, getSlidingBarView and toggleSlidingBar.
		mBuildProperties = this;
		mBuildPropData = new BuildPropData(this);
		mSlidingBarView = new SlidingBarView(BuildProperties.this);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		setBehindContentView(mSlidingBarView.getView());
		setSlidingActionBarEnabled(true);
		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.actionbar_home_width);
		menu.setBehindScrollScale(0.25f);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Uri data = getIntent().getData();
		// The intent's path is used only when it is non-null and names an existing file. A link to
		// a missing file therefore falls back to /system/build.prop.
		String path = data != null && data.getPath() != null && new File(data.getPath()).exists() ? data.getPath() : "/system/build.prop";
		// Registered before the first load so that OnStart and OnFinish also fire for it.
		mBuildPropData.setOnLoadPropListener(mOnLoadPropListener);
		mBuildPropData.loadPropFile(path);
		mSlidingBarView.load();
		// onCreateOptionsMenu iterates mLocations, so the list has to be filled here during
		// onCreate.
		getLocations();
		if (mPrefs.getBoolean(PREF_SHOW_NEW_BUILDPROP_APP_PROMPT, true))
			showWelcomeDialog();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Expanding the item focuses the embedded EditText and forces the soft keyboard open.
		// Collapsing it empties the box, and through mSearchListener that re-queries with an empty
		// string.
		MenuItem search = menu.add(0, MENU_SEARCH, 0, getString(R.string.tb_search));
		search.setIcon(R.drawable.ic_action_search_dark)
					.setActionView(R.layout.collapsible_edittext)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		final EditText searchBox = (EditText) search.getActionView();
		searchBox.addTextChangedListener(mSearchListener);
		search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchBox.requestFocus();
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchBox.setText("");
				return true;
			}
		});
		
		SubMenu open = menu.addSubMenu(getString(R.string.open));
		open.setIcon(R.drawable.ic_action_open);
		// Example: the third location, index 2, gets id 1001.
		for (int i = 0; i < mLocations.size(); i++) {
			open.add(0, i+NAVIGATION_MENU_OFFSET, 0, mLocations.get(i));
		}
		open.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menu.add(0, MENU_ADD_PROPERTY, 0, getString(R.string.m_add)).setIcon(R.drawable.ic_action_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_BACKUP, 0, getString(R.string.m_backups)).setIcon(R.drawable.ic_action_backup_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The Edit item exists only while a single file is loaded. OnFinish invalidates the menu,
		// so this check runs again after every load.
		if (mBuildPropData.getPropFile() != null)
			menu.add(0, MENU_EDIT, 0, getString(R.string.db_edit)).setIcon(R.drawable.ic_action_edit_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		SubMenu view = menu.addSubMenu(getString(R.string.tb_view));
		view.add(0, MENU_DETAILED_VIEW, 0, getString(R.string.fb_detailed_listview));
		view.add(0, MENU_SIMPLE_VIEW, 0, getString(R.string.fb_simple_listview));
		view.setIcon(R.drawable.ic_action_listview_dark);
		view.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		SubMenu sort = menu.addSubMenu(getString(R.string.tb_sort));
		sort.add(0, MENU_SORT_NAME_ASC, 0, getString(R.string.s_name_asc));
		sort.add(0, MENU_SORT_NAME_DESC, 0, getString(R.string.s_name_desc));
		sort.add(0, MENU_SORT_VALUE_ASC, 0, getString(R.string.s_value_asc));
		sort.add(0, MENU_SORT_VALUE_DESC, 0, getString(R.string.s_value_desc));
		sort.setIcon(R.drawable.ic_action_sort_dark);
		sort.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(0, MENU_BUILD_PROP_TWEAKS, 0, getString(R.string.m_build_prop_tweaks)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_REBOOT, 0, getString(R.string.db_reboot)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Submenu items are matched by label text against the two special strings; anything else
		// is treated as a file path. An index past the list's end is caught and falls through to
		// the switch below.
		if (item.getItemId() >= NAVIGATION_MENU_OFFSET) {
			int index = item.getItemId()-NAVIGATION_MENU_OFFSET;
			try {
				String file = mLocations.get(index);
				if (file.equals(getString(R.string.d_list_all))) {
					mBuildPropData.loadAllProps();
				} else if (file.equals(getString(R.string.d_pick_file))) {
					pickFile();
				} else {
					mBuildPropData.loadPropFile(file);
				}
				return true;
			} catch (IndexOutOfBoundsException e) { }
		}
		switch (item.getItemId()) {
			case android.R.id.home:
				toggle();
				return true;
			case MENU_DETAILED_VIEW:
				mBuildPropData.setListStyle(BuildPropData.ListStyle.DETAILED_LIST);
				return true;
			case MENU_SIMPLE_VIEW:
				mBuildPropData.setListStyle(BuildPropData.ListStyle.SIMPLE_LIST);
				return true;
			case MENU_EDIT:
				Intent editor = new Intent(this, TextEditor.class);
				// Builds a file URI from the File's path string for the editor activity.
				editor.setData(Uri.parse("file://" + mBuildPropData.getPropFile()));
				startActivity(editor);
				return true;
			case MENU_ADD_PROPERTY:
				mBuildPropData.addBuildProperty();
				return true;
			// Both items just slide the side panel open.
			case MENU_BACKUP:
			case MENU_BUILD_PROP_TWEAKS:
				toggle();
				return true;
			case MENU_SORT_NAME_ASC:
				mBuildPropData.sortProps(BuildPropData.PropSorter.PropSortType.NAME_ASC);
				return true;
			case MENU_SORT_NAME_DESC:
				mBuildPropData.sortProps(BuildPropData.PropSorter.PropSortType.NAME_DESC);
				return true;
			case MENU_SORT_VALUE_ASC:
				mBuildPropData.sortProps(BuildPropData.PropSorter.PropSortType.VALUE_ASC);
				return true;
			case MENU_SORT_VALUE_DESC:
				mBuildPropData.sortProps(BuildPropData.PropSorter.PropSortType.VALUE_DESC);
				return true;
			case MENU_REBOOT:
				Rebooter.reboot(Rebooter.RebootOption.Reboot);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * OnFinish rebuilds the menu and sets the subtitle to the loaded file's absolute path, or
	 * clears it when getPropFile is null, for example after the "list all" entry.
	 */
	private BuildPropData.OnLoadPropListener mOnLoadPropListener = new BuildPropData.OnLoadPropListener() {
		@Override
		public void OnStart() {
			setSupportProgressBarVisibility(true);
		}
		@Override
		public void OnFinish(List<Property> result) {
			setSupportProgressBarVisibility(false);
			invalidateOptionsMenu();
			File buildProp = mBuildPropData.getPropFile();
			if (buildProp != null) {
				getSupportActionBar().setSubtitle(buildProp.getAbsolutePath());
			} else {
				getSupportActionBar().setSubtitle(null);
			}
		}
	};
	
	/**
	 * Reloads on return, for instance from TextEditor, so changes made there appear. With no
	 * single file loaded it reloads all properties instead.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if (mBuildPropData != null) {
			File prop = mBuildPropData.getPropFile();
			if (prop != null) {
				mBuildPropData.loadPropFile(prop.getAbsolutePath());
			} else {
				mBuildPropData.loadAllProps();
			}
		}
	}
	
}
