/*
 * Activity that shows a file-picking dialog at once and returns the chosen file to its caller as a
 * file URI. onCreate sets a wallpaper theme and calls showDialog(0), which leads to onCreateDialog
 * building the FileDialogs picker. The picker's click and exit listeners both end the activity.
 */
package com.valdaza.file.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;

import java.io.File;

public class FilePicker extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so it applies to the window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Wallpaper_NoTitleBar);
		}
		else {
			setTheme(android.R.style.Theme_Wallpaper_NoTitleBar);
		}
		super.onCreate(savedInstanceState);
		showDialog(0);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
		    // Store the activity context
		    final Context context = this;
		    FileDialogs fileActions = new FileDialogs(context);
		    fileActions.setOnFileClickListener(new OnFileClickListener() {
				@Override
				public void onFileClicked(View clickView, FileInfo fileInfo) {
					// Get the attached intent, add the URI to it, send it back to the calling activity
					Intent data = getIntent();
					data.setData(Uri.fromFile(new File(fileInfo.getPath())));
					setResult(Activity.RESULT_OK, data);
					removeDialog(0);
					finish();
				}
			});
		    fileActions.setOnFileListExitListener(new OnFileListExitListener() {
				@Override
				public void onFileListExit() {
					// No setResult here, so the caller receives RESULT_CANCELED.
					removeDialog(0);
					finish();
				}
			});
			return fileActions.getDialog(FileDialogs.D_PICK_FILE);
		}
		return null;
	}
}
