/*
 * Describes one download, with its source URL, target path, optional MD5 sum, expected length and
 * progress flags. It is a Parcelable, so it can be passed between Android components. Equality
 * covers URL, path, MD5 sum and length. The parcel format is a fixed field order shared by
 * writeToParcel and CREATOR.
 */
package com.valdaza.download.util;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {

	public String url;
	public String downloadPath;
	public String md5Sum;
	/**
	 * -1 is the default before a length is set; the shorter constructors pass it too.
	 */
	public long fileLength = -1;
	public boolean stopDownload;
	public int numberOfTimesTried = 0;
	public long downloadedAmount = 0;
	public boolean isDownloading;

	public DownloadInfo() {
	}

	public DownloadInfo(String url, String downloadPath) {
		this(url, downloadPath, null, -1, false, 0, 0, false);
	}

	public DownloadInfo(String url, String downloadPath, String md5Sum) {
		this(url, downloadPath, md5Sum, -1, false, 0, 0, false);
	}

	public DownloadInfo(String url, String downloadPath, String md5Sum,
			long fileLength, boolean stopDownload, int numberOfTimesTried,
			long downloadedAmount, boolean isDownloading) {
		this.url = url;
		this.downloadPath = downloadPath;
		this.md5Sum = md5Sum;
		this.fileLength = fileLength;
		this.stopDownload = stopDownload;
		this.numberOfTimesTried = numberOfTimesTried;
		this.downloadedAmount = downloadedAmount;
		this.isDownloading = isDownloading;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DownloadInfo)) {
			return false;
		}
		DownloadInfo toCheck = (DownloadInfo) o;
		// A field counts as equal when both references are the same, including both null, or when
		// equals agrees; md5Sum is compared by value only when it is non-null.
		return ((url == toCheck.url || url.equals(toCheck.url))
				&& (downloadPath == toCheck.downloadPath || downloadPath
				.equals(toCheck.downloadPath))
				&& (md5Sum == toCheck.md5Sum || (md5Sum != null && md5Sum.equals(toCheck.md5Sum))) && fileLength == toCheck.fileLength);
	}

	@Override
	public int hashCode() {
		// Uses fewer fields than equals by leaving out fileLength, which still keeps equal objects
		// on equal hashes.
		int hash = 17;
		hash = 31 * hash + url.hashCode();
		hash = 31 * hash + downloadPath.hashCode();
		hash = 31 * hash + (md5Sum == null ? 0 : md5Sum.hashCode());
		return hash;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in the exact order createFromParcel reads them, with booleans stored
		// as 1 or 0; adding a field means changing both sides together.
		out.writeString(url);
		out.writeString(downloadPath);
		out.writeString(md5Sum);
		out.writeLong(fileLength);
		out.writeInt(stopDownload ? 1 : 0);
		out.writeInt(numberOfTimesTried);
		out.writeLong(downloadedAmount);
		out.writeInt(isDownloading ? 1 : 0);
	}

	public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {

		@Override
		public DownloadInfo createFromParcel(Parcel in) {
			String url = in.readString();
			String downloadPath = in.readString();
			String md5Sum = in.readString();
			long fileLength = in.readLong();
			boolean stopDownload = in.readInt() == 1;
			int numberOfTimesTried = in.readInt();
			long downloadedAmount = in.readLong();
			boolean isDownloading = in.readInt() == 1;
			return new DownloadInfo(url, downloadPath, md5Sum, fileLength,
					stopDownload, numberOfTimesTried, downloadedAmount,
					isDownloading);
		}

		@Override
		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};
}
