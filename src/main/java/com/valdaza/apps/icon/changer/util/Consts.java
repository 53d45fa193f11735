/*
 * Holds shared constants: shared preference keys, the default for the wallpaper restore setting,
 * list style values, system package names, storage paths and download URLs. The storage paths form
 * a chain built once, at class initialization, from the path Root.getSdcardPath() returns.
 */
package com.valdaza.apps.icon.changer.util;

import com.valdaza.apps.root.Root;

public class Consts {

	/**
	 * These are keys into the default shared preferences; BootReceiver reads the first two
	 * together with the default declared below.
	 */
	public static final String PREF_RESTORE_WALLPAPER = "ic_restore_wallpaper_setting";
	public static final String PREF_RESTORE_WALLPAPER_NEEDED = "ic_restore_wallpaper_setting_needed";
	public static final String PREF_NUM_TIMES_USED = "ic_num_times_used";
	public static final String PREF_TERMS_ACCEPETED = "ic_terms_accepted";
	public static final String PREF_SHOW_ODEX_WARNING = "ic_show_odex_warning";
	public static final String PREF_SHOW_THEME_CHOOSER_WARNING = "ic_show_theme_chooser_warning";
	public static final String PREF_SHOWED_METAMORPH_TIP = "ic_showed_metamorph_tip";
	public static final String PREF_LIST_STYLE = "ic_list_style";
	public static final String PREF_FAST_SCROLL_ENABLED = "ic_enable_fast_scroll";

	public static final String LIST_STYLE_LISTVIEW = "listview";
	public static final String LIST_STYLE_GRIDVIEW = "gridview";

	public static final String LAUNCHER_PACKAGENAME = "com.android.launcher";
	public static final String SYSTEMUI_PACKAGENAME = "com.android.systemui";
	public static final String FRAMEWORK_PACKAGENAME = "android";
	public static final String GOOGLE_MAPS_PACKAGENAME = "com.google.android.apps.maps";
	public static final String GOOGLE_PLAY_PACKAGENAME = "com.android.vending";

	// Default value of PREF_RESTORE_WALLPAPER (restore the wallpaper after reboot).
	public static final boolean RESTORE_WALLPAPER_SETTING = false;

	/**
	 * This is evaluated once at class load, and every path below is built from it by string
	 * concatenation, so separators matter. ROMTOOLBOX_DIR ends in a slash and WORKSPACE does not,
	 * hence the leading slash in THUMBNAIL_DIRECTORY. For example, a value of /sdcard gives
	 * /sdcard/romtoolbox/status_bar/.thumbnails.
	 */
	public static final String EXTERNAL_STORAGE = Root.getSdcardPath();
	public static final String ROMTOOLBOX_DIR = EXTERNAL_STORAGE + "/romtoolbox/";
	public static final String WORKSPACE = ROMTOOLBOX_DIR + "status_bar";
	public static final String THUMBNAIL_DIRECTORY = WORKSPACE + "/.thumbnails";
	public static final String OLD_BACKUP_DIRECTORY = ROMTOOLBOX_DIR + "ThemeManager/Backups";
	public static final String ICON_BACKUP_DIR = ROMTOOLBOX_DIR + "icon-changer-backups/";
	public static final String TMP_DIR = ROMTOOLBOX_DIR + "tmp/";

	public static final String BUSYBOX_UTIL_URL = "http://downloads.example/rootbrowser/assets/busybox";
	public static final String ZIP_UTIL_URL = "http://downloads.example/rootbrowser/assets/zip";
	public static final String ZIPALIGN_UTIL_URL = "http://downloads.example/rootbrowser/assets/zipalign";

}
