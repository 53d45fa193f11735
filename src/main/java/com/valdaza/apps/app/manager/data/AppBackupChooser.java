/*
 * Offers a dialog of backup destinations for one app, the SD card and three cloud services, with
 * an include-data checkbox that starts checked. Picking a destination reads the checkbox,
 * dismisses the dialog and starts either an AppBackup to the SD card or a CloudAppUploader for the
 * chosen service.
 */
package com.valdaza.apps.app.manager.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.valdaza.apps.app.manager.actions.AppBackup;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.CloudAppUploader;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;
import com.jrummyapps.appmanager.details.R;

import java.util.ArrayList;
import java.util.List;

public class AppBackupChooser {

	private Context mContext;

	public AppBackupChooser(Context context) {
		mContext = context;
	}

	public void choose(final AppInfo appInfo) {
		// Backup destination icons
		final int[] sIcons = { R.drawable.fb_sdcard, R.drawable.box, R.drawable.dropbox, R.drawable.gdrive };
		// Backup destination names
		final int[] sNames = { R.string.tv_storage_label_sd, R.string.box, R.string.dropbox, R.string.google_drive };

		// sIcons and sNames are parallel arrays, so index i in each describes the same destination
		// and list position.
		List<EasyDialog.ListItem> listItems = new ArrayList<EasyDialog.ListItem>();
		Resources res = mContext.getResources();
		PackageManager pm = mContext.getPackageManager();

		// Populate the list
		for (int i = 0; i < sNames.length; i++) {
			listItems.add(new EasyDialog.ListItem(res.getDrawable(sIcons[i]), mContext.getString(sNames[i])));
		}

		new EasyDialog.Builder(mContext).setIcon(appInfo.getAppIcon(res, pm)).setTitle(R.string.btn_backup_to)
				.setCheckBox(R.string.cb_include_data, true, null)
				.setItems(listItems, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The checkbox is read while the dialog is still showing, before it is
						// dismissed.
						boolean includeData = ((EasyDialog) dialog).getCheckBox().isChecked();
						dialog.dismiss();

						// if SD card backup
						if (sNames[which] == R.string.tv_storage_label_sd) {
							AppBackup backup = new AppBackup(mContext);
							backup.setBackupData(includeData);
							backup.backup(appInfo);

							// if Cloud backup
						} else {
							// The service is picked by comparing the chosen name's resource id, so
							// reordering both arrays together keeps each choice mapped; an id
							// matching no service starts nothing.
							CloudApp.CloudService service = null;

							if (sNames[which] == R.string.box) {
								service = CloudApp.CloudService.Box;
							} else if (sNames[which] == R.string.dropbox) {
								service = CloudApp.CloudService.Dropbox;
							} else if (sNames[which] == R.string.google_drive) {
								service = CloudApp.CloudService.GoogleDrive;
							}

							if (service != null) {
								CloudAppUploader uploader = new CloudAppUploader(mContext);
								uploader.setBackupData(includeData);
								uploader.upload(service, appInfo);
							}
						}
					}

				}).setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).show();
	}
}
