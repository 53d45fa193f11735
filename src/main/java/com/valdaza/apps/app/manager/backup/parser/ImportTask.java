/*
 * Reads one XML backup with a pull parser and inserts each entry into the content URI of the kind
 * named by the backup element's type attribute. The entry count passed in, such as the one from
 * getEntryCount, scales the progress. A failed insert is logged and skipped, while a read error
 * ends the import.
 */
package com.valdaza.apps.app.manager.backup.parser;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.Xml;

import com.valdaza.apps.app.manager.backup.BackupConsts;
import com.valdaza.apps.app.manager.backup.BackupTask;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Inserts the entries of one XML backup into the kind of phone data it was exported from.
 */
public class ImportTask extends BackupTask {

	private Context mContext;
	private File mFile;
	private int mEntryCount;

	public ImportTask(ProgressDialog progressDialog, String label, File file, int entryCount,
			OnBackupTaskListener listener) {
		super(progressDialog, listener);
		mContext = progressDialog.getContext();
		progressDialog.setMessage(label);
		mFile = file;
		mEntryCount = entryCount;
	}

	@Override
	protected Void doInBackground(Void... params) {
		int type = -1, entry = 0;
		FileReader reader = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			reader = new FileReader(mFile);
			parser.setInput(reader);
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) continue;
				if (parser.getName().equals(TAG_BACKUP)) {
					// The type is the index of the name in BackupConsts.NAMES. A missing type
					// attribute gives 0, because index 0 holds null, and an unknown name gives -1.
					// In both cases the type > 0 check below ignores every entry.
					type = Arrays.asList(BackupConsts.NAMES).indexOf(parser.getAttributeValue(null, ATTR_TYPE));
				} else if (parser.getName().equals(TAG_ENTRY) && type > 0) {
					ContentValues values = new ContentValues();
					for (int a = 0; a < parser.getAttributeCount(); a++) {
						// The _id column is left out so the inserted rows don't carry the exported
						// row ids.
						if (!parser.getAttributeName(a).equals(BaseColumns._ID)) {
							values.put(parser.getAttributeName(a), parser.getAttributeValue(a));
						}
					}
					try {
						mContext.getContentResolver().insert(BackupConsts.URIS[type], values);
					} catch (Exception ex) {
						Log.e("ImportTask", "Failed importing an entry of " + mFile, ex);
					}
					// Progress is entries done over the expected count; entry 3 of 8 gives 300 / 8
					// = 37. The max keeps a count of 0 from dividing by zero.
					publishProgress(++entry * 100 / Math.max(mEntryCount, 1));
				}
			}
		} catch (Exception e) {
			Log.e("ImportTask", "Failed reading " + mFile, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}

}
