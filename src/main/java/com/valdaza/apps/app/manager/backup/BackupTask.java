package com.valdaza.apps.app.manager.backup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Exports or imports phone data as XML: a "backup" element with one "entry" per row, the
 * columns as attributes. Progress shows in the dialog and goes to the listener.
 */
public abstract class BackupTask extends AsyncTask<Void, Integer, Void> {

	public interface OnBackupTaskListener {
		void onStart();
		void onProgressUpdate(int progress);
		void onFinished();
		void onCancelled();
	}

	protected static final String TAG_BACKUP = "backup", TAG_ENTRY = "entry", ATTR_TYPE = "type";

	protected ProgressDialog mProgressDialog;
	protected OnBackupTaskListener mListener;

	protected BackupTask(ProgressDialog progressDialog, OnBackupTaskListener listener) {
		mProgressDialog = progressDialog;
		mListener = listener;
	}

	/** The number of entries in an XML backup, 0 if it can't be read */
	public static int getEntryCount(File file) {
		int count = 0;
		FileReader reader = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			reader = new FileReader(file);
			parser.setInput(reader);
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && parser.getName().equals(TAG_ENTRY)) count++;
			}
		} catch (Exception e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		return count;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog.show();
		mListener.onStart();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mProgressDialog.setProgress(values[0]);
		mListener.onProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		mProgressDialog.dismiss();
		mListener.onFinished();
	}

	@Override
	protected void onCancelled() {
		mProgressDialog.dismiss();
		mListener.onCancelled();
	}

}
