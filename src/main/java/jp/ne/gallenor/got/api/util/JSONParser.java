/*
 * Turns JSON responses from the app's server into entity and model objects, one static method per
 * kind of payload, with no shared state between calls. List parsers read a named array and hand
 * each element to a single-item parser, so a bad element is skipped while a bad array fails the
 * whole call. Message and voice payloads are nested per room: the outer parser takes each room's
 * room_id and passes it, with the caller's groupId, down to every item. Most org.json parsers
 * print the exception and return null on failure, while the light parsers return an empty list
 * instead. The invitation, ADL and light-history payloads are mapped whole by Gson onto their
 * model classes.
 */
package jp.ne.gallenor.got.api.util;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.got.api.db.entity.Device;
import jp.ne.gallenor.got.api.db.entity.Information;
import jp.ne.gallenor.got.api.db.entity.Message;
import jp.ne.gallenor.got.api.db.entity.NewTop;
import jp.ne.gallenor.got.api.db.entity.Notification;
import jp.ne.gallenor.got.api.db.entity.Profile;
import jp.ne.gallenor.got.api.db.entity.Room;
import jp.ne.gallenor.got.api.db.entity.Sensor;
import jp.ne.gallenor.got.api.db.entity.User;
import jp.ne.gallenor.got.api.db.entity.Voice;
import jp.ne.gallenor.got.model.ADLLightHistory;
import jp.ne.gallenor.got.model.ConfigModel;
import jp.ne.gallenor.got.model.Light;
import jp.ne.gallenor.got.model.LightHistory;
import jp.ne.gallenor.got.model.NewModel;
import jp.ne.gallenor.got.model.ResponseGroupId;
import jp.ne.gallenor.got.model.adl_alert.ADLAlert;
import jp.ne.gallenor.got.model.invitaion.ErrorResponse;
import jp.ne.gallenor.got.model.invitaion.InvitaionRequestSendResponse;
import jp.ne.gallenor.got.model.invitaion.InvitationCheckResponse;
import jp.ne.gallenor.got.model.invitaion.InvitationRequestModelList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON parser class.
 */
public class JSONParser {

    /**
     * Log tag, used only by the debug line in parseVoice.
     */
    private static final String TAG = "JSONParser";

    /**
     * User
     */

    public static User parseUser(JSONObject jsonObject) {
        // Both id and group_id are required; getInt throws if either is absent or not numeric, and
        // the catch turns that into a null return.
        try {
            User user = new User();
            user.setUserId(jsonObject.getInt("id"));
            user.setGroupId(jsonObject.getInt("group_id"));
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Profile
     */

    public static List<Profile> parseProfiles(int groupId, JSONObject jsonObject) {
        // Reads the users array; each profile gets the caller's groupId rather than one from the
        // JSON, and nickname and icon stay unset when they are null or missing.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("users");
            List<Profile> profiles = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Profile profile = new Profile();
                profile.setUserId(obj.getInt("id"));
                profile.setGroupId(groupId);
                if (!obj.isNull("nickname")) {
                    profile.setNickname(obj.getString("nickname"));
                }
                if (!obj.isNull("icon")) {
                    profile.setIcon(obj.getString("icon"));
                }
                profiles.add(profile);
            }
            return profiles;
        } catch (JSONException e) {
            // A missing users array or an entry without id aborts the whole list, so callers see
            // null rather than a partial list.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the url string, or null when the key is absent.
     */
    public static String parseInvitationUrl(JSONObject jsonObject) {
        try {
            return jsonObject.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Notification
     */

    public static List<Notification> parseNotifications(int groupId, JSONObject jsonObject) {
        // Each element of the notifications array becomes one Notification tied to the caller's
        // groupId.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("notifications");
            List<Notification> notifications = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Notification notification = new Notification();
                notification.setGroupId(groupId);
                // device_id1 is required, while device_id2 is optional and left at the entity's
                // default when null or absent.
                notification.setDeviceId(obj.getInt("device_id1"));
                if (!obj.isNull("device_id2")) {
                    notification.setDeviceId2(obj.getInt("device_id2"));
                }
                notification.setAlertType(obj.getInt("alert_type_id"));
                // Booleans are stored as 1 or 0, for example enable true, auto false gives enable
                // 1, auto 0; a missing flag throws and aborts the whole list.
                notification.setEnable(obj.getBoolean("enable") ? 1 : 0);
                notification.setAuto(obj.getBoolean("auto") ? 1 : 0);
                notification.setHoliday(obj.getBoolean("holiday") ? 1 : 0);
                // hour, minute and period are optional and keep the entity defaults when absent or
                // JSON null.
                if (obj.has("hour") && !obj.isNull("hour")) {
                    notification.setHour(obj.getInt("hour"));
                }
                if (obj.has("minute") && !obj.isNull("minute")) {
                    notification.setMinute(obj.getInt("minute"));
                }
                if (obj.has("period") && !obj.isNull("period")) {
                    notification.setPeriod(obj.getInt("period"));
                }
                notifications.add(notification);
            }
            return notifications;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Room
     */

    public static List<Room> parseRooms(int groupId, JSONObject jsonObject) {
        // Delegates each element to parseRoom; elements that fail there return null and are
        // dropped, so two good rooms and one bad one give a list of two.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("rooms");
            List<Room> rooms = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Room room = parseRoom(groupId, jsonArray.getJSONObject(i));
                if (room != null) {
                    rooms.add(room);
                }
            }
            return rooms;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses one room, accepting its id under either id or room_id; when both are absent the room
     * id keeps the Room default.
     */
    public static Room parseRoom(int groupId, JSONObject jsonObject) {
        try {
            Room room = new Room();
            room.setGroupId(groupId);
            if (jsonObject.has("id")) {
                room.setRoomId(jsonObject.getInt("id"));
            } else if (jsonObject.has("room_id")) {
                room.setRoomId(jsonObject.getInt("room_id"));
            }
            // type_id, type_name, created_at and updated_at are required; any of them missing
            // makes this return null.
            room.setTypeId(jsonObject.getInt("type_id"));
            room.setTypeName(jsonObject.getString("type_name"));
            room.setCreatedAt(jsonObject.getLong("created_at"));
            room.setUpdatedAt(jsonObject.getLong("updated_at"));
            // A room with no device_id gets -1 as its device id.
            if (jsonObject.has("device_id")) {
                room.setDeviceId(jsonObject.getInt("device_id"));
            } else {
                room.setDeviceId(-1);
            }
            // favorites is kept as the JSON text of the array, for example [3,5] stays the string
            // [3,5]; with no key it becomes the empty array text [].
            if (jsonObject.has("favorites")) {
                room.setFavorites(jsonObject.getJSONArray("favorites").toString());
            } else {
                room.setFavorites("[]");
            }
            return room;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sensor
     */

    public static List<Sensor> parseSensors(JSONObject jsonObject) {
        // Reads the datas array and keeps only entries that parseSensor accepts.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("datas");
            List<Sensor> sensors = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Sensor sensor = parseSensor(jsonArray.getJSONObject(i));
                if (sensor != null) {
                    sensors.add(sensor);
                }
            }
            return sensors;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs id, device_id and received_at; any missing one yields null and the entry is skipped by
     * parseSensors.
     */
    public static Sensor parseSensor(JSONObject jsonObject) {
        try {
            Sensor sensor = new Sensor();
            sensor.setDataId(jsonObject.getInt("id"));
            sensor.setDeviceId(jsonObject.getInt("device_id"));
            sensor.setReceivedAt(jsonObject.getLong("received_at"));
            return sensor;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads only device_id, leaving data id and received time at the Sensor defaults.
     */
    public static Sensor parseSensorNotify(JSONObject jsonObject) {
        try {
            Sensor sensor = new Sensor();
            sensor.setDeviceId(jsonObject.getInt("device_id"));
            return sensor;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Message
     */

    public static List<Message> parseMessages(int groupId, JSONObject jsonObject) {
        // Flattens messages from every room into one list; for rooms [{room_id 5, messages a,b},
        // {room_id 7, messages c}] the result is a, b, c with room ids 5, 5, 7.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("rooms");
            List<Message> messages = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // A room without room_id throws here and fails the whole call, whereas a room
                // without a messages array only loses its own messages.
                List<Message> roomMessages = parseMessages(groupId, obj.getInt("room_id"), obj);
                if (roomMessages != null) {
                    messages.addAll(roomMessages);
                }
            }
            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the messages array of one room, stamping each message with the given room and group
     * ids.
     */
    public static List<Message> parseMessages(int groupId, int roomId, JSONObject jsonObject) {
        try {
            List<Message> messages = new ArrayList<>();
            JSONArray jsonArray = jsonObject.getJSONArray("messages");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Messages missing a required field come back null and are left out instead of
                // failing the room.
                Message message = parseMessage(groupId, roomId, jsonArray.getJSONObject(i));
                if (message != null) {
                    messages.add(message);
                }
            }
            return messages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * chat_id, user_id, message and datetime are all required; room and group ids come from the
     * arguments, not the JSON.
     */
    public static Message parseMessage(int groupId, int roomId, JSONObject jsonObject) {
        try {
            Message message = new Message();
            message.setRoomId(roomId);
            message.setGroupId(groupId);
            message.setChatId(jsonObject.getInt("chat_id"));
            message.setUserId(jsonObject.getInt("user_id"));
            message.setMessage(jsonObject.getString("message"));
            message.setDatetime(jsonObject.getLong("datetime"));
            return message;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Voice
     */

    public static List<Voice> parseVoices(int groupId, JSONObject jsonObject) {
        try {
            // Same room-by-room flattening as parseMessages, but each room's voices are read from
            // its save_messages array.
            JSONArray jsonArray = jsonObject.getJSONArray("rooms");
            List<Voice> voices = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                List<Voice> roomVoices = parseVoices(groupId, obj.getInt("room_id"), obj);
                if (roomVoices != null) {
                    voices.addAll(roomVoices);
                }
            }
            return voices;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return the list of voices.
     */
    public static List<Voice> parseVoices(int groupId, int roomId, JSONObject jsonObject) {
        try {
            List<Voice> voices = new ArrayList<>();
            // Saved voices live under save_messages; parseVoicesNotify reads the same item shape
            // from messages instead.
            JSONArray jsonArray = jsonObject.getJSONArray("save_messages");
            for (int i = 0; i < jsonArray.length(); i++) {
                Voice roomVoice = parseVoice(groupId, roomId, jsonArray.getJSONObject(i));
                if (roomVoice != null) {
                    voices.add(roomVoice);
                }
            }
            return voices;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return the list of voices.
     */
    public static List<Voice> parseVoicesNotify(int groupId, int roomId, JSONObject jsonObject) {
        try {
            List<Voice> voices = new ArrayList<>();
            // Reads items from the messages key, unlike parseVoices which reads save_messages, and
            // parses them with the same parseVoice.
            JSONArray jsonArray = jsonObject.getJSONArray("messages");
            for (int i = 0; i < jsonArray.length(); i++) {
                Voice roomVoice = parseVoice(groupId, roomId, jsonArray.getJSONObject(i));
                if (roomVoice != null) {
                    voices.add(roomVoice);
                }
            }
            return voices;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Return the Voice object.
     */
    public static Voice parseVoice(int groupId, int roomId, JSONObject jsonObject) {
        // Logs the full input object at debug level before parsing.
        Log.d(TAG, "parseVoice: jsonObject=" + jsonObject);
        try {
            Voice voice = new Voice();
            // id, device_type, message and datetime are required; the other fields are optional
            // and keep the Voice defaults when absent or JSON null.
            voice.setVoiceId(jsonObject.getInt("id"));
            voice.setGroupId(groupId);
            voice.setRoomId(roomId);
            voice.setDeviceType(jsonObject.getInt("device_type"));
            if (jsonObject.has("user_id") && !jsonObject.isNull("user_id")) {
                voice.setUserId(jsonObject.getInt("user_id"));
            }
            if (jsonObject.has("external_id") && !jsonObject.isNull("external_id")) {
                voice.setExternalId(jsonObject.getString("external_id"));
            }
            voice.setMessage(jsonObject.getString("message"));
            if (jsonObject.has("store_url") && !jsonObject.isNull("store_url")) {
                voice.setStoreUrl(jsonObject.getString("store_url"));
            }
            if (jsonObject.has("play_time") && !jsonObject.isNull("play_time")) {
                voice.setPlayTime(jsonObject.getInt("play_time"));
            }
            voice.setDatetime(jsonObject.getLong("datetime"));
            if (jsonObject.has("opened_id") && !jsonObject.isNull("opened_id")) {
                voice.setOpenedId(jsonObject.getString("opened_id"));
            }
            if (jsonObject.has("opened_at") && !jsonObject.isNull("opened_at")) {
                voice.setOpenedAt(jsonObject.getLong("opened_at"));
            }
            if (jsonObject.has("delete_flag") && !jsonObject.isNull("delete_flag")) {
                // delete_flag is read as a boolean only when present and non-null.
                voice.setDeleteFlag(jsonObject.getBoolean("delete_flag"));
            }
            return voice;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Device
     */

    public static List<Device> parseDevices(int groupId, JSONObject jsonObject) {
        try {
            // Each entry of devices becomes a Device for the caller's groupId; name, icon,
            // external_id and the type fields are required, so one incomplete device makes the
            // whole call return null.
            JSONArray jsonArray = jsonObject.getJSONArray("devices");
            List<Device> devices = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Device device = new Device();
                device.setGroupId(groupId);
                device.setDeviceId(obj.getInt("id"));
                device.setTypeId(obj.getInt("type_id"));
                device.setTypeName(obj.getString("type_name"));
                device.setName(obj.getString("name"));
                device.setIcon(obj.getString("icon"));
                device.setExternalId(obj.getString("external_id"));
                // A null or missing battery_level is stored as -2 and a null or missing
                // battery_received as -1, since isNull is true in both cases.
                device.setBatteryLevel(obj.isNull("battery_level") ? -2 : obj.getInt("battery_level"));
                device.setBatteryReceived(obj.isNull("battery_received") ? -1 : obj.getLong("battery_received"));
                devices.add(device);
            }
            return devices;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Info Page
     */

    public static List<Information> parseInformation(JSONObject jsonObject) {
        try {
            // Reads the informations array; type, title, description and url are all required per
            // entry.
            JSONArray jsonArray = jsonObject.getJSONArray("informations");
            List<Information> informations = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Information information = new Information();
                information.setType(obj.getInt("type"));
                information.setTitle(obj.getString("title"));
                information.setDescription(obj.getString("description"));
                information.setUrl(obj.getString("url"));
                informations.add(information);
            }
            return informations;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<NewTop> parseNewTop(JSONObject jsonObject) {
        try {
            // Reads the news array into NewTop entries, with post_date kept as the raw string.
            JSONArray jsonArray = jsonObject.getJSONArray("news");
            List<NewTop> newTops = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                NewTop newTop = new NewTop();
                newTop.setId(obj.getInt("id"));
                newTop.setContent(obj.getString("content"));
                newTop.setPostDate(obj.getString("post_date"));
                newTop.setUrl(obj.getString("url"));
                newTops.add(newTop);
            }
            return newTops;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never returns null: a null input or a parse failure gives an empty list.
     */
    public static List<Light> parseLightHistory(JSONObject jsonObject) {
        if (jsonObject == null) return new ArrayList<>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("light_list");
            List<Light> lightList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonLight = jsonArray.getJSONObject(i);
                // optString gives an empty string for a missing key, so these fields are never
                // null even when the server omits them.
                String lightId = jsonLight.optString("light_id");
                String roomName = jsonLight.optString("room_name");
                String icon = jsonLight.optString("icon");
                String hellolightCode = jsonLight.optString("hellolight_code");
                String serialNo = jsonLight.optString("serial_no");

                String lit_off_notification_time = jsonLight.optString("lit_off_notification_time");
                String leave_on_notification_time = jsonLight.optString("leave_on_notification_time");

                String gender = null;
                // gender and age stay null unless present and non-null, keeping an absent value
                // apart from text.
                if (jsonLight.has("gender") && (!jsonLight.isNull("gender"))) {
                    gender = jsonLight.optString("gender");
                }
                String age = null;
                if (jsonLight.has("age") && (!jsonLight.isNull("age"))) {
                    age = jsonLight.optString("age");
                }

                boolean adlReport = false;
                // adl_report defaults to false when the key is absent.
                if(jsonLight.has("adl_report")){
                    adlReport =  jsonLight.getBoolean("adl_report");
                }

                Light light = new Light(lightId, roomName);
                light.icon = icon;
                light.litoffnotificationTime = lit_off_notification_time;
                light.leaveonnotificationTime = leave_on_notification_time;
                light.hlCode = hellolightCode;
                light.serialNo = serialNo;
                light.setGender(gender);
                light.setAge(age);
                light.setAdlReport(adlReport);

                lightList.add(light);
            }
            return lightList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Builds lights with their status history; a null input or any parse failure yields an empty
     * list, never null.
     */
    public static List<Light> parseLightList(JSONObject jsonObject) {
        if (jsonObject == null) return new ArrayList<>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("light_list");
            List<Light> lightList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonLight = jsonArray.getJSONObject(i);
                String lightId = jsonLight.optString("light_id");
                String roomName = jsonLight.optString("room_name");
                String icon = jsonLight.optString("icon");
                String hellolightCode = jsonLight.optString("hellolight_code");
                String lit_off_notification_time = jsonLight.optString("lit_off_notification_time");
                String leave_on_notification_time = jsonLight.optString("leave_on_notification_time");

                // history_list is required for every light; one light without it makes the whole
                // call return an empty list.
                JSONArray jsonHistory = jsonLight.getJSONArray("history_list");
                List<LightHistory> histories = parseLightHistoryList(jsonHistory);
                String openId = null;
                // serialNo defaults to an empty string while openId and the URL fields default to
                // null, so callers must test them differently.
                String serialNo = "";
                Boolean adlReport = false;
                Boolean adlReportHasData = false;
                String endDate = null;
                String url = null;
                String successUrl = null;
                String failureUrl = null;


                if (jsonLight.has("end_date")) {
                    endDate = jsonLight.getString("end_date");
                }
                if (jsonLight.has("url")) {
                    url = jsonLight.getString("url");
                }
                if (jsonLight.has("success_url")) {
                    successUrl = jsonLight.getString("success_url");
                }
                if (jsonLight.has("failure_url")) {
                    failureUrl = jsonLight.getString("failure_url");
                }

                // The gds_id value is stored as the light's open id.
                if(jsonLight.has("gds_id")) {
                    openId = jsonLight.getString("gds_id");
                }
                if(jsonLight.has("serial_no")){
                    serialNo =  jsonLight.getString("serial_no");
                }
                if(jsonLight.has("adl_report")){
                    adlReport =  jsonLight.getBoolean("adl_report");
                }
                if(jsonLight.has("adl_report_has_data")){
                    adlReportHasData =  jsonLight.getBoolean("adl_report_has_data");
                }

                String gender = null;
                if (jsonLight.has("gender") && (!jsonLight.isNull("gender"))) {
                    gender = jsonLight.optString("gender");
                }
                String age = null;
                if (jsonLight.has("age") && (!jsonLight.isNull("age"))) {
                    age = jsonLight.optString("age");
                }

                // The constructor takes the core fields and the rest are set afterwards through
                // setters.
                Light light = new Light(lightId, roomName, icon, histories, endDate, openId, serialNo);
                light.setUrl(url);
                light.setSuccessUrl(successUrl);
                light.setFailureUrl(failureUrl);
                light.setAdlReport(adlReport);
                light.setAdlReportHasData(adlReportHasData);
                light.setGender(gender);
                light.setAge(age);
                light.setHlCode(hellolightCode);
                light.setLitoffnotificationTime(lit_off_notification_time);
                light.setLeaveonnotificationTime(leave_on_notification_time);

                lightList.add(light);
            }
            return lightList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        {
            return new ArrayList<>();
        }
    }

    /**
     * Converts history entries without throwing on missing fields: a missing status becomes 0 and
     * missing strings become empty, so only a non-object element triggers the catch.
     */
    public static List<LightHistory> parseLightHistoryList(JSONArray jsonArray) {
        if (jsonArray == null) return new ArrayList<>();
        try {
            List<LightHistory> historyList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonHistory = jsonArray.getJSONObject(i);
                String updated = jsonHistory.optString("updated");
                int status = jsonHistory.optInt("status");
                String message = jsonHistory.optString("message");

                historyList.add(new LightHistory(
                        status,
                        updated,
                        message
                ));
            }
            return historyList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Maps the whole object onto ADLLightHistory with Gson by round-tripping it through its JSON
     * text; null input or a Gson failure gives null.
     */
    public static ADLLightHistory parseADLLightUpHistory(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            return new Gson().fromJson(jsonObject.toString(), ADLLightHistory.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same Gson round trip as parseADLLightUpHistory, onto ADLAlert.
     */
    public static ADLAlert parseADLAlert(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            return new Gson().fromJson(jsonObject.toString(), ADLAlert.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reads history_list into Light objects; unlike parseLightList it returns null on failure
     * rather than an empty list.
     */
    public static List<Light> parseHistoryList(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("history_list");
            List<Light> lightList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonLight = jsonArray.getJSONObject(i);

                // parseLight uses only opt getters, so it never throws and never returns null.
                Light light = parseLight(jsonLight);

                lightList.add(light);
            }
            return lightList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one history entry; status is kept as a string here, whereas parseLightHistoryList
     * reads it as an int.
     */
    public static Light parseLight(JSONObject jsonObject) {
        String lightId = jsonObject.optString("light_id");
        String roomName = jsonObject.optString("room_name");
        String icon = jsonObject.optString("icon");
        String updated = jsonObject.optString("updated");
        String status = jsonObject.optString("status");
        String lit_off_notification_time = jsonObject.optString("lit_off_notification_time");
        String leave_on_notification_time = jsonObject.optString("leave_on_notification_time");

        return new Light(lightId, roomName, icon, updated, status, lit_off_notification_time, leave_on_notification_time);
    }


    /**
     * Reads news_list; only a missing array or a non-object element causes the null return, since
     * parseNew tolerates missing fields.
     */
    public static List<NewModel> parseNewList(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("news_list");
            List<NewModel> messageList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonMessage = jsonArray.getJSONObject(i);

                NewModel message = parseNew(jsonMessage);

                messageList.add(message);
            }
            return messageList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Missing keys become empty strings, and id is kept as a string rather than a number.
     */
    public static NewModel parseNew(JSONObject jsonMessage) {
        String id = jsonMessage.optString("id");
        String content = jsonMessage.optString("content");
        String url = jsonMessage.optString("url");
        String postDate = jsonMessage.optString("post_date");

        return new NewModel(id, content, url, postDate);
    }


    /**
     * Reads configs into type and status pairs; a missing configs array gives null.
     */
    public static List<ConfigModel> parseConfigList(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("configs");
            List<ConfigModel> configList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonConfig = jsonArray.getJSONObject(i);

                ConfigModel config = parseConfig(jsonConfig);

                configList.add(config);
            }
            return configList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both fields are read with optString, so a config without them gets empty strings.
     */
    public static ConfigModel parseConfig(JSONObject jsonConfig) {
        String type = jsonConfig.optString("type");
        String status = jsonConfig.optString("status");

        return new ConfigModel(type, status);
    }

    /**
     * Returns errors.message, or an empty string for null input, a missing errors object or a
     * missing message.
     */
    public static String parseErrorActivable(JSONObject jsonObject) {
        if (jsonObject == null) return "";
        try {
            // Reassigning the parameter drops to the nested errors object before reading the
            // message.
            jsonObject = jsonObject.getJSONObject("errors");
            return jsonObject.optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns exactly two entries from the android object: index 0 holds force and index 1 holds
     * any; a missing key gives null.
     */
    public static List<String> parseAppVersion(JSONObject jsonObject) {
        try {
            jsonObject = jsonObject.getJSONObject("android");
            List<String> versions = new ArrayList<>();
            versions.add(jsonObject.getString("force"));
            versions.add(jsonObject.getString("any"));
            return versions;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns region_code as a string, or null when it is absent.
     */
    public static String parseRegion(JSONObject jsonObject) {
        try {
            return jsonObject.getString("region_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns license_code, or 9 when it is missing or not numeric, so a failed parse is not told
     * apart from a literal 9.
     */
    public static int parseLicenceValidity(JSONObject jsonObject) {
        try {
            return jsonObject.getInt("license_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 9;
    }

    /**
     * Copies the serials array as strings in order; a missing array gives null.
     */
    public static List<String> parseSerials(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("serials");
            List<String> serials = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                serials.add(jsonArray.getString(i));
            }
            return serials;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Gson maps the object onto ErrorResponse; null input or a Gson failure gives null.
     */
    public static ErrorResponse parseInvitaionIsGroupEditableErrorResponse(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            return  new Gson().fromJson(jsonObject.toString(), ErrorResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same Gson round trip, onto InvitaionRequestSendResponse.
     */
    public static InvitaionRequestSendResponse parseInvitaionRequestSendResponse(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            return  new Gson().fromJson(jsonObject.toString(), InvitaionRequestSendResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same Gson round trip, onto InvitationRequestModelList.
     */
    public static InvitationRequestModelList parseInvitaionRequestListResponse(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            return  new Gson().fromJson(jsonObject.toString(), InvitationRequestModelList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same Gson round trip, onto InvitationCheckResponse.
     */
    public static InvitationCheckResponse parseInvitaionRequestCheckResponse(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            return  new Gson().fromJson(jsonObject.toString(), InvitationCheckResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reads errors.message like parseErrorActivable but returns null, not an empty string, when
     * the errors object is missing.
     */
    public static String parseError(JSONObject jsonObject) {
        try {
            jsonObject = jsonObject.getJSONObject("errors");
            return jsonObject.optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reads the profile fields with opt getters, so a missing group_id becomes 0 and missing
     * strings become empty; null input gives null.
     */
    public static ResponseGroupId parseProfileUser(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            int groupId = jsonObject.optInt("group_id");
            String icon = jsonObject.optString("icon");
            String nickname = jsonObject.optString("nickname");
            String goo_id = jsonObject.optString("goo_id");
            return new ResponseGroupId(groupId,icon,nickname,goo_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
