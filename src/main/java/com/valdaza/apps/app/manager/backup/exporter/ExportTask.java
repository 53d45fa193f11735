/*
 * Exports phone data as XML on a background task. For each requested export id it queries that
 * id's content URI and writes every row as an entry element, one file per id in BackupConsts.DIR.
 * A failure on one id is logged and the loop moves on to the next. Progress is published after
 * each id whether it succeeded or not.
 */
package com.valdaza.apps.app.manager.backup.exporter;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import com.valdaza.apps.app.manager.backup.BackupConsts;
import com.valdaza.apps.app.manager.backup.BackupTask;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileWriter;

/**
 * Writes the rows of each chosen kind of phone data to its XML file in BackupConsts.DIR.
 */
public class ExportTask extends BackupTask {

	private Context mContext;
	private int[] mTypes;

	public ExportTask(ProgressDialog progressDialog, int[] types, OnBackupTaskListener listener) {
		super(progressDialog, listener);
		mContext = progressDialog.getContext();
		mTypes = types;
	}

	@Override
	protected Void doInBackground(Void... params) {
		new File(BackupConsts.DIR).mkdirs();
		for (int i = 0; i < mTypes.length; i++) {
			int type = mTypes[i];
			File file = new File(BackupConsts.DIR, BackupConsts.NAMES[type] + "_export.xml");
			Cursor cursor = null;
			FileWriter writer = null;
			try {
				cursor = mContext.getContentResolver().query(BackupConsts.URIS[type], null, null, null, null);
				writer = new FileWriter(file);
				XmlSerializer xml = Xml.newSerializer();
				xml.setOutput(writer);
				xml.startDocument("UTF-8", true);
				xml.startTag(null, TAG_BACKUP).attribute(null, ATTR_TYPE, BackupConsts.NAMES[type]);
				while (cursor != null && cursor.moveToNext()) {
					xml.startTag(null, TAG_ENTRY);
					for (int c = 0; c < cursor.getColumnCount(); c++) {
						// Blob columns are skipped and null values write no attribute, since
						// attributes only hold text. A null or empty cursor still yields a backup
						// element with no entries.
						String value = cursor.getType(c) == Cursor.FIELD_TYPE_BLOB ? null : cursor.getString(c);
						if (value != null) xml.attribute(null, cursor.getColumnName(c), value);
					}
					xml.endTag(null, TAG_ENTRY);
				}
				xml.endTag(null, TAG_BACKUP);
				xml.endDocument();
				writer.close();
			} catch (Exception e) {
				Log.e("ExportTask", "Failed exporting " + file, e);
			} finally {
				if (cursor != null) cursor.close();
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception ignored) {
					}
				}
			}
			// This is the percent of ids done; with three ids it reports 33, 66, then 100.
			publishProgress((i + 1) * 100 / mTypes.length);
		}
		return null;
	}

}
