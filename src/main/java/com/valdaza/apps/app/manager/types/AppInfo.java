/*
 * Holds one package's paths and flags, built from a PackageInfo, and is passed between components
 * as a Parcelable. Name, icon, grayscale icon and frozen state are computed on first use and
 * cached in fields. Of these, only the frozen state goes into the parcel, so a received copy loads
 * its name and icons again. isBackup and isSystemApp read the APK path, so a backup is judged by
 * the folder it sits in instead of by installed flags.
 */
package com.valdaza.apps.app.manager.types;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;

import com.valdaza.apps.app.manager.appicon.AppIcon;
import com.valdaza.apps.app.manager.util.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One app, installed or read from an APK file. Name, icons and frozen state are cached once
 * loaded.
 */
public class AppInfo implements Parcelable {

	public String packageName;
	public String apkPath;
	public String dataDir;
	public ApplicationInfo applicationInfo;
	public PackageInfo packageInfo;
	public boolean isChecked;
	public boolean isFromFile;

	private String appName;
	private Drawable appIcon;
	private Drawable frozenIcon;
	private Boolean frozen;

	public AppInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
		applicationInfo = packageInfo.applicationInfo;
		packageName = packageInfo.packageName;
		apkPath = applicationInfo.sourceDir;
		// If applicationInfo has no data dir, the default path is built from the package name,
		// e.g. "/data/data/" followed by the name.
		dataDir = applicationInfo.dataDir != null ? applicationInfo.dataDir : "/data/data/" + packageName;
	}

	/**
	 * Reads in the exact order writeToParcel writes. apkPath and dataDir from the parcel replace
	 * the ones the constructor derived, so values changed after construction survive the trip.
	 */
	private AppInfo(Parcel in) {
		this((PackageInfo) in.readParcelable(PackageInfo.class.getClassLoader()));
		apkPath = in.readString();
		dataDir = in.readString();
		isChecked = in.readInt() == 1;
		isFromFile = in.readInt() == 1;
		int f = in.readInt();
		// Decodes the tri-state flag: -1 becomes null (unknown), 1 becomes true, 0 becomes false.
		frozen = f == -1 ? null : f == 1;
	}

	/**
	 * Returns only the cached icon, which is null until it has been loaded or set.
	 */
	public Drawable getAppIcon() {
		return appIcon;
	}

	public Drawable getAppIcon(Resources res, PackageManager pm) {
		if (appIcon == null) {
			appIcon = loadAppIcon(res, pm);
		}
		return appIcon;
	}

	public Drawable loadAppIcon(Resources res, PackageManager pm) {
		return AppIcon.loadAppIcon(res, pm, applicationInfo);
	}

	public void setAppIcon(Drawable icon) {
		appIcon = icon;
	}

	public Drawable getFrozenIcon() {
		return frozenIcon;
	}

	public Drawable getFrozenIcon(Resources res, PackageManager pm) {
		if (frozenIcon == null) {
			// Derived from the cached icon, loading that first if needed, and then cached itself.
			frozenIcon = AppIcon.toGrayscale(res, getAppIcon(res, pm));
		}
		return frozenIcon;
	}

	public void setFrozenIcon(Drawable icon) {
		frozenIcon = icon;
	}

	public String getAppName(PackageManager pm) {
		if (appName == null) {
			appName = loadAppName(pm);
		}
		return appName;
	}

	public String loadAppName(PackageManager pm) {
		CharSequence label = applicationInfo.loadLabel(pm);
		// Falls back to the package name when no label loads.
		return label == null ? packageName : label.toString();
	}

	public boolean isFrozen() {
		// An unknown frozen state counts as not frozen.
		return frozen != null && frozen;
	}

	public boolean isFrozen(PackageManager pm) {
		// Queries the package on every call and overwrites the cached value that isFrozen() reads.
		frozen = AppUtils.isPackageFrozen(packageInfo, pm);
		return frozen;
	}

	public void setIsFrozen(boolean isFrozen) {
		frozen = isFrozen;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
	}

	public String getShortVersionName() {
		return AppUtils.getShortDisplayVersionName(packageInfo);
	}

	public long getApkSize() {
		// File.length gives 0 when the file is missing.
		return new File(apkPath).length();
	}

	public String getAppSizeStr(Context context) {
		return Formatter.formatFileSize(context, getApkSize());
	}

	public String getLastModifiedDate(String format) {
		// The pattern uses the default locale; a missing file has lastModified 0, which formats as
		// the epoch.
		return new SimpleDateFormat(format).format(new Date(new File(apkPath).lastModified()));
	}

	/**
	 * Null when the app has neither a dalvik-cache file nor an odex.
	 */
	public String getDexPath() {
		File dex = AppUtils.getDexFile(apkPath);
		return dex == null ? null : dex.getAbsolutePath();
	}

	public long getDexSize() {
		String dexPath = getDexPath();
		// 0 when there is neither a dalvik-cache file nor an odex.
		return dexPath == null ? 0 : new File(dexPath).length();
	}

	public AppUtils.BackupType getBackupType(Context context) {
		return AppUtils.getBackupType(context, this);
	}

	public File getApkBackupFile(SharedPreferences prefs) {
		return AppUtils.getApkBackupFile(prefs, isSystemApp(), packageName);
	}

	public File getDataBackupFile(SharedPreferences prefs) {
		return AppUtils.getTarGzBackupFile(prefs, packageName);
	}

	/**
	 * A backup is an APK read from a file under a backup folder's App_Backups.
	 */
	public boolean isBackup() {
		// Requires isFromFile; an installed app is never a backup, whatever its path.
		return isFromFile && apkPath != null && apkPath.contains(AppUtils.BASE_BACKUP_DIR + File.separator);
	}

	public String getDataDir() {
		return dataDir;
	}

	/**
	 * The uid of the installed package, or "-1" when it is not installed.
	 */
	public String getUidStr(PackageManager pm) {
		try {
			// Looked up live, so the result reflects the installed package even if this object
			// came from a file.
			return String.valueOf(pm.getApplicationInfo(packageName, 0).uid);
		} catch (PackageManager.NameNotFoundException e) {
			return "-1";
		}
	}

	/**
	 * A backup is a system app when it was saved in the system apps folder.
	 */
	public boolean isSystemApp() {
		// A backup's path says which backup folder it came from; an installed app is judged by its
		// ApplicationInfo flags.
		if (isBackup()) {
			return apkPath.contains(AppUtils.SYS_APP_BACKUP_PATH + File.separator);
		}
		return AppUtils.isSystemApp(applicationInfo);
	}

	/**
	 * Forward-locked apps keep their APK under /data/app-private.
	 */
	public boolean isPrivateApp() {
		return apkPath != null && apkPath.startsWith("/data/app-private");
	}

	public boolean isInstalledToExternalStorage() {
		// A bit test on the flags the package had when this object was built.
		return (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(packageInfo, flags);
		dest.writeString(apkPath);
		dest.writeString(dataDir);
		dest.writeInt(isChecked ? 1 : 0);
		dest.writeInt(isFromFile ? 1 : 0);
		// -1 for unknown, 1 for frozen, 0 for not frozen, matching the read in the Parcel
		// constructor.
		dest.writeInt(frozen == null ? -1 : frozen ? 1 : 0);
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		public AppInfo createFromParcel(Parcel in) {
			return new AppInfo(in);
		}

		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};

}
