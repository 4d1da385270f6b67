/*
 * Keeps a single shared store of DeviceInfo records in a SQLite table named deviceinfo. Each row
 * holds a device's mac, ids, versions, product details, update flag and changelog. Callers get the
 * one instance through getInstance and can insert rows, read them back whole or by deviceid, mac,
 * mac plus deviceid or module, empty the table, or rewrite chosen columns of the rows that match a
 * mac or a module and version. Each instance method is synchronized on the instance, gets the
 * database from mSQLOpenHelper and closes it before returning, so no database handle is kept
 * between calls. Most failures inside the database calls are logged and returned as false, null or
 * a partial list rather than thrown.
 */
package com.privaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privaria.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public  class VpaiDatabase {

    private static final String TAG="Vpai_Database";
    
    private static final String VpaiDBName = "720vpai.db";

    /**
     * Created once in the constructor and shared by every method; each call opens its own readable
     * or writable database through it.
     */
    private SQLOpenHelper mSQLOpenHelper;
    
    /**
     * Set on the first getInstance call and never replaced, so every caller shares this one object
     * and the lock its synchronized methods use.
     */
    private static VpaiDatabase mInstance = null;
    
    /**
     * Being static and synchronized, two threads racing on the first call still end up with a
     * single instance. Later calls ignore their context argument and return the existing instance.
     */
    public synchronized static VpaiDatabase getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VpaiDatabase(context);
        }
        return mInstance;
    }
    
    private  VpaiDatabase(Context context ){
        mSQLOpenHelper = new SQLOpenHelper(context);
        Log.d(TAG,"VapiDatabase()");
    }
    
    public synchronized boolean insertDeviceinfo(DeviceInfo deviceinfo) {
        // The row id returned by insert is not checked, so mRet turns false only when an exception
        // reaches the catch.
        boolean mRet=true;
        SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
        // The row is committed only if setTransactionSuccessful is reached. endTransaction in the
        // finally block then commits or rolls back, and it runs before close on the next line.
        db.beginTransaction();
        try {
            // This is inside the try, so a null deviceinfo throws here and is caught, giving false
            // with nothing written.
            Log.d(TAG,"----insert mac="+deviceinfo.mac+", deviceid="+deviceinfo.deviceid);
            ContentValues cv = new ContentValues();
            cv.put("mac", deviceinfo.mac);
            cv.put("deviceid", deviceinfo.deviceid);
            cv.put("version", deviceinfo.version);
            cv.put("newversion", deviceinfo.newversion);
            cv.put("product", deviceinfo.product);
            cv.put("manufactory", deviceinfo.manufactory);
            cv.put("module", deviceinfo.module);
            cv.put("newdeviceid", deviceinfo.newdeviceid);
            cv.put("isupdate", deviceinfo.isupdate);
            cv.put("changelog", deviceinfo.changelog);
            // No lookup is made first for an existing row with this mac; whether a duplicate is
            // refused depends on the table's schema.
            db.insert("deviceinfo", null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG,"insert fail:"+e.getMessage());
            mRet=false;
        } finally {
            db.endTransaction();
        }
        db.close();
        return mRet;
    }
    
    /**
     * Returns every row as a new DeviceInfo, in the order the query yields them; an empty table
     * gives an empty list, never null.
     */
    public synchronized List<DeviceInfo> getAllDeviceinfo() {
        List<DeviceInfo> alllist = new ArrayList<DeviceInfo>();
        SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();
        String selectDevice="select * from deviceinfo ";
        try {
            Cursor cs = db.rawQuery(selectDevice,null);
            while(cs.moveToNext()){
                DeviceInfo deviceinfo =new DeviceInfo();
                // Columns are found by name on each row; version, newversion and isupdate are read
                // as int, the others as String.
                deviceinfo.mac =cs.getString(cs.getColumnIndex("mac"));
                deviceinfo.deviceid =cs.getString(cs.getColumnIndex("deviceid"));
                deviceinfo.version =cs.getInt(cs.getColumnIndex("version"));
                deviceinfo.newversion =cs.getInt(cs.getColumnIndex("newversion"));
                deviceinfo.product =cs.getString(cs.getColumnIndex("product"));
                deviceinfo.manufactory =cs.getString(cs.getColumnIndex("manufactory"));
                deviceinfo.module =cs.getString(cs.getColumnIndex("module"));
                deviceinfo.newdeviceid =cs.getString(cs.getColumnIndex("newdeviceid"));
                deviceinfo.isupdate =cs.getInt(cs.getColumnIndex("isupdate"));
                deviceinfo.changelog =cs.getString(cs.getColumnIndex("changelog"));
                alllist.add(deviceinfo);
            }
            cs.close();
        } catch (Exception e) {
            // The list is still returned after an exception, holding the rows mapped before it, so
            // a failed read can look like a shorter table.
            Log.d(TAG,"getAllDeviceinfo() fail:"+e.getMessage());
        }
        db.close();
        return alllist;
    }
    
    public synchronized boolean deleteAllDeviceinfo() {
        boolean mRet=true;
        SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
        // Removes every row but keeps the table, so inserts still work afterwards.
        String Delete="DELETE FROM deviceinfo";
        // Uses the same commit-or-roll-back sequence as insertDeviceinfo; mRet is false only if
        // execSQL throws.
        db.beginTransaction();
        try {
            db.execSQL(Delete);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG,"-----Delete fail:"+e.getMessage());
            mRet=false;
        } finally {
            db.endTransaction();
        }
        db.close();
        return mRet;
    }
    
    public synchronized DeviceInfo getDeviceinfoFromDeviceid(String deviceid) {
        // An empty deviceid returns null without opening the database. A null one throws
        // NullPointerException here, because this check sits outside the try.
        if(deviceid.isEmpty()) {
            Log.d(TAG,"-----deviceid ==null");
            return null;
        }
        DeviceInfo deviceinfo =null;
        SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();
        String selectDevice="select * from deviceinfo where deviceid=?";
        try {
            // deviceid is passed as a bound argument, so its text is compared as a value and not
            // pasted into the SQL.
            Cursor cs = db.rawQuery(selectDevice,new String[]{deviceid});
            while(cs.moveToNext()){
                // Only the first matching row is mapped, and break ends the loop. Example: if rows
                // A and B share a deviceid, the result holds A's columns and B is ignored. Null
                // comes back when nothing matches or the query throws.
                if(cs.getCount()>0) {
                    deviceinfo =new DeviceInfo();
                    deviceinfo.mac =cs.getString(cs.getColumnIndex("mac"));
                    deviceinfo.deviceid =cs.getString(cs.getColumnIndex("deviceid"));
                    deviceinfo.version =cs.getInt(cs.getColumnIndex("version"));
                    deviceinfo.newversion =cs.getInt(cs.getColumnIndex("newversion"));
                    deviceinfo.product =cs.getString(cs.getColumnIndex("product"));
                    deviceinfo.manufactory =cs.getString(cs.getColumnIndex("manufactory"));
                    deviceinfo.module =cs.getString(cs.getColumnIndex("module"));
                    deviceinfo.newdeviceid =cs.getString(cs.getColumnIndex("newdeviceid"));
                    deviceinfo.isupdate =cs.getInt(cs.getColumnIndex("isupdate"));
                    deviceinfo.changelog =cs.getString(cs.getColumnIndex("changelog"));
                    break;
                }
            }
            cs.close();
        } catch (Exception e) {
            Log.d(TAG,"getDeviceinfoFromDeviceid() fail:"+e.getMessage());
        }
        db.close();
        
        return deviceinfo;
    }
    
    public synchronized DeviceInfo getDeviceinfoFromMac(String mac) {
        // An empty mac returns null at once. A null mac throws NullPointerException here, outside
        // the try.
        if(mac.isEmpty()) {
            Log.d(TAG,"-----mac ==null");
            return null;
        }
        DeviceInfo deviceinfo =null;
        SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();
        String selectDevice="select * from deviceinfo where mac=?";
        try {
            Cursor cs = db.rawQuery(selectDevice,new String[]{mac});
            // Uses the same first-row rule as getDeviceinfoFromDeviceid.
            while(cs.moveToNext()){
                if(cs.getCount()>0) {
                    deviceinfo =new DeviceInfo();
                    deviceinfo.mac =cs.getString(cs.getColumnIndex("mac"));
                    deviceinfo.deviceid =cs.getString(cs.getColumnIndex("deviceid"));
                    deviceinfo.version =cs.getInt(cs.getColumnIndex("version"));
                    deviceinfo.newversion =cs.getInt(cs.getColumnIndex("newversion"));
                    deviceinfo.product =cs.getString(cs.getColumnIndex("product"));
                    deviceinfo.manufactory =cs.getString(cs.getColumnIndex("manufactory"));
                    deviceinfo.module =cs.getString(cs.getColumnIndex("module"));
                    deviceinfo.newdeviceid =cs.getString(cs.getColumnIndex("newdeviceid"));
                    deviceinfo.isupdate =cs.getInt(cs.getColumnIndex("isupdate"));
                    deviceinfo.changelog =cs.getString(cs.getColumnIndex("changelog"));
                    break;
                }
            }
            cs.close();
        } catch (Exception e) {
            Log.d(TAG,"getDeviceinfoFromMac() fail:"+e.getMessage());
        }
        db.close();
        
        return deviceinfo;
    }
    
    public synchronized DeviceInfo getDeviceinfoFromMacDeviceid(String mac, String deviceid) {
        // Only deviceid is checked for being empty; mac goes straight into the bound arguments.
        if(deviceid.isEmpty()) {
            Log.d(TAG,"-----deviceid==null");
            return null;
        }
        DeviceInfo deviceinfo =null;
        SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();
        // Both conditions must hold, so a row with the right mac but a different deviceid gives
        // null.
        String selectDevice="select * from deviceinfo where mac=? and deviceid=?";
        try {
            Cursor cs = db.rawQuery(selectDevice,new String[]{mac, deviceid});
            while(cs.moveToNext()){
                if(cs.getCount()>0) {
                    deviceinfo =new DeviceInfo();
                    deviceinfo.mac =cs.getString(cs.getColumnIndex("mac"));
                    deviceinfo.deviceid =cs.getString(cs.getColumnIndex("deviceid"));
                    deviceinfo.version =cs.getInt(cs.getColumnIndex("version"));
                    deviceinfo.newversion =cs.getInt(cs.getColumnIndex("newversion"));
                    deviceinfo.product =cs.getString(cs.getColumnIndex("product"));
                    deviceinfo.manufactory =cs.getString(cs.getColumnIndex("manufactory"));
                    deviceinfo.module =cs.getString(cs.getColumnIndex("module"));
                    deviceinfo.newdeviceid =cs.getString(cs.getColumnIndex("newdeviceid"));
                    deviceinfo.isupdate =cs.getInt(cs.getColumnIndex("isupdate"));
                    deviceinfo.changelog =cs.getString(cs.getColumnIndex("changelog"));
                    break;
                }
            }
            
            cs.close();
        } catch (Exception e) {
            Log.d(TAG,"getDeviceinfoFromMac() fail:"+e.getMessage());
        }
        db.close();
        
        return deviceinfo;
    }
    
    /**
     * Several devices may share a module. Only the first row the query returns is mapped; the rest
     * are ignored.
     */
    public synchronized DeviceInfo getDeviceinfoFromModule(String module) {
        if(module.isEmpty()) {
            Log.d(TAG,"-----module ==null");
            return null;
        }
        DeviceInfo deviceinfo =null;
        SQLiteDatabase db = mSQLOpenHelper.getReadableDatabase();
        String selectDevice="select * from deviceinfo where module=?";
        try {
            Cursor cs = db.rawQuery(selectDevice,new String[]{module});
            while(cs.moveToNext()){
                if(cs.getCount()>0) {
                    deviceinfo =new DeviceInfo();
                    deviceinfo.mac =cs.getString(cs.getColumnIndex("mac"));
                    deviceinfo.deviceid =cs.getString(cs.getColumnIndex("deviceid"));
                    deviceinfo.version =cs.getInt(cs.getColumnIndex("version"));
                    deviceinfo.newversion =cs.getInt(cs.getColumnIndex("newversion"));
                    deviceinfo.product =cs.getString(cs.getColumnIndex("product"));
                    deviceinfo.manufactory =cs.getString(cs.getColumnIndex("manufactory"));
                    deviceinfo.module =cs.getString(cs.getColumnIndex("module"));
                    deviceinfo.newdeviceid =cs.getString(cs.getColumnIndex("newdeviceid"));
                    deviceinfo.isupdate =cs.getInt(cs.getColumnIndex("isupdate"));
                    deviceinfo.changelog =cs.getString(cs.getColumnIndex("changelog"));
                    break;
                }
            }
            cs.close();
        } catch (Exception e) {
            Log.d(TAG,"getDeviceinfoFromModule() fail:"+e.getMessage());
        }
        db.close();
        
        return deviceinfo;
    }
        
    /**
     * Rewrites newdeviceid, deviceid and version on every row whose mac equals deviceinfo.mac; the
     * other columns keep their values.
     */
    public synchronized boolean updateDeviceId( DeviceInfo deviceinfo) {
        boolean mRet=false;
        int update=0;
        SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The values are built before the try, so a null deviceinfo throws NullPointerException
        // from this line and is not caught.
        values.put("newdeviceid", deviceinfo.newdeviceid);
        values.put("deviceid", deviceinfo.deviceid);
        values.put("version", deviceinfo.version);
        try {
            Log.d(TAG,"updateDeviceId deviceid="+deviceinfo.deviceid+",newdeviceid="+deviceinfo.newdeviceid+",version="+deviceinfo.version);
            update=db.update("deviceinfo", values, "mac=?", new String[]{deviceinfo.mac});
        } catch (Exception e) {
            Log.d(TAG,"updateDeviceId() fail:"+e.getMessage());
        }
        db.close();
        // update starts at 0 and keeps that value if the update throws, while a mac that matches
        // no row also gives 0. Because mRet is set true whenever update is zero or more, the
        // method returns true in both of those cases.
        if(update>=0) {
            mRet=true;
        }
        return mRet;
    }
    
    /**
     * Writes isupdate, version and newversion on the rows whose mac matches. The true result
     * follows the same rule as in updateDeviceId.
     */
    public synchronized boolean updateDBIsUpdate( DeviceInfo deviceinfo) {
        boolean mRet=false;
        int update=0;
        SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isupdate", deviceinfo.isupdate);
        values.put("version", deviceinfo.version);
        values.put("newversion", deviceinfo.newversion);
        try {
            update=db.update("deviceinfo", values, "mac=?", new String[]{deviceinfo.mac});
        } catch (Exception e) {
            Log.d(TAG,"updateDBIsUpdate() fail:"+e.getMessage());
        }
        db.close();
        if(update>=0) {
            mRet=true;
        }
        return mRet;
    }
    
    /**
     * Writes only version and newversion, keyed by mac. Example: a DeviceInfo with mac M, version
     * 5 and newversion 6 sets both columns on every row with mac M and leaves isupdate and
     * changelog as they were.
     */
    public synchronized boolean updateDBVersion( DeviceInfo deviceinfo) {
        boolean mRet=false;
        int update=0;
        SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("version", deviceinfo.version);
        values.put("newversion", deviceinfo.newversion);
        Log.d(TAG,"updateDBVersion version="+deviceinfo.version);
        try {
            update=db.update("deviceinfo", values, "mac=?", new String[]{deviceinfo.mac});
        } catch (Exception e) {
            Log.d(TAG,"updateDBVersion() fail:"+e.getMessage());
        }
        db.close();
        if(update>=0) {
            mRet=true;
        }
        return mRet;
    }
    
    /**
     * Rewrites every stored column except mac, which is the key in the where clause, so a row's
     * mac cannot be changed through this method. A mac that matches no row leaves the table as it
     * was and still gives true.
     */
    public synchronized boolean updateDeviceDB( DeviceInfo deviceinfo) {
        boolean mRet=false;
        int update=0;
        SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceid", deviceinfo.deviceid);
        values.put("version", deviceinfo.version);
        values.put("newversion", deviceinfo.newversion);
        values.put("product", deviceinfo.product);
        values.put("manufactory", deviceinfo.manufactory);
        values.put("module", deviceinfo.module);
        values.put("newdeviceid", deviceinfo.newdeviceid);
        values.put("isupdate", deviceinfo.isupdate);
        values.put("changelog", deviceinfo.changelog);
        try {
            Log.d(TAG,"updateDeviceDB() deviceid="+deviceinfo.deviceid+",newdeviceid="+deviceinfo.newdeviceid+",version="+deviceinfo.version+",isupdate="+deviceinfo.isupdate);
            update=db.update("deviceinfo", values, "mac=?", new String[]{deviceinfo.mac});
        } catch (Exception e) {
            Log.d(TAG,"updateDBVersion() fail:"+e.getMessage());
        }
        db.close();
        if(update>=0) {
            mRet=true;
        }
        return mRet;
    }
    
    /**
     * Records an available upgrade on all rows of one module at one installed version, without
     * looking them up by mac.
     */
    public synchronized boolean updateDeviceUpgrade(String module,String changelog,int version,int newversion,int isupdate) {
        boolean mRet=false;
        int update=0;
        SQLiteDatabase db = mSQLOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("newversion", newversion);
        values.put("isupdate", isupdate);
        values.put("changelog", changelog);
        try {
            // All three arguments are bound as strings, with version turned into its decimal text.
            // Example: module X and version 3 update every row with module X, version 3 and a
            // deviceid other than "0", writing newversion, isupdate and changelog. A row of the
            // same module at version 4 is not touched.
            update=db.update("deviceinfo", values, "deviceid!=? AND module=? AND version=?", new String[]{"0",module,String.valueOf(version)});
            // Unlike the mac-keyed update methods, true here means at least one row changed. No
            // match, or an exception before this line, gives false.
            mRet = update > 0;
            Log.d(TAG,"updateDeviceUpgrade() module="+module+",version="+version+",isupdate="+isupdate+",rows="+update);
        } catch (Exception e) {
            Log.d(TAG,"updateDeviceUpgrade() fail:"+e.getMessage());
        }
        db.close();
        return mRet;
    }
    

}
