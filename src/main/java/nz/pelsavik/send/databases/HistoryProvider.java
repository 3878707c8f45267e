/*
 * Backs the history list with a single table in HistoryDatabase. Every query, insert, delete and
 * update goes to that one table whatever path the Uri carries. Each write notifies CONTENT_URI,
 * and each cursor watches that same Uri, so any change reloads open lists.
 */
package nz.pelsavik.send.databases;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import nz.pelsavik.send.Send;

/**
 * Content provider over HistoryDatabase: the received files, with their sender and job.
 * Every change notifies CONTENT_URI so the RECEIVED list refreshes.
 */
public class HistoryProvider extends ContentProvider {

	/**
	 * The authority is built by Send.getAuthority, so CONTENT_URI follows whatever that returns.
	 */
	private static final String AUTHORITY = Send.getAuthority(Send.HISTORY_AUTHORITY);
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private HistoryDatabase mDB;

	@Override
	public boolean onCreate() {
		mDB = new HistoryDatabase(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any Uri.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(HistoryDatabase.TABLE_NAME);
		// The Uri is ignored, and the query has no grouping or having clause. Selection and sort
		// come straight from the caller.
		Cursor cursor = queryBuilder.query(mDB.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// Watching CONTENT_URI ties this cursor to the notifyChange calls that insert, delete and
		// update make.
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		long id = sqlDB.insert(HistoryDatabase.TABLE_NAME, null, values);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return id == -1 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDB.getWritableDatabase().delete(HistoryDatabase.TABLE_NAME, selection, selectionArgs);
		// Observers are notified even when no rows were deleted.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDB.getWritableDatabase().update(HistoryDatabase.TABLE_NAME, values, selection, selectionArgs);
		// As with delete, the notification is sent even when the count is 0.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}
}
