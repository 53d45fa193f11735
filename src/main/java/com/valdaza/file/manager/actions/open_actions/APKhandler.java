/*
 * Builds a two-item dialog for an APK: item 0 installs it and item 1 passes its path to
 * FileList.openArchive, so it is browsed like a zip. Installing shows a progress dialog that can't
 * be cancelled and runs pm install as root on a new thread. It then posts back through a Handler
 * to close the dialog and toast the outcome.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.jrummyapps.rootbrowser.R;

/**
 * Offers to install an APK (pm install as root) or to browse its contents in the list.
 */
public class APKhandler {

	private final FileList mFileList;
	private final FileInfo mFile;

	public APKhandler(FileList fileList, FileInfo file) {
		mFileList = fileList;
		mFile = file;
	}

	public void showDialog() {
		String[] items = { mFileList.mContext.getString(R.string.db_install),
				mFileList.mContext.getString(R.string.db_view_contents) };
		new EasyDialog.Builder(mFileList.mContext).setTitle(mFile.getFilename())
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == 0)
							install();
						else
							mFileList.openArchive(mFile.getPath());
					}
				}).setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER).show();
	}

	private void install() {
		final EasyDialog progress = new EasyDialog.Builder(mFileList.mContext).setTitle(R.string.please_wait)
				.setCancelable(false).setIndeterminateProgress(R.string.dm_installing).show();
		// Made on the calling UI thread, so the Runnable posted from the worker runs there, where
		// dialogs and toasts may be touched.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				// Each ' in the path is written as '\'' so the quoted path stays one shell word
				// even with quotes or spaces in the name; -r lets pm replace an installed app.
				final boolean success = Root.executeAsRoot("pm install -r '" + mFile.getPath().replace("'", "'\\''") + "'").success();
				handler.post(new Runnable() {
					public void run() {
						progress.dismiss();
						Toast.makeText(mFileList.mContext, success ? R.string.tst_install_complete
								: R.string.tst_install_failed, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}
