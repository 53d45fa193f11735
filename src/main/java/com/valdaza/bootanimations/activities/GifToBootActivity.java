/*
 * Converts a GIF, given as the intent's data URI, into a boot animation and then offers to install
 * it. After checking that the file exists, it hands the file to GifToBootAnimation and reacts in
 * the listener. Failure shows a toast and finishes, cancel just finishes, and success adds the new
 * file to the shared file list when one exists. It then shows a dialog whose Install and OK
 * buttons both end the activity. The activity has no layout of its own; it stays open only while
 * the conversion and the dialogs run.
 */
package com.valdaza.bootanimations.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.bootanimations.actions.BootAnimationInstaller;
import com.valdaza.bootanimations.actions.BootAnimationInstaller.OnInstallListener;
import com.valdaza.bootanimations.actions.GifToBootAnimation;
import com.valdaza.bootanimations.actions.GifToBootAnimation.GifToBootStatus;
import com.valdaza.bootanimations.actions.GifToBootAnimation.OnGifToBootListener;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.types.BootAnimation.DownloadStatus;
import com.valdaza.file.manager.filelist.FileList;
import com.jrummyapps.bootanimations.R;

import java.io.File;

public class GifToBootActivity extends Activity {
	
	private static final String TAG = "GifToBootActivity";
	
	private void noFileError() {
		Toast.makeText(getApplicationContext(), getString(R.string.tst_no_file_found), Toast.LENGTH_LONG).show();
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri u = getIntent().getData();
		if (u == null || u.getPath() == null) {
			Log.d(TAG, "getData() is null");
			noFileError();
			return;
		}
		File f = new File(u.getPath());
		if (!f.exists()) {
			Log.d(TAG, f + " is not a file or does not exist");
			noFileError();
			return;
		}
		GifToBootAnimation gtb = new GifToBootAnimation(this);
		gtb.setOnGifToBootListener(new OnGifToBootListener() {
			public void OnConverted(GifToBootStatus status, final File gtbFile) {
				// Only a status that is neither Failed nor Cancelled reaches the success path
				// below.
				if (status == GifToBootStatus.Failed) {
					Toast.makeText(getApplicationContext(), 
							R.string.dm_gif_to_boot_failed, Toast.LENGTH_LONG).show();
					finish();
					return;
				} else if (status == GifToBootStatus.Cancelled) {
					finish();
					return;
				}
				// The shared list is updated only when BootAnimationActivity's static data and its
				// file list are both set; otherwise the step is skipped silently.
				if (BootAnimationActivity.sLocalData != null) {
					FileList flist = BootAnimationActivity.sLocalData.mFileList;
					if (flist != null)
						flist.addFileToList(gtbFile.getAbsolutePath());
				}
				new EasyDialog.Builder(GifToBootActivity.this)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setIcon(R.drawable.fb_video)
				.setTitle(gtbFile.getName())
				.setMessage(R.string.dm_gif_to_boot_success)
				.setNegativeButton(R.string.db_install, new OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						di.dismiss();
						// The converted file is wrapped as a BootAnimation marked Downloaded,
						// pointing at the local output path.
						BootAnimation ba = new BootAnimation();
						ba.setPath(gtbFile.getAbsolutePath());
						ba.setName(gtbFile.getName());
						ba.setDownloadStatus(DownloadStatus.Downloaded);
						BootAnimationInstaller bi = new BootAnimationInstaller(GifToBootActivity.this);
						bi.setOnInstallListener(new OnInstallListener() {
							// Both the installer's result and failure callbacks show a toast and
							// finish, so the activity closes whatever the outcome.
							public void OnInstalled(boolean success) {
								Toast.makeText(getApplicationContext(), success ? R.string.tst_install_complete
										: R.string.tst_install_failed, Toast.LENGTH_LONG).show();
								finish();
							}

							public void OnFailed() {
								Toast.makeText(getApplicationContext(), 
										R.string.tst_install_failed, Toast.LENGTH_LONG).show();
								finish();
							}
						});
						bi.install(ba);
					}
				})
				.setPositiveButton(R.string.db_ok, new OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						di.dismiss();
						finish();
					}
				}).show();
			}
		});
		gtb.show(f);
	}
}
