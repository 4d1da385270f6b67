/*
 * Reads and writes only the path and mode columns of the same filter_and_bilat table that
 * FilterData uses, through FilterSQLHelper. Rows inserted here leave level empty, and each call
 * opens and closes its own writable database.
 */
package com.pelvevan.vpailib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FilterDatabase {
    private static FilterDatabase mInstance = null;
    private FilterSQLHelper mHelper;

    public FilterDatabase(Context context) {
        mHelper = new FilterSQLHelper(context);
    }

    /**
     * Synchronized lazy singleton; only the context passed on the first call is used.
     */
    public static synchronized FilterDatabase getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FilterDatabase(context);
        }
        return mInstance;
    }

    public long insert(String path, int mode) {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FilterSQLHelper.FILTER_FILE_FIELD_PATH, path);
        values.put(FilterSQLHelper.FILTER_FILE_FIELD_MODE, mode);

        long rid = db.insert(FilterSQLHelper.FILTER_FILE_TABLE_NAME, null, values);
        db.close();

        return rid;
    }

    /**
     * Returns the mode of the last matching row in cursor order, or -1 when no row has this path.
     */
    public int query(String path) {
        int mode = -1;

        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.query(FilterSQLHelper.FILTER_FILE_TABLE_NAME, null,
                FilterSQLHelper.FILTER_FILE_FIELD_PATH + "=?",
                new String[]{path}, null, null, null);

        // Each row overwrites mode, so with duplicate rows for one path the last one read wins.
        while (c.moveToNext()) {
            mode = c.getInt(c.getColumnIndex(FilterSQLHelper.FILTER_FILE_FIELD_MODE));
        }

        db.close();
        c.close();

        return mode;
    }

    public void delete(String path) {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        db.delete(FilterSQLHelper.FILTER_FILE_TABLE_NAME,
                FilterSQLHelper.FILTER_FILE_FIELD_PATH + "=?", new String[]{path});

        db.close();
    }

    /**
     * Clears the whole table, including rows written through FilterData.
     */
    public void delete() {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        db.delete(FilterSQLHelper.FILTER_FILE_TABLE_NAME, null, null);

        db.close();
    }
}
