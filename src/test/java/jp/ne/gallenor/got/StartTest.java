/*
 * Checks the first start: the terms in wizard mode, the entrance, the later start that skips the
 * terms, a signed-in user who has only the earlier acceptance, the offline alert, the version
 * dialog and the tracker. AppTest supplies launch(), shown(), click(), the controller, activity
 * and server fields, and startAtHome/signedInBefore. A relaunch destroys the controller and calls
 * launch() again, so the second activity reads the preferences the first one wrote. messagesShown
 * reads every dialog Robolectric has recorded as shown since the test began.
 */
package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/** Jobs 1, 2, 8 and 9: the app's first start, the terms, the version check and the tracker. */
public class StartTest extends AppTest {

    @Test
    public void aFreshInstallShowsTheTermsInWizardModeThenTheEntrance() {
        launch();
        assertTrue(shown() instanceof TosFragment);
        assertTrue(((TosFragment) shown()).isWizardMode());
        // While the terms are shown as a wizard step, both the bottom navigation and the toolbar's
        // back control stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loToolBarBack).getVisibility());

        waitUntil(() -> activity.findViewById(R.id.acceptButton).isEnabled());
        click(R.id.acceptButton);

        assertTrue(shown() instanceof EntranceFragment);
        assertTrue(activity.findViewById(R.id.btnLogin).isShown());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Accepting writes both the older TermAccepted flag and the KEY_ACCEPT_124 flag; the later
        // tests depend on each of them.
        assertTrue(pref.getBoolean("TermAccepted", false));
        assertTrue(pref.getBoolean(Constant.KEY_ACCEPT_124, false));

        // a later start skips the terms
        controller.pause().stop().destroy();
        // With both flags set and no sign-in, the second start goes to RequireLoginGooIDFragment
        // without the terms.
        launch();
        assertTrue(shown() instanceof RequireLoginGooIDFragment);
    }

    @Test
    public void aSignedInUserOfTheEarlierTermsAcceptsTheseOnceAndGoesOn() {
        // Only TermAccepted is set, not KEY_ACCEPT_124, so this user still meets the terms once;
        // apply() updates the in-memory preferences at once, before launch reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TermAccepted", true).apply();
        signedInBefore(GOOID);
        launch();
        assertTrue(shown() instanceof TosFragment);

        waitUntil(() -> activity.findViewById(R.id.acceptButton).isEnabled());
        click(R.id.acceptButton);
        // A signed-in user goes on to the profile screen after accepting, rather than to the
        // entrance.
        waitUntil(() -> shown() instanceof ProfileFragment);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(Constant.KEY_ACCEPT_124, false));

        controller.pause().stop().destroy();
        launch();
        // Now that KEY_ACCEPT_124 is stored, a relaunch does not show the terms again.
        assertFalse(shown() instanceof TosFragment);
        waitUntil(() -> shown() instanceof ProfileFragment);
    }

    @Test
    public void offlineTheAcceptButtonIsOffAndTheAlertShowsOnce() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active default network on the shadow, the app sees itself offline from launch.
        network.setDefaultNetworkActive(false);
        launch();
        waitUntil(() -> !messagesShown().isEmpty());
        long end = System.currentTimeMillis() + 2500;  // more ticks of the one-second poll
        // Waiting this long lets the poll run twice more, so a repeated alert would show up in
        // messagesShown.
        waitUntil(() -> System.currentTimeMillis() > end);

        // Exactly one message proves the alert is shown once even though the check keeps running.
        assertEquals(List.of("本体がネットワークに接続されていません。 初回起動時はネットワーク環境が必要です。"), messagesShown());
        assertFalse(activity.findViewById(R.id.acceptButton).isEnabled());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("TermAccepted", false));

        // Restoring the network must enable the button in the same activity, without a relaunch.
        network.setDefaultNetworkActive(true);
        waitUntil(() -> activity.findViewById(R.id.acceptButton).isEnabled());
    }

    @Test
    public void anUpToDateAppShowsNoUpdateDialogAndAForcedUpdateShowsIts() {
        startAtHome();  // its last answers come after the version's
        assertEquals(List.of(), messagesShown());

        // After the server's version answer changes, a relaunch must show the forced-update
        // message.
        server.setAppVersion("1.3.0", "1.3.0");
        controller.pause().stop().destroy();
        launch();
        waitUntil(() -> !messagesShown().isEmpty());
        assertEquals(List.of(activity.getString(R.string.msg_app_version_force)), messagesShown());
        // Picks the first dialog that has a message view; get() would throw if none existed, but
        // the waitUntil above already proved one is shown.
        Dialog update = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(android.R.id.message) != null).findFirst().get();
        update.onBackPressed();
        // The dialog stays up after a back press, so the forced update cannot be dismissed that
        // way.
        assertTrue(update.isShowing());
    }

    @Test
    public void theTrackerIsConfiguredFromGlobalTracker() {
        App app = App.Companion.getInstance();
        assertEquals("UA-00000000-1", app.getTracker().get("&tid"));
        // Reference equality: getTracker returns the same instance on every call.
        assertTrue(app.getTracker() == app.getTracker());
    }

    /** The messages of the dialogs shown so far (their android.R.id.message). */
    private static List<String> messagesShown() {
        // Dialogs without an android.R.id.message view are skipped; the list keeps the order in
        // which the dialogs were shown.
        return ShadowDialog.getShownDialogs().stream()
                .map(d -> (TextView) d.findViewById(android.R.id.message))
                .filter(t -> t != null)
                .map(t -> t.getText().toString())
                .collect(Collectors.toList());
    }
}
