/*
 * Maps Profile objects to and from rows of the profiles table of a SQLiteDatabase handed in by the
 * caller. A profile row is keyed by the pair group_id and user_id: update and delete match on
 * both, findById(int) matches only group_id and may return many rows, and findById(int, int)
 * returns at most one. Writes return the platform's row id or affected-row count, with -1 standing
 * for an exception caught here. Reads request all columns and map them by position, so they depend
 * on the table's columns being ordered group_id, user_id, nickname, icon.
 */
package jp.ne.gallenor.got.api.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.Profile;

public class ProfilesDao {

    private static final String TABLE_NAME = "profiles";

    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_NICKNAME = "nickname";
    private static final String COLUMN_ICON = "icon";

    /**
     * Used by every method; this class never opens or closes it, so the caller controls its
     * lifetime.
     */
    private SQLiteDatabase db;

    public ProfilesDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Writes all four columns, key included. Returns the new row id, or -1 when
     * SQLiteDatabase.insert reports failure or throws an exception caught below.
     */
    public long insert(Profile profile) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, profile.getGroupId());
        values.put(COLUMN_USER_ID, profile.getUserId());
        values.put(COLUMN_NICKNAME, profile.getNickname());
        values.put(COLUMN_ICON, profile.getIcon());

        long id = -1;
        try {
            id = db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Rewrites only nickname and icon of the row whose group_id and user_id match the profile; the
     * key columns appear only in the WHERE clause, so they are never changed. Returns the number
     * of rows changed, 0 when no row matches, or -1 on a caught exception.
     */
    public int update(Profile profile) {
        final String whereClause = COLUMN_GROUP_ID + "=? AND " + COLUMN_USER_ID + "=?";
        final String[] whereArgs = {
                Integer.toString(profile.getGroupId()),
                Integer.toString(profile.getUserId())
        };
        ContentValues values = new ContentValues();
        values.put(COLUMN_NICKNAME, profile.getNickname());
        values.put(COLUMN_ICON, profile.getIcon());

        int numlines = -1;
        try {
            numlines = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numlines;
    }

    /**
     * Removes rows matching both key values and returns how many went. Unlike insert and update, a
     * caught exception is not printed, so the -1 result is the only sign of failure.
     */
    public int delete(Profile profile) {
        final String whereClause = COLUMN_GROUP_ID + "=? AND " + COLUMN_USER_ID + "=?";
        final String[] whereArgs = {
                Integer.toString(profile.getGroupId()),
                Integer.toString(profile.getUserId())
        };
        int numlines = -1;
        try {
            numlines = db.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            // a failed delete is reported as -1
        }
        return numlines;
    }

    /**
     * Returns every row with no ORDER BY, so in storage order, or an empty list for an empty
     * table.
     */
    public List<Profile> findAll() {
        final String[] columns = null;
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<Profile> ret = new ArrayList<>();
        Cursor c = db.query(
                TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);
        // A null cursor is treated like an empty result; otherwise the cursor is closed once the
        // last row has been read.
        if (c != null) {
            while (c.moveToNext()) {
                Profile profile = new Profile();
                // Passing null for columns selects all columns, so these indexes follow the
                // table's column order.
                profile.setGroupId(c.getInt(0));
                profile.setUserId(c.getInt(1));
                profile.setNickname(c.getString(2));
                profile.setIcon(c.getString(3));
                ret.add(profile);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Despite taking one id, matches only group_id and so returns every profile of that group;
     * e.g. with rows (5,1) and (5,2), findById(5) yields both, and an unknown group yields an
     * empty list.
     */
    public List<Profile> findById(final int id) {
        final String[] columns = null;
        final String selection = COLUMN_GROUP_ID + "=?";
        final String[] selectionArgs = {Integer.toString(id)};
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<Profile> ret = new ArrayList<>();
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
                Profile profile = new Profile();
                profile.setGroupId(c.getInt(0));
                profile.setUserId(c.getInt(1));
                profile.setNickname(c.getString(2));
                profile.setIcon(c.getString(3));
                ret.add(profile);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Returns the first row matching both group_id and user_id, or null when none matches; any
     * further matching rows are ignored.
     */
    public Profile findById(final int groupId, final int userId) {
        final String[] columns = null;
        final String selection = COLUMN_GROUP_ID + "=? AND " + COLUMN_USER_ID + "=?";
        final String[] selectionArgs = {
                Integer.toString(groupId),
                Integer.toString(userId)
        };
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        Cursor c = db.query(
                TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);
        if (c != null && c.moveToNext()) {
            Profile profile = new Profile();
            profile.setGroupId(c.getInt(0));
            profile.setUserId(c.getInt(1));
            profile.setNickname(c.getString(2));
            profile.setIcon(c.getString(3));
            c.close();
            return profile;
        }
        // Closes the cursor on the not-found path, since the early return above only closes it
        // when a row was read.
        if (c != null) {
            c.close();
        }
        return null;
    }

}
