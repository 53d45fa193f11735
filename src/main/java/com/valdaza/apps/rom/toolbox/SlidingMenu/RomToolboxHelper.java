package com.valdaza.apps.rom.toolbox.SlidingMenu;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.valdaza.apps.app.manager.utils.AppManagerHelper;
import com.valdaza.liberty.toolboxprp.R;

/**
 * The sliding menu's helpers: those of the app manager (package info, like, follow, email, rate),
 * and sharing the app.
 */
public class RomToolboxHelper extends AppManagerHelper {

	/**
	 * Offers the app's market link to any app that shares text.
	 */
	public static void shareApp(Context context, View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
				+ context.getPackageName());
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.btn_share_app)));
	}
}
