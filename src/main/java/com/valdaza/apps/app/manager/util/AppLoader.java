package com.valdaza.apps.app.manager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.valdaza.apps.app.manager.types.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads installed apps from the package manager, or APK files from a folder. The listener is
 * called on the main thread.
 */
public class AppLoader {

	public interface OnAppLoadListener {
		public void onStart();
		public void onStartLoading(int appsSize);
		/** progress is the percentage of apps loaded so far */
		public void onApplicationAdded(AppInfo app, int progress);
		public void onFinished(List<AppInfo> appList);
	}

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private static AppLoader sInstance;

	/** The last list of installed apps this loader made */
	public List<AppInfo> mAppList;

	private PackageManager mPackageManager;

	public AppLoader(Context context) {
		this(context.getPackageManager());
	}

	private AppLoader(PackageManager pm) {
		mPackageManager = pm;
	}

	/** The shared loader; it loads with the package manager given last */
	public static AppLoader getInstance(PackageManager pm) {
		if (sInstance == null) {
			sInstance = new AppLoader(pm);
		}
		sInstance.mPackageManager = pm;
		return sInstance;
	}

	/** The last list of installed apps the shared loader made, or null */
	public static List<AppInfo> getTheAppList() {
		return sInstance == null ? null : sInstance.mAppList;
	}

	public static AppInfo getAppArchiveInfo(PackageManager pm, File apk) throws InvalidApkException {
		return getAppArchiveInfo(pm, apk, 0);
	}

	public static AppInfo getAppArchiveInfo(PackageManager pm, File apk, int flags) throws InvalidApkException {
		String path = apk.getAbsolutePath();
		PackageInfo pi = apk.isFile() ? pm.getPackageArchiveInfo(path, flags) : null;
		if (pi == null || pi.applicationInfo == null) {
			throw new InvalidApkException(path + " is not a valid APK");
		}
		// Lets the label and icon be read from the archive.
		pi.applicationInfo.sourceDir = path;
		pi.applicationInfo.publicSourceDir = path;
		AppInfo app = new AppInfo(pi);
		app.isFromFile = true;
		return app;
	}

	public List<AppInfo> getInstalledApplications() {
		return getInstalledApplications(null, 0);
	}

	public List<AppInfo> getInstalledApplications(final OnAppLoadListener listener, int flags) {
		post(listener, new Runnable() {
			public void run() {
				listener.onStart();
			}
		});
		final List<PackageInfo> packages = mPackageManager.getInstalledPackages(flags);
		post(listener, new Runnable() {
			public void run() {
				listener.onStartLoading(packages.size());
			}
		});
		final List<AppInfo> apps = new ArrayList<AppInfo>();
		for (PackageInfo pi : packages) {
			if (pi.applicationInfo == null) {
				continue;
			}
			final AppInfo app = new AppInfo(pi);
			apps.add(app);
			final int progress = apps.size() * 100 / packages.size();
			post(listener, new Runnable() {
				public void run() {
					listener.onApplicationAdded(app, progress);
				}
			});
		}
		mAppList = apps;
		post(listener, new Runnable() {
			public void run() {
				listener.onFinished(apps);
			}
		});
		return apps;
	}

	/**
	 * Every valid APK in dir, and in its sub folders when recursive.
	 */
	public List<AppInfo> loadAppsFromPath(String dir, boolean recursive) {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return apps;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					apps.addAll(loadAppsFromPath(file.getAbsolutePath(), true));
				}
			} else if (file.getName().toLowerCase().endsWith(".apk")) {
				try {
					apps.add(getAppArchiveInfo(mPackageManager, file, PackageManager.GET_PERMISSIONS));
				} catch (InvalidApkException e) {}
			}
		}
		return apps;
	}

	private static void post(OnAppLoadListener listener, Runnable runnable) {
		if (listener != null) {
			sHandler.post(runnable);
		}
	}

}
