package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aigestudio.wheelpicker.WheelPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import jp.ne.gallenor.got.api.db.DBHelper;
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
        closeDatabase();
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
        settle();
        return activity;
    }

    /**
     * Waits until none of the app's requests runs any more (ApiClient runs each on an AsyncTask, and
     * a result may start the next), so that a test changes the server's state between, not during,
     * the screen's loads.
     */
    protected void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitUntil(() -> {
            quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
            return quiet[0] >= 3;
        });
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

    /** got.db's helper is a static of the app that outlives a test: the next test gets a new database. */
    private static void closeDatabase() {
        try {
            Field field = DBHelper.class.getDeclaredField("helper");
            field.setAccessible(true);
            DBHelper helper = (DBHelper) field.get(null);
            if (helper != null) helper.close();
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Row `position` of a list, scrolled into view. */
    protected View row(RecyclerView list, int position) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Turns the open wheel dialog (DialogChooseNumber, DialogChooseGender) by some rows, then 決定. */
    protected void pick(int rows) {
        DialogFragment dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.wheelPicker) != null) {
                dialog = (DialogFragment) f;
            }
        }
        assertTrue("no wheel shown", dialog != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        WheelPicker wheel = dialog.requireView().findViewById(R.id.wheelPicker);
        float row = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, wheel.getResources().getDisplayMetrics());
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y - rows * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y - rows * row, 0));
        dialog.requireView().findViewById(R.id.tvOk).performClick();
        idle();
    }

    /** Every text of the dialogs shown now. */
    protected static String dialogText() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    protected static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The shown text view with exactly this text (list rows included), or null. */
    protected TextView find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    protected static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (a RecyclerView's child) that shows this text. */
    protected View row(String text) {
        waitUntil(() -> find(text) != null);
        View view = find(text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** A person scrolls the shown lists down a little, or back to the top at their end (false: keep looking). */
    protected boolean scroll() {
        scroll(activity.getWindow().getDecorView());
        return false;
    }

    protected static void scroll(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            // at the end, start again from the top
            if (view.canScrollVertically(1)) view.scrollBy(0, 200);
            else ((RecyclerView) view).scrollToPosition(0);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scroll(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Taps the list row that shows this text. */
    protected void clickText(String text) {
        waitUntil(() -> find(text) != null || scroll());
        View view = find(text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }
    /** A request of the main frame, as a WebView hands it to shouldOverrideUrlLoading. */
    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
