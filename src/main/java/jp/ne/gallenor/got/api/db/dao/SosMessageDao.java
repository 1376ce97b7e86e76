/*
 * Stores SOS messages in the sos_message table and reads them back by creation time. insert copies
 * the entity's public fields into nine columns, and findMessageByTime selects rows whose
 * create_time lies in a closed range and rebuilds entities through setters. Reads map columns by
 * position, relying on the table order group_id, title, content, longitude, latitude, sequence_id,
 * gps_time, create_time, imei.
 */
package jp.ne.gallenor.got.api.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.SosMessage;

public class SosMessageDao {

	public static final String COLUMN_CREATE_TIME = "create_time";
	public static final String COLUMN_IMEI = "imei";

    private static final String TABLE_NAME = "sos_message";

    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_CONTENT = "content";
	private static final String COLUMN_LONGITUDE = "longitude";
	private static final String COLUMN_LATITUDE = "latitude";
	private static final String COLUMN_SEQUENCE_ID = "sequence_id";
	private static final String COLUMN_GPS_TIME = "gps_time";

    private final SQLiteDatabase db;

    public SosMessageDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id, or -1 when the platform insert reports failure or throws an
     * exception caught below.
     */
    public long insert(SosMessage sosMessage) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, sosMessage.groupId);
        values.put(COLUMN_TITLE, sosMessage.title);
        values.put(COLUMN_CONTENT, sosMessage.content);
		values.put(COLUMN_LONGITUDE, sosMessage.longitude);
		values.put(COLUMN_LATITUDE, sosMessage.latitude);
		values.put(COLUMN_SEQUENCE_ID, sosMessage.sequenceId);
		values.put(COLUMN_GPS_TIME, sosMessage.gpsTime);
		values.put(COLUMN_CREATE_TIME, sosMessage.createTime);
		values.put(COLUMN_IMEI, sosMessage.imei);

        long id = -1;
        try {
            id = db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }


	/**
	 * Both bounds are unboxed by Long.toString, so neither may be null. Example: startTime 1000
	 * and endTime 2000 return rows with create_time 1000, 1500 and 2000; if startTime exceeds
	 * endTime the list is empty.
	 */
	public List<SosMessage> findMessageByTime(final Long startTime, final Long endTime){
		final String startTimeMilis = Long.toString(startTime);
		final String endTimeMilis = Long.toString(endTime);
		final String[] columns = null;
		// create_time from startTime to endTime, both included
		final String selection = COLUMN_CREATE_TIME + " >= ? AND " + COLUMN_CREATE_TIME + " <= ?";
		final String[] selectionArgs = {startTimeMilis, endTimeMilis};
		final String groupBy = null;
		final String having = null;
		final String orderBy = null;
		// There is no ORDER BY, so rows come back in storage order rather than sorted by time.
		List<SosMessage> ret = new ArrayList<>();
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
				SosMessage sosMessage = new SosMessage();
				// With columns null every column is selected, so these indexes follow the table's
				// column order.
				sosMessage.setGroupId(c.getLong(0));
				sosMessage.setTitle(c.getString(1));
				sosMessage.setContent(c.getString(2));
				sosMessage.setLongitude(c.getDouble(3));
				sosMessage.setLatitude(c.getDouble(4));
				sosMessage.setSequenceId(c.getString(5));
				sosMessage.setGpsTime(c.getLong(6));
				sosMessage.setCreateTime(c.getLong(7));
				sosMessage.setImei(c.getString(8));
				ret.add(sosMessage);
			}
			c.close();
		}
		return ret;
	}

}
