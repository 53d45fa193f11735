package com.valdaza.apps.ad.blocker.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valdaza.apps.root.RootCommands;

import java.io.File;

/**
 * Wraps the single "lists" table of host entries. open() must run before any other method, because
 * mDb is null until then.
 */
public class AdDatabase {

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + DATABASE_TABLE + 
					"( " + 
					KEY_ROWID + " integer primary key autoincrement, " 
					+ KEY_TYPE + " text, " + KEY_URL + " text, " + 
					KEY_IP + " text, " + KEY_ENABLED + " integer" + ");");
		}
		/**
		 * This does nothing, so raising DATABASE_VERSION by itself leaves existing tables as they
		 * are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Do Nothing
		}
	}

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TYPE = "TYPE";
	public static final String KEY_URL = "URL";
	public static final String KEY_IP = "IP";
	public static final String KEY_ENABLED = "ENABLED";
	public static final String[] KEYS = 
			new String[] {KEY_ROWID, KEY_TYPE, KEY_URL, KEY_IP, KEY_ENABLED};
	/**
	 * Column positions in KEYS, and so in cursors from fetchAll and fetchItem: _id 0, TYPE 1, URL
	 * 2, IP 3, ENABLED 4.
	 */
	public static final int INDEX_ROWID = 0;
	public static final int INDEX_TYPE = 1;
	public static final int INDEX_URL = 2;
	public static final int INDEX_IP = 3;
	public static final int INDEX_ENABLED = 4;
	public static final String DATABASE_NAME = "AdBlocker.db";
	public static final String DATABASE_TABLE = "lists";
	private static final int DATABASE_VERSION = 1;
	

	/**
	 * Values stored in the TYPE column.
	 */
	public static final String REDIRECTION = "Redirection";


	public static final String BLACKLIST = "Black";

	public static final String WHITELIST = "White";

	/**
	 * Values stored in the ENABLED column.
	 */
	public static final int ENABLED = 1;

	public static final int DISABLED = 0;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context mContext;

	public AdDatabase(Context cntx) {
		this.mContext = cntx;
	}

	/**
	 * Closes the database.
	 */
	public void close() {
		// Closing the helper closes the database, but mDb stays non-null afterwards.
		if (mDb != null)
			mDbHelper.close();
	}

	/**
	 * Create a new row using the type, url, ip and enabled state provided.
	 * 
	 * @param type the list type
	 * @param url the url/host
	 * @param ip the ip address
	 * @param enabled 1 if enabled, 0 if disabled
	 * @return rowId or -1 if failed
	 */
	public long createRow(String type, String url, String ip, int enabled) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_IP, ip);
		initialValues.put(KEY_ENABLED, enabled);
		// Returns -1 on failure instead of throwing.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete all rows.
	 * 
	 * @return true if deleted.
	 */
	public boolean deleteAll() {
		// Returns false for an already empty table, because no rows were removed.
		return mDb.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Delete the row with the given rowId.
	 * 
	 * @param rowId id of row to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteRow(int rowId) {
		// The quoted id still matches, because SQLite converts '5' to an integer when comparing it
		// with the integer primary key.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "='" + rowId + "'", null) > 0;
	}

	/**
	 * Return a Cursor over the list of all lists in the database
	 * 
	 * @return Cursor over all hosts/urls
	 */
	public Cursor fetchAll() {
		return mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
	}

	/**
	 * Return a Cursor positioned at the defined row
	 * 
	 * @param rowId id of row to retrieve
	 * @return Cursor positioned to matching row, if found
	 * @throws SQLException if row could not be retrieved
	 */
	public Cursor fetchItem(int rowId) throws SQLException {
		// Reopens read-write if the database was closed.
		if (!mDb.isOpen())
			open(true);
		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE, KEYS, 
						KEY_ROWID + "='" + rowId + "'", null, null, null, null, null);
		if (mCursor != null) {
			// With no matching row, moveToFirst fails and the cursor is empty, so callers must
			// check getCount.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * 
	 * @return last (highest) ID in DB
	 */
	public int getLastID() {
		// sqlite_sequence keeps the highest id ever assigned to each autoincrement table. This
		// database has only "lists", so the first row belongs to it. Ids of deleted rows still
		// count.
		Cursor c = 
				mDb.rawQuery("SELECT seq FROM sqlite_sequence", null);
		try {
			if (c != null && c.moveToFirst()) return c.getInt(0);
		} finally {
			if (c != null) c.close();
		}
		// No insert has happened yet.
		return -1;
	}

	/**
	 * Open the databases. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public AdDatabase open(final Boolean rw) throws SQLException {
		// Closes any previous helper so that calling open again does not leave a second connection
		// open.
		if (mDb != null)
			mDbHelper.close();
		final File db = mContext.getDatabasePath(DATABASE_NAME);
		// If the file exists but the app cannot write to it, root gives it back to the app's own
		// user, readable and writable by that user and group alone (0660).
		if (!db.canWrite() && db.exists()) {
			Log.i("SQL", "Fixing permissions on DB file");
			String uid = Integer.toString(android.os.Process.myUid());
			RootCommands.chown(db.getAbsolutePath(), uid, uid);
			RootCommands.chmod(db, "0660");
		}
		mDbHelper = new DatabaseHelper(mContext);
		// Passing false may still yield a writable database, because getReadableDatabase can
		// return one.
		mDb = (rw) ? mDbHelper.getWritableDatabase() : mDbHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Update the enabled state given the row id.
	 * 
	 * @param rowId id of row to update
	 * @param isEnabled new enabled state
	 * @return true if the row was successfully updated, otherwise false
	 */
	public boolean updateEnabledSetting(int rowId, boolean isEnabled) {
		ContentValues args = new ContentValues();
		args.put(KEY_ENABLED, isEnabled ? ENABLED : DISABLED);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Update a single field given the row id.
	 * 
	 * @param rowId id of row to update
	 * @param field column to update
	 * @param value String, Integer or Long value to set
	 * @return true if the row was successfully updated, otherwise false
	 */
	public boolean updateField(int rowId, String field, Object value) {
		ContentValues args = new ContentValues();
		// Only String, Integer and Long are accepted. Any other type, or null, returns false
		// without touching the table. field must be a column name.
		if (value instanceof String)
			args.put(field, (String)value);
		else if (value instanceof Integer)
			args.put(field, (Integer)value);
		else if (value instanceof Long)
			args.put(field, (Long)value);
		else return false;
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Overwrites all four data columns of the row.
	 */
	public boolean updateRow(int rowId, String type, String url, String ip, int isEnabled) {
		ContentValues args = new ContentValues();
		args.put(KEY_TYPE, type);
		args.put(KEY_URL, url);
		args.put(KEY_IP, ip);
		args.put(KEY_ENABLED, isEnabled);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

}
