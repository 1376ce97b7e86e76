/*
 * Wraps the GPS tracker backend's REST endpoints for device, location, SOS message, geofence,
 * shelter-list and logout calls. Each request method builds a parameter map, adding user_id when
 * EnvelopeAPI has a user, and sends it through ApiClient with the header from getRegularHeader.
 * Its callback maps the HTTP code with parseResult, then decodes the JSON with parseGooResponse,
 * parseFujiResponse, getListFromJson or checkGooResponse, and reports through CompletionWithJSON.
 * On a 401 those helpers call postCertification, which trades the login ticket's cookies for a new
 * token stored under TOKEN_CERTIFICATION. OnRefreshToken.onSuccess then repeats the original
 * request, and getRegularHeader picks up the new token. If the ticket is missing or cannot be
 * refreshed, logout shows the expired-session dialog.
 */
package jp.ne.gallenor.got.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralsanor.gooid.sdk.GooidAuthResult;
import jp.co.ralsanor.gooid.sdk.GooidException;
import jp.co.ralsanor.gooid.sdk.GooidManager;
import jp.co.ralsanor.gooid.sdk.GooidManagerCallback;
import jp.co.ralsanor.gooid.sdk.GooidTicket;
import jp.ne.gallenor.got.App;
import jp.ne.gallenor.got.MainActivity;
import jp.ne.gallenor.got.api.db.entity.SosMessage;
import jp.ne.gallenor.got.api.db.entity.User;
import jp.ne.gallenor.got.api.error.FujisoftErrorCode;
import jp.ne.gallenor.got.api.response.BaseApiResponse;
import jp.ne.gallenor.got.api.response.BousaiListData;
import jp.ne.gallenor.got.model.ActivableResult;
import jp.ne.gallenor.got.model.DeviceConfig;
import jp.ne.gallenor.got.model.DeviceConfigInterValDataResponseModel;
import jp.ne.gallenor.got.model.GooHistoricalTrack;
import jp.ne.gallenor.got.model.GooLatestMessage;
import jp.ne.gallenor.got.model.GooLocation;
import jp.ne.gallenor.got.model.GooNotificationResponse;
import jp.ne.gallenor.got.model.ListGeofenceResponse;
import jp.ne.gallenor.got.util.ExtensionKt;
import jp.ne.gallenor.got.util.SPOT_CATEGORY;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsAPI {

    /**
     * Every request URL is this base followed by one of the path constants below; ISACTIVABLE,
     * DEVICE_CONFIG_INTERVAL_SET and LOGOUT are public, so code outside this class can see them as
     * well.
     */
    public static final String GOO_BASE_URL = "https://gps-api.example";

    public static final String ISACTIVABLE = "/v1/gps/isActivable";
    private static final String LOCATION_LATEST = "/v1/gps/location/latest";
    private static final String LOCATION_HISTORICAL_TRACK = "/v1/gps/location/historical_track";

    //message
    private static final String MESSAGE_SOS_LATEST = "/v1/gps/sos/latest";
    /**
     * Queried by getSosMessageByDate with an imei and a date string.
     */
    private static final String MESSAGE_SOS_HISTORY_LIST = "/v1/gps/message/sos/search";

    /**
     * Posted to by stopSos.
     */
    private static final String STOP_SOS = "/v1/gps/device/config/stopsos";

    //device
    private static final String DEVICE_LIST = "/v1/gps/userdevice/device_list";
    private static final String USERDEVICE_UNBIND = "/v1/gps/userdevice/unbind";
    private static final String DEVICE_CONFIG = "/v1/gps/device/config";

    public static final String DEVICE_CONFIG_INTERVAL_SET = "/v1/gps/device/config/interval/set";

    //geofence
    private static final String ALL_MESSAGE_LIST = "/v1/geofence/message";
    private static final String GEOFENCE_LIST = "/v1/geofence/list";
    private static final String GEOFENCE_ADD = "/v1/geofence/add";
    private static final String GEOFENCE_UPDATE = "/v1/geofence/update";
    private static final String GEOFENCE_DELETE = "/v1/geofence/delete";

    private static final String BOUSAI_CENTER_LIST = "/v1/bousai_center/list";

    public static final String LOGOUT = "/v1/users/logout";

    /**
     * Log tag for the debug lines in this class; it is the fully qualified class name.
     */
    public static final String TAG = GpsAPI.class.getName();
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static GpsAPI instance = null;
    private String accessToken;

    public GpsAPI() {
    }

    public static GpsAPI getInstance() {
        if (instance == null) {
            instance = new GpsAPI();
        }
        return instance;
    }

    /**
     * Outcome categories produced by parseResult from an HTTP status code; callers mostly test
     * only for Success and TokenTimeoutError.
     */
    public enum Result {
        Success,
        ParameterError,
        Timeout,
        ResponseCodeError,
        ResponseParseError,
        TokenTimeoutError
    }

    /**
     * Each constant carries the text handed to CompletionWithJSON.onFailed. DISMISS_DIALOG_ERROR
     * carries a plain marker word rather than user-facing text; getListFromJson and some refresh
     * failures send it instead of INTERNET_ERROR.
     */
    public enum ErrorCode {
        INTERNET_ERROR("インターネットに接続できませんでした。時間をあけて再度お試しください。"),
        DATA_ERROR("データ処理が失敗しました。時間をあけて再度お試しください。"),
        OTHER_ERROR("エラーが発生しました。時間をあけて再度お試しください。"),
        DISMISS_DIALOG_ERROR("dismiss");

        public String message;

        ErrorCode(String message) {
            this.message = message;
        }
    }

    /**
     * Decodes the whole response body into T, which must extend BaseApiResponse so its server code
     * can be checked. Possible outcomes: T returned; null with onFailed already called; or null
     * with a token refresh started, in which case onRefreshToken decides what happens next.
     */
    public <T extends BaseApiResponse> T parseGooResponse(Class<T> classType, JSONObject jsonObject,
                                                          CompletionWithJSON completionWithJSON, ApiClient.Result result
            , OnRefreshToken onRefreshToken) {
        Result r = parseResult(result);
        if (r != Result.Success) {
            // A 401 starts a token refresh. completionWithJSON is not told anything here, because
            // OnRefreshToken.onSuccess will usually repeat the whole request and deliver the
            // result then.
            if (r == Result.TokenTimeoutError) {
                postCertification(new CompletionWithJSON() {
                    @Override
                    public void onFailed(String message) {
                        onRefreshToken.onFail();
                    }

                    @Override
                    public void completion(Object object) {
                        onRefreshToken.onSuccess();
                    }

                    @Override
                    public void onRecall() {
                    }
                });
            } else {
                // Every other non-success code, including 400, 403, 500 and a -1 timeout, is
                // reported as INTERNET_ERROR.
                onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
            }
            return null;
        }

        // A success status with no parsed body counts as a data error.
        if (jsonObject == null) {
            onFailed(completionWithJSON, ErrorCode.DATA_ERROR.message);
            return null;
        }

        try {
            Gson gson = new Gson();
            T obj = gson.fromJson(jsonObject.toString(), classType);

            // If Gson yields null, the code check is skipped, and null goes back without the
            // callback being told.
            if (obj != null) {
                if (!checkApiSuccess(obj, completionWithJSON))
                    return null;
            }
            return obj;
        } catch (JsonSyntaxException e) {
            onFailed(completionWithJSON, ErrorCode.DATA_ERROR.message);
            return null;
        }
    }

    /**
     * For responses that wrap the payload in BaseApiResponse.data. The envelope is decoded first
     * and its code checked, then data is serialized back to JSON and decoded as clazz. For
     * example, a body with a success code and a data object holding a location ends as a
     * GooLocation. Passing BaseApiResponse.class returns the envelope itself, which the POST-style
     * calls use when they only need success or failure.
     */
    public <T> T parseFujiResponse(Class<T> clazz, JSONObject jsonObject, CompletionWithJSON completionWithJSON,
                                   ApiClient.Result result, OnRefreshToken onRefreshToken) {
        Result r = parseResult(result);
        if (r != Result.Success) {
            if (r == Result.TokenTimeoutError) {
                postCertification(new CompletionWithJSON() {
                    @Override
                    public void onFailed(String message) {
                        onRefreshToken.onFail();
                    }

                    @Override
                    public void completion(Object object) {
                        onRefreshToken.onSuccess();
                    }

                    @Override
                    public void onRecall() {
                    }
                });
            } else {
                onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
            }
            return null;
        }

        if (jsonObject == null) {
            onFailed(completionWithJSON, ErrorCode.DATA_ERROR.message);
            return null;
        }

        try {
            Gson gson = new Gson();
            BaseApiResponse baseApiResponse = gson.fromJson(jsonObject.toString(), BaseApiResponse.class);

            if (baseApiResponse != null) {
                // checkApiSuccess has already called onFailed when the server code is not the
                // success code.
                if (!checkApiSuccess(baseApiResponse, completionWithJSON)) return null;

                // The unchecked cast is valid only in this branch, because clazz is
                // BaseApiResponse here.
                if (clazz.equals(BaseApiResponse.class)) {
                    return (T) baseApiResponse;
                } else {
                    // The round trip through JSON turns whatever generic structure Gson built for
                    // data into the requested class. A missing or null data field becomes null
                    // here, so the caller gets null with no callback.
                    return gson.fromJson(gson.toJson(baseApiResponse.data), clazz);
                }
            } else {
                // Gson returned no envelope at all.
                onFailed(completionWithJSON, ErrorCode.DATA_ERROR.message);
            }
            return null;
        } catch (JsonSyntaxException e) {
            onFailed(completionWithJSON, ErrorCode.DATA_ERROR.message);
            return null;
        }
    }

    /**
     * Like parseFujiResponse, but data must be a JSON array, and the result is a List of clazz.
     * Non-401 HTTP failures send the DISMISS_DIALOG_ERROR marker rather than INTERNET_ERROR.
     */
    public <T> List<T> getListFromJson(Class<T> clazz, JSONObject jsonObject, CompletionWithJSON completionWithJSON,
                                       ApiClient.Result result, OnRefreshToken onRefreshToken) {
        Result r = parseResult(result);
        if (r != Result.Success) {
            if (r == Result.TokenTimeoutError) {
                Log.d(TAG, "Moriya getListFromJson TokenTimeoutError");

                postCertification(new CompletionWithJSON() {
                    @Override
                    public void onFailed(String message) {
                        onRefreshToken.onFail();
                    }

                    @Override
                    public void completion(Object object) {
                        onRefreshToken.onSuccess();
                    }

                    @Override
                    public void onRecall() {
                    }
                });
            } else {
                onFailed(completionWithJSON, ErrorCode.DISMISS_DIALOG_ERROR.message);
            }
            return null;
        }

        if (jsonObject == null) {
            onFailed(completionWithJSON, ErrorCode.DATA_ERROR.message);
            return null;
        }

        try {
            Gson gson = new Gson();
            BaseApiResponse baseApiResponse = gson.fromJson(jsonObject.toString(), BaseApiResponse.class);
            // checkApiSuccess also covers a null envelope by reporting DATA_ERROR, so no separate
            // null test is needed here.
            if (checkApiSuccess(baseApiResponse, completionWithJSON)) {
                // Because of erasure, List<T> cannot be written at compile time.
                // TypeToken.getParameterized builds List<clazz> at run time; without it Gson would
                // fill the list with generic maps instead of clazz objects.
                Type listType = TypeToken.getParameterized(List.class, clazz).getType();
                String json = gson.toJson(baseApiResponse.data);
                return gson.fromJson(json, listType);
            }
        } catch (JsonSyntaxException e) {
            onFailed(completionWithJSON, ErrorCode.DATA_ERROR.message);
        }
        return null;
    }

    /**
     * Status-only check for calls whose body is not read: success is judged from the HTTP code
     * alone, and completion receives null. The server's code field is never examined here.
     */
    private void checkGooResponse(JSONObject jsonObject,
                                  CompletionWithJSON completionWithJSON,
                                  ApiClient.Result result, OnRefreshToken onRefreshToken) {
        Result r = parseResult(result);
        if (r == Result.Success) {
            completionWithJSON.completion(null);
        } else if (r == Result.TokenTimeoutError) {
            // On a 401 the caller's OnRefreshToken either repeats the request or reports failure;
            // completionWithJSON is not touched on this path.
            postCertification(new CompletionWithJSON() {
                @Override
                public void onFailed(String message) {
                    onRefreshToken.onFail();
                }

                @Override
                public void completion(Object object) {
                    onRefreshToken.onSuccess();
                }

                @Override
                public void onRecall() {

                }
            });
        } else {
            // Every other failing status, including timeouts, is reported as DATA_ERROR.
            completionWithJSON.onFailed(ErrorCode.DATA_ERROR.message);
        }
    }

    /**
     * Null-tolerant way to report a failure; the parse helpers use it because a caller may pass no
     * callback.
     */
    final void onFailed(final CompletionWithJSON completionWithJSON, final String message) {
        if (completionWithJSON != null) {
            completionWithJSON.onFailed(message);
        }
    }

    /**
     * A response counts as successful only when its code equals the success constant of the server
     * error-code enum. Otherwise the failure text comes from getErrorMessageFromBaseResponse, and
     * false tells the caller to stop.
     */
    private boolean checkApiSuccess(BaseApiResponse baseApiResponse, CompletionWithJSON completionWithJSON) {
        if (baseApiResponse != null) {
            if (baseApiResponse.code == FujisoftErrorCode.Success.code) {
                return true;
            } else {
                completionWithJSON.onFailed(getErrorMessageFromBaseResponse(baseApiResponse));
                return false;
            }
        } else {
            completionWithJSON.onFailed(ErrorCode.DATA_ERROR.message);
            return false;
        }
    }

    /**
     * Asks for shelter centres near a point, sent as "lat,lng". For example, lat 35.5 and lng
     * 139.5 become "35.5,139.5". With no logged-in user, neither user_id nor location is added, so
     * the request goes out with empty parameters.
     */
    public void getBousaiCenterList(Context context, double lat, double lng, final CompletionWithJSON<BousaiListData>
            completionWithJSON) {
        User user = EnvelopeAPI.getInstance().getUser();
        Map<String, Object> params = new HashMap<>();
        if (user != null) {
            params.put("user_id", user.getUserId());
            params.put("location", lat + "," + lng);
        }
        // getWithObjectParams takes the URL, headers and params, and calls back with the ApiClient
        // result and the parsed JSON body.
        ApiClient.getWithObjectParams(GOO_BASE_URL + BOUSAI_CENTER_LIST, getRegularHeader(), params,
                (result, jsonObject) -> {
                    Log.d("Moriya", "getBousai: " + new Gson().toJson(jsonObject));
                    // Built inside the callback so that a refresh which succeeds can repeat this
                    // exact call with the same arguments; a refresh that fails is reported as
                    // INTERNET_ERROR.
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            getBousaiCenterList(context, lat, lng, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };
                    BousaiListData bousaiListData = parseGooResponse(BousaiListData.class,
                            jsonObject, completionWithJSON, result, onRefreshToken);
                    // A null result means parseGooResponse already reported a failure or started a
                    // token refresh.
                    if (bousaiListData != null && completionWithJSON != null) {
                        completionWithJSON.completion(bousaiListData);
                    }
                });
    }

    /**
     * Loads the devices linked to the current user as a list of GooLocation taken from the
     * response's data array.
     */
    public void getDeviceList(final CompletionWithJSON<List<GooLocation>> completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        User user = EnvelopeAPI.getInstance().getUser();
        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.getWithObjectParams(GOO_BASE_URL + DEVICE_LIST, getRegularHeader(), params,
                (result, jsonObject) -> {
                    Log.d("Moriya", "getDeviceList: " + new Gson().toJson(jsonObject));
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            getDeviceList(completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            // Here a failed refresh is reported with the DISMISS_DIALOG_ERROR
                            // marker instead of an error text.
                            onFailed(completionWithJSON, ErrorCode.DISMISS_DIALOG_ERROR.message);
                        }
                    };
                    List<GooLocation> gooLocations = getListFromJson(GooLocation.class,
                            jsonObject, completionWithJSON, result, onRefreshToken);
                    // A null list means getListFromJson has already reported or started a refresh,
                    // so nothing more is sent.
                    if (gooLocations != null) {
                        completionWithJSON.completion(gooLocations);
                    }
                });
    }

    /**
     * Fetches the newest position of one device; the payload sits in the data field, so it goes
     * through parseFujiResponse.
     */
    public void getLatestLocation(final String imei, final CompletionWithJSON<GooLocation>
            completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        User user = EnvelopeAPI.getInstance().getUser();
        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.getWithObjectParams(GOO_BASE_URL + LOCATION_LATEST, getRegularHeader(), params,
                (result, jsonObject) -> {
                    Log.d("Moriya", "getLatestLocation: " + new Gson().toJson(jsonObject));
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            getLatestLocation(imei, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };
                    GooLocation location = parseFujiResponse(GooLocation.class, jsonObject,
                            completionWithJSON, result,
                            onRefreshToken);
                    if (location != null) {
                        completionWithJSON.completion(location);
                    }
                });
    }

    /**
     * Fetches one page of track points between startTime and endTime. Both strings are passed on
     * unchanged. The page size is fixed at 500, so a caller wanting more points must ask again
     * with another pageNum.
     */
    public void getHistoricalTrack(final String imei, final int pageNum,
                                   final String startTime, final String endTime,
                                   final CompletionWithJSON<GooHistoricalTrack> completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        params.put("pageSize", 500);
        params.put("pageNum", pageNum);
        User user = EnvelopeAPI.getInstance().getUser();
        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.getWithObjectParams(GOO_BASE_URL + LOCATION_HISTORICAL_TRACK, getRegularHeader(), params,
                (result, jsonObject) -> {
                    Log.d(TAG, "Moriya getHistoricalTrack: " + new Gson().toJson(jsonObject));
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            getHistoricalTrack(imei, pageNum, startTime, endTime, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };
                    GooHistoricalTrack historicalTrack = parseFujiResponse(GooHistoricalTrack.class,
                            jsonObject, completionWithJSON, result, onRefreshToken);
                    if (historicalTrack != null) {
                        completionWithJSON.completion(historicalTrack);
                    }
                });
    }


    /**
     * Fetches one page of notification messages for a device. Note that page, like user_id, is
     * sent only when a user is logged in.
     */
    public void getAllMessageList(final String imei, final int page, final Context context, final CompletionWithJSON<GooNotificationResponse> completionWithJSON) {
        User user = EnvelopeAPI.getInstance().getUser();
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        if (user != null) {
            params.put("user_id", user.getUserId());
            params.put("page", page);
        }
        ApiClient.getWithObjectParams(GOO_BASE_URL + ALL_MESSAGE_LIST, getRegularHeader(), params,
                (result, jsonObject) -> {
                    Log.d(TAG, "Moriya getAllMessageList: page " + page +
                            " result: " + new Gson().toJson(jsonObject));
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            getAllMessageList(imei, page, context, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };
                    // The message list response is itself a BaseApiResponse subclass, so the whole
                    // body is decoded rather than only its data field.
                    GooNotificationResponse messageListData = parseGooResponse(GooNotificationResponse.class,
                            jsonObject, completionWithJSON, result, onRefreshToken);
                    if (messageListData != null) {
                        if (completionWithJSON != null) {
                            completionWithJSON.completion(messageListData);
                        }
                    }
                });
    }

    /**
     * Sets a device's reporting interval by POST; a success passes null to completion, not a
     * model.
     */
    public void setDeviceConfigInterval(final String imei, final Integer interval, final CompletionWithJSON<DeviceConfigInterValDataResponseModel>
            completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        params.put("interval", interval);
        User user = EnvelopeAPI.getInstance().getUser();

        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        // This ApiClient.post form takes the headers first and the URL second.
        ApiClient.post(getRegularHeader(), GOO_BASE_URL + DEVICE_CONFIG_INTERVAL_SET, params,
                (result, jsonObject) -> {
                    Log.d(TAG, "Moriya setDeviceConfigInterval jsonObjec" + new Gson()
                            .toJson(jsonObject));
                    Result r = parseResult(result);
                    // Any failing status other than a timeout that carries server detail text
                    // reaches the caller as that text, and the method stops. That includes a 401,
                    // so a 401 with detail text does not start a token refresh.
                    if (r != Result.Success && r != Result.Timeout) {
                        if (!TextUtils.isEmpty(result.errorDetail)) {
                            completionWithJSON.onFailed(result.errorDetail);
                            return;
                        }
                    }
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            setDeviceConfigInterval(imei, interval, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };
                    // BaseApiResponse.class makes parseFujiResponse return the envelope; only its
                    // being non-null matters here.
                    BaseApiResponse res = parseFujiResponse(BaseApiResponse.class, jsonObject, completionWithJSON, result,
                            onRefreshToken);
                    if (res != null) {
                        completionWithJSON.completion(null);
                    }
                });
    }

    /**
     * Reads a device's configuration from the data field of the response.
     */
    public void getDeviceConfig(final String imei, final CompletionWithJSON<DeviceConfig> completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        User user = EnvelopeAPI.getInstance().getUser();
        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.getWithObjectParams(GOO_BASE_URL + DEVICE_CONFIG, getRegularHeader(), params,
                (result, jsonObject) -> {
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            getDeviceConfig(imei, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };
                    DeviceConfig config = parseFujiResponse(DeviceConfig.class, jsonObject, completionWithJSON, result,
                            onRefreshToken);
                    if (config != null) {
                        completionWithJSON.completion(config);
                    }
                });
    }

    /**
     * Lists the geofences of one device. Both imei and user_id are sent only when a user is logged
     * in, so with no user the request carries no parameters.
     */
    public void getGeofenceList(final String imei, final Context context, final CompletionWithJSON<ListGeofenceResponse> completionWithJSON) {
        User user = EnvelopeAPI.getInstance().getUser();
        Map<String, Object> params = new HashMap<>();
        if (user != null) {
            params.put("user_id", user.getUserId());
            params.put("imei", imei);
        }
        ApiClient.getWithObjectParams(GOO_BASE_URL + GEOFENCE_LIST, getRegularHeader(), params,
                (result, jsonObject) -> {
                    Log.d(TAG, "Moriya getGeofenceList jsonObject: " + new Gson().toJson(jsonObject));
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            getGeofenceList(imei, context, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };
                    ListGeofenceResponse listGeofenceResponse = parseGooResponse(ListGeofenceResponse.class,
                            jsonObject, completionWithJSON, result, onRefreshToken);
                    if (listGeofenceResponse != null) {
                        if (completionWithJSON != null) {
                            completionWithJSON.completion(listGeofenceResponse);
                        }
                    }
                });
    }

    /**
     * Creates a geofence around a point. path is written longitude first: lat 35.0 and lng 139.0
     * give "139.0,35.0", the reverse of the shelter query. lat and lng are boxed Doubles, so a
     * null one is written as the text null. Any non-empty spotName is sent, whatever the category.
     */
    public void addGeofence(final String imei, final String spotName, final int categoryId,
                            final int radius,
                            final Double lat, final Double lng, final CompletionWithJSON<Object> completionWithJSON) {
        User user = EnvelopeAPI.getInstance().getUser();
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        params.put("radius", radius);
        params.put("categoryId", categoryId);
        params.put("path", lng + "," + lat);

        if (!TextUtils.isEmpty(spotName)) {
            params.put("name", spotName);
        }

        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.post(getRegularHeader(), GOO_BASE_URL + GEOFENCE_ADD, params,
                (result, jsonObject) -> {
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            addGeofence(imei, spotName, categoryId, radius, lat, lng, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            // A failed refresh is reported as DATA_ERROR for geofence writes, not
                            // INTERNET_ERROR.
                            completionWithJSON.onFailed(ErrorCode.DATA_ERROR.message);
                        }
                    };

                    // Success is judged from the HTTP status alone, and completion receives null.
                    checkGooResponse(jsonObject, completionWithJSON, result, onRefreshToken);
                });
    }

    /**
     * Same request shape as addGeofence plus the geofence id. Unlike addGeofence, a name supplied
     * with any category outside the two listed is dropped.
     */
    public void updateGeofence(final long geofenceId, final String imei, final String spotName, final int categoryId,
                               final int radius, final Double lat, final Double lng, final CompletionWithJSON<Object> completionWithJSON) {
        User user = EnvelopeAPI.getInstance().getUser();
        Map<String, Object> params = new HashMap<>();

        params.put("id", geofenceId);
        params.put("imei", imei);
        params.put("radius", radius);
        params.put("categoryId", categoryId);
        params.put("path", lng + "," + lat);

        // only the "other" categories carry a user-defined name
        if (!TextUtils.isEmpty(spotName)) {
            if ((categoryId == SPOT_CATEGORY.OTHER_NORMAL.getId()) || (categoryId == SPOT_CATEGORY.OTHER_DANGER.getId())) {
                params.put("name", spotName);
            }
        }

        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.post(getRegularHeader(), GOO_BASE_URL + GEOFENCE_UPDATE, params,
                (result, jsonObject) -> {
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            updateGeofence(geofenceId, imei, spotName, categoryId, radius, lat, lng, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            completionWithJSON.onFailed(ErrorCode.DATA_ERROR.message);
                        }
                    };

                    checkGooResponse(jsonObject, completionWithJSON, result, onRefreshToken);
                });
    }

    /**
     * Deletes a geofence with an HTTP DELETE. There is no token refresh here: every non-success
     * status, a 401 included, is reported as INTERNET_ERROR, and the response body is ignored.
     */
    public void deleteGeofence(final String imei, final long geofenceId,
                               final CompletionWithJSON<Object> completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        User user = EnvelopeAPI.getInstance().getUser();

        params.put("id", geofenceId);
        params.put("imei", imei);
        if (user != null) {
            params.put("user_id", user.getUserId());
        }

        ApiClient.delete(getRegularHeader(), GOO_BASE_URL + GEOFENCE_DELETE, params,
                (result, jsonObject) -> {
                    Result r = parseResult(result);
                    if (r != Result.Success) {
                        completionWithJSON.onFailed(ErrorCode.INTERNET_ERROR.message);
                    } else {
                        completionWithJSON.completion(null);
                    }
                });
    }

    /**
     * Unlinks a device from the user and passes the decoded envelope to completion on success.
     */
    public void unbindUserDevice(final String imei, final CompletionWithJSON<BaseApiResponse>
            completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        User user = EnvelopeAPI.getInstance().getUser();
        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.post(getRegularHeader(), GOO_BASE_URL + USERDEVICE_UNBIND, params,
                (result, jsonObject) -> {
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            unbindUserDevice(imei, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };
                    BaseApiResponse apiResponse = parseFujiResponse(BaseApiResponse.class, jsonObject,
                            completionWithJSON, result, onRefreshToken);
                    if (apiResponse != null) {
                        completionWithJSON.completion(apiResponse);
                    }
                });
    }

    /**
     * Asks the server to end an active SOS on the device; on success the decoded envelope is
     * passed on.
     */
    public void stopSos(final String imei, final CompletionWithJSON<BaseApiResponse>
            completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        params.put("sequenceId", "");
        User user = EnvelopeAPI.getInstance().getUser();
        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.post(getRegularHeader(), GOO_BASE_URL + STOP_SOS, params, (result, jsonObject) -> {
            // Logs the ApiClient result object, not the response body.
            Log.d(TAG, "Moriya stopSos: imei " + imei + " result: " + new Gson().toJson(result));

            OnRefreshToken onRefreshToken = new OnRefreshToken() {
                @Override
                public void onSuccess() {
                    stopSos(imei, completionWithJSON);
                }

                @Override
                public void onFail() {
                    onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                }
            };

            BaseApiResponse apiResponse = parseFujiResponse(BaseApiResponse.class, jsonObject,
                    completionWithJSON, result, onRefreshToken);
            if (apiResponse != null) {
                completionWithJSON.completion(apiResponse);
            }
        });
    }

    /**
     * Loads the SOS messages of one day for a device as a list. The date string is sent as given,
     * and a failed refresh sends the DISMISS_DIALOG_ERROR marker.
     */
    public void getSosMessageByDate(final String imei, final String date,
                                    final CompletionWithJSON<List<SosMessage>> completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        params.put("date", date);
        User user = EnvelopeAPI.getInstance().getUser();
        if (user != null) {
            params.put("user_id", user.getUserId());
        }

        ApiClient.getWithObjectParams(GOO_BASE_URL + MESSAGE_SOS_HISTORY_LIST, getRegularHeader(), params,
                (result, jsonObject) -> {
                    Log.d(TAG, "Moriya getSosMessageByDate: " + new Gson().toJson(jsonObject));
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            getSosMessageByDate(imei, date, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.DISMISS_DIALOG_ERROR.message);
                        }
                    };

                    List<SosMessage> listSosMessage = getListFromJson(SosMessage.class, jsonObject,
                            completionWithJSON, result, onRefreshToken);
                    if (listSosMessage != null) {
                        completionWithJSON.completion(listSosMessage);
                    }
                });
    }

    /**
     * Fetches the newest SOS message for a device from the data field of the response.
     */
    public void getLatestMessage(final String imei, final CompletionWithJSON<GooLatestMessage>
            completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        User user = EnvelopeAPI.getInstance().getUser();
        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.getWithObjectParams(GOO_BASE_URL + MESSAGE_SOS_LATEST, getRegularHeader(), params,
                (result, jsonObject) -> {
                    Log.d(TAG, "Moriya getLatestMessage response: " + new Gson().toJson(jsonObject));
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            getLatestMessage(imei, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };
                    GooLatestMessage lastMessage = parseFujiResponse(GooLatestMessage.class,
                            jsonObject, completionWithJSON, result, onRefreshToken);
                    if (lastMessage != null) {
                        completionWithJSON.completion(lastMessage);
                    }
                });
    }

    /**
     * Checks whether a device can be activated. The answer is decoded from the whole body as an
     * ActivableResult.
     */
    public void isActivable(final String imei, final CompletionWithJSON<ActivableResult>
            completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("imei", imei);
        User user = EnvelopeAPI.getInstance().getUser();
        if (user != null) {
            params.put("user_id", user.getUserId());
        }
        ApiClient.getWithObjectParams(GOO_BASE_URL + ISACTIVABLE, getRegularHeader(), params,
                (result, jsonObject) -> {
                    Log.d(TAG, "Moriya isActivable response: " + new Gson().toJson(jsonObject));
                    // Only 400 and 409 with server detail text return that text. The same codes
                    // without detail fall through to parseGooResponse, which reports
                    // INTERNET_ERROR, since 400 maps to ParameterError and 409 to
                    // ResponseCodeError.
                    if (result.responseCode == 400 || result.responseCode == 409) {
                        if (!TextUtils.isEmpty(result.errorDetail)) {
                            completionWithJSON.onFailed(result.errorDetail);
                            return;
                        }
                    }
                    OnRefreshToken onRefreshToken = new OnRefreshToken() {
                        @Override
                        public void onSuccess() {
                            isActivable(imei, completionWithJSON);
                        }

                        @Override
                        public void onFail() {
                            onFailed(completionWithJSON, ErrorCode.INTERNET_ERROR.message);
                        }
                    };

                    ActivableResult activable = parseGooResponse(ActivableResult.class, jsonObject,
                            completionWithJSON, result, onRefreshToken);
                    if (activable != null && completionWithJSON != null) {
                        completionWithJSON.completion(activable);
                    }
                });
    }

    /**
     * Logs out the push token on the server. This call uses multipart headers instead of
     * getRegularHeader and sends no user_id. Only a success calls completion; other statuses, and
     * a refresh that fails, report nothing to the caller.
     */
    public void apiLogout(final String fcmToken, final CompletionWithJSON completionWithJSON) {
        Map<String, Object> params = new HashMap<>();
        params.put("fcm_token", fcmToken);
        // This ApiClient.post form takes the URL first and then the headers.
        ApiClient.post(GOO_BASE_URL + LOGOUT, ApiClient.getMultipartHeader(), params,
                (apiClientResult, jsonObject) -> {
                    Result r = parseResult(apiClientResult);
                    if (r == Result.Success) {
                        completionWithJSON.completion(null);
                    }
                    // After a 401 the token is renewed, and the logout is sent again with the same
                    // push token.
                    if (r == Result.TokenTimeoutError) {
                        postCertification(new CompletionWithJSON() {
                            @Override
                            public void onFailed(String message) {

                            }

                            @Override
                            public void completion(Object object) {
                                apiLogout(fcmToken, completionWithJSON);
                            }

                            @Override
                            public void onRecall() {

                            }
                        });
                    }
                    Log.d(TAG, "Moriya apiLogout result" + apiClientResult.responseCode);
                });
    }


    /**
     * Turns an ApiClient status code into a Result. 200, 201 and 204 are Success; 400 and 403 are
     * ParameterError; 401 is TokenTimeoutError, the only code that leads to a refresh; -1 is
     * Timeout; anything else, such as 404 or 500, is ResponseCodeError.
     */
    private Result parseResult(ApiClient.Result result) {
        switch (result.responseCode) {
            case 403:
                return Result.ParameterError;
            case 200:
            case 201:
            case 204:
                return Result.Success;
            case 400:
                return Result.ParameterError;
            case 401:
                return Result.TokenTimeoutError;
            case -1:
                return Result.Timeout;
            default:
                return Result.ResponseCodeError;
        }
    }

    /**
     * Looks up the server code in the error-code enum and uses its message. A null response, or an
     * entry whose message is empty, falls back to OTHER_ERROR.
     */
    private String getErrorMessageFromBaseResponse(BaseApiResponse baseApiResponse) {
        if (baseApiResponse == null)
            return ErrorCode.OTHER_ERROR.message;

        FujisoftErrorCode fujisoftErrorCode = FujisoftErrorCode.getInstance(baseApiResponse.code);
        if (TextUtils.isEmpty(fujisoftErrorCode.message))
            return ErrorCode.OTHER_ERROR.message;
        return fujisoftErrorCode.message;
    }

    /**
     * Asks the login SDK to renew an expired ticket. On success the certification is retried with
     * the same callback, and new cookies are read again. On error or cancel, only the
     * expired-session dialog is shown, and completion is never called, so the waiting
     * OnRefreshToken gets neither onSuccess nor onFail.
     */
    public void refreshGooIdTicket(CompletionWithJSON<Object> completion, GooidTicket gooidTicket) {
        Log.d(TAG, "Moriya refreshGooIdTicket");
        GooidManager
                .getInstance(App.Companion.getInstance())
                .refreshGooidTicket(gooidTicket, new GooidManagerCallback<GooidAuthResult>() {
                    @Override
                    public void onSuccess(GooidAuthResult result) {
                        Log.d(TAG, "Moriya refreshGooIdTicket onSuccess");
                        callPostCertification(completion);
                    }

                    @Override
                    public void onError(GooidException error) {
                        Log.d(TAG, "Moriya refreshGooIdTicket onError e: " + error.getMessage());
                        logout();

                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "Moriya refreshGooIdTicket onCancel");
                        logout();
                    }
                });
    }

    /**
     * Entry point used by the parse helpers and apiLogout; it hands off directly to
     * callPostCertification.
     */
    public void postCertification(CompletionWithJSON<Object> completionWithJSON) {
        callPostCertification(completionWithJSON);
    }

    /**
     * Exchanges the SDK's HTTPS cookies for an API token through EnvelopeAPI. With no ticket or no
     * cookies, the session-expired dialog is shown, and the callback is never called.
     */
    public void callPostCertification(CompletionWithJSON<Object> completionWithJSON) {
        Log.d(TAG, "Moriya postCertification");
        GooidTicket gooidTicket = GooidManager
                .getInstance(App.Companion.getInstance())
                .getGooidTicket();
        Map<String, String> cookies = new HashMap<>();

        if (gooidTicket == null || gooidTicket.getHttpsCookies() == null) {
            logout();
            return;
        }

        // Cookies are keyed by name, so if two cookies share a name, the later one in the list
        // wins.
        for (HttpCookie c : gooidTicket.getHttpsCookies()) {
            cookies.put(c.getName(), c.getValue());
        }

        EnvelopeAPI.getInstance().postCertification(cookies, (result, httpCode, errMsg, jsonObject) -> {
            if (result == EnvelopeAPI.Result.Success) {
                try {
                    Log.d(TAG, "Moriya postCertification Success");
                    // The token is saved before completion runs. Completion leads to
                    // OnRefreshToken.onSuccess, and the repeated request reads its header from
                    // this preference key.
                    String token = jsonObject.getString("token");
                    ExtensionKt.savePref(App.Companion.getInstance(), "TOKEN_CERTIFICATION", token);
                    completionWithJSON.completion(jsonObject);
                } catch (JSONException e) {
                    completionWithJSON.onFailed(ErrorCode.DATA_ERROR.message);
                    e.printStackTrace();
                }
            } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                Log.d(TAG, "Moriya postCertification ResponRepeat");
                // The server asked for a fresh ticket; after the SDK renews it, refreshGooIdTicket
                // calls back into this method with the same completion.
                refreshGooIdTicket(completionWithJSON, gooidTicket);
            } else {
                Log.d(TAG, "Moriya postCertification result: " + String.valueOf(result));
                // Any other certification outcome is reported as OTHER_ERROR, which reaches
                // OnRefreshToken.onFail.
                completionWithJSON.onFailed(ErrorCode.OTHER_ERROR.message);
            }

        });
    }

    /**
     * Builds a new header map on each call from the token saved by callPostCertification. When no
     * token is stored, the map is empty, and the request is sent without the API key, which the
     * server may answer with 401.
     */
    public Map<String, String> getRegularHeader() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.Companion.getInstance());
        String token = sharedPreferences.getString("TOKEN_CERTIFICATION", null);
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(token)) {
            headers.put("X-Envelope-Api-Key", token);
        }

        return headers;
    }

    /**
     * Shows the expired-session dialog, but only when the foreground activity is a MainActivity
     * that is not finishing. In every other case it does nothing, and this method clears no stored
     * token.
     */
    private void logout() {
        AppCompatActivity currentActivity = App.Companion.getInstance().getCurrentActivity();
        if (currentActivity != null && (!currentActivity.isFinishing())) {
            if (currentActivity instanceof MainActivity) {
                ((MainActivity) currentActivity).showExpiredSessionDialog();
            }
        }
    }

    /**
     * Supplied by each request method so that a finished token refresh either repeats the request,
     * in onSuccess, or reports its failure, in onFail.
     */
    public interface OnRefreshToken {
        void onSuccess();

        void onFail();
    }

    /**
     * Result callback for every request. completion receives the decoded model, or null for calls
     * that report only success; onFailed receives one of the ErrorCode texts, server detail text,
     * or a server error message.
     */
    public interface CompletionWithJSON<T> {
        void completion(T object);

        void onFailed(String message);

        void onRecall();
    }
}
