/*
 * Holds the app's default settings, the string values stored for list-style preferences, and
 * storage paths. Most fields are literals, but EXTERNAL_STORAGE and SDCARD_EXTENSION are computed
 * once, when the class is first loaded, by getSdcard and getRemovableSdcard. These methods probe
 * environment variables and the file system, and the paths after them are built from
 * EXTERNAL_STORAGE. Several settings appear both as a stored string and as an enum default, and
 * each pair must name the same choice.
 */
package com.valdaza.file.manager;

import android.os.Build;
import android.os.Environment;

import com.valdaza.file.manager.comparators.FileSorter.SortTypes;
import com.valdaza.file.manager.filelist.FileList.FileView;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarView;

import java.io.File;

public class Constants {
	
	public static final String ANDROID_SYSTEM_DIRECTORY = "/system";
	public static final String DATA_DIRECTORY = "/data";
	
	/**
	 * This is DEFAULT_DATE_FORMAT and DEFAULT_TIME_FORMAT joined by a space. hh is the 1-12 hour,
	 * so the "a" marker is needed to tell AM from PM.
	 */
	public static final String DATE_FORMAT = "MMM dd, yyyy hh:mm:ss a";
	public static final String DEFAULT_DATE_FORMAT = "MMM dd, yyyy";
	public static final String DEFAULT_TIME_FORMAT = "hh:mm:ss a";
	
	/**
	 * Static fields initialize in textual order, so this must stay above every field that
	 * concatenates EXTERNAL_STORAGE; below them, those fields would read null and begin with
	 * "null".
	 */
	public static final String EXTERNAL_STORAGE = getSdcard();
	public static final String SDCARD_EXTENSION = getRemovableSdcard();
	/**
	 * Example: if getSdcard returns "/storage/emulated/0", this becomes
	 * "/storage/emulated/0/romtoolbox", APP_FILES_DIR becomes "/storage/emulated/0/.RootBrowser"
	 * and TEMP_STORAGE becomes "/storage/emulated/0/.RootBrowser/.tmp".
	 */
	public static final String ROMTOOLBOX_EXTERNAL_STORAGE = EXTERNAL_STORAGE + File.separator + "romtoolbox";
	public static final String APP_FILES_DIR = EXTERNAL_STORAGE + "/.RootBrowser";
	public static final String TEMP_STORAGE = APP_FILES_DIR + "/.tmp";
	
	// Defaults
	// Controller
	public static final boolean NAVIGATION_BAR_BROWSING = true;
	// Home directory
	public static final String DEFAULT_HOME_DIRECTORY = "/";
	public static final String DEFAULT_HOME_DIRECTORY_PANEL1 = "/";
	/**
	 * Taken straight from Environment rather than from EXTERNAL_STORAGE, so on API 17 and later it
	 * can differ from the path getSdcard picks.
	 */
	public static final String DEFAULT_HOME_DIRECTORY_PANEL2 = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String LAST_DIRECTORY = null;
	// List folders first
	public static final boolean LIST_FOLDERS_FIRST = true;
	// Back press behavior options
	public static final String NEVER_EXIT = "never_exit";
	public static final String EXIT_ON_FIRST_ATTEMPT = "exit_on_first_attempt";
	public static final String EXIT_ON_SECOND_ATTEMPT = "exit_on_second_attempt";
	/**
	 * Holds one of the three option strings above.
	 */
	public static final String BACK_PRESSED_BEHAVIOR = EXIT_ON_SECOND_ATTEMPT;
	// Sort type options
	public static final String NAME_ASC = "s_name_asc";
	public static final String NAME_DESC = "s_name_desc";
	public static final String DATE_ASC = "s_date_asc";
	public static final String DATE_DESC = "s_date_desc";
	public static final String SIZE_ASC = "s_size_asc";
	public static final String SIZE_DESC = "s_size_desc";
	public static final String TYPE_ASC = "s_type_asc";
	public static final String TYPE_DESC = "s_type_desc";
	/**
	 * The string and enum defaults name the same sort; change both together.
	 */
	public static final String DEFAULT_SORT_TYPE = NAME_ASC;
	public static final SortTypes DEFAULT_SORT_TYPE_ENUM = SortTypes.NAME_ASC;
	
	public static final String SIMPLE_LISTVIEW = "simple_listview";
	public static final String DETAILED_LISTVIEW = "detailed_listview";
	public static final String SIMPLE_GRIDVIEW = "simple_gridview";
	/**
	 * A literal equal to DETAILED_LISTVIEW that matches the enum default on the next line; keep
	 * the two in step.
	 */
	public static final String DEFAULT_FILE_LIST_VIEW = "detailed_listview";
	public static final FileView DEFAULT_FILE_LIST_VIEW_ENUM = FileView.DETAILED_LISTVIEW;

	
	// Show special file (e.g .jpg, .png, .java) icons
	public static final boolean SHOW_SPECIAL_FILE_ICONS = true;

	// show hidden files
	public static final boolean SHOW_HIDDEN_FILES = true;
	
	// toolbar preference
	public static final String TOOLBAR_TOP = "toolbar_top";
	public static final String TOOLBAR_BTM = "toolbar_btm";
	public static final String TOOLBAR_GONE = "toolbar_gone";
	public static final ToolbarView TOOLBAR_VIEW = ToolbarView.GONE;
	public static final ToolbarItem[] MAIN_TOOLBAR_ITEMS = {
		ToolbarItem.GO_HOME,
		ToolbarItem.UP_DIR,
		ToolbarItem.MULTI_SEL,
		ToolbarItem.JUMP_TO_DIR,
		ToolbarItem.NEW_FILE,
		ToolbarItem.FILE_VIEW,
		ToolbarItem.GO_BACK,
		ToolbarItem.GO_FRWD,
		ToolbarItem.SORT_TYPE,
		ToolbarItem.SEARCH,
		ToolbarItem.FILTER,
		ToolbarItem.BOOKMARKS,
		ToolbarItem.REFRESH,
		ToolbarItem.PREFERENCES,
		ToolbarItem.EXIT
	};
	/**
	 * Items that act on selected files (copy, move, delete, compress, share), plus entries that
	 * leave multi-select or change the selection.
	 */
	public static final ToolbarItem[] ACTION_TOOLBAR_ITEMS = {
		ToolbarItem.CANCEL_MULTI_SEL,
		ToolbarItem.SELECT_ALL,
		ToolbarItem.UNSELECT_ALL,
		ToolbarItem.COPY_FILES,
		ToolbarItem.MOVE_FILES,
		ToolbarItem.DELETE_FILES,
		ToolbarItem.COMPRESS_FILES,
		ToolbarItem.SHARE_FILES
	};

	public static final String BASE_URL = "http://downloads.example/files/";
	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	public static final boolean ADD_PARENT_FOLDER = true;
	public static final boolean ENABLE_FAST_SCROLL = true;
	public static final boolean SAVE_BACKUP_ON_FILE_EDIT = false;

	public static final boolean SHOW_IMAGE_THUMBNAILS = true;
	public static final boolean SHOW_STORAGE_BAR = false;
	public static final boolean SHOW_NAVIGATION_BAR = true;

	public static final boolean EXPLORE_DIRECTORIES = true;
	public static final boolean EXPLORE_FILES = true;
	public static final boolean EXPLORE_ZIP_FILES = true;
	public static final boolean EXPLORE_RAR_FILES = true;
	public static final boolean EXPLORE_TAR_FILES = true;
	
	public static final boolean EXPLORE_DATABASE_FILES = true;

	public static final String EXTRACTED_DIR = EXTERNAL_STORAGE + "/Extracted";

	public static final String COPY_NAME = "Copy";
	public static final String SYMLINK_NAME = "Shortcut";

	public static final String BROWSE_TO_ACTION = "com.valdaza.root.browser.action.BROWSE_TO";
	public static final String KEY_BROWSE_TO_PATH = "browse_to_path";

	/**
	 * Returns the first colon-separated entry of SECONDARY_STORAGE that is an existing directory.
	 * For "/storage/a:/storage/b" where only /storage/b exists, it returns "/storage/b". If the
	 * variable is unset or no entry is a directory, both remaining branches return
	 * "/mnt/sdcard-ext" whether or not it exists, so the result is never null.
	 */
	public static final String getRemovableSdcard()
	{
		final String secondary_storage = System.getenv("SECONDARY_STORAGE");
		if(secondary_storage != null)
		{
			String all[] = secondary_storage.split(":");
			for (String s : all) {
				if (new File(s).isDirectory())
				{
					return s;
				}
			}
		}
		if (new File("/mnt/sdcard-ext").isDirectory())
            return "/mnt/sdcard-ext";
		
			return "/mnt/sdcard-ext";
		
	}
	/**
	 * Below API 17 it asks Environment. From API 17 it prefers the EXTERNAL_STORAGE variable, then
	 * the first of /storage/sdcard0 and /storage/emulated/legacy that exists, and finally
	 * "/sdcard" without checking it.
	 */
	public static final String getSdcard()
	{

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
        	return Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        final String external_storage = System.getenv("EXTERNAL_STORAGE");
        if(external_storage != null)
            return external_storage;
        else
        {
        	if (new File("/storage/sdcard0").exists())
        	{
        		return "/storage/sdcard0";
        	}
        	else
        	{
        		if (new File("/storage/emulated/legacy").exists())
            	 {
            	return "/storage/emulated/legacy";
            	 }
	        else
	        {
	        	return "/sdcard";
	        }
        		
        	}


		
	}
	}
}
