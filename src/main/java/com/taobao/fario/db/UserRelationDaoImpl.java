/*
 * Keeps a local SQLite table of the users each follower follows, with their profile fields, and
 * answers lookups over it. A static block builds the CREATE TABLE text and index statements from
 * one column-to-type map, and DatabaseHelper uses these both to create the table and, on upgrade,
 * to add any column the table lacks. One lazily created instance opens a writable database in its
 * constructor, and every read and write goes through that shared handle. save looks up the
 * (follower id, followed id) pair and updates it if a row matches, otherwise inserts. Reads map
 * each row back into a UserInfo.
 */
package com.taobao.fario.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taobao.fario.beans.UserInfo;
import com.taobao.fario.utils.ErrorHandlerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserRelationDaoImpl implements UserRelationDao {
    /**
     * Cached instance, created on first call to getUserRelationDao and not reset by close.
     */
    private static UserRelationDao userRelationDao;
    private static final String DB_NAME = "user_relation.db";
    private static final String DB_TABLE = "user_relation";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which only adds
     * columns and reruns index statements; nothing removes or retypes a column.
     */
    private static final int DB_VERSION = 9;
    private static final String KEY_ID = "_id";
    private static final String KEY_FOLLOWER_ID = "follower_id";
    private static final String KEY_FOLLOWEDER_ID = "followeder_id";
    private static final String KEY_REMARK = "remark";
    private static final String KEY_HEAD_IMG_URL = "head_img_url";
    private static final String KEY_PROFESSION = "profession";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_STATUS = "status";
    private static final String KEY_GENDER = "gender";
    private Context context;
    private DatabaseHelper databaseHelper;
    /**
     * Column name to SQL type fragment, the one source for both the CREATE TABLE text and the
     * columns added in onUpgrade, so a new column needs an entry here plus a version bump. HashMap
     * order decides the column order in CREATE; reads look columns up by name, so the order does
     * not matter.
     */
    private static final HashMap<String, String> TABLE_FIELD = new HashMap<String, String>();
    private static final StringBuilder SQL = new StringBuilder();
    private static final Set<String> INDEXS = new HashSet<String>();
    /**
     * Assigned in the static block as the key view of TABLE_FIELD after all entries are put.
     */
    private final static Set<String> FIELDS;
    private SQLiteDatabase sqLiteDatabase;


    static {
        SQL.append("CREATE TABLE  IF NOT EXISTS ");
        SQL.append(DB_TABLE);
        SQL.append("( ");
        SQL.append(KEY_ID);
        SQL.append(" INTEGER PRIMARY KEY autoincrement ");
        TABLE_FIELD.put(KEY_FOLLOWER_ID, " INTEGER ");
        TABLE_FIELD.put(KEY_FOLLOWEDER_ID, " INTEGER ");
        TABLE_FIELD.put(KEY_REMARK, " TEXT ");
        TABLE_FIELD.put(KEY_HEAD_IMG_URL, " TEXT ");
        TABLE_FIELD.put(KEY_PROFESSION, " TEXT ");
        // A birthday of 0 stands for "none": insert omits the column when the birthday is null, so
        // the default of 0 is stored, and both read paths skip 0. A date exactly at the epoch
        // therefore reads back as no birthday.
        TABLE_FIELD.put(KEY_BIRTHDAY, " LONG DEFAULT 0 ");
        TABLE_FIELD.put(KEY_STATUS, " INTEGER ");
        TABLE_FIELD.put(KEY_GENDER, " TEXT ");
        FIELDS = TABLE_FIELD.keySet();
        for (String key : FIELDS) {
            SQL.append(" , ");
            SQL.append(key);
            SQL.append(" ");
            SQL.append(TABLE_FIELD.get(key));
        }
        SQL.append(" ) ");
        // IF NOT EXISTS lets onUpgrade rerun these on every version change without failing on
        // indexes that are already there.
        INDEXS.add("CREATE INDEX if not exists status ON user_relation(status)");
        INDEXS.add("CREATE INDEX if not exists follower_id ON user_relation(follower_id)");
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL.toString());
            for (String index : INDEXS) {
                db.execSQL(index);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Columns the existing table already has, compared by exact name against FIELDS.
            List<String> fields = fields(db);
            for (String field : FIELDS) {
                if (!fields.contains(field)) {
                    // Builds e.g. "alter table user_relation add gender  TEXT " from the column
                    // name and its type fragment.
                    db.execSQL("alter table " + DB_TABLE + " add " + field + " " + TABLE_FIELD.get(field));
                }
            }
            for (String index : INDEXS) {
                db.execSQL(index);
            }
        }

        /**
         * Reads column names from a one-row select; the cursor reports its columns even when the
         * table has no rows. On any exception it reports the error and returns the empty list it
         * started with.
         */
        public List<String> fields(SQLiteDatabase db) {
            List<String> fields = new ArrayList<String>();
            StringBuilder sql = new StringBuilder("select * from ");
            sql.append(DB_TABLE);
            sql.append(" limit 1");
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql.toString(), null);
                fields = Arrays.asList(cursor.getColumnNames());
            } catch (Exception e) {
                ErrorHandlerUtils.handle(e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return fields;
        }

    }

    /**
     * Synchronized so concurrent first calls still create only one instance; the context passed on
     * later calls is ignored.
     */
    public synchronized static UserRelationDao getUserRelationDao(Context context) {
        if (userRelationDao == null) {
            userRelationDao = new UserRelationDaoImpl(context);
        }
        return userRelationDao;
    }

    private UserRelationDaoImpl(Context context) {
        this.context = context;
        // Opening here means table creation or upgrade runs on the thread that first asks for the
        // DAO.
        open();
    }

    /**
     * Builds a new helper and handle each time, so calling open after close reopens the database
     * for the same instance.
     */
    public void open() {
        databaseHelper = new DatabaseHelper(context);
        sqLiteDatabase = databaseHelper.getWritableDatabase();
    }

    public void close() {
        databaseHelper.close();
    }

    /**
     * No existence check is made here, so a second insert for the same pair adds a second row;
     * save does the check. The nickname is stored in the remark column, and KEY_ID is passed as
     * the null-column hack for an empty insert.
     */
    public void insert(int followerId, UserInfo userInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_FOLLOWER_ID, followerId);
        if (userInfo.getBirthday() != null)
            contentValues.put(KEY_BIRTHDAY, userInfo.getBirthday().getTime());
        contentValues.put(KEY_FOLLOWEDER_ID, userInfo.getId());
        contentValues.put(KEY_HEAD_IMG_URL, userInfo.getHeadImgUrl());
        contentValues.put(KEY_PROFESSION, userInfo.getProfession());
        contentValues.put(KEY_REMARK, userInfo.getNickname());
        contentValues.put(KEY_STATUS, userInfo.getStatus());
        contentValues.put(KEY_GENDER, userInfo.getGender());
        sqLiteDatabase.insert(DB_TABLE, KEY_ID, contentValues);
    }

    /**
     * The two ids are only the match condition and are never changed. A null birthday leaves the
     * stored birthday as it was, while the other fields are overwritten with whatever UserInfo
     * holds. If no row matches, nothing is written.
     */
    public void update(int followerId, UserInfo userInfo) {
        ContentValues contentValues = new ContentValues();
        if (userInfo.getBirthday() != null)
            contentValues.put(KEY_BIRTHDAY, userInfo.getBirthday().getTime());
        contentValues.put(KEY_HEAD_IMG_URL, userInfo.getHeadImgUrl());
        contentValues.put(KEY_PROFESSION, userInfo.getProfession());
        contentValues.put(KEY_REMARK, userInfo.getNickname());
        contentValues.put(KEY_STATUS, userInfo.getStatus());
        contentValues.put(KEY_GENDER, userInfo.getGender());
        sqLiteDatabase.update(DB_TABLE, contentValues, KEY_FOLLOWER_ID + "=? and "
                + KEY_FOLLOWEDER_ID + "=?", new String[] { String.valueOf(followerId),
                String.valueOf(userInfo.getId()) });
    }

    /**
     * Counts rows for the pair; if the query throws, count stays 0 and the method returns false,
     * so save would then insert.
     */
    public boolean exist(int followerId, int followederId) {
        Cursor cursor = null;
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder()
                    .append("select count(1) from ")
                    .append(DB_TABLE)
                    .append(" where ")
                    .append(KEY_FOLLOWER_ID).append(" = ? and ")
                    .append(KEY_FOLLOWEDER_ID).append(" = ? ");
            cursor = sqLiteDatabase.rawQuery(sb.toString(),
                    new String[] { String.valueOf(followerId), String.valueOf(followederId) });
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            ErrorHandlerUtils.handle(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count > 0;
    }

    /**
     * Example: save(5, user with id 12) updates the row (5, 12) if exist finds one, otherwise
     * inserts a new row for that pair.
     */
    public void save(int followerId, UserInfo userInfo) {
        if (exist(followerId, userInfo.getId())) {
            update(followerId, userInfo);
        } else {
            insert(followerId, userInfo);
        }
    }

    /**
     * Returns every followed user stored for followerId, in whatever order SQLite returns rows; an
     * empty list when there are none or the query fails.
     */
    public List<UserInfo> users(int followerId) {
        List<UserInfo> userInfos = new ArrayList<UserInfo>();
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder()
                    .append("select * from ")
                    .append(DB_TABLE)
                    .append(" where ")
                    .append(KEY_FOLLOWER_ID).append(" = ? ");
            cursor = sqLiteDatabase.rawQuery(sb.toString(), new String[] { String.valueOf(followerId) });
            userInfos = getUserinfos(cursor);
        } catch (Exception e) {
            ErrorHandlerUtils.handle(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return userInfos;
    }

    /**
     * Walks forward from the cursor's current position; the caller owns the cursor and closes it.
     * A NULL status or birthday is read as 0 by getInt and getLong.
     */
    private List<UserInfo> getUserinfos(Cursor cursor) {
        List<UserInfo> userInfos = new ArrayList<UserInfo>();
        while (cursor.moveToNext()) {
            UserInfo userInfo = new UserInfo();
            long birthday = cursor.getLong(cursor.getColumnIndex(KEY_BIRTHDAY));
            if (birthday != 0)
                userInfo.setBirthday(new Date(birthday));
            userInfo.setHeadImgUrl(cursor.getString(cursor.getColumnIndex(KEY_HEAD_IMG_URL)));
            userInfo.setId(cursor.getInt(cursor.getColumnIndex(KEY_FOLLOWEDER_ID)));
            userInfo.setNickname(cursor.getString(cursor.getColumnIndex(KEY_REMARK)));
            userInfo.setProfession(cursor.getString(cursor.getColumnIndex(KEY_PROFESSION)));
            userInfo.setStatus(cursor.getInt(cursor.getColumnIndex(KEY_STATUS)));
            userInfo.setGender(cursor.getString(cursor.getColumnIndex(KEY_GENDER)));
            userInfos.add(userInfo);
        }
        return userInfos;
    }

    /**
     * Returns 0 both when no rows match and when the query fails.
     */
    public int count(int followerId) {
        Cursor cursor = null;
        int count = 0;
        try {
            StringBuilder sb = new StringBuilder()
                    .append("select count(1) from ")
                    .append(DB_TABLE)
                    .append(" where ")
                    .append(KEY_FOLLOWER_ID).append(" = ? ");
            cursor = sqLiteDatabase.rawQuery(sb.toString(), new String[] { String.valueOf(followerId) });
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            ErrorHandlerUtils.handle(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Each user is saved separately with no enclosing transaction, so every item costs one exist
     * query plus one write.
     */
    public void save(int followerId, List<UserInfo> userInfos) {
        for (UserInfo userInfo : userInfos) {
            save(followerId, userInfo);
        }
    }

    /**
     * Changes only the status column of rows matching the pair; other fields stay as stored.
     */
    public void updateStatus(int followerId, int followederId, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_STATUS, status);
        sqLiteDatabase.update(DB_TABLE, contentValues,
                KEY_FOLLOWER_ID + "=? and " + KEY_FOLLOWEDER_ID + "=?",
                new String[] { String.valueOf(followerId), String.valueOf(followederId) });
    }

    public void delete(int followerId, int followederId) {
        sqLiteDatabase.delete(DB_TABLE, KEY_FOLLOWER_ID + "=? and " + KEY_FOLLOWEDER_ID + "=?",
                new String[] { String.valueOf(followerId), String.valueOf(followederId) });
    }

    /**
     * The status is joined into the SQL text rather than bound: status 1 gives "status in (9,1)",
     * and status 9 gives "in (9,9)", which matches only 9.
     */
    public List<UserInfo> users(int followerId, int status) {
        List<UserInfo> userInfos = new ArrayList<UserInfo>();
        Cursor cursor = null;
        try {
            // rows with status 9 are always included alongside the requested status
            cursor = sqLiteDatabase.rawQuery("select * from " + DB_TABLE + " where " + KEY_FOLLOWER_ID + " = ? and "
                    + KEY_STATUS + " in (9," + status + ");",
                    new String[] { String.valueOf(followerId) });
            userInfos = getUserinfos(cursor);
        } catch (Exception e) {
            ErrorHandlerUtils.handle(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return userInfos;
    }

    /**
     * Returns the first matching row when there are several, and null when none match or the query
     * fails. The row mapping repeats getUserinfos and must be kept in step with it when columns
     * change.
     */
    public UserInfo find(int followerId, int followederId) {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder()
                    .append("select * from ")
                    .append(DB_TABLE)
                    .append(" where ")
                    .append(KEY_FOLLOWER_ID).append(" = ? and ")
                    .append(KEY_FOLLOWEDER_ID).append(" = ? ");
            cursor = sqLiteDatabase.rawQuery(sb.toString(),
                    new String[] { String.valueOf(followerId), String.valueOf(followederId) });
            // A fresh cursor sits before the first row, so moveToNext moves to the first row and
            // returns false only when the result is empty.
            if (!cursor.moveToNext())
                return null;
            UserInfo userInfo = new UserInfo();
            long birthday = cursor.getLong(cursor.getColumnIndex(KEY_BIRTHDAY));
            if (birthday != 0)
                userInfo.setBirthday(new Date(birthday));
            userInfo.setHeadImgUrl(cursor.getString(cursor.getColumnIndex(KEY_HEAD_IMG_URL)));
            userInfo.setId(cursor.getInt(cursor.getColumnIndex(KEY_FOLLOWEDER_ID)));
            userInfo.setNickname(cursor.getString(cursor.getColumnIndex(KEY_REMARK)));
            userInfo.setProfession(cursor.getString(cursor.getColumnIndex(KEY_PROFESSION)));
            userInfo.setStatus(cursor.getInt(cursor.getColumnIndex(KEY_STATUS)));
            userInfo.setGender(cursor.getString(cursor.getColumnIndex(KEY_GENDER)));
            return userInfo;
        } catch (Exception e) {
            ErrorHandlerUtils.handle(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

}
