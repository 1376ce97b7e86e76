package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import server.StandinServer;

/**
 * Base of the job tests: the server stand-in runs for each test, and the app starts from
 * MainActivity, its launcher, as a person would use it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String GOOID = "taro";
    protected static final String PASSWORD = "secret1";

    protected StandinServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() {
        server = StandinServer.start();
        server.addAccount(GOOID, PASSWORD);
    }

    @After
    public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    /** Launches the app. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The terms were accepted at an earlier start. */
    protected void termsAccepted() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TermAccepted", true).putBoolean(Constant.KEY_ACCEPT_124, true).apply();
    }

    /** The goo ID account was signed in at an earlier start (its ticket is in the AccountManager). */
    protected void signedInBefore(String gooid) {
        Map<String, String> cookies = server.login(gooid);
        StringBuilder token = new StringBuilder();
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            if (token.length() > 0) token.append(';');
            token.append(c.getKey()).append('=').append(c.getValue());
        }
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(gooid, "jp.co.ralsanor.gooid.sdk");
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, "GOOIDTICKET", token.toString());
    }

    /**
     * A returning user: terms accepted, signed in, and past the profile wizard (a nickname is set
     * on the first start). Ends on home.
     */
    protected MainActivity startAtHome() {
        termsAccepted();
        signedInBefore(GOOID);
        launch();
        waitUntil(() -> shown() instanceof TimelineFragment || shown() instanceof ProfileFragment);
        if (shown() instanceof ProfileFragment) {
            EditText nickname = activity.findViewById(R.id.etNickNameText);
            nickname.setText("たろう");
            click(R.id.registerButton);
            waitUntil(() -> shown() instanceof TimelineFragment);
        }
        return activity;
    }

    /** The screen in the fragment container. */
    protected Fragment shown() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        assertTrue("not shown: " + activity.getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The app's got.db helper is a static singleton that outlives a test, and with it the
     * database file: each test leaves got.db empty for the next one.
     */
    @After
    public void removeLocalDatabase() {
        android.database.sqlite.SQLiteDatabase db = jp.ne.gallenor.got.api.db.DBHelper.open();
        if (db == null) return;
        String path = db.getPath();
        db.close();
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new java.io.File(path));
    }
}
