/*
 * Owns pairs.db, whose Pairs table keeps one row per paired device, keyed by a unique Bluetooth
 * address, with its name, type, device name, Wi-Fi address and a Wi-Fi Direct flag.
 * SQLiteOpenHelper runs onCreate for a new file and onUpgrade for a file below version 2, which
 * rebuilds the table to add the two Wi-Fi columns.
 */
package nz.pelsavik.send.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PairDatabase extends SQLiteOpenHelper {
	private static final String TAG = "PairDatabase";
	public static final String COLUMN_ID = "_id";
	private static final String DATABASE_NAME = "pairs.db";
	private static final int DATABASE_VERSION = 2;
	
	public static final String TABLE_NAME = "Pairs";
	public static final String COLUMN_TYPE = "Device_Type";
	public static final String COLUMN_NAME = "Name";
	public static final String COLUMN_BT = "Bluetooth_MAC";
	public static final String COLUMN_DEVICE = "Device_Name";
	public static final String COLUMN_WIFI = "Wifi_MAC";
	public static final String COLUMN_WIFI_DIRECT = "Wifi_Direct";
	
	/**
	 * Bluetooth_MAC is NOT NULL UNIQUE, so inserting a second row with the same address fails;
	 * Wifi_Direct falls back to 0 when not supplied.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" + 
												  COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
												  COLUMN_BT + " NOT NULL UNIQUE, " +
												  COLUMN_NAME + " TEXT NOT NULL, " +
												  COLUMN_TYPE + " TEXT NOT NULL, " +
												  COLUMN_DEVICE + " TEXT, " + 
												  COLUMN_WIFI + " TEXT, " +
												  COLUMN_WIFI_DIRECT + " INTEGER DEFAULT 0" +
												  ");";
	
	
	public PairDatabase(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		
		// Version 1 tables lack the Wi-Fi columns, so the table is renamed, recreated from
		// DATABASE_CREATE and refilled with the four shared columns; copied rows get a null
		// Wifi_MAC and Wifi_Direct 0. The rename must come first because the new table reuses the
		// name.
		if (oldVersion < 2) {
			
			Log.w(TAG, "Renaming old table");
			db.execSQL("ALTER TABLE " + TABLE_NAME + " RENAME TO temp_" + TABLE_NAME + ";");
			
			
			Log.w(TAG, "Creating new table");
			
			
			db.execSQL(DATABASE_CREATE);
			
			//Copy old table to new table
			db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", 
									 TABLE_NAME,
									 (COLUMN_BT + ", " + COLUMN_NAME + ", " + COLUMN_TYPE + ", " + COLUMN_DEVICE),
									 (COLUMN_BT + ", " + COLUMN_NAME + ", " + COLUMN_TYPE + ", " + COLUMN_DEVICE),
									 TABLE_NAME));
			
			
			db.execSQL("DROP TABLE temp_" + TABLE_NAME + ";");
		}
		
	}
	
	
	/**
	 * Reads at most one row only to get the cursor's column names, so an empty table still yields
	 * its full list; returns null if the query throws.
	 */
	public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
		List<String> ar = null;
		Cursor c = null;
		try {
			c = db.rawQuery("select * from " + tableName + " limit 1", null);
			if (c != null) {
	
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		} catch (Exception e) {
			Log.v(tableName, e.getMessage(), e);
			e.printStackTrace();
		} finally {
			if (c != null){
				c.close();
			}
		}
		return ar;
}
	
	/**
	 * Example: ["a", "b", "c"] with ", " gives "a, b, c"; a one-item list gives that item with no
	 * delimiter.
	 */
	public static String join(List<String> list, String delim) {

        StringBuilder buf = new StringBuilder();
        int num = list.size();
        for (int i = 0; i < num; i++) {
            if (i != 0)
                buf.append(delim);
            buf.append(list.get(i));
        }
        return buf.toString();
}
}
