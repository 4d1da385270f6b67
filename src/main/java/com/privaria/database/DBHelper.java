/*
 * Opens a SQLite database file from a directory and a file name while holding this instance's fair
 * read-write lock: shared mode for the readable call, exclusive mode for the writable one.
 */
package com.privaria.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>Title: DBHelper.java </p>
 * <p>Description: 用于提供读写DB的类</p>
 */

public class DBHelper {

	private ReadWriteLock lock = new ReentrantReadWriteLock(true);
	private Lock readLock = lock.readLock();
	private Lock writeLock = lock.writeLock();

	public DBHelper() {

	}
	
	public SQLiteDatabase getReadableDataBase(String DBDir, String DBName) {
		readLock.lock();
		try {
			// DBDir needs its trailing separator, since "/data/db/" plus "a.db" gives
			// "/data/db/a.db". The lock is released as soon as the handle is returned.
			return SQLiteDatabase.openDatabase(DBDir.concat(DBName), null, 
												SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} finally {
			readLock.unlock();
		}
	}
	
	public SQLiteDatabase getWritableDataBase(String DBDir, String DBName) {
		writeLock.lock();
		try {
			return SQLiteDatabase.openDatabase(DBDir.concat(DBName), null,
					 							SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} finally {
			writeLock.unlock();
		}
	}

}
