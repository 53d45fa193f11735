package com.valdaza.apps.util.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.activities.CancelDownloadActivity;
import com.valdaza.apps.util.download.activities.ManageDownloadsActivity;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.MD5Checksum;
import com.valdaza.apps.util.file.Paths;
import com.jrummyapps.ui.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class Downloader {

	/**
	 * This is called once, after the whole list has been handled, including when a cancel or
	 * unmounted storage ends the run early.
	 */
	public static interface DownloadFinishedListener {
		public void onFinished(Downloader downloader);
	}

	public static interface DownloadListener {
		public void onDownloadCancelled(DownloadInfo downloadInfo);

		public void onErrored(DownloadInfo downloadInfo, int errorCode);

		/**
		 * Called when a download is finished.
		 * 
		 * @param downloadInfo
		 *            last item downloaded
		 * @param isLastDownload
		 *            true if this was the last item to download, false
		 *            otherwise
		 */
		public void onFinished(DownloadInfo downloadInfo, boolean isLastDownload);

		/**
		 * currentDownloadNumber is 1-based. All callbacks run on sHandler's thread, not on the
		 * download thread.
		 */
		public void onStart(DownloadInfo downloadInfo, int currentDownloadNumber,
				List<DownloadInfo> downloads);

		public void onUpdate(DownloadInfo downloadInfo, int percentDownloaded);

	}

	public static class ErrorCodes {
		public static final int ERRORED_CHECKSUM_DOESNT_MATCH = 2;
		public static final int ERRORED_MALFORMED_URL = 9;
		public static final int ERRORED_NON_200_STATUS = 8;
		public static final int ERRORED_NO_SPACE_LEFT_ON_DEVICE = 4;
		public static final int ERRORED_OUTPUT_FILE_IS_FOLDER = 7;
		public static final int ERRORED_STORAGE_NOT_WRITEABLE = 5;
		public static final int ERRORED_TIMEOUT = 1;
		public static final int ERRORED_UNABLE_TO_CONNECT = 3;
		public static final int ERRORED_UNABLE_TO_WRITE = 6;
		/**
		 * NO_ERRORS is -1, which marks success in the retry loop and is never passed to onErrored.
		 */
		public static final int NO_ERRORS = -1;
	}

	public final static class Actions {
		public static final String DOWNLOAD_CANCELLED = "com.valdaza.apps.DOWNLOAD_CANCELLED";
		public static final String DOWNLOAD_ERROR = "com.valdaza.apps.DOWNLOAD_ERROR";
		public static final String DOWNLOAD_FINISHED = "com.valdaza.apps.DOWNLOAD_FINISHED";
		public static final String DOWNLOAD_STARTED = "com.valdaza.apps.DOWNLOAD_STARTED";
		public static final String DOWNLOAD_UPDATED = "com.valdaza.apps.DOWNLOAD_UPDATED";
	}

	public final static class Extras {
		public static final String DOWNLOAD_INFO = "com.valdaza.apps.DOWNLOAD_INFO";
		public static final String DOWNLOAD_LIST = "com.valdaza.apps.DOWNLOAD_LIST";
		public static final String DOWNLOAD_PROGRESS = "com.valdaza.apps.DOWNLOAD_PROGRESS";
		public static final String ERROR_CODE = "com.valdaza.apps.ERROR_CODE";
		public static final String NOTIFICATION_ID = "com.valdaza.apps.NOTIFICATION_ID";
	}

	/**
	 * Below API 11 the constructors force the old RemoteViews notification style.
	 */
	private static final boolean IS_PROGRESS_NOTIFICATIONS_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	private static final String TAG = Downloader.class.getName();

	private static final int READ_TIMEOUT = 60000; // 1 minute

	/**
	 * Each instance copies this at construction, so changing it affects only Downloaders made
	 * afterwards.
	 */
	public static int DEFAULT_CONNECTION_TIMEOUT = 10000; // 10 seconds

	/**
	 * This is copied per instance like the timeout. It counts retries, so the number of attempts
	 * is one more.
	 */
	public static int DEFAULT_MAX_RETRIES = 80;

	public static final String DOWNLOAD_EXTENSION = ".download";

	/**
	 * This registry holds the downloaders whose worker thread is running. Items are added and
	 * removed on those threads.
	 */
	private static final List<Downloader> DOWNLOADERS = new CopyOnWriteArrayList<Downloader>();

	/**
	 * Allocate a buffer of 1 MB to hold the received bytes before writting to
	 * file
	 */
	private final byte[] BUFFER = new byte[1024000];

	/* Used to post Listener updates */
	protected static final Handler sHandler = new Handler();

	/**
	 * Every downloader with this ID is stopped. Downloaders that never set up notifications all
	 * keep ID 0.
	 */
	public static void cancelDownloadByNotificationId(int notificationId) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mNotifId == notificationId) {
				downloader.stopDownload();
			}
		}
	}

	/**
	 * This returns the first registered downloader with this ID, or null when none is running.
	 */
	public static Downloader getDownloaderById(int notificationId) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mNotifId == notificationId) {
				return downloader;
			}
		}
		return null;
	}

	public static List<Downloader> getDownloaders() {
		return DOWNLOADERS;
	}

	/**
	 * Only the item each downloader is working on now is compared, not its whole list.
	 */
	public static boolean isDownloadingUrl(String url) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mDownloadInfo.url.equals(url)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDownloadingUrl(String url, String dir) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mDownloadInfo.url.equals(url) &&
					downloader.mDownloadInfo.downloadPath.equals(dir)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Instance
	 */

	private boolean mCreatedDatabaseEntry;
	private boolean mIsFinishedDownloading;
	private boolean mShowProgressDialog;
	private boolean mShowMinimizeButton;
	private boolean mShowCancelButton;
	private boolean mShowNotifications;
	private boolean mUseOldNotificationStyle;
	private boolean mStoreInDatabase;
	private boolean mSendBroadcasts;
	private boolean mSendToService;

	/*
	 * For internal class use ONLY
	 */
	private Context mContext;
	private DownloadInfo mDownloadInfo;
	private DownloadDatabase mDatabase;
	private DownloadListener mDownloadListener;
	private DownloadFinishedListener mDownloadFinishedListener;
	private Intent mCancelDownloadIntent;
	private Intent mFinishDownloadIntent;

	private NotificationCompat.Builder mNotifBuilder;
	private NotificationManager mNotifManager;
	private RemoteViews mRemoteView;
	private Notification mNotification;
	private EasyDialog mProgressDialog;

	private int mCurrentDownload = 0;
	private int mNotifId;
	private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int mMaxRetries = DEFAULT_MAX_RETRIES;
	private int mCurrentRowId;

	private List<DownloadInfo> mDownloadList = new ArrayList<DownloadInfo>();

	public Downloader(ArrayList<DownloadInfo> downloads) {
		mUseOldNotificationStyle = !IS_PROGRESS_NOTIFICATIONS_SUPPORTED;
		mDownloadList.addAll(downloads);
	}

	public Downloader(DownloadInfo... downloads) {
		this(Arrays.asList(downloads));
	}

	/**
	 * The items are copied, so later changes to the caller's list do not affect this Downloader.
	 */
	public Downloader(List<DownloadInfo> downloadList) {
		mUseOldNotificationStyle = !IS_PROGRESS_NOTIFICATIONS_SUPPORTED;
		mDownloadList.addAll(downloadList);
	}

	/**
	 * Create a Downloader that downloads a given String url.
	 * 
	 * @param url
	 *            the URL of a file to download.
	 * 
	 */
	public Downloader(String url) {
		this(new DownloadInfo(url));
	}

	/**
	 * 
	 * Creates a Downloader that downloads a given String url to the specified
	 * download path.
	 * 
	 * @param url
	 *            the URL of a file to download.
	 * @param path
	 *            the absolute path to download the file.
	 * 
	 */
	public Downloader(String url, String path) {
		this(new DownloadInfo(url, path));
	}

	/**
	 * Create a Downloader that downloads the given String urls.
	 * 
	 * @param url
	 *            the URLs of the files to download.
	 * 
	 */
	public Downloader(String[] url) {
		this(null, url, null, null);
	}

	/**
	 * Create a Downloader that downloads a given String url. If the array of
	 * String path is provided it will download them to the specified position.
	 * 
	 * @param url
	 *            the URLs of a file to download.
	 * @param paths
	 *            the absolute paths to download the files. This should be null
	 *            or an array of the same length as the number of URLs to
	 *            download.
	 * 
	 */
	public Downloader(String[] url, String paths[]) {
		this(null, url, paths, null);
	}

	/**
	 * Create a Downloader that downloads a given String url. If the array of
	 * String path is provided it will download them to the specified position.
	 * 
	 * @param url
	 *            the URLs of a file to download.
	 * @param paths
	 *            the absolute paths to download the files. This should be null
	 *            or an array of the same length as the number of URLs to
	 *            download.
	 * @param md5Sums
	 *            the array of Strings of MD5 checksums.
	 */
	public Downloader(String[] url, String paths[], String[] md5Sums) {
		this(null, url, paths, md5Sums);
	}

	/**
	 * Create a Downloader that downloads a given String url. If the array of
	 * String path is provided it will download them to the specified position.
	 * 
	 * @param names
	 *            the names of the downloads
	 * @param url
	 *            the URLs of a file to download.
	 * @param paths
	 *            the absolute paths to download the files. This should be null
	 *            or an array of the same length as the number of URLs to
	 *            download.
	 * @param md5Sums
	 *            the array of Strings of MD5 checksums.
	 */
	public Downloader(String[] names, String[] url, String paths[], String[] md5Sums) {
		mUseOldNotificationStyle = !IS_PROGRESS_NOTIFICATIONS_SUPPORTED;
		if (url == null) {
			throw new IllegalArgumentException("Array of URLs cannot be null");
		}

		for (int i = 0; i < url.length; i++) {
			// Shorter names, paths or md5Sums arrays are padded with null, and extra entries are
			// ignored. For three URLs and two paths, the third item gets the default downloads
			// directory.
			String name = names != null && i < names.length ? names[i] : null;
			String u = url[i];
			String p = paths != null && i < paths.length ? paths[i] : null;
			String m = md5Sums != null && i < md5Sums.length ? md5Sums[i] : null;
			mDownloadList.add(new DownloadInfo(name, u, p, m));
		}
	}

	/**
	 * Create a Downloader that downloads a given String name file and URL to
	 * the specified position.
	 * 
	 * @param name
	 *            the name of the file to download
	 * @param url
	 *            the URL of a file to download.
	 * @param path
	 *            the absolute path to download the file.
	 */
	public Downloader(String name, String url, String path) {
		this(new DownloadInfo(name, url, path, null));
	}

	/**
	 * 
	 * @param name
	 *            the name of the file to download
	 * @param url
	 *            the URL of a file to download.
	 * @param path
	 *            the absolute path to download the file.
	 * @param md5sum
	 *            the MD5 checksum of the file.
	 */
	public Downloader(String name, String url, String path, String md5sum) {
		this(new DownloadInfo(name, url, path, md5sum));
	}

	/**
	 * The cancel Intent is built once and keeps the notification ID and list as they are at that
	 * moment. The list is copied into an ArrayList because putParcelableArrayListExtra requires
	 * one.
	 */
	private Intent getCancelDownloadIntent() {
		if (mCancelDownloadIntent == null) {
			ArrayList<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
			downloadList.addAll(mDownloadList);
			mCancelDownloadIntent = new Intent(mContext, CancelDownloadActivity.class);
			mCancelDownloadIntent.putExtra(Extras.NOTIFICATION_ID, mNotifId);
			mCancelDownloadIntent.putParcelableArrayListExtra(Extras.DOWNLOAD_LIST, downloadList);
		}
		return mCancelDownloadIntent;
	}

	/**
	 * 
	 * @return Intent to be executed when the notication has been completed
	 *         successfully
	 */
	private Intent getFinishedDownloadIntent() {
		// This is built once. A single item opens with ACTION_VIEW and a MIME type guessed from
		// its extension. Several items, or a type no activity can open, fall back to
		// ManageDownloadsActivity when the database is used, and to an empty Intent otherwise.
		if (mFinishDownloadIntent == null) {
			if (mDownloadList.size() == 1) {
				String path = mDownloadList.get(0).downloadPath;
				File dl = new File(path);
				String extension = FileUtil.getExtension(dl.getName());
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String type = mime.getMimeTypeFromExtension(extension);
				mFinishDownloadIntent = new Intent(android.content.Intent.ACTION_VIEW);
				mFinishDownloadIntent.setDataAndType(Uri.fromFile(dl), type);
				PackageManager pm = mContext.getPackageManager();
				List<ResolveInfo> list = pm.queryIntentActivities(mFinishDownloadIntent, 0);
				// An empty resolve list means no installed activity can view this type.
				if (list.size() == 0) {
					if (mStoreInDatabase) {
						mFinishDownloadIntent = new Intent(mContext, ManageDownloadsActivity.class);
					} else {
						mFinishDownloadIntent = new Intent();
					}
				}
			} else if (mStoreInDatabase) {
				mFinishDownloadIntent = new Intent(mContext, ManageDownloadsActivity.class);
			} else {
				mFinishDownloadIntent = new Intent();
			}
		}
		return mFinishDownloadIntent;
	}

	/**
	 * <p>
	 * Cancels any pending notifications associated with this Downloader if it
	 * is set to show notifications.
	 * <p>
	 * If you do not manually manage notifications this method will be called
	 * for you when a download has been finished successfully
	 */
	public void cancelOngoingNotification() {
		if (mNotifManager != null) {
			mNotifManager.cancel(mNotifId);
		}
	}

	/**
	 * Starts the downloading thread.
	 */
	public void download() {
		// In service mode no thread is started here. The list and settings are handed to
		// DownloadService instead.
		if (mSendToService) {
			sendDownloadsToDownloadService();
			return;
		}

		if (mShowNotifications) {
			showOngoingNotification();
		}

		if (mShowProgressDialog) {
			startProgressDialog();
		}

		new Thread() {
			@Override
			public void run() {

				// A Looper is prepared on the worker thread because code on this thread may need
				// one. Listener and UI work still goes through sHandler.
				Looper.prepare();

				// The downloader joins the registry from the worker thread when the thread starts,
				// not when download() is called.
				DOWNLOADERS.add(Downloader.this);

				for (DownloadInfo d : mDownloadList) {
					// mDownloadInfo always points at the item being worked on. The static lookups,
					// stopDownload() and every posted callback read it.
					mDownloadInfo = d;
					mCreatedDatabaseEntry = false;

					// The counter is 1-based and raised before sendStart, so listeners see 1..n
					// and isLastDownload() is true on the n-th item.
					mCurrentDownload++;

					/*
					 * Post Start
					 */
					sendStart();

					// With no path given, the file goes in the internal storage downloads
					// directory and is named from the URL.
					if (mDownloadInfo.downloadPath == null) {
						File file = Paths.getInternalStorageSubDirectory(Paths.DIRECTORY_DOWNLOADS);
						file = new File(file, mDownloadInfo.getUrlFilename());
						mDownloadInfo.downloadPath = file.getAbsolutePath();
					}

					// Paths on the external storage can't be written while it isn't mounted
					if (mDownloadInfo.downloadPath.startsWith(Environment
							.getExternalStorageDirectory().getPath())) {
						// Only paths under the external storage directory need it mounted. Other
						// paths skip this check.
						if (!Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							// The counter is set to the list size so isLastDownload() is true
							// inside sendError. That removes the ongoing notification, and the
							// break then drops every remaining item.
							mCurrentDownload = mDownloadList.size(); // set current download to
																		// last so cancel all works
																		// correctly
							sendError(ErrorCodes.ERRORED_STORAGE_NOT_WRITEABLE);
							break;
						}
					}
					File finalDestinationFile = new File(mDownloadInfo.downloadPath);
					// Bytes go to "<path>.download", which is renamed to the real path only after
					// success and the checksum. For example, /sdcard/a.zip is written as
					// /sdcard/a.zip.download.
					File downloadFile = new File(mDownloadInfo.downloadPath + DOWNLOAD_EXTENSION);

					// make the path to the file if it doesn't exist
					File parentFile = downloadFile.getParentFile();

					// check whether the parent of the download file is a regular file
					if (parentFile != null && parentFile.isFile()) {
						// When the parent path is a regular file, nothing can exist under it.
						// delete() then returns false and the item fails with
						// ERRORED_UNABLE_TO_WRITE.
						if (!downloadFile.delete()) {
							// if we couldn't remove the file we were probably unable to write to
							// that directory for some reason.
							Log.d(TAG, "Failed removing previous file");
							sendError(ErrorCodes.ERRORED_UNABLE_TO_WRITE);
							continue;
						}
					}

					// mkdirs failures are not checked here. They show up later when the output
					// stream cannot be opened.
					if (parentFile != null && !parentFile.isDirectory()) {
						parentFile.mkdirs();
					}

					/*
					 * Skip the download if the existing file has the expected md5sum
					 */
					if (!TextUtils.isEmpty(mDownloadInfo.md5Sum) && finalDestinationFile.exists()) {
						// A matching checksum on an existing final file skips the network
						// entirely. Any failure while hashing is ignored and the download goes
						// ahead.
						try {
							String sum = MD5Checksum.getMD5Checksum(finalDestinationFile
									.getAbsolutePath());
							if (sum.equals(mDownloadInfo.md5Sum)) {
								sendFinished();
								continue;
							}
						} catch (final Exception ignored) {}
						// If we got here the file was found but the md5 checksum didn't match
						// continue with the download
					}

					URL url;
					// The URL is parsed before any database row is made, so malformed URLs never
					// get an entry.
					try {
						url = new URL(mDownloadInfo.url);
					} catch (MalformedURLException e) {
						Log.w(TAG, "Error with URL", e);
						sendError(ErrorCodes.ERRORED_MALFORMED_URL);
						continue;
					}

					// The attempt counter is reset for each item and checked before it is raised,
					// so up to mMaxRetries + 1 connections are tried. With the default of 80 that
					// is 81 attempts.
					mDownloadInfo.numberOfTimesTried = 0;
					/*
					 * Reset the timing info and record the download in the db if needed
					 */
					mDownloadInfo.downloadStartTime = System.currentTimeMillis();
					mDownloadInfo.downloadFinishedTime = -1;

					// mCreatedDatabaseEntry was reset for this item at the top of the loop, so the
					// state helpers touch a row only when one was made for this item.
					if (mStoreInDatabase) {
						storeDownloadInDatabase();
					}

					/*
					 * Byte offset to resume from when a partial download file exists
					 */
					long resumeOffset = 0;

					/*
					 * Set once a partial download file has been found; output is then appended
					 */
					boolean hasExistingDownloadFile = false;

					/*
					 * Error codes start
					 */
					int errorCode = ErrorCodes.NO_ERRORS;

					/*
					 * If some type of IOException error happens the file that is downloading is
					 * used to keep record of how much was downloaded before the error. Then the
					 * downloader tries to reconnect and start the download where it left off if
					 * the server supports it.
					 */
					notSuccess : while (mDownloadInfo.numberOfTimesTried <= mMaxRetries
							&& !mDownloadInfo.stopDownload) {

						/*
						 * Try the download
						 */
						if (errorCode == ErrorCodes.ERRORED_TIMEOUT
								|| errorCode == ErrorCodes.ERRORED_UNABLE_TO_CONNECT) {
							// After a timeout or connect error, the thread waits one connection
							// timeout before reconnecting. A timeout of 0 means no wait.
							try {
								// sleep the connection timeout wait for possible reconnect
								Log.d(TAG, "Sleeping to wait for possible reconnect");
								Thread.sleep(mConnectionTimeout);
							} catch (final Exception ignored) {}
						} else if (errorCode != ErrorCodes.NO_ERRORS
								&& errorCode != ErrorCodes.ERRORED_NON_200_STATUS) {
							// Only timeout and connect errors lead to a sleep and a retry, and a
							// non-200 status retries at once. Any other code, such as no space or
							// unable to write, ends the retries for this item.
							break;
						}
						// A non-200 status deletes the partial file first, so the next attempt
						// does not append to a body that cannot be resumed.
						if (errorCode == ErrorCodes.ERRORED_NON_200_STATUS) {
							// This error means there was a serious error with the request we need to reset the file
							if (downloadFile.exists()) {
								downloadFile.delete();
							}
						}

						// The attempt is counted before connecting, so failed connections also use
						// up retries.
						mDownloadInfo.numberOfTimesTried++;

						HttpURLConnection connection;
						try {
							connection = (HttpURLConnection) url.openConnection();
							connection.setConnectTimeout(mConnectionTimeout);
							connection.setReadTimeout(READ_TIMEOUT);
						} catch (final IOException e) {
							Log.e(TAG, "Connection error", e);
							// if we make it here it is a connection error retry the request after sleep
							errorCode = ErrorCodes.ERRORED_UNABLE_TO_CONNECT;
							continue;
						}

						BufferedInputStream inputStream = null;
						BufferedOutputStream outputStream = null;

						// The size of the partial file becomes the resume offset for this attempt.
						// Once a partial file has been seen, hasExistingDownloadFile stays set for
						// the rest of this item.
						if (downloadFile.exists()) {
							resumeOffset = downloadFile.length();
							hasExistingDownloadFile = true;
						}

						try {
							connection.setRequestMethod("GET");
						} catch (final ProtocolException ignored) {}
						if (hasExistingDownloadFile) {
							// This asks only for the missing tail. For example, a 5,000 byte
							// partial file sends "bytes=5000-". That is why a 206 reply is
							// accepted alongside a 200 reply.
							connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
							connection.setDoInput(true);
							connection.setDoOutput(false);
						}

						try {
							final int responseCode = connection.getResponseCode();
							// setFollowRedirects is a static HttpURLConnection setting, so it
							// applies to every connection opened later in the process. The 302
							// itself still falls into the non-200 branch, so the next attempt uses
							// the new Location URL, and mDownloadInfo.url keeps it.
							if (responseCode == 302) { // redirect
								String location = connection.getHeaderField("Location").toString();
								Log.i(TAG, "Error 302. Location: " + location);
								/*
								 * hack to handle redirect
								 */
								HttpURLConnection.setFollowRedirects(true);
								Log.i(TAG, "Error 302. Changed setFollowRedirects to true");
								try {
									// if we need to use https. location will have https://
									url = new URL(location);
									mDownloadInfo.url = location;
									Log.i(TAG, "Error 302. Changed URL to use https. New URL: " +
											mDownloadInfo.url);
								} catch (final MalformedURLException dontcare) {}
							}
							if (responseCode == 200 || responseCode == 206) {
								// This is the Content-Length of this reply. After a Range request
								// it counts the remaining bytes, not the whole file, and it is -1
								// when the server does not send one.
								mDownloadInfo.fileLength = connection.getContentLength();
								if (finalDestinationFile.exists()) {
									// A final file that already has the reported length is taken
									// as complete. The loop ends with NO_ERRORS and the transfer
									// is skipped.
									if (finalDestinationFile.length() ==
											mDownloadInfo.fileLength) {
										Log.i(TAG,
												"Destination file is the same size as the download file. Skipping download...");
										errorCode = ErrorCodes.NO_ERRORS;
										// nothing left to download
										break notSuccess;
									}
									// the files aren't the same size we need to download the file again
									// first we better delete this file to be safe
									finalDestinationFile.delete();
								}

								// check for space in the storage directory
								// if the file is bigger than the availiable space. fail.
								StatFs stat = new StatFs(downloadFile.getParent().toString());
								// The block count is cast to long before multiplying so the
								// product cannot overflow an int. For example, 2,000,000 blocks ×
								// 4,096 bytes = 8,192,000,000, well past 2,147,483,647.
								long avilSpaceInBytes = ((long) stat.getAvailableBlocks()) *
										stat.getBlockSize();
								if (avilSpaceInBytes < mDownloadInfo.fileLength) {
									// there isn't enough space for download.
									connection.disconnect();
									errorCode = ErrorCodes.ERRORED_NO_SPACE_LEFT_ON_DEVICE;
									// A lack of space ends the retries for this item instead of
									// sleeping and trying again.
									break;
								}

								try {
									inputStream = new BufferedInputStream(connection.getInputStream());
								} catch (final IOException e) {
									// if we make it here we couldn't connect. retry the request after sleep
									errorCode = ErrorCodes.ERRORED_UNABLE_TO_CONNECT;
									continue;
								}

								try {
									// The output file is opened in append mode when a partial file
									// exists, so resumed bytes follow the earlier ones.
									if (hasExistingDownloadFile) {
										outputStream = new BufferedOutputStream(new FileOutputStream(
												downloadFile, true));
									} else {
										outputStream = new BufferedOutputStream(new FileOutputStream(downloadFile));
									}
								} catch (final IOException e) {
									// we couldn't write to the output file. fail with error.
									errorCode = ErrorCodes.ERRORED_UNABLE_TO_WRITE;
									// need to close stream.
									try {
										inputStream.close();
									} catch (final IOException dontCareClosing) {}
									break;
								}

								// After a 206 reply the bytes already in the partial file count
								// towards the progress of the whole file.
								long receivedAmount = responseCode == 206 ? resumeOffset : 0;
								final long totalLength = receivedAmount + mDownloadInfo.fileLength;
								while (true) {
									try {
										// BUFFER belongs to this Downloader.
										// Each read fills at most its 1,024,000 bytes.
										int bytesRead = inputStream.read(BUFFER);
										if (bytesRead <= -1) {
											errorCode = ErrorCodes.NO_ERRORS;
											break;
										}
										// The stop flag is checked after each read and before the
										// write, so a cancel takes effect within one buffer.
										if (mDownloadInfo.stopDownload) {
											errorCode = ErrorCodes.NO_ERRORS;
											break;
										}
										try {
											outputStream.write(BUFFER, 0, bytesRead);
										} catch (final IOException e) {
											// we couldn't write to the output file. fail with error.
											errorCode = ErrorCodes.ERRORED_UNABLE_TO_WRITE;
											// need to close stream.
											try {
												inputStream.close();
											} catch (final IOException dontCareClosing) {}
											break;
										}

										// downloadedAmount is added to on every attempt for this
										// item, and this class never resets it.
										mDownloadInfo.downloadedAmount += bytesRead;
										receivedAmount += bytesRead;
										// Multiplying by 100 before dividing keeps a whole
										// percent. For example, 2,500,000 × 100 / 10,000,000 = 25.
										final int percent = mDownloadInfo.fileLength > 0 ? (int) (receivedAmount *
												100 / totalLength) : 0;
										// Progress is posted only when the whole percent changes,
										// so each item posts about 100 updates at most, not one
										// per buffer.
										if (mDownloadInfo.percentDownloaded != percent) {
											if (mDownloadInfo.stopDownload) {
												errorCode = ErrorCodes.NO_ERRORS;
												break;
											}
											mDownloadInfo.percentDownloaded = percent;
											sendUpdate();
										}
									} catch (final IOException e) {
										// if we make it here it is a timeout error. retry the request after sleep
										errorCode = ErrorCodes.ERRORED_TIMEOUT;
										try {
											outputStream.close();
										} catch (final IOException dontCare) {}
										try {
											inputStream.close();
										} catch (final IOException dontCareClosing) {}
										connection.disconnect();
										// A read failure is treated as a timeout. The retry sleeps
										// and then resumes from the length already written to the
										// partial file.
										continue notSuccess;
									}
								}

								// Both streams are closed before leaving the loop, whether it
								// ended at end of stream, on a cancel or on a write error.
								try {
									outputStream.close();
								} catch (final IOException dontCare) {}
								try {
									inputStream.close();
								} catch (final IOException dontCareClosing) {}

								// the transfer ended, stop retrying
								break;
							} else {
								Log.w(TAG, "non 200 error code=" + responseCode);
								/*
								 * Reset the file. can't resume the download.
								 */
								if (responseCode == 416) {
									// A 416 reply means the resume offset is no longer valid, so
									// the partial file is dropped and the next attempt starts from
									// byte 0.
									downloadFile.delete();
								}
								errorCode = ErrorCodes.ERRORED_NON_200_STATUS;
								continue;
							}
						} catch (final SocketTimeoutException e) {
							// if we make it here it is a timeout error. retry the request after sleep
							errorCode = ErrorCodes.ERRORED_TIMEOUT;
						} catch (final IOException e) {
							// if we make it here we couldn't connect. retry the request after sleep
							errorCode = ErrorCodes.ERRORED_UNABLE_TO_CONNECT;
						}
					}

					/*
					 * Post the result after trying the downloads
					 */
					if (mDownloadInfo.stopDownload) {
						// A cancel stops the whole queue, and the remaining items are never
						// started.
						sendCancelled();
						break;
					} else if (errorCode != ErrorCodes.NO_ERRORS) {
						// An error affects only this item; the loop goes on to the next
						// DownloadInfo.
						sendError(errorCode);
						continue;
					} else {
						// The finish time is set before the checksum and before sendFinished, so
						// the database row gets end_time.
						mDownloadInfo.downloadFinishedTime = System.currentTimeMillis();
						/*
						 * Check the MD5Sum
						 */
						if (!TextUtils.isEmpty(mDownloadInfo.md5Sum)) {
							try {
								// The partial file is checked when present. Otherwise the final
								// file is checked, which is the case where it was kept because its
								// size already matched.
								File checkedFile = downloadFile.exists() ? downloadFile
										: finalDestinationFile;
								String sum = MD5Checksum.getMD5Checksum(checkedFile
										.getAbsolutePath());
								if (!mDownloadInfo.md5Sum.equals(sum)) {
									sendError(ErrorCodes.ERRORED_CHECKSUM_DOESNT_MATCH);
									Log.i(TAG, "MD5 is " + sum + " it should be " +
											mDownloadInfo.md5Sum);
									// The temp file is removed after a mismatch so a later run
									// starts fresh instead of resuming corrupt bytes.
									downloadFile.delete();
									continue;
								}
							} catch (final Exception e) {
								Log.w(TAG, "Error computing MD5 checksum", e);
								sendError(ErrorCodes.ERRORED_CHECKSUM_DOESNT_MATCH);
								continue;
							}
						}

						/*
						 * Rename the temp download file to the final file and send
						 */
						if (downloadFile.exists()) {
							// Any old final file is removed so the renamed download takes its
							// place.
							if (finalDestinationFile.exists()) {
								finalDestinationFile.delete();
							}
							downloadFile.renameTo(finalDestinationFile);
						}
						sendFinished();
					}
				}

				// The downloader leaves the registry after the loop, including after a cancel or a
				// storage error ends the queue early.
				DOWNLOADERS.remove(Downloader.this);

				// if we have a listener, call this method
				if (mDownloadFinishedListener != null) {
					// The whole-run listener is posted once to sHandler, after every item has been
					// handled.
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							mDownloadFinishedListener.onFinished(Downloader.this);
						}
					});
				}
			}
		}.start();
	}

	public DownloadInfo getCurrentDownloadInfo() {
		return mDownloadInfo;
	}

	public int getCurrentDownloadNumber() {
		return mCurrentDownload;
	}

	/**
	 * Gets the list of DownloadInfos available for download in this Downloader.
	 * 
	 * @return an ArrayList with all DownloadInfos
	 */
	public List<DownloadInfo> getDownloadList() {
		return mDownloadList;
	}

	/**
	 * The DownloadInfo list size.
	 * 
	 * @return the number of downloads contained in the DownloadInfo list.
	 */
	public int getNumDownloads() {
		return mDownloadList.size();
	}

	public int getOngoingNotificationId() {
		return mNotifId;
	}

	/*
	 * Download status
	 */

	/**
	 * Check if the Downloader is currently downloading.
	 * 
	 * @return true if this Downloaded is currently downloading false otherwise
	 */
	public boolean isDownloading() {
		return mDownloadInfo.isDownloading;
	}

	public boolean isFinishedDownloading() {
		return mIsFinishedDownloading;
	}

	/**
	 * Check if the current download is the last download.
	 * 
	 * @return true if the current download number equals the number of
	 *         downloads, false otherwise.
	 */
	public boolean isLastDownload() {
		// The download number is 1-based, so this is true while the n-th of n items is handled. It
		// is also forced true when storage is not mounted.
		return getCurrentDownloadNumber() == getNumDownloads();
	}

	/**
	 * The database row and isDownloading are updated at once. The callbacks, the notification swap
	 * and the dialog dismissal run later on sHandler.
	 */
	private void sendCancelled() {
		// Update the download to cancelled
		setDatabaseDownloadCancelled();
		setCurrentDownloadStatus(false);
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onDownloadCancelled(mDownloadInfo);
				}
				if (mSendBroadcasts) {
					Intent cancelIntent = new Intent(Actions.DOWNLOAD_CANCELLED);
					cancelIntent.putExtra(Extras.DOWNLOAD_INFO, mDownloadInfo);
					mContext.sendBroadcast(cancelIntent);
				}

				if (mShowNotifications) {
					cancelOngoingNotification();
					showCancelledNotification();
				}

				if (mShowProgressDialog) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	private void sendDownloadsToDownloadService() {
		ArrayList<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
		downloads.addAll(mDownloadList);
		Intent i = new Intent(mContext, DownloadService.class);
		i.putExtra("com.valdaza.apps.EXTRA_DOWNLOAD_LIST", downloads);
		i.putExtra("com.valdaza.apps.CANCEL_DOWNLOAD_INTENT", mCancelDownloadIntent);
		i.putExtra("com.valdaza.apps.FINISH_DOWNLOAD_INTENT", mFinishDownloadIntent);
		i.putExtra("com.valdaza.apps.CONNECTION_TIMEOUT", mConnectionTimeout);
		i.putExtra("com.valdaza.apps.MAX_RETRIES", mMaxRetries);
		i.putExtra("com.valdaza.apps.SEND_BROADCASTS", mSendBroadcasts);
		i.putExtra("com.valdaza.apps.SHOW_NOTIFICATION_PROGRESS", mShowNotifications);
		i.putExtra("com.valdaza.apps.STORE_IN_DATABASE", mStoreInDatabase);
		mContext.startService(i);
	}

	/**
	 * The database and isDownloading state change at once on the worker thread. Listener,
	 * broadcast, notification and dialog work is posted to sHandler.
	 */
	private void sendError(int errorCode) {
		Log.d(TAG, "Error downloading " + mDownloadInfo.url + " (error #" + errorCode + ")");
		setDatabaseDownloadFailed();
		setCurrentDownloadStatus(false);
		// The posted runnable runs later, when mDownloadInfo may already point at the next item.
		// This local pins the failed item for the broadcast and the notification.
		final DownloadInfo downloadInfo = mDownloadInfo;
		sHandler.post(new Runnable() {
			@Override
			public void run() {

				if (mDownloadListener != null) {
					mDownloadListener.onErrored(downloadInfo, errorCode);
				}
				if (mSendBroadcasts) {
					Intent errorIntent = new Intent(Actions.DOWNLOAD_ERROR);
					errorIntent.putExtra(Extras.ERROR_CODE, errorCode);
					errorIntent.putExtra(Extras.DOWNLOAD_INFO, downloadInfo);
					mContext.sendBroadcast(errorIntent);
				}

				if (mShowNotifications) {
					/*
					 * Cancel the "in progress" message and show error
					 */
					if (isLastDownload()) {
						// The ongoing notification is removed only when the last item fails.
						// Earlier failures leave it up while later items run.
						cancelOngoingNotification();
					}
					showFailedNotification(downloadInfo);
				}

				if (mShowProgressDialog) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	private void sendFinished() {
		// This is computed on the worker thread before posting, so the runnable sees the value for
		// this item even if the counter moves on.
		final boolean isLast = isLastDownload();
		mIsFinishedDownloading = isLast;
		final DownloadInfo downloadInfo = mDownloadInfo;

		setDatabaseDownloadFinished();
		 setCurrentDownloadStatus(false);

		sHandler.post(new Runnable() {
			@Override
			public void run() {

				if (mDownloadListener != null) {
					mDownloadListener.onFinished(downloadInfo, isLast);
				}

				if (mSendBroadcasts) {
					Intent finishedIntent = new Intent(Actions.DOWNLOAD_FINISHED);
					finishedIntent.putExtra(Extras.DOWNLOAD_INFO, downloadInfo);
					mContext.sendBroadcast(finishedIntent);
				}

				if (mShowNotifications && isLast) {
					cancelOngoingNotification();
					showFinishedNotification();
				}

				if (mShowProgressDialog && isLast) {
					mProgressDialog.dismiss();
				}
			}
		});

	}

	/**
	 * isDownloading is set before the start callbacks are posted, so isDownloading() is true as
	 * soon as an item begins.
	 */
	private void sendStart() {
		setCurrentDownloadStatus(true);
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onStart(mDownloadInfo, mCurrentDownload, mDownloadList);
				}

				if (mSendBroadcasts) {
					Intent startIntent = new Intent(Actions.DOWNLOAD_STARTED);
					startIntent.putExtra(Extras.DOWNLOAD_INFO, mDownloadInfo);
					mContext.sendBroadcast(startIntent);
				}

				if (mShowNotifications) {
					updateOngoingNotificationOnStart();
				}

				if (mShowProgressDialog) {
					updateProgressDialogForNewDownload();
				}
			}
		});
	}

	/**
	 * The runnable reads percentDownloaded when it runs, so a late update can show a newer value
	 * than the one that triggered it.
	 */
	private void sendUpdate() {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onUpdate(mDownloadInfo, mDownloadInfo.percentDownloaded);
				}
				if (mSendBroadcasts) {
					Intent broadcastIntent = new Intent(Actions.DOWNLOAD_UPDATED);
					broadcastIntent.putExtra(Extras.DOWNLOAD_INFO, mDownloadInfo);
					broadcastIntent.putExtra(Extras.DOWNLOAD_PROGRESS, mDownloadInfo.percentDownloaded);
					mContext.sendBroadcast(broadcastIntent);
				}
				if (mShowNotifications) {
					updateOngoingNotification();
				}

				if (mShowProgressDialog) {
					updateProgressDialogProgress();
				}
			}
		});
	}

	/**
	 * Sets the isDownloading field of the current DownloadInfo, if there is
	 * one. It is set to true when the download is started and set to false if
	 * the file was downloaded, cancelled or an error occurred.
	 * 
	 * @param isDownloading
	 *            the new downloading state
	 */
	private void setCurrentDownloadStatus(boolean isDownloading) {
		if (mDownloadInfo != null) {
			mDownloadInfo.isDownloading = isDownloading;
		}
	}

	private void setDatabaseDownloadCancelled() {
		// This runs only when a row was made for the current item.
		if (mCreatedDatabaseEntry) {
			/*
			 * Update the entry to cancelled if is was created
			 */
			mDatabase.open(false);
			mDatabase.updateState(mCurrentRowId, "CANCELLED");
			mDatabase.close();
		}
	}

	private void setDatabaseDownloadFailed() {
		/*
		 * If were storing downloads in the database and we created a download
		 * entry then the download will have a row id.
		 */
		if (mStoreInDatabase && mCreatedDatabaseEntry) {
			/*
			 * Update the entry to failed
			 */
			try {
				mDatabase.open(false);
				mDatabase.updateState(mCurrentRowId, "FAILED");
				mDatabase.close();
			} catch (final Exception e) {
				try {
					mDatabase.close();
				} catch (final Exception ignored) {}
			}
		}
	}

	private void setDatabaseDownloadFinished() {
		/*
		 * If were storing downloads in the database and we created a download
		 * entry then the download will have a row id.
		 */
		if (mStoreInDatabase && mCreatedDatabaseEntry) {
			/*
			 * Update the entry to finished
			 */
			try {
				mDatabase.open(false);
				mDatabase.updateState(mCurrentRowId, "FINISHED");
				mDatabase.updateField(mCurrentRowId, "end_time",
						mDownloadInfo.downloadFinishedTime);
				mDatabase.updateField(mCurrentRowId, "length",
						mDownloadInfo.fileLength);
				mDatabase.close();
			} catch (final Exception e) {
				try {
					mDatabase.close();
				} catch (final Exception ignored) {}
			}
		}
	}

	private void showCancelledNotification() {

		PendingIntent mNullIntent = PendingIntent.getActivity(mContext, 0, new Intent(),
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(mDownloadInfo.getName())
				.setContentIntent(mNullIntent)
				.setContentText(mContext.getString(R.string.cancelled_download))
				.setContentInfo(mDownloadInfo.getWebsite());

		builder.setLights(0xFF0099CC, 300, 400);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS);

		// Notification IDs are offsets of mNotifId: ongoing is +0, cancelled +1, finished +2 and
		// failed +3. With a random ID near Integer.MAX_VALUE the sum wraps, so 2,147,483,645 + 3
		// gives -2,147,483,648.
		mNotifManager.notify(mNotifId + 1, builder.build());

	}

	private void showFailedNotification(DownloadInfo d) {

		PendingIntent mNullIntent = PendingIntent.getActivity(mContext, 0, new Intent(),
				PendingIntent.FLAG_UPDATE_CURRENT);

		// replaceFirst takes a regular expression, so the dot after "www" matches any one
		// character.
		String website = d.getWebsite().replaceFirst("www.", "");

		// Longer sites are cut to 17 characters plus "...", which gives exactly 20.
		if (website != null && website.length() > 20) {
			website = website.substring(0, 17) + "...";
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_stat_alert)
				.setContentTitle(d.getName())
				.setContentIntent(mNullIntent)
				.setContentText(mContext.getString(R.string.download_failed))
				.setContentInfo(website);

		builder.setLights(0xFF0099CC, 300, 400);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS);

		mNotifManager.notify(mNotifId + 3, builder.build());

	}

	private void showFinishedNotification() {
		PendingIntent mFinishDownloadIntent = PendingIntent.getActivity(mContext, 0,
				getFinishedDownloadIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(mDownloadList.get(0).getName())
				.setContentIntent(mFinishDownloadIntent)
				.setContentText(mContext.getString(R.string.download_finished))
				.setContentInfo(getNumDownloads() + "/" + getNumDownloads());

		builder.setLights(0xFF0099CC, 300, 400);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS);

		// The title always uses the first item's name, and the count shows n/n because this is
		// shown only after the last item.
		mNotifManager.notify(mNotifId + 2, builder.build());
	}

	private void showOngoingNotification() {
		// All notification PendingIntents here use request code 0 with FLAG_UPDATE_CURRENT. An
		// existing PendingIntent for an equal Intent gets these extras.
		PendingIntent cancelIntent = PendingIntent.getActivity(mContext, 0, getCancelDownloadIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT);

		String title = mContext.getString(R.string.download_in_progress)
				+ (getNumDownloads() > 1 ? " (1/" + getNumDownloads() + ")" : "");

		DownloadInfo downloadInfo;
		// Before the worker thread starts there is no current item, so the first item fills in the
		// notification.
		if (mDownloadInfo == null) {
			downloadInfo = mDownloadList.get(0);
		} else {
			downloadInfo = mDownloadInfo;
		}

		if (mUseOldNotificationStyle) {
			mRemoteView = new RemoteViews(mContext.getPackageName(),
					R.layout.rummy__download_notification);
			mRemoteView.setImageViewResource(R.id.notif_icon, android.R.drawable.stat_sys_download);
			mRemoteView.setProgressBar(R.id.notif_progress, 100, downloadInfo.percentDownloaded,
					false);
			mRemoteView.setTextViewText(R.id.notif_msg, downloadInfo.getName());
			mRemoteView.setTextViewText(R.id.notif_msg_right, "--");
			mRemoteView.setTextViewText(R.id.notif_time, "--");
			mRemoteView.setTextViewText(R.id.notif_small_msg, title);

			mNotification = new Notification(android.R.drawable.stat_sys_download, title,
					System.currentTimeMillis());
			// The old style cannot be swiped away because of FLAG_NO_CLEAR. It is removed through
			// cancelOngoingNotification().
			mNotification.flags = Notification.FLAG_NO_CLEAR;
			mNotification.contentView = mRemoteView;
			mNotification.contentIntent = cancelIntent;
			mNotifManager.notify(mNotifId, mNotification);
		} else {
			// The progress is indeterminate until the first update sets a real percent.
			mNotifBuilder = new NotificationCompat.Builder(mContext)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle(downloadInfo.getName())
					.setOngoing(true)
					.setContentIntent(cancelIntent)
					.setContentText(title)
					.setContentInfo(mContext.getString(R.string.please_wait))
					.setProgress(100, downloadInfo.percentDownloaded, true);

			mNotifManager.notify(mNotifId, mNotifBuilder.build());
		}
	}

	/**
	 * Inserts the current download in the downloads database, or updates its
	 * entry if the same URL and path are already stored. If anything goes
	 * wrong creating or updating the database, mCreatedDatabaseEntry is set to
	 * false.
	 */
	private void storeDownloadInDatabase() {
		// The URL and path must both match for an existing row to be reused, so downloading the
		// same file again updates one row instead of adding another.
		List<DownloadDatabase.DownloadDatabaseInfo> dInfos = DownloadDatabase.getDownloads(mDatabase, null);
		int existingId = -1;
		for (DownloadDatabase.DownloadDatabaseInfo d : dInfos) {
			if (d.url.equals(mDownloadInfo.url) && d.dlPath.equals(mDownloadInfo.downloadPath)) {
				existingId = d.rowId;
				break;
			}
		}

		try {
			mDatabase.open(false);
			if (existingId != -1) {
				mDatabase.update(existingId, mDownloadInfo.getName(), mDownloadInfo.url,
						mDownloadInfo.downloadPath,
						"DOWNLOADING", false, mDownloadInfo.fileLength,
						mDownloadInfo.downloadStartTime, mDownloadInfo.downloadFinishedTime);
				mCreatedDatabaseEntry = true;
				mCurrentRowId = existingId;
			} else {
				mDatabase.create(mDownloadInfo.getName(), mDownloadInfo.url,
						mDownloadInfo.downloadPath,
						"DOWNLOADING", false, mDownloadInfo.fileLength,
						mDownloadInfo.downloadStartTime, mDownloadInfo.downloadFinishedTime);
				mCreatedDatabaseEntry = true;
				// For a new row, the ID is taken from the last row inserted, so the database must
				// not see other inserts between create() and this call.
				mCurrentRowId = mDatabase.getLastRowId();
			}
			mDatabase.close();
		} catch (final Exception e) {
			mCreatedDatabaseEntry = false;
			try {
				mDatabase.close();
			} catch (final Exception ignored) {}
		}
	}

	private void updateOngoingNotification() {
		if (mUseOldNotificationStyle) {
			mRemoteView = new RemoteViews(mContext.getPackageName(),
					R.layout.rummy__download_notification);
			mRemoteView.setProgressBar(R.id.notif_progress, 100,
					mDownloadInfo.percentDownloaded, false);
			mRemoteView.setTextViewText(R.id.notif_time, mDownloadInfo.printDownlaodAmount());
			mRemoteView.setTextViewText(R.id.notif_msg_right, mDownloadInfo.printRemainingTime());
			mNotification.contentView = mRemoteView;
			mNotifManager.notify(mNotifId, mNotification);
		} else {
			mNotifBuilder.setProgress(100, mDownloadInfo.percentDownloaded, false);
			mNotifBuilder.setContentInfo(mDownloadInfo.printRemainingTime());

			mNotifManager.notify(mNotifId, mNotifBuilder.build());
		}
	}

	private void updateOngoingNotificationOnStart() {
		if (mUseOldNotificationStyle) {
			mRemoteView = new RemoteViews(mContext.getPackageName(),
					R.layout.rummy__download_notification);
			mRemoteView.setProgressBar(R.id.notif_progress, 100, 0, false);
			mRemoteView.setTextViewText(R.id.notif_msg, mDownloadInfo.getName());
			mRemoteView.setTextViewText(R.id.notif_time, "0%");
			mRemoteView.setTextViewText(R.id.notif_small_msg,
					mContext.getString(R.string.download_in_progress)
							+ (mDownloadList.size() > 1 ? " (" + mCurrentDownload + "/" +
									mDownloadList.size() + ")" : ""));

			mNotification.contentView = mRemoteView;
			mNotifManager.notify(mNotifId, mNotification);
		} else {
			mNotifBuilder.setProgress(100, 0, true);
			mNotifBuilder.setContentTitle(mDownloadInfo.getName());
			mNotifBuilder.setContentText(mContext.getString(R.string.download_in_progress) +
					(mDownloadList.size() > 1 ? " (" + mCurrentDownload + "/" + mDownloadList.size()
							+ ")" : ""));
			mNotifManager.notify(mNotifId, mNotifBuilder.build());
		}
	}

	private void updateProgressDialogForNewDownload() {
		mProgressDialog.getBuilder().setHorizontalProgress(100, 0, mDownloadInfo
				.printRemainingTime());
		mProgressDialog.rebuild();
		mProgressDialog.getIndeterminateProgressText().setText(
				mContext.getString(R.string.downloading_file, mDownloadInfo.getName()));
	}

	private void updateProgressDialogProgress() {
		mProgressDialog.updateProgress(100, mDownloadInfo.percentDownloaded, mDownloadInfo
				.printRemainingTime());
		mProgressDialog.getHorizontalProgress().setProgress(mDownloadInfo.percentDownloaded);
	}

	/*
	 * Settings
	 */

	public Downloader sendBroadcastsWith(Context context) {
		mSendBroadcasts = true;
		// The first Context given by any setting method is kept, and later ones are ignored.
		if (mContext == null) {
			mContext = context;
		}

		return this;
	}

	public Downloader sendToService(Context c) {
		return sendToService(c, true, true, true);
	}

	/**
	 * Instead of using a Thread to download the downloads they will be sent to
	 * DownloadService.class and downloaded there
	 */
	public Downloader sendToService(Context c, boolean showNotifications, boolean sendBroadcasts,
			boolean storeInDatabase) {
		// Only the flags and Intents set so far are put in the service Intent, so call the other
		// settings before download().
		mSendToService = true;
		if (mContext == null) {
			mContext = c;
		}
		mShowNotifications = showNotifications;
		mSendBroadcasts = sendBroadcasts;
		mStoreInDatabase = storeInDatabase;
		return this;
	}

	public Downloader setCancelDownloadIntent(Intent intent) {
		mCancelDownloadIntent = intent;
		return this;
	}

	/**
	 * Sets the connection timeout. It is also the time waited before retrying
	 * after a timeout or connection error.
	 * 
	 * @param milliseconds
	 *            the time in millisconds to wait for a connection. A timeout
	 *            of 0 is interpreted as an infinite timeout.
	 * @return the Downloader
	 */

	public Downloader setConnectionTimeout(int milliseconds) {
		// This value also sets how long the thread sleeps between retries after a timeout or
		// connect error.
		mConnectionTimeout = milliseconds;
		return this;
	}

	/**
	 * Calls the {@link DownloadFinishedListener#onFinished(Downloader)} method
	 * when the Downloader finishes. Unlike
	 * {@link DownloadListener#onFinished(DownloadInfo, boolean)} this method
	 * is called once, after all {@link DownloadInfo}'s have been processed.
	 */
	public Downloader setDownloadFinishedListener(DownloadFinishedListener listener) {
		mDownloadFinishedListener = listener;
		return this;
	}

	public Downloader setDownloadListener(DownloadListener listener) {
		// A listener can be set only once. A second call throws IllegalStateException, even with
		// the same listener.
		if (mDownloadListener != null) throw new IllegalStateException("Listener already set.");
		mDownloadListener = listener;
		return this;
	}

	public Downloader setFinishDownloadIntent(Intent intent) {
		mFinishDownloadIntent = intent;
		return this;
	}

	/**
	 * If an IOExxception error occurs this is the number retries to download
	 * the file it will try before finally giving up and notifying the listeners
	 * 
	 * @param retries
	 *            the number of times to retry downloading
	 * @return the Downloader
	 */
	public Downloader setMaxRetries(int retries) {
		// The number of attempts is retries + 1, because the loop checks the count before raising
		// it.
		mMaxRetries = retries;
		return this;
	}

	/**
	 * Call this method to revert to the old style notifications. It must be
	 * called after {@link #showStatusbarNotifications(Context)}.
	 * 
	 * @param useOld
	 *            true to use the old style notifications, false otherwise
	 * @return the Downloader
	 */
	public Downloader setUseOldNotificationStyle(boolean useOld) {
		// The style can be set only after showStatusbarNotifications, because that call turns
		// notifications on. Otherwise this throws IllegalArgumentException.
		if (!mShowNotifications) {
			throw new IllegalArgumentException("You must first call "
					+ "showStatusbarNotifications before setting the style");
		}
		mUseOldNotificationStyle = useOld;
		return this;
	}

	public Downloader showProgressDialog(Context context) {
		return showProgressDialog(context, true, true);
	}

	/**
	 * Sets this Downloader to show a progress dialog with the download status
	 * when {@link #download()} is called.
	 * 
	 * @return the Downloader
	 */

	public Downloader showProgressDialog(Context context,
			boolean showMinimizeButton,
			boolean showCancelButton) {
		mShowProgressDialog = true;
		if (mContext == null) {
			mContext = context;
		}
		mShowMinimizeButton = showMinimizeButton;
		mShowCancelButton = showCancelButton;

		return this;
	}

	/**
	 * Sets the Downloader to show the download progress in a status bar
	 * notification. Clicking the ongoing notification starts the cancel
	 * download Intent, which by default opens {@link CancelDownloadActivity}
	 * with the notification ID and the download list. A failed download shows
	 * its own notification.
	 * 
	 * @param context
	 *            a context to use.
	 */
	public Downloader showStatusbarNotifications(Context context) {
		return showStatusbarNotifications(context, null, null);
	}

	/**
	 * Sets the Downloader to show the download progress in a status bar
	 * notification.
	 * 
	 * @param context
	 *            a context to use.
	 * @param finishedDownloadIntent
	 *            an Intent to be executed when the file has been downloaded
	 *            successfully
	 */
	public Downloader showStatusbarNotifications(Context context,
			Intent finishedDownloadIntent) {
		return showStatusbarNotifications(context, finishedDownloadIntent, null);

	}

	/**
	 * Sets the Downloader to show the download progress in a status bar
	 * notification, using a random notification ID.
	 * 
	 * @param context
	 *            a context to use.
	 * @param finishedDownloadIntent
	 *            an Intent to be executed when the file has been downloaded
	 *            successfully
	 * @param cancelDownloadIntent
	 *            an Intent to handle stopping the download when the user
	 *            clicks the notification while the file is being downloaded
	 */
	public Downloader showStatusbarNotifications(Context context,
			Intent finishedDownloadIntent,
			Intent cancelDownloadIntent) {
		// nextInt(Integer.MAX_VALUE) gives an ID from 0 to 2,147,483,646.
		return showStatusbarNotifications(context, finishedDownloadIntent,
				cancelDownloadIntent,
				new Random().nextInt(Integer.MAX_VALUE));
	}

	/**
	 * Sets the Downloader to show the download progress in a status bar
	 * notification.
	 * 
	 * @param context
	 *            a context to use.
	 * @param finishedDownloadIntent
	 *            an Intent to be executed when the file has been downloaded
	 *            successfully
	 * @param cancelDownloadIntent
	 *            an Intent to handle stopping the download when the user
	 *            clicks the notification while the file is being downloaded
	 * @param notifId
	 *            the ID of the ongoing notification
	 */
	public Downloader showStatusbarNotifications(Context context,
			Intent finishedDownloadIntent,
			Intent cancelDownloadIntent, int notifId) {

		if (mContext == null) {
			mContext = context;
		}
		mShowNotifications = true;
		// Both Intents are overwritten, even with null. Call setCancelDownloadIntent or
		// setFinishDownloadIntent after this to keep custom ones.
		mCancelDownloadIntent = cancelDownloadIntent;
		mFinishDownloadIntent = finishedDownloadIntent;
		mNotifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifBuilder = new NotificationCompat.Builder(context);
		mNotifId = notifId;
		return this;
	}

	public void startProgressDialog() {

		// The dialog can be shown before the thread starts, so it falls back to the first item's
		// name.
		DownloadInfo download = mDownloadInfo == null ? mDownloadList.get(0) : mDownloadInfo;
		EasyDialog.Builder builder = new EasyDialog.Builder(mContext)
				.setCancelable(false)
				.setTitle(R.string.please_wait)
				.setIcon(R.drawable.ic_action_download)
				.setIndeterminateProgress(download.getName())
				.setIndeterminateHorizontalProgress("Connecting...");

		if (mShowCancelButton) {
			builder.setNegativeButton(R.string.db_cancel, new android.content.DialogInterface.OnClickListener() {
				public void onClick(android.content.DialogInterface dialog, int which) {
					dialog.dismiss();
					stopDownload();
				}

			});
		}

		if (mShowMinimizeButton) {
			builder.setPositiveButton(R.string.minimize, new android.content.DialogInterface.OnClickListener() {
				public void onClick(android.content.DialogInterface dialog, int which) {
					dialog.dismiss();

					// Minimize turns on notifications with a random ID only if they were not
					// already on, then shows the ongoing notification straight away.
					if (!mShowNotifications) {
						showStatusbarNotifications(mContext);
						showOngoingNotification();
					}
				}
			});
		}

		mProgressDialog = builder.create();

		// The title icon is tinted only on API 8 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mProgressDialog.getTitleIcon().setColorFilter(0xFF0099CC);
		}

		mProgressDialog.show();
	}

	public void stopDownload() {
		mDownloadInfo.stopDownload = true;
	}

	/**
	 * Stores the downloads' info in a new DownloadDatabase
	 * 
	 * @param context
	 *            the {@link Context} used to create the
	 *            {@link DownloadDatabase} object
	 * @return the Downloader
	 */
	public Downloader storeDownloadsInDatabase(Context context) {
		return storeDownloadsInDatabase(new DownloadDatabase(context));
	}

	/**
	 * Stores a downlaods info in the the passed DownloadDatabase
	 * 
	 * @param database
	 *            the database to store the downloads in
	 * @return the Downloader
	 */
	public Downloader storeDownloadsInDatabase(DownloadDatabase database) {
		mStoreInDatabase = true;
		mDatabase = database;
		return this;
	}

}
