/*
 * Backs up installed apps to a Dropbox folder, lists the backups stored there and restores them.
 * Upload builds local APK, data-archive, icon and JSON metadata files, then pushes each to
 * BACKUP_DIR. Listing downloads every JSON entry and pairs it with sibling .apk and .tar.gz
 * entries to build CloudApp objects. Restore downloads the archives and installs them with root.
 * The constructor writes preferences into static fields shared by every instance. Listener
 * callbacks and broadcasts are posted to a static Handler, while the Dropbox calls run on
 * whichever thread calls these methods.
 */
package com.valdaza.apps.app.manager.cloud.dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.Paths;
import com.valdaza.apps.util.main.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxBackupUtil {
	
	private static final String TAG = "DropboxBackupUtil";
	
	public static final String KEY_DROPBOX_BACKUP_LOC = "dropbox_backup_location";
	
	/**
	 * Static, so each constructor call overwrites it for all instances. Upload appends the package
	 * name directly, so it relies on a trailing slash, which the default has; listing inserts
	 * File.separator itself.
	 */
	public static String BACKUP_DIR = "/ValdaZa Apps/Apps/";
	
	/**
	 * Returned from ProgressListener.progressInterval, so the Dropbox client reports upload
	 * progress at most about every 500 ms.
	 */
	private static final int UPDATE_INTERVAL = 500;
	
	/**
	 * Created in a static initializer, so it posts to the looper of the thread that first loads
	 * this class.
	 */
	private static final Handler mHandler = new Handler();
	
	/**
	 * Holds the icon and JSON files only while an upload runs; upload deletes both at its end.
	 */
	private static final File TEMP_DIR = new File(Root.getSdcardPath(), ".dropbox_backup");
	
	private Context mContext;
	
	private CloudAppHelper mCloudHelper;
	
	private PackageManager mPackageManager;
	
	/**
	 * When false, a successful upload sends no UPLOADED_CLOUD_APP broadcast; setSendBroadcast
	 * changes it and returns this for chaining.
	 */
	private boolean mSendBroadcast = true;
	
	/**
	 * The request currently uploading, kept so the progress callback can abort it once
	 * cancelUpload has been called.
	 */
	private DropboxAPI.UploadRequest mUploadRequest;
	
	private boolean mCancelUpload;
	
	/**
	 * Loads the backup folder and the three CloudAppHelper flags from preferences; the upload
	 * overloads without explicit flags read those statics, so they depend on an instance having
	 * been built first.
	 */
	public DropboxBackupUtil(Context context) {
		mContext = context;
		mCloudHelper = new CloudAppHelper(context);	
		final Prefs prefs = new Prefs(context);
		
		BACKUP_DIR = prefs.getString(KEY_DROPBOX_BACKUP_LOC, "/ValdaZa Apps/Apps/");
		// Inverted: keeping local backups turned off (the default) means files created only for an
		// upload are deleted afterwards.
		CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD = !prefs.getBoolean("cloud_backups_local_backups", false);
		CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING = prefs.getBoolean("cloud_backups_save_when_restoring", false);
		CloudAppHelper.UPLOAD_APPLICATION_DATA = prefs.getBoolean("cloud_backup_app_data", true);
	}
	
	protected PackageManager getPackageManager() {
		if (mPackageManager == null) {
			mPackageManager = mContext.getPackageManager();
		}
		return mPackageManager;
	}
	
	/**
	 * Posted so the CloudApp conversion and the broadcast run on the handler's thread; receivers
	 * get both the AppInfo and its Dropbox CloudApp form.
	 */
	private void sendBroadcast(final AppInfo appInfo) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				CloudApp cApp = CloudApp.convertAppInfoToDropboxApp(mContext, appInfo);
				cApp.cloudService = CloudApp.CloudService.Dropbox;
				Intent intent = new Intent();
				intent.setAction("com.valdaza.apps.app.manager.cloud.UPLOADED_CLOUD_APP");
				intent.putExtra("appinfo", appInfo);
				intent.putExtra("cloud_apps", cApp);
				mContext.sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Slots for files the app doesn't have stay true, so a missing APK or data archive never
	 * counts as a failure. Example: hasApkBackup false, JSON and icon deleted, tar deleted gives
	 * {true,true,true,true} and a DELETED_CLOUD_APP broadcast; that broadcast is sent only when
	 * every attempted delete succeeds.
	 */
	public boolean delete(DropboxAPI<?> dropbox, final CloudApp app) {
		boolean[] d = new boolean[4];
		Arrays.fill(d, true);
		
		d[0] = delete(dropbox, app.jsonPath);
		d[1] = delete(dropbox, app.iconPath);
		if (app.hasApkBackup) {
			d[2] = delete(dropbox, app.apkPath);
		}
		if (app.hasDataBackup) {
			d[3] = delete(dropbox, app.tarPath);
		}
		
		boolean success = true;
		for (boolean s : d) {
			if (!s) {
				success = false;
				break;
			}
		}
		
		if (success) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("com.valdaza.apps.app.manager.cloud.DELETED_CLOUD_APP");
					intent.putExtra("cloud_apps", app);
					mContext.sendBroadcast(intent);
				}
			});
		}
		
		return success;
	}
	
	/**
	 * Any DropboxException, including a path that is not there, is reported as false rather than
	 * thrown.
	 */
	public static boolean delete(DropboxAPI<?> dropbox, String path) {
		try {
			dropbox.delete(path);
			return true;
		} catch (DropboxException e) {
			return false;
		}
	}
	
	/**
	 * Uses the cached icon file if it decodes; otherwise overwrites it with a 64x64 PNG thumbnail
	 * from Dropbox and decodes that. All errors are swallowed, so the result is null when neither
	 * source yields a drawable.
	 */
	public static Drawable loadIcon(DropboxAPI<?> dropbox, File iconFile, String path) {
		FileOutputStream fos = null;
		Drawable icon = null;
		
		if (iconFile.exists()) {
			try {
				icon = Drawable.createFromPath(iconFile.getAbsolutePath());
			} catch (Exception e) {}
		}
		
		if (icon == null) {
			try {
				fos = new FileOutputStream(iconFile);
				dropbox.getThumbnail(path, fos, DropboxAPI.ThumbSize.ICON_64x64, DropboxAPI.ThumbFormat.PNG, null);
				icon = Drawable.createFromPath(iconFile.getAbsolutePath());
			} catch (Exception e) {
			} finally {
				if (fos != null) {
					try { fos.close(); } catch (IOException ex) {}
				}
			}
		}
		return icon;
	}
	
	public List<CloudApp> listBackupsOnDropbox(DropboxAPI<?> dropbox) {
		return listBackupsOnDropbox(dropbox, false);
	}
	
	public List<CloudApp> listBackupsOnDropbox(DropboxAPI<?> dropbox, boolean loadIcons) {
		return listBackupsOnDropbox(dropbox, loadIcons, null);
	}
	
	/**
	 * Returns null, without calling onFinished, when BACKUP_DIR is not a folder or has no
	 * contents. On a Dropbox or other error it returns the apps collected so far and still calls
	 * onFinished. The metadata call asks for at most 2000 entries.
	 */
	public List<CloudApp> listBackupsOnDropbox(DropboxAPI<?> dropbox, boolean loadIcons, ListDropboxBackupsListener listener) {
		List<CloudApp> apps = new ArrayList<CloudApp>();
		try {
			Log.i(TAG, "Listing dropbox files in " + BACKUP_DIR + " ...");
			DropboxAPI.Entry e = dropbox.metadata(BACKUP_DIR, 2000, null, true, null);
			if (e.isDir && e.contents != null) {
				File externalCacheDir = Paths.getExternalCacheDir(mContext);
				File tmpDir = new File(externalCacheDir, "dropbox");
				// Each JSON file is downloaded here under its Dropbox name, so a later listing
				// overwrites the same copy.
				tmpDir.mkdirs();
				for (DropboxAPI.Entry f : e.contents) {
					if (f.fileName().endsWith(".json")) {
						String fileName;
						try {
							// Strips the five characters of ".json", e.g. "com.example.json"
							// becomes "com.example", the base name used for the sibling paths.
							fileName = f.fileName().substring(0, f.fileName().length() - 5);
						} catch (IndexOutOfBoundsException ex) {
							continue;
						}
						String apkPath = BACKUP_DIR + File.separator + fileName + ".apk";
						String tarPath = BACKUP_DIR + File.separator + fileName + ".tar.gz";
						String iconPath = BACKUP_DIR + File.separator + fileName + ".png";
						String jsonPath = BACKUP_DIR + File.separator + fileName + ".json";
						FileOutputStream fos = null;
						try {
							// Download to get JSON data
							File file = new File(tmpDir, f.fileName());
							fos = new FileOutputStream(file);
							dropbox.getFile(f.path, null, fos, null);
							
							String jsonString = FileUtil.readFile(file);
							if (jsonString != null) {
								try {
									JSONObject json = new JSONObject(jsonString);
									String packageName = json.getString("package_name");
									// Entries whose package_name fails the check are skipped; the
									// continue still passes through the finally that closes the
									// stream.
									if (!isValidPackageName(packageName)) {
										Log.w(TAG, "Invalid package name in " + fileName);
										continue;
									}
									// A missing key or wrongly typed value throws JSONException,
									// which logs and drops only this entry.
									String label = json.getString("label");
									String version = json.getString("version_name");
									int versionCode = json.getInt("version_code");
									boolean isSystemApp = json.getBoolean("system");
									long apk_size = 0;
									boolean hasApkBackup = false;
									boolean hasDataBackup = false;
									// Rescans the whole listing for this base name, so size is the
									// sum of both archives, e.g. a 3 MB APK and a 1 MB tar.gz give
									// 4 MB, and either flag is set only if its file exists.
									for (DropboxAPI.Entry d : e.contents) {
										String n = d.fileName();
										if (n.equals(fileName + ".apk")) {
											apk_size += d.bytes;
											hasApkBackup = true;
										}
										if (n.equals(fileName + ".tar.gz")) {
											apk_size += d.bytes;
											hasDataBackup = true;
										}
									}
									
									// Stays -1 when the server date cannot be parsed.
									long lastModified = -1L;
									try {
										Date lastMod = RESTUtility.parseDate(f.modified);
										lastModified = lastMod.getTime();
									} catch (Exception ex) {}
									
									CloudApp cApp = new CloudApp();
									cApp.cloudService = CloudApp.CloudService.Dropbox;
									cApp.label = label;
									cApp.packageName = packageName;
									cApp.versionName = version;
									cApp.versionCode = versionCode;
									cApp.isSystemApp = isSystemApp;
									cApp.apkPath = apkPath;
									cApp.tarPath = tarPath;
									cApp.iconPath = iconPath;
									cApp.jsonPath = jsonPath;
									cApp.hasApkBackup = hasApkBackup;
									cApp.hasDataBackup = hasDataBackup;
									cApp.size = apk_size;
									cApp.data = f;
									cApp.lastModified = lastModified;
									if (loadIcons) {
										cApp.loadIcon(mContext);
									}
									apps.add(cApp);
									onFound(listener, cApp);
								} catch (JSONException ex) {
									Log.e(TAG, "Failed parsing JSON for " + fileName, ex);
								}
							}
						} catch (DropboxException de) {
							Log.e(TAG, "Something went wrong while downloading.");
						} catch (FileNotFoundException fe) {
							Log.e(TAG, "File not found.");
						} finally {
							if (fos != null) {
								try { fos.close(); } catch (IOException ex2) {}
							}
						}
					}
				}
			} else {
				return null;
			}
		} catch (DropboxException de) {
			Log.i(TAG, "Dropbox error", de);
		} catch (Exception ex) {
			Log.i(TAG, "Error listing dropbox directory", ex);
		}
		onFinished(listener, apps);
		return apps;
	}
	
	/**
	 * Only sets the flag; an upload in progress reads it in its progress callback and after each
	 * file.
	 */
	public void cancelUpload() {
		mCancelUpload = true;
	}
	
	/**
	 * Rejects null, empty, names containing '/', '\\' or NUL, and exactly "." or "..". Listing
	 * applies it to names read from cloud JSON and restore applies it before building local file
	 * paths.
	 */
	private static boolean isValidPackageName(String name) {
		return name != null && name.length() > 0
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& !name.equals(".") && !name.equals("..");
	}
	
	/**
	 * Returns {apkInstalled, dataRestored}; both are false when the package name is rejected, and
	 * then no listener callback fires.
	 */
	public boolean[] restoreCloudApp(DropboxAPI<?> dropbox, CloudApp cApp, OnCloudAppRestoreListener listener) {
		if (!isValidPackageName(cApp.packageName)) {
			Log.e(TAG, "Invalid package name: " + cApp.packageName);
			return new boolean[] { false, false };
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		File apkFile = AppUtils.getApkBackupFile(prefs, cApp.isSystemApp, cApp.packageName);
		File tarFile = AppUtils.getTarGzBackupFile(prefs, cApp.packageName);
		boolean installedApk = false;
		boolean restoredData = false;
		onStartCloudRestore(listener, cApp);
		FileOutputStream fos = null;
		
		// Recorded before downloading so that afterwards only files this call created are deleted,
		// and the backup-complete broadcast is sent only for a newly created APK.
		boolean existsA = apkFile.exists();
		boolean existsD = tarFile.exists();
		
		// Restore app
		if (cApp.hasApkBackup) {
			try {
				File parent = apkFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				// Overwrites any existing local APK backup with the downloaded copy.
				fos = new FileOutputStream(apkFile);
				dropbox.getFile(cApp.apkPath, null, fos, null);
				installedApk = AppUtils.installApkWithRoot(apkFile.getAbsolutePath()).success();
				// Fires even when installation reports failure; it is skipped only when the
				// download throws.
				onInstallApkFromCloud(listener, cApp);
			} catch (DropboxException e) {
				Log.e(TAG, "Failed restoring " + cApp.apkPath, e);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Failed restoring " + cApp.apkPath, e);
			} finally {
				if (fos != null) {
					try { fos.close(); } catch (IOException ex) {}
				}
			}
		}
		
		if (cApp.hasDataBackup) {
			try {
				File parent = tarFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				// Reuses fos; the APK stream was already closed in the finally above.
				fos = new FileOutputStream(tarFile);
				dropbox.getFile(cApp.tarPath, null, fos, null);
				restoredData = AppUtils.restoreTarGz(mContext, tarFile).success();
				try {
					// Pauses briefly before looking up the package; if it is not installed,
					// NameNotFoundException skips the permission fix silently.
					Thread.sleep(100);
					PackageInfo pi = getPackageManager().getPackageInfo(cApp.packageName, 0);
					AppInfo ai = new AppInfo(pi);
					AppUtils.fixPermissionsWithRoot(mContext, ai);
				} catch (PackageManager.NameNotFoundException | InterruptedException e) {}
				onRestoreDataFromCloud(listener, cApp);
			} catch (DropboxException e) {
				Log.e(TAG, "Failed restoring " + cApp.tarPath, e);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Failed restoring " + cApp.tarPath, e);
			} finally {
				if (fos != null) {
					try { fos.close(); } catch (IOException ex) {}
				}
			}
		}
		
		// With saving turned off, newly downloaded archives are removed while pre-existing local
		// backups are kept.
		if (!CloudAppHelper.SAVE_BACKUP_WHEN_RESTORING) {
			if (!existsA) {
				apkFile.delete();
			}
			if (!existsD) {
				tarFile.delete();
			}
		}
		
		if (!existsA && apkFile.exists()) {
			mCloudHelper.sendBackupCompleteBroadcast(apkFile);
		}
		
		onFinishCloudRestore(listener, cApp);
		return new boolean[] { installedApk, restoredData };
	}
	
	public DropboxBackupUtil setSendBroadcast(boolean send) {
		mSendBroadcast = send;
		return this;
	}
	
	/**
	 * The shorter overloads fill in the static CloudAppHelper flags set by the constructor.
	 */
	public void upload(DropboxAPI<?> dropbox, AppInfo app) {
		upload(dropbox, app, CloudAppHelper.UPLOAD_APPLICATION_DATA, CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD, null);
	}
	
	public void upload(DropboxAPI<?> dropbox, AppInfo app, CloudAppHelper.OnUploadListener l) {
		upload(dropbox, app, CloudAppHelper.UPLOAD_APPLICATION_DATA, CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD, l);
	}
	
	public void upload(DropboxAPI<?> dropbox, AppInfo app, boolean sendAppData, CloudAppHelper.OnUploadListener l) {
		upload(dropbox, app, sendAppData, CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD, l);
	}
	
	/**
	 * Creates any missing local APK or data archive, writes icon and JSON to TEMP_DIR, then
	 * uploads the existing files in the order apk, tar.gz, png, json. Nothing is uploaded, and the
	 * result is failure, unless the APK or archive exists. Example path: BACKUP_DIR "/ValdaZa
	 * Apps/Apps/" with package "com.example" gives "/ValdaZa Apps/Apps/com.example.tar.gz".
	 */
	public void upload(DropboxAPI<?> dropbox, AppInfo app, boolean sendAppData, boolean deleteBackupAfterUpload, final CloudAppHelper.OnUploadListener l) {
		boolean createdBackupFiles = false;
		boolean createdDataBackup = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		File apkFile = app.getApkBackupFile(prefs);
		File tarFile = app.getDataBackupFile(prefs);
		File iconFile = new File(TEMP_DIR, app.packageName + ".png");
		File jsonFile = new File(TEMP_DIR, app.packageName + ".json");
		File[] files = new File[] { apkFile, tarFile, iconFile, jsonFile };
		String[] exts = new String[] { "apk", "tar.gz", "png", "json" };
		boolean success = false;
		
		CloudAppHelper.onStartUpload(l, app, files);
        
		// Backup APK to SD
		if (!apkFile.exists()) {
			AppUtils.backupApk(mContext, app, apkFile);
			createdBackupFiles = true;
		}
		
		// Backup app data to SD
		if (!tarFile.exists() && sendAppData) {
			AppUtils.backupAppDataToTarGz(mContext, app, tarFile);
			createdDataBackup = true;
		}
		
		// Broadcast that we just backed up the apk
		if (createdBackupFiles && !deleteBackupAfterUpload) {
			mCloudHelper.sendBackupCompleteBroadcast(apkFile);
		}
		
		// Backup app icon
		if (!iconFile.exists()) {
			mCloudHelper.saveAppIconToFile(app, iconFile);
		}
		
		// Backup app data to JSON file
		mCloudHelper.saveAppDataToJSON(app, jsonFile);
		
		if (apkFile.exists() || tarFile.exists()) {
			success = true;
			DropboxAPI.UploadRequest ur = null;
			for (int i = 0; i < files.length; i++) {
				final int position = i;
				File file = files[position];
				// Reported for every slot, 1 to 4, even for files that are then skipped or absent.
				CloudAppHelper.onStartUploadingFile(l, file, position + 1);
				// The archive is skipped when app data is not sent, even if a local archive
				// already exists.
				if (files[position] == tarFile && !sendAppData) continue;
				if (files[position].exists()) {
					String path = BACKUP_DIR + app.packageName + "." + exts[position];
					FileInputStream in = null;
					try {
						final long length = files[position].length();
						ProgressListener pl = new ProgressListener() {
							@Override
							public void onProgress(long bytes, long total) {
								// Uses the local file length with rounding, e.g. 333 of 1000 bytes
								// gives 33 and 995 of 1000 gives 100.
								int percent = (int) (100.0 * bytes / length + 0.5);
								CloudAppHelper.onUploadProgressUpdate(l, percent);
								if (mCancelUpload && mUploadRequest != null) {
									mUploadRequest.abort();
								}
							}
							@Override
							public long progressInterval() {
								return UPDATE_INTERVAL;
							}
						};
						in = new FileInputStream(files[position]);
						// Overwrite requests replace an earlier backup of the same package instead
						// of creating renamed copies.
						ur = dropbox.putFileOverwriteRequest(
							path,
							in, 
							length,
							pl);
						mUploadRequest = ur;
						if (ur != null) {
							ur.upload();
						}
					} catch (Exception e) {
						success = false;
					} finally {
						if (in != null) {
							try { in.close(); } catch (IOException ex) {}
						}
					}
				}
				// Checked after each file, so cancelling stops the loop and reports failure.
				if (mCancelUpload) {
					success = false;
					break;
				}
			}
		}
		
		CloudAppHelper.onFinishedUpload(l, app, success);
		
		if (mSendBroadcast && success) {
			sendBroadcast(app);
		}
		
		// Icon and JSON are always temporary and removed whatever the outcome.
		iconFile.delete();
		jsonFile.delete();
		
		// The APK and the data archive are each deleted only if this call created them.
		if (createdDataBackup && deleteBackupAfterUpload) {
			tarFile.delete();
		}
		if (createdBackupFiles && deleteBackupAfterUpload) {
			apkFile.delete();
		}
	}
	
	/**
	 * Each helper ignores a null listener and posts the callback to mHandler, so callbacks run in
	 * the order the work reached them.
	 */
	private void onFinished(final ListDropboxBackupsListener l, final List<CloudApp> apps) {
		if (l == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onFinished(apps);
			}
		});
	}
	
	private void onFound(final ListDropboxBackupsListener l, final CloudApp app) {
		if (l == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onFound(app);
			}
		});
	}
	
	private void onStartCloudRestore(final OnCloudAppRestoreListener l, final CloudApp cApp) {
		if (l == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onStart(cApp);
			}
		});
	}
	
	private void onInstallApkFromCloud(final OnCloudAppRestoreListener l, final CloudApp cApp) {
		if (l == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onInstalledApk(cApp);
			}
		});
	}
	
	private void onRestoreDataFromCloud(final OnCloudAppRestoreListener l, final CloudApp cApp) {
		if (l == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onRestoredData(cApp);
			}
		});
	}
	
	private void onFinishCloudRestore(final OnCloudAppRestoreListener l, final CloudApp cApp) {
		if (l == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onFinished(cApp);
			}
		});
	}
	
	/**
	 * onFound is posted once per parsed backup and onFinished once with the full list, except when
	 * the listing returns null.
	 */
	public static interface ListDropboxBackupsListener {
		public void onFound(CloudApp app);
		public void onFinished(List<CloudApp> apps);
	}
	
	/**
	 * Restore posts onStart first and onFinished last, with onInstalledApk and onRestoredData in
	 * between only when that download did not throw.
	 */
	public static interface OnCloudAppRestoreListener {
		public void onStart(CloudApp cApp);
		public void onInstalledApk(CloudApp cApp);
		public void onRestoredData(CloudApp cApp);
		public void onFinished(CloudApp cApp);
	}

}
