/*
 * Tests DBWrapper's queries on rows inserted straight through the DAOs once startAtHome has signed
 * a user in. Each helper builds one entity and inserts it with a new DAO over DBHelper.open(). The
 * main test seeds current, old and other-group rows, then checks reads, read flags and counts,
 * then deleteOtherGroupData, then deleteOldData; the order matters because each step's expected
 * counts include the earlier deletions. The second test turns the database back into version 2
 * without sos_message, so that startAtHome has to bring the table back.
 */
package jp.ne.gallenor.got.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.AppTest;
import jp.ne.gallenor.got.api.EnvelopeAPI;
import jp.ne.gallenor.got.api.db.dao.DevicesDao;
import jp.ne.gallenor.got.api.db.dao.MessagesDao;
import jp.ne.gallenor.got.api.db.dao.NotificationsDao;
import jp.ne.gallenor.got.api.db.dao.RoomsDao;
import jp.ne.gallenor.got.api.db.dao.SensorsDao;
import jp.ne.gallenor.got.api.db.dao.SosMessageDao;
import jp.ne.gallenor.got.api.db.dao.VoicesDao;
import jp.ne.gallenor.got.api.db.entity.Device;
import jp.ne.gallenor.got.api.db.entity.Message;
import jp.ne.gallenor.got.api.db.entity.Notification;
import jp.ne.gallenor.got.api.db.entity.Room;
import jp.ne.gallenor.got.api.db.entity.Sensor;
import jp.ne.gallenor.got.api.db.entity.SosMessage;
import jp.ne.gallenor.got.api.db.entity.User;
import jp.ne.gallenor.got.api.db.entity.Voice;

/** Job 59: the local data calls DBWrapper offers, on the tables DBHelper creates. */
public class LocalDataTest extends AppTest {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static void device(int group, int id, int type, String name, String externalId) {
        Device d = new Device();
        d.setGroupId(group);
        d.setDeviceId(id);
        d.setTypeId(type);
        d.setName(name);
        d.setExternalId(externalId);
        new DevicesDao(DBHelper.open()).insert(d);
    }

    private static void room(int group, int id, int type, String typeName, int device, long updatedAt) {
        Room r = new Room();
        r.setGroupId(group);
        r.setRoomId(id);
        r.setTypeId(type);
        r.setTypeName(typeName);
        r.setDeviceId(device);
        // Created and updated times are set to the same value, so every time filter sees one age
        // for the row.
        r.setCreatedAt(updatedAt);
        r.setUpdatedAt(updatedAt);
        new RoomsDao(DBHelper.open()).insert(r);
    }

    private static void sensor(int id, int device, long at) {
        Sensor s = new Sensor();
        s.setDataId(id);
        s.setDeviceId(device);
        s.setReceivedAt(at);
        new SensorsDao(DBHelper.open()).insert(s);
    }

    private static void message(int id, int group, int room, int user, String text, long at) {
        Message m = new Message();
        m.setChatId(id);
        m.setGroupId(group);
        m.setRoomId(room);
        m.setUserId(user);
        m.setMessage(text);
        m.setDatetime(at);
        // Rows start unread, so unread counts equal total counts until a read flag is set.
        m.setUnreadFlag(true);
        new MessagesDao(DBHelper.open()).insert(m);
    }

    private static void voice(int id, int group, int room, int user, String externalId, long at) {
        Voice v = new Voice();
        v.setVoiceId(id);
        v.setGroupId(group);
        v.setRoomId(room);
        v.setUserId(user);
        v.setExternalId(externalId);
        v.setDatetime(at);
        v.setUnreadFlag(true);
        new VoicesDao(DBHelper.open()).insert(v);
    }

    /**
     * Keeps the query's order, which the order-sensitive assertions below compare.
     */
    private static List<Integer> roomIds(List<Room> rooms) {
        List<Integer> ids = new ArrayList<>();
        for (Room r : rooms) ids.add(r.getRoomId());
        return ids;
    }

    /**
     * The signed-in user's local data is read, marked read and counted; after a group change
     * (MainActivity.upddateInvitaionGroupID) the earlier group's rows go, and rows older than two
     * months are pruned.
     */
    @Test
    public void theLocalDataIsReadKeptToTheGroupAndPruned() {
        startAtHome();
        User user = DBWrapper.getUser();
        int group = user.getGroupId();
        int me = user.getUserId();
        long now = System.currentTimeMillis();
        // One day before the two-month cutoff, so every row stamped old is removed by
        // deleteOldData further down.
        long old = EnvelopeAPI.getInstance().getUnixTime2monthsBefore() - DAY;

        DBWrapper.addTestDevice();   // device 2 and room 1 of an earlier group (22)
        DBWrapper.addTestRoom();
        device(group, 5, 3, "玄関のビーコン", "ext5");
        device(group, 6, 4, "居間のスピーカー", "ext6");
        room(group, 10, 3, "玄関", 5, now);
        room(group, 11, 3, "玄関", 5, old);
        sensor(100, 5, now);
        sensor(101, 5, old);
        message(1000, group, 10, me, "ただいま", now);
        message(1001, group, 10, me, "いってきます", old);
        message(1002, 22, 1, 99, "よそのグループ", now);
        voice(2000, group, 10, me, "ext6", now);
        voice(2001, group, 10, me, "ext6", old);
        Notification n = new Notification();
        n.setGroupId(group);
        n.setDeviceId(5);
        n.setAlertType(1);
        n.setEnable(1);
        new NotificationsDao(DBHelper.open()).insert(n);

        // Three devices: devices 5 and 6 plus test device 2, which is still present before the
        // group cleanup.
        assertEquals(3, DBWrapper.getDevices().size());
        assertEquals("玄関のビーコン", DBWrapper.getDeviceById(5).getName());
        // Device 5 (type 3) counts as the one beacon and device 6 (type 4) as the one speaker.
        assertEquals(1, DBWrapper.getBeacons().size());
        assertEquals(1, DBWrapper.getSpeakers().size());
        assertEquals(0, DBWrapper.getArrivals().size());   // device 2 is in the earlier group
        // Arguments 1 and 5 match the alert type and device id of the notification inserted above.
        assertEquals(1, DBWrapper.getNotification(1, 5).getEnable());
        // Since now - DAY this finds room 10 and room 1 of the test data; room 11, stamped old, is
        // left out.
        List<Integer> recent = roomIds(DBWrapper.getRooms(now - DAY));
        assertEquals(2, recent.size());
        assertTrue(recent.contains(1) && recent.contains(10));
        // These two queries list the older room 11 first, while getRoomsByDeviceId below lists
        // room 10 first.
        assertEquals(List.of(11, 10), roomIds(DBWrapper.getRoomsByTypeId(3, old)));
        assertEquals(List.of(11, 10), roomIds(DBWrapper.getRoomsByTypeName("玄関", old)));
        assertEquals(List.of(10, 11), roomIds(DBWrapper.getRoomsByDeviceId(5, old, now)));
        assertEquals("玄関のビーコン", DBWrapper.getRoomById(10).getDeviceName());
        // Only sensor 100 falls within the last day; with the old bound, as in the next line, both
        // sensors count.
        assertEquals(1, DBWrapper.getSensors(now - DAY).size());
        assertEquals(2, DBWrapper.getSensorsByDeviceId(5, old, now).size());

        assertEquals(2, DBWrapper.getMessages(10).size());
        // Room 1's single message is 1002 from group 22.
        assertEquals(1, DBWrapper.getMessageCount(1));
        // The user name comes from the signed-in user's profile, not from the message row.
        assertEquals("たろう", DBWrapper.getMessageById(1000).getUserName());
        DBWrapper.setMessageReadFlag(1000);
        assertFalse(DBWrapper.getMessageById(1000).getUnreadFlag());
        assertEquals(2, DBWrapper.getMessageCount(10));
        // After message 1000 is marked read, only 1001 of room 10's two messages is still unread.
        assertEquals(1, DBWrapper.getUnreadMessageCount(10));
        assertEquals(2, DBWrapper.getVoices(10).size());
        assertEquals("居間のスピーカー", DBWrapper.getVoiceById(2000).getDeviceName());
        DBWrapper.setVoiceReadFlag(2000);
        assertFalse(DBWrapper.getVoiceById(2000).getUnreadFlag());
        assertEquals(2, DBWrapper.getVoiceCount(10));
        assertEquals(1, DBWrapper.getUnreadVoiceCount(10));

        // Removes the other group's rows (device 2, room 1, message 1002) while the signed-in
        // user's profile stays.
        DBWrapper.deleteOtherGroupData(group);
        assertEquals(2, DBWrapper.getDevices().size());
        assertNull(DBWrapper.getRoomById(1));
        assertEquals(0, DBWrapper.getMessageCount(1));
        assertEquals("たろう", DBWrapper.getProfile(user).getNickname());

        // With the two-month cutoff, room 11, sensor 101, message 1001 and voice 2001 go, each one
        // day older than the bound.
        DBWrapper.deleteOldData(EnvelopeAPI.getInstance().getUnixTime2monthsBefore());
        assertEquals(List.of(10), roomIds(DBWrapper.getRoomsByDeviceId(5, old, now)));
        assertEquals(1, DBWrapper.getSensorsByDeviceId(5, old, now).size());
        assertEquals(1, DBWrapper.getMessageCount(10));
        assertEquals(1, DBWrapper.getVoiceCount(10));
    }

    /** A got.db that an earlier version (2) made gets the SOS message table when the app starts. */
    @Test
    public void anEarlierDatabaseGetsTheSosMessageTable() {
        // init runs first so that DBHelper.open has the application context.
        DBWrapper.init(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = DBHelper.open();
        db.execSQL("DROP TABLE sos_message");
        db.setVersion(2);
        // Closing at version 2 without sos_message makes the next open go through the upgrade from
        // 2.
        db.close();

        startAtHome();
        assertTrue(DBWrapper.getUser() != null);
        SosMessage sos = new SosMessage();
        sos.setGroupId(DBWrapper.getUser().getGroupId());
        sos.setTitle("SOS");
        sos.setImei("356000000000001");
        sos.setLatitude(35.68);
        sos.setLongitude(139.76);
        sos.setGpsTime(1000L);
        sos.setCreateTime(2000L);
        SosMessageDao dao = new SosMessageDao(DBHelper.open());
        // A result of -1 would mean the row was not written.
        assertTrue(dao.insert(sos) != -1);
        List<SosMessage> found = dao.findMessageByTime(0L, 3000L);
        assertEquals(1, found.size());
        assertEquals("356000000000001", found.get(0).imei);
        assertEquals(35.68, found.get(0).latitude, 0);
        // The row's times are 1000 and 2000, both before 2001, so the later window finds nothing.
        assertTrue(dao.findMessageByTime(2001L, 3000L).isEmpty());
    }
}
