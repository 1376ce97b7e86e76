/*
 * Wraps one HttpURLConnection, opened when the object is built. Callers set headers first: a
 * cookie, the SDK marker header, and with the Context constructor a User-Agent. They then call
 * doGet or doPost, which send the request and return the body as a string, and finally close,
 * which disconnects and releases the stream.
 */
package jp.co.ralsanor.gooid.sdk;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpConnection {

    private HttpURLConnection conn;

    private String url;
    /**
     * Set by doRequest and kept so close can release it; stays null if no response was read.
     */
    private InputStream in;

    private String EXTRA_HEADER_KEY = "X-GOOID-SDK";
    private String EXTRA_HEADER_VALUE = "android-2.0.7";
    private String SUFFIX_UA = " gooIDSDK android-2.0.7";

    HttpConnection(String url) throws IOException {
        this.url = url;
        URL target = new URL(url);
        this.conn = (HttpURLConnection) target.openConnection();
    }

    HttpConnection(Context context, String url) throws IOException {
        this(url);
        setUserAgent(context);
    }

    void setCookie(String cookie) {
        conn.setRequestProperty("Cookie", cookie);
    }

    void setGooidExtraHeader() {
        setExtraHeader(EXTRA_HEADER_KEY, EXTRA_HEADER_VALUE);
    }

    void setExtraHeader(String key, String value) {
        conn.setRequestProperty(key, value);
    }

    String doGet() throws IOException {
        return doRequest();
    }

    String doPost(String content) throws IOException {
        // Method and output mode must be set before getOutputStream starts the request, and
        // closing the stream ends the body before doRequest reads the reply.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        PrintStream ps = new PrintStream(conn.getOutputStream());
        ps.print(content);
        ps.close();
        return doRequest();
    }

    /**
     * Lines are appended with no separator, so line breaks are dropped: a body of "a\nb" comes
     * back as "ab". getInputStream throws IOException for error statuses.
     */
    String doRequest() throws IOException {
        in = new BufferedInputStream(conn.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        for(String line; (line = reader.readLine()) != null; ) {
            sb.append(line);
        }
        return sb.toString();
    }

    void close() {
        try {
            conn.disconnect();
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            throw new GooidException("Unexpected error.", e);
        }
    }

    private void setUserAgent(Context context) {
        // From API 17 the WebView default User-Agent is the base, otherwise the http.agent system
        // property, and the SDK suffix is appended to either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String userAgent = WebSettings.getDefaultUserAgent(context) + SUFFIX_UA;
            conn.setRequestProperty("User-Agent", userAgent);
        } else {
            String userAgent = System.getProperty("http.agent") + SUFFIX_UA;
            conn.setRequestProperty("User-Agent", userAgent);
        }
    }
}
