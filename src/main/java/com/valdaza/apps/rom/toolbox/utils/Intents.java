package com.valdaza.apps.rom.toolbox.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents of the main screen's buttons for outside apps.
 */
public class Intents {

	/**
	 * Opens the installed app, else its page in the market.
	 */
	public static void openAppOrMarket(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		}
		context.startActivity(intent);
	}
}
