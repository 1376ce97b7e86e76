/*
 * Maps Device objects to rows of the devices table and back, working on a database the caller
 * passes in. Writes locate a row by the group_id and device_id pair that forms the table's key.
 * insert sets all nine columns, while update rewrites every column except that pair. Every finder
 * selects all columns and reads them by position 0 to 8, so the code depends on the column order
 * in DBHelper.onCreate. Each finder closes its cursor after reading.
 */
package jp.ne.gallenor.got.api.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.Device;

public class DevicesDao {

    /**
     * Public, unlike the other column names, so code outside this class can refer to the two
     * battery columns by these constants.
     */
    public static final String COLUMN_BATTERY_LEVEL    = "battery_level";      // 電池量
    public static final String COLUMN_BATTERY_RECEIVED = "battery_received";   // 電池量取得時間

    // カラム名
    private static final String COLUMN_GROUP_ID    = "group_id";       // グループID
    private static final String COLUMN_DEVICE_ID   = "device_id";      // デバイスID
    private static final String COLUMN_NAME        = "name";           // デバイス名
    private static final String COLUMN_ICON        = "icon";           // アイコン
    private static final String COLUMN_TYPE_ID     = "type_id";        // デバイスタイプID
    private static final String COLUMN_TYPE_NAME   = "type_name";      // デバイスタイプ名
    private static final String COLUMN_EXTERNAL_ID = "external_id";    // 外部ID

    // テーブル名
    private static final String TABLE_NAME = "devices";


    /**
     * Shared by every method. The DAO neither opens nor closes it, so the caller owns its
     * lifetime.
     */
    private final SQLiteDatabase db;

    /**
     * コンストラクタ
     *
     * @param db データベース
     */
    public DevicesDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * 行を挿入する
     *
     * @param model デバイスデータ
     * @return 挿入した行のID
     */
    public long insert(Device model) {
        // Every column is supplied, including both key columns, so a group_id and device_id pair
        // that is already stored breaks the primary key.
        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, model.getGroupId());
        values.put(COLUMN_DEVICE_ID, model.getDeviceId());
        values.put(COLUMN_TYPE_ID, model.getTypeId());
        values.put(COLUMN_TYPE_NAME, model.getTypeName());
        values.put(COLUMN_NAME, model.getName());
        values.put(COLUMN_ICON, model.getIcon());
        values.put(COLUMN_EXTERNAL_ID, model.getExternalId());
        values.put(COLUMN_BATTERY_LEVEL, model.getBatteryLevel());
        values.put(COLUMN_BATTERY_RECEIVED, model.getBatteryReceived());

        try {
            // SQLiteDatabase.insert returns the new rowid, or -1 when the row is rejected, such as
            // on a duplicate key. The catch maps any other exception to -1 as well, so callers see
            // one failure value.
            return db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 行を更新する
     *
     * @param model デバイスデータ
     * @return 更新した行数
     */
    public int update(Device model) {

        // Example: group 5 and device 12 give {"5", "12"}, which are bound in order to the two ?
        // placeholders in the update below.
        String whereArgs[] = new String[] {
                Integer.toString(model.getGroupId()),
                Integer.toString(model.getDeviceId())
        };

        // The key columns are left out, so update never moves a row to another group or device. A
        // Device whose ids match no row leaves the table unchanged, and update returns 0.
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE_ID, model.getTypeId());
        values.put(COLUMN_TYPE_NAME, model.getTypeName());
        values.put(COLUMN_NAME, model.getName());
        values.put(COLUMN_ICON, model.getIcon());
        values.put(COLUMN_EXTERNAL_ID, model.getExternalId());
        values.put(COLUMN_BATTERY_LEVEL, model.getBatteryLevel());
        values.put(COLUMN_BATTERY_RECEIVED, model.getBatteryReceived());

        try {
            return db.update(TABLE_NAME, values, COLUMN_GROUP_ID + "=? AND " + COLUMN_DEVICE_ID + "=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            // -1 marks an exception, which keeps it apart from 0, meaning no row matched.
            return -1;
        }
    }

    /**
     * 行を削除する
     *
     * @param model デバイスデータ
     * @return 削除した行数
     */
    public int delete(Device model) {
        String whereArgs[] = new String[] {
                Integer.toString(model.getGroupId()),
                Integer.toString(model.getDeviceId())
        };
        try {
            // Because the pair is the primary key, this returns 1 when the row exists and 0 when
            // it does not. An exception returns -1 and is not printed.
            return db.delete(TABLE_NAME, "" + COLUMN_GROUP_ID + "=? AND " + COLUMN_DEVICE_ID + "=?", whereArgs);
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
    public List<Device> findAll() {
        List<Device> list = new ArrayList<>();
        // Null column, selection and order arguments select every column in table order, which the
        // positional getters below rely on. With no ORDER BY, rows come in whatever order SQLite
        // yields.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        // An empty table gives an empty list, never null.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Device row = new Device();
                row.setGroupId(cursor.getInt(0));
                row.setDeviceId(cursor.getInt(1));
                row.setTypeId(cursor.getInt(2));
                row.setTypeName(cursor.getString(3));
                row.setName(cursor.getString(4));
                row.setIcon(cursor.getString(5));
                row.setExternalId(cursor.getString(6));
                row.setBatteryLevel(cursor.getInt(7));
                row.setBatteryReceived(cursor.getLong(8));

                list.add(row);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * グループIDに一致する行を検索する
     *
     * @param id グループID
     * @return 該当する行のリスト
     */
    public List<Device> findById(int id) {
        List<Device> list = new ArrayList<>();
        String whereArgs[] = new String[] { Integer.toString(id) };

        // Matches group_id alone, so every device in the group is returned whatever its device_id
        // or type.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_GROUP_ID + "=?", whereArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Device row = new Device();
                row.setGroupId(cursor.getInt(0));
                row.setDeviceId(cursor.getInt(1));
                row.setTypeId(cursor.getInt(2));
                row.setTypeName(cursor.getString(3));
                row.setName(cursor.getString(4));
                row.setIcon(cursor.getString(5));
                row.setExternalId(cursor.getString(6));
                row.setBatteryLevel(cursor.getInt(7));
                row.setBatteryReceived(cursor.getLong(8));

                list.add(row);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * グループIDとデバイスIDに一致する行を検索する
     *
     * @param id 　　  　グループID
     * @param deviceId  デバイスID
     * @return 該当する行（なければnull）
     */
    public Device findById(int id, int deviceId) {
        String whereArgs[] = new String[] {
                Integer.toString(id),
                Integer.toString(deviceId)
        };
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_GROUP_ID + "=? AND " + COLUMN_DEVICE_ID + "=?", whereArgs, null, null, null);
        // The composite key allows at most one match, so reading only the first row loses nothing.
        // No match returns null, and the cursor is closed on both branches.
        if (cursor != null && cursor.moveToNext()) {
            Device row = new Device();
            row.setGroupId(cursor.getInt(0));
            row.setDeviceId(cursor.getInt(1));
            row.setTypeId(cursor.getInt(2));
            row.setTypeName(cursor.getString(3));
            row.setName(cursor.getString(4));
            row.setIcon(cursor.getString(5));
            row.setExternalId(cursor.getString(6));
            row.setBatteryLevel(cursor.getInt(7));
            row.setBatteryReceived(cursor.getLong(8));

            cursor.close();
            return row;
        } else {
            if (cursor != null)
                cursor.close();
            return null;
        }
    }

    /**
     * グループIDとタイプIDに一致する行を検索する
     *
     * @param id 　　  　　グループID
     * @param typeId　 　　タイプID
     * @return 該当する行のリスト
     */
    public List<Device> findByTypeId(int id, int typeId) {
        List<Device> list = new ArrayList<>();
        String whereArgs[] = new String[] {
                Integer.toString(id),
                Integer.toString(typeId)
        };

        // type_id is not part of the key, so several devices in one group can share it, and all of
        // them are returned. Example: group 5 with typeId 2 binds {"5", "2"}.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_GROUP_ID + "=? AND " + COLUMN_TYPE_ID + "=?", whereArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Device row = new Device();
                row.setGroupId(cursor.getInt(0));
                row.setDeviceId(cursor.getInt(1));
                row.setTypeId(cursor.getInt(2));
                row.setTypeName(cursor.getString(3));
                row.setName(cursor.getString(4));
                row.setIcon(cursor.getString(5));
                row.setExternalId(cursor.getString(6));
                row.setBatteryLevel(cursor.getInt(7));
                row.setBatteryReceived(cursor.getLong(8));

                list.add(row);
            }
            cursor.close();
        }
        return list;
    }

}
