/*
 * Opens the shared database file and creates the filter_and_bilat table used by FilterData and
 * FilterDatabase. The schema version handed to SQLiteOpenHelper is the app's versionCode, read
 * from the package manager at construction.
 */
package com.pelvevan.vpailib.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FilterSQLHelper extends SQLiteOpenHelper {
    public static final String TAG = "Vpai_FilterFileData";

    public static final String FILTER_FILE_TABLE_NAME = "filter_and_bilat";
    public static final String FILTER_FILE_FIELD_PATH = "path";
    public static final String FILTER_FILE_FIELD_MODE = "mode";
    public static final String FILTER_BILAT_LEVEL = "level";

    private static final String FILTER_FILE_DB_NAME = "720vpai_filter.db";

    /**
     * Because the version is the versionCode, any app update that raises it triggers onUpgrade; a
     * lower versionCode triggers the default onDowngrade, which throws.
     */
    public FilterSQLHelper(Context context) {
        super(context, FILTER_FILE_DB_NAME, null,
                getDatabaseVersion(context));

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: ");

        // The columns are path TEXT, mode INTEGER and level INTEGER, with no primary key or unique
        // constraint, so duplicate paths are allowed; the extra spaces are only whitespace inside
        // the SQL.
        String sql = "CREATE TABLE IF NOT EXISTS "
                + FILTER_FILE_TABLE_NAME // filter_and_bilat
                + "(" + FILTER_FILE_FIELD_PATH + "          " + "TEXT,"
                + FILTER_FILE_FIELD_MODE + "      " + "INTEGER,"
                + FILTER_BILAT_LEVEL + "          " + "INTEGER);";
        db.execSQL(sql);
    }

    /**
     * Empty, so after a version change the existing table and its rows stay as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A missing package turns into a RuntimeException, which makes the helper constructor fail.
     */
    public static int getDatabaseVersion(Context context) {
        int version;

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(
                    "couldn't get version code for " + context);
        }
        return version;
    }
}
