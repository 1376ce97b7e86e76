/*
 * Fetches the prefecture list, or one prefecture's cities, from the RESAS service through
 * ApiClient.get, sending the API key in a header. Both public calls go through request, which
 * names the JSON keys to read, maps the HTTP outcome with parseResult and parses the body only on
 * success. Every callback gets a list, empty on any failure, along with the raw response code and
 * error detail when ApiClient returned a result.
 */
package jp.ne.gallenor.got.api;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton around the RESAS region lists: the prefectures, and the cities of one
 * prefecture. Each list arrives as (code, name) pairs; codes are the numbers without leading zeros
 * ("1", "1100"), the form LocaleFragment compares and pads.
 */
public class ResasAPI {

    /**
     * Success means a 200 response whose result array parsed fully; ResponseParseError means 200
     * but an unexpected body.
     */
    public enum Result {
        Success, ParameterError, Timeout, ResponseCodeError, ResponseParseError,
    }

    public interface Completion {
        void completion(Result result, Integer responseCode, String errorDetail, List<Pair<String, String>> list);
    }

    private static final String BASE_URL = "https://opendata.resas-portal.go.jp";
    private static final String GET_PREFECTURES = "/api/v1/prefectures";
    private static final String GET_CITIES = "/api/v1/cities";

    private static final String HEADER_API_KEY = "X-API-KEY";
    private static final String API_KEY = "RESAS_API_KEY_PLACEHOLDER";
    private static final String PARAMETER_PREF_CODE = "prefCode";

    private static ResasAPI instance;
    private ResasAPI() {}
    /**
     * Created on the first call and shared after that.
     */
    public static ResasAPI getInstance() {
        if (instance == null) {
            instance = new ResasAPI();
        }
        return instance;
    }

    public void getPrefectures(final Completion completion) {
        // Prefectures take no parameters, so an empty map is sent.
        request(BASE_URL + GET_PREFECTURES, new HashMap<String, String>(), "prefCode", "prefName", completion);
    }

    public void getCities(String prefCode, final Completion completion) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAMETER_PREF_CODE, prefCode);
        request(BASE_URL + GET_CITIES, params, "cityCode", "cityName", completion);
    }

    /**
     * The list is empty unless the result is Success.
     */
    private void request(String url, Map<String, String> params, final String codeKey, final String nameKey,
                         final Completion completion) {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_API_KEY, API_KEY);
        ApiClient.get(url, headers, params, new ApiClient.Callback() {
            public void postExecute(ApiClient.Result result, JSONObject jsonObject) {
                Result parsedResult = parseResult(result);
                List<Pair<String, String>> list = new ArrayList<>();
                if (parsedResult == Result.Success) {
                    try {
                        // Each code is read as an int and turned back into text, so 13 becomes
                        // "13".
                        JSONArray array = jsonObject.getJSONArray("result");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject entry = array.getJSONObject(i);
                            list.add(new Pair<>(String.valueOf(entry.getInt(codeKey)), entry.getString(nameKey)));
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                        list.clear();
                        parsedResult = Result.ResponseParseError;
                    }
                }
                // The response code and error detail are passed through even after a parse error;
                // both are null when ApiClient gave no result.
                completion.completion(parsedResult, result == null ? null : result.responseCode,
                        result == null ? null : result.errorDetail, list);
            }
        });
    }

    /**
     * Only 200 counts as success; -1 marks a transport failure, 400 and 403 (bad or missing key)
     * a parameter error.
     */
    private Result parseResult(ApiClient.Result result) {
        // A missing result is treated like the -1 transport failure.
        if (result == null || result.responseCode == -1) {
            return Result.Timeout;
        } else if (result.responseCode == 400 || result.responseCode == 403) {
            return Result.ParameterError;
        } else if (result.responseCode == 200) {
            return Result.Success;
        } else {
            return Result.ResponseCodeError;
        }
    }
}
