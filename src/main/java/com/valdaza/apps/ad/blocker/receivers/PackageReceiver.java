package com.valdaza.apps.ad.blocker.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.types.ScannedApp;
import com.valdaza.apps.ad.blocker.util.AdScanner;
import com.jrummyapps.adblocker.R;

/**
 * Live ad detection: enabled by the ad detector's switch, it scans each newly installed package
 * for ad components and posts a notification naming the ad providers it found.
 */
public class PackageReceiver extends BroadcastReceiver {

	private static final String TAG = "PackageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getData().getSchemeSpecificPart();
		ScannedApp app;
		try {
			app = new AdScanner(context).scanPackage(context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
							| PackageManager.GET_DISABLED_COMPONENTS));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed scanning " + packageName, e);
			return;
		}
		if (app.getAdProviders().isEmpty()) {
			return;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, AdBlockerActivity.class), PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The package's hash code as id keeps one notification per app.
		nm.notify(packageName.hashCode(), new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_adblocker)
				.setContentTitle(app.getAppName())
				.setContentText(context.getString(R.string.ads_found_in_app, app.getProvidersStr()))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build());
	}
}
