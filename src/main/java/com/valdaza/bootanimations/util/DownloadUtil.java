/*
 * Downloads one URL to a local path on a background thread while showing a non-cancelable progress
 * dialog with a Cancel button. The Downloader posts STATUS_UPDATE messages to mHandler, which
 * advances the bar, deletes the partial file on error or abort, closes the dialog and passes the
 * outcome to the optional DownloadListener. download must be called before cancelDownload or
 * getDownloader have anything to act on.
 */
package com.valdaza.bootanimations.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.download.util.Downloader;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.bootanimations.R;

import java.io.File;

public class DownloadUtil {
	public interface DownloadListener {
		public void OnAborted();

		public void OnCancelled();

		public void OnDownloadError(String msg);

		public void OnFinished(String file);
	}

	private static final int DISMISS_PROGRESS = 0;

	private Context mContext;
	private int mThemeId;
	private String mDlPath;
	private EasyDialog mPbarDialog;
	private Downloader mDownloader;
	private DownloadListener mDownloadListener;
	/**
	 * Created on the thread that constructs DownloadUtil, so the dialog updates and listener
	 * callbacks run there, not on the download thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_PROGRESS:
				if (mPbarDialog != null)
					mPbarDialog.dismiss();
				break;
			case Downloader.STATUS_UPDATE:
				// arg2 carries the kind of status update.
				switch (msg.arg2) {
				case Downloader.ERROR_OCCURRED:
					// Delete file
					new File(mDlPath).delete();

					// Dismissal is posted as a separate message, so the listener call below runs
					// before the dialog closes.
					mHandler.sendEmptyMessage(DISMISS_PROGRESS);

					if (mDownloadListener != null)
						mDownloadListener.OnDownloadError(mDownloader
								.getErrorMsg());
					break;
				case Downloader.PROGRESS_CHANGED:
					// The bar was given a maximum of 100 in download; each progress message
					// advances it once.
					if (mPbarDialog != null)
						mPbarDialog.incrementProgress();
					break;
				case Downloader.DOWNLOAD_FINISHED:
					mHandler.sendEmptyMessage(DISMISS_PROGRESS);

					if (mDownloadListener != null)
						mDownloadListener.OnFinished(mDlPath);
					break;
				case Downloader.DOWNLOAD_ABORTED:
					// Delete file
					new File(mDlPath).delete();

					mHandler.sendEmptyMessage(DISMISS_PROGRESS);

					if (mDownloadListener != null)
						mDownloadListener.OnCancelled();
					break;
				}
				break;
			}
		}
	};

	public DownloadUtil(Context context) {
		// Takes the dialog theme from MainUtil.getDialogTheme.
		this(context, MainUtil.getDialogTheme());
	}

	public DownloadUtil(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
	}

	public void cancelDownload() {
		if (mDownloader != null)
			mDownloader.stopDownload();
	}

	public void download(String title, String url, String path) {
		// The dialog label is the last path segment, so /sdcard/a/boot.zip gives boot.zip; a path
		// with no slash is used whole, because lastIndexOf returns -1.
		String name = path.substring(path.lastIndexOf("/") + 1);
		// Each call replaces the path and the downloader, so later deletions and callbacks refer
		// to the newest download.
		mDlPath = path;
		mDownloader = new Downloader(url, path);
		mDownloader.setHandler(mHandler);

		mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
				.setCanceledOnTouchOutside(false).setCancelable(false)
				.setIcon(R.drawable.download).setTitle(R.string.please_wait)
				.setIndeterminateProgress(mContext.getString(R.string.dm_downloading, title))
				.setHorizontalProgress(100, 0, name)
				.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel goes through the Downloader instead of closing the dialog
						// directly.
						mDownloader.stopDownload();
					}
				}).show();

		// The Downloader runs as a Runnable on a new thread for each call.
		new Thread(mDownloader).start();
	}

	public Downloader getDownloader() {
		return mDownloader;
	}

	public void setDownloadListener(DownloadListener dl) {
		mDownloadListener = dl;
	}
}
