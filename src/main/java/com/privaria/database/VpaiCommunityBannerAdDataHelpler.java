/*
 * Caches community banner ads in the communityBannerAdDatas table: insert one BannerAd, read all
 * of them back, or clear the table. One instance per process is created lazily and owns its own
 * SQLOpenHelper. Each method opens the database, does its work in a transaction or a single query,
 * and closes the database before returning, so no handle is kept between calls. Failures are
 * logged at debug level and reported through the return value rather than thrown.
 */
package com.privaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvevan.vpaicloud.community.respond.BannerAd;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: VpaiCommunityBannerAdDataHelpler.java </p>
 * <p>Description: 用于提供对Community Banner database的数据插入、查找和删除的操作。 </p>
 */

public class VpaiCommunityBannerAdDataHelpler {

    private static final String TAG = "VpaiCommunityBannerAdDataHelpler";
    private static final String VpaiDBName = "720vpai.db";
    // 用于对数据的操作
    private SQLOpenHelper mSQLOpenHelper;
    
    // 用于使本类唯一化
    private static VpaiCommunityBannerAdDataHelpler mInstance = null;
    
    /**
     * Synchronized so that two threads cannot both see null and build two instances. Only the
     * Context from the first call is kept; later ones are ignored.
     */
    public static synchronized VpaiCommunityBannerAdDataHelpler getInstance(Context context) {
        // 如果mInstance为空，则创建此类的新实例。
        if (mInstance == null) {
            mInstance = new VpaiCommunityBannerAdDataHelpler(context);
        }
        return mInstance;
    }
    
    private VpaiCommunityBannerAdDataHelpler(Context context) {
        // The SQLOpenHelper constructor reads the app versionCode and throws a RuntimeException if
        // the package lookup fails; that exception escapes getInstance.
        mSQLOpenHelper = new SQLOpenHelper(context);
    }
    
    /**
     * 插入数据
     * @param bannerAd
     * @return 插入数据是否成功
     */
    public boolean insertBannerAd(BannerAd bannerAd) {
        // Starts true and is cleared only by a thrown exception. insert reports an SQLite error by
        // returning -1 rather than throwing, so that case still yields true.
        boolean result = true;
        SQLiteDatabase mDatabase;
        // 开启可写数据库，因为需要对数据库进行插入操作。
        mDatabase = mSQLOpenHelper.getWritableDatabase();
        // 数据操作控制事务
        mDatabase.beginTransaction();
        try {
            ContentValues BannerAdValue = new ContentValues();
            // A null bannerAd throws here, inside the try, so the transaction is rolled back and
            // false is returned.
            BannerAdValue.put("bannerid", bannerAd.bannerid);
            BannerAdValue.put("imageurl", bannerAd.imageurl);
            BannerAdValue.put("linkurl", bannerAd.linkurl);
            BannerAdValue.put("rank", bannerAd.rank);
            BannerAdValue.put("views", bannerAd.views);
            BannerAdValue.put("visible", bannerAd.visible);
            
            // The table has no key, so inserting the same bannerid twice stores two rows.
            mDatabase.insert("communityBannerAdDatas", null, BannerAdValue);
            // 设置事务的状态
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            // 若插入数据失败，在log中显示
            Log.d(TAG, "insert fail:" + e.getMessage());
            result = false;
        } finally {
            // 结束事务
            mDatabase.endTransaction();
        }
        // 关闭数据库的操作
        mDatabase.close();
        // 当插入数据成功时，返回TRUE
        return result;
    }
    
    /**
     * 查找所有的数据并添加到List
     * 
     * @return 返回List的数据格式
     */
    public List<BannerAd> getAllBannerAd() {
        // 设置返回类型：List存储BannerAd的容器
        List<BannerAd> dbBannerAdList = new ArrayList<BannerAd>();
        SQLiteDatabase mDatabase;
        // 开启可读数据库连接；查询操作需要使用。
        mDatabase = mSQLOpenHelper.getReadableDatabase();
        Cursor mCursor = null;
        // 查询指定表格中所有的数据
        // @param selectAll，查询表格中所有数据的命令。
        // @param mCursor 将查询结果添加到mCursor的链表中
        try {
            // There is no ORDER BY, so rows come back in SQLite's scan order, not sorted by rank.
            String selectAll = "select * from communityBannerAdDatas ";
            mCursor = mDatabase.rawQuery(selectAll, null);
            
            // 将查询的数据添加到dbBannerAdList的容器中
            while (mCursor.moveToNext()) {
                BannerAd mBannerAd = new BannerAd();
                // mCursor.getString(columnIndex)--根据对应的ColumnIndex获得对应属性所存的数值
                mBannerAd.bannerid = mCursor.getInt(mCursor.getColumnIndex("bannerid"));
                // Columns are found by name, so their order in the table does not matter; a NULL
                // text column reads back as null.
                mBannerAd.imageurl = mCursor.getString(mCursor.getColumnIndex("imageurl"));
                mBannerAd.linkurl = mCursor.getString(mCursor.getColumnIndex("linkurl"));
                mBannerAd.rank = mCursor.getInt(mCursor.getColumnIndex("rank"));
                mBannerAd.views = mCursor.getInt(mCursor.getColumnIndex("views"));
                mBannerAd.visible = mCursor.getInt(mCursor.getColumnIndex("visible"));
                // 将BannerAd添加到dbBannerAdList容器中
                dbBannerAdList.add(mBannerAd);
            }
            // 关闭结果Cursor
            mCursor.close();
        } catch (Exception e) {
            // An exception midway still returns the rows read so far, so a short list alone does
            // not mean the table is short.
            Log.d(TAG, "getAllBannerAd() fail:" + e.getMessage());
        }
        // 关闭数据库的操作
        mDatabase.close();
        // Never null: an empty table gives an empty list.
        return dbBannerAdList;
    }
    
    /**
     * 删除在表格中的所有数据
     * 
     * @return 数据删除是否成功
     */
    public boolean deleteAllBannerAd() {
        boolean result = true;
        SQLiteDatabase mDatabase;
        mDatabase = mSQLOpenHelper.getWritableDatabase();
        mDatabase.beginTransaction();
        try {
            String deleteDB = "DELETE FROM communityBannerAdDatas";
            // Removes every row but keeps the table. An SQL error thrown here clears result and
            // rolls the delete back.
            mDatabase.execSQL(deleteDB);
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "-----Delete fail:" + e.getMessage());
            result = false;
        } finally {
            mDatabase.endTransaction();
        }
        mDatabase.close();
        return result;
    }
}
