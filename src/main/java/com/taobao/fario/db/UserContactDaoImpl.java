/*
 * Keeps a user's contacts in a local SQLite table through one shared instance. The first call to
 * getUserContactDao opens the database, and a fresh database gets the table and its two indexes at
 * that point. save checks for a row with the same contact id, then updates that row or inserts a
 * new one. Reads return contacts or phone numbers filtered by the owning user id. Every method
 * works through the single SQLiteDatabase handle that open stores in the instance; the constructor
 * calls open, and close releases the helper's database.
 */
package com.taobao.fario.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taobao.fario.beans.Contact;
import com.taobao.fario.utils.ErrorHandlerUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserContactDaoImpl implements UserContactDao {

    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on existing
     * databases, and onUpgrade here only re-runs the index statements.
     */
    private static final int DB_VERSION = 4;
    private static String DB_NAME = "user_contact.db";
    private static final String DB_TABLE = "user_contact";

    private static final String KEY_ID = "_id";
    /**
     * Holds the contact's own id from the bean, which is distinct from the autoincrement row key
     * _id; exist, update and updateStatus match rows on this column alone.
     */
    private static final String KEY_CONTACT_ID = "id";
    private static final String KEY_CONTACT_TELE = "contactTele";
    private static final String KEY_CONTACT_NAME = "contactName";
    private static final String KEY_CONTACT_NICKNAME = "contactNickname";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CONTACT_USER_ID = "contactUserId";
    /**
     * Owning user's id; contacts, contactTeles and cleanDupData filter on it.
     */
    private static final String KEY_USER_ID = "user_id";

    private Context context;
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Single shared instance, created lazily by getUserContactDao.
     */
    private static UserContactDao userContactDao;
    private DatabaseHelper databaseHelper;

    /**
     * Built once in the static block below and read by DatabaseHelper.onCreate; the method-local
     * builders also named sql in the query methods shadow this field.
     */
    private static StringBuilder sql = new StringBuilder();

    static {
        sql.append("CREATE TABLE  IF NOT EXISTS ").append(DB_TABLE).append("( ");
        sql.append(KEY_ID).append(" INTEGER PRIMARY KEY autoincrement,");
        sql.append(KEY_CONTACT_ID).append(" INTEGER,");
        sql.append(KEY_USER_ID).append(" INTEGER,");
        sql.append(KEY_CONTACT_TELE).append(" TEXT,");
        sql.append(KEY_CONTACT_NAME).append(" TEXT,");
        sql.append(KEY_STATUS).append(" INTEGER,");
        sql.append(KEY_CONTACT_USER_ID).append(" TEXT,");
        sql.append(KEY_CONTACT_NICKNAME).append(" TEXT); ");

    }

    /**
     * Run in both onCreate and onUpgrade; the if not exists clause lets them run again on an
     * existing database without error.
     */
    private static final Set<String> INDEXS = new HashSet<String>();

    static {
        INDEXS.add("CREATE INDEX if not exists " + KEY_USER_ID + " ON " + DB_TABLE + "(" + KEY_USER_ID + ")");
        INDEXS.add("CREATE INDEX if not exists " + "contact_id" + " ON " + DB_TABLE + "(" + KEY_CONTACT_ID + ")");
    }

    /**
     * Private so instances come only from getUserContactDao; opening here means the database
     * handle is ready as soon as the object exists.
     */
    private UserContactDaoImpl(Context context) {
        this.context = context;
        open();
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances. The context from
     * the first call is the one kept; later arguments are ignored.
     */
    public static synchronized UserContactDao getUserContactDao(Context context) {
        if (userContactDao == null) {
            userContactDao = new UserContactDaoImpl(context);
        }
        return userContactDao;
    }

    @Override
    public void insert(Contact contact) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CONTACT_ID, contact.getId());
        initialValues.put(KEY_CONTACT_NAME, contact.getContactName());
        initialValues.put(KEY_CONTACT_NICKNAME, contact.getContactNickname());
        initialValues.put(KEY_CONTACT_TELE, contact.getContactTele());
        initialValues.put(KEY_CONTACT_USER_ID, contact.getContactUserId());
        initialValues.put(KEY_STATUS, contact.getStatus());
        initialValues.put(KEY_USER_ID, contact.getUserId());
        // The second argument only matters for an empty ContentValues, which cannot occur here
        // because seven keys are always put; _id is filled by autoincrement.
        sqLiteDatabase.insert(DB_TABLE, KEY_ID, initialValues);
    }

    @Override
    public void updateStatus(Contact contact, int status) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STATUS, status);
        // Matches on the contact id column alone, so every row with that id changes, whatever its
        // user_id.
        sqLiteDatabase.update(DB_TABLE, initialValues, KEY_CONTACT_ID + "=? ", new String[]{String.valueOf(contact.getId())});
    }

    @Override
    public void update(Contact contact) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CONTACT_NAME, contact.getContactName());
        initialValues.put(KEY_CONTACT_NICKNAME, contact.getContactNickname());
        initialValues.put(KEY_CONTACT_TELE, contact.getContactTele());
        initialValues.put(KEY_CONTACT_USER_ID, contact.getContactUserId());
        initialValues.put(KEY_STATUS, contact.getStatus());
        initialValues.put(KEY_USER_ID, contact.getUserId());
        // Rewrites every column except the contact id, which serves as the match key; like
        // updateStatus, it touches all rows sharing that id.
        sqLiteDatabase.update(DB_TABLE, initialValues, KEY_CONTACT_ID + "=? ", new String[]{String.valueOf(contact.getId())});
    }

    @Override
    public void save(Contact contact) {
        // Existence is decided by contact id only. For example, a contact with id 7 already stored
        // under user 1 is updated rather than inserted when saved for user 2, and its user_id
        // becomes 2.
        if (exist(contact)) {
            update(contact);
        } else {
            insert(contact);
        }
    }

    @Override
    public boolean exist(Contact contact) {
        Cursor cursor = null;
        int count = 0;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select count(1) from ").append(DB_TABLE).append(" where ").append(KEY_CONTACT_ID).append(" = ? ");
            cursor = sqLiteDatabase.rawQuery(sql.toString(), new String[]{String.valueOf(contact.getId())});
            // count(1) always yields one row, so moveToFirst succeeds. On any failure
            // ErrorHandlerUtils gets the exception and count stays 0, which makes save insert.
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            ErrorHandlerUtils.handle(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count > 0 ? true : false;
    }

    @Override
    public List<Contact> contacts(int userId) {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cursor = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select * from ").append(DB_TABLE).append(" where ").append(KEY_USER_ID).append("= ? ");
            // Sorted by status ascending, so lower status values come first.
            sql.append(" order by ").append(KEY_STATUS).append(" asc ");
            cursor = sqLiteDatabase.rawQuery(sql.toString(), new String[]{String.valueOf(userId)});
            // Columns are looked up by name, so the column order of select * does not matter; the
            // autoincrement _id is not copied into the bean.
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.setContactName(cursor.getString(cursor.getColumnIndex(KEY_CONTACT_NAME)));
                contact.setContactNickname(cursor.getString(cursor.getColumnIndex(KEY_CONTACT_NICKNAME)));
                contact.setContactTele(cursor.getString(cursor.getColumnIndex(KEY_CONTACT_TELE)));
                contact.setContactUserId(cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_USER_ID)));
                contact.setUserId(cursor.getInt(cursor.getColumnIndex(KEY_USER_ID)));
                contact.setStatus(cursor.getInt(cursor.getColumnIndex(KEY_STATUS)));
                contact.setId(cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_ID)));
                contacts.add(contact);
            }
        } catch (Exception e) {
            ErrorHandlerUtils.handle(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // After a query error the list holds whatever rows were read before it, possibly none.
        return contacts;
    }

    @Override
    public void save(List<Contact> contacts) {
        // Saves one contact at a time with no enclosing transaction, so each statement is
        // committed on its own.
        for (Contact contact : contacts) {
            save(contact);
        }
    }

    @Override
    public void open() {
        // Makes a new helper on each call; getWritableDatabase creates or upgrades the file as
        // needed, running onCreate or onUpgrade.
        databaseHelper = new DatabaseHelper(context);
        sqLiteDatabase = databaseHelper.getWritableDatabase();
    }

    @Override
    public void close() {
        databaseHelper.close();
    }

    @Override
    public void cleanDupData(int userId) {
        Cursor cursor = null;
        List<String> contactTeles = new ArrayList<String>();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(KEY_CONTACT_TELE).append(" from ").append(DB_TABLE).append(" where ");
            sql.append(KEY_USER_ID).append("= ? ");
            // Finds phone numbers that appear more than once for this user; numbers A, A, B give
            // only A.
            sql.append(" group by ").append(KEY_CONTACT_TELE).append(" having  count(").append(KEY_CONTACT_TELE).append(") > 1 ");
            cursor = sqLiteDatabase.rawQuery(sql.toString(), new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                contactTeles.add(cursor.getString(0));
            }
        } catch (Exception e) {
            ErrorHandlerUtils.handle(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the cursor is closed and deletes every row of this user carrying each
        // duplicated number. With A, A, B both A rows go and only B remains.
        for (String contactTele : contactTeles) {
            sqLiteDatabase.delete(DB_TABLE, KEY_USER_ID + "=? and " + KEY_CONTACT_TELE + "=?", new String[]{String.valueOf(userId), contactTele});
        }
    }

    @Override
    public List<String> contactTeles(int userId) {
        List<String> contactTeles = new ArrayList<String>();
        Cursor cursor = null;
        try {
            StringBuilder sql = new StringBuilder();
            // No ordering and no deduplication: each matching row yields one entry, including null
            // numbers.
            sql.append("select ").append(KEY_CONTACT_TELE).append(" from ").append(DB_TABLE).append(" where ").append(KEY_USER_ID).append("= ? ");
            cursor = sqLiteDatabase.rawQuery(sql.toString(), new String[]{String.valueOf(userId)});
            while (cursor.moveToNext()) {
                contactTeles.add(cursor.getString(0));
            }
        } catch (Exception e) {
            ErrorHandlerUtils.handle(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactTeles;
    }

    /**
     * Creates the table and indexes on a fresh database and re-applies the indexes on upgrade;
     * onUpgrade issues no ALTER or DROP, so the table keeps the schema onCreate gave it.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(sql.toString());
            for (String indexSql : INDEXS) {
                db.execSQL(indexSql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String indexSql : INDEXS) {
                db.execSQL(indexSql);
            }
        }
    }
}
