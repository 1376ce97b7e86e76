package jp.ne.gallenor.got;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralsanor.gooid.sdk.GooidWebviewActivity;

/**
 * Plays the person and the browser at the goo ID SDK's screens under Robolectric, where WebViews
 * render nothing: it opens the activities the app starts for a result, submits the login form to
 * the server stand-in, puts the cookies it sets into the WebView's CookieManager and gives the
 * complete page's alert to the SDK's WebChromeClient, then hands each result back to its starter.
 */
public final class GooidBrowser {
    public static final String COOKIE_URL = "https://login.mail.gallenor.ne.jp/";
    public static final String COMPLETE_URL = "https://login.mail.gallenor.ne.jp/id/common/complete";

    /** An activity that another one started for a result. */
    public static final class Screen {
        public final Activity starter;
        public final ShadowActivity.IntentForResult started;
        public final Activity activity;

        Screen(Activity starter, ShadowActivity.IntentForResult started, Activity activity) {
            this.starter = starter;
            this.started = started;
            this.activity = activity;
        }

        /** The activity that this screen started for a result, shown. */
        public Screen next() {
            return open(activity);
        }

        public Screen click(int id) {
            activity.findViewById(id).performClick();
            idle();
            return this;
        }

        /** Once the screen has finished, its result goes back to the starter. */
        public void returnResult() {
            waitUntil(activity::isFinishing);
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(starter).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
            idle();
        }

        public void back() {
            activity.onBackPressed();
            idle();
        }

        public WebView webView() {
            return activity.findViewById(jp.co.ralsanor.gooid.sdk.R.id.gooidSdkWebView);
        }
    }

    private GooidBrowser() {
    }

    /** The activity that `starter` started for a result last, created and resumed. */
    public static Screen open(Activity starter) {
        idle();
        ShadowActivity.IntentForResult started = shadowOf(starter).getNextStartedActivityForResult();
        assertTrue("nothing was started for a result", started != null);
        Class<? extends Activity> type;
        try {
            type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        return new Screen(starter, started, activity);
    }

    /** Signs in with goo ID from the SDK's chooser that `host` started, as a person would. */
    public static void signIn(Activity host, String gooid, String password) {
        Screen chooser = open(host).click(jp.co.ralsanor.gooid.sdk.R.id.gooidsdk_button_login_gooid);
        Screen web = chooser.next();
        assertTrue("the login form was refused", submit(web, gooid, password));
        web.returnResult();
        chooser.returnResult();
    }

    /**
     * Submits the form of the page the WebView loaded. A right entry is redirected to the complete
     * page, which the browser then shows (true); a wrong one gets the form again (false).
     */
    public static boolean submit(Screen web, String gooid, String password) {
        try {
            return load(web, "gooid=" + URLEncoder.encode(gooid, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the page the WebView loaded, with the WebView's cookies (true when it leads to complete). */
    public static boolean visit(Screen web) {
        try {
            return load(web, null);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean load(Screen web, String form) throws IOException {
        String url = shadowOf(web.webView()).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String cookie = cookiesFor(url);
        if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        List<String> cookies = new ArrayList<>();
        c.getHeaderFields().forEach((name, values) -> {
            if ("Set-Cookie".equalsIgnoreCase(name)) cookies.addAll(values);
        });
        String location = c.getHeaderField("Location");
        c.disconnect();
        if (status != 302 || !COMPLETE_URL.equals(location)) return false;
        for (String set : cookies) CookieManager.getInstance().setCookie(COOKIE_URL, set);
        showCompletePage(web);
        return true;
    }

    /**
     * The WebView's cookies for the URL, with those set for its parent domains (".gallenor.ne.jp"),
     * which Robolectric's CookieManager keeps apart.
     */
    static String cookiesFor(String url) {
        List<String> found = new ArrayList<>();
        String host = android.net.Uri.parse(url).getHost();
        for (String at = url; at != null; ) {
            String cookie = CookieManager.getInstance().getCookie(at);
            if (cookie != null) found.add(cookie);
            int dot = host.indexOf('.', 1);
            host = dot < 0 ? null : host.substring(dot);
            at = host;
        }
        return String.join("; ", found);
    }

    /** The complete page: its script tells the goo ID and the GA user id, then alerts. */
    public static void showCompletePage(Screen web) {
        String html = get(COMPLETE_URL, CookieManager.getInstance().getCookie(COOKIE_URL));
        WebView view = web.webView();
        shadowOf(view).getWebViewClient().onPageFinished(view, COMPLETE_URL);
        Matcher ga = Pattern.compile("id=\"user_id_for_ga\" value=\"([^\"]*)\"").matcher(html);
        if (ga.find()) ((GooidWebviewActivity) web.activity).setUserIdForGa(ga.group(1));
        Matcher alert = Pattern.compile("alert\\(\"([^\"]*)\"\\)").matcher(html);
        assertTrue("no alert on the complete page", alert.find());
        shadowOf(view).getWebChromeClient().onJsAlert(view, COMPLETE_URL, alert.group(1),
                new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        idle();
    }

    public static String get(String url, String cookie) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                return buf.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background HTTP calls post their results). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
