package com.valdaza.apps.app.manager.schedules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Database holding information on all the schedules
 * @see ScheduleInfo
 */
public class ScheduleDatabase {
	
	/**
	 * Column indexes
	 */
	public static final int
			INDEX_ROWID = 0,
			INDEX_ENABLED = 1,
			INDEX_HOUR = 2,
			INDEX_MINUTE = 3,
			INDEX_DAYS = 4,
			INDEX_INTERVAL = 5,
			INDEX_REPEATING = 6,
			INDEX_SOUND = 7, 
			INDEX_VIBRATE = 8,
			INDEX_LAST_RUN = 9,
			INDEX_ACTION = 10,
			INDEX_EXTRA = 11;
	
	public static final String
			KEY_ROWID = "_id",
			KEY_ENABLED = "enabled",
			KEY_HOUR = "hour",
			KEY_MINUTE = "minute",
			KEY_DAYS = "days",
			KEY_INTERVAL = "interval",
			KEY_REPEATING = "repeating",
			KEY_SOUND = "sound",
			KEY_VIBRATE = "vibrate",
			KEY_LAST_RUN = "lastrun",
			KEY_ACTION = "action",
			KEY_EXTRA = "extra";			
	
	/**
	 * Projection for every query. Its order must match the INDEX_ constants because getSchedules
	 * reads columns by position.
	 */
	public static final String[] KEYS = {
			KEY_ROWID, KEY_ENABLED, KEY_HOUR, KEY_MINUTE, KEY_DAYS, KEY_INTERVAL,
			KEY_REPEATING, KEY_SOUND, KEY_VIBRATE, KEY_LAST_RUN, KEY_ACTION, KEY_EXTRA
	};
	
	public static final String
			DATABASE_NAME = "schedules_info.db",
			DATABASE_TABLE = "schedules";
	
	/**
	 * Raising this calls onUpgrade, which leaves existing tables unchanged.
	 */
	private static final int DATABASE_VERSION = 0x01;
	
	private DatabaseHelper mDatabaseHelper;
	
	private SQLiteDatabase mDatabase;
	
	private Context mContext;
	
	/**
	 * Creates ScheduleDatabase object
	 * @param context
	 */
	public ScheduleDatabase(Context context) {
		mContext = context;
	}
	
	/**
	 * Joins the days into a comma separated string
	 */
	private String toDaysStr(int[] days) {
		// For example, {2, 6} becomes "2,6", while null or an empty array gives "".
		String daysStr = "";
		if (days != null) {
			if (days.length > 0) {
				daysStr = daysStr + Integer.toString(days[0]);
				for (int i = 1; i < days.length; i++) {
					daysStr = daysStr + "," + Integer.toString(days[i]);
				}
			}
		}
		return daysStr;
	}
	
	/**
	 * Closes database
	 */
	public void close() {
		// Does nothing until open has been called at least once.
		if (mDatabase != null) {
			mDatabaseHelper.close();
		}
	}
	
	/**
	 * Copies every field except id. The row id is assigned by autoincrement and returned by the
	 * overload below.
	 */
	public long create(ScheduleInfo scheduleInfo) {
		return create(scheduleInfo.enabled, scheduleInfo.hourOfDay,
				scheduleInfo.minuteOfHour, scheduleInfo.days, scheduleInfo.interval,
				scheduleInfo.repeating, scheduleInfo.sound, scheduleInfo.vibrate,
				scheduleInfo.lastRun, scheduleInfo.action, scheduleInfo.extra);
	}
	
	/**
	 * Create a new schedule
	 * @param enabled
	 * @param hour
	 * @param minute
	 * @param days
	 * @param interval
	 * @param repeating
	 * @param sound
	 * @param vibrate
	 * @param lastRun
	 * @param action
	 * @param extra
	 * @return rowId or -1 if failed
	 */
	public long create(boolean enabled, int hour, int minute, int[] days, long interval,
			boolean repeating, String sound, boolean vibrate, long lastRun, String action,
			String extra) {
		String daysStr = toDaysStr(days);
		ContentValues initialValues = new ContentValues();
		// Booleans are stored as 1 or 0, and getSchedules treats only 1 as true.
		initialValues.put(KEY_ENABLED, (enabled ? 1 : 0));
		initialValues.put(KEY_HOUR, hour);
		initialValues.put(KEY_MINUTE, minute);
		initialValues.put(KEY_DAYS, daysStr);
		initialValues.put(KEY_INTERVAL, interval);
		initialValues.put(KEY_REPEATING, (repeating ? 1 : 0));
		initialValues.put(KEY_SOUND, sound);
		initialValues.put(KEY_VIBRATE, (vibrate ? 1 : 0));
		initialValues.put(KEY_LAST_RUN, lastRun);
		initialValues.put(KEY_ACTION, action);
		initialValues.put(KEY_EXTRA, extra);
		
		return mDatabase.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Delete the schedule with the given rowId
	 * @param rowId id of schedule to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean delete(int rowId) {
		return mDatabase.delete(DATABASE_TABLE, KEY_ROWID + "='" + rowId + "'", null) > 0;
	}
	
	/**
	 * Deletes all rows from database
	 * @return true if any rows deleted, false otherwise
	 */
	public boolean deleteAll() {
		return mDatabase.delete(DATABASE_TABLE, null, null) > 0;
	}
	
	/**
	 * Return a cursor over the schedule that matches given rowId
	 * @param rowId id of schedule to retrieve
	 * @return cursor over the schedule
	 * @throws SQLException if the database could not be opened or queried
	 */
	public Cursor fetch(int rowId) throws SQLException {
		// A closed handle is reopened for writing before the query.
		if (!mDatabase.isOpen()) {
			open(true);
		}
		Cursor cursor = mDatabase.query(true, DATABASE_TABLE, KEYS, KEY_ROWID + "='" + rowId + "'", null,
				null, null, null, null);
		if (cursor != null) {
			// Leaves the cursor on the first row so columns can be read directly. An empty result
			// leaves it past the end.
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	/**
	 * Return a cursor over all schedules
	 * @return Cursor over all schedules
	 */
	public Cursor fetchAll() {
		return mDatabase.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
	}
	
	public int getLastRowId() {
		// sqlite_sequence holds one row per autoincrement table, and the schedules table is the
		// only one created here. Its seq is the highest id ever handed out, including ids of
		// deleted rows.
		Cursor cursor = mDatabase.rawQuery("SELECT seq FROM sqlite_sequence", null);
		int rowId = -1;
		if (cursor != null && cursor.moveToFirst()) {
			rowId = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return rowId;
	}
	
	public List<ScheduleInfo> getSchedules() {
		List<ScheduleInfo> schedules = new ArrayList<ScheduleInfo>();
		Cursor cursor = fetchAll();
		cursor.moveToFirst();
		// A row that throws while being read is skipped instead of aborting the load, and the
		// cursor still advances.
		for (int i = 0; i < cursor.getCount(); i++) {
			try {
				ScheduleInfo scheduleInfo = new ScheduleInfo();
				scheduleInfo.id = cursor.getInt(INDEX_ROWID);
				scheduleInfo.enabled = cursor.getInt(INDEX_ENABLED) == 1;
				scheduleInfo.hourOfDay = cursor.getInt(INDEX_HOUR);
				scheduleInfo.minuteOfHour = cursor.getInt(INDEX_MINUTE);
				String daysStr = cursor.getString(INDEX_DAYS);
				List<Integer> daysList = new ArrayList<Integer>();
				// Entries that are not integers are dropped, so "2,x,6" yields {2, 6}. If none
				// remain, days is left unassigned.
				if (!TextUtils.isEmpty(daysStr)) {
					String[] split = daysStr.split(",");
					for (String day : split) {
						try {
							daysList.add(Integer.parseInt(day));
						} catch (NumberFormatException e) {}
					}
				}
				if (!daysList.isEmpty()) {
					scheduleInfo.days = new int[daysList.size()];
					for (int d = 0; d < daysList.size(); d++) {
						scheduleInfo.days[d] = daysList.get(d);
					}
				}
				scheduleInfo.interval = cursor.getLong(INDEX_INTERVAL);
				scheduleInfo.repeating = cursor.getInt(INDEX_REPEATING) == 1;
				scheduleInfo.sound = cursor.getString(INDEX_SOUND);
				scheduleInfo.vibrate = cursor.getInt(INDEX_VIBRATE) == 1;
				scheduleInfo.lastRun = cursor.getLong(INDEX_LAST_RUN);
				scheduleInfo.action = cursor.getString(INDEX_ACTION);
				scheduleInfo.extra = cursor.getString(INDEX_EXTRA);
				schedules.add(scheduleInfo);
			} catch (Exception e) {}
			cursor.moveToNext();
		}
		cursor.moveToFirst();
		cursor.close();
		return schedules;
	}
	
	/**
	 * Open or create database
	 * @param write
	 * @return ScheduleDatabase with open database
	 * @throws SQLException if database could not be opened
	 */
	public ScheduleDatabase open(Boolean write) throws SQLException {
		// Any earlier helper is closed first, so an instance holds at most one connection.
		if (mDatabase != null) {
			mDatabaseHelper.close();
		}
		File database = mContext.getDatabasePath(DATABASE_NAME);
		// Fails early when the file exists but is not writable. A missing file is fine because the
		// helper creates it.
		if (!database.canWrite() && database.exists()) {
			throw new SQLException("Error reading " + database);
		}
		mDatabaseHelper = new DatabaseHelper(mContext);
		// getReadableDatabase normally returns the same writable database as getWritableDatabase,
		// which is why callers that pass false can still insert and update.
		mDatabase = write ? mDatabaseHelper.getWritableDatabase() : mDatabaseHelper.getReadableDatabase();
		return this;
	}
	
	/**
	 * Updates a single column of the schedule with rowId.
	 * Only String, Integer, Long and Boolean values are supported.
	 */
	public boolean update(int rowId, String key, Object value) {
		ContentValues args = new ContentValues();
		// A null value writes nothing and returns false, so this overload cannot clear a column.
		// For example, updateSound with a null sound keeps the old value.
		if (value == null) return false;
		if (value instanceof String) {
			args.put(key, (String) value);
		}
		else if (value instanceof Integer) {
			args.put(key, (Integer) value);
		}
		else if (value instanceof Long) {
			args.put(key, (Long) value);
		}
		else if (value instanceof Boolean) {
			// Stored as 1 or 0 to match create and getSchedules.
			args.put(key, ((Boolean) value ? 1 : 0));
		}
		else return false;
		return mDatabase.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0 ? true : false;
	}
	
	/**
	 * Updates all the information associated with the schedule with rowId
	 * @param rowId id of the schedule to update
	 * @param enabled whether the schedule if enabled or not
	 * @param hour hour of the schedules time
	 * @param minute minute of the schedules time
	 * @param days days to repeat the schedule
	 * @param interval amount of time between each repeat
	 * @param repeating whether or not to repeat the schedule
	 * @param sound uri of notification sound
	 * @param vibrate whether to use vibrate
	 * @param lastRun last time the schedule was run
	 * @param action the schedule action to run
	 * @param extra any extra information associated with the schedule
	 * @return true if there were any rows updated, false otherwise
	 */
	public boolean update(int rowId, boolean enabled, int hour, int minute, int[] days, long interval,
			boolean repeating, String sound, boolean vibrate, long lastRun, String action,
			String extra) {
		String daysStr = toDaysStr(days);
		ContentValues args = new ContentValues();
		args.put(KEY_ENABLED, (enabled ? 1 : 0));
		args.put(KEY_HOUR, hour);
		args.put(KEY_MINUTE, minute);
		args.put(KEY_DAYS, daysStr);
		args.put(KEY_INTERVAL, interval);
		args.put(KEY_REPEATING, (repeating ? 1 : 0));
		args.put(KEY_SOUND, sound);
		args.put(KEY_VIBRATE, (vibrate ? 1 : 0));
		args.put(KEY_LAST_RUN, lastRun);
		args.put(KEY_ACTION, action);
		args.put(KEY_EXTRA, extra);
		return mDatabase.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Execute the update schedule query
	 * @param scheduleInfo the schedule info to update
	 * @return true if successfully updated the schedule, false otherwise
	 */
	public boolean update(final ScheduleInfo scheduleInfo) {
		return update(scheduleInfo.id, scheduleInfo.enabled, scheduleInfo.hourOfDay, 
				scheduleInfo.minuteOfHour, scheduleInfo.days, scheduleInfo.interval,
				scheduleInfo.repeating, scheduleInfo.sound, scheduleInfo.vibrate,
				scheduleInfo.lastRun, scheduleInfo.action, scheduleInfo.extra);
	}
	
	public boolean updateAction(final ScheduleInfo scheduleInfo) {
		return update(scheduleInfo.id, KEY_ACTION, scheduleInfo.action);
	}
	
	public boolean updateDays(final ScheduleInfo scheduleInfo) {
		String days = toDaysStr(scheduleInfo.days);
		return update(scheduleInfo.id, KEY_DAYS, days);
	}
	
	public boolean updateEnabled(final ScheduleInfo scheduleInfo) {
		return update(scheduleInfo.id, KEY_ENABLED, scheduleInfo.enabled);
	}
	
	public boolean updateExtra(final ScheduleInfo scheduleInfo) {
		return update(scheduleInfo.id, KEY_EXTRA, scheduleInfo.extra);
	}
	
	public boolean updateInterval(final ScheduleInfo scheduleInfo) {
		return update(scheduleInfo.id, KEY_INTERVAL, scheduleInfo.interval);
	}
	
	public boolean updateLastRun(final ScheduleInfo scheduleInfo) {
		return update(scheduleInfo.id, KEY_LAST_RUN, scheduleInfo.lastRun);
	}
	
	public boolean updateRepeating(final ScheduleInfo scheduleInfo) {
		return update(scheduleInfo.id, KEY_REPEATING, scheduleInfo.repeating);
	}
	
	public boolean updateSound(final ScheduleInfo scheduleInfo) {
		return update(scheduleInfo.id, KEY_SOUND, scheduleInfo.sound);
	}
	
	public boolean updateTime(final ScheduleInfo scheduleInfo) {
		// These are two separate statements. Because of the short-circuit, the minute is written
		// only if the hour update matched a row.
		return update(scheduleInfo.id, KEY_HOUR, scheduleInfo.hourOfDay)
				&& update(scheduleInfo.id, KEY_MINUTE, scheduleInfo.minuteOfHour);
	}
	
	public boolean updateVibrate(final ScheduleInfo scheduleInfo) {
		return update(scheduleInfo.id, KEY_VIBRATE, scheduleInfo.vibrate);
	}
	
	/**
	 * Handles the actual SQL
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {
			// Column order matches KEYS and the INDEX_ constants. The declared type "interval"
			// contains "INT", so SQLite gives that column integer affinity.
			database.execSQL("create table " +
					ScheduleDatabase.DATABASE_TABLE + "( " +
					ScheduleDatabase.KEY_ROWID + " integer primary key autoincrement, " +
					ScheduleDatabase.KEY_ENABLED + " integer, " +
					ScheduleDatabase.KEY_HOUR + " integer, " +
					ScheduleDatabase.KEY_MINUTE + " integer, " +
					ScheduleDatabase.KEY_DAYS + " text, " +
					ScheduleDatabase.KEY_INTERVAL + " interval, " +
					ScheduleDatabase.KEY_REPEATING + " integer, " +
					ScheduleDatabase.KEY_SOUND + " text, " +
					ScheduleDatabase.KEY_VIBRATE + " integer, " +
					ScheduleDatabase.KEY_LAST_RUN + " integer, " +
					ScheduleDatabase.KEY_ACTION + " text, " +
					ScheduleDatabase.KEY_EXTRA + " text);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// nothing yet
		}

	}

}
