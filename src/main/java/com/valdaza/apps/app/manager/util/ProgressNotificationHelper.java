/*
 * Shows a status-bar notification with a progress bar, percentage and count for a long task, plus
 * a separate auto-cancelling notification when it finishes. Every public action is posted to one
 * static Handler shared by all instances, so calls run in the order made, on that Handler's
 * thread. startOngoingNotification must come before either updateOngoingNotification, because it
 * creates mOngoingNotification and stores the title that updates reuse. Each update rebuilds the
 * RemoteViews and re-notifies under the same id, which dismissOngoingNotification cancels.
 */
package com.valdaza.apps.app.manager.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import com.jrummyapps.appmanager.cloud.R;

import java.util.Random;

public class ProgressNotificationHelper {

	/**
	 * Static, so every helper posts to the same queue; the Handler binds to the looper of the
	 * thread that first initialises this class.
	 */
	private static final Handler mHandler = new Handler();

	private NotificationManager mNotificationManager;
	private Context mContext;

	private Notification mOngoingNotification;
	private RemoteViews mRemoteView;
	private Bitmap mOngoingBitmap;
	private String mStatusMessage;
	private int mNotificationId;
	private int mOngoingIcon;
	private int mTickerIcon;

	public ProgressNotificationHelper(Context context) {
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A random non-negative id, so several helpers running at once do not normally overwrite
		// each other's notification.
		mNotificationId = (new Random()).nextInt(Integer.MAX_VALUE);
		mOngoingIcon = R.drawable.ic_stat_rom_toolbox;
		mTickerIcon = R.drawable.ic_stat_rom_toolbox;
		mContext = context;
	}

	/**
	 * The int version shows raw counts: the bar uses max and position directly, and the label is
	 * the floored percentage. Example: position 37 of max 50 gives 74% and 37 / 50.
	 */
	private void createOngoingNotificationView(String title, String message, int max, int position) {
		final int p = (int) Math.floor(((double) position / (double) max) * 100);

		mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.app_ongoing_notification);
		if (mOngoingBitmap != null) {
			mRemoteView.setImageViewBitmap(R.id.status_icon, mOngoingBitmap);
		} else {
			mRemoteView.setImageViewResource(R.id.status_icon, mOngoingIcon);
		}
		mRemoteView.setProgressBar(R.id.status_progress, max, position, false);
		mRemoteView.setTextViewText(R.id.status_pbar_perc, p + "%");
		mRemoteView.setTextViewText(R.id.status_pbar_count, String.format("%d / %d", position,
				max));
		mRemoteView.setTextViewText(R.id.status_pbar_msg, title);
		mRemoteView.setTextViewText(R.id.status_pbar_message, message);
	}

	/**
	 * The long version handles byte counts. It clamps position to max and scales the bar to
	 * 0..100, because setProgressBar takes ints. Example: 1536 of 4096 bytes floors 37.5 to 37%,
	 * and the count is shown as formatted sizes.
	 */
	@SuppressWarnings("deprecation")
	private void createOngoingNotificationView(String title, String message, long max,
			long position) {
		if (position > max) position = max;
		final int p = (int) Math.floor(((double) position / (double) max) * 100);

		mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.app_ongoing_notification);
		if (mOngoingBitmap != null) {
			mRemoteView.setImageViewBitmap(R.id.status_icon, mOngoingBitmap);
		} else {
			mRemoteView.setImageViewResource(R.id.status_icon, mOngoingIcon);
		}
		mRemoteView.setProgressBar(R.id.status_progress, 100, p, false);
		mRemoteView.setTextViewText(R.id.status_pbar_perc, p + "%");
		// Before ECLAIR only formatFileSize is used; later releases get the shorter
		// formatShortFileSize.
		final String smax = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) ? Formatter
				.formatFileSize(mContext, max) : Formatter.formatShortFileSize(mContext, max);
		final String spos = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) ? Formatter
				.formatFileSize(mContext, position) : Formatter.formatShortFileSize(mContext,
				position);
		mRemoteView.setTextViewText(R.id.status_pbar_count, String.format("%s/%s", spos, smax));
		mRemoteView.setTextViewText(R.id.status_pbar_msg, title);
		mRemoteView.setTextViewText(R.id.status_pbar_message, message);
	}

	/**
	 * Posted like the other actions, so a dismiss queued after an update runs after it.
	 */
	public void dismissOngoingNotification() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mNotificationManager.cancel(mNotificationId);
			}
		});
	}

	/**
	 * @return the unique notification id
	 */
	public int getNotificationId() {
		return mNotificationId;
	}

	/**
	 * Changing the id after starting leaves the earlier notification in place, since later notify
	 * and cancel calls use the new id.
	 */
	public ProgressNotificationHelper setNotificationId(int id) {
		mNotificationId = id;
		return this;
	}

	public ProgressNotificationHelper setOngoingIcon(int resId) {
		mOngoingIcon = resId;
		return this;
	}

	/**
	 * When set, a bitmap takes precedence over the resource icon in the ongoing layout.
	 */
	public ProgressNotificationHelper setOngoingIcon(Bitmap bitmap) {
		mOngoingBitmap = bitmap;
		return this;
	}

	public ProgressNotificationHelper setTickerIcon(int resId) {
		mTickerIcon = resId;
		return this;
	}

	/**
	 * Uses a fresh random id, not mNotificationId, so it is not posted under the ongoing
	 * notification's id. bigText becomes the body and message only the ticker.
	 */
	public void showFinishedNotification(final String title, final String message,
			final String bigText) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final int id = (new Random()).nextInt(Integer.MAX_VALUE);
				final Intent dummyIntent = new Intent();
				final PendingIntent pi = PendingIntent.getActivity(mContext, 0, dummyIntent,
						PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_NO_HISTORY);

				NotificationCompat.Builder notification = new NotificationCompat.Builder(mContext);
				notification.setSmallIcon(R.drawable.ic_stat_rom_toolbox);
				notification.setWhen(System.currentTimeMillis());
				notification.setTicker(message);
				notification.setAutoCancel(true);
				notification.setContentTitle(title);
				notification.setContentText(bigText);
				notification.setContentIntent(pi);
				mNotificationManager.notify(id, notification.build());
			}
		});
	}

	/**
	 * FLAG_NO_CLEAR stops the user clearing the notification, and FLAG_ONLY_ALERT_ONCE stops later
	 * notify calls with the same id from alerting again. mTickerIcon is the status-bar icon, while
	 * the layout shows the ongoing icon.
	 */
	public void startOngoingNotification(final String title, final String message, final int max,
			final int position) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mStatusMessage = title;
				createOngoingNotificationView(mStatusMessage, message, max, position);
				mOngoingNotification = new Notification(mTickerIcon, mStatusMessage,
						System.currentTimeMillis());
				mOngoingNotification.flags |= Notification.FLAG_NO_CLEAR;
				mOngoingNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				mOngoingNotification.contentView = mRemoteView;
				mOngoingNotification.contentIntent = PendingIntent.getActivity(mContext, 0,
						new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				mNotificationManager.notify(mNotificationId, mOngoingNotification);
			}
		});
	}

	/**
	 * Keeps the title saved by startOngoingNotification and swaps in a rebuilt view;
	 * mOngoingNotification must already exist from that call.
	 */
	public void updateOngoingNotification(final String message, final int max, final int position) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				createOngoingNotificationView(mStatusMessage, message, max, position);
				mOngoingNotification.contentView = mRemoteView;
				mNotificationManager.notify(mNotificationId, mOngoingNotification);
			}
		});
	}

	/**
	 * Byte-count variant; it uses the long overload of the view builder, which clamps position and
	 * formats sizes.
	 */
	public void updateOngoingNotification(final String message, final long max, final long position) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				createOngoingNotificationView(mStatusMessage, message, max, position);
				mOngoingNotification.contentView = mRemoteView;
				mNotificationManager.notify(mNotificationId, mOngoingNotification);
			}
		});
	}
}
