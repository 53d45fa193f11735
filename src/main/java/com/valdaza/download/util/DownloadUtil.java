/*
 * Starts a Downloader on its own thread and turns its status messages into DownloadListener
 * callbacks. The Handler is built along with this object, so callbacks run on that thread's
 * looper. A failed or aborted download deletes the file at the target path. stopDownload only
 * flags the current Downloader, and the abort arrives later as a message.
 */
package com.valdaza.download.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class DownloadUtil {

	private Downloader mDownloader;
	private String mUrl;
	private String mDlPath;
	private DownloadListener mDownloadListener;
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Downloader.STATUS_UPDATE) {
				// Downloader sends its status in arg2 and its id in arg1, which is ignored here.
				switch (msg.arg2) {
				case Downloader.ERROR_OCCURRED:
					File f = new File(mDlPath);
					f.delete();
					if (mDownloadListener != null) {
						mDownloadListener.onDownloadError(mDownloader
								.getErrorMsg());
					}
					break;
				case Downloader.PROGRESS_CHANGED:
					if (mDownloadListener != null) {
						mDownloadListener.onProgressUpdate();
					}
					break;
				case Downloader.DOWNLOAD_FINISHED:
					if (mDownloadListener != null) {
						mDownloadListener.onFinished(mDlPath);
					}
					break;
				case Downloader.DOWNLOAD_ABORTED:
					File f2 = new File(mDlPath);
					f2.delete();
					if (mDownloadListener != null) {
						mDownloadListener.onCancelled();
					}
					break;
				}
			}
		}
	};

	public DownloadUtil() {
	}

	public DownloadUtil(String url, File file) {
		this(url, file.getAbsolutePath(), null);
	}

	public DownloadUtil(String url, File file, DownloadListener listener) {
		this(url, file.getAbsolutePath(), listener);
	}

	public DownloadUtil(String url, String dlPath) {
		this(url, dlPath, null);
	}

	public DownloadUtil(String url, String dlPath, DownloadListener listener) {
		mUrl = url;
		mDlPath = dlPath;
		mDownloadListener = listener;
	}

	public void download() {
		// Without a URL or path nothing happens, not even onStart.
		if (mUrl == null || mDlPath == null) {
			return;
		}
		if (mDownloadListener != null) {
			mDownloadListener.onStart();
		}
		File destDir = new File(mDlPath).getParentFile();
		if (destDir != null && !destDir.exists()) {
			destDir.mkdirs();
		}
		// Each call creates a fresh Downloader that replaces the previous one, so getDownloader
		// and stopDownload refer to the latest. The handler must be set before the thread starts
		// because Downloader posts to it from that thread.
		mDownloader = new Downloader(mUrl, mDlPath);
		mDownloader.setHandler(mHandler);
		Log.i("DownloadUtil", "downloading: " + mUrl + " to " + mDlPath);
		new Thread(mDownloader).start();
	}

	/**
	 * Replaces the stored URL and path, which the handler also reads when deleting files.
	 */
	public void download(String url, String dlPath) {
		mUrl = url;
		mDlPath = dlPath;
		download();
	}

	public Downloader getDownloader() {
		return mDownloader;
	}

	public void setDownloadListener(DownloadListener listener) {
		mDownloadListener = listener;
	}

	public void stopDownload() {
		if (mDownloader != null) {
			mDownloader.stopDownload();
		}
	}

	public interface DownloadListener {

		public void onAborted();

		public void onCancelled();

		public void onDownloadError(String message);

		public void onFinished(String path);

		public void onProgressUpdate();

		public void onStart();
	}
}
