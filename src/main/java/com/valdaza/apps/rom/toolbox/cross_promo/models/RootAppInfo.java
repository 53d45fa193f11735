/*
 * Holds one cross-promotion app's name, description, URL, icon URI and package name. Gson fills it
 * from the JSON keys named in the SerializedName annotations, and it moves between Android
 * components as a Parcelable.
 */
package com.valdaza.apps.rom.toolbox.cross_promo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * RootAppInfo is a class to represent a cross-promotional app
 *
 */

@SuppressWarnings("unused")
public class RootAppInfo implements Parcelable {

	@SerializedName("app_name")
	private String appName;

	@SerializedName("description")
	private String description;

	@SerializedName("url")
	private String url;

	@SerializedName("icon")
	private String iconUri;

	@SerializedName("pname")
	private String packageName;

	/**
	 * Reads fields in the same order writeToParcel writes them, and changing one order without the
	 * other shifts every field.
	 */
	RootAppInfo(Parcel in) {
		appName = in.readString();
		description = in.readString();
		url = in.readString();
		iconUri = in.readString();
		packageName = in.readString();
	}

	/**
	 * Android uses this to rebuild instances from a Parcel through the package-private
	 * constructor.
	 */
	public static final Creator<RootAppInfo> CREATOR = new Creator<RootAppInfo>() {
		@Override
		public RootAppInfo createFromParcel(Parcel in) {
			return new RootAppInfo(in);
		}

		@Override
		public RootAppInfo[] newArray(int size) {
			return new RootAppInfo[size];
		}
	};

	public String getAppName() {
		return appName;
	}

	public String getDescription() {
		return description;
	}

	public String getIconUri() {
		return iconUri;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns 0 because only strings are written, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(iconUri);
		dest.writeString(packageName);
	}
}
