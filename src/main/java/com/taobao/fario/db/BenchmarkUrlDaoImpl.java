/*
 * Persists network speed-test requests in a SQLite table, one row per request, through a
 * process-wide singleton opened on first use. A row moves through three timestamps. insert sets
 * requestTime, updateRequestingTime sets requestingTime and netType, and updateCompleteTime sets
 * completeTime, content and code. requestStatus and requestingStatus find the newest row for a URL
 * at the first or second stage, which gives the id those updates need. getBenchmarkUrls reads
 * completed rows and delete removes them by id. The schema is built once from a column map, which
 * DatabaseHelper uses both to create the table and to add missing columns on upgrade.
 */
package com.taobao.fario.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.taobao.fario.beans.BenchmarkUrl;
import com.taobao.fario.utils.ErrorHandlerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BenchmarkUrlDaoImpl implements BenchmarkUrlDao {

	private static final String DB_NAME = "benchmark_url.db";						 // 数据库名

	private static final String DB_TABLE = "benchmark_url";						 // 表名

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which adds any
	 * column of TABLE_FIELD that the table lacks.
	 */
	private static final int DB_VERSION = 9;												 // 数据库版本

	private static final String KEY_ID = "_id";											 // 主键

	private static final String KEY_REQUEST_TIME = "requestTime";           // 请求时间

	private static final String KEY_COMPLETE_TIME = "completeTime";           // 请求完成时间

	private static final String KEY_REQUESTING_TIME = "requestingTime";       // 发起请求时间

	private static final String KEY_URL = "url";                              // 请求URL

	private static final String KEY_SERIAL_NUMBER = "serialNumber";           // 流水号

	private static final String KEY_NET_TYPE = "netType";                     // 网络类型

	private static final String KEY_CONTENT = "content";                      // 返回内容

	private static final String KEY_CODE = "code";                            // Http请求CODE

	/**
	 * Singleton instance, created lazily under the class lock in getBenchmarkUrlDao.
	 */
	private static BenchmarkUrlDao benchmarkUrlDao;

	/**
	 * Maps each column name to its SQL type fragment. It is the single source for both CREATE
	 * TABLE and the upgrade ALTER statements, so a new column only needs an entry here and a
	 * version bump.
	 */
	private static final HashMap<String, String> TABLE_FIELD = new HashMap<String, String>();  // 表字段

	private static final StringBuilder SQL = new StringBuilder();						       // 创建表语句

	private static final Set<String> INDEXS = new HashSet<String>();							 // 创建索引语句

	/**
	 * Key set view of TABLE_FIELD. A HashMap has no fixed iteration order, so the column order in
	 * the created table does not follow the put order.
	 */
	private static final Set<String> FIELDS;																		 // 字段名

	static {

		// The result has the form CREATE TABLE IF NOT EXISTS benchmark_url( _id INTEGER PRIMARY
		// KEY autoincrement , name type , ... ), with one ", name type" segment per map entry.
		SQL.append("CREATE TABLE  IF NOT EXISTS ");
		SQL.append(DB_TABLE);
		SQL.append("( ");
		SQL.append(KEY_ID);
		SQL.append(" INTEGER PRIMARY KEY autoincrement ");

		TABLE_FIELD.put(KEY_SERIAL_NUMBER, " TEXT ");
		TABLE_FIELD.put(KEY_URL, " TEXT ");
		TABLE_FIELD.put(KEY_REQUEST_TIME, " INTEGER ");
		TABLE_FIELD.put(KEY_REQUESTING_TIME, " INTEGER ");
		TABLE_FIELD.put(KEY_COMPLETE_TIME, " INTEGER ");
		TABLE_FIELD.put(KEY_NET_TYPE, " TEXT ");
		TABLE_FIELD.put(KEY_CONTENT, " TEXT ");
		TABLE_FIELD.put(KEY_CODE, " code ");

		FIELDS = TABLE_FIELD.keySet();

		for (String field : FIELDS) {
			SQL.append(" , ");
			SQL.append(field);
			SQL.append(" ");
			SQL.append(TABLE_FIELD.get(field));
		}
		SQL.append(" ) ");

		// Both indexes use IF NOT EXISTS, so onUpgrade can run them again on a database that
		// already has them.
		INDEXS.add("CREATE INDEX if not exists url ON " + DB_TABLE + '(' + KEY_URL + ')');
		INDEXS.add("CREATE INDEX if not exists complete_time ON " + DB_TABLE + '(' + KEY_COMPLETE_TIME + ')');

	}

	private SQLiteDatabase sqLiteDatabase;

	private DatabaseHelper databaseHelper;

	private Context context;

	private BenchmarkUrlDaoImpl(Context ctx) {
		this.context = ctx;
		open();
	}

	/**
	 * Later calls reuse the first instance and ignore their context argument.
	 */
	public static synchronized BenchmarkUrlDao getBenchmarkUrlDao(Context context) {
		if (benchmarkUrlDao == null) {
			benchmarkUrlDao = new BenchmarkUrlDaoImpl(context);
		}
		return benchmarkUrlDao;
	}

	@Override
	public void close() {
		databaseHelper.close();
	}

	public void open() {
		databaseHelper = new DatabaseHelper(context);
		// getWritableDatabase runs onCreate or onUpgrade as needed, so the schema is ready once
		// the constructor returns.
		sqLiteDatabase = databaseHelper.getWritableDatabase();
	}

	@Override
	public void insert(String serialNumber, String url, Date date) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SERIAL_NUMBER, serialNumber);
		initialValues.put(KEY_URL, url);
		// Stored as epoch milliseconds in an INTEGER column; requestingTime and completeTime stay
		// null, which marks the row as queued for requestStatus.
		initialValues.put(KEY_REQUEST_TIME, date.getTime());
		sqLiteDatabase.insert(DB_TABLE, KEY_ID, initialValues);
	}

	@Override
	public void updateRequestingTime(int id, Date date, String netType) {
		// 0 is what the status queries return when no row matches, and autoincrement ids start at
		// 1, so an id of 0 means there is nothing to update.
		if (id != 0) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_REQUESTING_TIME, date.getTime());
			initialValues.put(KEY_NET_TYPE, netType);
			sqLiteDatabase.update(DB_TABLE, initialValues, KEY_ID + "=?", new String[] { String.valueOf(id) });
		}
	}

	@Override
	public void updateCompleteTime(int id, Date date, String content, int code) {
		if (id != 0) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_COMPLETE_TIME, date.getTime());
			initialValues.put(KEY_CONTENT, content);
			initialValues.put(KEY_CODE, code);
			sqLiteDatabase.update(DB_TABLE, initialValues, KEY_ID + "=?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * Returns the id of the newest row for url that was inserted but neither started nor
	 * completed, or 0 when there is none or the query fails.
	 */
	@Override
	public int requestStatus(String url) {
		Cursor cursor = null;
		int id = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select ");
			sql.append(KEY_ID);
			sql.append(" from ");
			sql.append(DB_TABLE);
			sql.append(" where ");
			sql.append(KEY_URL);
			sql.append(" = ? and  ");
			sql.append(KEY_REQUEST_TIME);
			sql.append(" is not null  and ");
			sql.append(KEY_REQUESTING_TIME);
			sql.append(" is null and  ");
			sql.append(KEY_COMPLETE_TIME);
			sql.append(" is null   ");
			// Ordering by id descending with limit 1 picks the latest of several matching rows for
			// the same URL.
			sql.append(" order by " + KEY_ID + " desc limit 1  ");
			cursor = sqLiteDatabase.rawQuery(sql.toString(), new String[] { url });
			if (cursor.moveToNext()) {
				id = cursor.getInt(0);
			}
		} catch (Exception e) {
			ErrorHandlerUtils.handle(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * Returns the total row count, or 0 when the query fails.
	 */
	@Override
	public int count() {
		Cursor cursor = null;
		int count = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select count(1) from ");
			sql.append(DB_TABLE);
			cursor = sqLiteDatabase.rawQuery(sql.toString(), null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			ErrorHandlerUtils.handle(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Works like requestStatus but matches rows that have started (requestingTime set) and have
	 * not completed, so its id suits updateCompleteTime.
	 */
	@Override
	public int requestingStatus(String url) {
		Cursor cursor = null;
		int id = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select ");
			sql.append(KEY_ID);
			sql.append(" from ");
			sql.append(DB_TABLE);
			sql.append(" where ");
			sql.append(KEY_URL);
			sql.append(" = ? and  ");
			sql.append(KEY_REQUEST_TIME);
			sql.append(" is not null  and ");
			sql.append(KEY_REQUESTING_TIME);
			sql.append(" is not null and  ");
			sql.append(KEY_COMPLETE_TIME);
			sql.append(" is null   ");
			sql.append(" order by " + KEY_ID + " desc limit 1  ");
			cursor = sqLiteDatabase.rawQuery(sql.toString(), new String[] { url });
			if (cursor.moveToNext()) {
				id = cursor.getInt(0);
			}
		} catch (Exception e) {
			ErrorHandlerUtils.handle(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * Returns at most 10 completed rows, newest first; on a query error the rows read so far are
	 * returned.
	 */
	@Override
	public List<BenchmarkUrl> getBenchmarkUrls() {
		List<BenchmarkUrl> benchmarkUrls = new ArrayList<BenchmarkUrl>();
		Cursor cursor = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("select * from ");
			sql.append(DB_TABLE);
			sql.append(" where ");
			sql.append(KEY_COMPLETE_TIME);
			sql.append(" is not null   ");
			sql.append(" order by " + KEY_ID + " desc limit 10  ");
			cursor = sqLiteDatabase.rawQuery(sql.toString(), null);
			while (cursor.moveToNext()) {
				BenchmarkUrl benchmarkUrl = new BenchmarkUrl();
				benchmarkUrl.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
				benchmarkUrl.setNetType(cursor.getString(cursor.getColumnIndex(KEY_NET_TYPE)));
				benchmarkUrl.setSerialNumber(cursor.getString(cursor.getColumnIndex(KEY_SERIAL_NUMBER)));
				benchmarkUrl.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URL)));
				long completeTime = cursor.getLong(cursor.getColumnIndex(KEY_COMPLETE_TIME));
				benchmarkUrl.setCompleteTime(completeTime);
				long requestTime = cursor.getLong(cursor.getColumnIndex(KEY_REQUEST_TIME));
				benchmarkUrl.setRequestTime(requestTime);
				long requestingTime = cursor.getLong(cursor.getColumnIndex(KEY_REQUESTING_TIME));
				benchmarkUrl.setRequestingTime(requestingTime);
				benchmarkUrl.setContent(cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
				benchmarkUrl.setCode(cursor.getInt(cursor.getColumnIndex(KEY_CODE)));
				benchmarkUrls.add(benchmarkUrl);
			}
		} catch (Exception e) {
			ErrorHandlerUtils.handle(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return benchmarkUrls;
	}

	/**
	 * Builds a comma-separated id list; for example, ids 3, 7 and 9 give "_id in (3,7,9) ". An
	 * empty list leaves the builder empty and nothing is deleted.
	 */
	@Override
	public void delete(List<BenchmarkUrl> benchmarkUrls) {
		StringBuilder ids = new StringBuilder("");
		int size = benchmarkUrls.size();
		for (int index = 0; index < size; index++) {
			BenchmarkUrl benchmarkUrl = benchmarkUrls.get(index);
			if (index == size - 1) {
				ids.append(benchmarkUrl.getId());
			} else {
				ids.append(benchmarkUrl.getId()).append(",");
			}
		}
		if (!TextUtils.isEmpty(ids)) {
			sqLiteDatabase.delete(DB_TABLE, "_id in (" + ids.toString() + ") ", null);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Runs only for a new database file: creates the table with every column from TABLE_FIELD,
		 * then the indexes.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL.toString());
			for (String index : INDEXS) {
				db.execSQL(index);
			}
		}

		/**
		 * Adds only the missing columns, so existing rows are kept; columns are never dropped or
		 * retyped here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			List<String> oldFields = fields(db);
			for (String newField : FIELDS) {
				if (!oldFields.contains(newField)) {
					db.execSQL("alter table " + DB_TABLE + " add " + newField + " " + TABLE_FIELD.get(newField));
				}
			}
			for (String index : INDEXS) {
				db.execSQL(index);
			}
		}

		/**
		 * Reads the current column names from a query result, and limit 1 keeps the read small. On
		 * a query error the list stays empty.
		 */
		public List<String> fields(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder("select * from ");
			sql.append(DB_TABLE);
			sql.append(" limit 1");
			Cursor cursor = null;
			List<String> fields = new ArrayList<String>();
			try {
				cursor = db.rawQuery(sql.toString(), null);
				fields = Arrays.asList(cursor.getColumnNames());
			} catch (Exception e) {
				ErrorHandlerUtils.handle(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return fields;
		}

	}

}
