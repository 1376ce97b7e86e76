/*
 * Sends every level to Log.d with the given tag, including warn, error and info, so all output
 * appears at debug priority.
 */
package jp.ne.gallenor.got.bluetooth;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String data) {
        Log.d(tag, data);
    }

    public static void w(String tag, String data) {
        d(tag, data);
    }

    public static void e(String tag, String data) {
        d(tag, data);
    }

    public static void i(String tag, String data) {
        d(tag, data);
    }
}
