/*
 * Static gateway to the app's local SQLite data. It reads the stored user, profiles, devices and
 * notifications through DAO classes, and reads rooms, sensor readings, messages and voices with
 * hand-written SQL whose cursor columns are copied into entity objects by position. Every method
 * gets its database from DBHelper.open(). Several lookups first load the stored user, return null
 * when there is none, and otherwise use its group id to scope the query. Most hand-written queries
 * catch exceptions, print them and fall back to null, or to 0 for counts, so callers must treat
 * null as either no data or a failure. Maintenance methods delete rows outside the current group
 * or older than a cutoff, and two helpers insert fixed sample rows.
 */
package jp.ne.gallenor.got.api.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.dao.DevicesDao;
import jp.ne.gallenor.got.api.db.dao.NotificationsDao;
import jp.ne.gallenor.got.api.db.dao.ProfilesDao;
import jp.ne.gallenor.got.api.db.dao.RoomsDao;
import jp.ne.gallenor.got.api.db.dao.UserDao;
import jp.ne.gallenor.got.api.db.entity.Device;
import jp.ne.gallenor.got.api.db.entity.Message;
import jp.ne.gallenor.got.api.db.entity.Notification;
import jp.ne.gallenor.got.api.db.entity.Profile;
import jp.ne.gallenor.got.api.db.entity.Room;
import jp.ne.gallenor.got.api.db.entity.Sensor;
import jp.ne.gallenor.got.api.db.entity.User;
import jp.ne.gallenor.got.api.db.entity.Voice;

public class DBWrapper {
    private static final String TAG = "DBWrapper";

    /**
     * Forwards the context to DBHelper; none of the methods below take a context, and they reach
     * the database only through DBHelper.open().
     */
    public static void init(final Context context) {
        DBHelper.init(context);
    }

    /**
     * Loads the stored user through UserDao. Several methods below call this first and treat a
     * null result as no user, returning null themselves without running their query.
     */
    public static User getUser() {
        return new UserDao(DBHelper.open()).find();
    }

    public static void deleteUser(final User user) {
        new UserDao(DBHelper.open()).delete(user);
    }


    /**
     * Both ids come from the user before the query runs, so a null user throws
     * NullPointerException here; it is not caught.
     */
    public static Profile getProfile(final User user) {
        return new ProfilesDao(DBHelper.open()).findById(user.getGroupId(),
                user.getUserId());
    }

    /**
     * Writes the profile back through ProfilesDao.update; this method does not check whether a
     * matching row exists.
     */
    public static void saveProfile(final Profile profile) {
        new ProfilesDao(DBHelper.open()).update(profile);
    }

    /**
     * Returns the stored user's group profiles. It returns null rather than an empty list when no
     * user is stored, so callers must null-check before iterating.
     */
    public static List<Profile> getProfiles() {
        final User user = getUser();
        if (null != user) {
            return new ProfilesDao(DBHelper.open()).findById(user.getGroupId());
        }
        return null;
    }

    /**
     * Keeps the group's profiles whose user id appears in userIds, in the order of getProfiles()
     * rather than the order of userIds. The nested loop adds a profile once per matching entry, so
     * userIds [5, 5] yields profile 5 twice; ids without a profile are skipped. With no stored
     * user, getProfiles() returns null and the for-each throws NullPointerException. The same
     * exception arises when userIds or one of its elements is null and at least one profile
     * exists. The catch turns all of these cases into a null result.
     */
    public static List<Profile> getProfiles(final List<Integer> userIds) {
        try {
            final List<Profile> list = new ArrayList<Profile>();
            final List<Profile> profiles = getProfiles();
            for (final Profile profile : profiles) {
                for (final int userId : userIds) {
                    if (profile.getUserId() == userId) {
                        list.add(profile);
                    }
                }
            }
            return list;
        } catch (final NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requires a stored user but calls findAll without the group id, so any group scoping is left
     * to DevicesDao.findAll.
     */
    public static List<Device> getDevices() {
        final User user = getUser();
        if (null != user) {
            return new DevicesDao(DBHelper.open()).findAll();
        }
        return null;
    }

    /**
     * Finds one device by id inside the stored user's group; returns null when no user is stored.
     */
    public static Device getDeviceById(final int deviceId) {
        final User user = getUser();
        if (null != user) {
            return new DevicesDao(DBHelper.open()).findById(user.getGroupId(),
                    deviceId);
        }
        return null;
    }

    /**
     * Shared body of the three typed getters below: it scopes by the stored user's group id and
     * the given type id, and returns null when there is no user.
     */
    private static List<Device> getDevicesByTypeId(final int typeId) {
        final User user = getUser();
        if (null != user) {
            return new DevicesDao(DBHelper.open()).findByTypeId(
                    user.getGroupId(), typeId);
        }
        return null;
    }

    /**
     * The three getters differ only in the constant they pass to getDevicesByTypeId.
     */
    public static List<Device> getArrivals() {
        return getDevicesByTypeId(2);
    }

    /**
     * Type id 3 is the same value addTestDevice stores on its sample device.
     */
    public static List<Device> getBeacons() {
        return getDevicesByTypeId(3);
    }

    public static List<Device> getSpeakers() {
        return getDevicesByTypeId(4);
    }

    /**
     * The parameter order here is (typeId, deviceId), but the DAO receives group id, deviceId and
     * then typeId. Swapping the two ints at a call site still compiles but looks up a different
     * notification.
     */
    public static Notification getNotification(final int typeId, final int deviceId) {
        final User user = getUser();
        if (null != user) {
            return new NotificationsDao(DBHelper.open()).findByTypeId(
                    user.getGroupId(), deviceId, typeId);
        }
        return null;
    }

    /**
     * Returns rooms updated at or after startTime, newest first, each joined with its device's
     * type name, name, icon and battery fields. For rows with updated_at 900, 1000 and 1500 and
     * startTime 1000, the result is the room at 1500 then the room at 1000. The inner join drops
     * any room whose device_id has no devices row. Only NullPointerException is caught here, so an
     * SQLite error propagates to the caller, unlike the sibling room queries.
     */
    public static List<Room> getRooms(final long startTime) {
        try {
            // The column order in this select is the contract for the cursor reads below.
            // rooms.type_name and devices.type_name share a name and are told apart only by their
            // positions, 1 and 5.
            final StringBuilder sb = new StringBuilder()
                    .append("select")
                    .append(" rooms.room_id")
                    .append(", rooms.type_name")
                    .append(", rooms.device_id")
                    .append(", rooms.created_at")
                    .append(", rooms.favorites")
                    .append(", devices.type_name")
                    .append(", devices.name")
                    .append(", devices.icon")
                    .append(", rooms.type_id")
                    .append(", rooms.updated_at")
                    .append(", devices.battery_level")
                    .append(", devices.battery_received")
                    .append(" from rooms")
                    .append(" inner join devices on rooms.device_id = devices.device_id")
                    .append(" where ")
                    .append("rooms.updated_at")
                    .append(" >= ?")
                    .append(" order by ")
                    .append("rooms.updated_at")
                    .append(" desc");

            // The time is bound as a string parameter rather than written into the SQL, because
            // rawQuery takes its arguments as a String array.
            final String[] selectionArgs = {Long.toString(startTime)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null) {
                final List<Room> list = new ArrayList<Room>();
                // Indices 0 to 11 mirror the select list exactly. Adding a column to the query
                // without shifting every index here would quietly copy the wrong values.
                while (cursor.moveToNext()) {
                    final Room room = new Room();
                    room.setRoomId(cursor.getInt(0));
                    room.setTypeName(cursor.getString(1));
                    room.setDeviceId(cursor.getInt(2));
                    room.setCreatedAt(cursor.getLong(3));
                    // Favorites is kept as raw text; addTestRoom stores '[]' there, and this class
                    // never parses it.
                    room.setFavorites(cursor.getString(4));
                    room.setDeviceTypeName(cursor.getString(5));
                    room.setDeviceName(cursor.getString(6));
                    room.setDeviceIcon(cursor.getString(7));
                    room.setTypeId(cursor.getInt(8));
                    room.setUpdatedAt(cursor.getLong(9));
                    // The battery fields come from the joined device row, so every room of the
                    // same device carries the same level and receive time.
                    room.setBatteryLevel(cursor.getInt(10));
                    room.setBatteryReceived(cursor.getLong(11));
                    list.add(room);
                }
                // An empty result still returns an empty list; null comes only from the
                // null-cursor path or the catch.
                cursor.close();
                return list;
            }
        } catch (final NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same join as getRooms, filtered by rooms.type_id equal to typeId and updated_at at
     * or after startTime. The order by has no desc, so SQLite sorts ascending and these rooms come
     * oldest first, the reverse of getRooms. Any exception is printed and turned into null.
     */
    public static List<Room> getRoomsByTypeId(final int typeId, final long startTime) {
        try {
            final StringBuilder sb = new StringBuilder()
                    .append("select")
                    .append(" rooms.room_id")
                    .append(", rooms.type_name")
                    .append(", rooms.device_id")
                    .append(", rooms.created_at")
                    .append(", rooms.favorites")
                    .append(", devices.type_name")
                    .append(", devices.name")
                    .append(", devices.icon")
                    .append(", rooms.type_id")
                    .append(", rooms.updated_at")
                    .append(", devices.battery_level")
                    .append(", devices.battery_received")
                    .append(" from rooms")
                    .append(" inner join devices on rooms.device_id = devices.device_id")
                    .append(" where ")
                    .append("rooms.type_id")
                    .append(" = ?")
                    .append(" and ")
                    .append("rooms.updated_at")
                    .append(" >= ?")
                    .append(" order by ")
                    .append("rooms.updated_at");

            // The placeholders are bound in order, typeId to rooms.type_id and then startTime to
            // rooms.updated_at, so the array order must match the order of the question marks in
            // the SQL.
            final String[] selectionArgs = {Integer.toString(typeId), Long.toString(startTime)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null) {
                final List<Room> list = new ArrayList<Room>();
                while (cursor.moveToNext()) {
                    final Room room = new Room();
                    room.setRoomId(cursor.getInt(0));
                    room.setTypeName(cursor.getString(1));
                    room.setDeviceId(cursor.getInt(2));
                    room.setCreatedAt(cursor.getLong(3));
                    room.setFavorites(cursor.getString(4));
                    room.setDeviceTypeName(cursor.getString(5));
                    room.setDeviceName(cursor.getString(6));
                    room.setDeviceIcon(cursor.getString(7));
                    room.setTypeId(cursor.getInt(8));
                    room.setUpdatedAt(cursor.getLong(9));
                    room.setBatteryLevel(cursor.getInt(10));
                    room.setBatteryReceived(cursor.getLong(11));
                    list.add(room);
                }
                cursor.close();
                return list;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like getRoomsByTypeId but matches the room's own type_name text exactly, as SQL '='
     * compares strings, with results oldest first. A null typeName makes the string bind throw
     * IllegalArgumentException, which the catch turns into null.
     */
    public static List<Room> getRoomsByTypeName(final String typeName, final long startTime) {
        try {
            final StringBuilder sb = new StringBuilder()
                    .append("select")
                    .append(" rooms.room_id")
                    .append(", rooms.type_name")
                    .append(", rooms.device_id")
                    .append(", rooms.created_at")
                    .append(", rooms.favorites")
                    .append(", devices.type_name")
                    .append(", devices.name")
                    .append(", devices.icon")
                    .append(", rooms.type_id")
                    .append(", rooms.updated_at")
                    .append(", devices.battery_level")
                    .append(", devices.battery_received")
                    .append(" from rooms")
                    .append(" inner join devices on rooms.device_id = devices.device_id")
                    .append(" where ")
                    .append("rooms.type_name")
                    .append(" = ?")
                    .append(" and ")
                    .append("rooms.updated_at")
                    .append(" >= ?")
                    .append(" order by ")
                    .append("rooms.updated_at");

            // typeName goes into the args array as a bound parameter, so quotes inside it need no
            // escaping.
            final String[] selectionArgs = {typeName, Long.toString(startTime)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null) {
                final List<Room> list = new ArrayList<Room>();
                while (cursor.moveToNext()) {
                    final Room room = new Room();
                    room.setRoomId(cursor.getInt(0));
                    room.setTypeName(cursor.getString(1));
                    room.setDeviceId(cursor.getInt(2));
                    room.setCreatedAt(cursor.getLong(3));
                    room.setFavorites(cursor.getString(4));
                    room.setDeviceTypeName(cursor.getString(5));
                    room.setDeviceName(cursor.getString(6));
                    room.setDeviceIcon(cursor.getString(7));
                    room.setTypeId(cursor.getInt(8));
                    room.setUpdatedAt(cursor.getLong(9));
                    room.setBatteryLevel(cursor.getInt(10));
                    room.setBatteryReceived(cursor.getLong(11));
                    list.add(room);
                }
                cursor.close();
                return list;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the room with this id joined with its device. It returns null when no row matches,
     * when the room's device has no devices row (because of the inner join), or on any exception.
     * If several rows match, only the first is read.
     */
    public static Room getRoomById(final int roomId) {
        try {
            final StringBuilder sb = new StringBuilder()
                    .append("select")
                    .append(" rooms.room_id")
                    .append(", rooms.type_name")
                    .append(", rooms.device_id")
                    .append(", rooms.created_at")
                    .append(", rooms.favorites")
                    .append(", devices.type_name")
                    .append(", devices.name")
                    .append(", devices.icon")
                    .append(", rooms.type_id")
                    .append(", rooms.updated_at")
                    .append(", devices.battery_level")
                    .append(", devices.battery_received")
                    .append(" from rooms")
                    .append(" inner join devices on rooms.device_id = devices.device_id")
                    .append(" where ")
                    .append("rooms.room_id")
                    .append(" = ?");
            
            final String[] selectionArgs = {Integer.toString(roomId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null) {
                // On a match the cursor is closed before the early return; the close after this
                // block covers the no-row case.
                if (cursor.moveToNext()) {
                    final Room room = new Room();
                    room.setRoomId(cursor.getInt(0));
                    room.setTypeName(cursor.getString(1));
                    room.setDeviceId(cursor.getInt(2));
                    room.setCreatedAt(cursor.getLong(3));
                    room.setFavorites(cursor.getString(4));
                    room.setDeviceTypeName(cursor.getString(5));
                    room.setDeviceName(cursor.getString(6));
                    room.setDeviceIcon(cursor.getString(7));
                    room.setTypeId(cursor.getInt(8));
                    room.setUpdatedAt(cursor.getLong(9));
                    room.setBatteryLevel(cursor.getInt(10));
                    room.setBatteryReceived(cursor.getLong(11));
                    cursor.close();
                    return room;
                }
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns one device's rooms whose updated_at lies between startTime and endTime, both ends
     * included, newest first. With startTime 100 and endTime 200, rooms updated at 100, 150 and
     * 200 are kept and returned as 200, 150, 100. A startTime greater than endTime gives an empty
     * list.
     */
    public static List<Room> getRoomsByDeviceId(final int deviceId, final long startTime, final long endTime) {
        try {
            final StringBuilder sb = new StringBuilder()
                    .append("select")
                    .append(" rooms.room_id")
                    .append(", rooms.type_name")
                    .append(", rooms.device_id")
                    .append(", rooms.created_at")
                    .append(", rooms.favorites")
                    .append(", devices.type_name")
                    .append(", devices.name")
                    .append(", devices.icon")
                    .append(", rooms.type_id")
                    .append(", rooms.updated_at")
                    .append(", devices.battery_level")
                    .append(", devices.battery_received")
                    .append(" from rooms")
                    .append(" inner join devices on rooms.device_id = devices.device_id")
                    .append(" where ")
                    .append("rooms.device_id")
                    .append(" = ?")
                    .append(" and ")
                    .append("rooms.updated_at")
                    .append(" >= ?")
                    .append(" and ")
                    .append("rooms.updated_at")
                    .append(" <= ?")
                    .append(" order by ")
                    .append("rooms.updated_at")
                    .append(" desc");

            // The three placeholders follow the SQL order: device id, lower bound, upper bound.
            final String[] selectionArgs = {Integer.toString(deviceId), Long.toString(startTime),
                    Long.toString(endTime)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null) {
                final List<Room> list = new ArrayList<Room>();
                while (cursor.moveToNext()) {
                    final Room room = new Room();
                    room.setRoomId(cursor.getInt(0));
                    room.setTypeName(cursor.getString(1));
                    room.setDeviceId(cursor.getInt(2));
                    room.setCreatedAt(cursor.getLong(3));
                    room.setFavorites(cursor.getString(4));
                    room.setDeviceTypeName(cursor.getString(5));
                    room.setDeviceName(cursor.getString(6));
                    room.setDeviceIcon(cursor.getString(7));
                    room.setTypeId(cursor.getInt(8));
                    room.setUpdatedAt(cursor.getLong(9));
                    room.setBatteryLevel(cursor.getInt(10));
                    room.setBatteryReceived(cursor.getLong(11));
                    list.add(room);
                }
                cursor.close();
                return list;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads sensor rows received at or after startTime, newest first, with only data_id, device_id
     * and received_at. There is no join, so a reading is returned even when no devices row matches
     * its device_id.
     */
    public static List<Sensor> getSensors(final long startTime) {
        try {
            final StringBuilder sb = new StringBuilder()
                    .append("select")
                    .append(" data_id")
                    .append(", device_id")
                    .append(", received_at")
                    .append(" from sensors")
                    .append(" where ")
                    .append("received_at")
                    .append(" >= ?")
                    .append(" order by ")
                    .append("received_at")
                    .append(" desc");

            final String[] selectionArgs = {Long.toString(startTime)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null) {
                final List<Sensor> list = new ArrayList<Sensor>();
                while (cursor.moveToNext()) {
                    final Sensor sensor = new Sensor();
                    sensor.setDataId(cursor.getInt(0));
                    sensor.setDeviceId(cursor.getInt(1));
                    sensor.setReceivedAt(cursor.getLong(2));
                    list.add(sensor);
                }
                cursor.close();
                return list;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Per-device variant of getSensors with an inclusive received_at window, newest first; the
     * bounds behave as in getRoomsByDeviceId.
     */
    public static List<Sensor> getSensorsByDeviceId(final int deviceId, final long startTime, final long endTime) {
        try {
            final StringBuilder sb = new StringBuilder()
                    .append("select")
                    .append(" data_id")
                    .append(", device_id")
                    .append(", received_at")
                    .append(" from sensors")
                    .append(" where ")
                    .append("device_id")
                    .append(" = ?")
                    .append(" and ")
                    .append("received_at")
                    .append(" >= ?")
                    .append(" and ")
                    .append("received_at")
                    .append(" <= ?")
                    .append(" order by ")
                    .append("received_at")
                    .append(" desc");

            final String[] selectionArgs = {Integer.toString(deviceId), Long.toString(startTime),
                    Long.toString(endTime)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null) {
                final List<Sensor> list = new ArrayList<Sensor>();
                while (cursor.moveToNext()) {
                    final Sensor sensor = new Sensor();
                    sensor.setDataId(cursor.getInt(0));
                    sensor.setDeviceId(cursor.getInt(1));
                    sensor.setReceivedAt(cursor.getLong(2));
                    list.add(sensor);
                }
                cursor.close();
                return list;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the room's chat messages with each sender's nickname and icon. The inner join on
     * profiles leaves out any message whose user_id has no profile row, and it repeats a message
     * once per profile row that shares that user_id. The SQL has no order by, so the list order is
     * whatever SQLite produces rather than a guaranteed time order.
     */
    public static List<Message> getMessages(int roomId) {
        try {
            final String[] selectionArgs = {Integer.toString(roomId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "select messages.chat_id, messages.user_id, messages.message, messages.datetime, messages.unread_flag, profiles.nickname, profiles.icon from messages inner join profiles on messages.user_id = profiles.user_id where messages.room_id = ?",
                            selectionArgs);
            if (cursor != null) {
                final List<Message> messages = new ArrayList<Message>();
                while (cursor.moveToNext()) {
                    final Message message = new Message();
                    message.setChatId(cursor.getInt(0));
                    message.setUserId(cursor.getInt(1));
                    message.setMessage(cursor.getString(2));
                    message.setDatetime(cursor.getLong(3));
                    // Only a stored value of 1 maps to unread; any other value becomes false.
                    message.setUnreadFlag(cursor.getInt(4) == 1);
                    message.setUserName(cursor.getString(5));
                    message.setUserIcon(cursor.getString(6));
                    messages.add(message);
                }
                cursor.close();
                Log.d(TAG, "messages.size=" + messages.size());
                return messages;
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Single-message version of getMessages, keyed by chat_id. It returns null when no row
     * matches, when the sender has no profile row, or on any exception.
     */
    public static Message getMessageById(int chatId) {
        try {
            final String[] selectionArgs = {Integer.toString(chatId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "select messages.chat_id, messages.user_id, messages.message, messages.datetime, messages.unread_flag, profiles.nickname, profiles.icon from messages inner join profiles on messages.user_id = profiles.user_id where messages.chat_id = ?",
                            selectionArgs);
            if (cursor != null) {
                if(cursor.moveToNext()) {
                    final Message message = new Message();
                    message.setChatId(cursor.getInt(0));
                    message.setUserId(cursor.getInt(1));
                    message.setMessage(cursor.getString(2));
                    message.setDatetime(cursor.getLong(3));
                    message.setUnreadFlag(cursor.getInt(4) == 1);
                    message.setUserName(cursor.getString(5));
                    message.setUserIcon(cursor.getString(6));
                    cursor.close();
                    return message;
                }
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks one message read by running an UPDATE through rawQuery; an unknown chat id updates
     * nothing and raises no error.
     */
    public static void setMessageReadFlag(int chatId) {
        try {
            final String[] selectionArgs = {Integer.toString(chatId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "update messages set unread_flag = 0 where chat_id = ?",
                            selectionArgs);
            // rawQuery only prepares the statement, and SQLite runs it when the cursor is first
            // stepped. Without this call the flag would stay unchanged.
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts all messages in the room without joining profiles, so the result can be larger than
     * getMessages(roomId).size(). It returns 0 both for an empty room and when the query fails, so
     * the two cases cannot be told apart.
     */
    public static int getMessageCount(int roomId) {
        try {
            final String[] selectionArgs = {Integer.toString(roomId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "select count(*) from messages where room_id = ?",
                            selectionArgs);
            if (cursor != null) {
                // count(*) always produces one row, so this branch is the normal path, and the
                // final return of 0 in practice follows an exception.
                if(cursor.moveToNext()) {
                    final int count =  cursor.getInt(0);
                    cursor.close();
                    return count;
                }
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts only rows whose unread_flag is exactly 1, which matches how getMessages maps the flag
     * to true. setMessageReadFlag lowers this count by setting the flag to 0.
     */
    public static int getUnreadMessageCount(int roomId) {
        try {
            final String[] selectionArgs = {Integer.toString(roomId)};
            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "select count(*) from messages where room_id = ? AND unread_flag=1",
                            selectionArgs);
            if (cursor != null) {
                if(cursor.moveToNext()) {
                    final int count = cursor.getInt(0);
                    cursor.close();
                    return count;
                }
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the room's voice entries oldest first, each with the sender's profile icon and
     * nickname and the name of the device whose external_id matches. Both joins are left joins, so
     * a voice is kept even when no profile or device matches; those columns then read as NULL and
     * get the defaults set below. A user_id or external_id that matches several rows repeats the
     * voice once per combination.
     */
    public static List<Voice> getVoices(int roomId) {
        try {
            // room_id and datetime in the where and order by clauses are unqualified. If profiles
            // or devices also had a column with either name, SQLite would reject the query as
            // ambiguous and the catch would return null.
            final StringBuilder sb = new StringBuilder()
                    .append("select")
                    .append(" voices.voice_id")
                    .append(", voices.group_id")
                    .append(", voices.room_id")
                    .append(", voices.device_type")
                    .append(", voices.user_id")
                    .append(", voices.external_id")
                    .append(", voices.message")
                    .append(", voices.store_url")
                    .append(", voices.play_time")
                    .append(", voices.datetime")
                    .append(", voices.opened_id")
                    .append(", voices.opened_at")
                    .append(", voices.delete_flag")
                    .append(", voices.unread_flag")
                    .append(", profiles.icon")
                    .append(", profiles.nickname")
                    .append(", devices.name")
                    .append(" from voices")
                    .append(" left join profiles on voices.user_id = profiles.user_id")
                    .append(" left join devices on voices.external_id = devices.external_id")
                    .append(" where ")
                    .append("room_id")
                    .append(" = ?")
                    .append(" order by ")
                    .append("datetime")
                    .append(" asc");
            final String[] selectionArgs = {Integer.toString(roomId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null) {
                final List<Voice> voices = new ArrayList<Voice>();
                while (cursor.moveToNext()) {
                    final Voice voice = new Voice();
                    voice.setVoiceId(cursor.getInt(0));
                    voice.setGroupId(cursor.getInt(1));
                    voice.setRoomId(cursor.getInt(2));
                    voice.setDeviceType(cursor.getInt(3));
                    voice.setUserId(cursor.getInt(4));
                    voice.setExternalId(cursor.getString(5));
                    voice.setMessage(cursor.getString(6));
                    voice.setStoreUrl(cursor.getString(7));
                    voice.setPlayTime(cursor.getInt(8));
                    voice.setDatetime(cursor.getLong(9));
                    voice.setOpenedId(cursor.getString(10));
                    voice.setOpenedAt(cursor.getLong(11));
                    // Both flags follow the message rule: only a stored 1 counts as true.
                    voice.setDeleteFlag(cursor.getInt(12) == 1);
                    voice.setUnreadFlag(cursor.getInt(13) == 1);
                    // A voice with no matching profile gets the fixed icon name face_speaker
                    // instead of null. The nickname at index 15 has no such default and can be
                    // null.
                    if(cursor.getString(14)!=null) {
                        voice.setUserIcon(cursor.getString(14));
                    }else{
                        voice.setUserIcon("face_speaker");
                    }
                    voice.setUserNickname(cursor.getString(15));

                    // Devices are matched by external_id; with no match the name becomes an empty
                    // string rather than null.
                    if(cursor.getString(16)!=null) {
                        voice.setDeviceName(cursor.getString(16));
                    }else{
                        voice.setDeviceName("");
                    }

                    voices.add(voice);
                }
                cursor.close();
                Log.d(TAG, "voices.size=" + voices.size());
                return voices;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Single-voice version of getVoices, keyed by voice_id, with the same columns, joins and null
     * defaults; in SQLite 'left outer join' and 'left join' mean the same thing. It returns null
     * when no voice has this id or on any exception. When the joins produce several rows, only the
     * first is read.
     */
    public static Voice getVoiceById(int voiceId) {
        try {
            final StringBuilder sb = new StringBuilder()
                    .append("select")
                    .append(" voices.voice_id")
                    .append(", voices.group_id")
                    .append(", voices.room_id")
                    .append(", voices.device_type")
                    .append(", voices.user_id")
                    .append(", voices.external_id")
                    .append(", voices.message")
                    .append(", voices.store_url")
                    .append(", voices.play_time")
                    .append(", voices.datetime")
                    .append(", voices.opened_id")
                    .append(", voices.opened_at")
                    .append(", voices.delete_flag")
                    .append(", voices.unread_flag")
                    .append(", profiles.icon")
                    .append(", profiles.nickname")
                    .append(", devices.name")
                    .append(" from voices")
                    .append(" left outer join profiles on voices.user_id = profiles.user_id")
                    .append(" left join devices on voices.external_id = devices.external_id")
                    .append(" where ")
                    .append("voice_id")
                    .append(" = ?");
            final String[] selectionArgs = {Integer.toString(voiceId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db.rawQuery(sb.toString(), selectionArgs);
            if (cursor != null) {
                if(cursor.moveToNext()) {
                    final Voice voice = new Voice();
                    voice.setVoiceId(cursor.getInt(0));
                    voice.setGroupId(cursor.getInt(1));
                    voice.setRoomId(cursor.getInt(2));
                    voice.setDeviceType(cursor.getInt(3));
                    voice.setUserId(cursor.getInt(4));
                    voice.setExternalId(cursor.getString(5));
                    voice.setMessage(cursor.getString(6));
                    voice.setStoreUrl(cursor.getString(7));
                    voice.setPlayTime(cursor.getInt(8));
                    voice.setDatetime(cursor.getLong(9));
                    voice.setOpenedId(cursor.getString(10));
                    voice.setOpenedAt(cursor.getLong(11));
                    voice.setDeleteFlag(cursor.getInt(12) == 1);
                    voice.setUnreadFlag(cursor.getInt(13) == 1);
                    if(cursor.getString(14)!=null) {
                        voice.setUserIcon(cursor.getString(14));
                    }else{
                        voice.setUserIcon("face_speaker");
                    }
                    voice.setUserNickname(cursor.getString(15));

                    if(cursor.getString(16)!=null) {
                        voice.setDeviceName(cursor.getString(16));
                    }else{
                        voice.setDeviceName("");
                    }
                    cursor.close();
                    return voice;
                }
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks one voice read with an UPDATE run through rawQuery. As in setMessageReadFlag, the
     * statement executes only when moveToFirst steps the cursor.
     */
    public static void setVoiceReadFlag(int voiceId) {
        try {
            final String[] selectionArgs = {Integer.toString(voiceId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "update voices set unread_flag = 0 where voice_id = ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts every voice row in the room, including voices with no matching profile or device,
     * which getVoices also lists. It returns 0 on failure as well as for an empty room.
     */
    public static int getVoiceCount(int roomId) {
        try {
            final String[] selectionArgs = {Integer.toString(roomId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "select count(*) from voices where room_id = ?",
                            selectionArgs);
            if (cursor != null) {
                if(cursor.moveToNext()) {
                    final int count = cursor.getInt(0);
                    cursor.close();
                    return count;
                }
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts the room's voices whose unread_flag is exactly 1. Each setVoiceReadFlag call on an
     * unread voice lowers this count by one.
     */
    public static int getUnreadVoiceCount(int roomId) {
        try {
            final String[] selectionArgs = {Integer.toString(roomId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "select count(*) from voices where room_id = ? AND unread_flag=1",
                            selectionArgs);
            if (cursor != null) {
                if(cursor.moveToNext()) {
                    final int count = cursor.getInt(0);
                    cursor.close();
                    return count;
                }
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the icons of profiles whose user_id is in users. The ids are written into the SQL
     * text rather than bound, each rendered from an Integer as its decimal string, so users [3, 7]
     * gives 'in (3,7)'. The list follows SQLite's row order rather than the order of users, and it
     * holds one entry per matching profile row. Listing the same id twice does not duplicate its
     * icon. A null element fails on unboxing in the loop, and the catch returns null.
     */
    public static List<String> getFavoriteIcons(List<Integer> users) {
        try {
            List<String> favoriteUserIds = new ArrayList<String>();
            for(Integer userId:users){
                favoriteUserIds.add(Integer.toString(userId));
            }
            String query = "select icon from profiles where user_id in (" + TextUtils.join(",", favoriteUserIds) + ")";
            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            query,
                            null);
            if (cursor != null) {
                final List<String> icons = new ArrayList<String>();
                while(cursor.moveToNext()){
                    icons.add(cursor.getString(0));
                }
                cursor.close();
                return icons;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes rows whose group_id differs from groupId in the devices, messages, notifications,
     * profiles and rooms tables, one table at a time. Each helper has its own try block, so a
     * failure in one table is printed and the remaining tables are still processed. Rows with a
     * NULL group_id are kept, because NULL != ? is never true in SQL.
     */
    public static void deleteOtherGroupData(int groupId){
        Log.d(TAG, "deleteOtherGroupData: groupId=" + groupId);
        // devices
        deleteOtherGroupDevices(groupId);
        // messages
        deleteOtherGroupMessages(groupId);
        // notifications
        deleteOtherGroupNotifications(groupId);
        // profiles
        deleteOtherGroupProfiles(groupId);
        // rooms
        deleteOtherGroupRooms(groupId);
    }

    /**
     * Deletes device rows outside groupId; as with the flag updates, the DELETE runs only when
     * moveToFirst steps the cursor.
     */
    private static void deleteOtherGroupDevices(int groupId){
        try {
            Log.d(TAG, "deleteOtherGroupDevices: groupId=" + groupId);
            final String[] selectionArgs = {Integer.toString(groupId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from devices where group_id != ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes messages outside groupId by their own group_id column, whatever room they belong to.
     */
    private static void deleteOtherGroupMessages(int groupId){
        try {
            Log.d(TAG, "deleteOtherGroupMessages: groupId=" + groupId);
            final String[] selectionArgs = {Integer.toString(groupId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from messages where group_id != ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes notifications outside groupId; getNotification already scopes by group, so this only
     * trims storage.
     */
    private static void deleteOtherGroupNotifications(int groupId){
        try {
            Log.d(TAG, "deleteOtherGroupNotifications: groupId=" + groupId);
            final String[] selectionArgs = {Integer.toString(groupId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from notifications where group_id != ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After other groups' profiles are removed, getMessages omits any remaining message whose
     * sender profile is gone, and getVoices shows the face_speaker default for such senders.
     */
    private static void deleteOtherGroupProfiles(int groupId){
        try {
            Log.d(TAG, "deleteOtherGroupProfiles: groupId=" + groupId);
            final String[] selectionArgs = {Integer.toString(groupId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from profiles where group_id != ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rooms of other groups are deleted by their own group_id. Voices and sensor readings are not
     * removed by this group cleanup.
     */
    private static void deleteOtherGroupRooms(int groupId){
        try {
            Log.d(TAG, "deleteOtherGroupRooms: groupId=" + groupId);
            final String[] selectionArgs = {Integer.toString(groupId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from rooms where group_id != ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes rows of the user table whose group_id differs from groupId, using the same
     * rawQuery-and-step pattern as the other deletions.
     */
    private static void deleteOtherGroupUser(int groupId){
        try {
            Log.d(TAG, "deleteOtherGroupUser: groupId=" + groupId);
            final String[] selectionArgs = {Integer.toString(groupId)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from user where group_id != ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Purges rooms, sensor readings, messages and voices stamped at or before startTimeMillis,
     * each in its own try so that one failing table does not stop the rest. The cutoff is
     * inclusive: with 1000, a room updated at exactly 1000 is deleted, although getRooms(1000)
     * would have returned it. Devices, profiles and notifications are not aged out here.
     */
    public static void deleteOldData(long startTimeMillis) {
        Log.d(TAG, "deleteOldData: startTimeMillis=" + startTimeMillis);
        deleteOldRooms(startTimeMillis);
        deleteOldSensors(startTimeMillis);
        deleteOldMessages(startTimeMillis);
        deleteOldVoices(startTimeMillis);
    }

    /**
     * Rooms age by updated_at rather than created_at, so a room that keeps being updated survives
     * the purge.
     */
    private static void deleteOldRooms(long startTimeMillis){
        try {
            Log.d(TAG, "deleteOldRooms: startTimeMillis=" + startTimeMillis);
            final String[] selectionArgs = {Long.toString(startTimeMillis)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from rooms where updated_at <= ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sensor readings age by received_at, the same column getSensors filters and sorts on.
     */
    private static void deleteOldSensors(long startTimeMillis) {
        try {
            Log.d(TAG, "deleteOldSensors: startTimeMillis=" + startTimeMillis);
            final String[] selectionArgs = {Long.toString(startTimeMillis)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from sensors where received_at <= ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages age by their datetime column alone, whether or not their room is removed in the
     * same pass.
     */
    private static void deleteOldMessages(long startTimeMillis){
        try {
            Log.d(TAG, "deleteOldMessages: startTimeMillis=" + startTimeMillis);
            final String[] selectionArgs = {Long.toString(startTimeMillis)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from messages where datetime <= ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deleting voices here lowers getVoiceCount and getUnreadVoiceCount for their rooms.
     */
    private static void deleteOldVoices(long startTimeMillis){
        try {
            Log.d(TAG, "deleteOldVoices: startTimeMillis=" + startTimeMillis);
            final String[] selectionArgs = {Long.toString(startTimeMillis)};

            final SQLiteDatabase db = DBHelper.open();
            final Cursor cursor = db
                    .rawQuery(
                            "delete from voices where datetime <= ?",
                            selectionArgs);
            cursor.moveToFirst();
            cursor.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one fixed device through DevicesDao: group 22, device id 2, type id 3, type name
     * BEACON, a fixed external id, and no icon or name. Device id 2 is the one addTestRoom links
     * its room to, so the inner join in the room queries can find it. What a second call does with
     * the repeated ids depends on DevicesDao.insert and the table's keys.
     */
    public static void addTestDevice(){
        final Device device = new Device();
        device.setGroupId(22);
        device.setDeviceId(2);
        device.setIcon(null);
        device.setName(null);
        device.setTypeId(3);
        device.setTypeName("BEACON");
        device.setExternalId("0123456789");
        new DevicesDao(DBHelper.open()).insert(device);
    }

    /**
     * Inserts one room (group 22, room id 1, type id 2) linked to device 2, with '[]' as its
     * favorites. Because updated_at is the current time, getRooms with any earlier startTime
     * returns this room, as long as the device from addTestDevice exists for the inner join.
     */
    public static void addTestRoom(){
        final Room room = new Room();
        room.setGroupId(22);
        room.setRoomId(1);
        room.setTypeId(2);
        room.setTypeName("通過");
        // currentTimeMillis is read twice, so created_at and updated_at can differ slightly.
        room.setCreatedAt(System.currentTimeMillis());
        room.setUpdatedAt(System.currentTimeMillis());
        room.setDeviceId(2);
        room.setFavorites("[]");
        new RoomsDao(DBHelper.open()).insert(room);
    }
}
