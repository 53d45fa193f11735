/*
 * Builds one text of "name: Play link" lines, one line per app, and opens a share chooser with it.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.content.Intent;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.jrummyapps.appmanager.R;

/**
 * Shares the Google Play links of apps as text.
 */
public class AppShare {

	private Context mContext;

	public AppShare(Context context) {
		mContext = context;
	}

	public void share(AppInfo... apps) {
		StringBuilder text = new StringBuilder();
		for (AppInfo app : apps) {
			// Each line ends in a newline and trim drops the last one; an empty apps array shares
			// an empty text.
			text.append(app.getAppName(mContext.getPackageManager()) + ": "
					+ "https://play.google.com/store/apps/details?id=" + app.packageName + "\n");
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
		mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share)));
	}

}
