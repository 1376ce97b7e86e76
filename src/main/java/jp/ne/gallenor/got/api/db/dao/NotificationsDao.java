/*
 * Maps Notification objects to rows of the notifications table, whose key is group_id, device_id
 * and alert_type together. insert writes all ten columns. update and delete locate a row by that
 * triple, and update rewrites the other seven columns. The finders select every column and read
 * positions 0 to 9 in the order DBHelper.onCreate declared them, closing each cursor they open.
 * Single-row lookups return null when nothing matches, and list lookups return an empty list.
 */
package jp.ne.gallenor.got.api.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.Notification;

public class NotificationsDao {

    // カラム名
    private static final String COLUMN_GROUP_ID   = "group_id";      // グループID
    private static final String COLUMN_DEVICE_ID  = "device_id";     // 通知装置のデバイスID
    private static final String COLUMN_DEVICE_ID2 = "device_id2";    // 通知対象デバイスのデバイスID
    private static final String COLUMN_ALERT_TYPE = "alert_type";    // 通知種別
    private static final String COLUMN_ENABLE     = "enable";        // 通知有効フラグ
    private static final String COLUMN_AUTO       = "auto";          // 自動設定フラグ
    private static final String COLUMN_HOUR       = "hour";          // 通知指定時間（時）
    private static final String COLUMN_MINUTE     = "minute";        // 通知指定時間（分）
    private static final String COLUMN_PERIOD     = "period";        // 通知周期
    private static final String COLUMN_HOLIDAY    = "holiday";       // 休日フラグ

    // テーブル名
    private static final String TABLE_NAME = "notifications";

    /**
     * Assigned only in the constructor and never closed here; the caller owns the database.
     */
    private SQLiteDatabase db;

    /**
     * コンストラクタ
     *
     * @param db データベース
     */
    public NotificationsDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * 行を挿入する
     *
     * @param model 通知設定データ
     * @return 挿入した行のID
     */
    public long insert(Notification model) {
        ContentValues values = new ContentValues();
        // All ten columns are written, including the three key parts, so a triple that is already
        // stored is rejected and insert returns -1.
        values.put(COLUMN_GROUP_ID, model.getGroupId());
        values.put(COLUMN_DEVICE_ID, model.getDeviceId());
        values.put(COLUMN_DEVICE_ID2, model.getDeviceId2());
        values.put(COLUMN_ALERT_TYPE, model.getAlertType());
        values.put(COLUMN_ENABLE, model.getEnable());
        values.put(COLUMN_AUTO, model.getAuto());
        values.put(COLUMN_HOUR, model.getHour());
        values.put(COLUMN_MINUTE, model.getMinute());
        values.put(COLUMN_PERIOD, model.getPeriod());
        values.put(COLUMN_HOLIDAY, model.getHoliday());

        try {
            return db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 行を更新する
     *
     * @param model 通知設定データ
     * @return 更新した行数
     */
    public int update(Notification model) {

        // Example: group 5, device 12 and alert type 2 give {"5", "12", "2"}, which are bound in
        // that order to the three placeholders below.
        String whereArgs[] = new String[] {
                Integer.toString(model.getGroupId()),
                Integer.toString(model.getDeviceId()),
                Integer.toString(model.getAlertType())
        };

        // The key columns are left out, so a row's group, device and alert type never change here.
        // Changing any of them takes a delete followed by an insert.
        ContentValues values = new ContentValues();
        values.put(COLUMN_DEVICE_ID2, model.getDeviceId2());
        values.put(COLUMN_ENABLE, model.getEnable());
        values.put(COLUMN_AUTO, model.getAuto());
        values.put(COLUMN_HOUR, model.getHour());
        values.put(COLUMN_MINUTE, model.getMinute());
        values.put(COLUMN_PERIOD, model.getPeriod());
        values.put(COLUMN_HOLIDAY, model.getHoliday());

        try {
            // Because the triple is the full key, this returns 1 or 0. Any exception returns -1.
            return db.update(TABLE_NAME, values, COLUMN_GROUP_ID + "=? AND " + COLUMN_DEVICE_ID + "=? AND " + COLUMN_ALERT_TYPE + "=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 行を削除する
     *
     * @param model 通知設定データ
     * @return 削除した行数
     */
    public int delete(Notification model) {
        String whereArgs[] = new String[] {
                Integer.toString(model.getGroupId()),
                Integer.toString(model.getDeviceId()),
                Integer.toString(model.getAlertType())
        };
        try {
            // Uses the same triple as update, so at most one row is removed. An exception returns
            // -1 and is not printed.
            return db.delete(TABLE_NAME, "" + COLUMN_GROUP_ID + "=? AND " + COLUMN_DEVICE_ID + "=? AND " + COLUMN_ALERT_TYPE + "=?", whereArgs);
        } catch (Exception e) {
            return -1;
        }
    }

    //----------------------------------------------------------
    //  検索関連
    //----------------------------------------------------------

    /**
     * すべての行を検索する
     *
     * @return すべての行のリスト
     */
    public List<Notification> findAll() {
        List<Notification> list = new ArrayList<>();
        // Null columns return all ten columns in table order, which the getters below read by
        // position.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Notification row = new Notification();
                row.setGroupId(cursor.getInt(0));
                row.setDeviceId(cursor.getInt(1));
                row.setDeviceId2(cursor.getInt(2));
                row.setAlertType(cursor.getInt(3));
                row.setEnable(cursor.getInt(4));
                row.setAuto(cursor.getInt(5));
                row.setHour(cursor.getInt(6));
                row.setMinute(cursor.getInt(7));
                row.setPeriod(cursor.getInt(8));
                row.setHoliday(cursor.getInt(9));

                list.add(row);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * グループIDに一致する行を検索する
     *
     * @param groupId グループID
     * @return 該当する行のリスト
     */
    public List<Notification> findById(int groupId) {
        List<Notification> list = new ArrayList<>();
        String whereArgs[] = new String[] {
                Integer.toString(groupId)
        };

        // Matches group_id alone, so every device and alert type in the group is returned.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_GROUP_ID + "=?", whereArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Notification row = new Notification();
                row.setGroupId(cursor.getInt(0));
                row.setDeviceId(cursor.getInt(1));
                row.setDeviceId2(cursor.getInt(2));
                row.setAlertType(cursor.getInt(3));
                row.setEnable(cursor.getInt(4));
                row.setAuto(cursor.getInt(5));
                row.setHour(cursor.getInt(6));
                row.setMinute(cursor.getInt(7));
                row.setPeriod(cursor.getInt(8));
                row.setHoliday(cursor.getInt(9));

                list.add(row);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * グループIDとデバイスIDに一致する最初の行を検索する
     *
     * @param groupId  グループID
     * @param deviceId デバイスID
     * @return 該当する行（なければnull）
     */
    private Notification findById(int groupId, int deviceId) {
        String whereArgs[] = new String[] {
                Integer.toString(groupId),
                Integer.toString(deviceId)
        };
        // alert_type is part of the key, so one device may have several rows here. Only the first
        // row the cursor yields is returned, and without ORDER BY, which row that is is not fixed.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_GROUP_ID + "=? AND " + COLUMN_DEVICE_ID + "=?", whereArgs, null, null, null);
        // A null cursor and an empty result both end in null, and the cursor is closed whenever
        // one exists.
        if (cursor != null && cursor.moveToNext()) {
            Notification row = new Notification();
            row.setGroupId(cursor.getInt(0));
            row.setDeviceId(cursor.getInt(1));
            row.setDeviceId2(cursor.getInt(2));
            row.setAlertType(cursor.getInt(3));
            row.setEnable(cursor.getInt(4));
            row.setAuto(cursor.getInt(5));
            row.setHour(cursor.getInt(6));
            row.setMinute(cursor.getInt(7));
            row.setPeriod(cursor.getInt(8));
            row.setHoliday(cursor.getInt(9));

            cursor.close();
            return row;
        } else {
            if (cursor != null)
                cursor.close();
            return null;
        }
    }

    /**
     * グループID、デバイスIDおよび通知種別に一致する行を検索する
     *
     * @param groupId 　グループID
     * @param deviceId　デバイスID
     * @param alertType 通知種別
     * @return 該当する行（なければnull）
     */
    public Notification findByTypeId(int groupId, int deviceId, int alertType) {
        String whereArgs[] = new String[] {
                Integer.toString(groupId),
                Integer.toString(deviceId),
                Integer.toString(alertType)
        };
        // The three values form the full key, so at most one row can match and reading the first
        // is enough. Example: group 5, device 12 and alert type 2 return that row or null.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_GROUP_ID + "=? AND " + COLUMN_DEVICE_ID + "=? AND " + COLUMN_ALERT_TYPE + "=?", whereArgs,
                null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            Notification row = new Notification();
            row.setGroupId(cursor.getInt(0));
            row.setDeviceId(cursor.getInt(1));
            row.setDeviceId2(cursor.getInt(2));
            row.setAlertType(cursor.getInt(3));
            row.setEnable(cursor.getInt(4));
            row.setAuto(cursor.getInt(5));
            row.setHour(cursor.getInt(6));
            row.setMinute(cursor.getInt(7));
            row.setPeriod(cursor.getInt(8));
            row.setHoliday(cursor.getInt(9));

            cursor.close();
            return row;
        } else {
            if (cursor != null)
                cursor.close();
            return null;
        }
    }
}
