/*
 * Caches posts of the community's recommended list in communityRecommendPartDatas. It uses the
 * same columns and mapping as the newest-list cache but a separate table, so clearing one leaves
 * the other intact. A lazily built single instance holds its own SQLOpenHelper; insertPost,
 * getAllPost and deleteAllPost each open the database, run one transaction or query, and close it
 * again. Only the url of a post's first attachment is stored, and each Post read back carries a
 * new one-element attachment array with that url. Failures go to the debug log and show in the
 * return value rather than as exceptions.
 */
package com.privaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvevan.vpaicloud.community.respond.Attachment;
import com.pelvevan.vpaicloud.community.respond.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: VpaiCommunityRecommendPartDataHelpler.java </p>
 * <p>Description: 用于提供对Community RecommendPart database的数据插入、查找和删除的操作。 </p>
 */

public class VpaiCommunityRecommendPartDataHelpler {

    private static final String TAG = "VpaiCommunityRecommendPartDataHelpler";
    private static final String VpaiDBName = "720vpai.db";
    // 用于对数据的操作
    private SQLOpenHelper mSQLOpenHelper;
    
    // 用于使本类唯一化
    private static VpaiCommunityRecommendPartDataHelpler mInstance = null;
    
    /**
     * The class lock keeps two first calls from building two instances; a Context passed after the
     * first call has no effect.
     */
    public static synchronized VpaiCommunityRecommendPartDataHelpler getInstance(Context context) {
        // 如果mInstance为空，则创建此类的新实例。
        if (mInstance == null) {
            mInstance = new VpaiCommunityRecommendPartDataHelpler(context);
        }
        return mInstance;
    }
    
    private VpaiCommunityRecommendPartDataHelpler(Context context) {
        // Throws a RuntimeException if the app's versionCode cannot be read, and that exception
        // propagates out of getInstance.
        mSQLOpenHelper = new SQLOpenHelper(context);
    }
    
    /**
     * 插入数据
     * 
     * @param post
     * @return 插入数据是否成功
     */
    public boolean insertPost(Post post) {
        // Only an exception inside the try turns this false. insert signals an SQLite failure by
        // returning -1, and that case still yields true.
        boolean result = true;
        SQLiteDatabase mDatabase;
        // 开启可写数据库，因为需要对数据库进行插入操作。
        mDatabase = mSQLOpenHelper.getWritableDatabase();
        // 数据操作控制事务
        mDatabase.beginTransaction();
        // Because the insert runs in a transaction, a throw before or during it ends with
        // endTransaction rolling back, so nothing is written.
        try {
            ContentValues PostValue = new ContentValues();
            PostValue.put("postid", post.postid);
            PostValue.put("forumid", post.forumid);
            PostValue.put("authorid", post.authorid);
            PostValue.put("authoruid", post.authoruid);
            PostValue.put("author", post.author);
            PostValue.put("authorimg", post.authorimg);
            PostValue.put("ipaddr", post.ipaddr);
            PostValue.put("thumburl", post.thumburl);
            PostValue.put("content", post.content);
            PostValue.put("addr", post.addr);
            PostValue.put("createtime", post.createtime);
            PostValue.put("rank", post.rank);
            PostValue.put("views", post.views);
            PostValue.put("favs", post.favs);
            PostValue.put("up", post.up);
            PostValue.put("down", post.down);
            PostValue.put("comments", post.comments);
            PostValue.put("isbest", post.isbest);
            PostValue.put("status", post.status);
            // atts must be non-null with a first element; otherwise this throws, the row is not
            // inserted and false is returned. Any further attachments are dropped.
            PostValue.put("url", post.atts[0].url);
            
            // Rows have no key, so storing the same postid twice produces two rows.
            mDatabase.insert("communityRecommendPartDatas", null, PostValue);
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
    public List<Post> getAllPost() {
        // 设置返回类型：List存储Post的容器
        List<Post> dbPostList = new ArrayList<Post>();
        SQLiteDatabase mDatabase;
        // 开启可读数据库连接；查询操作需要使用。
        mDatabase = mSQLOpenHelper.getReadableDatabase();
        Cursor mCursor = null;
        // 查询指定表格中所有的数据
        // @param selectAll，查询表格中所有数据的命令。
        // @param mCursor 将查询结果添加到mCursor的链表中
        try {
            // Rows come back in scan order, since the query has no ORDER BY.
            String selectAll = "select * from communityRecommendPartDatas ";
            mCursor = mDatabase.rawQuery(selectAll, null);
            
            // 将查询的数据添加到dbPostList的容器中
            while (mCursor.moveToNext()) {
                Post dbPost = new Post();
                // Created first so that the stored url has somewhere to go. The rebuilt post
                // always has exactly one attachment, carrying only its url.
                dbPost.atts = new Attachment[1];
                dbPost.atts[0] = new Attachment();
                // mCursor.getString(columnIndex)--根据对应的ColumnIndex获得对应属性所存的数值

                dbPost.postid = mCursor.getInt(mCursor.getColumnIndex("postid"));
                dbPost.forumid = mCursor.getInt(mCursor.getColumnIndex("forumid"));
                dbPost.authorid = mCursor.getInt(mCursor.getColumnIndex("authorid"));
                dbPost.authoruid = mCursor.getString(mCursor.getColumnIndex("authoruid"));
                dbPost.author = mCursor.getString(mCursor.getColumnIndex("author"));
                dbPost.authorimg = mCursor.getString(mCursor.getColumnIndex("authorimg"));
                dbPost.ipaddr = mCursor.getString(mCursor.getColumnIndex("ipaddr"));
                dbPost.thumburl = mCursor.getString(mCursor.getColumnIndex("thumburl"));
                dbPost.content = mCursor.getString(mCursor.getColumnIndex("content"));
                dbPost.addr = mCursor.getString(mCursor.getColumnIndex("addr"));
                dbPost.createtime = mCursor.getString(mCursor.getColumnIndex("createtime"));
                // The rank column is declared TEXT. A number stored there is read back through
                // getInt's conversion, for example "7" gives 7, and text that is not a number
                // gives 0.
                dbPost.rank = mCursor.getInt(mCursor.getColumnIndex("rank"));
                dbPost.views = mCursor.getInt(mCursor.getColumnIndex("views"));
                dbPost.favs = mCursor.getInt(mCursor.getColumnIndex("favs"));
                dbPost.up = mCursor.getInt(mCursor.getColumnIndex("up"));
                dbPost.down = mCursor.getInt(mCursor.getColumnIndex("down"));
                dbPost.comments = mCursor.getInt(mCursor.getColumnIndex("comments"));
                dbPost.isbest = mCursor.getInt(mCursor.getColumnIndex("isbest"));
                dbPost.status = mCursor.getInt(mCursor.getColumnIndex("status"));
                // url is read with getString, so a stored NULL comes back as a null url on the
                // attachment.
                dbPost.atts[0].url = mCursor.getString(mCursor.getColumnIndex("url"));
                // 将Post添加到dbPostList容器中
                dbPostList.add(dbPost);
            }
            // 关闭结果Cursor
            mCursor.close();
        } catch (Exception e) {
            // Rows collected before the exception are still returned, so the caller cannot tell a
            // partial read from a complete one.
            Log.d(TAG, "getAllPost() fail:" + e.getMessage());
        }
        // 关闭数据库的操作
        mDatabase.close();
        // The list is never null; no rows means an empty list.
        return dbPostList;
    }
    
    /**
     * 删除在表格中的所有数据
     * 
     * @return 数据删除是否成功
     */
    public boolean deleteAllPost() {
        boolean result = true;
        SQLiteDatabase mDatabase;
        mDatabase = mSQLOpenHelper.getWritableDatabase();
        mDatabase.beginTransaction();
        try {
            String deleteDB = "DELETE FROM communityRecommendPartDatas";
            // DELETE without WHERE removes every row and keeps the table. If it throws, the
            // transaction is rolled back and false is returned.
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
