package com.valdaza.apps.icon.changer.util;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.valdaza.apps.icon.changer.receivers.BootReceiver;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The wallpaper is saved before a theme install that needs a reboot and put back afterwards (or at
 * boot by {@link BootReceiver}), because rebuilding framework-res.apk can reset it.
 */
public class WallpaperHelper {

	private static final String TAG = "WallpaperHelper";

	public static boolean isRunningLiveWallpaper(Context context) {
		return WallpaperManager.getInstance(context).getWallpaperInfo() != null;
	}

	/** Writes the current wallpaper to getFilesDir()/wallpaper.jpg, the file the readers open. */
	public static boolean backupWallpaper(Context context) {
		try {
			Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
			if (!(drawable instanceof BitmapDrawable)) {
				return false;
			}
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "wallpaper.jpg"));
			try {
				return ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed backing up the wallpaper", e);
			return false;
		}
	}

	public static boolean restoreWallpaper(Context context, File file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			return false;
		}
		try {
			WallpaperManager.getInstance(context).setBitmap(bitmap);
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Failed restoring the wallpaper", e);
			return false;
		}
	}

	public static void setWallpaperBootReceiverState(Context context, boolean enabled) {
		PackageManager pm = context.getPackageManager();
		ComponentName receiver = new ComponentName(context, BootReceiver.class);
		pm.setComponentEnabledSetting(receiver, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
