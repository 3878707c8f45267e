/*
 * Defines the SQLite schema for history.db, a single History table of id, sender, file path and
 * integer job columns, and creates it through SQLiteOpenHelper the first time the database is
 * opened.
 */
package nz.pelsavik.send.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDatabase extends SQLiteOpenHelper {
	public static final String COLUMN_ID = "_id";
	
	private static final String DATABASE_NAME = "history.db";
	private static final int DATABASE_VERSION = 1;
	
	public static final String TABLE_NAME = "History";
	public static final String COLUMN_SENDER = "Sender";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_JOB = "job";
	
	/**
	 * _id is an autoincrement key, so later rows get larger ids, which readers can sort on to list
	 * the newest entries first.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME +"(" + 
												  COLUMN_ID + " integer primary key autoincrement, "+
	                                              COLUMN_SENDER + " text, "+
	                                              COLUMN_PATH + " text, "+
	                                              COLUMN_JOB + " integer);";

	public HistoryDatabase(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	
	}
}
