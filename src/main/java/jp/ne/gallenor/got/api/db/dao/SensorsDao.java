/*
 * Maps Sensor readings to rows of the sensors table, where data_id identifies a row for update and
 * delete and device_id is the filter for listing readings per device. Writes return the platform's
 * row id or affected count, or -1 when an exception is caught. Reads fetch all three columns and
 * map them by position as data_id, device_id, received_at. A separate in-memory list of sensors is
 * held and handed out through getSensorCache.
 */
package jp.ne.gallenor.got.api.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.Sensor;

public class SensorsDao {

    private static final String TABLE_NAME = "sensors";

    private static final String COLUMN_DATA_ID = "data_id";
    private static final String COLUMN_DEVICE_ID = "device_id";
    private static final String COLUMN_RECEIVED_AT = "received_at";

    private List<Sensor> sensorCache = new ArrayList<>();

    /**
     * Used by every method; this class never opens or closes it.
     */
    private SQLiteDatabase db;

    public SensorsDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id, or -1 when the platform insert reports failure or throws.
     */
    public long insert(Sensor sensor) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ID, sensor.getDataId());
        values.put(COLUMN_DEVICE_ID, sensor.getDeviceId());
        values.put(COLUMN_RECEIVED_AT, sensor.getReceivedAt());

        long id = -1;
        try {
            id = db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Rewrites the row whose data_id matches. data_id is also in the SET list, but with the same
     * value it is matched on, so it stays the same. Returns rows changed, 0 for an unknown id, or
     * -1 on a caught exception.
     */
    public int update(Sensor sensor) {
        final String whereClause = COLUMN_DATA_ID + "=?";
        final String[] whereArgs = {Integer.toString(sensor.getDataId())};
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_ID, sensor.getDataId());
        // device_id is written only when above -1, so -1 keeps the stored device; e.g. deviceId 3
        // overwrites the column, -1 leaves it.
        if (sensor.getDeviceId() > -1) {
            values.put(COLUMN_DEVICE_ID, sensor.getDeviceId());
        }
        values.put(COLUMN_RECEIVED_AT, sensor.getReceivedAt());
        int numlines = -1;
        try {
            numlines = db.update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numlines;
    }

    /**
     * Deletes by data_id alone; a caught exception is not printed and shows only as the -1 result.
     */
    public int delete(Sensor sensor) {
        final String whereClause = COLUMN_DATA_ID + "=?";
        final String[] whereArgs = {Integer.toString(sensor.getDataId())};
        int numlines = -1;
        try {
            numlines = db.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
            // a failed delete is reported as -1
        }

        return numlines;
    }

    /**
     * All readings with no ORDER BY; a null cursor or empty table gives an empty list.
     */
    public List<Sensor> findAll() {
        final String[] columns = null;
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<Sensor> ret = new ArrayList<>();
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
                Sensor sensor = new Sensor();
                // With columns null every column is selected, so these indexes follow the table's
                // column order.
                sensor.setDataId(c.getInt(0));
                sensor.setDeviceId(c.getInt(1));
                sensor.setReceivedAt(c.getLong(2));
                ret.add(sensor);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Despite the name, filters on device_id and returns every reading of that device, possibly
     * none.
     */
    public List<Sensor> findById(final int deviceId) {
        final String[] columns = null;
        final String selection = COLUMN_DEVICE_ID + "=?";
        final String[] selectionArgs = {Integer.toString(deviceId)};
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;
        List<Sensor> ret = new ArrayList<>();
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
                Sensor sensor = new Sensor();
                sensor.setDataId(c.getInt(0));
                sensor.setDeviceId(c.getInt(1));
                sensor.setReceivedAt(c.getLong(2));
                ret.add(sensor);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Returns the field itself rather than a copy, so a caller that modifies the returned list
     * changes the list this DAO holds.
     */
    public List<Sensor> getSensorCache() {
        return sensorCache;
    }

}
