package com.valdaza.bootanimations.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;

public class RandomBootsDatabase {
	// Database fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ICON = "ICON";
	public static final String KEY_NAME = "NAME";
	public static final String KEY_PATH = "PATH";
	public static final String KEY_LAST_USED = "LAST_USED";

	/**
	 * The INDEX_* values are positions in KEYS, so they match the columns of a cursor from
	 * fetchAll only while KEYS keeps this order.
	 */
	public static final int INDEX_ROWID = 0;
	public static final int INDEX_ICON = 1;
	public static final int INDEX_NAME = 2;
	public static final int INDEX_PATH = 3;
	public static final int INDEX_LAST_USED = 4;

	public static final String[] KEYS = { KEY_ROWID, KEY_ICON, KEY_NAME,
			KEY_PATH, KEY_LAST_USED };
	private static final String TAG = "RandomizeDatabase";
	public static final String DATABASE_NAME = "random_boots.db";
	public static final String DATABASE_TABLE = "bootanimations";
	public static final int DATABASE_VERSION = 1;

	private Context mCtx = null;

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;

	/**
	 * 
	 * @param ctx
	 *            caller's context
	 */
	public RandomBootsDatabase(Context ctx) {
		this.mCtx = ctx;
	}

	public void checkPermissions() {
		File db = mCtx.getDatabasePath(DATABASE_NAME);
		// Only a file that exists and cannot be written gets its mode changed. A missing file is
		// left for the helper to create.
		if (!db.canWrite() && db.exists()) {
			Log.i(TAG, "Fixing permissions on DB file");
			Shell.BourneShell.execute("chmod 0660 \"" + db + "\"");
		}
	}

	public void close() {
		// mDb is assigned only after mDbHelper in open, so a non-null mDb means a helper exists to
		// close.
		if (mDb != null)
			mDbHelper.close();
	}

	/**
	 * Create a new row of data using the boot animation icon, name, or path
	 * information provided. If the boot's information is successfully created
	 * return the new rowId for that row or return -1 to indicate a failed
	 * insert.
	 * @param icon
		boot's animation preview icon
	 * @param name
		boot's animation zip file name
	 * @param path
		boot's animation zip file full path
	 * @param lastUsed
		time the boot animation was last used
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createBootAnimation(byte[] icon, String name, String path, long lastUsed) {
		ContentValues values = new ContentValues();
		values.put(KEY_ICON, icon);
		values.put(KEY_NAME, name);
		values.put(KEY_PATH, path);
		values.put(KEY_LAST_USED, lastUsed);
		// A failed insert returns -1 rather than throwing.
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	/**
	 * Deletes all rows from the database
	 * 
	 * @return true if all boot info successfully deleted
	 */
	public boolean deleteAll() {
		int doneDelete = mDb.delete(DATABASE_TABLE, null, null);
		// An already empty table also returns false, because zero rows were deleted.
		return doneDelete > 0;
	}

	/**
	 * Delete the boot animation with the given rowId
	 * 
	 * @param rowId
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteBootAnimation(int rowId) {

		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + "'" + rowId + "'",
				null) > 0;
	}

	/***
	 * Returns a Cursor over all rows.
	 * 
	 * @return Cursor over all rows
	 */
	public Cursor fetchAll() {

		return mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
	}

	/**
	 * 
	 * @return last inserted row ID, or -1 if failure.
	 */
	public int getLastID() {
		// Only this table has an autoincrement key, so the first sqlite_sequence row holds its
		// highest id ever issued. The result stays -1 until a first insert creates that row.
		Cursor cursor = mDb.rawQuery("SELECT seq FROM sqlite_sequence", null);
		int val = -1;
		if (cursor != null && cursor.moveToFirst()) {
			val = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return val;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new instance
	 * of the database. If it cannot be created, throw an exception to signal
	 * the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public RandomBootsDatabase open(boolean write) throws SQLException {
		// Close open database if we are trying to reopen from here
		if (mDb != null) {
			mDbHelper.close();
		}
		// The mode change has to happen before the helper opens the file, so that a writable open
		// can succeed.
		checkPermissions();
		mDbHelper = new DatabaseHelper(mCtx);
		if (write) {
			mDb = mDbHelper.getWritableDatabase();
		} else {
			mDb = mDbHelper.getReadableDatabase();
		}
		return this;
	}

	/**
	 * Update a field in a row of the database.
	 * 
	 * @param rowId
	 *            id of boot to update
	 * @param field
	 *            the field to update. use static values defined in this class,
	 *            i.e. KEY_NAME, KEY_PATH, etc
	 * @param value
	 *            the value to put in the updated field
	 * @return true if the row was successfully updated, false otherwise
	 */
	public boolean updateField(int rowId, String field, Object value) {
		ContentValues values = new ContentValues();
		// Only String, Integer, Long and Byte values are written. Null or any other type, such as
		// the byte[] icon, returns false and leaves the row unchanged.
		if (value == null) {
			return false;
		} else if (value instanceof String) {
			values.put(field, (String) value);
		} else if (value instanceof Integer) {
			values.put(field, (Integer) value);
		} else if (value instanceof Long) {
			values.put(field, (Long) value);
		} else if (value instanceof Byte) {
			values.put(field, (Byte) value);
		} else {
			return false;
		}
		int x = mDb.update(DATABASE_TABLE, values, KEY_ROWID + "=" + rowId,
				null);
		return x > 0;
	}

	class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Define the new tables
			String strCrtPlaylist = "create table " + DATABASE_TABLE
					+ "( _id integer primary key autoincrement, " + KEY_ICON
					+ " blob, " + KEY_NAME + " text, " + KEY_PATH + " text, "
					+ KEY_LAST_USED + " integer);";
			// The column order here matches KEYS. Autoincrement means ids are never reused, and it
			// makes the sqlite_sequence row that getLastID reads.
			db.execSQL(strCrtPlaylist);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

}
