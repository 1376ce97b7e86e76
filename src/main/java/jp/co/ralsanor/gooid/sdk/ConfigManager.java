/*
 * Loads the SDK settings once from a JSON asset into a process-wide instance. The constructor
 * reads the whole file as UTF-8, copies each required string key into the field of the same name,
 * and copies the externalBrowserPages array into a private prefix list. getInstance builds the
 * instance on its first call and returns that same instance afterwards. isPageForExternalBrowser
 * matches a URL against the prefixes. A missing file, unreadable JSON or any absent key stops
 * loading with a GooidException.
 */
package jp.co.ralsanor.gooid.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 設定ファイル(assets/gooid_sdk_config.json)の読み込み: goo IDの各画面・APIのURLと連携IDの設定
 */
class ConfigManager {

    private static final String CONFIG_FILE = "gooid_sdk_config.json";
    /**
     * Assigned only inside the synchronized getInstance, so two threads asking at once still get
     * one instance.
     */
    private static ConfigManager instance;

    String GOOID_LOGIN_START_URL;
    String RP_LOGIN_START_URL;
    String FEDERATE_START_URL;
    String GOOID_REGISTER_START_URL;
    String GOOID_REGISTER_GOOID_SERVICE_START_URL;
    String GOOID_REGISTER_SERVICE_START_URL;
    String GOOID_REGISTER_SERVICE_REQUEST_START_URL;
    String GOOID_REGISTER_SERVICE_FEDERATE_START_URL;
    String GOOID_REGISTER_RP_START_URL;
    String GOOID_REGISTER_FEDERATE_START_URL;
    String GOOID_COMPLETE_URL;
    String GOOID_COOKIE_URL;
    String GOOID_REFRESH_API_URL;
    String googleClientId;
    private final String[] externalBrowserPages;

    private ConfigManager(Context context) {
        JSONObject config;
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // getString throws JSONException for a missing key, and the catch below turns it into
            // a GooidException, so the file must hold every key read here.
            GOOID_LOGIN_START_URL = config.getString("GOOID_LOGIN_START_URL");
            RP_LOGIN_START_URL = config.getString("RP_LOGIN_START_URL");
            FEDERATE_START_URL = config.getString("FEDERATE_START_URL");
            GOOID_REGISTER_START_URL = config.getString("GOOID_REGISTER_START_URL");
            GOOID_REGISTER_GOOID_SERVICE_START_URL = config.getString("GOOID_REGISTER_GOOID_SERVICE_START_URL");
            GOOID_REGISTER_SERVICE_START_URL = config.getString("GOOID_REGISTER_SERVICE_START_URL");
            GOOID_REGISTER_SERVICE_REQUEST_START_URL = config.getString("GOOID_REGISTER_SERVICE_REQUEST_START_URL");
            GOOID_REGISTER_SERVICE_FEDERATE_START_URL = config.getString("GOOID_REGISTER_SERVICE_FEDERATE_START_URL");
            GOOID_REGISTER_RP_START_URL = config.getString("GOOID_REGISTER_RP_START_URL");
            GOOID_REGISTER_FEDERATE_START_URL = config.getString("GOOID_REGISTER_FEDERATE_START_URL");
            GOOID_COMPLETE_URL = config.getString("GOOID_COMPLETE_URL");
            GOOID_COOKIE_URL = config.getString("GOOID_COOKIE_URL");
            GOOID_REFRESH_API_URL = config.getString("GOOID_REFRESH_API_URL");
            googleClientId = config.getString("googleClientId");
            JSONArray pages = config.getJSONArray("externalBrowserPages");
            externalBrowserPages = new String[pages.length()];
            for (int i = 0; i < pages.length(); i++) externalBrowserPages[i] = pages.getString(i);
        } catch (IOException | JSONException e) {
            throw new GooidException("Loading " + CONFIG_FILE + " failed.", e);
        }
    }

    static synchronized ConfigManager getInstance(Context context) {
        // The context is used only by the first call; later calls return the cached instance
        // whatever context they pass.
        if (instance == null) instance = new ConfigManager(context);
        return instance;
    }

    /**
     * WebViewではなくブラウザで開くページか
     */
    boolean isPageForExternalBrowser(String url) {
        // A plain prefix test: an entry also matches any longer URL that starts with it, an empty
        // list matches nothing, and a null url makes startsWith throw NullPointerException.
        for (String page : externalBrowserPages) {
            if (url.startsWith(page)) return true;
        }
        return false;
    }
}
