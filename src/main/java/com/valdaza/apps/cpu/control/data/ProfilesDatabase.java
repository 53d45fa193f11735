/*
 * Stores CPU frequency profiles in one SQLite table, each row holding a priority, an enabled flag,
 * a profile id, max and min frequency, a governor name and numbered integer params. Callers must
 * call open before any read or write, because mDb is only assigned there. open builds a fresh
 * helper, which creates the table on first use, and then runs checkDB to add param4 to param8 when
 * the stored schema lacks param4. Reads hand back Cursors, and writes build ContentValues keyed by
 * the KEY_ constants.
 */
package com.valdaza.apps.cpu.control.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valdaza.apps.root.RootCommands;

import java.io.File;

public class ProfilesDatabase {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_PARAM1 = "param1";
	public static final String KEY_PARAM2 = "param2";
	public static final String KEY_PARAM3 = "param3";
	public static final String KEY_PARAM4 = "param4";
	public static final String KEY_PARAM5 = "param5";
	public static final String KEY_PARAM6 = "param6";
	public static final String KEY_PARAM7 = "param7";
	public static final String KEY_PARAM8 = "param8";
	public static final String KEY_GOVERNOR = "governor";
	public static final String KEY_MIN = "min";
	public static final String KEY_MAX = "max";
	public static final String KEY_PROFILE_ID = "profile_id";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_PRIORITY = "priority";
	public static final String DATABASE_TABLE = "profiles";
	/**
	 * Resolved through getDatabasePath in open for the permission check; the helper opens the same
	 * file name.
	 */
	public static final String DATABASE_NAME = "profiles.dx2db";

	/**
	 * Stays at 1 with an empty onUpgrade, so schema growth is handled by checkDB rather than by
	 * version upgrades.
	 */
	private static final int DATABASE_VERSION = 1;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	private DatabaseHelper mDbHelper;

	public ProfilesDatabase(final Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Looks in sqlite_master for the profiles table whose CREATE text contains "param4" and adds
	 * param4 to param8 when there is none. Tables made by onCreate already list all of them, so
	 * for those nothing changes. Returns true only when columns were added, which open logs.
	 */
	private boolean checkDB() {
		final String checkSQL = "select * from sqlite_master where name = '"
				+ DATABASE_TABLE + "' and sql like '%" + KEY_PARAM4 + "%' ";
		// Field doesnt exist
		if (fieldMissing(checkSQL)) {
			// A NOT NULL column added by ALTER needs a default, so existing rows get 0 for param4
			// and param5, while param6 to param8 stay nullable and start as null.
			final String alter4 = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM4 + " INTEGER" + " NOT NULL DEFAULT '0';";
			final String alter5 = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM5 + " INTEGER" + " NOT NULL DEFAULT '0';";
			final String alter6 = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM6 + " INTEGER;";
			final String alter7 = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM7 + " INTEGER;";
			final String alter8 = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN "
					+ KEY_PARAM8 + " INTEGER;";
			// There is no transaction around these, so if one throws SQLException the earlier
			// columns stay added and the exception leaves open.
			mDb.execSQL(alter4);
			mDb.execSQL(alter5);
			mDb.execSQL(alter6);
			mDb.execSQL(alter7);
			mDb.execSQL(alter8);
			return true;
		}
		return false;
	}

	// Returns true when the query finds no rows
	private boolean fieldMissing(final String checkSQL) {
		// Starts as missing, so a null cursor counts as no matching row.
		boolean result = true;
		final Cursor c = mDb.rawQuery(checkSQL, null);
		if (c != null) {
			if (c.moveToFirst()) {
				result = false;
			}
		}
		c.close();
		return result;
	}

	/**
	 * Does nothing before the first open; any failure while closing is swallowed. mDb keeps its
	 * reference, so fetchProfile later sees a closed handle and reopens.
	 */
	public void close() {
		if (mDb != null) {
			try {
				mDbHelper.close();
			} catch (final Exception ignored) {
			}
		}
	}

	/**
	 * Returns the new row id, or -1 if the insert fails; param6 to param8 are not set and stay
	 * null.
	 */
	public long createProfile(final int priority, final int enabled, final int profile_id,
							  final int maxCpuFreq, final int minCpuFreq,
							  final String governor, final int param1, final int param2,
							  final int param3, final int param4, final int param5) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PARAM5, param5);
		initialValues.put(KEY_PARAM4, param4);
		initialValues.put(KEY_PARAM3, param3);
		initialValues.put(KEY_PARAM2, param2);
		initialValues.put(KEY_PARAM1, param1);
		initialValues.put(KEY_GOVERNOR, governor);
		initialValues.put(KEY_MIN, minCpuFreq);
		initialValues.put(KEY_MAX, maxCpuFreq);
		initialValues.put(KEY_PROFILE_ID, profile_id);
		initialValues.put(KEY_ENABLED, enabled);
		initialValues.put(KEY_PRIORITY, priority);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	// Delete a particular profile
	public boolean deleteProfile(final long rowId) {
		// Returns true when at least one row matched the numeric id and was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// Return a Cursor over the list of all profiles in the database
	public Cursor fetchAllProfiles() {
		// Sorted by priority descending, so the highest priority comes first; param6 to param8 are
		// not read.
		return mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_PRIORITY,
				KEY_ENABLED, KEY_PROFILE_ID, KEY_MAX, KEY_MIN, KEY_GOVERNOR,
				KEY_PARAM1, KEY_PARAM2, KEY_PARAM3, KEY_PARAM4, KEY_PARAM5},
				null, null, null, null, KEY_PRIORITY + " DESC");
	}

	// Return a Cursor positioned at the profile that matches the given rowId
	public Cursor fetchProfile(final long rowId) throws SQLException {
		// Reopens with a writable handle after close; open must have run once, since mDb is
		// dereferenced here.
		if (!mDb.isOpen()) {
			open(true);
		}
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[]{
				KEY_ROWID, KEY_PRIORITY, KEY_ENABLED, KEY_PROFILE_ID,
				KEY_MAX, KEY_MIN, KEY_GOVERNOR, KEY_PARAM1, KEY_PARAM2,
				KEY_PARAM3, KEY_PARAM4, KEY_PARAM5}, KEY_ROWID + "=" + rowId,
				null, null, null, null, null);
		if (mCursor != null) {
			// When no row matches, moveToFirst returns false and the cursor has no current row, so
			// callers must check before reading.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// Return a Cursor over the enabled profiles, highest priority first
	public Cursor fetchService() {
		// Matches on the text form of enabled, so a stored 1 passes and 0 does not.
		return mDb.query(DATABASE_TABLE, new String[]{
				KEY_ROWID, KEY_PRIORITY, KEY_ENABLED, KEY_PROFILE_ID,
				KEY_MAX, KEY_MIN, KEY_GOVERNOR, KEY_PARAM1, KEY_PARAM2,
				KEY_PARAM3, KEY_PARAM4, KEY_PARAM5
		}, KEY_ENABLED + " LIKE '1%'", null, null, null, KEY_PRIORITY + " DESC");
	}

	// Open the database, adding missing columns if needed
	public ProfilesDatabase open(Boolean create) throws SQLException {
		// Closes the helper from an earlier open before replacing it, so repeated opens do not
		// keep the old connection.
		if (mDb != null) {
			mDbHelper.close();
		}
		final File f = mCtx.getDatabasePath(DATABASE_NAME);
		// An existing file this process cannot write is given back to the app's own user through
		// root, so the helper can open it.
		if (f.exists() && !f.canWrite()) {
			// The app's uid is used as both owner and group, and mode 0660 then grants both of
			// them read and write.
			String uid = Integer.toString(android.os.Process.myUid());
			RootCommands.chown(f.getAbsolutePath(), uid, uid);
			RootCommands.chmod(f, "0660");
		}
		mDbHelper = new DatabaseHelper(mCtx);
		// true asks for a writable handle, false for a readable one.
		if (create) {
			mDb = mDbHelper.getWritableDatabase();
		} else {
			mDb = mDbHelper.getReadableDatabase();
		}
		// Runs on every open, after the handle exists, since checkDB queries and alters through
		// mDb.
		if (checkDB()) {
			Log.i("SQL", "Database Upgraded");
		}
		return this;
	}

	// Enable or disable a particular profile
	public boolean updateEnable(final long rowId, final int enabled) {
		final ContentValues args = new ContentValues();
		args.put(KEY_ENABLED, enabled);
		// Only the enabled column changes; true when the row id matched.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// Update an existing profile
	public boolean updateProfile(final long rowId, final int priority, final int enabled,
								 final int profile_id, final int maxCpuFreq, final int minCpuFreq,
								 final String governor, final int param1, final int param2,
								 final int param3, final int param4, final int param5) {
		final ContentValues args = new ContentValues();
		args.put(KEY_PARAM5, param5);
		args.put(KEY_PARAM4, param4);
		args.put(KEY_PARAM3, param3);
		args.put(KEY_PARAM2, param2);
		args.put(KEY_PARAM1, param1);
		args.put(KEY_GOVERNOR, governor);
		args.put(KEY_MIN, minCpuFreq);
		args.put(KEY_MAX, maxCpuFreq);
		args.put(KEY_PROFILE_ID, profile_id);
		args.put(KEY_ENABLED, enabled);
		args.put(KEY_PRIORITY, priority);
		// Every stored field but param6 to param8 is overwritten; true when the row id matched.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	// Creates the profiles table for a new database
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// Includes param6 to param8 from the start, so checkDB finds param4 and adds nothing
			// to a new database.
			final String DATABASE_CREATE = "create table " + DATABASE_TABLE
					+ "( " + KEY_ROWID + " integer primary key autoincrement, "
					+ KEY_PRIORITY + " integer, " + KEY_ENABLED + " integer, "
					+ KEY_PROFILE_ID + " integer, " + KEY_MAX + " integer, "
					+ KEY_MIN + " integer, " + KEY_GOVERNOR + " text, "
					+ KEY_PARAM1 + " integer, " + KEY_PARAM2 + " integer, "
					+ KEY_PARAM3 + " integer, " + KEY_PARAM4 + " integer, "
					+ KEY_PARAM5 + " integer, " + KEY_PARAM6 + " integer, "
					+ KEY_PARAM7 + " integer, " + KEY_PARAM8 + " integer" + ");";
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * Never reached while the version stays 1.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
							  final int newVersion) {
		}

	}
}
