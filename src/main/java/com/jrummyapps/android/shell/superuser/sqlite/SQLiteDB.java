package com.jrummyapps.android.shell.superuser.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.jrummyapps.android.io.files.LocalFile;
import com.jrummyapps.android.io.permissions.FilePermission;
import com.jrummyapps.android.io.storage.Storage;
import com.jrummyapps.android.shell.tools.RootTools;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Allows manipulation of Sqlite Databases from root.
 */
public class SQLiteDB implements Closeable {

    /**
     * This is shared by every caller and read each time a query is built, so setLimit changes all
     * later getFields and getTable calls.
     */
    private static int limit = 10000;
    private static final Map<String, String> originalPermissions = new ConcurrentHashMap<>();
    public final LocalFile file;
    public final SQLiteDatabase database;
    private final boolean changedPermissions;

    private SQLiteDB(LocalFile file) {
        this.file = file;
        if (file.canRead() && file.canWrite()) {
            database = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE);
            changedPermissions = false;
        } else {
            List<LocalFile> files = new ArrayList<>();
            files.add(this.file);
            files.addAll(getDatabaseTempFiles(this.file));
            // Permissions must be changed before openDatabase, because opening read-write fails
            // without read and write access to the file. Only sidecar files that already exist are
            // included, and changedPermissions tells close whether to undo.
            tempChangePermissions(files);
            changedPermissions = true;
            database = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    /**
     * Get the names of all the columns in the provided table.
     *
     * @param database The database.
     * @param table    The table name.
     * @return Array of column names.
     */
    public static String[] getColumnNames(SQLiteDatabase database, String table) {
        LocalFile databaseFile = new LocalFile(database.getPath());
        List<LocalFile> databaseTempFiles = getDatabaseTempFiles(databaseFile);

        try {
            // Only the sidecar files are changed here because the database is already open. The
            // finally block undoes the change even when the query throws.
            tempChangePermissions(databaseTempFiles);
            // Null arguments select every column of every row, but only the cursor's column names
            // are read.
            Cursor c = database.query(table, null, null, null, null, null, null);
            String[] names = c.getColumnNames();
            c.close();
            return names;
        } finally {
            undoPermissionChanges(databaseTempFiles);
        }
    }

    /**
     * Collects only the SQLite rollback journal, WAL and shared-memory files that exist right now.
     * A file that SQLite creates later is not part of the list.
     */
    static ArrayList<LocalFile> getDatabaseTempFiles(LocalFile databaseFile) {
        ArrayList<LocalFile> files = new ArrayList<>();
        for (String suffix : new String[]{"-journal", "-wal", "-shm"}) {
            LocalFile tempFile = new LocalFile(databaseFile.path + suffix);
            if (tempFile.exists()) {
                files.add(tempFile);
            }
        }
        return files;
    }

    /**
     * Extract the fields from a database given the table name. The limit to the number of rows is
     * defined by {@link #limit}.<br><br> <b>Important:</b> This call is synchronous and can take
     * some time to complete.
     *
     * @param database  The database to get the fields from.
     * @param tableName the name of the table that will have its fields extracted...
     * @return Returns an ArrayList of the fields found.
     */
    public static ArrayList<Field> getFields(SQLiteDatabase database, String tableName) {
        return getFields(database, tableName, "*");
    }

    /**
     * Extract the fields from a database given the table name. The limit to the number of rows is
     * defined by {@link #limit}.<br><br> <b>Important:</b> This call is synchronous and can take
     * some time to complete.
     *
     * @param database  The database to get the fields from.
     * @param tableName the name of the table that will have its fields extracted...
     * @param columns   the columns to select.
     * @return Returns an ArrayList of the fields found.
     */
    public static ArrayList<Field> getFields(SQLiteDatabase database, String tableName, String columns) {
        LocalFile databaseFile = new LocalFile(database.getPath());
        List<LocalFile> databaseTempFiles = getDatabaseTempFiles(databaseFile);

        ArrayList<Field> result = new ArrayList<>();

        try {
            tempChangePermissions(databaseTempFiles);

            Cursor c =
                    database.rawQuery(String.format(Locale.ENGLISH, "SELECT %s FROM %s LIMIT %d", columns, tableName, limit),
                            null);
            String[] names = c.getColumnNames();
            // The result is flat and row-major, with one Field per cell. With 3 columns, the cell
            // at row r and column c is at position r * 3 + c.
            if (c.moveToFirst()) {
                do {
                    for (String name : names) {
                        int columnType;
                        // This is the same as the name's position in names, because the names come
                        // from this cursor.
                        int columnIndex = c.getColumnIndex(name);
                        Object data;
                        columnType = c.getType(columnIndex);
                        switch (columnType) {
                            case Cursor.FIELD_TYPE_STRING:
                                data = c.getString(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                data = c.getLong(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                data = c.getFloat(columnIndex);
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                data = c.getBlob(columnIndex);
                                break;
                            // Cursor.FIELD_TYPE_NULL lands here and is stored as null data.
                            default:
                                data = null;
                        }
                        result.add(new Field(name, columnIndex, columnType, data));
                    }
                } while (c.moveToNext());
            }
            c.close();
        } finally {
            undoPermissionChanges(databaseTempFiles);
        }
        return result;
    }

    /**
     * @return The maximum number of rows queried from a table.
     * @see #setLimit(int)
     */
    public static int getLimit() {
        return limit;
    }

    /**
     * Give a name to a table to return the table wrapped in a {@link Table} object. This call is
     * synchronous and can take some time to complete.
     *
     * @param database  The database.
     * @param tableName The name of the table that will have all it's data exported
     * @return Returns an object that represents the table and the data it contains.
     */
    public static Table getTable(SQLiteDatabase database, String tableName) {
        LocalFile databaseFile = new LocalFile(database.getPath());
        List<LocalFile> databaseTempFiles = getDatabaseTempFiles(databaseFile);

        ArrayList<Field> fields = new ArrayList<>();

        try {
            tempChangePermissions(databaseTempFiles);

            Cursor c =
                    database.rawQuery(String.format(Locale.ENGLISH, "SELECT %s FROM %s LIMIT %d", "*", tableName, limit),
                            null);
            ArrayList<Column> columns = new ArrayList<>();
            String[] columnNames = c.getColumnNames();
            // The count is taken from the limited query, so it is at most the limit and not the
            // table's full size.
            int numberOfRows = c.getCount();
            if (c.moveToFirst()) {
                do {
                    for (String name : columnNames) {
                        int columnType;
                        int index = c.getColumnIndex(name);
                        Object data;
                        columnType = c.getType(index);
                        switch (columnType) {
                            case Cursor.FIELD_TYPE_STRING:
                                data = c.getString(index);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                data = c.getLong(index);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                data = c.getDouble(index);
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                data = c.getBlob(index);
                                break;
                            default:
                                data = null;
                        }
                        Field field = new Field(name, index, columnType, data);
                        fields.add(field);
                    }
                } while (c.moveToNext());
            }
            // Splits the flat row-major field list into one Column per name. Each column's fields
            // stay in row order, so column.fields.get(r) is the cell in row r, which
            // buildWhereStatement relies on. For example, 2 columns and 3 rows give 6 fields, and
            // each Column gets 3.
            for (int columnIndex = 0, length = columnNames.length; columnIndex < length; columnIndex++) {
                ArrayList<Field> columnFields = new ArrayList<>();
                for (Field field : fields) {
                    if (field.columnName.equals(columnNames[columnIndex])) {
                        columnFields.add(field);
                    }
                }
                columns.add(new Column(columnFields, columnNames[columnIndex], columnIndex));
            }
            c.close();

            return new Table(columns, tableName, numberOfRows);
        } finally {
            undoPermissionChanges(databaseTempFiles);
        }
    }

    /**
     * Get the tables from a database. <br> <b>Important:</b> This call is
     * synchronous! Run it in the background.
     *
     * @param database the database
     * @return Returns an ArrayList of all the tables in the given database.
     */
    public static ArrayList<String> getTables(SQLiteDatabase database) {
        LocalFile databaseFile = new LocalFile(database.getPath());
        List<LocalFile> databaseTempFiles = getDatabaseTempFiles(databaseFile);

        try {
            tempChangePermissions(databaseTempFiles);

            ArrayList<String> tableNames = new ArrayList<>();
            // This lists every table in sqlite_master, including internal ones such as
            // sqlite_sequence when present.
            Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (c.moveToFirst()) {
                do {
                    tableNames.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();

            return tableNames;
        } finally {
            undoPermissionChanges(databaseTempFiles);
        }
    }

    /**
     * Permissions are loosened only around the open call and are changed back in finally, even if
     * opening throws. The returned handle keeps its access because file access is checked when the
     * file is opened.
     */
    public static SQLiteDatabase getWritableDatabase(String path) {
        LocalFile databaseFile = new LocalFile(path);
        if (databaseFile.canRead() && databaseFile.canWrite()) {
            return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } else {
            List<LocalFile> filesToChange = new ArrayList<>();
            filesToChange.add(databaseFile);
            filesToChange.addAll(getDatabaseTempFiles(databaseFile));
            tempChangePermissions(filesToChange);
            try {
                return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            } finally {
                undoPermissionChanges(filesToChange);
            }
        }
    }

    public static SQLiteDB open(LocalFile file) {
        return new SQLiteDB(file);
    }

    /**
     * Sets the maximum number of rows queried from a table.
     *
     * @param limit new maximum number of rows.
     */
    public static void setLimit(int limit) {
        // The value is placed directly in the LIMIT clause. In SQLite a negative limit means no
        // upper bound.
        SQLiteDB.limit = limit;
    }

    // Makes each file readable and writable for owner, group and others
    static void tempChangePermissions(List<LocalFile> files) {
        for (LocalFile file : files) {
            // Chmod only if not on primary storage
            if (Storage.isOnPrimaryStorage(file)) {
                continue;
            }
            FilePermission permissions = file.getFilePermissions();
            // Files whose permissions cannot be read are left as they are.
            if (permissions == null) {
                continue;
            }
            String origPermString = permissions.symbolicNotation;
            originalPermissions.putIfAbsent(file.path, FilePermission.convertSymbolicToNumericNotation(origPermString));
            StringBuilder permString = new StringBuilder();
            // Rewrites the first three characters of each triad to read and write and keeps every
            // other character, so execute bits are untouched. For example, "rw-------" becomes
            // "rw-rw-rw-", which converts to 666. This assumes the notation starts with the
            // owner's read bit and has no leading file-type character.
            for (int i = 0, length = origPermString.length(); i < length; i++) {
                if (i == 0 || i == 3 || i == 6) {
                    permString.append('r');
                } else if (i == 1 || i == 4 || i == 7) {
                    permString.append('w');
                } else {
                    permString.append(origPermString.charAt(i));
                }
            }
            String permNumb = FilePermission.convertSymbolicToNumericNotation(permString.toString());
            RootTools.chmod(permNumb, new File[]{file});
        }
    }

    static void undoPermissionChanges(List<LocalFile> files) {
        for (LocalFile file : files) {
            // Chmod only if not on primary storage
            if (Storage.isOnPrimaryStorage(file)) {
                continue;
            }
            // Only files whose mode was saved by tempChangePermissions are restored, to that saved
            // mode in numeric form.
            String permNumb = originalPermissions.remove(file.path);
            if (permNumb == null) {
                continue;
            }
            RootTools.chmod(permNumb, new File[]{file});
        }
    }

    public static int update(String path, String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        LocalFile databaseFile = new LocalFile(path);
        SQLiteDatabase writableDatabase = null;
        if (databaseFile.canRead() && databaseFile.canWrite()) {
            writableDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }

        List<LocalFile> filesToChange = new ArrayList<>();
        filesToChange.add(databaseFile);
        filesToChange.addAll(getDatabaseTempFiles(databaseFile));
        // Permissions are changed whether or not the file was already accessible, because the
        // journal, WAL or shared-memory files may still need write access during the update. The
        // undo in finally runs even if the update throws.
        tempChangePermissions(filesToChange);
        try {
            if (writableDatabase == null) {
                writableDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            }
            // Returns the number of rows changed.
            return writableDatabase.update(tableName, values, whereClause, whereArgs);
        } finally {
            if (writableDatabase != null) writableDatabase.close();
            undoPermissionChanges(filesToChange);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (database.isOpen()) database.close();
        } finally {
            // The finally block runs the undo even if close throws. Sidecar files are looked up
            // again at this point, so the undo covers whichever ones exist at close time.
            if (changedPermissions) {
                List<LocalFile> files = new ArrayList<>();
                files.add(file);
                files.addAll(getDatabaseTempFiles(file));
                undoPermissionChanges(files);
            }
        }
    }

    /**
     * SQLite's representation of a field within a table
     */
    public static class Field implements Parcelable {

        public static final Creator<Field> CREATOR = new Creator<Field>() {
            @Override
            public Field createFromParcel(Parcel source) {
                return new Field(source);
            }

            @Override
            public Field[] newArray(int size) {
                return new Field[size];
            }
        };
        /**
         * Name of the column
         */
        public final String columnName;
        /**
         * Index of the column
         */
        public final int columnIndex;
        /**
         * Type of Data
         */
        public final int type;
        /**
         * The data within the field
         */
        Object data;

        /**
         * Reads in exactly the order writeToParcel writes: name, index, type, data. Any change to
         * the order must be made on both sides.
         */
        protected Field(Parcel source) {
            columnName = source.readString();
            columnIndex = source.readInt();
            type = source.readInt();
            data = source.readValue(Object.class.getClassLoader());
        }

        protected Field(String columnName, int columnIndex, int type, Object data) {
            this.columnName = columnName;
            this.columnIndex = columnIndex;
            this.type = type;
            this.data = data;
        }

        /**
         * Converts the data to a string. Best for handling fields with type <code>TYPE_BLOB</code>
         * or <code>TYPE_NULL</code>.
         *
         * @return String representing the data while accounting for blobs and null types.
         */
        public String dataToString() {
            String stringData = null;
            // Null data gives "null" whatever the column type is, so the switch only sees non-null
            // values.
            if (data == null) return "null";
            switch (type) {
                case Cursor.FIELD_TYPE_BLOB:
                    stringData = "(data)";
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    stringData = data.toString();
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    stringData = data.toString();
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    stringData = "null";
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    stringData = (String) data;
                    break;
                default:
                    stringData = data.toString();
                    break;
            }
            return stringData;
        }

        /**
         * Converts the data to a string. Best for handling fields with type <code>TYPE_BLOB</code>
         * or <code>TYPE_NULL</code>.
         *
         * @param maxLength Maximum character length for the returned string
         * @return String representing the data while accounting for blobs and null types.
         */
        public String dataToString(int maxLength) {
            String dataString = dataToString();
            // At least one character has to fit in front of the three-character ellipsis. For
            // example, maxLength 10 on a 12-character "abcdefghijkl" gives "abcdefg...".
            if (maxLength < 4) {
                throw new IllegalArgumentException("Minimum maxLength is 4");
            } else if (dataString.length() <= maxLength) {
                return dataString;
            } else {
                return dataString.substring(0, maxLength - 3) + "...";
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Object getData() {
            return data;
        }

        /**
         * String input is parsed to match the column type. For example, "12" on an INTEGER field
         * becomes Integer 12 and "1.5" on a FLOAT field becomes Float 1.5. BLOB fields ignore
         * strings and keep their current data. An unparsable string is logged and stored
         * unchanged.
         */
        public void setData(Object data) {
            if (data instanceof String) {
                String sData = (String) data;
                try {
                    switch (type) {
                        case Cursor.FIELD_TYPE_FLOAT:
                            this.data = Float.parseFloat(sData);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            this.data = Integer.parseInt(sData);
                            break;
                        default:
                            this.data = data;
                    }
                } catch (NumberFormatException e) {
                    Log.w("SQL", "Cannot set field to " + sData + " when the type is " + type, e);
                    this.data = data;
                }
            } else {
                this.data = data;
            }
        }

        @Override
        public void writeToParcel(final Parcel dest, int flags) {
            dest.writeString(columnName);
            dest.writeInt(columnIndex);
            dest.writeInt(type);
            dest.writeValue(data);
        }

    }

    /**
     * A collection of all the fields for a given column.
     */
    public static class Column implements Parcelable {

        public static final Creator<Column> CREATOR = new Creator<Column>() {
            @Override
            public Column createFromParcel(Parcel source) {
                return new Column(source);
            }

            @Override
            public Column[] newArray(int size) {
                return new Column[size];
            }
        };

        public final String name;
        public final int index;
        public final ArrayList<Field> fields;

        /**
         * Reads the presence byte and then the list, name and index, mirroring writeToParcel. A
         * byte of 0 means the fields list was null.
         */
        protected Column(Parcel source) {
            if (source.readByte() == 1) {
                fields = new ArrayList<>();
                source.readList(fields, Field.class.getClassLoader());
            } else {
                fields = null;
            }
            name = source.readString();
            index = source.readInt();
        }

        protected Column(ArrayList<Field> fields, String name, int index) {
            this.fields = fields;
            this.name = name;
            this.index = index;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The presence byte lets a null list survive the parcel round trip.
            if (fields == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeList(fields);
            }
            dest.writeString(name);
            dest.writeInt(index);
        }
    }

    /**
     * A SQLite table wrapped as an object
     */
    public static class Table implements Parcelable {

        public static final Creator<Table> CREATOR = new Creator<Table>() {
            @Override
            public Table createFromParcel(Parcel source) {
                return new Table(source);
            }

            @Override
            public Table[] newArray(int size) {
                return new Table[size];
            }
        };

        public final ArrayList<Column> columns;
        public final String name;
        public final int numberOfRows;

        /**
         * Reads the presence byte and then the columns, name and row count, in writeToParcel's
         * order.
         */
        protected Table(Parcel source) {
            if (source.readByte() == 1) {
                columns = new ArrayList<>();
                source.readList(columns, Column.class.getClassLoader());
            } else {
                columns = null;
            }
            name = source.readString();
            numberOfRows = source.readInt();
        }

        protected Table(ArrayList<Column> columns, String name, int numberOfRows) {
            this.columns = columns;
            this.name = name;
            this.numberOfRows = numberOfRows;
        }

        /**
         * Identifies a row by requiring equality on every column whose value in that row is
         * printable. Numbers are inlined bare and other values are quoted with single quotes
         * doubled. For example, id 5 and name O'Neil give "id = 5 AND name = 'O''Neil'". Any other
         * row with the same values matches too.
         */
        private String buildWhereStatement(int rowIndex) {
            StringBuilder where = new StringBuilder();
            for (Column column : columns) {
                Field field = column.fields.get(rowIndex);
                String dataString = field.dataToString();
                // Empty values and the "null" and "(data)" markers from dataToString cannot be
                // matched by equality here, so those columns are left out. A text cell that
                // literally holds "null" or "(data)" is left out as well. If every column is
                // skipped the clause is "0", which matches no row.
                if (TextUtils.isEmpty(dataString) || dataString.equals("null") || dataString.equals("(data)")) {
                    continue;
                }
                if (where.length() > 0) where.append(" AND ");
                String db = column.name + " = ";
                if (field.data instanceof Number) {
                    where.append(db).append(field.data);
                } else {
                    // Escape single quotes so the value stays a literal
                    where.append(db).append("'").append(String.valueOf(field.data).replace("'", "''")).append("'");
                }
            }
            return where.length() > 0 ? where.toString() : "0";
        }

        /**
         * Names and values are paired by position, so values must be at least as long as names.
         * Values of any type not listed here are silently left out of the result.
         */
        public ContentValues buildContentValues(String[] names, Object[] values) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < names.length; i++) {
                Object value = values[i];
                String columnName = names[i];
                if (value == null) {
                    contentValues.putNull(columnName);
                } else if (value instanceof Boolean) {
                    contentValues.put(columnName, (Boolean) value);
                } else if (value instanceof Byte) {
                    contentValues.put(columnName, (Byte) value);
                } else if (value instanceof byte[]) {
                    contentValues.put(columnName, (byte[]) value);
                } else if (value instanceof Double) {
                    contentValues.put(columnName, (Double) value);
                } else if (value instanceof Float) {
                    contentValues.put(columnName, (Float) value);
                } else if (value instanceof Integer) {
                    contentValues.put(columnName, (Integer) value);
                } else if (value instanceof Long) {
                    contentValues.put(columnName, (Long) value);
                } else if (value instanceof Short) {
                    contentValues.put(columnName, (Short) value);
                } else if (value instanceof String) {
                    contentValues.put(columnName, (String) value);
                }
            }
            return contentValues;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * @param name Name of the column that you want to get.
         * @return The column or <code>null</code>.
         */
        public Column getColumn(String name) {
            // Returns the first column whose name matches exactly, with case-sensitive comparison.
            for (Column column : columns) {
                if (column.name.equals(name)) {
                    return column;
                }
            }
            return null;
        }

        /**
         * @return Array of column names in this table.
         */
        public String[] getColumnNames() {
            String[] names = new String[columns.size()];
            for (int i = 0, length = names.length; i < length; i++) {
                names[i] = columns.get(i).name;
            }
            return names;
        }

        /**
         * Row is an index into each column's fields, so it must be below the number of rows
         * loaded. The where clause carries its values inline, so no where arguments are passed.
         */
        public int update(String databasePath, int row, String[] names, Object[] values) {
            ContentValues contentValues = buildContentValues(names, values);
            String where = buildWhereStatement(row);
            return SQLiteDB.update(databasePath, name, contentValues, where, null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (columns == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeList(columns);
            }
            dest.writeString(name);
            dest.writeInt(numberOfRows);
        }

    }
}
