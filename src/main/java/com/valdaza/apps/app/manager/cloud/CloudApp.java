/*
 * Describes one app backup stored on a cloud service: the app's label, package and version, the
 * remote paths of its apk, data archive, icon and JSON files, and its size and time. It is
 * Parcelable, and the private constructor must read the fields in exactly the order writeToParcel
 * writes them. convertAppInfoToDropboxApp builds the entry for an installed app, and loadIcon
 * fills and caches the icon field.
 */
package com.valdaza.apps.app.manager.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.widget.ImageView;

import com.valdaza.apps.app.manager.cloud.dropbox.DropboxBackupUtil;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.jrummyapps.appmanager.cloud.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * An app backed up to a cloud service: its metadata and the remote paths of its files.
 */
public class CloudApp implements Parcelable {

	public enum CloudService {
		Box, Dropbox, GoogleDrive
	}

	public CloudService cloudService;
	public String label;
	public String packageName;
	public String versionName;
	public int versionCode;
	public boolean isSystemApp;
	public String apkPath;
	public String tarPath;
	public String iconPath;
	public String jsonPath;
	public boolean hasApkBackup;
	public boolean hasDataBackup;
	public long size;
	/**
	 * -1 means no known time, and getDateStr then returns an empty string.
	 */
	public long lastModified = -1L;
	/** The service's own entry for the backup, e.g. a Dropbox entry */
	public Object data;
	/**
	 * This is the cache for loadIcon. Neither it nor data is written to the parcel, so both are
	 * null after unparceling.
	 */
	public Drawable icon;
	/**
	 * This holds the selection state in the list's multi-select mode, and it is parceled along
	 * with the backup.
	 */
	public boolean checked;

	public CloudApp() {
	}

	private CloudApp(Parcel in) {
		String service = in.readString();
		// A null service is written as a null string and read back as null. valueOf throws on a
		// name that is not a CloudService constant.
		cloudService = service == null ? null : CloudService.valueOf(service);
		label = in.readString();
		packageName = in.readString();
		versionName = in.readString();
		versionCode = in.readInt();
		// Booleans travel as ints, 1 for true and 0 for false.
		isSystemApp = in.readInt() == 1;
		apkPath = in.readString();
		tarPath = in.readString();
		iconPath = in.readString();
		jsonPath = in.readString();
		hasApkBackup = in.readInt() == 1;
		hasDataBackup = in.readInt() == 1;
		size = in.readLong();
		lastModified = in.readLong();
		checked = in.readInt() == 1;
	}

	/**
	 * The entry an upload of the app leaves in the Dropbox backup folder.
	 */
	public static CloudApp convertAppInfoToDropboxApp(Context context, AppInfo app) {
		CloudApp cApp = new CloudApp();
		// All remote files share this prefix. For example, package com.example.app gives
		// com.example.app.apk, .tar.gz, .png and .json under the Dropbox backup folder.
		String base = DropboxBackupUtil.BACKUP_DIR + app.packageName;
		File dataBackup = app.getDataBackupFile(PreferenceManager.getDefaultSharedPreferences(context));
		cApp.label = app.getAppName(context.getPackageManager());
		cApp.packageName = app.packageName;
		cApp.versionName = app.packageInfo.versionName;
		cApp.versionCode = app.packageInfo.versionCode;
		cApp.isSystemApp = app.isSystemApp();
		cApp.apkPath = base + ".apk";
		cApp.tarPath = base + ".tar.gz";
		cApp.iconPath = base + ".png";
		cApp.jsonPath = base + ".json";
		cApp.hasApkBackup = true;
		// Whether data is included follows CloudAppHelper.UPLOAD_APPLICATION_DATA. The data
		// archive's length counts toward size only in that case.
		cApp.hasDataBackup = CloudAppHelper.UPLOAD_APPLICATION_DATA;
		cApp.size = app.getApkSize() + (cApp.hasDataBackup ? dataBackup.length() : 0);
		cApp.lastModified = System.currentTimeMillis();
		return cApp;
	}

	/**
	 * The uploaded icon, else the installed app's icon, else the default one.
	 */
	public Drawable loadIcon(Context context) {
		// For a Dropbox backup the icon is fetched again on every call and overwrites the cached
		// one. For other services, an icon already cached is returned as is. The parent folder is
		// created first so the download has a place to land.
		if (cloudService == CloudService.Dropbox && iconPath != null) {
			File iconFile = new File(context.getCacheDir(), "dropbox/" + packageName + ".png");
			iconFile.getParentFile().mkdirs();
			icon = DropboxBackupUtil.loadIcon(DropboxHelper.getInstance(context).mApi, iconFile, iconPath);
		}
		if (icon == null) {
			try {
				icon = context.getPackageManager().getApplicationIcon(packageName);
			} catch (PackageManager.NameNotFoundException e) {
				icon = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
			}
		}
		return icon;
	}

	/**
	 * Box keeps no thumbnails for these files, so this is the installed or default icon.
	 */
	public Drawable loadIconFromBox(Context context, ImageView imageView) {
		// The ImageView is not used. For a Box backup, loadIcon skips the Dropbox branch and falls
		// through to the cached, installed or default icon.
		return loadIcon(context);
	}

	public String getDateStr() {
		return lastModified == -1L ? "" : DateFormat.getDateTimeInstance().format(new Date(lastModified));
	}

	public String getSizeStr(Context context) {
		return Formatter.formatFileSize(context, size);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order of the private constructor. A field added to one
		// must be added to the other at the same place.
		dest.writeString(cloudService == null ? null : cloudService.name());
		dest.writeString(label);
		dest.writeString(packageName);
		dest.writeString(versionName);
		dest.writeInt(versionCode);
		dest.writeInt(isSystemApp ? 1 : 0);
		dest.writeString(apkPath);
		dest.writeString(tarPath);
		dest.writeString(iconPath);
		dest.writeString(jsonPath);
		dest.writeInt(hasApkBackup ? 1 : 0);
		dest.writeInt(hasDataBackup ? 1 : 0);
		dest.writeLong(size);
		dest.writeLong(lastModified);
		dest.writeInt(checked ? 1 : 0);
	}

	public static final Parcelable.Creator<CloudApp> CREATOR = new Parcelable.Creator<CloudApp>() {
		public CloudApp createFromParcel(Parcel in) {
			return new CloudApp(in);
		}

		public CloudApp[] newArray(int size) {
			return new CloudApp[size];
		}
	};

}
