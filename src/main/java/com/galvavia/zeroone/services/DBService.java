/*
 * Keeps the app's log entries in one SQLite table, one row per entry, keyed by its write time in
 * milliseconds. A single process-wide instance is created on the first get() from the context
 * given to init(), so init must run before any get(). Writes go through executeTransaction, which
 * runs a Transaction callback inside a begin/commit block. addLog returns the row id from insert,
 * getLogs reads the 100 oldest rows, and deleteLogsByTimestamp removes every row up to a given
 * time.
 */
package com.galvavia.zeroone.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBService extends SQLiteOpenHelper {
	@SuppressWarnings("unused")
	private static final String TAG = DBService.class.getSimpleName();

	private static final String DATABASE_NAME = "zeroone.db";
	private static final int DATABASE_VERSION = 1;
	private static final Object INIT_LOCK = new Object();

	private static volatile DBService instance;
	private static Context context;
	/**
	 * Time key of the most recent row; each new key is at least one greater.
	 */
	private static long lastLogTime;

	private DBService(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Double-checked locking on a volatile field, so at most one instance is built even when
	 * threads call get() at once.
	 */
	public static DBService get(){
		if (instance == null) {
			synchronized (INIT_LOCK) {
				if (instance == null) {
					instance = new DBService(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public static void init(Context _context){
		context = _context;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {

		executeTransaction(db, new Transaction() {
			@Override
			void execute(final SQLiteDatabase database) {
				// Time is the primary key. addLog moves a second log in the same millisecond to the
				// next free one.
				final String createTableStatement = String.format("CREATE TABLE %s(" +
								"%s TIMESTAMP NOT NULL PRIMARY KEY," +
								"%s TEXT," +
								"%s TEXT," +
								"%s TEXT," +
								"%s TEXT)",
						LogTable.NAME, 
						LogTable.Columns.TIME,
						LogTable.Columns.TAG, 
						LogTable.Columns.LEVEL, 
						LogTable.Columns.MESSAGE,
						LogTable.Columns.ERROR);

				database.execSQL(createTableStatement);
			}
		});
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		executeTransaction(db, new Transaction() {
			@Override
			void execute(final SQLiteDatabase database) {
				database.execSQL("DROP TABLE IF EXISTS " + LogTable.NAME);
			}
		});
		
		onCreate(db);
	}

	public void clearDatabase() {
		executeTransaction(getWritableDatabase(), new Transaction() {
			@Override
			void execute(final SQLiteDatabase database) {
				database.execSQL("DELETE FROM " + LogTable.NAME);
			}
		});
	}

	public long addLog(final String tag, final String level, final String message, final String error) {
		Transaction transaction = new Transaction() {
			@Override
			void execute(final SQLiteDatabase database) {
				ContentValues cv = new ContentValues();
				// Example: with lastLogTime 1000, a call at 1000 stores 1001, a call at 1500
				// stores 1500, and a call at 900 after the clock moves back stores 1002.
				cv.put(LogTable.Columns.TIME, lastLogTime = Math.max(System.currentTimeMillis(), lastLogTime + 1));
				cv.put(LogTable.Columns.TAG, tag);
				cv.put(LogTable.Columns.LEVEL, level);
				cv.put(LogTable.Columns.MESSAGE, message);
				cv.put(LogTable.Columns.ERROR, error);
				// insert returns the new row id, or -1 when the row cannot be inserted.
				longResult = database.insert(LogTable.NAME, null, cv);
			}
		};
		executeTransaction(getWritableDatabase(), transaction);
		return transaction.longResult;
	}

	public List<LoggerService.ItemLog> getLogs() {
		List<LoggerService.ItemLog> res = new ArrayList<>();
		// Rows are sorted by time ascending, so the limit keeps the 100 oldest entries.
		String selectQuery = String.format("SELECT * FROM %s ORDER BY %s LIMIT 100", LogTable.NAME, LogTable.Columns.TIME);
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);
		if(c!=null){
			if (c.moveToFirst()) {
				do{
					res.add(LoggerService.ItemLog.createObject(c));
				}while (c.moveToNext());
			}
			c.close();
		}
		return res;
	}

	public void deleteLogsByTimestamp(Long maxTimestamp) {
		// The bound is inclusive: a maxTimestamp of 1001 also deletes the row stored at 1001.
		String query = String.format("DELETE FROM %s WHERE %s <= %d", LogTable.NAME, LogTable.Columns.TIME, maxTimestamp);
		executeTransactionAsRawQuery(getWritableDatabase(), query, null);
	}

	/**
	 * longResult carries a value out of the anonymous subclass, since the callback itself returns
	 * nothing.
	 */
	private abstract class Transaction {

		long longResult;
		void execute(SQLiteDatabase database) {}
	}

	/**
	 * setTransactionSuccessful is reached only when execute does not throw, so endTransaction then
	 * rolls the changes back instead of committing them.
	 */
	private void executeTransaction(SQLiteDatabase database, Transaction transaction) {
		database.beginTransaction();
		try {
			transaction.execute(database);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	private long executeTransactionAsRawQuery(SQLiteDatabase database, String query, String[] params) {
		long changes = 0L;
		database.beginTransaction();
		try {
			// A statement sent through rawQuery runs only when its cursor is stepped, so
			// moveToFirst is what executes it.
			Cursor cursor = database.rawQuery(query, params);
			if (cursor != null) {
				cursor.moveToFirst();
				cursor.close();
			}

			// changes() reports the rows changed by the last statement on this connection, read
			// inside the same transaction.
			Cursor cursorRowCount = database.rawQuery("SELECT changes() AS affected_row_count", null);
			if (cursorRowCount != null) {
				if (cursorRowCount.moveToFirst()) {
					changes = cursorRowCount.getLong(cursorRowCount.getColumnIndex("affected_row_count"));
				}
				cursorRowCount.close();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return changes;
	}

	public interface LogTable {
		public String NAME = "log";
		
		public interface Columns {
			public static final String TIME = "time";
			public static final String TAG = "tag";
			public static final String LEVEL = "level";
			public static final String MESSAGE = "message";
			public static final String ERROR = "error";
		}
	}

}
