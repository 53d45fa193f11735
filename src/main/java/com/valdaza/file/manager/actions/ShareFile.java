package com.valdaza.file.manager.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valdaza.file.manager.util.MimeType;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Offers files to the apps that take them, through the system chooser.
 */
public class ShareFile {

	private final Context mContext;
	private final File[] mFiles;

	public ShareFile(Context context, File... files) {
		mContext = context;
		mFiles = files;
	}

	/**
	 * One file goes as ACTION_SEND with its MIME type (any type if unknown), several as
	 * ACTION_SEND_MULTIPLE.
	 */
	public void share() {
		Intent intent;
		if (mFiles.length == 1) {
			String type = MimeType.getMimeType(mFiles[0]);
			intent = new Intent(Intent.ACTION_SEND).setType(type == null ? "*/*" : type);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFiles[0]));
		} else {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (File file : mFiles)
				uris.add(Uri.fromFile(file));
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string.db_share)));
	}
}
