/*
 * Runs ArchiveUtil.unzip on the AsyncTask background thread so a large zip does not block the UI.
 * The true or false result then reaches the listener from onPostExecute, which runs on the UI
 * thread.
 */
package com.valdaza.file.manager.actions.extract;

import android.content.Context;
import android.os.AsyncTask;

import com.valdaza.file.manager.archives.util.ArchiveUtil;

import java.io.File;

/**
 * Unpacks a whole zip into a folder in the background, then tells the listener on the UI thread.
 */
public class ExtractZip extends AsyncTask<Void, Void, Boolean> {

	public interface OnExtractListener {
		public void OnExtracted(boolean success);
	}

	private final File mZip;
	private final File mOutDir;
	private OnExtractListener mOnExtractListener;

	public ExtractZip(Context context, File zip, File outDir) {
		mZip = zip;
		mOutDir = outDir;
	}

	public void setOnExtractListener(OnExtractListener listener) {
		mOnExtractListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return ArchiveUtil.unzip(mZip, mOutDir);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The listener is read only when the task ends, so set it before execute(); with none set,
		// the result is dropped.
		if (mOnExtractListener != null)
			mOnExtractListener.OnExtracted(success);
	}
}
