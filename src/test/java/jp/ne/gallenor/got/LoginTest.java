package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.util.Map;

import jp.ne.gallenor.got.api.db.DBWrapper;

/** Job 4: logging in with goo ID, then the profile wizard, then home. */
public class LoginTest extends AppTest {

    @Test
    public void logInFromTheLoginScreenThenTheProfileWizardThenHome() {
        termsAccepted();
        launch();
        assertTrue(shown() instanceof RequireLoginGooIDFragment);

        click(R.id.btnLogin);
        GooidBrowser.signIn(activity, GOOID, PASSWORD);
        waitUntil(() -> shown() instanceof ProfileFragment);

        Map<String, Object> user = server.user(GOOID);
        assertEquals(user.get("id"), DBWrapper.getUser().getUserId());
        String fcmToken = FirebaseMessaging.getInstance().getToken().getResult();
        waitUntil(() -> fcmToken.equals(server.user(GOOID).get("fcm_token")));
        assertTrue(((ProfileFragment) shown()).isWizardMode());

        EditText nickname = activity.findViewById(R.id.etNickNameText);
        nickname.setText("たろう");
        click(R.id.registerButton);
        waitUntil(() -> shown() instanceof TimelineFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());
        assertEquals("たろう", server.user(GOOID).get("nickname"));
    }

    @Test
    public void aCancelledLoginStaysOnTheEntrance() {
        launch();
        waitUntil(() -> activity.findViewById(R.id.acceptButton).isEnabled());
        click(R.id.acceptButton);
        assertTrue(shown() instanceof EntranceFragment);

        click(R.id.btnLogin);
        GooidBrowser.Screen chooser = GooidBrowser.open(activity);
        chooser.back();
        chooser.returnResult();

        assertTrue(shown() instanceof EntranceFragment);
        assertTrue(activity.findViewById(R.id.btnLogin).isShown());
        assertNull(activity.getGooidManager().getGooidTicket());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("TOKEN_CERTIFICATION", ""));
        assertNull(server.user(GOOID));
    }
}
