/*
 * Starts an upload of one installed app to Google Drive, Dropbox or Box, and shows a progress
 * dialog the user cannot dismiss by tapping outside it. Each target first checks that the user is
 * signed in; if not, it shows a toast and opens CloudBackupPreferences instead of uploading. Box
 * runs through BoxAppBackup's own execute and listener. Drive and Dropbox run their backup
 * utilities on a new thread and close the dialog from the OnUploadListener. Whether app data is
 * included comes from mBackupData, which is set with setBackupData before calling upload.
 */
package com.valdaza.apps.app.manager.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.valdaza.apps.app.manager.activities.CloudBackupPreferences;
import com.valdaza.apps.app.manager.cloud.box.BoxAppBackup;
import com.valdaza.apps.app.manager.cloud.dropbox.DropboxBackupUtil;
import com.valdaza.apps.app.manager.cloud.gdrive.DriveBackupUtil;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.util.file.FileUtil;
import com.jrummyapps.appmanager.cloud.R;

import java.io.File;
import java.util.List;

public class CloudAppUploader {
	
	private Context mContext;
	/**
	 * Stays false unless setBackupData is called before an upload starts.
	 */
	private boolean mBackupData;
	
	public CloudAppUploader(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns this so calls can be chained, as in new
	 * CloudAppUploader(context).setBackupData(true).upload(service, info).
	 */
	public CloudAppUploader setBackupData(boolean b) {
		mBackupData = b;
		return this;
	}
	
	/**
	 * Any service other than the three listed is ignored, with no message to the user.
	 */
	public void upload(CloudApp.CloudService cloud, AppInfo appInfo) {
		switch (cloud) {
			case GoogleDrive: uploadToDrive(appInfo); break;
			case Dropbox: uploadToDropbox(appInfo); break;
			case Box: uploadToBox(appInfo); break;
			default: break;
		}
	}
	
	public void uploadToBox(AppInfo appInfo) {
		final BoxHelper box = new BoxHelper(mContext);
		if (!box.isLoggedIn()) {
			Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
			mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
			return;
		}
		// The uploader is built before the dialog so that the Cancel button's listener can capture
		// it.
		final BoxAppBackup uploader = new BoxAppBackup(box, appInfo).setBackupData(mBackupData);
		String label = appInfo.getAppName(mContext.getPackageManager());
		final EasyDialog dialog = new EasyDialog.Builder(mContext)
				.setTitle(R.string.box)
				.setIcon(R.drawable.box)
				.setCancelable(false)
				.setIndeterminateProgress(mContext.getString(R.string.prg_uploading_app, label))
				.setIndeterminateHorizontalProgress("")
				.setPositiveButton(R.string.db_minimize, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploader.cancel();
						dialog.dismiss();
					}
				})
				.show();
		
		uploader.setOnUploadBackupListener(new BoxAppBackup.OnUploadBackupListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onStartUploading(List<File> files) {
				// The horizontal bar's maximum becomes the first file's length in bytes, cast to
				// int, and its label becomes that file's name.
				File f = files.get(0);
				int max = (int) f.length();
				dialog.getBuilder().setHorizontalProgress(max, 0, f.getName());
				dialog.rebuild();
			}
			
			@Override
			public void onStartUploadFile(File file) {
				// Shows the current file's extension, in upper case, as the text under the bar.
				dialog.getHorizontalProgressMessageText().setText(FileUtil.getExtension(file.getAbsolutePath()).toUpperCase());
			}
			
			@Override
			public void onProgress(File file, long progress) {
				dialog.updateProgressAsFileSize((int) file.length(), (int) progress);
			}
			
			@Override
			public void onFinished() {
				dialog.dismiss();
			}
			
			@Override
			public void onFailed(String error) {
				dialog.dismiss();
			}
			
			@Override
			public void onCleanUp() {
				dialog.getBuilder().setIndeterminateHorizontalProgress(mContext.getString(R.string.please_wait));
				dialog.rebuild();
			}
			
			@Override
			public void onCancelled() {
				dialog.dismiss();
				Toast.makeText(mContext, R.string.tst_cancelled_upload, Toast.LENGTH_LONG).show();
			}
		}).execute();
	}

	public void uploadToDrive(final AppInfo appInfo) {		
		DriveHelper drive = new DriveHelper(mContext).init(false);
		if (drive.isLoggedIn() && drive != null) {
			final DriveBackupUtil util = new DriveBackupUtil(mContext, drive);

			String label = appInfo.getAppName(mContext.getPackageManager());

			// Unlike the Box and Dropbox dialogs, this one offers only the minimize button, so a
			// Drive upload cannot be cancelled from it.
			final EasyDialog dialog = new EasyDialog.Builder(mContext)
					.setTitle(R.string.please_wait)
					.setIcon(R.drawable.gdrive)
					.setCancelable(false)
					.setPositiveButton(R.string.db_minimize, EasyDialog.DIALOG_DISMISS_LISTENER)
					.setIndeterminateProgress(mContext.getString(R.string.prg_uploading_app, label))
					.setIndeterminateHorizontalProgress(appInfo.packageName).show();

			// The upload runs off the calling thread. Looper.prepare gives this thread a Looper,
			// so code on it that creates a Handler does not fail.
			new Thread() {
				public void run() {
					Looper.prepare();
					// DELETE_BACKUP_AFTER_UPLOAD is read from CloudAppHelper's static setting at
					// this point, when the thread runs.
					util.upload(appInfo, CloudAppHelper.DELETE_BACKUP_AFTER_UPLOAD, mBackupData, new CloudAppHelper.OnUploadListener() {

						@Override
						public void onFinished(AppInfo info, boolean success) {
							dialog.dismiss();
						}

						@Override
						public void onStart(AppInfo info, File[] files) {

						}

						@Override
						public void onProgressUpdate(int progress) {

						}

						@Override
						public void onStartUploadFile(File file, int size) {

						}
					});
				}
			}.start();
		} else {
			Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
			mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
		}
	}

	public void uploadToDropbox(final AppInfo appInfo) {		
		// DropboxHelper is a shared instance, and its mApi client is the one passed to the upload.
		final DropboxHelper dbh = DropboxHelper.getInstance(mContext);
		if (!dbh.isLoggedIn()) {
			Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
			mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
			return;
		}

		final DropboxBackupUtil util = new DropboxBackupUtil(mContext);
		
		String label = appInfo.getAppName(mContext.getPackageManager());
		
		final EasyDialog dialog = new EasyDialog.Builder(mContext)
        .setTitle(R.string.please_wait)
        .setIcon(R.drawable.dropbox)
        .setCancelable(false)
        .setIndeterminateProgress(mContext.getString(R.string.prg_uploading_app, label))
        .setIndeterminateHorizontalProgress(appInfo.packageName)
        .setPositiveButton(R.string.db_minimize, EasyDialog.DIALOG_DISMISS_LISTENER)
        .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					// Cancel shows the cancelled toast and closes the dialog before asking the
					// util to stop the upload.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(mContext, R.string.tst_cancelled_upload, Toast.LENGTH_LONG).show();
						dialog.dismiss();
						util.cancelUpload();
					}
				})
        .show();
		
		new Thread() {

			public void run() {
				Looper.prepare();
				util.upload(dbh.mApi, appInfo, mBackupData, new CloudAppHelper.OnUploadListener() {

					@Override
					public void onFinished(AppInfo info, boolean success) {
						dialog.dismiss();
					}

					@Override
					public void onStart(AppInfo info, File[] files) {

					}
					
					@Override
					public void onStartUploadFile(File file, int size) {
						// Each new file resets the bar to 0 of 100 and labels it with that file's
						// name, so progress is shown out of 100 and starts over for every file.
						dialog.getBuilder().setHorizontalProgress(100, 0, file.getName());
						dialog.rebuild();
					}
					
					@Override
					public void onProgressUpdate(int progress) {
						dialog.updateProgress(progress);
						dialog.setProgress(100, progress);
					}
				});
			}
		}.start();
	}

}
