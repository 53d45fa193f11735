/*
 * Collects file URIs for each app's APK and, when present, its data archive, then opens a chooser
 * that sends them all in one ACTION_SEND_MULTIPLE intent.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.jrummyapps.appmanager.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends the backup files of apps: their APKs and data archives.
 */
public class SendBackup {

	private Context mContext;

	public SendBackup(Context context) {
		mContext = context;
	}

	public void send(AppInfo... backups) {
		ArrayList<Uri> files = new ArrayList<Uri>();
		for (AppInfo app : backups) {
			File data = app.getDataBackupFile(PreferenceManager.getDefaultSharedPreferences(mContext));
			// The APK is added without an exists check, so each app contributes one or two URIs;
			// three apps with one data archive give four.
			files.add(Uri.fromFile(new File(app.apkPath)));
			if (data.exists()) files.add(Uri.fromFile(data));
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("application/octet-stream");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.send)));
	}

}
