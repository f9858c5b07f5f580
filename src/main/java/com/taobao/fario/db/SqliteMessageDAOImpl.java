/*
 * Stores per-user messages in a local SQLite table, each row holding the message JSON, a type
 * code, creation, modification and lifetime values, a setting type and notification text. open()
 * must run before any other call: it opens the database and, when the stored schema version is
 * below DB_VERSION, creates or extends the table and adds indexes. addMessage inserts a row and
 * then trims that user's oldest rows down to maxLength. The getMessage variants read rows newest
 * first, rebuild typed objects through the messageClass map, delete rows whose lifetime has passed
 * and format the creation time for display.
 */
package com.taobao.fario.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.beans.message.ActivityAdviceMessage;
import com.taobao.fario.beans.message.ActivityCommentMessage;
import com.taobao.fario.beans.message.ActivityCreateMessage;
import com.taobao.fario.beans.message.ActivityDynamicMessage;
import com.taobao.fario.beans.message.ActivityGoodMessage;
import com.taobao.fario.beans.message.ActivityImageMessage;
import com.taobao.fario.beans.message.ActivityJoinMessage;
import com.taobao.fario.beans.message.BaseMessage;
import com.taobao.fario.beans.message.CouponMessage;
import com.taobao.fario.beans.message.FriendArrivedMessage;
import com.taobao.fario.beans.message.Message;
import com.taobao.fario.beans.message.SimpleMessage;
import com.taobao.fario.service.message.PromotionLock;
import com.taobao.fario.utils.ErrorHandlerUtils;
import com.taobao.fario.utils.ParseJson;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqliteMessageDAOImpl implements MessageDAO {
	private SQLiteDatabase sqLiteDatabase;
	private final static String DB_TABLE = "message";
	private final static String DB_NAME = "message.db";
	private final static int DB_VERSION = 155;
	/**
	 * The column definitions inside the outer parentheses are also what updateTable compares
	 * against the live table, so a column added here is added to existing databases by ALTER TABLE
	 * once DB_VERSION is raised.
	 */
	private final static String DB_CREATE = "CREATE TABLE  IF NOT EXISTS "
			+ DB_TABLE
			+ "(_id INTEGER PRIMARY KEY autoincrement,message_id INTEGER, user_id INTEGER, gmt_create LONG DEFAULT 0, time_to_live LONG DEFAULT 0, gmt_modify LONG DEFAULT 0, type INTEGER,gmt_setting_type INTEGER DEFAULT 0,message TEXT, notify TEXT);";
	private final static String KEY_ID = "_id";
	private final static String KEY_TYPE = "type";
	private final static String KEY_TIME_TO_LIVE = "time_to_live";
	private final static String KEY_MESSAGE = "message";
	private final static String KEY_CREATE_TIME = "gmt_create";
	private final static String KEY_MODITY_TIME = "gmt_modify";
	private final static String KEY_SETTING_TYTE = "gmt_setting_type";
	private final static String KEY_NOTIFY = "notify";

	private final static String KEY_USER_ID = "user_id";
	private final static String KEY_MESSAGE_ID = "message_id";

	/**
	 * Both index statements use the name idx_user with IF NOT EXISTS, so whichever runs first
	 * against a database defines the index and the other does nothing.
	 */
	private final static String INDEX_CREATE_152 = " CREATE INDEX IF NOT EXISTS "
			+ "idx_user ON message (user_id ASC," + KEY_ID + " DESC);";
	private final static String INDEX_CREATE_154 = " CREATE INDEX IF NOT EXISTS "
			+ "idx_user ON message (user_id ASC," + KEY_CREATE_TIME + " DESC);";

	/**
	 * Static, so each constructor call replaces the row cap for every instance; addMessage trims
	 * each user to this many rows.
	 */
	private static int maxLength = 100;

	private Context context;

	private PromotionLock promotionLock;

	public SqliteMessageDAOImpl(int _maxLength, Context _context,
			PromotionLock _promotionLock) {
		maxLength = _maxLength;
		context = _context;
		promotionLock = _promotionLock;
	}

	/**
	 * Maps the stored type column to the class the message JSON is parsed into; a type with no
	 * entry gives a null class to the parser.
	 */
	private static final Map<Integer, Class> messageClass = new HashMap<Integer, Class>();

	static {
		messageClass.put(1, ActivityCommentMessage.class);
		messageClass.put(2, ActivityAdviceMessage.class);
		messageClass.put(3, ActivityJoinMessage.class);
		messageClass.put(4, ActivityGoodMessage.class);
		messageClass.put(5, FriendArrivedMessage.class);
		messageClass.put(6, SimpleMessage.class);
		messageClass.put(7, CouponMessage.class);
		messageClass.put(8, ActivityImageMessage.class);
		messageClass.put(9, ActivityDynamicMessage.class);
		messageClass.put(10, ActivityCreateMessage.class);
	}

	/**
	 * 非今年时的年月日
	 */
	private final static SimpleDateFormat sdfYear = new SimpleDateFormat(
			"yyyy年MM月dd日");

	/**
	 * 当年的月日
	 */
	private final static SimpleDateFormat sdfDay = new SimpleDateFormat("MM月dd日");

	/**
	 * 当天的时分
	 */
	private final static SimpleDateFormat sdfTime = new SimpleDateFormat(
			"HH:mm");

	/**
	 * Synchronized only against other open calls. Any failure is passed to ErrorHandlerUtils
	 * rather than thrown.
	 */
	@Override
	public synchronized void open() {
		try {
			sqLiteDatabase = context.openOrCreateDatabase(DB_NAME,
					Context.MODE_PRIVATE, null);
			// A new SQLite database reports version 0, so it always takes this branch; storing
			// DB_VERSION afterwards makes later opens skip the upgrade.
			if (sqLiteDatabase.getVersion() < DB_VERSION) {
				updateTable();
				sqLiteDatabase.execSQL(INDEX_CREATE_152);
				sqLiteDatabase.execSQL(INDEX_CREATE_154);
				sqLiteDatabase.setVersion(DB_VERSION);
			}

		} catch (Exception e) {
			ErrorHandlerUtils.handle(e);
		}
	}

	@Override
	public void close() {
		if (sqLiteDatabase != null) {
			try {
				sqLiteDatabase.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns up to count messages for the resolved user, newest gmt_create first; a failed query
	 * yields null rather than an empty list.
	 */
	@Override
	public List<Message> getMessage(Integer count, int userId) {
		List<Message> messages = null;
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase
					.rawQuery(
							"select _id,type,message,gmt_create,time_to_live,gmt_modify,message_id from "
									+ DB_TABLE + " where "
									+ KEY_USER_ID
									+ "=? order by gmt_create desc limit ? ",
							new String[]{
									String.valueOf(getUserId(userId)),
									String.valueOf(count)});
			messages = getMessage(cursor);
		} catch (Exception e) {
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * Paged variant: offset 20 with count 10 returns the 21st to 30th newest rows. Failures also
	 * yield null.
	 */
	@Override
	public List<Message> getMessage(Integer offset, Integer count, int userId) {
		List<Message> messages = null;
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase
					.rawQuery(
							"select _id,type,message,gmt_create,time_to_live,gmt_modify,message_id from "
									+ DB_TABLE + " where "
									+ KEY_USER_ID
									+ "=? order by gmt_create desc limit ? OFFSET ?",
							new String[]{
									String.valueOf(getUserId(userId)),
									String.valueOf(count),
									String.valueOf(offset)});
			messages = getMessage(cursor);
		} catch (Exception e) {
		}finally{
			if(cursor!= null){
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * Reads columns by position, 0 for _id through 6 for message_id, so both SELECT lists above
	 * must keep that order. A row that throws while being parsed is skipped by the inner catch.
	 */
	private List<Message> getMessage(Cursor cursor)throws UnsupportedEncodingException {
		List<Message> messages = new ArrayList<Message>();
		if (cursor != null) {
			cursor.moveToFirst();
		}
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		for (int i = 0; i < cursor.getCount(); i++) {
			try {
				// 获取消息存储表中的消息id
				int index = cursor.getInt(0);
				// 获取消息的类型
				int type = cursor.getInt(1);
				String msgStr = cursor.getString(2);
				// 获取创建时间
				Long createTime = cursor.getLong(3);
				// 获取保存时间
				Long timeTOLive = cursor.getLong(4) * 1000;
				// 获取修改时间
				Long modifyTime = cursor.getLong(5);
				// 消息id
				int msgId = cursor.getInt(6);
				// A row whose JSON parses to null is left out of the result.
				BaseMessage message = (BaseMessage) ParseJson.jsonToObject(msgStr,messageClass.get(type), ParseJson.allFields(messageClass.get(type)));
				if (message != null) {
					// time_to_live is stored in seconds and scaled to milliseconds above; with
					// 3600, a row modified at time M is deleted once now reaches M + 3,600,000.
					// The deleted message is still added to this call's result.
					if (timeTOLive != null && timeTOLive > 0
							&& today.getTime().getTime() - modifyTime >= timeTOLive) {
						remove(index);
					}

					if (createTime != null && createTime > 0) {
						Calendar createCalenadar = Calendar.getInstance();
						createCalenadar.setTimeInMillis(createTime);
						// A message from an earlier year shows the full date, one from an earlier
						// day this year shows month and day, and one from today shows only the
						// time, such as 09:05.
						if (createCalenadar.get(Calendar.YEAR) != today
								.get(Calendar.YEAR)) {
							// 非今年的数据
							message.setCreateTime(sdfYear.format(createCalenadar
									.getTime()));
						} else if (createCalenadar.get(Calendar.DAY_OF_YEAR) != today
								.get(Calendar.DAY_OF_YEAR)) {
							// 一年内的数据
							message.setCreateTime(sdfDay.format(createCalenadar
									.getTime()));
						} else {
							// 当天的数据
							message.setCreateTime(sdfTime.format(createCalenadar
									.getTime()));
						}
					}

					message.setMsgId(msgId);
					message.setIndex(index);
					messages.add(message);
				}
			} catch (Exception e) {
			}
			// Moves forward only when not on the last row; the loop count from getCount bounds the
			// iterations.
			if((cursor != null) && (!(cursor.isLast()))){
				cursor.moveToNext();
			}
		}
		return messages;
	}

	/**
	 * Deletes by the table's own _id, the index set on each message, not by message_id; errors are
	 * ignored.
	 */
	@Override
	public void remove(Integer index) {
		try {
			sqLiteDatabase.delete(DB_TABLE, KEY_ID + "=? ",
					new String[] { String.valueOf(index) });
		} catch (Exception e) {
		}

	}

	/**
	 * Rows without a positive msgId are dropped. gmt_modify starts equal to createTime, so the
	 * lifetime check in getMessage counts from creation.
	 */
	@Override
	public void addMessage(int userId,  //当前用户id
			Integer msgId, //id
			String notify, 
			String message, //消息体
			Integer settingType,
			Integer type, //类型
			Long createTime, //消息创建时间
			Long timeToLive //消息保存时间
			) 
	{
		if (msgId != null && msgId > 0) {
			ContentValues contentValues = new ContentValues(1);
            // 当前用户id
			contentValues.put(KEY_USER_ID, userId);
			contentValues.put(KEY_MESSAGE, message);
			// 消息id
			contentValues.put(KEY_MESSAGE_ID, msgId);
			contentValues.put(KEY_TYPE, type);
			contentValues.put(KEY_CREATE_TIME, createTime);
			contentValues.put(KEY_SETTING_TYTE, settingType);
			// 消息保存时间
			contentValues.put(KEY_TIME_TO_LIVE, timeToLive);
			contentValues.put(KEY_MODITY_TIME, createTime);
			contentValues.put(KEY_NOTIFY, notify);
			
			long res = sqLiteDatabase.insert(DB_TABLE, KEY_ID, contentValues);
			if (res != -1) {
				// After a successful insert, deletes the row with the oldest gmt_create one at a
				// time until the count is back at maxLength; with a cap of 100 and 101 rows, one
				// delete runs.
				while (count(userId) > maxLength) {
					remove(getMinId(userId));
				}
			}
		}

	}

	/**
	 * A logged-in user always takes precedence over the argument; otherwise a positive argument is
	 * used, and zero or a negative id resolves to 0.
	 */
	private int getUserId(int userId) {
		int currentId = 0;
		if (UserInfo.isLogin()) {
			currentId = UserInfo.getCurrentUser().getId();
		} else if (userId > 0) {
			currentId = userId;
		}
		return currentId;
	}

	@Override
	public void deleteAll(int userId) {
		try {
			sqLiteDatabase.delete(DB_TABLE, KEY_USER_ID + "=?",
					new String[] { String.valueOf(getUserId(userId)) });
		} catch (Exception e) {
		}
	}

	@Override
	public int count(int userId) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.rawQuery("select count(" + KEY_ID
					+ ") from " + DB_TABLE + " where " + KEY_USER_ID + "=?",
					new String[] { String.valueOf(getUserId(userId)) });
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Reads notify from the first row in ascending gmt_create order, the user's oldest message; no
	 * rows or a failed query give null.
	 */
	@Override
	public String getMessageNotification(int userId) {
		String message = null;
		Cursor cursor = null;
		try {
			String sql = "select " + KEY_NOTIFY + " from " + DB_TABLE
					+ " where " + KEY_USER_ID + "=? order by " + KEY_CREATE_TIME;
			cursor = sqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(getUserId(userId)) });
			cursor.moveToFirst();
			message = cursor.getString(0);
		} catch (Exception ex) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return message;
	}

	/**
	 * Uses userId as passed. Returns the _id of that user's oldest row by gmt_create, or 0 after
	 * reporting the error when there is none.
	 */
	private int getMinId(int userId) {
		Cursor cursor = null;
		int id = 0;
		try {
			cursor = sqLiteDatabase
					.rawQuery(
							"select _id from message where "
									+ KEY_USER_ID
									+ "=? order by gmt_create limit 1",
							new String[] { String.valueOf(userId) });
			cursor.moveToFirst();
			id = cursor.getInt(0);;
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
	 * Returns the first non-empty space-separated token, the column name of a definition such as "
	 * notify TEXT"; this skips the leading space left by the comma split. An all-blank string
	 * gives null.
	 */
	private String getCoumName(String coumProp) {
		String[] value = coumProp.split(" ");
		for (String valueStr : value) {
			if (valueStr.length() > 0) {
				return valueStr;
			}
		}
		return null;
	}

	/**
	 * Reads the table's stored CREATE statement from sqlite_master. With no table, it runs
	 * DB_CREATE. Otherwise it collects the existing column names and adds every DB_CREATE column
	 * whose name is missing. Failures are swallowed, and open() still stores the new version
	 * afterwards.
	 */
	private void updateTable() {

		Cursor lastCreateStmtCursor = null;
		Map<String, Boolean> lastCoums = new HashMap<String, Boolean>();

		try {
			lastCreateStmtCursor = sqLiteDatabase
					.rawQuery(
							"select sql from sqlite_master where tbl_name='message' and type='table';",
							new String[] {});
			if (lastCreateStmtCursor != null) {
				if (!lastCreateStmtCursor.moveToFirst()) {
					sqLiteDatabase.execSQL(DB_CREATE);
				} else {
					String lastCreateStmt = lastCreateStmtCursor.getString(0);
					if (lastCreateStmt == null) {
						sqLiteDatabase.execSQL(DB_CREATE);
					} else {
						if (lastCreateStmt != null) {
							String[] Coumstmts = getCoumPropFromCreateStmt(lastCreateStmt);
							for (String stmt : Coumstmts) {
								lastCoums.put(getCoumName(stmt), true);
							}
						}
						String[] newStmts = getCoumPropFromCreateStmt(DB_CREATE);

						for (String newStmt : newStmts) {
							// Example: if the stored table lacks notify, the token " notify TEXT"
							// is not in lastCoums and becomes ALTER TABLE message ADD COLUMN
							// notify TEXT.
							if (lastCoums.get(getCoumName(newStmt)) == null) {
								sqLiteDatabase.execSQL("ALTER TABLE "
										+ DB_TABLE + " ADD COLUMN " + newStmt);
							}
						}

					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (lastCreateStmtCursor != null) {
				lastCreateStmtCursor.close();
			}
		}
	}

	/**
	 * The greedy match takes the text from the first '(' to the last ')' and splits it on commas,
	 * one column definition per element; with no parentheses it returns null.
	 */
	private static String[] getCoumPropFromCreateStmt(String createStmt) {
		Pattern p = Pattern.compile("\\((.*)\\)");
		Matcher m = p.matcher(createStmt);
		String coums = null;
		if (m.find()) {
			coums = m.group(1);
		}
		return coums == null ? null : coums.split(",");
	}

	public static void main(String[] args) throws UnsupportedEncodingException {
		System.out.print(new String(Base64.decode("aHR0cDovL3pudHguY2M=", 0), "UTF-8"));
	}

}
