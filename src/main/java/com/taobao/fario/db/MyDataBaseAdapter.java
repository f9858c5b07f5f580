/*
 * Stores LocationInfo snapshots in a local SQLite table with every column as text, and offers
 * insert, update, delete-all and queries by row id. open() must be called before any data method,
 * since it creates the helper and the writable database they all use; close() releases it. Cursors
 * returned by the fetch methods belong to the caller, who must close them. A version change drops
 * the table and recreates it, so stored rows do not survive an upgrade.
 */
package com.taobao.fario.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taobao.fario.location.LocationInfo;

public class MyDataBaseAdapter {
	public static final String KEY_TIME = "time";
	public static final String KEY_SPEED = "speed";
	public static final String KEY_ALTITUDE = "altitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_CITYNAME = "cityname";
	private static final String DB_NAME = "location_info.db";
	private static final String DB_TABLE = "loaction";
	private static final int DB_VERSION = 1;
	private static final String KEY_ID = "_id";
	private static final String DB_CREATE = "CREATE TABLE " + DB_TABLE + " (" + KEY_ID
			+ " INTEGER PRIMARY KEY autoincrement,"
			+ KEY_TIME + " TEXT," + KEY_LATITUDE + " TEXT," + KEY_LONGITUDE + " TEXT," + KEY_SPEED + " TEXT,"
			+ KEY_CITYNAME + " TEXT," + KEY_ALTITUDE + " TEXT" + ");";

	private SQLiteDatabase sqLiteDatabase;

	private DatabaseHelper databaseHelper;

	private Context context;

	public MyDataBaseAdapter(Context ctx) {
		this.context = ctx;
	}

	public void open() {
		databaseHelper = new DatabaseHelper(context);
		sqLiteDatabase = databaseHelper.getWritableDatabase();
	}

	public void close() {
		databaseHelper.close();
	}

	public long insertData(LocationInfo locationInfo) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TIME, locationInfo.getTime());
		initialValues.put(KEY_LATITUDE, locationInfo.getLatitude());
		initialValues.put(KEY_LONGITUDE, locationInfo.getLongitude());
		initialValues.put(KEY_ALTITUDE, locationInfo.getAltitude());
		initialValues.put(KEY_CITYNAME, locationInfo.getCityName());
		initialValues.put(KEY_SPEED, locationInfo.getSpeed());
		// Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
		return sqLiteDatabase.insert(DB_TABLE, KEY_ID, initialValues);
	}

	public boolean deleteAllData() {
		// True only when at least one row was removed; an empty table gives false.
		return sqLiteDatabase.delete(DB_TABLE, null, null) > 0;
	}

	public Cursor fetchAllData() {
		return sqLiteDatabase
				.query(DB_TABLE, new String[] { KEY_ID, KEY_TIME, KEY_LATITUDE, KEY_LONGITUDE, KEY_SPEED,
						KEY_CITYNAME, KEY_ALTITUDE }, null, null,
						null, null, null);
	}

	public Cursor fetchData(long rowId) {
		// rowId is a long, so it is written into the where clause as a number and no selection
		// arguments are needed.
		Cursor cursor = sqLiteDatabase.query(true, DB_TABLE, new String[] {
				KEY_ID, KEY_TIME, KEY_LATITUDE, KEY_LONGITUDE, KEY_SPEED,
				KEY_CITYNAME, KEY_ALTITUDE }, KEY_ID + "=" + rowId,
				null, null, null, null, null);
		if (cursor != null) {
			// Positions the cursor on the matching row so callers can read it directly; with no
			// match the cursor is empty and moveToFirst returns false.
			cursor.moveToFirst();
		}
		return cursor;
	}

	public boolean updateData(long rowId, LocationInfo locationInfo) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put(KEY_TIME, locationInfo.getTime());
		contentvalues.put(KEY_LATITUDE, locationInfo.getLatitude());
		contentvalues.put(KEY_LONGITUDE, locationInfo.getLongitude());
		contentvalues.put(KEY_ALTITUDE, locationInfo.getAltitude());
		contentvalues.put(KEY_CITYNAME, locationInfo.getCityName());
		contentvalues.put(KEY_SPEED, locationInfo.getSpeed());
		// True only when a row with rowId existed and was updated.
		return sqLiteDatabase.update(DB_TABLE, contentvalues, KEY_ID + "=" + rowId, null) > 0;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Discards all stored locations rather than migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}
	}

}
