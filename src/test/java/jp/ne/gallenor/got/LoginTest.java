/*
 * Drives the app end to end under Robolectric through four sign-in paths. The first is a first
 * login that passes the profile wizard and reaches the timeline. The second registers a new
 * account after a logout, the third logs in again after a late 401 ended the session, and the
 * fourth is a cancelled login that leaves nothing behind. The tests drive the sign-in screens
 * through GooidBrowser and check both what the app shows and what the server records for the user.
 * Results that arrive in the background are awaited with waitUntil, so the assertions after it do
 * not race the app's work.
 */
package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import jp.ne.gallenor.got.api.GpsAPI;
import jp.ne.gallenor.got.api.db.DBWrapper;

/** Job 4: logging in with goo ID, then the profile wizard, then home. */
public class LoginTest extends AppTest {

    @Test
    public void logInFromTheLoginScreenThenTheProfileWizardThenHome() {
        // Terms are accepted before launch, so the app opens on the login-required screen rather
        // than on the terms screen.
        termsAccepted();
        launch();
        assertTrue(shown() instanceof RequireLoginGooIDFragment);

        click(R.id.btnLogin);
        // The profile screen shows only after the app has handled the sign-in result, which is why
        // it is awaited rather than asserted at once.
        GooidBrowser.signIn(activity, GOOID, PASSWORD);
        waitUntil(() -> shown() instanceof ProfileFragment);

        Map<String, Object> user = server.user(GOOID);
        // The local user id must match the server's record, which shows the certification result
        // was stored in the local DB.
        assertEquals(user.get("id"), DBWrapper.getUser().getUserId());
        String fcmToken = FirebaseMessaging.getInstance().getToken().getResult();
        // The FCM token upload can land after the profile screen appears, so it is polled until
        // the server holds the same token.
        waitUntil(() -> fcmToken.equals(server.user(GOOID).get("fcm_token")));
        // A first login with no profile yet opens the profile screen as a wizard.
        assertTrue(((ProfileFragment) shown()).isWizardMode());

        EditText nickname = activity.findViewById(R.id.etNickNameText);
        nickname.setText("たろう");
        click(R.id.registerButton);
        // Saving the nickname in wizard mode leads to the timeline, and the bottom navigation only
        // becomes visible there.
        waitUntil(() -> shown() instanceof TimelineFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());
        assertEquals("たろう", server.user(GOOID).get("nickname"));
    }

    @Test
    public void aNewGooidMadeAtTheEntranceAfterALogoutIsRegisteredAndGoesOnToTheProfileWizard() {
        startAtHome();
        logOutFromTheSettings();

        click(R.id.btnRegister);
        // Opens the register screen and taps its Google-account option, which starts an account
        // chooser for a result.
        GooidBrowser.Screen chooser = GooidBrowser.open(activity).click(jp.co.ralsanor.gooid.sdk.R.id.gooidsdk_button_register_google_sdk_mask);
        // backs out of Google's account chooser, then registers with mail
        shadowOf(chooser.activity).receiveResult(shadowOf(chooser.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // idle delivers the cancelled result before the checks that neither a toast nor a dialog
        // reports a failure.
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", dialogText());
        chooser.click(jp.co.ralsanor.gooid.sdk.R.id.gooidsdk_button_register_mail);
        // next() is the web screen that the mail option opened.
        GooidBrowser.Screen web = chooser.next();
        assertTrue(GooidBrowser.submit(web, "hanako", "pass99"));
        // Results are handed back innermost first, so each screen returns to the one that opened
        // it and finally to the app.
        web.returnResult();
        chooser.returnResult();

        waitUntil(() -> shown() instanceof ProfileFragment);
        assertTrue(((ProfileFragment) shown()).isWizardMode());
        // The stored user is the newly registered account, not the GOOID user signed in before the
        // logout.
        assertEquals(server.user("hanako").get("id"), DBWrapper.getUser().getUserId());
    }

    @Test
    public void aLoginAfterALogoutThatALate401EndedGoesOnHomeWithTheFcmTokenAtTheServer() {
        startAtHome();
        logOutFromTheSettings();
        // The logout has already cleared the FCM token on the server.
        assertNull(server.user(GOOID).get("fcm_token"));

        // a request still out at the logout answers 401: it certifies again, with no goo ID signed in
        GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
            // All three callbacks are empty: the test watches the app's own reaction to the 401,
            // not this caller's.
            public void completion(Object json) {
            }

            public void onFailed(String message) {
            }

            public void onRecall() {
            }
        });
        idle();
        // A 401 with no ticket to refresh ends in the expired-token dialog.
        assertTrue(dialogText().contains(activity.getString(R.string.label_token_expired)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action).performClick();  // OK
        waitUntil(() -> shown() instanceof EntranceFragment);

        click(R.id.btnLogin);
        GooidBrowser.signIn(activity, GOOID, PASSWORD);
        // The profile already exists, so this login goes straight to the timeline without the
        // wizard.
        waitUntil(() -> shown() instanceof TimelineFragment);
        String fcmToken = FirebaseMessaging.getInstance().getToken().getResult();
        // The token cleared at logout is sent again on this login.
        waitUntil(() -> fcmToken.equals(server.user(GOOID).get("fcm_token")));
    }

    /** 設定 → gooIDログアウト → はい: ends on the entrance. */
    private void logOutFromTheSettings() {
        click(R.id.navigation_setting);
        clickText("gooIDログアウト");
        // Dismissing with the yes button starts the logout, which ends asynchronously on the
        // entrance.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action2).performClick();  // はい
        waitUntil(() -> shown() instanceof EntranceFragment);
    }

    @Test
    public void aCancelledLoginStaysOnTheEntrance() {
        // Without termsAccepted the terms screen comes first, and its accept button becomes
        // enabled only after a while.
        launch();
        waitUntil(() -> activity.findViewById(R.id.acceptButton).isEnabled());
        click(R.id.acceptButton);
        assertTrue(shown() instanceof EntranceFragment);

        click(R.id.btnLogin);
        GooidBrowser.Screen chooser = GooidBrowser.open(activity).click(jp.co.ralsanor.gooid.sdk.R.id.gooidsdk_button_login_google_sdk_mask);
        // backs out of Google's account chooser: no failure is shown
        shadowOf(chooser.activity).receiveResult(shadowOf(chooser.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", dialogText());
        // back() leaves the chooser without signing in, and returnResult hands that outcome to the
        // app.
        chooser.back();
        chooser.returnResult();

        assertTrue(shown() instanceof EntranceFragment);
        assertTrue(activity.findViewById(R.id.btnLogin).isShown());
        // No ticket, no stored API key and no server record: the cancelled login created nothing.
        assertNull(activity.getGooidManager().getGooidTicket());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("TOKEN_CERTIFICATION", ""));
        assertNull(server.user(GOOID));
    }
}
