package com.valdaza.file.manager.actions.open_actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.texteditor.TextEditor;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.MimeType;
import com.valdaza.file.manager.viewer.GifViewer;
import com.jrummyapps.rootbrowser.R;

/**
 * Opens a file: text in the TextEditor, a GIF in the GifViewer, anything else in the app the
 * system picks for its MIME type. Without a type or an app, the user picks a kind to open it as.
 */
public class OpenFileActions {

	private static final String[] OPEN_AS_TYPES = { null, "image/*", "audio/*", "video/*", "*/*" };

	private final Activity mActivity;

	public OpenFileActions(Activity activity) {
		mActivity = activity;
	}

	public void openFile(FileInfo file) {
		Uri uri = Uri.fromFile(new File(file.getPath()));
		if (file.getFileType() == FileType.FileTypes.TEXT) {
			mActivity.startActivity(new Intent(mActivity, TextEditor.class).setData(uri));
		} else if ("gif".equalsIgnoreCase(file.getExtension())) {
			mActivity.startActivity(new Intent(mActivity, GifViewer.class).setData(uri));
		} else {
			String type = MimeType.getMimeType(file.getFilename());
			if (type == null || !view(uri, type))
				openWith(file);
		}
	}

	/**
	 * Asks what to open the file as: text (in the TextEditor), image, audio, video or other.
	 */
	public void openWith(final FileInfo file) {
		new EasyDialog.Builder(mActivity).setTitle(R.string.dt_open_with)
				.setItems(mActivity.getResources().getStringArray(R.array.rb_open_as), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Uri uri = Uri.fromFile(new File(file.getPath()));
						if (which == 0)
							mActivity.startActivity(new Intent(mActivity, TextEditor.class).setData(uri));
						else if (!view(uri, OPEN_AS_TYPES[which]))
							Toast.makeText(mActivity, R.string.tst_no_app_to_open, Toast.LENGTH_LONG).show();
					}
				}).show();
	}

	private boolean view(Uri uri, String type) {
		try {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
