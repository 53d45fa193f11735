package com.valdaza.apps.icon.changer.util;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.valdaza.apps.icon.changer.receivers.BootReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The wallpaper is saved before a theme install that needs a reboot and put back afterwards (or at
 * boot by {@link BootReceiver}), because rebuilding framework-res.apk can reset it.
 */
public class WallpaperHelper {

	private static final String TAG = "WallpaperHelper";

	public static boolean isRunningLiveWallpaper(Context context) {
		return WallpaperManager.getInstance(context).getWallpaperInfo() != null;
	}

	/** Copies the current wallpaper to getFilesDir()/wallpaper.jpg, the file the readers open. */
	public static boolean backupWallpaper(Context context) {
		try {
			ParcelFileDescriptor pfd = WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
			if (pfd == null) {
				return false;
			}
			InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
			try {
				OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "wallpaper.jpg"));
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Failed backing up the wallpaper", e);
			return false;
		}
	}

	public static boolean restoreWallpaper(Context context, File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				WallpaperManager.getInstance(context).setStream(in);
			} finally {
				in.close();
			}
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
