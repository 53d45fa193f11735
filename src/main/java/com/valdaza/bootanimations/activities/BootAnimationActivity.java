/*
 * Hosts three pager tabs (local, server, randomize), each a BootAnimationFragment made from its
 * title, and rebuilds the action bar menu whenever the page changes so each tab gets its own
 * items. Menu picks lead to backup, install location, preview, editing of the installed animation,
 * reboot, preferences and a GIF-to-boot flow that opens a file picker and passes the chosen GIF on
 * to GifToBootActivity. Static LocalData, ServerData and RandomizerData holders and a static
 * activity reference are shared with other classes; onDestroy nulls the three data holders.
 * One-time welcome and GIF explanation dialogs are tracked by boolean flags in the default shared
 * preferences.
 */
package com.valdaza.bootanimations.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.bootanimations.actions.BootAnimationBackup;
import com.valdaza.bootanimations.actions.BootAnimationEditor;
import com.valdaza.bootanimations.actions.FeatureHelper;
import com.valdaza.bootanimations.actions.InstallLocationPicker;
import com.valdaza.bootanimations.data.LocalData;
import com.valdaza.bootanimations.data.RandomizerData;
import com.valdaza.bootanimations.data.ServerData;
import com.valdaza.bootanimations.fragments.BootAnimationFragment;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.util.BootLocationUtil;
import com.valdaza.file.manager.CustomViewPager;
import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.util.FileType;
import com.jrummyapps.bootanimations.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;

public class BootAnimationActivity extends SherlockFragmentActivity {
	/**
	 * Read with a default of true and written false before the dialog is built, so the welcome
	 * dialog appears at most once per install.
	 */
	private static final String KEY_SHOW_WELCOME_MESSAGE 				= "ba_show_welcome_message";
	/**
	 * Works like the welcome flag: the first GIF-to-boot request shows an explanation, and later
	 * requests go straight to the file picker.
	 */
	private static final String KEY_SHOW_GIF_TO_BOOT_MESSAGE 			= "show_gif_to_boot_dialog";
	
	/**
	 * Menu item ids; every tab adds items from this one set, so onOptionsItemSelected handles them
	 * the same way whichever tab built the menu.
	 */
	private static final int MENU_REBOOT 								= 1;
	private static final int MENU_BACKUP_RESTORE 						= 2;
	private static final int MENU_PREFERENCES 							= 3;
	private static final int MENU_FAVORITES 							= 4;
	private static final int MENU_SEARCH 								= 5;
	private static final int MENU_INSTALL_LOCATION 						= 6;
	private static final int MENU_PREVIEW_CURRENT_BOOT 					= 7;
	private static final int MENU_EDIT_DESC_TXT 						= 8;
	private static final int MENU_GIF_TO_BOOT							= 9;
	
	/**
	 * Page indices; they must match the order of the titles array built in onCreate.
	 */
	private static final int LOCAL_TAB 									= 0;
	private static final int SERVER_TAB 								= 1;
	private static final int RANDOMIZE_TAB 								= 2;
	
	/**
	 * Message code handled by mHandler; onCreate posts it after a delay.
	 */
	private static final int WELCOME_MESSAGE = 0;
	
	/**
	 * Static data holders reached by onBackPressed, onRestart and onDestroy; onDestroy resets all
	 * three to null.
	 */
	public static LocalData sLocalData = null;
	public static ServerData sServerData = null;
	public static RandomizerData sRandomizer = null;
	
	/**
	 * Passed to the pager through setScrollViewIds in onCreate.
	 */
	private static final int[] SCROLLVIEW_IDS = new int[] {
		R.id.hsv_btm_toolbar,
		R.id.hsv_top_toolbar,
		R.id.navigation_bar_hsv
	};
	
	/**
	 * Set in onCreate and returned by getActivity; onDestroy does not clear it.
	 */
	private static BootAnimationActivity sActivity;
	
	public CustomViewPager mPager;
    public PageIndicator mIndicator;
    public TitleAdapter mAdapter;
    /**
     * Captured only when the server tab builds its menu, so it stays null until then;
     * toggleFavorites swaps its icon through it.
     */
    private MenuItem mFavorites;
    private SharedPreferences mPrefs;
    /**
     * Kept in a field so the picker's click and exit callbacks can dismiss the dialog that holds
     * them.
     */
    private Dialog mFilePickerDialog;
	
	/**
	 * Defers the welcome dialog until after onCreate returns; the isFinishing check keeps it from
	 * opening on an activity that is already closing.
	 */
	private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    			case BootAnimationActivity.WELCOME_MESSAGE:
    				if (!BootAnimationActivity.this.isFinishing())
    					showWelcome();
    				break;
    		}
    	};
    };
	
	/**
	 * Only page selection matters: invalidating the menu makes onCreateOptionsMenu run again for
	 * the new current tab.
	 */
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int position) {
            invalidateOptionsMenu();
        }
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        public void onPageScrollStateChanged(int state) {}
    };
	
	/**
	 * Live search for the server tab: every text change, including the clear on collapse, reruns
	 * the server search.
	 */
	private TextWatcher mSearchListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	// When no server data exists yet, the keystroke is ignored.
        	ServerData sd = ServerData.getBootAnimData();
        	if (sd != null)
        		sd.searchBootAnimations(s.toString());
        }
    };
    
    /**
     * Wraps the installed boot animation in a BootAnimation for the editor. The name is the last
     * path segment, so "/a/b/x.zip" becomes "x.zip", and the status is set to Downloaded because
     * the file is already on the device.
     */
    private void editCurrentBootAnimation() {
    	BootAnimation curBoot = new BootAnimation();
    	final String bootAnimation = BootLocationUtil.getBootAnimationLocation();
    	final String bootAnimationName = new File(bootAnimation).getName();
		curBoot.setPath(bootAnimation);
		curBoot.setName(bootAnimationName);
		curBoot.setIcon(getResources().getDrawable(R.drawable.fb_video));
		curBoot.setDownloadStatus(BootAnimation.DownloadStatus.Downloaded);
		BootAnimationEditor editor = new BootAnimationEditor(this);
		editor.show(curBoot);
    }
    
    public static BootAnimationActivity getActivity() {
    	return sActivity;
    }
    
    /**
     * Runs in two phases. On the first call the flag is still true, so it is cleared and an
     * explanation dialog is shown; Continue calls this method again, and that call now reaches the
     * picker branch. Cancel also leaves the flag false, so the next request opens the picker
     * directly.
     */
    private void gifToBoot() {
		if (!mPrefs.getBoolean(KEY_SHOW_GIF_TO_BOOT_MESSAGE, true)) {
		    final FileDialogs fb = new FileDialogs(BootAnimationActivity.this);
		    fb.setOnFileListExitListener(new OnFileListExitListener() {
				@Override
				public void onFileListExit() {
					if (mFilePickerDialog != null)
						mFilePickerDialog.dismiss();
				}
			});
		    fb.setOnFileClickListener(new OnFileClickListener() {
				@Override
				public void onFileClicked(View v, FileInfo file) {
					// Only files typed as images with a "gif" extension pass, compared ignoring
					// case, so "A.GIF" is accepted. Anything else gets a toast and the picker
					// stays open.
					if (file.getFileType() == FileType.FileTypes.IMAGE
							&& file.getExtension().equalsIgnoreCase("gif")) {
						if (mFilePickerDialog != null)
							mFilePickerDialog.dismiss();
						Intent intent = new Intent(BootAnimationActivity.this, GifToBootActivity.class);
						// The chosen file goes to GifToBootActivity as a file URI with the
						// "image/gif" MIME type.
						intent.setDataAndType(Uri.fromFile(file.getFile()), "image/gif");
						startActivity(intent);
					} else
						Toast.makeText(getApplicationContext(), file.getFilename()
								+ " is not a GIF", Toast.LENGTH_LONG).show();
				}
			});
		    mFilePickerDialog = fb.getDialog(FileDialogs.D_PICK_FILE);
		    mFilePickerDialog.show();
		} else {
			// The flag is committed before the dialog appears, so the explanation is not shown
			// again even if the dialog is dismissed without a choice.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(KEY_SHOW_GIF_TO_BOOT_MESSAGE, false);
			editor.commit();
			new EasyDialog.Builder(this)
					.setCanceledOnTouchOutside(false)
					.setIcon(R.drawable.ic_launcher_boot_animations)
					.setTitle(R.string.m_gif_to_boot)
					.setMessage(R.string.dm_gif_to_boot)
					.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.db_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							gifToBoot();
						}
					})
					.show();
		}
	}
    
    /**
     * Reports whether the server list currently shows only favorites; false when there is no
     * server data.
     */
    private boolean isViewingFavorites() {
    	ServerData srvData = ServerData.getBootAnimData();
    	return srvData != null ? srvData.isFiltered : false;
    }
    
    /**
     * One-time welcome. The flag is committed before the dialog is built, and the dialog can be
     * neither cancelled nor dismissed by touching outside it, so OK is the only way to close it.
     */
    private void showWelcome() {
    	if (mPrefs.getBoolean(KEY_SHOW_WELCOME_MESSAGE, true)) {
    		SharedPreferences.Editor editor = mPrefs.edit();
    		editor.putBoolean(KEY_SHOW_WELCOME_MESSAGE, false);
    		editor.commit();
    		
    		EasyDialog.Builder builder = new EasyDialog.Builder(BootAnimationActivity.this);
    		builder.setCanceledOnTouchOutside(false);
    		builder.setCancelable(false);
            builder.setIcon(R.drawable.ic_launcher_boot_animations);
    		builder.setTitle(R.string.dt_welcome)
    			   .setMessage(R.string.dm_ba_welcome_message)
    			   .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
    				   @Override
    				   public void onClick(DialogInterface dialog, int which) {
    					   dialog.dismiss();
    				   }
    			   })
    			   .show();
    	}
    }
    
    /**
     * Three outcomes: an active filter is cleared and the icon goes back to favorite; with no
     * filter but with favorites, the list is filtered and the icon becomes cancel; with no
     * favorites, only a toast is shown. Nothing happens when server data is null.
     */
    private void toggleFavorites() {
    	ServerData sd = ServerData.getBootAnimData();
    	if (sd == null) return;
    	if (sd.isFiltered) {
    		sd.clearFilter();
    		if (mFavorites != null)
    			mFavorites.setIcon(R.drawable.ic_action_favorite_dark);
    	} else if (sd.hasFavorites()) {
    		sd.filterFavorites();
    		if (mFavorites != null)
    			mFavorites.setIcon(R.drawable.ic_action_cancel_dark);
    	} else Toast.makeText(getApplicationContext(), 
    			R.string.tst_no_favorites, 
    			Toast.LENGTH_LONG)
    			.show();
    }

    @Override
    public void onBackPressed() {
        // On the local tab, back goes to the local data and never finishes the activity. On the
        // other tabs, the first back press clears an active favorites filter and the next one
        // finishes.
        if (mPager.getCurrentItem() == LOCAL_TAB) {
        	if (sLocalData != null)
        		sLocalData.onBackPressed();
        } else if (isViewingFavorites()) {
        	toggleFavorites();
        } else finish();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before any other work so other classes can reach this instance through getActivity.
		sActivity = this;
		setContentView(R.layout.ba_main);
		
		String[] titles = new String[]{getString(R.string.ba_title_local),
				   getString(R.string.ba_title_server),
				   getString(R.string.ba_title_randomize)};
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAdapter = new TitleAdapter(getSupportFragmentManager(), titles);
        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setScrollViewIds(SCROLLVIEW_IDS);
        mPager.setAdapter(mAdapter);
        // With three pages, a limit of 2 keeps every tab's fragment alive whichever page is
        // showing.
        mPager.setOffscreenPageLimit(2);
        mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // The activity opens on the server tab, not on page 0.
        mIndicator.setCurrentItem(SERVER_TAB);
        mIndicator.setOnPageChangeListener(mPageChangeListener);
		// Posts the welcome check 500 ms later; mHandler does the work.
		mHandler.sendEmptyMessageDelayed(WELCOME_MESSAGE, 500);
	}

    /**
     * Builds the menu for the current tab only. Each tab adds the same seven shared items, with
     * the reboot item shown differently on the local tab; the server tab also adds favorites and
     * search, and the randomize tab puts an enable toggle into the action bar's custom view.
     */
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	switch (mPager.getCurrentItem()) {
    		case LOCAL_TAB:
    			menu.add(0, MENU_BACKUP_RESTORE, 0, getString(R.string.dt_backup_and_restore))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    			menu.add(0, MENU_INSTALL_LOCATION, 0, getString(R.string.dt_install_location))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    			menu.add(0, MENU_PREVIEW_CURRENT_BOOT, 0, getString(R.string.preview_current))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    			menu.add(0, MENU_EDIT_DESC_TXT, 0, getString(R.string.edit_desc_txt))
    			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    			menu.add(0, MENU_REBOOT, 0, getString(R.string.reboot))
    			.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM
    					| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    			menu.add(0, MENU_GIF_TO_BOOT, 0, getString(R.string.m_gif_to_boot))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    			menu.add(0, MENU_PREFERENCES, 0, getString(R.string.preferences))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    			// Custom view display is switched off here and on the server tab, so the randomize
    			// toggle disappears when the user leaves that tab.
    			getSupportActionBar().setDisplayShowCustomEnabled(false);
    			break;
    		case SERVER_TAB:
    			// The icon reflects the current filter state, because the menu is rebuilt from
    			// scratch on each page change.
    			int favIcon = isViewingFavorites() ? R.drawable.ic_action_cancel_dark
    											   : R.drawable.ic_action_favorite_dark;
		    	menu.add(0, MENU_FAVORITES, 0, getString(R.string.favorites))
		    	.setIcon(favIcon)
                .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		    	// Index 0 is correct only because favorites is the first item added to this menu.
		    	mFavorites = menu.getItem(0);
		    	final com.actionbarsherlock.view.MenuItem search = menu.add(0,
		                MENU_SEARCH,
		                0,
		                getString(R.string.tb_search));
		    	search.setIcon(R.drawable.ic_action_search_dark)
		        .setActionView(R.layout.collapsible_edittext)
		        .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
		                | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		    	// The cast depends on the collapsible_edittext layout having an EditText as its
		    	// root view.
		    	final EditText searchText = (EditText) search.getActionView();
		    	searchText.addTextChangedListener(mSearchListener);
		    	search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(com.actionbarsherlock.view.MenuItem item) {
                    	// Clearing the text also triggers mSearchListener with an empty string,
                    	// which reruns the server search with no query.
                    	searchText.setText("");
                        return true;
                    }
                    @Override
                    public boolean onMenuItemActionExpand(com.actionbarsherlock.view.MenuItem item) {
                        // Focuses the field and forces the soft keyboard open, so the user can
                        // type as soon as search expands.
                        searchText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        return true;
                    }
		    	});
		    	menu.add(0, MENU_BACKUP_RESTORE, 0, getString(R.string.dt_backup_and_restore))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_INSTALL_LOCATION, 0, getString(R.string.dt_install_location))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_PREVIEW_CURRENT_BOOT, 0, getString(R.string.preview_current))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_EDIT_DESC_TXT, 0, getString(R.string.edit_desc_txt))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_REBOOT, 0, getString(R.string.reboot))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_GIF_TO_BOOT, 0, getString(R.string.m_gif_to_boot))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_PREFERENCES, 0, getString(R.string.preferences))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    			getSupportActionBar().setDisplayShowCustomEnabled(false);
    			break;
    		case RANDOMIZE_TAB:
    			// The toggle starts from the saved "ba_randomize_enabled" value, which defaults to
    			// false.
    			final boolean ENABLED = mPrefs.getBoolean("ba_randomize_enabled", false);
    			// Switch is used from Ice Cream Sandwich on, and older versions get a labelled
    			// CheckBox. Both write the same preference on each change.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        			Switch enabled = new Switch(this);
        			enabled.setPadding(0, 0, 5, 0);
        			enabled.setChecked(ENABLED);
        			enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putBoolean("ba_randomize_enabled", isChecked);
							editor.commit();
						}
					});
        			// Turning on DISPLAY_SHOW_CUSTOM is needed before the custom view appears; the
        			// other tabs turn it off again.
        			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        			getSupportActionBar().setCustomView(enabled, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
	                        								   							 ActionBar.LayoutParams.WRAP_CONTENT,
	                        								   							 Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    			} else {
    				CheckBox enabled = new CheckBox(this);
    				enabled.setText(getString(R.string.enabled));
    				enabled.setChecked(ENABLED);
    				enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    					@Override
    					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    						SharedPreferences.Editor editor = mPrefs.edit();
    						editor.putBoolean("ba_randomize_enabled", isChecked);
    						editor.commit();
    					}
    				});
    				getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        			getSupportActionBar().setCustomView(enabled, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
	                        								   							 ActionBar.LayoutParams.WRAP_CONTENT,
	                        								   							 Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    			}
    			menu.add(0, MENU_BACKUP_RESTORE, 0, getString(R.string.dt_backup_and_restore))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_INSTALL_LOCATION, 0, getString(R.string.dt_install_location))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_PREVIEW_CURRENT_BOOT, 0, getString(R.string.preview_current))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_EDIT_DESC_TXT, 0, getString(R.string.edit_desc_txt))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_REBOOT, 0, getString(R.string.reboot))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_GIF_TO_BOOT, 0, getString(R.string.m_gif_to_boot))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				menu.add(0, MENU_PREFERENCES, 0, getString(R.string.preferences))
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    			break;
    	}
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * The local data gets its onDestroy call before all three static holders are nulled, so the
     * next onCreate starts without stale data.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		if (sLocalData != null)
			sLocalData.onDestroy();
		sLocalData = null;
		sServerData = null;
		sRandomizer = null;
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair, the framework does not call onBackPressed, so the first back key press
		// (repeat count 0) is forwarded here. super still runs afterwards.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR 
        		&& keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
    	return super.onKeyDown(keyCode, event);
	}
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
        	case MENU_FAVORITES:
        		toggleFavorites();
        		return true;
        	case MENU_SEARCH:
        		return true;
        	// On the local tab the user picks from reboot options; on the other tabs the device
        	// reboots at once.
        	case MENU_REBOOT:
        		if (mPager.getCurrentItem() == LOCAL_TAB)
        			BootAnimationPrefs.showRebootOptions(BootAnimationActivity.this);
        		else Rebooter.reboot(Rebooter.RebootOption.Reboot);
        		return true;
        	case MENU_BACKUP_RESTORE:
        		new BootAnimationBackup(BootAnimationActivity.this).show();
        		return true;
        	// These cases break rather than return true, so the item is also passed to
        	// super.onOptionsItemSelected.
        	case MENU_INSTALL_LOCATION:
        		new InstallLocationPicker(this).pick();
        		break;
        	case MENU_PREVIEW_CURRENT_BOOT:
        		startActivity(new Intent(this, PreviewCurrentBootActivity.class));
        		break;
        	case MENU_EDIT_DESC_TXT:
        		editCurrentBootAnimation();
        		break;
        	case MENU_GIF_TO_BOOT:
        		// When GIF-to-boot is disabled, the pro-feature listener is notified if one is
        		// registered; otherwise the press does nothing.
        		if (FeatureHelper.ENABLE_GIF_TO_BOOT)
        			gifToBoot();
        		else if (FeatureHelper.mOnProFeatureClickedListener != null)
        			FeatureHelper.mOnProFeatureClickedListener.OnProFeatureClicked();
        		break;
            case MENU_PREFERENCES:
                startActivity(new Intent(BootAnimationActivity.this,
                        BootAnimationPrefs.class));
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onRestart() {
		super.onRestart();
		// Any exception, including a null sLocalData, is swallowed, and in that case the two
		// reload flags are left unchanged.
		try {
			sLocalData.mFileList.onRestart();
			RootBrowserPrefs.sReloadPreferences = false;
			RootBrowserPrefs.sReloadFiles = false;
		} catch (Exception e) {}
	}

    /**
     * One page per title: the count is the number of titles, each fragment is created from its
     * title, and the tab label is that same title.
     */
    class TitleAdapter extends FragmentPagerAdapter {
    	
    	private String[] mTitles;
    	
        public TitleAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            mTitles = titles;
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
        	return BootAnimationFragment.newInstance(mTitles[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
        
        public String[] getTitles() {
        	return mTitles;
        }
    }
}
