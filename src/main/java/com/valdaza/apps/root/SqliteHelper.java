/*
 * Runs the sqlite3 command-line tool in a child shell to read and change one database file, and
 * hands the query text back as Java strings and lists. Every method builds one full command line
 * with the same steps: quote the file path, escape table and column names and values for a
 * double-quoted shell argument, add the SQL, and discard stderr. It then runs the line through
 * Shell and parses stdout. The shell is "su" or "sh", chosen once in the constructor. getTable is
 * built on getColumns and getColumnValues, so one call starts a sqlite3 process for the table info
 * and one more for each column.
 */
package com.valdaza.apps.root;

import android.util.Log;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SqliteHelper {
	
	private static final String TAG = "SqliteHelper";
	/**
	 * Path to the sqlite3 binary as found by RootUtils.findUtility; it is pasted unquoted at the
	 * start of every command.
	 */
	private String sqlite3;
	/**
	 * Set only in the constructor from File.canRead, so a change in permissions later does not
	 * switch between "su" and "sh".
	 */
	private boolean mNeedRootShell;
	private File mDatabase;
	
	public SqliteHelper(File database) {
		mDatabase = database;
		sqlite3 = RootUtils.findUtility("sqlite3");
		mNeedRootShell = !database.canRead();
	}
	
	// quotes a file path as a single-quoted shell argument
	private static String quotePath(File file) {
		// Closes the quote, adds an escaped quote and reopens it, so the path a'b becomes
		// 'a'\''b'.
		return "'" + file.getPath().replace("'", "'\\''") + "'";
	}
	
	// escapes a name for use inside a double-quoted shell argument
	private static String escapeName(String name) {
		if (name == null)
			return null;
		// Backslashes are doubled first so that the backslashes added for the later characters are
		// not doubled again.
		return name.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}
	
	// escapes a value for a single-quoted SQL literal inside a double-quoted shell argument
	private static String escapeValue(String value) {
		if (value == null)
			return null;
		// The SQL step runs first: O'Brien becomes O''Brien inside the SQL literal. The
		// shell-level escapes are then added on top of that result.
		return value.replace("'", "''").replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("$", "\\$").replace("`", "\\`");
	}
	
	public boolean deleteRow(String table, String column, String name) {
		String shell = mNeedRootShell ? "su" : "sh";
		String cmd = sqlite3 + " " + quotePath(mDatabase) + " \"DELETE FROM " + escapeName(table) + " WHERE " +
					 escapeName(column) + "='" + escapeValue(name) + "'\" 2>/dev/null";
		Shell.CommandResult cr = new Shell(shell).run(cmd);
		// Success is judged only from the CommandResult, because stderr is sent to /dev/null and
		// no output is read.
		return cr.success();
	}
	
	public List<String> getColumnValues(String table, String column) {
		List<String> values = new ArrayList<String>();
		String shell = mNeedRootShell ? "su" : "sh";
		// List mode prints one value per line, and -nullvalue makes NULL cells print as a single
		// space rather than as an empty line.
		String cmd = sqlite3 + " -list -nullvalue ' ' " + quotePath(mDatabase) + " " +
					 "\"SELECT " + escapeName(column) + " FROM " + escapeName(table) + "\" 2>/dev/null";
		Shell.CommandResult cr = new Shell(shell).run(cmd);
		if (cr.stdout != null)
    		values = new LinkedList<String>(Arrays.asList(cr.stdout.split("\n")));
		return values;
	}
	
	public List<String> getColumns(String table) { 
		List<String> columns = new ArrayList<String>();
		String shell = mNeedRootShell ? "su" : "sh";
		String cmd = sqlite3 + " " + quotePath(mDatabase) + " \"PRAGMA table_info( " + escapeName(table) + " ) \" 2>/dev/null";
		Shell.CommandResult cr = new Shell(shell).run(cmd);
    	
    	if (cr.stdout != null)
    		for (String line : cr.stdout.split("\n")) {
    			String[] parts = line.split("\\|");
    			// Field 1 is the column name, and lines with no '|' are skipped. For
    			// "0|id|INTEGER|0||1" this adds "id".
    			if (parts.length > 1)
    				columns.add(parts[1]);
    		}
    	return columns;
    }
	
	public List<String> getRow(String table, String column, String name) {
		String shell = mNeedRootShell ? "su" : "sh";
		String cmd = sqlite3 + " " + quotePath(mDatabase) + " \"SELECT * FROM " + escapeName(table) + 
					 " WHERE " + escapeName(column) + "='" + escapeValue(name) + "'\" 2>/dev/null";
		Shell.CommandResult cr = new Shell(shell).run(cmd);
		// Blank output means no row matched, and the method returns null in that case. Otherwise
		// the whole stdout is split on '|' into field strings.
		if (cr.stdout != null && !cr.stdout.trim().equals(""))
			return Arrays.asList(cr.stdout.split("\\|"));
		return null;
	}
	
	public List<String[]> getRows(String table) {
		return getRows(table, 1000);
	}
	
	public List<String[]> getRows(String table, int limit) {
		// A marker string used for NULL so that a NULL cell can be told apart from an empty text
		// cell. Matching cells come back as the text "null".
		String NULL = "@@NULL@@";
		List<String[]> rows = new ArrayList<String[]>();
		String shell = mNeedRootShell ? "su" : "sh";
		String cmd = sqlite3 + " -nullvalue '" + NULL + "' " + quotePath(mDatabase) + 
					 " \"SELECT * FROM " + escapeName(table) + " LIMIT " + limit + "\" 2>/dev/null";
		Shell.CommandResult cr = new Shell(shell).run(cmd);
		if (cr.success() && cr.stdout != null) {
			// Splits on runs of CR/LF, so blank lines and Windows line endings do not create empty
			// rows.
			for (String value : cr.stdout.split("[\r\n]+")) {
				String[] line = value.split("\\|");
				for (int i = 0; i < line.length; i++)
					if (line[i].equals(NULL))
						line[i] = "null";
				rows.add(line);
			}
		}
		return rows;
	}
	
	public List<HashMap<String, Object>> getTable(String table, int limit) {
		// Column-major result: each map has "name" set to the column name and "values" set to a
		// String[] of that column's cells in the order sqlite returns them.
		List<HashMap<String, Object>> values = new ArrayList<HashMap<String, Object>>();
		List<String> columns = getColumns(table);
		for (String column : columns) {
			Log.i(TAG, "column: " + column);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", column);
			List<String> vals = getColumnValues(table, column);
			map.put("values", vals.toArray(new String[0]));
			values.add(map);
		}
		return values;
	}
	
	public List<String> getTables() {
		try {
			String shell = mNeedRootShell ? "su" : "sh";
			String cmd = sqlite3 + " " + quotePath(mDatabase) + " .tables 2>/dev/null";
			Shell.CommandResult cr = new Shell(shell).run(cmd);
	    	if (cr != null && cr.stdout != null)
	    		return Arrays.asList(cr.stdout.split("\\s+"));
		} catch (Exception e) {
			// return null on failure
		}
		return null;
	}
	
	/**
	 * Every value is written as a quoted text literal in table-column order, so the array length
	 * must match the column count. {"a","b"} gives VALUES('a','b'). INSERT OR REPLACE overwrites a
	 * row that has the same unique key.
	 */
	public boolean insertValues(String table, String values[]) {
		String shell = mNeedRootShell ? "su" : "sh";
		StringBuilder cmd = new StringBuilder();
		int length = values.length;
		int last = length-1;
		cmd.append(sqlite3 + " " + quotePath(mDatabase) + " \"");
		cmd.append("INSERT OR REPLACE INTO " + escapeName(table) + " ");
		cmd.append("VALUES(");
		for (int i = 0; i < length; i++) {
			// A null element makes escapeValue return null, and string concatenation then writes
			// the text 'null' instead of an SQL NULL.
			cmd.append("'" + escapeValue(values[i]) + "'");
			if (i < last)
				cmd.append(",");
		}
		cmd.append(")\" 2>/dev/null");
		Shell.CommandResult cr = new Shell(shell).run(cmd.toString());
		return cr.success();
	}
	
}
