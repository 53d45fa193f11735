/*
 * Does the device-side work for cloud backups. It writes an app's metadata as a small JSON file
 * and its icon as a PNG, relays upload progress to an OnUploadListener, and broadcasts when a
 * backup APK is done. The static on* methods and sendBackupCompleteBroadcast all post through one
 * shared Handler, so listener callbacks and the broadcast run on that handler's thread, not the
 * caller's. Instance methods rely on the Context given to the constructor, and the PackageManager
 * is fetched from it once and then cached.
 */
package com.valdaza.apps.app.manager.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.JsonWriter;
import android.util.Log;

import com.valdaza.apps.app.manager.appicon.AppIcon;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.InvalidApkException;
import com.valdaza.apps.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CloudAppHelper {

	private static final String TAG = "CloudAppHelper";

	/**
	 * Mutable settings shared across the process. CloudAppUploader, for example, passes
	 * DELETE_BACKUP_AFTER_UPLOAD to the Drive upload.
	 */
	public static boolean UPLOAD_APPLICATION_DATA = true;
	public static boolean SAVE_BACKUP_WHEN_RESTORING = false;
	public static boolean DELETE_BACKUP_AFTER_UPLOAD = true;

	public static final String KEY_UPLOAD_APP_DATA = "cloud_backup_app_data";
	public static final String KEY_CREATE_LOCAL_BACKUP = "cloud_backups_local_backups";
	public static final String KEY_SAVE_WHEN_RESTORING = "cloud_backups_save_when_restoring";
	public static final String ACTION_BACKUP_COMPLETE = "com.valdaza.apps.app.manager.actions.BACKUP_COMPLETE";
	public static final String EXTRA_APPINFO = "appinfo";

	protected Context mContext;
	private PackageManager mPackageManager;
	/**
	 * Created when the class is initialized, so it is bound to the Looper of the thread that first
	 * loads this class.
	 */
	static final Handler mHandler = new Handler();

	public CloudAppHelper(Context context) {
		mContext = context;
	}

	/**
	 * Escapes only backslashes and double quotes. The order matters: backslashes are escaped first
	 * so that the backslashes added for quotes are not doubled again. For example, the text a"b
	 * becomes a\"b.
	 */
	private static String escapeJson(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void createParent(File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	/**
	 * Returns without posting when there is no listener. Otherwise onFinished runs later on the
	 * handler's thread, after this method has returned.
	 */
	public static void onFinishedUpload(final OnUploadListener listener, final AppInfo appInfo,
			final boolean success) {
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				listener.onFinished(appInfo, success);
			}
		});
	}

	public static void onStartUpload(final OnUploadListener listener, final AppInfo appInfo,
			final File[] files) {
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				listener.onStart(appInfo, files);
			}
		});
	}

	public static void onStartUploadingFile(final OnUploadListener listener, final File file,
			final int size) {
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				listener.onStartUploadFile(file, size);
			}
		});
	}

	public static void onUploadProgressUpdate(final OnUploadListener listener, final int progress) {
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				listener.onProgressUpdate(progress);
			}
		});
	}

	public PackageManager getPackageManager() {
		if (mPackageManager == null) {
			mPackageManager = mContext.getPackageManager();
		}
		return mPackageManager;
	}

	/**
	 * Only on API level 11 exactly is the Android JsonWriter used. If it throws, the error is
	 * logged and the method falls through to writing the same fields as a hand-built string
	 * through FileUtil.writeNewFile, whose result it returns.
	 */
	public boolean saveAppDataToJSON(AppInfo info, File destination) {
		String package_name = info.packageName;
		String label = info.getAppName(getPackageManager());
		String version_name = info.packageInfo.versionName;
		int version_code = info.packageInfo.versionCode;
		boolean system = info.isSystemApp();

		createParent(destination);

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
			try {
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(destination),
						"UTF-8");
				JsonWriter writer = new JsonWriter(out);
				writer.setIndent("\t");
				writer.beginObject();
				writer.name(JsonKeys.PACKAGE_NAME).value(package_name);
				writer.name(JsonKeys.LABEL).value(label);
				writer.name(JsonKeys.VERSION_NAME).value(version_name);
				writer.name(JsonKeys.VERSION_CODE).value(version_code);
				writer.name(JsonKeys.SYSTEM).value(system);
				writer.endObject();
				writer.close();
				return true;
			} catch (IOException e) {
				Log.e(TAG, "Failed writing data to " + destination, e);
			}
		}

		// String fields go through escapeJson, while version_code and system are written unquoted,
		// as a number and a boolean. A null name or label ends up as the quoted text null.
		String json = new StringBuilder()
				.append("{\n\t\"" + JsonKeys.PACKAGE_NAME + "\": \"" + escapeJson(package_name) + "\",")
				.append("\n\t\"" + JsonKeys.LABEL + "\": \"" + escapeJson(label) + "\",")
				.append("\n\t\"" + JsonKeys.VERSION_NAME + "\": \"" + escapeJson(version_name) + "\",")
				.append("\n\t\"" + JsonKeys.VERSION_CODE + "\": " + Integer.toString(version_code)
						+ ",")
				.append(
						"\n\t\"" + JsonKeys.SYSTEM + "\": " + (system ? "true" : "false") + "\n}")
				.toString();
		return FileUtil.writeNewFile(destination, json);
	}

	/**
	 * Returns false when no Bitmap comes back for the icon, or when creating, writing or closing
	 * the file throws. The finally block closes the stream even if compress throws. The quality
	 * value 100 has no effect for lossless PNG.
	 */
	public boolean saveAppIconToFile(AppInfo appinfo, File destination) {
		Bitmap icon = AppIcon.drawableToBitmap(appinfo.getAppIcon(mContext.getResources(),
				getPackageManager()));
		if (icon == null) {
			return false;
		}
		try {
			createParent(destination);
			FileOutputStream fos = new FileOutputStream(destination);
			try {
				icon.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed saving the app icon to " + destination, e);
			return false;
		}
	}

	/**
	 * Reads the archive's package info, with permissions, on the calling thread and posts only the
	 * broadcast itself. An archive that AppLoader rejects as invalid sends no broadcast.
	 */
	public void sendBackupCompleteBroadcast(File apk) {
		try {
			final AppInfo backupInfo = AppLoader.getAppArchiveInfo(getPackageManager(), apk,
					PackageManager.GET_PERMISSIONS);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Intent backupComplete = new Intent(ACTION_BACKUP_COMPLETE);
					backupComplete.putExtra(EXTRA_APPINFO, backupInfo);
					mContext.sendBroadcast(backupComplete);
				}
			});
		} catch (InvalidApkException e) {
		}
	}

	public static interface OnUploadListener {

		public void onFinished(AppInfo info, boolean success);
		public void onProgressUpdate(int progress);
		public void onStart(AppInfo appinfo, File[] files);
		public void onStartUploadFile(File file, int listSize);
	}

	/**
	 * Field names of the metadata JSON written by saveAppDataToJSON. APPINFO is not one of the
	 * fields written there.
	 */
	public static final class JsonKeys {

		public static final String APPINFO = "appinfo";
		public static final String LABEL = "label";
		public static final String PACKAGE_NAME = "package_name";
		public static final String SYSTEM = "system";
		public static final String VERSION_CODE = "version_code";
		public static final String VERSION_NAME = "version_name";
	}
}
