/*
 * Robolectric tests that drive GooidManager against a StandinServer, which is started for each
 * test with one seeded account. Each flow starts from Host. The test walks the SDK screens with
 * GooidBrowser and returns results innermost first, web page and then chooser, and Host passes
 * whatever reaches it to GooidManager.onActivityResult. Outcomes are read from the recording
 * Callback, the platform AccountManager and the manager's getters, and tickets are also checked
 * against the server. Refresh opens no screen, so it is awaited with waitUntil.
 */
package jp.co.ralsanor.gooid.sdk;

import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import jp.ne.gallenor.got.GooidBrowser;
import server.StandinServer;

/** Jobs 54–57: the goo ID SDK's sign-in, registration, ticket refresh and local state. */
@RunWith(RobolectricTestRunner.class)
public class GooidManagerTest {

    /** An app screen that hands the SDK's results to GooidManager, as the app's activity does. */
    public static class Host extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Passes on every result whatever its request code, so the manager decides which
            // pending flow a result belongs to.
            GooidManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Records what the SDK reports. */
    static class Callback implements GooidManagerCallback<GooidAuthResult> {
        /**
         * Each stays null or false until its callback runs, and tests read them after the last
         * returnResult or after waitUntil.
         */
        GooidAuthResult success;
        GooidException error;
        boolean cancelled;

        @Override
        public void onSuccess(GooidAuthResult result) {
            success = result;
        }

        @Override
        public void onError(GooidException e) {
            error = e;
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }

        boolean done() {
            // True once any of the three outcomes has arrived. The refresh test passes this to
            // waitUntil as its condition.
            return success != null || error != null || cancelled;
        }
    }

    private StandinServer server;
    private Host host;
    private GooidManager manager;

    @Before
    public void setUp() {
        server = StandinServer.start();
        server.addAccount("taro", "secret1");
        host = Robolectric.buildActivity(Host.class).setup().get();
        manager = GooidManager.getInstance(host);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String storedAccount() {
        android.accounts.Account[] accounts =
                AccountManager.get(host).getAccountsByType(GooidConst.DEFAULT_ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0].name;
    }

    /** The server knows the ticket: its complete page names the account. */
    private String accountOfTicket(GooidTicket ticket) {
        // Sends the ticket's NGAUTH2 cookie to the complete page. If that page's text names the
        // account, the server itself accepts this ticket, which goes beyond the ticket simply
        // being stored locally.
        return GooidBrowser.get(GooidBrowser.COMPLETE_URL, "NGAUTH2=" + ticket.getCookieValue("NGAUTH2"));
    }

    @Test
    public void signInWithGooidStoresTheIssuedTicket() {
        Callback callback = new Callback();
        manager.login(host, callback);
        // Nothing waits here, so the assertions below rely on signIn having carried the flow all
        // the way back to Host before it returns.
        GooidBrowser.signIn(host, "taro", "secret1");

        assertNotNull(callback.success);
        GooidTicket ticket = callback.success.getGooidTicket();
        assertEquals("taro", storedAccount());
        assertEquals(ticket.getCookieValue("NGAUTH2"), manager.getGooidTicket().getCookieValue("NGAUTH2"));
        assertTrue(accountOfTicket(ticket).contains("taro でログインしました"));
    }

    @Test
    public void aWrongPasswordGivesNoTicketAndBackCancels() {
        Callback callback = new Callback();
        manager.login(host, callback);
        // open(host) gives the first SDK screen, and the button click followed by next() moves on
        // to the web sign-in page.
        GooidBrowser.Screen chooser = GooidBrowser.open(host).click(R.id.gooidsdk_button_login_gooid);
        GooidBrowser.Screen web = chooser.next();

        assertFalse(GooidBrowser.submit(web, "taro", "wrong"));
        web.back();
        web.returnResult();
        // Backing out of the web page alone must not end the flow, so the chooser has to still be
        // running.
        assertFalse(chooser.activity.isFinishing());
        // Only backing out of the chooser as well ends the flow, which reaches the callback as
        // onCancel and must leave no ticket or account behind.
        chooser.back();
        chooser.returnResult();

        assertTrue(callback.cancelled);
        assertNull(callback.success);
        assertNull(storedAccount());
        assertNull(manager.getGooidTicket());
    }

    @Test
    public void signInWithGoogleReachesTheLinkedGooid() {
        // Links the seeded account to a Google identity on the server, so signing in with that
        // Google account leads to it.
        server.linkPartner("taro", "google", "standin-auth-code-taro.gmail");
        Callback callback = new Callback();
        manager.login(host, callback);
        GooidBrowser.Screen chooser = GooidBrowser.open(host).click(R.id.gooidsdk_button_login_google_sdk_mask);
        // The chooser starts the Google account picker for a result. The test takes that intent
        // and answers it itself, using data from Auth.chooseGoogleAccount.
        ShadowActivity.IntentForResult google = shadowOf(chooser.activity).getNextStartedActivityForResult();
        shadowOf(chooser.activity).receiveResult(google.intent, Activity.RESULT_OK,
                Auth.chooseGoogleAccount(google.intent, "taro.gmail"));
        GooidBrowser.Screen web = chooser.next();
        web.returnResult();
        chooser.returnResult();

        assertNotNull(callback.success);
        assertEquals("taro", storedAccount());
        assertTrue(accountOfTicket(callback.success.getGooidTicket()).contains("taro でログインしました"));
    }

    @Test
    public void registerWithGoogleDirectlyReturnsTheNewGooid() {
        Callback callback = new Callback();
        // Because the Google provider is given, the picker starts as soon as the first screen
        // opens, with no button click.
        manager.register(host, GooidProviderId.Google, callback);
        GooidBrowser.Screen chooser = GooidBrowser.open(host);
        ShadowActivity.IntentForResult google = shadowOf(chooser.activity).getNextStartedActivityForResult();
        shadowOf(chooser.activity).receiveResult(google.intent, Activity.RESULT_OK,
                Auth.chooseGoogleAccount(google.intent, "hanako.gmail"));
        assertFalse(chooser.activity.isFinishing());
        GooidBrowser.Screen web = chooser.next();
        web.returnResult();
        chooser.returnResult();

        assertNotNull(callback.success);
        // The new account's name is not known in advance, so the test reads it from
        // AccountManager, and the server must name that same account for the ticket.
        assertTrue(accountOfTicket(callback.success.getGooidTicket()).contains(storedAccount() + " でログインしました"));
    }

    @Test
    public void aDirectLoginOrRegistrationOpensItsPageOnceThroughARotation() {
        manager.login(host, GooidProviderId.GooId, new Callback());
        opensOnceThroughARotation(GooidChooseIdActivity.class);
        manager.register(host, GooidProviderId.GooId, new Callback());
        opensOnceThroughARotation(GooidChooseId4RegisterActivity.class);
    }

    private void opensOnceThroughARotation(Class<? extends Activity> type) {
        // getNextStartedActivityForResult removes the intent it returns. So the second call picks
        // up the registration intent, not the login intent again.
        ActivityController<? extends Activity> chooser =
                Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivityForResult().intent).setup();
        assertNotNull(shadowOf(chooser.get()).getNextStartedActivityForResult());
        // recreate() destroys and rebuilds the activity the way a rotation does, and the rebuilt
        // activity must not start the page a second time.
        chooser.recreate();
        assertNull(shadowOf(chooser.get()).getNextStartedActivityForResult());
    }

    @Test
    public void registerANewGooidForTheServiceThenLinkTheServiceAgain() {
        Callback callback = new Callback();
        manager.registerGooidAndService(host, callback);
        GooidBrowser.Screen chooser = GooidBrowser.open(host).click(R.id.gooidsdk_button_register_mail);
        GooidBrowser.Screen web = chooser.next();
        assertTrue(GooidBrowser.submit(web, "hanako", "pass99"));
        web.returnResult();
        chooser.returnResult();
        assertNotNull(callback.success);
        assertEquals("hanako", storedAccount());
        assertTrue(accountOfTicket(manager.getGooidTicket()).contains("hanako でログインしました"));

        // registerService: the existing ticket's cookies go with the request, no form
        Callback again = new Callback();
        manager.registerService(host, manager.getGooidTicket(), again);
        GooidBrowser.Screen service = GooidBrowser.open(host);
        // Returns true when the page finished without asking for input. It is the flow's only
        // screen, so one returnResult completes the flow.
        assertTrue(GooidBrowser.visit(service));
        service.returnResult();
        assertNotNull(again.success);
        assertEquals("hanako", storedAccount());
    }

    @Test
    public void refreshRotatesTheTicketAndAReplacedTicketIsRefused() {
        manager.login(host, new Callback());
        GooidBrowser.signIn(host, "taro", "secret1");
        GooidTicket old = manager.getGooidTicket();

        Callback refreshed = new Callback();
        // No screen opens for a refresh and the answer arrives later, so the test waits on done.
        manager.refreshGooidTicket(old, refreshed);
        waitUntil(refreshed::done);
        assertNotNull(refreshed.success);
        String rotated = manager.getGooidTicket().getCookieValue("NGAUTH2");
        // Refreshing must issue a new NGAUTH2 value, and the manager must store exactly the value
        // the callback received.
        assertNotEquals(old.getCookieValue("NGAUTH2"), rotated);
        assertEquals(refreshed.success.getGooidTicket().getCookieValue("NGAUTH2"), rotated);

        Callback stale = new Callback();
        manager.refreshGooidTicket(old, stale);
        waitUntil(stale::done);
        // Refreshing with the replaced ticket is refused through onError, and the refusal leaves
        // the current ticket untouched.
        assertNotNull(stale.error);
        assertEquals(rotated, manager.getGooidTicket().getCookieValue("NGAUTH2"));
    }

    @Test
    public void ticketAndDocomoLinkStateThenLocalLogout() {
        manager.login(host, new Callback());
        GooidBrowser.Screen chooser = GooidBrowser.open(host).click(R.id.gooidsdk_button_login_docomo);
        GooidBrowser.Screen web = chooser.next();
        assertTrue(GooidBrowser.submit(web, "taro", "secret1"));
        web.returnResult();
        chooser.returnResult();

        assertNotNull(manager.getGooidTicket());
        assertNotNull(manager.getNGN4G());
        assertTrue(manager.isDaccountLinked());

        // Only the local effects of logout are checked: the ticket, getNGN4G, the link flag and
        // the AccountManager entry must all end up cleared.
        manager.logout();
        assertNull(manager.getGooidTicket());
        assertNull(manager.getNGN4G());
        assertFalse(manager.isDaccountLinked());
        assertNull(storedAccount());
    }
}
