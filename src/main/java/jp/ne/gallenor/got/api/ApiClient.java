/*
 * Runs one HTTP request per AsyncTask with OkHttp and hands the outcome to a Callback on the main
 * thread. Static factories choose the method, headers, optional cookies and XML flag, and wrap a
 * parameter map as a JSONObject. Some start the task on the default serial executor and some on
 * the thread pool. In the background, doTask builds a fresh client and turns the first JSONObject
 * into query parameters for GET or a form body otherwise. It then executes the call and fills the
 * result field, which onPostExecute passes with the parsed body to the callback.
 */
package jp.ne.gallenor.got.api;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.ne.gallenor.got.App;
import jp.ne.gallenor.got.BuildConfig;
import jp.ne.gallenor.got.api.send_file.UploadGpsDeviceApi;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.riversun.okhttp3.OkHttp3CookieHelper;

/**
 * An AsyncTask can run only once, so every factory creates a new instance per request.
 */
public class ApiClient extends AsyncTask<JSONObject, Integer, JSONObject> {
    private static final String TAG = "ApiClient";

    private static final String PUT = "PUT";
    private static final String DELETE = "DELETE";
    private static final String POST = "POST";
    private static final String GET = "GET";
    private static final String CONTENT_TYPE = "Content-Type";

    private static HttpLoggingInterceptor httpLoggingInterceptor;

    private final String url;
    private final Map<String, String> cookies;
    private final String method;
    private final Map<String, String> customHeaders;
    private final Callback callback;
    /**
     * When true, a successful body is converted from XML to JSON instead of being parsed as JSON.
     */
    private boolean isXML = false;
    /**
     * Written on the background thread and read in onPostExecute; stays null if the request could
     * not be built, so the callback can receive a null Result.
     */
    private Result result = null;

    public interface Callback {
        void postExecute(Result result, JSONObject jsonObject);
    }

    /**
     * responseCode is the HTTP status, or -1 when executing the call or reading the body threw.
     * errorDetail is the status message or the exception message, or for two GPS endpoints the
     * server's error text.
     */
    public class Result {
        public int responseCode;
        public String errorDetail;
    }

    /**
     * The only constructor that stores cookies; it is reached only through the post overloads that
     * take a cookie map.
     */
    private ApiClient(String url, String method, Map<String, String> customHeaders, Map<String, String> cookies, Callback callback) {
        this.url = url;
        this.method = method;
        this.customHeaders = customHeaders;
        this.callback = callback;
        this.cookies = cookies;
    }

    private ApiClient(String url, String method, Map<String, String> customHeaders, Callback callback) {
        this.url = url;
        this.method = method;
        this.customHeaders = customHeaders;
        this.callback = callback;
        this.cookies = null;
    }

    /**
     * Used only by getXMLtoJSON, with isXML true.
     */
    private ApiClient(String url, String method, Map<String, String> customHeaders, boolean isXML, Callback callback) {
        this.url = url;
        this.method = method;
        this.customHeaders = customHeaders;
        this.callback = callback;
        this.isXML = isXML;
        this.cookies = null;
    }

    public static void getWithObjectParams(String url, Map<String, String> customHeaders, Map<String, Object> params, Callback callback) {
        get(url, customHeaders, new JSONObject[]{new JSONObject(params)}, callback);
    }

    public static void get(String url, Map<String, String> params, Callback callback) {
        get(url, getRegularHeaders(), new JSONObject[]{new JSONObject(params)}, callback);
    }

    public static void get(String url, Map<String, String> customHeaders, Map<String, String> params, Callback callback) {
        get(url, customHeaders, new JSONObject[]{new JSONObject(params)}, callback);
    }

    /**
     * execute queues on AsyncTask's default serial executor, so these calls run one after another,
     * while the executeOnExecutor factories run on the thread pool concurrently.
     */
    public static void get(String url, Map<String, String> customHeaders, JSONObject[] params, Callback callback) {
        ApiClient apiClient = new ApiClient(url, ApiClient.GET, customHeaders, callback);
        apiClient.execute(params);
    }

    public static void getWithForm(String url, Map<String, String> customHeaders, Map<String, Object> params, Callback callback) {
        ApiClient.getWithForm(url, customHeaders, new JSONObject[]{new JSONObject(params)}, callback);
    }

    public static void getWithForm(String url, Map<String, String> customHeaders, JSONObject[] params, Callback callback) {
        ApiClient apiClient = new ApiClient(url, ApiClient.GET, customHeaders, callback);
        apiClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * execute() passes an empty array, so createRequestBuilder adds no query string.
     */
    static void getMultiArgs(String url, Callback callback) {
        getMultiArgs(url, getRegularHeaders(), callback);
    }

    private static void getMultiArgs(String url, Map<String, String> customHeaders, Callback callback) {
        ApiClient apiClient = new ApiClient(url, ApiClient.GET, customHeaders, callback);
        apiClient.execute();
    }

    public static void getXMLtoJSON(String url, Map<String, String> params, Callback callback) {
        JSONObject[] jsonObject = new JSONObject[]{new JSONObject(params)};
        ApiClient apiClient = new ApiClient(url, ApiClient.GET, getRegularHeaders(), true, callback);
        apiClient.execute(jsonObject);
    }

    public static void post(String url, Map<String, Object> params, Callback callback) {
        post(url, getRegularHeaders(), new JSONObject[]{new JSONObject(params)}, callback);
    }

    public static void post(Map<String, String> header, String url, Map<String, Object> params, Callback callback) {
        post(url, header, new JSONObject[]{new JSONObject(params)}, callback);
    }

    public static void delete(Map<String, String> header, String url, Map<String, Object> params, Callback callback) {
        delete(url, header, new JSONObject[]{new JSONObject(params)}, callback);
    }

    public static void post(String url, Map<String, String> customHeaders, Map<String, Object> params, Map<String, String> cookies, Callback callback) {
        post(url, customHeaders, new JSONObject[]{new JSONObject(params)}, cookies, callback);
    }

    public static void post(String url, Map<String, String> customHeaders, Map<String, Object> params, Callback callback) {
        post(url, customHeaders, new JSONObject[]{new JSONObject(params)}, callback);
    }

    public static void post(String url, Map<String, String> customHeaders, JSONObject[] params, Callback callback) {
        ApiClient apiClient = new ApiClient(url, ApiClient.POST, customHeaders, callback);
        apiClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void post(String url, Map<String, String> customHeaders, JSONObject[] params, Map<String, String> cookies, Callback callback) {
        ApiClient apiClient = new ApiClient(url, ApiClient.POST, customHeaders, cookies, callback);
        apiClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void put(String url, Map<String, Object> params, Callback callback) {
        put(url, getRegularHeaders(), new JSONObject[]{new JSONObject(params)}, callback);
    }

    public static void put(String url, Map<String, String> customHeaders, Map<String, Object> params, Callback callback) {
        put(url, customHeaders, new JSONObject[]{new JSONObject(params)}, callback);
    }

    public static void put(String url, Map<String, String> customHeaders, JSONObject[] params, Callback callback) {
        ApiClient apiClient = new ApiClient(url, ApiClient.PUT, customHeaders, callback);
        apiClient.execute(params);
    }

    public static void delete(String url, Map<String, String> customHeaders, JSONObject[] params, Callback callback) {
        ApiClient apiClient = new ApiClient(url, ApiClient.DELETE, customHeaders, callback);
        apiClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * A new client and interceptor are built for each request, overwriting the static field. Only
     * debug builds log, at the BODY level (full headers and bodies). All three timeouts are 120
     * seconds.
     */
    private static OkHttpClient.Builder createHttpClientBuilder() {
        httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        return new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor);
    }

    /**
     * Returns a new empty mutable map each time, so createRequestBuilder and callers can add to it
     * without affecting other requests.
     */
    private static Map<String, String> getRegularHeaders() {
        return new ArrayMap<>();
    }

    /**
     * The api key comes from TOKEN_CERTIFICATION in the default shared preferences and is added
     * only when non-empty; the multipart content type is always set.
     */
    public static Map<String, String> getMultipartHeader() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.Companion.getInstance());
        String envelopeApiKey = sharedPref.getString("TOKEN_CERTIFICATION", null);
        Map<String, String> header = new ArrayMap<>();
        header.put(CONTENT_TYPE, "multipart/form-data");
        if (!TextUtils.isEmpty(envelopeApiKey)) {
            header.put("X-Envelope-Api-Key", envelopeApiKey);
        }
        return header;
    }

    /**
     * Returns null when HttpUrl.parse rejects the url, because newBuilder then throws
     * NullPointerException. For GET, every key of params[0] becomes a query parameter and other
     * array entries are ignored. A non-null contentType overrides any Content-Type in the custom
     * headers.
     */
    private static Request.Builder createRequestBuilder(String method, String url, String contentType, JSONObject[] params, Map<String, String> customHeaders) {
        Request.Builder requestBuilder;

        try {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

            if (method.equals(GET) && params != null && params.length > 0) {
                Iterator iterator = params[0].keys();
                try {
                    while (iterator.hasNext()) {
                        final String key = (String) iterator.next();
                        urlBuilder.addQueryParameter(key, params[0].getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            final HttpUrl requestUrl = urlBuilder.build();

            requestBuilder = new Request.Builder().url(requestUrl);
            Map<String, String> headers = getRegularHeaders();
            if (customHeaders != null) {
                headers.putAll(customHeaders);
            }
            if (contentType != null) {
                headers.put(CONTENT_TYPE, contentType);
            }
            requestBuilder.headers(Headers.of(headers));
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }

        return requestBuilder;
    }

    /**
     * Uses the same single-object rule as the query string: every key of params[0] becomes a form
     * field until a value fails to read.
     */
    private static FormBody createFormBody(JSONObject[] params) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        Iterator iterator = params[0].keys();
        try {
            while (iterator.hasNext()) {
                final String key = (String) iterator.next();
                formBuilder.add(key, params[0].getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return formBuilder.build();
    }

    /**
     * Runs on the main thread with what doInBackground returned, which is null on any failure, on
     * a non-JSON body, or on most error statuses.
     */
    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (callback != null) {
            callback.postExecute(result, jsonObject);
        }
    }

    /**
     * If doTask throws, the task is cancelled, and AsyncTask then calls onCancelled instead of
     * onPostExecute, so the callback is not run.
     */
    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        JSONObject jsonObject;
        try {
            jsonObject = doTask(params);
        } catch (Exception e) {
            e.printStackTrace();
            cancel(true);
            return null;
        }
        return jsonObject;
    }

    /**
     * Executes the call synchronously on the background thread. If building the request fails, it
     * returns null and result stays null. If the transport fails, result gets code -1.
     */
    private JSONObject doTask(JSONObject[] params) {
        Call call;

        try {
            OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();

            // Each cookie is registered for the request url, so the cookie jar sends them with
            // this call.
            if (cookies != null) {
                OkHttp3CookieHelper helper = new OkHttp3CookieHelper();

                for (Map.Entry<String, String> entry : cookies.entrySet()) {
                    helper.setCookie(url, entry.getKey(), entry.getValue());
                }
                httpClientBuilder.cookieJar(helper.cookieJar());
            }

            OkHttpClient httpClient = httpClientBuilder.build();

            // No content type is passed, so only custom headers can set one; otherwise FormBody
            // supplies its own form-urlencoded type.
            Request.Builder requestBuilder = createRequestBuilder(method, url, null, params, customHeaders);

            // POST, PUT and DELETE all send params[0] as a form body, while GET already carries it
            // in the query string.
            if (method.equals(POST)) {
                call = httpClient.newCall(requestBuilder.post(createFormBody(params)).build());
            } else if (method.equals(GET)) {
                call = httpClient.newCall(requestBuilder.build());
            } else if (method.equals(PUT)) {
                call = httpClient.newCall(requestBuilder.put(createFormBody(params)).build());
            } else if (method.equals(DELETE)) {
                call = httpClient.newCall(requestBuilder.delete(createFormBody(params)).build());
            } else {
                throw new UnsupportedOperationException("unsupported method : " + method);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Response response = null;
        String responseStr;

        // 通信失敗時は responseCode = -1 とする
        try {
            response = call.execute();
            responseStr = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            result = new Result();
            result.responseCode = -1;
            result.errorDetail = e.getMessage();
            return null;
        } finally {
            // The body is closed even when reading failed; on success its content is already
            // copied into responseStr.
            if (response != null) {
                try {
                    response.body().close();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            result = new Result();
            result.responseCode = response.code();
            result.errorDetail = response.message();

            // エラーレスポンスをセット
            final Gson gson = new Gson();
            // For the GPS activation and interval endpoints, an error body of the ErrorResponse
            // shape replaces the status message with the server message. An unparsable body leaves
            // the status message in place.
            if (!response.isSuccessful() && !TextUtils.isEmpty(responseStr)) {
                if (url.contains(GpsAPI.ISACTIVABLE) || url.contains(GpsAPI.DEVICE_CONFIG_INTERVAL_SET)) {
                    try {
                        UploadGpsDeviceApi.ErrorResponse errorResponse
                                = gson.fromJson(responseStr, UploadGpsDeviceApi.ErrorResponse.class);
                        if (errorResponse != null && !TextUtils.isEmpty(errorResponse.errors.message)) {
                            result.errorDetail = errorResponse.errors.message;
                        }
                    } catch (JsonSyntaxException ignored) {
                    }
                }
            }

            // isSuccessful covers 200 to 299. A 2xx body that fails to parse yields null, but
            // result still holds the status.
            if (response.isSuccessful()) {
                try {
                    if (isXML) {
                        return XML.toJSONObject(responseStr);
                    } else {
                        return new JSONObject(responseStr);
                    }
                } catch (JSONException jsonException) {
                    return null;
                }
            }

            // 照明のレスポンスパースただ書き
            if (url.contains("hello_light/add") || url.contains("is_group_editable_user")) {
                // For these lighting endpoints the error body is returned as JSON, so callers can
                // read it alongside a non-2xx result; for other urls a failed status returns null.
                try {
                    return new JSONObject(responseStr);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
            if (url.contains("hello_light/isActivable")) {
                try {
                    return new JSONObject(responseStr);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }

            return null;
        } catch (Exception e) {
            // result is already set by this point, so the callback still sees the status even when
            // null is returned.
            e.printStackTrace();
            return null;
        }
    }
}
