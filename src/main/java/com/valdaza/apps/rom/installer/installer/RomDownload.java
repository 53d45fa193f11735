/*
 * Downloads one or more files and chooses what happens when they finish. The constructor stores
 * parallel arrays of URLs, target paths, display names and optional MD5 sums, where index i
 * describes the same file in each array. start() hands these to a Downloader together with an
 * install intent chosen from the file set.
 */
package com.valdaza.apps.rom.installer.installer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valdaza.apps.rom.installer.activities.FlashImageActivity;
import com.valdaza.apps.rom.installer.activities.RomInstallQueueActivity;
import com.valdaza.apps.util.download.Downloader;

import java.io.File;

public class RomDownload {
	private Context mContext;
	public String [] mUrls;
	public String [] mDownloadPaths;
	public String [] mDownloadNames;
	public String [] mMd5Sums;
	
	public RomDownload(Context context, String [] urls,
			String [] downloadPaths, String [] downloadNames) {
		// Passes null as the MD5 sums, so the Downloader gets no checksums for these files.
		this(context, urls, downloadPaths, downloadNames, null);
	}
	
	public RomDownload(Context context, String [] urls,
			String [] downloadPaths, String [] downloadNames, String [] md5Sums) {
		mContext = context;
		mUrls = urls;
		mDownloadPaths = downloadPaths;
		mDownloadNames = downloadNames;
		mMd5Sums = md5Sums;
	}
	
	/**
	 * A single .apk opens the package installer, and a single .img goes to FlashImageActivity.
	 * Anything else, including any multi-file set, is queued in RomInstallQueueActivity. For
	 * example, a lone path ending in boot-2.img yields the flash intent with partition "boot".
	 */
	private Intent getInstallIntent() {
		Intent intent;
		// Install .apk file if only one file was downloaded
		if (mUrls.length == 1 && mDownloadPaths[0].toLowerCase().endsWith(".apk")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(mDownloadPaths[0])), "application/vnd.android.package-archive");
		}
		// Flash .img file if only one file was downloaded
		else if(mUrls.length == 1 && mDownloadPaths[0].toLowerCase().endsWith(".img")){
			intent = new Intent(mContext, FlashImageActivity.class);
			intent.putExtra(FlashImageActivity.EXTRA_FILEPATH, mDownloadPaths[0]);
			if(mDownloadPaths[0].contains("boot-"))
				intent.putExtra(FlashImageActivity.EXTRA_PARTITION_NAME, "boot");
		}
		// Add downloaded files to install queue
		else {			
			intent = new Intent(mContext, RomInstallQueueActivity.class);
			intent.putExtra("romnames", mDownloadNames);
			intent.putExtra("rompaths", mDownloadPaths);
		}
		return intent;
	}
	
	public void start() {
		Downloader download = new Downloader(mDownloadNames, mUrls, mDownloadPaths, mMd5Sums);
		// The finish intent is built before the download starts, from the paths as they are at
		// that moment.
		download.setFinishDownloadIntent(getInstallIntent()).sendToService(mContext).download();
	}
}
