/*
 * Covers how a session ends or is renewed: a logout confirmed after first being declined, a stale
 * API key renewed on a 401 with the call repeated, the key kept out of logs, and two routes to the
 * expired-session dialog. The tests break state on the server with invalidateApiKey, expireTicket
 * and revokeTicket, or on the device by removing the account. Each then opens a Settings row that
 * makes an API call and checks how the app handles the failure. The API key is read from the
 * TOKEN_CERTIFICATION preference, and the ticket's value from its NGAUTH2 cookie.
 */
package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import jp.ne.gallenor.got.ui.setting.SettingFragment;

/** Jobs 5–7: logging out, renewing a stale API key, and an expired goo ID session. */
public class SessionTest extends AppTest {

    @Test
    public void logOutFromTheSettingsAfterSayingNoOnce() {
        startAtHome();
        String fcmToken = FirebaseMessaging.getInstance().getToken().getResult();
        // The token upload is awaited first, so the later check shows that declining the logout
        // kept it.
        waitUntil(() -> fcmToken.equals(server.user(GOOID).get("fcm_token")));
        click(R.id.navigation_setting);

        clickText("gooIDログアウト");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.logout_confirm), dialogText(confirm, R.id.tv_message));
        // idle runs the dismissal before checking that Settings, the ticket and the server token
        // are all unchanged.
        confirm.findViewById(R.id.btn_action1).performClick();  // いいえ
        idle();
        assertTrue(shown() instanceof SettingFragment);
        assertNotNull(activity.getGooidManager().getGooidTicket());
        assertEquals(fcmToken, server.user(GOOID).get("fcm_token"));

        clickText("gooIDログアウト");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action2).performClick();  // はい
        waitUntil(() -> shown() instanceof EntranceFragment);
        // The bottom navigation is hidden on the entrance.
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
        assertNull(activity.getGooidManager().getGooidTicket());
        assertNull(server.user(GOOID).get("fcm_token"));
    }

    @Test
    public void aStaleApiKeyIsRenewedOnThe401AndTheCallRepeated() {
        startAtHome();
        // The ticket and key are saved so the checks after the failures can show that both were
        // replaced.
        String ticket = activity.getGooidManager().getGooidTicket().getCookieValue("NGAUTH2");
        String key = apiKey();

        // postCertification + RePostApi: the key and the ticket are stale, the ticket still refreshable
        server.invalidateApiKey(GOOID);
        // The ticket is expired but not revoked, so it can still be refreshed, unlike in the
        // revokeTicket test below.
        server.expireTicket(GOOID);
        click(R.id.navigation_setting);
        clickText("メンバー一覧");
        // The member list fills only once the app has renewed the key, refreshed the ticket and
        // repeated the call.
        waitUntil(() -> find("たろう") != null);
        assertNotEquals(key, apiKey());
        assertNotEquals(ticket, activity.getGooidManager().getGooidTicket().getCookieValue("NGAUTH2"));

        // GpsAPI's own path: the logout is sent again with the renewed key
        server.invalidateApiKey(GOOID);
        click(R.id.navigation_setting);
        clickText("gooIDログアウト");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action2).performClick();
        waitUntil(() -> shown() instanceof EntranceFragment);
        // A cleared token shows that the logout reached the server with the renewed key.
        assertNull(server.user(GOOID).get("fcm_token"));
    }

    /** Neither the app's log nor its HTTP client's (OkHttp's JVM logger here) shows the API key. */
    @Test
    public void theApiKeyStaysOutOfTheLog() {
        List<String> http = new ArrayList<>();
        // Collects each message logged through OkHttpClient's java.util.logging logger during
        // startup.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { http.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(handler);
        try {
            startAtHome();
        } finally {
            Logger.getLogger(OkHttpClient.class.getName()).removeHandler(handler);
        }
        // The key is read after startup, so it is the key this run obtained.
        String key = apiKey();
        assertTrue(http.stream().noneMatch(m -> m.contains(key)));
        // ShadowLog holds what the app wrote through android.util.Log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(key)));
    }

    @Test
    public void whenTheTicketCannotBeRefreshedTheExpiredSessionDialogLogsOut() {
        startAtHome();
        server.invalidateApiKey(GOOID);
        server.expireTicket(GOOID);
        // Key stale, ticket expired and revoked: the refresh cannot succeed, so the session is
        // over.
        server.revokeTicket(GOOID);
        click(R.id.navigation_setting);
        clickText("メンバー一覧");

        String expired = activity.getString(R.string.label_token_expired);
        // The dialog is matched by its message rather than by being the latest one, and is polled
        // because it appears after the failed retries.
        waitUntil(() -> showing(expired) != null);
        showing(expired).findViewById(R.id.btn_action).performClick();
        waitUntil(() -> shown() instanceof EntranceFragment);
        assertNull(activity.getGooidManager().getGooidTicket());
    }

    @Test
    public void aGooidAccountRemovedFromTheDeviceEndsTheSessionAtTheSettings() {
        startAtHome();
        // Only the device account is removed, and the app still believes it is signed in until
        // Settings checks.
        AccountManager.get(activity).removeAccountExplicitly(new Account(GOOID, "jp.co.ralsanor.gooid.sdk"));
        click(R.id.navigation_setting);

        String expired = activity.getString(R.string.label_token_expired);
        // No wait is needed: opening Settings shows the dialog at once.
        assertNotNull(showing(expired));
        showing(expired).findViewById(R.id.btn_action).performClick();
        waitUntil(() -> shown() instanceof EntranceFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
    }

    private String apiKey() {
        // Returns "" when no key is stored.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("TOKEN_CERTIFICATION", "");
    }

    /** The shown dialog with this message. */
    private static Dialog showing(String message) {
        // getShownDialogs can still list dialogs that were dismissed, so each one is checked with
        // isShowing. The method returns null when none matches, which waitUntil keeps polling on.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && message.equals(dialogText(d, R.id.tv_message))).findFirst().orElse(null);
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a dialog without this view instead of throwing, so the comparison in
        // showing is simply false.
        return view == null ? null : view.getText().toString();
    }
}
