/*
 * Exposes the Pairs table of PairDatabase through a ContentProvider: every query, insert, update
 * and delete works on that one table whatever the URI, and each write notifies observers of the
 * URI it was given. Insert acts as an upsert keyed by Bluetooth address: when the plain insert
 * fails, the existing row for that address is found and only its name, Wi-Fi address and Wi-Fi
 * Direct flag are refreshed through update.
 */
package nz.pelsavik.send.databases;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import nz.pelsavik.send.Send;
import nz.pelsavik.send.helpers.BluetoothHelper;

public class PairProvider extends ContentProvider {
	private static final String TAG = "PairProvider";
	private static final String AUTHORITY = Send.getAuthority(Send.PAIR_AUTHORITY);
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * Created in onCreate and shared by all operations; the helper opens or upgrades pairs.db on
	 * first database access.
	 */
	private PairDatabase mDB;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		int count = 0;
		
		// The selection is passed straight through, so a null selection removes every pair row.
		count = sqlDB.delete(PairDatabase.TABLE_NAME, selection, selectionArgs);
		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		
		// Stays -1 when insertOrThrow throws, for example on a duplicate Bluetooth address, since
		// the exception is swallowed.
		long id = -1;
		try {
			id = sqlDB.insertOrThrow(PairDatabase.TABLE_NAME, null, values);
		} catch (Exception e) { }
		
		if (id == -1) {
			Log.v(TAG, "Insert error: possible existing pair entry");
			
			String bt_mac = values.getAsString(PairDatabase.COLUMN_BT);
			
			String sql = "SELECT * FROM " + PairDatabase.TABLE_NAME +
					 	 " WHERE " + PairDatabase.COLUMN_BT + " = ?";

			Cursor cursor = sqlDB.rawQuery(sql, new String[] { String.valueOf(bt_mac) });
			
			if (cursor.moveToFirst()) {
				int pairPos = cursor.getColumnIndex(PairDatabase.COLUMN_ID);
				int pairID = cursor.getInt(pairPos);
				
				Log.v(TAG, "Existing entry is at " + PairDatabase.COLUMN_ID + ": " + pairID);
				
				ContentValues cv = new ContentValues();
				
				String name = values.getAsString(PairDatabase.COLUMN_NAME);
				String wifi_mac = values.getAsString(PairDatabase.COLUMN_WIFI);
				int wifi_direct = values.getAsInteger(PairDatabase.COLUMN_WIFI_DIRECT);
				
				// Only fields that pass these checks are copied, so an update never blanks the
				// stored name or replaces the Wi-Fi address with one that checkAddress rejects.
				if (name != null && !name.equals("")) {
					Log.v(TAG, "New pair name is " + name);
					cv.put(PairDatabase.COLUMN_NAME, name);
				}
				if (BluetoothHelper.checkAddress(wifi_mac)) {
					cv.put(PairDatabase.COLUMN_WIFI, wifi_mac);
					Log.v(TAG, "New pair wifi_mac is " + wifi_mac);
				} 
				if (wifi_direct == 0 || wifi_direct == 1) {
					cv.put(PairDatabase.COLUMN_WIFI_DIRECT, values.getAsInteger(PairDatabase.COLUMN_WIFI_DIRECT));
					
					Log.v(TAG, "New pair wifi_direct is " + wifi_direct);
				}
				
				// Goes through this provider's update, which sends its own notification before the
				// one below.
				update(uri, cv, PairDatabase.COLUMN_ID + "=" + pairID, null);
				
				Log.v(TAG, "Updating pair successful");
			}
			cursor.close();
	    }
		
		getContext().getContentResolver().notifyChange(uri, null);
		// Returns null whether a row was inserted, updated or neither.
		return null;
	}

	@Override
	public boolean onCreate() {
		mDB = new PairDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(PairDatabase.TABLE_NAME);
		
		Cursor cursor = queryBuilder.query(mDB.getReadableDatabase(),projection, selection, selectionArgs, null, null, sortOrder);
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		int count = 0;
	
		count = sqlDB.update(PairDatabase.TABLE_NAME, values, selection, selectionArgs);
		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
