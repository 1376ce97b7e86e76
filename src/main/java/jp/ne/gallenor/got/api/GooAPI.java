/*
 * Fetches a weather forecast for a JIS area code through one shared instance.
 * getWeatherInformation sends a GET with jiscode and type=json through ApiClient's XML-to-JSON
 * path. On the main thread it maps the HTTP status with parseResult and reads the forecast url and
 * next-day weather value from the converted JSON. It then reports them with the status and error
 * text to the Completion.
 */
package jp.ne.gallenor.got.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooAPI {

    public enum Result {
        Success, ParameterError, Timeout, ResponseCodeError, ResponseParseError,
    }

    public interface Completion {
        void completion(Result result, Integer responseCode, String errorDetail, int data, String url);
    }

    private static final String BASE_URL = "https://api.service.example";
    private static final String GET_WEATHER = "/v1/goo/weather";

    private static final String SERVICE_ID = "jp.ne.gallenor.got";
    private static final String PARAMETER_JISCODE = "jiscode";
    private static final String PARAMETER_TYPE = "type";
    private static final String PARAMETER_LAT = "lat";
    private static final String PARAMETER_LON = "lon";
    private static final String PARAMETER_SERVICE = "sv";
    private static final String VALUE_TYPE = "json";

    private static GooAPI instance;
    private GooAPI() {}
    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static GooAPI getInstance() {
        if(instance == null) {
            instance = new GooAPI();
        }
        return instance;
    }

    /**
     * The endpoint replies in XML, which ApiClient converts to JSON. The callback receives weather
     * 0 and a null url unless result.code is "0001"; any other code becomes ResponseParseError.
     */
    public void getWeatherInformation(String jiscode, final Completion completion) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAMETER_JISCODE, jiscode);
        params.put(PARAMETER_TYPE, VALUE_TYPE);
        ApiClient.getXMLtoJSON(BASE_URL + GET_WEATHER, params, new ApiClient.Callback() {
            public void postExecute(ApiClient.Result result, JSONObject jsonObject) {
                Result parsedResult = parseResult(result);
                String fcstURL = null;
                int weather = 0;

                try {
                    // Only a Success status leads to reading the body; any other status reports
                    // weather 0 and a null url.
                    if(parsedResult.equals(Result.Success)) {
                        String code = jsonObject.getJSONObject("result").getString("code");
                        if(code.equals("0001")) {
                            fcstURL = jsonObject.getJSONObject("result").getJSONObject("data").getJSONObject("info").getString("url");
                            // XML conversion yields an array only when the element repeats, so
                            // primary may be an array or a single object; in the array case the
                            // first entry is used.
                            Object objPr = jsonObject.getJSONObject("result").getJSONObject("data").getJSONObject("detail").get("primary");
                            JSONObject jsonPr = null;
                            if(objPr instanceof JSONArray){
                                jsonPr = ((JSONArray) objPr).getJSONObject(0);
                            } else {
                                jsonPr = (JSONObject) objPr;
                            }
                            weather = jsonPr.getJSONObject("tommorow").getInt("weather");
                        } else {
                            parsedResult = Result.ResponseParseError;
                        }
                    }
                } catch (JSONException e) {
                    // A missing field stops parsing but leaves parsedResult as Success, so the
                    // callback can get a url with weather 0 if the failure came after the url was
                    // read.
                    e.printStackTrace();
                }

                try {
                    // コールバック実行
                    completion.completion(parsedResult, result.responseCode, result.errorDetail, weather, fcstURL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * -1 is what ApiClient sets for any failed call, not only timeouts. A 202 is parsed by
     * ApiClient as 2xx but falls to ResponseCodeError here, as does 404; 400 and 403 map to
     * ParameterError.
     */
    private Result parseResult(ApiClient.Result result) {
        int responseCode = result.responseCode;
        if (responseCode == -1) {
            return Result.Timeout;
        } else if (responseCode == 400 || responseCode == 403) {
            return Result.ParameterError;
        } else if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
            return Result.Success;
        } else {
            return Result.ResponseCodeError;
        }
    }
}
