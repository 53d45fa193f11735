/*
 * Holds the state of one download: the source url, the target path, an optional checksum, progress
 * counters and timing. Speed, remaining time and display strings are derived from these fields.
 * The class is Parcelable, so writeToParcel and CREATOR must write and read the fields in the same
 * order. Two instances are equal when url, path, checksum and length all match.
 */
package com.valdaza.apps.util.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.Paths;

import java.io.File;

public class DownloadInfo implements Parcelable {

	/**
	 * Computed once when the class loads; DownloadInfo(String url) appends the url's file name to
	 * this directory.
	 */
	public static String DEFAULT_DOWNLOAD_DIRECTORY = Paths.getInternalStorageSubDirectory(Paths.DIRECTORY_DOWNLOADS).getAbsolutePath();

	/**
	 * Formats the domain name from any url
	 * Format: www.example.com
	 * Example: url = http://www.google.com/files/index.html format to www.google.com
	 * 
	 * @param url
	 * @return Website or domain name for that url
	 */
	public static String getWebsite(String url) {
		url = url.replaceFirst("^https?://", "");
		int slash = url.indexOf("/");
		if (slash >= 0) {
			url = url.substring(0, slash);
		}
		if (!url.startsWith("www.")) {
			url = "www." + url;
		}
		return url;
	}

	public String name;
	public String url;
	public String downloadPath;
	public String md5Sum;

	/**
	 * -1 means the length is not known yet.
	 */
	public long fileLength = -1;
	public boolean stopDownload = false;
	public int numberOfTimesTried = 0;
	public long downloadedAmount = 0;
	public boolean isDownloading;
	public int percentDownloaded = 0;
	/**
	 * Stays -1 until the download starts; getDownloadSpeed measures elapsed milliseconds from this
	 * value.
	 */
	public long downloadStartTime = -1;
	public long downloadFinishedTime = -1;

	public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        // Reads follow the exact order of writeToParcel; reading a field out of order would shift
        // every value after it.
        public DownloadInfo createFromParcel (Parcel in) {
        	String name = in.readString();
        	String url = in.readString();
        	String downloadPath = in.readString();
        	String md5Sum = in.readString();
        	DownloadInfo info = new DownloadInfo(name, url, downloadPath, md5Sum);
        	info.fileLength = in.readLong();
        	// Booleans travel as ints, 1 for true and 0 for false.
        	info.stopDownload = in.readInt() == 1 ? true : false;
        	info.numberOfTimesTried = in.readInt();
        	info.downloadedAmount = in.readLong();
        	info.isDownloading = in.readInt() == 1 ? true : false;
        	info.percentDownloaded = in.readInt();
        	info.downloadStartTime = in.readLong();
        	
        	return info;
        }
        
        public DownloadInfo[] newArray (int size) {
            return new DownloadInfo[size];
        }
    };

	public DownloadInfo() {}

	public DownloadInfo(String url) {
		this(null,
				url,
				DEFAULT_DOWNLOAD_DIRECTORY + File.separator + url.substring(url.lastIndexOf("/") + 1),
				null);
	}

	public DownloadInfo(String url, String downloadPath) {
		this(null, url, downloadPath, null);
	}

	public DownloadInfo(String url, String downloadPath, String md5Sum) {
		this(null, url, downloadPath, md5Sum);
	}

	public DownloadInfo(String name, String url, String downloadPath, String md5Sum) {
		this.name = name;
		this.url = url;
		this.downloadPath = downloadPath;
		this.md5Sum = md5Sum;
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

		DownloadInfo info = (DownloadInfo) o;
		
		// Two nulls count as equal, and fileLength must also match.
		return (this.url == info.url || (this.url != null && this.url.equals(info.url)))
				&& (this.downloadPath == info.downloadPath || (this.downloadPath != null && this.downloadPath.equals(info.downloadPath)))
				&& (this.md5Sum == info.md5Sum || (this.md5Sum != null && this.md5Sum.equals(info.md5Sum)))
				&& this.fileLength == info.fileLength;
	}

	public File getDownloadFile() {
		return new File(downloadPath);
	}

	public float getDownloadSpeed() {
		// Gives bytes per second: 500000 bytes after 2000 ms is 250000 B/s.
		long elapsedTime = System.currentTimeMillis() - downloadStartTime;
		return (downloadedAmount * 1000.0f) / elapsedTime;
	}

	public String getFilename() {
		return downloadPath.substring(downloadPath.lastIndexOf("/") + 1);
	}

	public String getName() {
		if (name == null) {
			return getUrlFilename();
		}
		
		return name;
	}

	public long getRemainingTimeInMilliseconds() {
		// Remaining bytes divided by the speed gives seconds; for example, 1000000 bytes left at
		// 250000 B/s is 4000 ms.
		return (long) ((fileLength - downloadedAmount) / getDownloadSpeed() * 1000.0f);
	}

	public String getUrlFilename() {
		return url.substring(url.lastIndexOf("/") + 1);
	}

	public String getWebsite() {
		return getWebsite(url);
	}

	@Override
	public int hashCode() {
		int hash = 17;
		
		// url and downloadPath are dereferenced here, so both must be set before hashing; only
		// md5Sum may be null.
		hash = 31 * hash + this.url.hashCode();
		hash = 31 * hash + this.downloadPath.hashCode();
		hash = 31 * hash + (this.md5Sum == null ? 0 : this.md5Sum.hashCode());
		
		return hash;
	}
	
	public String printDownlaodAmount() {
		String downloadedAmountStr = FileUtil.formatFileSize(downloadedAmount);
		String fileLengthStr = FileUtil.formatFileSize(fileLength);

		// Each formatted size is split at whitespace into a number and a unit. With "3 MB" and "10
		// MB" the units match, so the result is "3/10 MB"; with "512 KB" and "10 MB" the units
		// differ, so the result is "0/10 MB".
		String[] downloadedSplit = downloadedAmountStr.split("\\s+");
		String[] lengthSplit = fileLengthStr.split("\\s+");
		
		try {
			return downloadedSplit[1].equals(lengthSplit[1]) ? downloadedSplit[0] + "/" + fileLengthStr : "0/" + fileLengthStr;
		} catch (Exception e) {
			// Reached when either string has no unit part, so index 1 does not exist; the bare
			// number is shown with the full total.
			return downloadedSplit[0] + "/" + fileLengthStr;
		}
	}

	public String printDownloadSpeed() {
		return FileUtil.formatFileSize((long) getDownloadSpeed()) + "/s";
	}

	public String printPercentage() {
		return percentDownloaded + "%";
	}

	public String printRemainingTime() {
		long remaining = getRemainingTimeInMilliseconds();

		// Splits the milliseconds into clock parts: 3930000 ms is 3930 s, which gives hours 1,
		// minutes 5 and seconds 30, so the result is "1 hour left" because minutes under 15 are
		// dropped.
		int seconds = (int) (remaining / 1000) % 60;
		int minutes = (int) (((remaining / 1000) / 60) % 60);
		int hours = (int) ((((remaining / 1000) / 60) / 60) % 24);

		String result = hours + " hours";
		if (hours > 1) {
			if (minutes >= 15) {
				result += ", " + minutes + " mins";
			}
			result += " left";
		} else if (hours == 1) {
			result = "1 hour";
			if (minutes >= 15) {
				result += ", " + minutes + " mins";
			}
			result += " left";
		} else if (minutes > 1) {
			result = minutes + " mins left";
		} else if (minutes == 1) {
			result = "1 min";
			if (seconds >= 30) {
				result += ", " + seconds + " secs";
			}
			result += " left";
		} else if (seconds > 1) {
			result = seconds + " secs left";
		} else {
			// Anything under 2 seconds, including zero or a negative value, reads "1 sec left".
			result = "1 sec left";
		}

		return result;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This write order is the format that CREATOR reads back.
		parcel.writeString(name);
		parcel.writeString(url);
		parcel.writeString(downloadPath);
		parcel.writeString(md5Sum);
		parcel.writeLong(fileLength);
		parcel.writeInt(stopDownload ? 1 : 0);
		parcel.writeInt(numberOfTimesTried);
		parcel.writeLong(downloadedAmount);
		parcel.writeInt(isDownloading ? 1 : 0);
		parcel.writeInt(percentDownloaded);
		parcel.writeLong(downloadStartTime);
	}

}
