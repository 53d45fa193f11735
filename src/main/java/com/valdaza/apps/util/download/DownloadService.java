/*
 * Runs downloads described by incoming start intents and keeps going after the calling screen
 * closes. Each start command goes through handleCommand, which reads the extras, builds one
 * Downloader for the requested files, configures it and calls download(). The service registers a
 * receiver for the cancelled, error and finished broadcasts. On each one it schedules a check, one
 * second later, that stops the service only when Downloader.getDownloaders() is empty. Binding is
 * not supported, so the service is controlled only through start intents.
 */
package com.valdaza.apps.util.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

/**
 * A background service that manages downloads of files from a web server.
 *
 * This service handles all downloads regardless of context. In other words, the
 * downloads will happen even after the application calling this class has been
 * closed. The Service will automatically stop itself once all downloads have
 * finished.
 */

public class DownloadService extends Service {

	public static final String EXTRA_CONNECTION_TIMEOUT = "com.valdaza.apps.CONNECTION_TIMEOUT";
	public static final String EXTRA_MAX_RETRIES = "com.valdaza.apps.MAX_RETRIES";
	public static final String EXTRA_FINISH_DOWNLOAD_INTENT = "com.valdaza.apps.FINISH_DOWNLOAD_INTENT";
	public static final String EXTRA_CANCEL_DOWNLOAD_INTENT = "com.valdaza.apps.CANCEL_DOWNLOAD_INTENT";
	public static final String EXTRA_DOWNLOAD_LIST = "com.valdaza.apps.EXTRA_DOWNLOAD_LIST";
	public static final String EXTRA_DOWNLOAD_INFO = "com.valdaza.apps.DOWNLOAD_INFO";
	public static final String EXTRA_STORE_IN_DATABASE = "com.valdaza.apps.STORE_IN_DATABASE";
	public static final String EXTRA_SEND_BROADCASTS = "com.valdaza.apps.SEND_BROADCASTS";
	public static final String EXTRA_SHOW_NOTIFICATION_PROGRESS = "com.valdaza.apps.SHOW_NOTIFICATION_PROGRESS";
	
	private static final String TAG = DownloadService.class.getName();
	
	/**
	 * Static, so every instance posts to and removes from the same handler, which onDestroy clears
	 * of this service's pending check.
	 */
	private static final Handler sHandler = new Handler();
	
	/**
	 * Shared by the receiver and the error path. Posting the same Runnable object lets onDestroy
	 * cancel every pending copy with a single removeCallbacks call.
	 */
	private Runnable mCheckStopSelf = new Runnable() {
		public void run() {
			if (Downloader.getDownloaders().isEmpty()) {
				DownloadService.this.stopSelf();
			}
		}
	};

	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Only the cancelled, error and finished actions are added to the filter in onCreate,
			// so the started and updated branches are never reached through this registration.
			if (action.equals("com.valdaza.apps.DOWNLOAD_STARTED")) {
			} else
			if (action.equals("com.valdaza.apps.DOWNLOAD_CANCELLED")) {
				// wait a second before checking
				sHandler.postDelayed(mCheckStopSelf, 1000);
			} else
			if (action.equals("com.valdaza.apps.DOWNLOAD_ERROR")) {
				// wait a second before checking
				sHandler.postDelayed(mCheckStopSelf, 1000);
			} else
			if (action.equals("com.valdaza.apps.DOWNLOAD_UPDATED")) {
			} else
			if (action.equals("com.valdaza.apps.DOWNLOAD_FINISHED")) {
				// wait a second before checking
				sHandler.postDelayed(mCheckStopSelf, 1000);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valdaza.apps.DOWNLOAD_CANCELLED");
		filter.addAction("com.valdaza.apps.DOWNLOAD_ERROR");
		filter.addAction("com.valdaza.apps.DOWNLOAD_FINISHED");
		// Registered here and unregistered in onDestroy, so the receiver is tied to the service's
		// lifetime.
		registerReceiver(mDownloadReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		// Removing the pending check first keeps stopSelf from running against a service that is
		// already being destroyed.
		sHandler.removeCallbacks(mCheckStopSelf);
		unregisterReceiver(mDownloadReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int flags) {
		handleCommand(intent);
	}
	
	@SuppressWarnings("unchecked")
	private void handleCommand(final Intent intent) {
		try {
			final Bundle extras = intent.getExtras();
			final ArrayList<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
			final Intent cancelIntent = (Intent) extras.getParcelable(EXTRA_CANCEL_DOWNLOAD_INTENT);
			final Intent finishIntent = (Intent) extras.getParcelable(EXTRA_FINISH_DOWNLOAD_INTENT);
			// The value -1 means "not supplied". In that case the setters below are skipped and
			// the Downloader keeps its own defaults.
			final int connectionTimeout = extras.getInt(EXTRA_CONNECTION_TIMEOUT, -1);
			final int maxRetries = extras.getInt(EXTRA_MAX_RETRIES, -1);
			// Broadcasts, notifications and database storage are all on unless the caller passes
			// false.
			boolean sendBroadcasts = extras.getBoolean(EXTRA_SEND_BROADCASTS, true);
			boolean showNotificationProgress = extras.getBoolean(EXTRA_SHOW_NOTIFICATION_PROGRESS, true);
			boolean storeInDatabase = extras.getBoolean(EXTRA_STORE_IN_DATABASE, true);
			
			// A single DOWNLOAD_INFO wins over DOWNLOAD_LIST when both are present. If neither is
			// present, the Downloader gets an empty list.
			if (extras.containsKey(EXTRA_DOWNLOAD_INFO)) {
				downloads.add((DownloadInfo) extras.getParcelable(EXTRA_DOWNLOAD_INFO));
			} else
			if (extras.containsKey(EXTRA_DOWNLOAD_LIST)) {
				downloads.addAll(extras.getParcelableArrayList(EXTRA_DOWNLOAD_LIST));
			}
			
			Downloader downloader = new Downloader(downloads);
			
			if (showNotificationProgress) {
				downloader.showStatusbarNotifications(this, finishIntent, cancelIntent);
			}
			
			if (connectionTimeout != -1) {
				downloader.setConnectionTimeout(connectionTimeout);
			}
			
			if (maxRetries != -1) {
				downloader.setMaxRetries(maxRetries);
			}
			
			if (sendBroadcasts) {
				downloader.sendBroadcastsWith(this);
			}
			
			if (storeInDatabase){
				downloader.storeDownloadsInDatabase(this);
			}
			
			// All configuration must be applied before this call starts the transfer.
			downloader.download();
		} catch (Exception e) {
			Log.e(TAG, "Failed starting the download!", e);
			// Even when startup fails, the service schedules the stop check so it does not stay
			// alive with nothing to do.
			sHandler.postDelayed(mCheckStopSelf, 1000);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// Asks the system to recreate the service after it is killed. The recreated service
		// receives a null intent, which handleCommand routes to its catch.
		return START_STICKY;
	}
}
