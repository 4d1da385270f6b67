/*
 * Defines and upgrades the schema of the local database file: a device table, two post tables with
 * identical columns and a banner table. None of the tables has a key or constraint, so duplicate
 * rows are allowed. The schema version is the installed app's versionCode. The first open creates
 * the tables, and any later open under a higher versionCode runs onUpgrade, which replays the same
 * CREATE statements. Because each statement uses IF NOT EXISTS, an upgrade only adds tables that
 * are missing; existing tables keep their rows and their columns.
 */
package com.privaria.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * <p>Title: SQLOpenHelper.java </p>
 * <p>Description: 创建和管理数据库各表格的操作 </p>
 */

public class SQLOpenHelper extends SQLiteOpenHelper {
    
    private static final String TAG = "SQLOpenHelper";
    
    // 本地数据库名称
    private static final String VpaiDBName = "720vpai.db";
    
    /**
     * Nothing is opened yet; the platform helper creates or upgrades the file on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public SQLOpenHelper(Context context) {
        super(context, VpaiDBName, null, getDatabaseVersion(context));
        // The version is looked up a second time just for this log line.
        Log.d(TAG, TAG+"->version:"+getDatabaseVersion(context));
    }
    
    /**
     * Runs once, when the file has no schema version yet, inside the platform helper's
     * transaction, so a failing statement leaves no partial schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        
        // print the log
        Log.d(TAG, TAG+"->onCreate()");
        
        // 创建device数据库
        db.execSQL(
                
                "CREATE TABLE IF NOT EXISTS deviceinfo ("+
                
                "mac          TEXT,"+
                "deviceid     TEXT,"+
                "version      INTEGER,"+
                "newversion   INTEGER,"+
                "isupdate     INTEGER,"+
                "product      TEXT,"+
                "manufactory  TEXT,"+
                "module       TEXT,"+
                "newdeviceid  TEXT,"+
                "changelog    TEXT);"
                
        );
        
        // 创建community数据库中的community recommend postView
        db.execSQL(
                
                "CREATE TABLE IF NOT EXISTS communityRecommendPartDatas ("+
                
                "postid        INTEGER,"+
                "forumid       INTEGER,"+
                "authorid      INTEGER,"+
                "authoruid     TEXT,"+
                "author        TEXT,"+
                "authorimg     TEXT,"+
                "ipaddr        TEXT,"+
                "thumburl      TEXT,"+
                "content       TEXT,"+
                "addr          TEXT,"+
                "createtime    TEXT,"+
                "rank          TEXT,"+
                "views         INTEGER,"+
                "favs          INTEGER,"+
                "up            INTEGER,"+
                "down          INTEGER,"+
                "comments      INTEGER,"+
                "isbest        INTEGER,"+
                "status        INTEGER,"+
                "url           TEXT);"
        );
        
        // 创建community数据库中的community new postView
        db.execSQL(
               
                "CREATE TABLE IF NOT EXISTS communityNewPartDatas ("+
                
                "postid        INTEGER,"+
                "forumid       INTEGER,"+
                "authorid      INTEGER,"+
                "authoruid     TEXT,"+
                "author        TEXT,"+
                "authorimg     TEXT,"+
                "ipaddr        TEXT,"+
                "thumburl      TEXT,"+
                "content       TEXT,"+
                "addr          TEXT,"+
                "createtime    TEXT,"+
                "rank          TEXT,"+
                "views         INTEGER,"+
                "favs          INTEGER,"+
                "up            INTEGER,"+
                "down          INTEGER,"+
                "comments      INTEGER,"+
                "isbest        INTEGER,"+
                "status        INTEGER,"+
                "url           TEXT);"
       );
        
        // 创建community数据库中的community BannerAdView
        db.execSQL(
               
                "CREATE TABLE IF NOT EXISTS communityBannerAdDatas ("+
                
                "bannerid      INTEGER,"+
                "imageurl      TEXT,"+
                "linkurl       TEXT,"+
                "rank          INTEGER,"+
                "views         INTEGER,"+
                "visible       INTEGER);"
       );
    }

    /**
     * Called when the stored version is lower than the current versionCode, for example 12 stored
     * and 13 installed; oldVersion and newVersion are not used.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        // print the Log
        Log.d(TAG, TAG+"->onUpgrade()");
        
        // Nothing is dropped or migrated here, so rows cached under the old version survive the
        // upgrade.
        onCreate(db);
    }
    
    // 得到当前应用的版本号
    public static int getDatabaseVersion(Context ctx) {
        int DatabaseVer;
        try {
            // Looks up this app's own package. Flag 0 asks for no extra sections, which is enough
            // because only versionCode is read.
            PackageInfo pkgInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // The versionCode becomes the database version, so every release with a higher
            // versionCode counts as a schema upgrade even when the tables are unchanged.
            DatabaseVer = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is turned into an unchecked exception. The constructor,
            // and every data helper built on it, then fails instead of opening with a made-up
            // version.
            throw new RuntimeException("couldn't get version code for "+ctx);
        }
        return DatabaseVer;
    }

}
