/*
 * Wraps one SQLite table of action history through a nested SQLiteOpenHelper. Callers must call
 * open before any query or write and close afterwards; open(true) gives a writable handle and
 * open(false) a readable one. AppAction inserts a row when an action starts and updates its
 * packages and state when the worker finishes.
 */
package com.valdaza.apps.app.manager.actions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * History of the app actions: one row per action with its packages as
 * "package:success[:appName]" entries joined by ';', its state (in_progress, completed or
 * canceled) and its start time.
 */
public class AppActionsDatabase {

	public static final String
			KEY_ROWID = "_id",
			KEY_ACTION = "action",
			KEY_PACKAGES = "packages",
			KEY_STATE = "state",
			KEY_TIME = "time";

	/** Projection for every query, in the order fetchAll's readers expect */
	public static final String[] KEYS = { KEY_ROWID, KEY_ACTION, KEY_PACKAGES, KEY_STATE, KEY_TIME };

	public static final String
			DATABASE_NAME = "app_actions.db",
			DATABASE_TABLE = "actions";

	/**
	 * Raising this version calls onUpgrade, which leaves the table unchanged.
	 */
	private static final int DATABASE_VERSION = 0x01;

	private DatabaseHelper mDatabaseHelper;

	private SQLiteDatabase mDatabase;

	private Context mContext;

	public AppActionsDatabase(Context context) {
		mContext = context;
	}

	/**
	 * Closes the helper, and the database with it, only if open was called before; calling close
	 * before open does nothing.
	 */
	public void close() {
		if (mDatabase != null) {
			mDatabaseHelper.close();
		}
	}

	/**
	 * @return rowId or -1 if failed
	 */
	public long create(String action, String packages, String state, long time) {
		// Requires open to have been called first; insert fills _id from the autoincrement column.
		ContentValues values = new ContentValues();
		values.put(KEY_ACTION, action);
		values.put(KEY_PACKAGES, packages);
		values.put(KEY_STATE, state);
		values.put(KEY_TIME, time);
		return mDatabase.insert(DATABASE_TABLE, null, values);
	}

	/**
	 * True only when a row with that id existed and was removed; the id is bound as a query
	 * parameter.
	 */
	public boolean delete(int rowId) {
		return mDatabase.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * True when at least one row was deleted, so it returns false on an already empty table.
	 */
	public boolean deleteAll() {
		return mDatabase.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * The caller owns the returned cursor and must close it; no orderBy is given, so rows come
	 * back in no set order.
	 */
	public Cursor fetchAll() {
		return mDatabase.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
	}

	/**
	 * Reopening closes the previous helper first, so one instance keeps at most one open
	 * connection.
	 */
	public AppActionsDatabase open(boolean write) throws SQLException {
		if (mDatabase != null) {
			mDatabaseHelper.close();
		}
		mDatabaseHelper = new DatabaseHelper(mContext);
		mDatabase = write ? mDatabaseHelper.getWritableDatabase() : mDatabaseHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Leaves action and time untouched, and returns false when no row has rowId.
	 */
	public boolean update(long rowId, String packages, String state) {
		ContentValues values = new ContentValues();
		values.put(KEY_PACKAGES, packages);
		values.put(KEY_STATE, state);
		return mDatabase.update(DATABASE_TABLE, values, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL("create table " + DATABASE_TABLE + "( "
					+ KEY_ROWID + " integer primary key autoincrement, "
					+ KEY_ACTION + " text, "
					+ KEY_PACKAGES + " text, "
					+ KEY_STATE + " text, "
					+ KEY_TIME + " integer);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// nothing yet
		}

	}

}
