/*
 * Shows a translucent yes/no dialog that asks whether to cancel the download behind a notification
 * id. Choosing yes stops that downloader and removes its ongoing notification. If the downloader
 * or its current download cannot be found, the activity shows a toast and opens
 * ManageDownloadsActivity instead.
 */
package com.valdaza.apps.util.download.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.Downloader;
import com.jrummyapps.ui.R;

/**
 * When a user opens the ongoing notification, this class displays an AlertDialog that asks the user if they want to cancel the download.
 */

public class CancelDownloadActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so it applies when the window is created.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
		try {
			// A null at any step of this chain, such as missing extras, throws a
			// NullPointerException that the catch below turns into the "no longer exists" toast.
			final Downloader downloader = Downloader.getDownloaderById(getIntent().getExtras().getInt("com.valdaza.apps.NOTIFICATION_ID"));
			final String name = downloader.getCurrentDownloadInfo().getName();
			String message = getString(R.string.ask_cancel_download, name);
			new EasyDialog.Builder(this)
				.setTitle(name)
				.setMessage(message)
				.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}})
				.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloader.stopDownload();
						downloader.cancelOngoingNotification();
						finish();
					}})
				.show();
		} catch (NullPointerException e) {
			Toast.makeText(getApplicationContext(), R.string.tst_download_no_longer_exists, Toast.LENGTH_LONG).show();
			try {
				// If ManageDownloadsActivity is not declared in the manifest, the failure is
				// ignored and the activity simply finishes.
				startActivity(new Intent(this, ManageDownloadsActivity.class));
			} catch (ActivityNotFoundException anfe) {
			}
			finish();
		}
	}
}
