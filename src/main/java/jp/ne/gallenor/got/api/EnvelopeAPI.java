/*
 * Wraps the remote service's REST endpoints behind one app-wide object. Each method builds a
 * request, maps the HTTP status through parseResult and hands the outcome to a caller-supplied
 * callback. Most requests read the stored user through getUser and put its user id or group id
 * into the path or parameters. Some send a per-call licenseId in the X-Envelope-Api-Key header;
 * others send ApiClient's multipart header. Methods that map a 401 to ResponRepeat and start
 * GpsAPI.postCertification call themselves again with the same arguments once it completes. User
 * and profile responses are mirrored into the local database, and the shared id lists report the
 * changes to the DBChangeListener.
 */
package jp.ne.gallenor.got.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.gallenor.got.api.db.DBHelper;
import jp.ne.gallenor.got.api.db.dao.ProfilesDao;
import jp.ne.gallenor.got.api.db.dao.UserDao;
import jp.ne.gallenor.got.api.db.entity.Device;
import jp.ne.gallenor.got.api.db.entity.Message;
import jp.ne.gallenor.got.api.db.entity.Notification;
import jp.ne.gallenor.got.api.db.entity.Profile;
import jp.ne.gallenor.got.api.db.entity.Room;
import jp.ne.gallenor.got.api.db.entity.Sensor;
import jp.ne.gallenor.got.api.db.entity.User;
import jp.ne.gallenor.got.api.db.entity.Voice;
import jp.ne.gallenor.got.api.util.JSONParser;

import org.json.JSONObject;

/**
 * Instances come only from createInstance. Request methods run synchronously up to the ApiClient
 * call, and their callbacks write to the shared caches and id lists.
 */
public class EnvelopeAPI {

    private static final String TAG = "EnvelopeAPI";

    public static final String TYPE_NOTIFICATION_DEFAULT = "4";
    public static final String TYPE_NOTIFICATION_GPS = "5";

    public static final String TYPE_ICON_TOILET = "1";
    public static final String TYPE_ICON_SOFA = "2";
    public static final String TYPE_ICON_BATHROOM = "3";
    public static final String TYPE_ICON_DOOR = "4";
    public static final String TYPE_ICON_OTHER = "9";

    /**
     * Null until createInstance runs. A later createInstance replaces it with a new object that
     * has empty caches and no listener.
     */
    private static EnvelopeAPI instance;

    /**
     * Returns null if createInstance has not been called yet.
     */
    public static EnvelopeAPI getInstance() {
        return instance;
    }

    /**
     * Must run before getInstance and before any request method, because the constructor calls
     * DBHelper.init, which the DBHelper.open calls in the callbacks depend on.
     */
    public static void createInstance(Context context) {

        instance = new EnvelopeAPI(context);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * createInstance has to be called on a thread that has one.
     */
    private Handler handler = new Handler();

    /**
     * May be null. postForward, putProfile and getMembers each check it before calling.
     */
    private DBChangeListener dbChangeListener;

    private Context context;
    private DBHelper helper;

    /**
     * Last user read from the table; getUser returns it when the table is empty. postForward sets
     * it to null after replacing the row so that the next getUser reads the table again.
     */
    private User userCache = null;
    /**
     * Replaced by getProfiles with the rows of one group. Cleared after a profile change has been
     * reported, so its contents are only current right after a getProfiles call.
     */
    private List<Profile> profilesCache = new ArrayList<>();
    private List<Room> roomsCache = new ArrayList<>();
    private List<Sensor> sensorsCache = new ArrayList<>();
    private List<Message> messagesCache = new ArrayList<>();
    private List<Voice> voicesCache = new ArrayList<>();
    private List<Device> devicesCache = new ArrayList<>();
    private List<Notification> notificationsCache = new ArrayList<>();

    /**
     * Ids changed by the latest write, shared by postForward, putProfile and getMembers. Each of
     * those clears all three lists before filling them. The listener receives these same list
     * objects, so a listener that keeps a reference sees them cleared and refilled on the next
     * write.
     */
    private List<Integer> insertions = new ArrayList<>();
    private List<Integer> deletions = new ArrayList<>();
    private List<Integer> updations = new ArrayList<>();
    private boolean isDisconnectOperation = false;

    /**
     * Holds a single listener: a new call replaces the earlier one, and null turns notifications
     * off.
     */
    public void setDBChangeListener(DBChangeListener listener) {

        this.dbChangeListener = listener;
    }

    /**
     * The context is kept, and DBHelper.init is called here so that the DBHelper.open calls made
     * later by the request methods have an initialised helper.
     */
    private EnvelopeAPI(Context context) {

        this.context = context;

        DBHelper.init(context);
    }

    /**
     * Reads the table on every call and uses only the first row. userCache is returned when the
     * table is empty. That value is null if no user was ever read, or the last user seen.
     */
    public User getUser() {

        // Builds a new DAO on a freshly opened database on every call, so rows written elsewhere
        // are picked up immediately.
        UserDao dao = new UserDao(DBHelper.open());
        List<User> list = dao.findAll();
        if (list.size() > 0) {

            this.userCache = list.get(0);
        }
        return userCache;
    }

    /**
     * Asks the server to move the stored user into invitationGroupId and, on success, writes the
     * new group id into the local user row. With no stored user, getUserId throws inside the try,
     * the exception is printed, and completion is never called. A 401 is not retried here; it
     * reaches completion as ResponRepeat.
     */
    public void updateUser(final Integer invitationGroupId, final Completion completion) {
        try {
            String urlString;
            // Final so that the callback updates this same object. When the table was empty it is
            // userCache itself, so the cache gets the new group id too.
            final User user = this.getUser();

            urlString = "https://api.service.example" + String.format("/v1/users/%d/edit_group", user.getUserId());
            Map<String, Object> params = new HashMap<>();
            params.put("group_id", invitationGroupId);
            // The empty header map means neither a licence key nor the multipart header is sent.
            ApiClient.post(urlString, new HashMap<String,String>(), params, (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);
                if (result.equals(Result.Success)) {
                    // The group id is set on the in-memory object before dao.update, so the row is
                    // written with the new value.
                    user.setGroupId(invitationGroupId);
                    UserDao dao = new UserDao(DBHelper.open());
                    dao.update(user);
                }
                // Runs for every result. On success it runs after the database update, so the
                // caller already sees the new group id in the table.
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether the stored user may edit groupId. The licenseId travels in the
     * X-Envelope-Api-Key header, and the response JSON goes to completion unchanged. Nothing is
     * stored locally.
     */
    public void postIsUserLight(final String licenseId, final Integer groupId, final CompletionWithJSON completion) {
        try {
            final User user = this.getUser();
            String urlString = "https://api.service.example" + String.format("/v1/users/%d/is_group_editable_user", user.getUserId());
            Map<String, Object> params = new HashMap<>();
            params.put("group_id", groupId);

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Envelope-Api-Key", licenseId);
            ApiClient.post(urlString, headers, params, (apiClientResult, json_result) -> {
                Result result = parseResult(apiClientResult);
                // Exceptions from the caller's completion are caught and printed here, so they do
                // not propagate back into ApiClient's callback.
                try {
                    completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, json_result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the given multipart parts. On success it replaces the whole local user table with
     * the user parsed from the response, then notifies the listener.
     */
    public void postForward(Map<String, String> inputStreams, final Completion completion) {

        try {
            String urlString = "https://api.service.example/v1/users/goo/store";

            Map<String, Object> params = new HashMap<>();
            ApiClient.post(urlString, ApiClient.getMultipartHeader(), params, inputStreams, (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);

                User user = null;
                Log.d(TAG, "postForward: result=" + result);
                // A 2xx response whose body does not parse as a user becomes ResponseParseError,
                // and the table is left untouched.
                if (result.equals(Result.Success)) {
                    user = JSONParser.parseUser(jsonObject);
                    Log.d(TAG, "postForward: jsonObject=" + jsonObject.toString());
                    if (user == null) {
                        result = Result.ResponseParseError;
                    }
                }
                // The table is changed only when parsing produced a user, so any failed or
                // unparsed response keeps the previous row.
                if (user != null) {

                    UserDao dao = new UserDao(DBHelper.open());
                    // Deleting before inserting leaves at most one row, which matches getUser
                    // reading only the first row.
                    dao.deleteAll();
                    long ret = dao.insert(user);
                    // A negative return is treated as a failed insert. The listener is then not
                    // notified, and the table stays empty.
                    if (ret >= 0) {
                        insertions.clear();
                        deletions.clear();
                        updations.clear();
                        // Only the new user id is reported, as an insertion. The deleted rows are
                        // not added to deletions.
                        insertions.add(user.getUserId());
                        if (dbChangeListener != null)
                            dbChangeListener.onChangeUser(insertions, deletions, updations);
                    }
                    // Forces the next getUser to read the new row. If the insert failed, the table
                    // is empty and getUser then returns null.
                    userCache = null;
                }

                // Runs for every outcome. When the user was replaced, this happens after the table
                // write and the listener call.
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the parts to the key endpoint without any header and passes the raw response JSON to
     * completion. Nothing is stored, and a 401 is reported as ResponRepeat rather than retried.
     */
    public synchronized void postCertification(Map<String, String> inputStreams, CompletionWithJSON completion) {

        try {
            String urlString = "https://api.service.example/v1/user/envelope_api_key";

            Map<String, Object> params = new HashMap<>();
            ApiClient.post(urlString, new HashMap<String,String>(), params, inputStreams, (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);
                Log.d(TAG, "Tester postCertificate: result=" + result);

                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject );
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers fcmToken for the stored user. With no stored user, no request is sent and
     * completion is not called. On a 401, GpsAPI.postCertification runs, and when its completion
     * fires putFCM is called again with the same token and completion. Its onFailed and onRecall
     * do nothing, so completion is then not called.
     */
    public void putFCM(String fcmToken, final Completion completion) {

        try {
            String urlString;
            final User user = this.getUser();
            if (user != null) {

                urlString = "https://api.service.example" + String.format("/v1/users/%d/fcm", user.getUserId());
                Map<String, Object> params = new HashMap<>();
                params.put("fcm_token", fcmToken);
                ApiClient.put(urlString, ApiClient.getMultipartHeader(), params, (apiClientResult, jsonObject) -> {
                    Result result = parseResult(apiClientResult);
                    // The retry is an ordinary new call, so another 401 leads to another
                    // certification and another call.
                    if(result == Result.ResponRepeat){
                        GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
                            @Override
                            public void completion(Object resultCode) {
                                putFCM(fcmToken,completion);
                            }

                            @Override
                            public void onFailed(String errorDetail) {

                            }

                            @Override
                            public void onRecall() {

                            }
                        });
                    } else {
                        completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nickname and icon for the stored user. On success it then mirrors the same values into
     * the local profile table and reports the change. With no stored user, nothing is sent and
     * completion is not called.
     */
    public void putProfile(final String nickname, final String icon, final Completion completion) {

        try {
            final User user = this.getUser();
            if (user != null) {
                String urlString = "https://api.service.example" +
                        String.format("/v1/users/%d/profile", user.getUserId());
                Map<String, Object> params = new HashMap<>();
                params.put("nickname", nickname);
                params.put("icon", icon);

                // Built before the request so that the callback stores exactly the values that
                // were sent, keyed by the stored user's group id and user id.
                final Profile profile = new Profile();
                profile.setGroupId(user.getGroupId());
                profile.setUserId(user.getUserId());
                profile.setNickname(nickname);
                profile.setIcon(icon);

                Log.d(TAG, "putProfile: " +
                        "userId=" + user.getUserId() + ", " +
                        "groupId=" + user.getGroupId() + ", " +
                        "nickname=" + nickname + ", " +
                        "icon=" + icon);
                ApiClient.put(urlString, ApiClient.getMultipartHeader(), params, (apiClientResult, jsonObject) -> {
                    Result result = parseResult(apiClientResult);
                    if(result == Result.ResponRepeat){
                        GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
                            @Override
                            public void completion(Object resultCode) {
                                putProfile(nickname,icon,completion);
                            }

                            @Override
                            public void onFailed(String errorDetail) {

                            }

                            @Override
                            public void onRecall() {

                            }
                        });
                        // Keeps completion from running for the 401. The repeated putProfile
                        // reports the final result instead.
                        return;
                    }

                    // Completion runs before the local table is synced, so a caller that reads
                    // profiles inside it still sees the old row.
                    completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail);
                    if (result.equals(Result.Success)) {

                        insertions.clear();
                        updations.clear();
                        deletions.clear();

                        List<Profile> profiles;
                        boolean isNew = true;

                        ProfilesDao dao = new ProfilesDao(DBHelper.open());
                        // Reloads the group's rows from the database into profilesCache before
                        // comparing.
                        profiles = getProfiles(user.getGroupId());
                        // A row matches on both group id and user id. A match that already equals
                        // the sent profile causes no write, and nothing is added to updations.
                        for (Profile p : profiles) {
                            if (p.getGroupId() == profile.getGroupId()
                                    && p.getUserId() == profile.getUserId()) {

                                isNew = false;
                                if (!p.equals(profile)) {

                                    dao.update(profile);
                                    updations.add(profile.getUserId());
                                }
                                break;
                            }
                        }
                        // Inserts only when the group has no row for this user. A negative insert
                        // result adds no id.
                        if (isNew) {
                            long ret = dao.insert(profile);
                            if (ret >= 0) {
                                insertions.add(profile.getUserId());
                            }
                        }
                        // isNew stays true even when the insert failed, so in that case the
                        // listener is called with all three lists empty.
                        if ( isNew || !updations.isEmpty()) {
                            if (dbChangeListener != null) {
                                dbChangeListener.onChangeProfiles(insertions, deletions, updations);
                            }
                            // profilesCache is the list getProfiles just loaded, so clearing it
                            // drops the in-memory copy. The next getProfiles reloads from the
                            // database.
                            profilesCache.clear();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the rows of groupId and stores the returned list in profilesCache. Callers get that
     * same list object, so changes to one show in the other.
     */
    private List<Profile> getProfiles(int groupId) {
        ProfilesDao dao = new ProfilesDao(DBHelper.open());
        profilesCache = dao.findById(groupId);
        return profilesCache;
    }

    /**
     * Fetches the stored user's group members and inserts or updates each one in the local profile
     * table. It then reports the changed user ids and finally calls completion. Rows missing from
     * the response are kept, and deletions is always reported empty. With no stored user, nothing
     * is sent and completion is not called.
     */
    public void getMembers(final Completion completion) {

        try {
            final User user = this.getUser();
            if (user != null) {
                String urlString = "https://api.service.example" + String.format("/v1/groups/%d/users", user.getGroupId());
                ApiClient.get(urlString, ApiClient.getMultipartHeader(), new HashMap(), (apiClientResult, jsonObject) -> {
                    Result result = parseResult(apiClientResult);
                    if(result == Result.ResponRepeat){
                        GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
                            @Override
                            public void completion(Object resultCode) {
                                getMembers(completion);
                            }

                            @Override
                            public void onFailed(String errorDetail) {

                            }

                            @Override
                            public void onRecall() {

                            }
                        });
                        // Stops this response here; the repeated getMembers started after
                        // certification does the sync and calls completion.
                        return;
                    }
                    List<Profile> profiles = null;
                    if (result.equals(Result.Success)) {
                        Log.d(TAG, "getMembers: jsonObject=" + jsonObject.toString());
                        // Profiles are tagged with the stored user's group id rather than a value
                        // from the response. A null parse becomes ResponseParseError, and no rows
                        // are written.
                        profiles = JSONParser.parseProfiles(user.getGroupId(), jsonObject);
                        if (profiles == null) {
                            result = Result.ResponseParseError;
                        }
                    }
                    // Cleared on every response (a 401 leaves it to the repeated call), including
                    // failures and parse errors. A failed fetch therefore never reuses ids left
                    // over from an earlier change.
                    insertions.clear();
                    updations.clear();
                    deletions.clear();

                    if (profiles != null) {

                        boolean isChanged = false;

                        ProfilesDao dao = new ProfilesDao(DBHelper.open());
                        // This local shadows the field but holds the same list object that
                        // getProfiles just stored in profilesCache. Clearing it below therefore
                        // also empties the field's cache.
                        List<Profile> profilesCache = getProfiles(user.getGroupId());
                        // Example: local rows exist for users 1 and 2, and the response holds 2
                        // with a new nickname and a new user 3. User 2 is updated and user 3
                        // inserted, giving updations [2] and insertions [3], and the listener is
                        // called once.
                        for (Profile profile : profiles) {
                            boolean isNew = true;
                            for (Profile p : profilesCache) {
                                if (p.getGroupId() == profile.getGroupId()
                                        && p.getUserId() == profile.getUserId()) {

                                    isNew = false;
                                    if (!p.equals(profile)) {

                                        dao.update(profile);
                                        updations.add(profile.getUserId());
                                        isChanged = true;
                                    }
                                    break;
                                }
                            }
                            if (isNew) {

                                long ret = dao.insert(profile);
                                if (ret >= 0) {
                                    insertions.add(profile.getUserId());
                                    isChanged = true;
                                }
                            }
                        }
                        // isChanged is set only after a write that happened (an update, or an
                        // insert with a non-negative result), so an unchanged member list produces
                        // no notification.
                        if (isChanged) {
                            if (dbChangeListener != null) {
                                dbChangeListener.onChangeProfiles(insertions, deletions, updations);
                            }
                            profilesCache.clear();
                        }
                    }
                    try {
                        // Runs after the database sync for every result except a 401, so on
                        // success the caller already sees the new rows.
                        completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same group-members request as getMembers but writes nothing locally. Parsing
     * decides only between Success and ResponseParseError, and the raw JSON goes to completion.
     */
    public void getMembersJSON(final CompletionWithJSON completion) {

        try {
            final User user = this.getUser();
            if (user != null) {
                // The group id is read through a second getUser call rather than from the user
                // captured just above.
                String urlString = "https://api.service.example" + String.format("/v1/groups/%d/users",getUser().getGroupId());
                ApiClient.get(urlString, ApiClient.getMultipartHeader(), new HashMap(), (apiClientResult, jsonObject) -> {
                    Result result = parseResult(apiClientResult);
                    if(result == Result.ResponRepeat){
                        GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
                            @Override
                            public void completion(Object resultCode) {
                                getMembersJSON(completion);
                            }

                            @Override
                            public void onFailed(String errorDetail) {

                            }

                            @Override
                            public void onRecall() {

                            }
                        });
                    }
                    List<Profile> profiles = null;
                    if (result.equals(Result.Success)) {
                        Log.d(TAG, "getMembers: jsonObject=" + jsonObject.toString());
                        profiles = JSONParser.parseProfiles(user.getGroupId(), jsonObject);
                        if (profiles == null) {
                            result = Result.ResponseParseError;
                        }
                    }
                    try {
                        completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests an invitation URL for the stored user's group with short set to 1, and passes the
     * licence key in the header. The group id is in the path and the user id in the query string.
     * With no stored user, nothing is sent and completion is not called.
     */
    public void getInvitationUrl(String licenseId, CompletionWithJSON completion){
        final User user = this.getUser();
        if (user != null) {
            String urlString = "https://api.service.example" +
                    String.format("/v1/invitations/url/%d?user_id=%s", user.getGroupId(), user.getUserId());
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Envelope-Api-Key",licenseId);
            Map<String,Object> params = new HashMap<>();
            params.put("short","1");
            ApiClient.getWithForm(urlString, headers, params, (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);
                try {
                    completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Reads the stored user's region and passes the raw JSON to completion. On a 401 it certifies
     * through GpsAPI and calls itself again. With no user, nothing is sent.
     */
    public void getRegion(CompletionWithJSON completion){
        final User user = this.getUser();
        if (user != null) {
            String urlString = "https://api.service.example" + String.format("/v1/users/%d/region", user.getUserId());
            ApiClient.get(urlString, ApiClient.getMultipartHeader(), new HashMap(), (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);
                if(result == Result.ResponRepeat){
                    GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
                        @Override
                        public void completion(Object resultCode) {
                            getRegion(completion);
                        }

                        @Override
                        public void onFailed(String errorDetail) {

                        }

                        @Override
                        public void onRecall() {

                        }
                    });
                    // Stops the 401 response here so that completion is called only by the
                    // repeated request.
                    return;
                }
                try {
                    completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

    }

    /**
     * Sends regionCode for the stored user. It has the same 401 handling as getRegion, and
     * completion gets no JSON. With no stored user, nothing is sent.
     */
    public void putRegion(final String regionCode, final Completion completion){
        final User user = this.getUser();
        if (user != null) {
            String urlString = "https://api.service.example" + String.format("/v1/users/%d/region", user.getUserId());
            Map<String, Object> params = new HashMap<>();
            params.put("region_code", regionCode);
            ApiClient.put(urlString, ApiClient.getMultipartHeader(), params, (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);
                if(result == Result.ResponRepeat){
                    GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
                        @Override
                        public void completion(Object resultCode) {
                            putRegion(regionCode,completion);
                        }

                        @Override
                        public void onFailed(String errorDetail) {

                        }

                        @Override
                        public void onRecall() {

                        }
                    });
                    return;
                }
                try {
                    completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }
    /**
     * Fetches information for the stored user. The user is logged first, so a null user shows in
     * the log before the method returns without a request.
     */
    public void getInformation(CompletionWithJSON completion){
        final User user = this.getUser();
        Log.d(TAG, "getInformation: user="+user);
        if (user != null) {
            String urlString = "https://api.service.example" + String.format("/v1/users/%d/information", user.getUserId());
            ApiClient.get(urlString, ApiClient.getMultipartHeader(), new HashMap(), (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);
                if(result == Result.ResponRepeat){
                    GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
                        @Override
                        public void completion(Object resultCode) {
                            getInformation(completion);
                        }

                        @Override
                        public void onFailed(String errorDetail) {

                        }

                        @Override
                        public void onRecall() {

                        }
                    });
                    return;
                }
                try {
                    completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }
    /**
     * The only request here that passes no header map to ApiClient. It needs no stored user, and
     * the raw JSON goes to completion.
     */
    public void getAppVersion(CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/appli_version";
        ApiClient.get(urlString, new HashMap(), (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Needs no stored user. The licence key goes in the header, and lightID and page are sent as
     * given.
     */
    public void postLightHistory( String licenseId, String lightID, int page, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/hello_light/history";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("light_id",lightID);
        params.put("page",page);
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * date is sent exactly as given; its format is not checked here.
     */
    public void postLightHistoryDay( String licenseId,String lightID, String date, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/hello_light/day_history";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("light_id",lightID);
        params.put("date",date);
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Requires a stored user. getUser() is dereferenced directly with no try, so with no user the
     * exception propagates to the caller before any request is made.
     */
    public void postLightHome( String licenseId, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/hello_light/home";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("user_id", String.valueOf(getUser().getUserId()));
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A GET with form parameters that requires a stored user. String.valueOf on a null String
     * argument yields the text "null", so a missing serial or date is sent as that text.
     */
    public void getADLLightUpHistory( String licenseId, String serial_no, String date_from, String date_to, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/adl_report/lightup_history";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("user_id",String.valueOf(getUser().getUserId()));
        params.put("serial_no",String.valueOf(serial_no));
        params.put("date_from",String.valueOf(date_from));
        params.put("date_to",String.valueOf(date_to));
        ApiClient.getWithForm(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Logs the URL and the user id, serial, age and gender at warn level under its own tag before
     * sending. The same stored user is used for logging and for the parameter, and it must not be
     * null.
     */
    public void postADLLightAISetting( String licenseId, String serial_no, String gender, String age, CompletionWithJSON completion){
        Log.w("EnvelopeConstant", "URL postADLLightAISetting: "+"https://api.service.example/v1/hello_light/light_ai_setting");
        String urlString = "https://api.service.example/v1/hello_light/light_ai_setting";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        User user =  getUser();
        Log.w("EnvelopeConstant", "URL Param: "+user.getUserId()+ " " + serial_no
         + " "+age+" "+gender);
        params.put("user_id",String.valueOf(user.getUserId()));
        params.put("serial_no",String.valueOf(serial_no));
        params.put("age",age);
        params.put("gender",gender);
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Lists the stored user's lights; the user must exist, since getUser() is dereferenced inline.
     */
    public void postLightList( String licenseId, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/hello_light/list";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("user_id",String.valueOf(getUser().getUserId()));
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Every value travels in the query string, and params stays empty. user_id, icon and the two
     * notification times are always formatted in, and a null among them becomes the text "null".
     * Each remaining value is appended only when it is non-empty.
     */
    public void postAddLight( String licenseId, String lightId, String code, String no,
                              String icon, String name, String litOffTimeNotification , String leaveOnNotificationTime , String svcid,
                              String strCd, String gdsId, String gender, String age, CompletionWithJSON completion){
        String path = String.format("/v1/hello_light/add?user_id=%s&icon=%s&lit_off_notification_time=%s&leave_on_notification_time=%s",
                String.valueOf(getUser().getUserId()), icon,litOffTimeNotification ,leaveOnNotificationTime );

        String urlString = "https://api.service.example" + path;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);

        HashMap<String, Object> params = new HashMap<>();
        if (lightId != null && !lightId.isEmpty()) {
            // Only the room name is passed through Uri.encode; the other appended values go into
            // the URL as they are. Example: lightId "7" and name "Living room" add
            // "&light_id=7&room_name=Living%20room".
            urlString = urlString+ "&light_id="+lightId;
        }
        if (name != null && !name.isEmpty()) {
            urlString = urlString+ "&room_name="+ android.net.Uri.encode(name);
        }
        if (code != null && !code.isEmpty()) {
            urlString = urlString+ "&hellolight_code="+code;
        }
        if (no != null && !no.isEmpty()) {
            urlString = urlString+ "&serial_no="+no;
        }
        if (svcid != null && !svcid.isEmpty()) {
            urlString = urlString+ "&svcid="+svcid;
        }
        if (strCd != null && !strCd.isEmpty()) {
            urlString = urlString + "&str_cd=" + strCd;
        }
        if (gdsId != null && !gdsId.isEmpty()) {
            urlString = urlString + "&gds_id=" + gdsId;
        }
        if (gender != null && !gender.isEmpty()) {
            urlString = urlString + "&gender=" + gender;
        }
        if (age != null && !age.isEmpty()) {
            urlString = urlString + "&age=" + age;
        }
        // Logs the complete URL, parameters included, at debug level.
        Log.d(TAG, "postAddLight: url : " + urlString);


        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * isOn is sent as status "1" or "0", and type as given. The stored user must exist.
     */
    public void postConfigNotify( String licenseId, String type, boolean isOn, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/push_notification_config/modify";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("user_id",String.valueOf(getUser().getUserId()));
        params.put("type",type);
        params.put("status",String.valueOf(isOn? 1 : 0));
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Sends only the stored user id with the licence key and returns the raw JSON.
     */
    public void postConfigNotifyList( String licenseId, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/push_notification_config/list";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("user_id",String.valueOf(getUser().getUserId()));
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * page goes out as page_no unchanged. No stored user is needed.
     */
    public void postNewList(String licenseId, String page, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/news/list";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("page_no",page);
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Posts with an empty parameter map; only the licence key header identifies the caller.
     */
    public void postNewTop(String licenseId, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/news/top";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * The stored user is read once and dereferenced without a null check, so it must exist. Code,
     * serial and user id are sent as form values.
     */
    public void postCheckLightIsActivable( String licenseId,String hellolightCode, String serialNo, CompletionWithJSON completion){
        final User user = getUser();
        String urlString = "https://api.service.example/v1/hello_light/isActivable";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("hellolight_code",hellolightCode);
        params.put("serial_no",serialNo);
        params.put("user_id",String.valueOf(user.getUserId()));
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Lists the stored user's rights with the licence key header; the user must exist.
     */
    public void postGooRight( String licenseId, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/goo_rights/list";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("user_id",String.valueOf(getUser().getUserId()));
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Uses the multipart header rather than a licence key. The id is sent as serial_no when type
     * equals "TYPE_LIGHT", as imei for any other type, and not at all when null. With no stored
     * user, nothing is sent and the callback is not called.
     */
    public void deleteShopify(String type ,String applicationId ,String id, CompletionWithJSON json){
        User user = getUser() ;
        if(user != null) {
            String urlString = "https://api.service.example/v1/shopify/right_delete";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("user_id", String.valueOf(user.getUserId()) );
            params.put("application_id", applicationId);
            if(id != null) {
                if( "TYPE_LIGHT".equals(type) ) {
                    params.put("serial_no", id);

                } else
                    params.put("imei", id);
            }

            ApiClient.post(urlString, ApiClient.getMultipartHeader(), params, (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);
                try {
                    json.completion(result, apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }
    /**
     * The int group id is converted to a string before sending, alongside the stored user id.
     */
    public void postInvitationRequestSend( String licenseId,int id, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/invitations/request/send";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("user_id",String.valueOf(getUser().getUserId()));
        params.put("group_id",String.valueOf(id));
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * The request carries only the stored user id and the licence key header.
     */
    public void postInvitationRequestCancel( String licenseId,String id, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/invitations/request/cancel";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("user_id",String.valueOf(getUser().getUserId()));
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * A GET with form parameters. With no stored user, nothing is sent and completion is not
     * called.
     */
    public void getInvitationRequestList( String licenseId, CompletionWithJSON completion){
        final User user = getUser();
        if (user != null) {
            String urlString = "https://api.service.example/v1/invitations/request/list";
            Map<String,Object> params = new HashMap<>();
            params.put("user_id",String.valueOf(user.getUserId()));
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Envelope-Api-Key",licenseId);
            ApiClient.getWithForm(urlString, headers, params, (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);
                try {
                    completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }
    /**
     * String.valueOf leaves these String values as they are but turns null into the text "null".
     * The stored user must exist.
     */
    public void postInvitationRequestApprove( String licenseId, String from_user_id,String status, CompletionWithJSON completion){
        String urlString = "https://api.service.example/v1/invitations/request/approve";
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        Map<String,Object> params = new HashMap<>();
        params.put("user_id",String.valueOf(getUser().getUserId()));
        params.put("from_user_id",String.valueOf(from_user_id));
        params.put("status",String.valueOf(status));
        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    /**
     * Same shape as getInvitationRequestList but against the check endpoint. A missing user means
     * no request and no callback.
     */
    public void getInvitationRequestCheck( String licenseId, CompletionWithJSON completion){
        final User user = getUser();
        if (user != null) {
            String urlString = "https://api.service.example/v1/invitations/request/check";
            Map<String,Object> params = new HashMap<>();
            params.put("user_id",String.valueOf(user.getUserId()));
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Envelope-Api-Key",licenseId);
            ApiClient.getWithForm(urlString, headers, params, (apiClientResult, jsonObject) -> {
                Result result = parseResult(apiClientResult);
                try {
                    completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }


    /**
     * Returns epoch milliseconds for midnight in the default time zone two calendar months before
     * now. MILLISECOND is not reset, so the current milliseconds of the second remain.
     * Calendar.add clamps the day, so the 31st lands on the last day of a shorter target month.
     */
    public long getUnixTime2monthsBefore(){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH,-2);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        return calendar.getTimeInMillis();
    }

    /**
     * Maps an ApiClient status to a Result. Only 200, 201 and 204 count as success, so another 2xx
     * such as 202 becomes ResponseCodeError. 400 and 403 become ParameterError. Any other code
     * without a case, including other negative values, also becomes ResponseCodeError.
     */
    private Result parseResult(ApiClient.Result apiClientResult) {

        Result result;

        switch (apiClientResult.responseCode) {
            case 200:
            case 204:
            case 201:
                result = Result.Success;
                break;
            case 400:
            case 403:
                result = Result.ParameterError;
                break;
            // -1: the request timed out
            case -1:
                result = Result.Timeout;
                break;
            // 401: the caller re-certifies and retries
            case 401:
                result = Result.ResponRepeat;
                break;
            default:
                result = Result.ResponseCodeError;
                break;
        }
        return result;
    }
    /**
     * Requires a stored user; with none, nothing is sent and completion is not called. user_id is
     * put in as the id value itself rather than as a string.
     */
    public void addKouken( String licenseId, String serialNo, String gdsId, Completion completion){
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Envelope-Api-Key",licenseId);
        User user = getUser();

        if (user != null) {
            Map<String,Object> params = new HashMap<>();
            params.put("user_id",user.getUserId());
            params.put("serial_no",serialNo);
            params.put("gds_id",gdsId);

        String urlString = "https://api.service.example/v1/hello_light/add_kouken";

        ApiClient.post(urlString, headers, params, (apiClientResult, jsonObject) -> {
            Result result = parseResult(apiClientResult);
            try {
                completion.completion(result , apiClientResult.responseCode, apiClientResult.errorDetail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        }
    }
    /**
     * Receives the shared id lists after a database write; see insertions for their lifetime.
     */
    public interface DBChangeListener {

        /**
         * Called by putProfile and getMembers with the user ids of the profile rows they inserted
         * or updated.
         */
        void onChangeProfiles(List<Integer> insertions, List<Integer> deletions,
                List<Integer> updations);

        /**
         * Called by postForward after it replaces the stored user, with the new user id in
         * insertions.
         */
        void onChangeUser(List<Integer> insertions, List<Integer> deletions,
                            List<Integer> updations);
    }

    /**
     * Outcome produced by parseResult, plus ResponseParseError, which the callbacks set when a
     * successful body does not parse.
     */
    public enum Result {

        Success, ParameterError, Timeout, ResponseCodeError, ResponseParseError,ResponRepeat
    }

    /**
     * For requests whose response body the caller does not need.
     */
    public interface Completion {

        void completion(Result result, Integer responseCode ,String errorDetail );
    }

    /**
     * Like Completion but also hands over the response JSON, which can be null or partial when
     * result is not Success.
     */
    public interface CompletionWithJSON {

        public void completion(EnvelopeAPI.Result result ,Integer responseCode ,
                               String errorDetail, JSONObject jsonObject);
    }

    /**
     * Fetches the profile of any userId, without needing a stored user, and passes the raw JSON to
     * completion. On a 401 it certifies through GpsAPI and calls itself with the same arguments
     * instead of calling completion.
     */
    public void getGroupId(final int userId, final CompletionWithJSON completion) {

        try {
            String urlString = "https://api.service.example" +
                    String.format("/v1/users/%d/profile", userId);
            ApiClient.get(urlString, ApiClient.getMultipartHeader(), new HashMap(), (apiClientResult, jsonObject) -> {
                // Logs the ApiClient result object and the body before it is interpreted.
                Log.d(TAG, "getGroupId: " + apiClientResult + "-" + jsonObject);
                Result result = parseResult(apiClientResult);
                if(result == Result.ResponRepeat){
                    GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
                        @Override
                        public void completion(Object resultCode) {
                            getGroupId(userId,completion);
                        }

                        @Override
                        public void onFailed(String errorDetail) {

                        }

                        @Override
                        public void onRecall() {

                        }
                    });
                } else
                completion.completion(result ,apiClientResult.responseCode, apiClientResult.errorDetail, jsonObject);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
