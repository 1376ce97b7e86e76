/*
 * Maps Message objects to rows of the messages table, where chat_id alone is the key. Writes store
 * the unread state as 1 or 0, and the finders turn it back into a boolean. The finders read the
 * seven columns by position, in the order DBHelper.onCreate declared them. The database comes from
 * the caller and is never closed here, while each cursor a finder opens is closed once its rows
 * are read.
 */
package jp.ne.gallenor.got.api.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.Message;

public class MessagesDao {

    // カラム名
    private static final String COLUMN_CHAT_ID     = "chat_id";        // チャットID
    private static final String COLUMN_GROUP_ID    = "group_id";       // グループID
    private static final String COLUMN_ROOM_ID     = "room_id";        // 部屋ID
    private static final String COLUMN_USER_ID     = "user_id";        // ユーザID
    private static final String COLUMN_DATETIME    = "datetime";       // 日時
    private static final String COLUMN_MESSAGE     = "message";        // メッセージ
    private static final String COLUMN_UNREAD_FLAG = "unread_flag";    // 未読フラグ

    // テーブル名
    private static final String TABLE_NAME = "messages";

    /**
     * Assigned only in the constructor. Closing the database is left to whoever opened it.
     */
    private SQLiteDatabase db;

    /**
     * コンストラクタ
     *
     * @param db データベース
     */
    public MessagesDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * 行を挿入する
     *
     * @param message メッセージデータ
     * @return 挿入した行のID
     */
    public long insert(Message message) {
        ContentValues values = new ContentValues();
        // chat_id is the table's INTEGER PRIMARY KEY, so this explicit value becomes the rowid
        // that insert returns. An id that is already stored makes insert return -1 instead.
        values.put(COLUMN_CHAT_ID, message.getChatId());
        values.put(COLUMN_GROUP_ID, message.getGroupId());
        values.put(COLUMN_ROOM_ID, message.getRoomId());
        values.put(COLUMN_USER_ID, message.getUserId());
        values.put(COLUMN_MESSAGE, message.getMessage());
        values.put(COLUMN_DATETIME, message.getDatetime());
        // true is stored as 1 and false as 0, matching the column's default of 1 for unread.
        values.put(COLUMN_UNREAD_FLAG, message.getUnreadFlag() ? 1 : 0);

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
     * @param message メッセージデータ
     * @return 更新した行数
     */
    public int update(Message message) {

        // Only chat_id identifies the row. The other six columns are all rewritten from the
        // message, so the stored row ends up equal to it.
        String whereArgs[] = new String[] {
                Integer.toString(message.getChatId())
        };

        ContentValues values = new ContentValues();
        values.put(COLUMN_GROUP_ID, message.getGroupId());
        values.put(COLUMN_ROOM_ID, message.getRoomId());
        values.put(COLUMN_USER_ID, message.getUserId());
        values.put(COLUMN_MESSAGE, message.getMessage());
        values.put(COLUMN_DATETIME, message.getDatetime());
        values.put(COLUMN_UNREAD_FLAG, message.getUnreadFlag() ? 1 : 0);

        try {
            return db.update(TABLE_NAME, values, COLUMN_CHAT_ID + "=?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 行を削除する
     *
     * @param message メッセージデータ
     * @return 削除した行数
     */
    public int delete(Message message) {
        String whereArgs[] = new String[] {
                Integer.toString(message.getChatId())
        };
        try {
            // Because chat_id is unique, this returns 1 or 0. An exception returns -1 and is not
            // printed.
            return db.delete(TABLE_NAME, "" + COLUMN_CHAT_ID + "=?", whereArgs);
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
    public List<Message> findAll() {
        List<Message> list = new ArrayList<>();
        // Columns come back in table order, which matches the indexes 0 to 6 read below.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Message row = new Message();
                row.setChatId(cursor.getInt(0));
                row.setGroupId(cursor.getInt(1));
                row.setRoomId(cursor.getInt(2));
                row.setUserId(cursor.getInt(3));
                row.setMessage(cursor.getString(4));
                row.setDatetime(cursor.getLong(5));
                // Only the value 1 reads as unread, and 0 or any other number gives false, so
                // values written by insert as 1 or 0 round-trip exactly.
                row.setUnreadFlag(cursor.getInt(6) == 1);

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
    public List<Message> findById(int groupId) {
        List<Message> list = new ArrayList<>();
        String whereArgs[] = new String[] {
                Integer.toString(groupId)
        };

        // Matches group_id alone, so the list holds every message across all rooms of the group.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_GROUP_ID + "=?", whereArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Message row = new Message();
                row.setChatId(cursor.getInt(0));
                row.setGroupId(cursor.getInt(1));
                row.setRoomId(cursor.getInt(2));
                row.setUserId(cursor.getInt(3));
                row.setMessage(cursor.getString(4));
                row.setDatetime(cursor.getLong(5));
                row.setUnreadFlag(cursor.getInt(6) == 1);

                list.add(row);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * グループIDおよび部屋IDに一致する行を検索する
     *
     * @param groupId グループID
     * @param roomId  部屋ID
     * @return 該当する行のリスト
     */
    public List<Message> findById(int groupId, int roomId) {
        List<Message> list = new ArrayList<>();
        String whereArgs[] = new String[] {
                Integer.toString(groupId),
                Integer.toString(roomId)
        };

        // Example: group 3 and room 7 bind {"3", "7"}. No ORDER BY is given, so the list is not
        // sorted by datetime.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_GROUP_ID + "=? AND " + COLUMN_ROOM_ID + "=?", whereArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Message row = new Message();
                row.setChatId(cursor.getInt(0));
                row.setGroupId(cursor.getInt(1));
                row.setRoomId(cursor.getInt(2));
                row.setUserId(cursor.getInt(3));
                row.setMessage(cursor.getString(4));
                row.setDatetime(cursor.getLong(5));
                row.setUnreadFlag(cursor.getInt(6) == 1);

                list.add(row);
            }
            cursor.close();
        }
        return list;
    }
}
