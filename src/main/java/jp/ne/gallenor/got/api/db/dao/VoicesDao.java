/*
 * Maps Voice messages to rows of the voices table, with voice_id as the key for update and delete
 * and group_id, or group_id plus room_id, as list filters. insert writes all sixteen columns and
 * update all but voice_id, storing the two flags as 1 or 0. The three reads share one positional
 * mapping, so they depend on the table column order voice_id, group_id, room_id, device_type,
 * user_id, user_nickname, external_id, device_name, message, store_url, play_time, datetime,
 * opened_id, opened_at, delete_flag, unread_flag. Writes return -1 for a caught exception; reads
 * return empty lists when nothing matches.
 */
package jp.ne.gallenor.got.api.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.Voice;

public class VoicesDao {

    private static final String TABLE_NAME = "voices";

    private static final String COLUMN_VOICE_ID = "voice_id";
    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_ROOM_ID = "room_id";
    private static final String COLUMN_DEVICE_TYPE = "device_type";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_USER_NICKNAME = "user_nickname";
    private static final String COLUMN_EXTERNAL_ID = "external_id";
    private static final String COLUMN_DEVICE_NAME = "device_name";
    private static final String COLUMN_MESSAGE = "message";
    private static final String COLUMN_STORE_URL = "store_url";
    private static final String COLUMN_PLAY_TIME = "play_time";
    private static final String COLUMN_DATETIME = "datetime";
    private static final String COLUMN_OPENED_ID = "opened_id";
    private static final String COLUMN_OPENED_AT = "opened_at";
    private static final String COLUMN_DELETE_FLAG = "delete_flag";
    private static final String COLUMN_UNREAD_FLAG = "unread_flag";

    private List<Voice> voiceCache = new ArrayList<>();

    /**
     * Used by every method; this class never opens or closes it.
     */
    private SQLiteDatabase db;

    public VoicesDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id, or -1 when the platform insert reports failure or throws.
     */
    public long insert(Voice voice) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_VOICE_ID, voice.getVoiceId());
        values.put(COLUMN_GROUP_ID, voice.getGroupId());
        values.put(COLUMN_ROOM_ID, voice.getRoomId());
        values.put(COLUMN_DEVICE_TYPE, voice.getDeviceType());
        values.put(COLUMN_USER_ID, voice.getUserId());
        values.put(COLUMN_USER_NICKNAME, voice.getUserNickname());
        values.put(COLUMN_EXTERNAL_ID, voice.getExternalId());
        values.put(COLUMN_DEVICE_NAME, voice.getDeviceName());
        values.put(COLUMN_MESSAGE, voice.getMessage());
        values.put(COLUMN_STORE_URL, voice.getStoreUrl());
        values.put(COLUMN_PLAY_TIME, voice.getPlayTime());
        values.put(COLUMN_DATETIME, voice.getDatetime());
        values.put(COLUMN_OPENED_ID, voice.getOpenedId());
        values.put(COLUMN_OPENED_AT, voice.getOpenedAt());
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false; the
        // reads turn them back with == 1.
        values.put(COLUMN_DELETE_FLAG, voice.getDeleteFlag() ? 1 : 0);
        values.put(COLUMN_UNREAD_FLAG, voice.getUnreadFlag() ? 1 : 0);

        long id = -1;
        try {
            id = db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Overwrites every non-key column, flags included, of the row with this voice_id. Returns rows
     * changed, 0 when the id is absent, or -1 on a caught exception.
     */
    public int update(Voice voice) {
        final String whereClause = COLUMN_VOICE_ID + "=?";
        final String[] whereArgs = {Integer.toString(voice.getVoiceId())};
        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, voice.getGroupId());
        values.put(COLUMN_ROOM_ID, voice.getRoomId());
        values.put(COLUMN_DEVICE_TYPE, voice.getDeviceType());
        values.put(COLUMN_USER_ID, voice.getUserId());
        values.put(COLUMN_USER_NICKNAME, voice.getUserNickname());
        values.put(COLUMN_EXTERNAL_ID, voice.getExternalId());
        values.put(COLUMN_DEVICE_NAME, voice.getDeviceName());
        values.put(COLUMN_MESSAGE, voice.getMessage());
        values.put(COLUMN_STORE_URL, voice.getStoreUrl());
        values.put(COLUMN_PLAY_TIME, voice.getPlayTime());
        values.put(COLUMN_DATETIME, voice.getDatetime());
        values.put(COLUMN_OPENED_ID, voice.getOpenedId());
        values.put(COLUMN_OPENED_AT, voice.getOpenedAt());
        values.put(COLUMN_DELETE_FLAG, voice.getDeleteFlag() ? 1 : 0);
        values.put(COLUMN_UNREAD_FLAG, voice.getUnreadFlag() ? 1 : 0);

        int numlines = -1;
        try {
            numlines = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numlines;
    }

    /**
     * Deletes by voice_id alone; a caught exception is not printed and shows only as the -1
     * result.
     */
    public int delete(Voice voice) {
        final String whereClause = COLUMN_VOICE_ID + "=?";
        final String[] whereArgs = {Integer.toString(voice.getVoiceId())};
        int numlines = -1;
        try {
            numlines = db.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            // a failed delete is reported as -1
        }

        return numlines;
    }

    /**
     * All voices with no ORDER BY; an empty table or null cursor gives an empty list.
     */
    public List<Voice> findAll() {
        final String[] columns = null;
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<Voice> ret = new ArrayList<>();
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
                Voice voice = new Voice();
                // With columns null every column is selected, so these indexes follow the table's
                // column order.
                voice.setVoiceId(c.getInt(0));
                voice.setGroupId(c.getInt(1));
                voice.setRoomId(c.getInt(2));
                voice.setDeviceType(c.getInt(3));
                voice.setUserId(c.getInt(4));
                voice.setUserNickname(c.getString(5));
                voice.setExternalId(c.getString(6));
                voice.setDeviceName(c.getString(7));
                voice.setMessage(c.getString(8));
                voice.setStoreUrl(c.getString(9));
                voice.setPlayTime(c.getInt(10));
                voice.setDatetime(c.getLong(11));
                voice.setOpenedId(c.getString(12));
                voice.setOpenedAt(c.getLong(13));
                // A flag reads as true only for a stored 1; 0 or any other number reads as false.
                voice.setDeleteFlag(c.getInt(14) == 1);
                voice.setUnreadFlag(c.getInt(15) == 1);
                ret.add(voice);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Matches group_id only, returning every voice of the group across all its rooms.
     */
    public List<Voice> findById(final int groupId) {
        final String[] columns = null;
        final String selection = COLUMN_GROUP_ID + "=?";
        final String[] selectionArgs = {Integer.toString(groupId)};
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<Voice> ret = new ArrayList<>();
        Cursor c = db.query(
                TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);
        // A null cursor gives an empty list; otherwise the cursor is closed after the last row.
        if (c != null) {
            while (c.moveToNext()) {
                Voice voice = new Voice();
                voice.setVoiceId(c.getInt(0));
                voice.setGroupId(c.getInt(1));
                voice.setRoomId(c.getInt(2));
                voice.setDeviceType(c.getInt(3));
                voice.setUserId(c.getInt(4));
                voice.setUserNickname(c.getString(5));
                voice.setExternalId(c.getString(6));
                voice.setDeviceName(c.getString(7));
                voice.setMessage(c.getString(8));
                voice.setStoreUrl(c.getString(9));
                voice.setPlayTime(c.getInt(10));
                voice.setDatetime(c.getLong(11));
                voice.setOpenedId(c.getString(12));
                voice.setOpenedAt(c.getLong(13));
                voice.setDeleteFlag(c.getInt(14) == 1);
                voice.setUnreadFlag(c.getInt(15) == 1);
                ret.add(voice);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Narrows to one room of the group, since both group_id and room_id must match; it returns all
     * matching rows as a list, not just the first.
     */
    public List<Voice> findById(final int groupId, final int roomId) {
        final String[] columns = null;
        final String selection = COLUMN_GROUP_ID + "=? AND " + COLUMN_ROOM_ID + "=?";
        final String[] selectionArgs = {
                Integer.toString(groupId),
                Integer.toString(roomId)
        };
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<Voice> ret = new ArrayList<>();
        Cursor c = db.query(
                TABLE_NAME,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy);
        // A null cursor gives an empty list; the cursor is closed after the loop.
        if (c != null) {
            while (c.moveToNext()) {
                Voice voice = new Voice();
                voice.setVoiceId(c.getInt(0));
                voice.setGroupId(c.getInt(1));
                voice.setRoomId(c.getInt(2));
                voice.setDeviceType(c.getInt(3));
                voice.setUserId(c.getInt(4));
                voice.setUserNickname(c.getString(5));
                voice.setExternalId(c.getString(6));
                voice.setDeviceName(c.getString(7));
                voice.setMessage(c.getString(8));
                voice.setStoreUrl(c.getString(9));
                voice.setPlayTime(c.getInt(10));
                voice.setDatetime(c.getLong(11));
                voice.setOpenedId(c.getString(12));
                voice.setOpenedAt(c.getLong(13));
                voice.setDeleteFlag(c.getInt(14) == 1);
                voice.setUnreadFlag(c.getInt(15) == 1);
                ret.add(voice);
            }
            c.close();
        }
        return ret;
    }

}
