package jp.co.ralsanor.gooid.sdk;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class GooidCookieManager {
    private final CookieManager manager;
    private static GooidCookieManager instance;

    private GooidCookieManager() {
        this.manager = new CookieManager();
        // Installs this manager as the process-wide default, so every connection using the default
        // handler shares this cookie store.
        CookieHandler.setDefault(manager);
    }

    /**
     * Get instance for this manager.
     *
     * @return instance.
     */
    static GooidCookieManager getInstance() {
        // The first call creates the instance and replaces the default CookieHandler.
        if (instance == null) {
            instance = new GooidCookieManager();
        }
        return instance;
    }

    /**
     * Get all response cookies.
     *
     * @return response cookies.
     */
    List<HttpCookie> getResponseCookies() {
        return manager.getCookieStore().getCookies();
    }

    /**
     * Get response cookies for the given URI.
     *
     * @param uri URI of request.
     * @return response cookies.
     */
    List<HttpCookie> getResponseCookies(URI uri) {
        // Only the stored cookies that match the given URI.
        return manager.getCookieStore().get(uri);
    }
}
