/*
 * Wraps an IMEI string as msg in a Head with code 1001 and type 1, places it in a Response, and
 * serializes it to JSON with Gson.
 */
package jp.ne.gallenor.got.bluetooth;

import com.google.gson.Gson;

public class BuildJsonData {
    public static String buildImeiData(String imei) {
        Response result = new Response();
        Head head = new Head();
        head.setCode(1001);
        head.setType(1);
        head.setMsg(imei);

        result.setHead(head);

        Gson gson = new Gson();
        return gson.toJson(result);
    }
}
