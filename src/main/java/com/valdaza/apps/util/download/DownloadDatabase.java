package com.valdaza.apps.util.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps the single downloads table. open() must run before the insert, update, delete and fetchAll
 * methods, since they use the handle it sets.
 */
public class DownloadDatabase {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_URL = "url";
	public static final String KEY_DLPATH = "dlpath";
	public static final String KEY_STATUS = "status";
	public static final String KEY_RESUME_ON_BOOT = "resume_on_boot";
	public static final String KEY_LENGTH = "length";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_END_TIME = "end_time";
	
	/**
	 * This order must match the INDEX_ constants, because getDownloads reads columns by position.
	 */
	public static final String[] KEYS = { KEY_ROWID, KEY_NAME, KEY_URL, KEY_DLPATH,
			KEY_STATUS, KEY_RESUME_ON_BOOT, KEY_LENGTH, KEY_START_TIME, KEY_END_TIME };
	
	public static final int INDEX_ROWID = 0;
	public static final int INDEX_NAME = 1;
	public static final int INDEX_URL = 2;
	public static final int INDEX_DLPATH = 3;
	public static final int INDEX_STATUS = 4;
	public static final int INDEX_RESUME_ON_BOOT = 5;
	public static final int INDEX_LENGTH = 6;
	public static final int INDEX_START_TIME = 7;
	public static final int INDEX_END_TIME = 8;

	public static final String DATABASE_NAME = "downloads.db";
	public static final String DATABASE_TABLE = "downloads";
	private static final int DATABASE_VERSION = 1;

	public static final String STATUS_DOWNLOADING = "DOWNLOADING";
	public static final String STATUS_CANCELLED = "CANCELLED";
	public static final String STATUS_FAILED = "FAILED";
	public static final String STATUS_FINISHED = "FINISHED";

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;

	private Context mContext;

	public DownloadDatabase(Context context) {
		mContext = context;
	}

	/**
	 * Opens read-only, reads every row, keeps rows whose status matches (null keeps all), and
	 * closes the database before returning. Any handle the caller had open on db is closed too.
	 */
	public static List<DownloadDatabaseInfo> getDownloads(DownloadDatabase db, String status) {
		List<DownloadDatabaseInfo> downloads = new ArrayList<DownloadDatabaseInfo>();
		
		db.open(false);
		Cursor cursor = db.fetchAll();
		cursor.moveToFirst();
		
		downloads.clear();
		
		for (int i = 0; i < cursor.getCount(); ++i) {
			try {
				final int rowid = cursor.getInt(INDEX_ROWID);
				final String name = cursor.getString(INDEX_NAME);
				final String url = cursor.getString(INDEX_URL);
				final String dlpath = cursor.getString(INDEX_DLPATH);
				final String cursorStatus = cursor.getString(INDEX_STATUS);
				// create and update store this flag as 1 or 0.
				final boolean resumeOnBoot = cursor.getInt(INDEX_RESUME_ON_BOOT) == 1 ? true : false;
				final long length = cursor.getLong(INDEX_LENGTH);
				final long start_time = cursor.getLong(INDEX_START_TIME);
				final long end_time = cursor.getLong(INDEX_END_TIME);

				if (status == null || cursorStatus.equals(status)) {
					downloads.add(new DownloadDatabaseInfo(rowid, name, url, dlpath, cursorStatus, length, start_time, end_time, resumeOnBoot));
				}
			} catch (Exception e) {}
			
			cursor.moveToNext();
		}
		
		/*
		 * Clean up duplicate entries
		 */
		for (Iterator<DownloadDatabaseInfo> iterator = downloads.iterator(); iterator.hasNext();) {
			// Entries are removed during the scan, so each is compared only with entries still in
			// the list. Of each url/dlPath group only the last one survives; for A, A', A'' the
			// first two go.
			DownloadDatabaseInfo downloadInfo = iterator.next();
			boolean isDup = false;
			
			for (DownloadDatabaseInfo downloadInfo2 : downloads) {
				// Reference comparison, so an entry never matches itself.
				if (downloadInfo != downloadInfo2) {
					if (downloadInfo2.url.equals(downloadInfo.url)
							&& downloadInfo2.dlPath.equals(downloadInfo.dlPath)) {
						isDup = true;
					}
				}
			}
			
			if (isDup) {
				iterator.remove();
			}
		}
	
		cursor.moveToFirst();
		cursor.close();
		db.close();
		
		return downloads;
	}

	/**
	 * Does nothing until open() has run. The helper closes the database it opened.
	 */
	public void close() {
		if (mDatabase != null) {
			mDatabaseHelper.close();
		}
	}

	/**
	 * Add a new download entry into the database
	 * 
	 * @param name
	 *            - Name of file
	 * @param url
	 *            - Url of file to download
	 * @param dlPath
	 *            - Path to download file to
	 * @param status
	 *            - Status of download
	 * @param resumeOnBoot
	 *            - Resume download on system reboot
	 * @return row id of download entry identifier
	 */
	public long create(String name, String url, String dlPath, String status,
			boolean resumeOnBoot, long length, long startTime, long endTime) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_DLPATH, dlPath);
		initialValues.put(KEY_STATUS, status);
		initialValues.put(KEY_RESUME_ON_BOOT, resumeOnBoot ? 1 : 0);
		initialValues.put(KEY_LENGTH, length);
		initialValues.put(KEY_START_TIME, startTime);
		initialValues.put(KEY_END_TIME, endTime);

		return mDatabase.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete DownloadDatabaseInfo from database with row id
	 * 
	 * @param rowid
	 *            - id of DownloadDatabaseInfo to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean delete(int rowid) {
		// The id is quoted as text. Integer affinity on _id still makes the comparison match the
		// numeric key.
		return mDatabase.delete(DATABASE_TABLE, KEY_ROWID + "='" + rowid + "'", null) > 0;
	}

	public boolean deleteAll() {
		return mDatabase.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Fetch download entry with respective rowid
	 * 
	 * @param row
	 * @return Cursor pointing to specified DownloadDatabaseInfo
	 */
	public Cursor fetch(int row) throws SQLException {
		if (!mDatabase.isOpen()) {
			open(true);
		}

		// _id is the primary key, so at most one row comes back. The cursor is left on that row,
		// or past the end when there is none.
		Cursor mCursor = mDatabase.query(true, DATABASE_TABLE, KEYS, KEY_ROWID + "='" + row
				+ "'", null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Fetch all download entries from database
	 * 
	 * @return Cursor pointing to each DownloadDatabaseInfo
	 */
	public Cursor fetchAll() {
		return mDatabase.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
	}

	public int getLastRowId() {
		// sqlite_sequence holds one row per AUTOINCREMENT table, and here only downloads uses it.
		// The value is the highest id ever issued, even if that row is gone. It is -1 before the
		// first insert.
		Cursor cursor = mDatabase.rawQuery("SELECT seq FROM sqlite_sequence", null);
		int seq = -1;
		if (cursor != null && cursor.moveToFirst()) {
			seq = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}

		return seq;
	}

	/**
	 * Open DownloadDatabase
	 * 
	 * @param write
	 *            - true for writable database, false for readable database
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if DownloadDatabase could be neither opened or created
	 */
	public DownloadDatabase open(Boolean write) throws SQLException {
		// Any earlier helper is closed first, so only one handle is held at a time.
		if (mDatabase != null) {
			mDatabaseHelper.close();
		}
		
		File databasePath = mContext.getDatabasePath(DATABASE_NAME);
		
		// An existing file that this process cannot write gets mode 0660 through the shell before
		// the helper opens it.
		if (!databasePath.canWrite() && databasePath.exists()) {
			Shell.BourneShell.execute("chmod 0660 \"" + databasePath + "\"");
		}
		
		mDatabaseHelper = new DatabaseHelper(mContext);
		// write is a boxed Boolean, so passing null throws here on unboxing.
		mDatabase = write ? mDatabaseHelper.getWritableDatabase() : mDatabaseHelper
				.getReadableDatabase();

		return this;
	}

	/**
	 * Update download in database with respective field values
	 * 
	 * @param rowid
	 * @param name
	 * @param url
	 * @param dlPath
	 * @param status
	 * @param resumeOnBoot
	 * @return true if successful
	 */
	public boolean update(int rowid, String name, String url, String dlPath, String status,
			boolean resumeOnBoot, long length, long startTime, long endTime) {
		ContentValues newVals = new ContentValues();

		newVals.put(KEY_NAME, name);
		newVals.put(KEY_URL, url);
		newVals.put(KEY_DLPATH, dlPath);
		newVals.put(KEY_STATUS, status);
		newVals.put(KEY_RESUME_ON_BOOT, resumeOnBoot ? 1 : 0);
		newVals.put(KEY_LENGTH, length);
		newVals.put(KEY_START_TIME, startTime);
		newVals.put(KEY_END_TIME, endTime);

		// True only if at least one row changed. No row with that id gives false.
		return mDatabase.update(DATABASE_TABLE, newVals, KEY_ROWID + "=" + rowid, null) > 0;
	}

	/**
	 * Update field for download in database
	 * 
	 * @param rowid
	 *            - id of DownloadDatabaseInfo to update
	 * @param field
	 *            - key of field to update
	 * @param newVal
	 * @return true if successful, false otherwise
	 */
	public boolean updateField(int rowid, String field, Object newVal) {
		ContentValues newVals = new ContentValues();
		// Only String, Integer and Long are stored. Any other type, including null, returns false
		// without touching the database.
		if (newVal instanceof String) {
			newVals.put(field, (String) newVal);
		} else if (newVal instanceof Integer) {
			newVals.put(field, (Integer) newVal);
		} else if (newVal instanceof Long) {
			newVals.put(field, (Long) newVal);
		} else {
			return false;
		}

		return mDatabase.update(DATABASE_TABLE, newVals, KEY_ROWID + "=" + rowid, null) > 0;
	}

	/**
	 * Update download state in database with respective row number
	 * 
	 * @param row
	 * @param state
	 * @return true if successful, false otherwise
	 */
	public boolean updateState(int row, String state) {
		ContentValues newVals = new ContentValues();

		newVals.put(KEY_STATUS, state);

		return mDatabase.update(DATABASE_TABLE, newVals, KEY_ROWID + "=" + row, null) > 0;
	}

	public static class DownloadDatabaseInfo {
		public int rowId;
		public String name;
		public String url;
		public String dlPath;
		public String status;
		public long fileLength;
		public long startTime;
		public long endTime;
		public boolean resumeOnBoot;

		public DownloadDatabaseInfo(int rowId, String name, String url, String dlPath,
				String status, long fileLength, long startTime, long endTime, boolean resumeOnBoot) {
			this.rowId = rowId;
			this.name = name;
			this.url = url;
			this.dlPath = dlPath;
			this.status = status;
			this.fileLength = fileLength;
			this.startTime = startTime;
			this.endTime = endTime;
			this.resumeOnBoot = resumeOnBoot;
		}
	}

	public static class DateComparator implements Comparator<DownloadDatabaseInfo> {

		private boolean ascending;

		public DateComparator() {
			this(false);
		}

		public DateComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(DownloadDatabaseInfo lhs, DownloadDatabaseInfo rhs) {			
			// The default is descending, so the latest endTime sorts first. Equal times return 0.
			if (lhs.endTime > rhs.endTime) {
				return ascending ? 1 : -1;
			} else if (lhs.endTime < rhs.endTime) {
				return !ascending ? 1 : -1;
			} else {
				return 0;
			}
		}

	}

	public static class SizeComparator implements Comparator<DownloadDatabaseInfo> {

		private boolean ascending;

		public SizeComparator() {
			this(false);
		}

		public SizeComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(DownloadDatabaseInfo lhs, DownloadDatabaseInfo rhs) {			
			// The default is descending, so the largest fileLength sorts first.
			if (lhs.fileLength > rhs.fileLength) {
				return ascending ? 1 : -1;
			} else if (lhs.fileLength < rhs.fileLength) {
				return !ascending ? 1 : -1;
			} else {
				return 0;
			}
		}

	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps ids from being reused. It also creates the sqlite_sequence row
			// that getLastRowId reads.
			db.execSQL(
					"create table "
						+ DATABASE_TABLE
						+ "( "
						+ KEY_ROWID
						+ " integer primary key autoincrement, "
						+ KEY_NAME
						+ " text, "
						+ KEY_URL
						+ " text, "
						+ KEY_DLPATH
						+ " text, "
						+ KEY_STATUS
						+ " text, "
						+ KEY_RESUME_ON_BOOT
						+ " integer, "
						+ KEY_LENGTH
						+ " integer, "
						+ KEY_START_TIME
						+ " integer, "
						+ KEY_END_TIME
						+ " integer"
					+ ");");
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
