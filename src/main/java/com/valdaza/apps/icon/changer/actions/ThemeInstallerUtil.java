/*
 * Installs an icon theme ZIP into system APKs using root shell commands. The public installTheme
 * extracts the ZIP into Consts.TMP_DIR; on success it shows a progress dialog and runs the private
 * installTheme on a new thread. That step moves each selected icon into a per-package folder,
 * picks the APKs to rebuild, fetches and locates the zip, zipalign and busybox tools, and rebuilds
 * each APK through moveFilesIntoAPK. Results reach the OnInstallListener through mHandler, so the
 * listener must be set before installTheme is called, and the static tool paths are shared by
 * every instance.
 */
package com.valdaza.apps.icon.changer.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.icon.changer.util.Consts;
import com.valdaza.apps.icon.changer.util.WallpaperHelper;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.file.manager.actions.extract.ExtractZip;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.thememanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ThemeInstallerUtil extends IconAction {
	private static final String TAG = "ThemeInstallerUtil";
	
	/**
	 * Tool commands used in the generated scripts; they start as bare names and
	 * initializeInstallUtils swaps in absolute paths for tools found in the bin directory.
	 */
	private static String
		busybox = "busybox",
		zip = "zip",
		zipalign = "zipalign";
	
	/**
	 * Each row is a file name and its download URL; the names must match the ones
	 * initializeInstallUtils looks for in the same directory.
	 */
	private static final String[][] INSTALL_UTILS = {
		{"zip", "https://downloads.example/rootbrowser/assets/zip"},
		{"zipalign", "https://downloads.example/rootbrowser/assets/zipalign"},
		{"busybox", "https://downloads.example/rootbrowser/assets/busybox"}
	};
	/**
	 * Maps a package to the folder name under Consts.TMP_DIR that holds its icons; packages
	 * missing from the map use their package name. It must be set by the public installTheme
	 * before any lookup, since a null map would throw.
	 */
	private HashMap<PackageInfo, String> mFolderNames;
	private OnInstallListener mOnInstallListener;
	private String mThemeZIP;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructed this object;
	 * the dialog dismissal and listener callback both run there.
	 */
	private Handler mHandler = new Handler();
	private EasyDialog mPbarDialog;
	private boolean
		mInstallSuccess,
		mPromptReboot;
	
	/**
	 * Posted once the worker thread finishes installTheme, so the progress dialog is closed on the
	 * handler's thread.
	 */
	private Runnable finishInstall = new Runnable() {
		@Override
		public void run() {
		    if (mPbarDialog != null) {
		        mPbarDialog.dismiss();
		    }
		}
	};

    public ThemeInstallerUtil(Context context) {
    	this(context, EasyDialog.THEME_DEFAULT);
    }

    public ThemeInstallerUtil(Context context, int themeId) {
        super(context, themeId);
    }
    
	/**
	 * Downloads only tools that are not already in dest and marks each new one executable with
	 * chmod 0755; a failed download is only logged, and initializeInstallUtils then falls back to
	 * the bare command name.
	 */
	public static void getInstallUtils(File dest) {
		Shell shell = new Shell.BourneShell();
		boolean downloaded = false;
		if (!dest.exists()) {
		    dest.mkdirs();
		}
		for (String[] bin : INSTALL_UTILS) {
			String fileName = bin[0], url = bin[1];
			File file = new File(dest, fileName);
			if (!file.exists()) {
			    downloaded = NetworkUtil.downloadFromUrl(url, file.getPath());
			    if (downloaded) {
			        shell.run("chmod 0755 " + file);
			    } else {
			        Log.d(TAG, "Failed downloading " + file);
			    }
			}
		}
	}
	
	/**
	 * Each non-title row must hold Booleans for is_title, found_in_apk and checked, or unboxing
	 * throws. A checked row found in the APK has its icon moved from TMP_DIR/new_icon_path to
	 * TMP_DIR/<folder>/original_icon_path, mirroring its path inside the APK; every other row has
	 * its unpacked icon deleted.
	 */
	private List<PackageInfo> getPackagesToInstall(List<HashMap<String, Object>> data) {
		List<PackageInfo> packages = new ArrayList<PackageInfo>();
		for (HashMap<String, Object> item : data) {
			
			// Don't install noted titles.
			if ((Boolean) item.get("is_title")) {
				continue;
			}
			
			boolean foundInApk = (Boolean) item.get("found_in_apk");
			boolean checked = (Boolean) item.get("checked");
			String originalIconPath = (String) item.get("original_icon_path");
			String newIconPath = (String) item.get("new_icon_path");
			PackageInfo packageInfo = (PackageInfo) item.get("package_info");
			String apkPath = packageInfo.applicationInfo.sourceDir;
			// Swaps only a trailing .apk, so /system/app/Foo.apk becomes /system/app/Foo.odex.
			String odexPath = apkPath.replaceAll("\\.apk$", ".odex");
			if (originalIconPath != null && foundInApk && checked) {
				String packageName = mFolderNames.get(packageInfo);
				if (packageName == null) {
					packageName = packageInfo.packageName;
				}
				
				File iconUnpacked = new File(Consts.TMP_DIR, newIconPath);
				// Built by string concatenation with no separator, so this relies on
				// Consts.TMP_DIR ending with one to match the TMP_DIR/<folder> directory that
				// installTheme later hands to moveFilesIntoAPK.
				File destFile = new File(Consts.TMP_DIR + packageName, originalIconPath);
				File folder = destFile.getParentFile();
				if (folder != null) {
					if (!folder.exists()) {
						folder.mkdirs();
					}
				}
				
				iconUnpacked.renameTo(destFile);
				
				// Only APKs under /system/ with no odex beside them are rebuilt; icons are still
				// moved for other packages. The contains check keeps a package with several icons
				// from being listed twice.
				if (!packages.contains(packageInfo) && apkPath.startsWith("/system/") && !new File(odexPath).exists()) {
					packages.add(packageInfo);
				}
			} else {
				File iconUnpacked = new File(Consts.TMP_DIR, newIconPath);
				iconUnpacked.delete();
			}
		}
		// Ordinary packages come first, then the launcher, the framework and SystemUI last.
		Collections.sort(packages, new PackageComparator());
		return packages;
	}
	
	/**
	 * Because the fields are static, this changes the tool paths for every instance; any tool
	 * missing from binDir reverts to its bare name, leaving it to the shell's PATH.
	 */
	public static void initializeInstallUtils(File binDir) {
		busybox = new File(binDir, "busybox").getAbsolutePath();
		zipalign = new File(binDir, "zipalign").getAbsolutePath();
		zip = new File(binDir, "zip").getAbsolutePath();
		if (!new File(busybox).exists()) {
			busybox = "busybox";
		}
		if (!new File(zipalign).exists()) {
			zipalign = "zipalign";
		}
		if (!new File(zip).exists()) {
			zip = "zip";
		}
	}
	
	/**
	 * Sorts by rank ascending, then alphabetically: com.android.phone (0) precedes
	 * com.android.launcher (1), which precedes android (2) and com.android.systemui (3).
	 */
	private class PackageComparator implements Comparator<PackageInfo> {
		@Override
		public int compare(PackageInfo object1, PackageInfo object2) {
			int rank1 = rank(object1.packageName), rank2 = rank(object2.packageName);
			if (rank1 != rank2) {
				return rank1 < rank2 ? -1 : 1;
			}
			return object1.packageName.compareTo(object2.packageName);
		}
		
		private int rank(String packageName) {
			if (packageName.equals("com.android.systemui")) {
				return 3;
			} else if (packageName.equals("android")) {
				return 2;
			} else if (packageName.equals("com.android.launcher")) {
				return 1;
			}
			return 0;
		}
	}
	
	/**
	 * Runs on the worker thread; packages are rebuilt in the sorted order, one at a time, because
	 * moveFilesIntoAPK reuses fixed temporary file names.
	 */
	private void installTheme(List<HashMap<String, Object>> data) {		
		List<PackageInfo> packages = getPackagesToInstall(data);
		
		final List<PackageInfo> installedPackages = new ArrayList<PackageInfo>();
		File filesDir = mContext.getFilesDir();
		
		boolean liveWallpaper = WallpaperHelper.isRunningLiveWallpaper(mContext);
		
		// Starts true and any failed package clears it, so an empty package list reports success.
		mInstallSuccess = true;
		mPromptReboot = false;
		
		if (isRebootNeeded(packages)) {
			mPromptReboot = true;
			
			// Backup the wallpaper if we need to reboot. This will be restored
			// once installation is complete.
			WallpaperHelper.backupWallpaper(mContext);
			Log.i(TAG, "Backed up current wallpaper");
			
			// commit writes the pending-restore flag synchronously, before any APK is replaced.
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			prefs.putBoolean("ic_restore_wallpaper_setting_needed", true);
			prefs.commit();
		}
		
		// Clears folders left empty after icons were moved or deleted.
		FileUtils.deleteEmptyDirectories(Consts.TMP_DIR);
		
		// Get the install utilities
		getInstallUtils(filesDir);
		initializeInstallUtils(filesDir);
		
		for (PackageInfo packageInfo : packages) {
			String packageName = mFolderNames.get(packageInfo);
			if (packageName == null) {
				packageName = packageInfo.packageName;
			}
			// The icon directory is the same TMP_DIR/<folder> that getPackagesToInstall filled for
			// this package.
			if (moveFilesIntoAPK(packageInfo, new File(Consts.TMP_DIR, packageName).getAbsolutePath())) {
				installedPackages.add(packageInfo);
			} else {
				mInstallSuccess = false;
				Log.d(TAG, "Failed to install theme for package " + packageInfo.packageName);
			}
		}

		FileUtils.deleteEmptyDirectories(Consts.TMP_DIR);
		
		// The backed-up wallpaper is restored after a 1.5 second pause, and only when a reboot is
		// expected and no live wallpaper was running at the start.
		if (mPromptReboot && !liveWallpaper) {
			try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "Restoring wallpaper...");
            File backupWallpaper = new File(mContext.getFilesDir(), "wallpaper.jpg");
            WallpaperHelper.restoreWallpaper(mContext, backupWallpaper);
		}
		
		// Notify the listener on the handler after 50ms
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // installedPackages holds only the packages whose rebuild succeeded.
                if (mOnInstallListener != null) {
                    mOnInstallListener.onThemeInstallComplete(mInstallSuccess, mPromptReboot, installedPackages);
                }
            } 
        }, 50);
	}
	
	/**
	 * True when the list holds any of the three packages that PackageComparator ranks above zero.
	 */
	private boolean isRebootNeeded(List<PackageInfo> packageInfo) {
		for (PackageInfo packageInfo2 : packageInfo) {
			String packageName = packageInfo2.packageName; 
			if (packageName.equals("com.android.systemui")) {
				return true;
			} else if (packageName.equals("android")) {
				return true;
			} else if (packageName.equals("com.android.launcher")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Call this method after setting the onInstallListener. Failure to do so will
	 * result in the caller not being notified of the results of the installation.
	 */
	public void installTheme(String themeZIP, final List<HashMap<String, Object>> data, HashMap<PackageInfo, String> folderNames) {
	    mFolderNames = folderNames;
	    mThemeZIP = themeZIP;
		File zip = new File(mThemeZIP);
		File themeFolder = new File(Consts.TMP_DIR);
		// Any earlier extraction in TMP_DIR is removed so only this theme's files remain.
		if (themeFolder.exists()) {
			FileUtils.deleteDirectory(themeFolder);				
		}
		themeFolder.mkdirs();
		ExtractZip extractZip = new ExtractZip(mContext, zip, themeFolder);
		extractZip.setOnExtractListener(new ExtractZip.OnExtractListener() {
			@Override
			public void OnExtracted(boolean success) {
			    // A failed extraction reports failure with an empty package list right away,
			    // without showing the dialog.
			    if (!success) {
			        if (mOnInstallListener != null) {
			            mOnInstallListener.onThemeInstallComplete(false, false, new ArrayList<PackageInfo>());
			        }
			        return;
			    }
			    mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
	            .setCancelable(false)
	            .setCanceledOnTouchOutside(false)
	            .setTitle(R.string.please_wait)
	            .setTitleBarProgress(true)
	            .setIndeterminateProgress(R.string.dm_installing_theme)
	            .show();
			    new Thread() {
			        @Override
			        public void run() {
			            Looper.prepare();
			            installTheme(data);
			            // installTheme(data) has returned here, so the dialog is dismissed after
			            // the listener callback was queued with its 50 ms delay.
			            mHandler.post(finishInstall);
			        }
			    }.start();
			}
		});
		extractZip.execute();
	}

	/**
	 * Copies the APK into the files dir, then runs a root script that changes to iconDir, adds
	 * every file there into the copy with zip -o9r, and zipaligns it into zipaligned.apk. Returns
	 * false if that output is not a ZIP or cannot be copied over the original; the temporary files
	 * are deleted and /system remounted read-only either way.
	 */
	public boolean moveFilesIntoAPK(PackageInfo packageInfo, String iconDir) {
		String packagePath = packageInfo.applicationInfo.sourceDir;
		String packageName = packageInfo.packageName;
		String cd = "cd \"" + iconDir + "\" && ";
		File originalPackage = new File(packagePath);
		File newPackage = new File(mContext.getFilesDir(), originalPackage.getName());
		// zipaligned.apk and tmp.sh have fixed names, so two rebuilds must not run at once.
		File zipAligned = new File(mContext.getFilesDir(), "zipaligned.apk");
		File scriptFile = new File(mContext.getFilesDir(), "tmp.sh");
		String zipCommand = zip + " -o9r \"" + newPackage + "\" ./* ; ";

		String zalignCommand = zipalign + " -f 4 \"" + newPackage + "\" \"" + zipAligned + "\"";
		String script = cd + zipCommand + zalignCommand;

		// Create the shell script and run it.
		FileUtils.createNewFile(scriptFile, script);

		// Mount /system read/write
		Remounter.mountSystemRw();

		// Copy the package and start creating the new one.
		RootCommands.cp(originalPackage, newPackage);
		RootCommands.chmod(newPackage.getPath(), "0644");
		RootCommands.chmod(scriptFile.getAbsolutePath(), "0755");

		// Kill a process depending on which package is being replaced.
		if (packageName.equals("com.android.systemui")) {
			RootCommands.kill("com.android.vending");
		} else if (packageName.equals("android")) {
			RootCommands.kill("com.google.android.apps.maps");
		} else if (packageName.equals("com.android.launcher")) {
			RootCommands.kill("com.android.launcher");
		}

		Shell.RootShell.execute("sh " + scriptFile);

		RootCommands.chmod(zipAligned.getPath(), "0644");

		// Write zipaligned APK to the system folder
		boolean success = true;
		// The ZIP check stops a missing or unreadable zipalign output from overwriting the
		// original package.
		if (FileUtils.isZipFile(zipAligned.getAbsolutePath()) && RootCommands.cp(zipAligned, originalPackage)) {
			RootCommands.chmod(originalPackage, "0644");
		} else {
			success = false;
		}

		// Clean up and unmount system, then return the result of our
		// operations.
		newPackage.delete();
		zipAligned.delete();
		scriptFile.delete();
		Remounter.mountSystemRo();
		
		return success;
	}
	
	public void setOnInstallListener(OnInstallListener onInstallListener) {
        mOnInstallListener = onInstallListener;
    }
	
	/**
	 * success is false if any package failed, promptReboot is true when a core package was
	 * rebuilt, and installedPackages lists the packages rebuilt.
	 */
	public interface OnInstallListener {
	    public void onThemeInstallComplete(boolean success, boolean promptReboot, List<PackageInfo> installedPackages);
	}
}
