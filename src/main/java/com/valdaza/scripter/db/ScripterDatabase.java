/*
 * Keeps scripts in one SQLite table through a nested SQLiteOpenHelper that creates the table the
 * first time the database file is opened. A caller builds it with a Context, calls open(rw) to get
 * the live handle in mDb, then creates, lists, updates or deletes rows, and ends with close().
 * getScripts turns rows into Script objects by reading columns by position, so the read relies on
 * the order of KEYS. The on_boot flag is stored as an integer and read back as a boolean.
 */
package com.valdaza.scripter.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdaza.scripter.types.Script;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the single "scripts" table. open() must run before any other method, because mDb is null
 * until then.
 */
public class ScripterDatabase {

	/**
	 * Binds the helper to DATABASE_NAME at DATABASE_VERSION; SQLiteOpenHelper calls onCreate only
	 * when that database does not exist yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The autoincrement key makes SQLite keep a row for this table in sqlite_sequence,
			// which getLastID reads.
			db.execSQL("create table " + DATABASE_TABLE + "( " + KEY_ROWID
					+ " integer primary key autoincrement, " + KEY_NAME + " text, " + KEY_COMMANDS
					+ " text, " + KEY_LAST_RUN + " integer, " + KEY_ON_BOOT + " integer" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Do Nothing
		}
	}

	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_COMMANDS = "commands";
	public static final String KEY_LAST_RUN = "last_run";
	public static final String KEY_ON_BOOT = "on_boot";
	/**
	 * getScripts reads columns 0 to 4 by index, so this order must match the order of those reads.
	 */
	public static final String[] KEYS = new String[] { KEY_ROWID, KEY_NAME, KEY_COMMANDS,
			KEY_LAST_RUN, KEY_ON_BOOT };
	public static final String DATABASE_NAME = "Scripter.db";
	public static final String DATABASE_TABLE = "scripts";
	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context mContext;

	public ScripterDatabase(Context context) {
		mContext = context;
	}

	public void close() {
		// Skips the helper when open() never ran; closing the helper also closes the mDb it handed
		// out.
		if (mDb != null)
			mDbHelper.close();
	}

	/**
	 * @return rowId or -1 if failed
	 */
	public long createScript(String name, String commands, long lastRun, int onBoot) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		values.put(KEY_COMMANDS, commands);
		values.put(KEY_LAST_RUN, lastRun);
		values.put(KEY_ON_BOOT, onBoot);
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	public boolean deleteScript(int rowId) {
		// The id goes in as a bound argument; the result is false when no row had that id.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * @return every script in the table, in the order they were added
	 */
	public List<Script> getScripts() {
		List<Script> scripts = new ArrayList<Script>();
		// Sorting by the autoincrement _id returns rows in insertion order, because each new id is
		// higher than the ones before it.
		Cursor c = mDb.query(DATABASE_TABLE, KEYS, null, null, null, null, KEY_ROWID);
		while (c.moveToNext()) {
			Script script = new Script();
			script.setRowId(c.getInt(0));
			script.setName(c.getString(1));
			script.setCommands(c.getString(2));
			script.setLastRunTime(c.getLong(3));
			// Only a stored 1 reads as true; 0 or any other integer reads as false.
			script.setSetOnBoot(c.getInt(4) == 1);
			scripts.add(script);
		}
		c.close();
		return scripts;
	}

	/**
	 * @return last (highest) ID in the table, -1 before the first insert
	 */
	public int getLastID() {
		// sqlite_sequence keeps the highest id ever handed out, so the value stays even after that
		// row is deleted; before the first insert the table has no row there, so moveToFirst fails
		// and -1 comes back.
		Cursor c = mDb.rawQuery("SELECT seq FROM sqlite_sequence WHERE name=?",
				new String[] { DATABASE_TABLE });
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Calling open again closes the previous helper first, so only one stays open; returning this
	 * allows new ScripterDatabase(ctx).open(true).
	 */
	public ScripterDatabase open(boolean rw) throws SQLException {
		if (mDb != null)
			mDbHelper.close();
		mDbHelper = new DatabaseHelper(mContext);
		mDb = rw ? mDbHelper.getWritableDatabase() : mDbHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Update a single field given the row id.
	 * 
	 * @param value String, Integer or Long value to set
	 * @return true if the row was updated
	 */
	public boolean updateField(int rowId, String field, Object value) {
		ContentValues args = new ContentValues();
		// Only String, Integer and Long are stored; any other type, null included, returns false
		// without touching the database.
		if (value instanceof String)
			args.put(field, (String) value);
		else if (value instanceof Integer)
			args.put(field, (Integer) value);
		else if (value instanceof Long)
			args.put(field, (Long) value);
		else return false;
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}
}
