/*
 * Optionally restores a wallpaper image saved in the app's private files directory when a
 * broadcast arrives, then clears the restore-needed flag. It reads two flags from the default
 * shared preferences and asks WallpaperHelper whether a live wallpaper is running.
 */
package com.valdaza.apps.icon.changer.receivers;

import static com.valdaza.apps.icon.changer.util.Consts.PREF_RESTORE_WALLPAPER;
import static com.valdaza.apps.icon.changer.util.Consts.PREF_RESTORE_WALLPAPER_NEEDED;
import static com.valdaza.apps.icon.changer.util.Consts.RESTORE_WALLPAPER_SETTING;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.icon.changer.util.WallpaperHelper;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BootReceiver", "action = " + intent.getAction());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isRestoreEnabled = prefs.getBoolean(PREF_RESTORE_WALLPAPER, RESTORE_WALLPAPER_SETTING);
		boolean isRestoreNeeded = prefs.getBoolean(PREF_RESTORE_WALLPAPER_NEEDED, false);
		boolean isRunningLiveWallpaper = WallpaperHelper.isRunningLiveWallpaper(context);
		File wallpaperFile = new File(context.getFilesDir(), "wallpaper.jpg");

		// All four checks must pass. A running live wallpaper or a missing file skips the restore
		// silently.
		if (isRestoreEnabled && isRestoreNeeded && !isRunningLiveWallpaper && wallpaperFile.exists()) {
			Log.i("BootReceiver", "Restoring wallpaper...");
			WallpaperHelper.restoreWallpaper(context, wallpaperFile);
		}

		// This runs whether or not a restore happened, so the first broadcast consumes a pending
		// request; commit writes synchronously.
		Editor editor = prefs.edit();
		editor.putBoolean(PREF_RESTORE_WALLPAPER_NEEDED, false);
		editor.commit();
	}
}
