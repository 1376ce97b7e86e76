/*
 * Holds one process-wide SQLiteOpenHelper for got.db and builds or migrates its schema. init must
 * run before open, because open returns null while no helper exists; open then hands out the
 * writable database that the DAOs wrap. On first open, onCreate builds all nine tables in one
 * transaction. A database with an older stored version goes through onUpgrade, which replays only
 * the steps that version lacks. The column order written here is the order the DAOs read back by
 * position.
 */
package jp.ne.gallenor.got.api.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * ロガーに表示する接頭辞
     **/
    private static final String TAG = "DBHelper";

    /**
     * データベースバージョン
     **/
    private static final int DATABASE_VERSION = 3;

    /**
     * データベース名
     **/
    private static final String DATABASE_NAME = "got.db";

    /**
     * インスタンス
     **/
    private static DBHelper helper;

    /**
     * コンストラクタ
     *
     * @param context アプリケーションコンテキスト
     */
    private DBHelper(Context context) {
        // A null factory selects the default cursor. On the first getWritableDatabase call, a new
        // file runs onCreate, and a stored version other than 3 runs onUpgrade or onDowngrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * データベースヘルパーを初期化する
     *
     * @param context アプリケーションコンテキスト
     */
    public static void init(Context context) {
        // Only the first call builds the helper, and later calls keep it and ignore the context
        // they pass. Nothing here touches the file; it is opened or created on the first open
        // call.
        if (helper == null)
            helper = new DBHelper(context);
    }

    /**
     * データベースを生成または接続して返す
     *
     * @return データベース
     */
    public static synchronized SQLiteDatabase open() {
        // Synchronized on the class, so concurrent callers take turns. After the first call, the
        // helper hands back the database it already opened instead of opening it again.
        if (helper != null)
            return helper.getWritableDatabase();
        else
            return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // データベーステーブル生成
        db.beginTransaction();
        try {
            // ユーザテーブル
            String SQL_CREATE_USER = "CREATE TABLE user (group_id INTEGER, user_id INTEGER" + ", PRIMARY KEY(group_id, user_id))";
            // The key pairs group_id with the member id, so the same id can appear once in each
            // group. Profiles, devices and rooms use the same pattern, notifications adds
            // alert_type, and the other tables use a single id or no key.
            db.execSQL(SQL_CREATE_USER);

            // プロフィールテーブル
            String SQL_CREATE_PROFILES = "CREATE TABLE profiles (group_id INTEGER, user_id INTEGER, nickname TEXT, icon TEXT"
                    + ", PRIMARY KEY(group_id, user_id))";
            db.execSQL(SQL_CREATE_PROFILES);

            // デバイステーブル
            String SQL_CREATE_DEVICES = "CREATE TABLE devices (group_id INTEGER, device_id INTEGER, type_id INTEGER, type_name TEXT, name TEXT"
                    + ", icon TEXT, external_id TEXT, battery_level INTEGER, battery_received INTEGER"
                    + ", PRIMARY KEY(group_id, device_id))";
            // Keep this column order: DevicesDao reads group_id through battery_received as
            // positions 0 to 8.
            db.execSQL(SQL_CREATE_DEVICES);

            // 通知設定テーブル
            String SQL_CREATE_NOTIFICATIONS = "CREATE TABLE notifications (group_id INTEGER, device_id INTEGER, device_id2 INTEGER"
                    + ", alert_type INTEGER, enable INTEGER, auto INTEGER, hour INTEGER, minute INTEGER"
                    + ", period INTEGER, holiday INTEGER, PRIMARY KEY(group_id, device_id, alert_type))";
            // The three-part key allows one row per alert_type for each device of a group.
            // NotificationsDao reads these ten columns by position in this order.
            db.execSQL(SQL_CREATE_NOTIFICATIONS);

            // 部屋テーブル
            String SQL_CREATE_ROOMS = "CREATE TABLE rooms (group_id INTEGER, room_id INTEGER" + ", type_id INTEGER, type_name TEXT"
                    + ", created_at INTEGER, updated_at INTEGER" + ", device_id INTEGER, favorites TEXT, PRIMARY KEY(group_id, room_id))";
            db.execSQL(SQL_CREATE_ROOMS);

            // メッセージテーブル
            String SQL_CREATE_MESSAGES = "CREATE TABLE messages (chat_id INTEGER PRIMARY KEY, group_id INTEGER"
                    + ", room_id INTEGER, user_id INTEGER, message TEXT" + ", datetime INTEGER, unread_flag INTEGER DEFAULT 1)";
            // chat_id INTEGER PRIMARY KEY makes chat_id the rowid, so the explicit id that
            // MessagesDao inserts is stored as given and returned by insert. unread_flag becomes 1
            // when an insert omits it.
            db.execSQL(SQL_CREATE_MESSAGES);

            // センサテーブル
            String SQL_CREATE_SENSORS = "CREATE TABLE sensors (data_id INTEGER PRIMARY KEY, device_id INTEGER, received_at INTEGER)";
            db.execSQL(SQL_CREATE_SENSORS);

            // 音声認識テーブル
            //@formatter:off
            String SQL_CREATE_VOICES =        "CREATE TABLE voices (" +
                                                "voice_id INTEGER PRIMARY KEY" +
                                                ", group_id INTEGER" +
                                                ", room_id INTEGER" +
                                                ", device_type INTEGER" +
                                                ", user_id INTEGER" +
                                                ", user_nickname TEXT" +
                                                ", external_id INTEGER" +
                                                ", device_name TEXT" +
                                                ", message TEXT" +
                                                ", store_url TEXT" +
                                                ", play_time INTEGER" +
                                                ", datetime INTEGER" +
                                                ", opened_id INTEGER" +
                                                ", opened_at INTEGER" +
                                                ", delete_flag INTEGER DEFAULT 1" +
                                                ", unread_flag INTEGER DEFAULT 1" +
                                              ")";
            //@formatter:on
            db.execSQL(SQL_CREATE_VOICES);

            // SOSメッセージテーブル
            db.execSQL(SQL_CREATE_SOS_MESSAGE);

            // Reached only after all nine statements ran; without this call, endTransaction would
            // discard every table.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is printed and not rethrown, so onCreate returns normally to the
            // helper.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /** The column order is the one SosMessageDao reads by position. */
    private static final String SQL_CREATE_SOS_MESSAGE = "CREATE TABLE sos_message (group_id INTEGER, title TEXT, content TEXT"
            + ", longitude REAL, latitude REAL, sequence_id TEXT, gps_time INTEGER, create_time INTEGER, imei TEXT)";

    /**
     * Runs when the stored version is below 3. From version 1, it adds notifications.auto, creates
     * voices, then creates sos_message. From version 2, only sos_message is created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Version 1 is migrated to version 2 first, then every version below 3 gets the version 3
        // step. Raising DATABASE_VERSION needs a new branch, and older databases must still get
        // these steps.
        if (oldVersion == 1) {
            // 通知設定テーブル
            // 音声認識テーブル
            db.beginTransaction();
            try {
                // 通知設定の変更
                String SQL_UPDATE_NOTIFICATIONS = "ALTER TABLE notifications ADD COLUMN auto INTEGER DEFAULT 0";
                // Existing notification rows get auto = 0. The voices definition below repeats the
                // one in onCreate and must change with it, so fresh and upgraded databases end up
                // with the same table.
                db.execSQL(SQL_UPDATE_NOTIFICATIONS);
                // 音声認識の追加
                //@formatter:off
                String SQL_CREATE_VOICES =        "CREATE TABLE voices (" +
                                                    "voice_id INTEGER PRIMARY KEY" +
                                                    ", group_id INTEGER" +
                                                    ", room_id INTEGER" +
                                                    ", device_type INTEGER" +
                                                    ", user_id INTEGER" +
                                                    ", user_nickname TEXT" +
                                                    ", external_id INTEGER" +
                                                    ", device_name TEXT" +
                                                    ", message TEXT" +
                                                    ", store_url TEXT" +
                                                    ", play_time INTEGER" +
                                                    ", datetime INTEGER" +
                                                    ", opened_id INTEGER" +
                                                    ", opened_at INTEGER" +
                                                    ", delete_flag INTEGER DEFAULT 1" +
                                                    ", unread_flag INTEGER DEFAULT 1" +
                                                  ")";
                //@formatter:on
                db.execSQL(SQL_CREATE_VOICES);

                db.setTransactionSuccessful();
            } catch (Exception e) {
                // As in onCreate, a failure is printed and this block rolls back, but the version
                // 3 step below still runs.
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        // Version 3 adds the SOS message table.
        if (oldVersion < 3) {
            // Without this branch, a database stored at version 2 would be marked as version 3 by
            // the helper and would still lack sos_message.
            db.execSQL(SQL_CREATE_SOS_MESSAGE);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // The framework default throws when the stored version is above 3. Catching it lets
            // the open finish and leaves the newer tables in place.
            super.onDowngrade(db, oldVersion, newVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
