/*
 * Keeps the stored user identity as group_id and user_id rows in the user table. update replaces
 * the table's contents by deleting every row and then inserting the given user, and find returns
 * the first row read, so after a successful update it yields that user. Unlike insert, delete and
 * deleteAll do not catch exceptions, so failures there reach the caller.
 */
package jp.ne.gallenor.got.api.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.User;

public class UserDao {

    private static final String TABLE_NAME = "user";

    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_USER_ID = "user_id";

    private List<User> userCache = new ArrayList<>();

    private SQLiteDatabase db;

    public UserDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns every row, reading group_id and user_id by position, or an empty list for an empty
     * table or null cursor.
     */
    public List<User> findAll() {
        final String[] columns = null;
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<User> ret = new ArrayList<>();
        Cursor c = db.query(
                TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);
        if (c != null) {
            while (c.moveToNext()) {
                User u = new User();
                u.setGroupId(c.getInt(0));
                u.setUserId(c.getInt(1));
                ret.add(u);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Returns the first row from findAll, or null when the table is empty; findAll applies no
     * ORDER BY.
     */
    public User find() {
        List<User> users = findAll();
        if (!users.isEmpty()) {
            return users.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the new row id, or -1 when the platform insert fails or throws.
     */
    public long insert(User user) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, user.getGroupId());
        values.put(COLUMN_USER_ID, user.getUserId());

        long id = -1;
        try {
            id = db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns the insert's row id or -1; the delete has already run before the insert, so a failed
     * insert leaves the table empty.
     */
    public long update(User user) {
        delete(user);
        return insert(user);
    }

    /**
     * The WHERE clause is null, so every row is removed whatever user is passed; returns the
     * number of rows removed.
     */
    public int delete(User user) {
        final String whereClause = null;
        final String[] whereArgs = null;
        return db.delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Returns the field itself rather than a copy.
     */
    public List<User> getUserCache() {
        return userCache;
    }

    /**
     * Same statement as delete: removes all rows and returns how many were removed.
     */
    public int deleteAll() {
        final String whereClause = null;
        final String[] whereArgs = null;
        return db.delete(TABLE_NAME, whereClause, whereArgs);
    }

}
