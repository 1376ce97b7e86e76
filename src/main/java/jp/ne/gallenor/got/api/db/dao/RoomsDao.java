/*
 * Maps Room objects to rows of the rooms table, keyed by the pair group_id and room_id. insert
 * writes all eight columns, update rewrites all but the key and treats a device id of -1 or less
 * as leave-unchanged, and delete matches on the key. The public reads return lists for all rooms
 * or for one group, while the single-row lookup by full key is private to this class. Reads map
 * columns by position and rely on the table order group_id, room_id, type_id, type_name,
 * created_at, updated_at, device_id, favorites.
 */
package jp.ne.gallenor.got.api.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.Room;

public class RoomsDao {

    private static final String TABLE_NAME = "rooms";

    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_ROOM_ID = "room_id";
    private static final String COLUMN_TYPE_ID = "type_id";
    private static final String COLUMN_TYPE_NAME = "type_name";
    private static final String COLUMN_CREATED_AT = "created_at";
    private static final String COLUMN_UPDATED_AT = "updated_at";
    private static final String COLUMN_DEVICE_ID = "device_id";
    private static final String COLUMN_FAVORITES = "favorites";

    private List<Room> roomCache = new ArrayList<>();

    /**
     * Used by every method; this class never opens or closes it.
     */
    private SQLiteDatabase db;

    public RoomsDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Writes every column, key included. Returns the new row id, or -1 if the platform insert
     * reports failure or throws.
     */
    public long insert(Room room) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, room.getGroupId());
        values.put(COLUMN_ROOM_ID, room.getRoomId());
        values.put(COLUMN_TYPE_ID, room.getTypeId());
        values.put(COLUMN_TYPE_NAME, room.getTypeName());
        values.put(COLUMN_CREATED_AT, room.getCreatedAt());
        values.put(COLUMN_UPDATED_AT, room.getUpdatedAt());
        values.put(COLUMN_DEVICE_ID, room.getDeviceId());
        values.put(COLUMN_FAVORITES, room.getFavorites());

        long id = -1;
        try {
            id = db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Updates the row with the same group_id and room_id. Returns rows changed, 0 when no row has
     * that key, or -1 on a caught exception.
     */
    public int update(Room room) {
        final String whereClause = COLUMN_GROUP_ID + "=? AND " + COLUMN_ROOM_ID + "=?";
        final String[] whereArgs = {
                Integer.toString(room.getGroupId()),
                Integer.toString(room.getRoomId())
        };
        ContentValues values = new ContentValues();
        // group_id、room_idは変更しない
        values.put(COLUMN_TYPE_ID, room.getTypeId());
        values.put(COLUMN_TYPE_NAME, room.getTypeName());
        values.put(COLUMN_CREATED_AT, room.getCreatedAt());
        values.put(COLUMN_UPDATED_AT, room.getUpdatedAt());
        values.put(COLUMN_FAVORITES, room.getFavorites());
        // A device id of -1 or less leaves the stored device_id as it was: e.g. getDeviceId() ==
        // -1 omits the column from the SET list, while 0 overwrites it with 0.
        if (room.getDeviceId() > -1) {
            values.put(COLUMN_DEVICE_ID, room.getDeviceId());
        }

        int numlines = -1;
        try {
            numlines = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return numlines;
    }

    /**
     * Removes the rows with this group_id and room_id; a caught exception is not printed and shows
     * only as the -1 result.
     */
    public int delete(Room room) {
        final String whereClause = COLUMN_GROUP_ID + "=? AND " + COLUMN_ROOM_ID + "=?";
        final String[] whereArgs = {
                Integer.toString(room.getGroupId()),
                Integer.toString(room.getRoomId())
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
     * Returns all rooms with no ORDER BY, or an empty list if the table is empty or the cursor is
     * null.
     */
    public List<Room> findAll() {
        final String[] columns = null;
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<Room> ret = new ArrayList<>();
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
                Room room = new Room();
                // With columns null every column is selected, so these indexes follow the table's
                // column order; the two time columns are read as longs.
                room.setGroupId(c.getInt(0));
                room.setRoomId(c.getInt(1));
                room.setTypeId(c.getInt(2));
                room.setTypeName(c.getString(3));
                room.setCreatedAt(c.getLong(4));
                room.setUpdatedAt(c.getLong(5));
                room.setDeviceId(c.getInt(6));
                room.setFavorites(c.getString(7));
                ret.add(room);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Matches only group_id, so the list holds every room of that group, or is empty when the
     * group has none.
     */
    public List<Room> findById(final int id) {
        final String[] columns = null;
        final String selection = COLUMN_GROUP_ID + "=?";
        final String[] selectionArgs = { Integer.toString(id) };
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<Room> ret = new ArrayList<>();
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
                Room room = new Room();
                room.setGroupId(c.getInt(0));
                room.setRoomId(c.getInt(1));
                room.setTypeId(c.getInt(2));
                room.setTypeName(c.getString(3));
                room.setCreatedAt(c.getLong(4));
                room.setUpdatedAt(c.getLong(5));
                room.setDeviceId(c.getInt(6));
                room.setFavorites(c.getString(7));
                ret.add(room);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Returns the first row matching both key columns, or null when none does; extra matches are
     * ignored.
     */
    private Room findById(final int groupId, final int roomId) {
        final String[] columns = null;
        final String selection = COLUMN_GROUP_ID + "=? AND " + COLUMN_ROOM_ID + "=?";
        final String[] selectionArgs = {
                Integer.toString(groupId),
                Integer.toString(roomId)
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
            Room room = new Room();
            room.setGroupId(c.getInt(0));
            room.setRoomId(c.getInt(1));
            room.setTypeId(c.getInt(2));
            room.setTypeName(c.getString(3));
            room.setCreatedAt(c.getLong(4));
            room.setUpdatedAt(c.getLong(5));
            room.setDeviceId(c.getInt(6));
            room.setFavorites(c.getString(7));
            c.close();
            return room;
        }
        // Closes the cursor on the not-found path too, since the early return above only closes it
        // after reading a row.
        if (c != null) {
            c.close();
        }
        return null;
    }

}
