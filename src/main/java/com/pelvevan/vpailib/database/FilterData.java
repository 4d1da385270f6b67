/*
 * Stores and reads rows of path, mode and level in the filter_and_bilat table through
 * FilterSQLHelper. Each method opens a writable database, does one insert, query or delete, and
 * closes it again, so no connection is held between calls. getInstance lazily builds one shared
 * instance, while the public constructor still allows separate ones over the same database file.
 */
package com.pelvevan.vpailib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FilterData {
    private static FilterData mInstance = null;
    private FilterSQLHelper mHelper;

    public FilterData(Context context) {
        mHelper = new FilterSQLHelper(context);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context from the
     * first call is kept and later context arguments are ignored.
     */
    public static synchronized FilterData getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FilterData(context);
        }
        return mInstance;
    }

    public long insert(String path, int mode, int level) {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FilterSQLHelper.FILTER_FILE_FIELD_PATH, path);
        values.put(FilterSQLHelper.FILTER_FILE_FIELD_MODE, mode);
        values.put(FilterSQLHelper.FILTER_BILAT_LEVEL, level);


        // Returns the new row id, or -1 if the insert fails; the table has no unique key, so
        // inserting a path twice adds a second row.
        long rid = db.insert(FilterSQLHelper.FILTER_FILE_TABLE_NAME, null, values);
        db.close();

        return rid;
    }

    /**
     * Flattens the results: each matching row adds its mode and then its level, so rows (1,3) and
     * (2,5) give [1, 3, 2, 5]; no match gives an empty list.
     */
    public List<Integer> query(String path) {
        List<Integer> list = new ArrayList<>();

        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.query(FilterSQLHelper.FILTER_FILE_TABLE_NAME, null,
                FilterSQLHelper.FILTER_FILE_FIELD_PATH + "=?",
                new String[]{path}, null, null, null);

        while (c.moveToNext()) {
            int mode = c.getInt(c.getColumnIndex(FilterSQLHelper.FILTER_FILE_FIELD_MODE));
            int level = c.getInt(c.getColumnIndex(FilterSQLHelper.FILTER_BILAT_LEVEL));
            list.add(mode);
            list.add(level);
        }

        c.close();
        db.close();

        return list;
    }

    public void delete(String path) {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        db.delete(FilterSQLHelper.FILTER_FILE_TABLE_NAME,
                FilterSQLHelper.FILTER_FILE_FIELD_PATH + "=?", new String[]{path});

        db.close();
    }

    /**
     * No where clause, so every row in the table is removed.
     */
    public void delete() {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        db.delete(FilterSQLHelper.FILTER_FILE_TABLE_NAME, null, null);

        db.close();
    }
}
