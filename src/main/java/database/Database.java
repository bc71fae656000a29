/*
 * Keeps one SQLite helper at a time, created lazily, and offers static helpers that turn each
 * result row into a DataRow of column name to text. getDatabase recreates the helper when the
 * application context changes, and useDatabase chooses which file the next open uses. Every helper
 * goes through getDatabase, so a switch applies to all of them. On first creation, the schema
 * script in the assets runs one statement at a time.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.App;
import com.melvovio.app.utils.DataRow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's local SQLite database; the schema ships in assets/schema.sql. In the full app a sync
 * fills it. A where column may already hold conditions ("parentId == '0' AND eventid"); the value
 * is bound to its last column.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onUpgrade, which does nothing here, on files made under a lower
     * version.
     */
    private static final int VERSION = 1;
    private static Database instance;
    private static String name = "app";
    private final Context context;

    private Database(Context context) {
        super(context, name + ".db", null, VERSION);
        this.context = context;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        // The context is compared by identity, so a different context object closes the old helper
        // and opens a new one.
        if (instance == null || instance.context != App.context()) {
            if (instance != null) instance.close();
            instance = new Database(App.context());
        }
        // getWritableDatabase creates the file and runs onCreate on first use; after that, the
        // helper returns its already open database.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = context.getAssets().open("schema.sql")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole asset is read into memory before it is split; a read of 0 or -1 bytes ends
            // the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The script is split at every semicolon, so no statement may contain one itself;
            // blank pieces, such as the one after the last semicolon, are skipped.
            for (String statement : out.toString("UTF-8").split(";")) {
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable schema makes the open fail instead of leaving an empty
            // database.
            throw new IllegalStateException("schema.sql", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static List<DataRow> rawQuery(String sql, String... args) {
        List<DataRow> rows = new ArrayList<>();
        if (Arrays.asList(args).contains(null)) {
            // a null value matches no row, as "= NULL" is never true in SQL
            return rows;
        }
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = getDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                DataRow row = new DataRow();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString returns numbers in their text form and null for SQL NULL.
                    row.values.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static List<DataRow> queryOrdered(String table, String column, String value, String orderBy) {
        // table, column and orderBy go into the SQL text exactly as given; only value is bound as
        // a parameter.
        return rawQuery("SELECT * FROM " + table + " WHERE " + column + " = ?" + (orderBy != null ? " ORDER BY " + orderBy : ""), value);
    }

    public static List<DataRow> getAll(String table, String column, String value) {
        return queryOrdered(table, column, value, null);
    }

    /**
     * The first row where column = value, or an empty row (without "id") when none matches.
     */
    public static DataRow getRow(String table, String column, String value) {
        List<DataRow> rows = rawQuery("SELECT * FROM " + table + " WHERE " + column + " = ? LIMIT 1", value);
        // A null value also yields the empty row, through rawQuery.
        return rows.isEmpty() ? new DataRow() : rows.get(0);
    }

    public static int count(String table, String column, String value) {
        // A null value counts as no match, as in rawQuery, instead of being bound.
        if (value == null) {
            return 0;
        }
        try (Cursor cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?", new String[]{value})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public static long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when SQLite rejects the row.
        return getDatabase().insert(table, null, values);
    }

    public static int update(String table, ContentValues values, String whereClause, String... whereArgs) {
        // Returns the number of rows changed.
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    public static int delete(String table, String column, String value) {
        // Returns the number of rows deleted.
        return getDatabase().delete(table, column + " = ?", new String[]{value});
    }

    /**
     * The first row of the table matching the where clause, whose ? take the arguments, or an
     * empty row.
     */
    public static DataRow getFirstWhere(String table, String where, String[] args) {
        List<DataRow> rows = rawQuery("SELECT * FROM " + table + " WHERE " + where + " LIMIT 1", args);
        return rows.isEmpty() ? new DataRow() : rows.get(0);
    }

    /**
     * Selects the database file ("app" is the app's own) that the static helpers open next.
     */
    public static synchronized void useDatabase(String databaseName) {
        // Only a change of name closes the open helper; the next getDatabase then opens the newly
        // named file.
        if (!databaseName.equals(name)) {
            if (instance != null) {
                instance.close();
                instance = null;
            }
            name = databaseName;
        }
    }

    public static int countRows(String table) {
        // Nothing is bound here, so table goes straight into the SQL text.
        try (Cursor cursor = getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
