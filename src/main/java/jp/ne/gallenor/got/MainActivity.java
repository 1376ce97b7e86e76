/*
 * Hosts every screen in one container and drives the app's start. onCreate sets up the API
 * clients, the login flag and an invitation group taken from the launch link; start() then leads
 * to the terms, the login screen, or initDataUser. initDataUser renews the GPS certification,
 * posts the ticket cookies forward, sends the FCM token, and loads the join requests and the
 * members; goToNextWizard then opens the profile or home. Fragments call the public methods for
 * navigation, API-key renewal with a retry, logout, information, location and the invitation
 * steps, which share savedGroupID, the progress dialog and the check loop.
 */
package jp.ne.gallenor.got;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import jp.co.ralsanor.gooid.sdk.GooidAuthResult;
import jp.co.ralsanor.gooid.sdk.GooidException;
import jp.co.ralsanor.gooid.sdk.GooidManager;
import jp.co.ralsanor.gooid.sdk.GooidManagerCallback;
import jp.co.ralsanor.gooid.sdk.GooidTicket;
import jp.ne.gallenor.got.api.EnvelopeAPI;
import jp.ne.gallenor.got.api.GpsAPI;
import jp.ne.gallenor.got.api.db.DBWrapper;
import jp.ne.gallenor.got.api.db.entity.Profile;
import jp.ne.gallenor.got.api.db.entity.User;
import jp.ne.gallenor.got.api.util.JSONParser;
import jp.ne.gallenor.got.model.invitaion.ErrorResponse;
import jp.ne.gallenor.got.ui.setting.SettingFragment;
import jp.ne.gallenor.got.util.DialogUtils;
import jp.ne.gallenor.got.util.Utils;

/**
 * The one host activity: the toolbar, the information strip, the fragment container and the bottom
 * navigation; the start sequence (terms, goo ID login, user data, profile wizard, home), the API
 * key renewal, the invitation flow and the session.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * The preference key under which postCertification stores the API key and from which token()
     * reads it.
     */
    private static final String TOKEN_KEY = "TOKEN_CERTIFICATION";
    /** Seconds between two checks of a sent join request. */
    private static final long INVITATION_CHECK_INTERVAL = 5;

    /** Where the current login or wizard started. */
    public enum From {
        Wizard, AddLight
    }

    /** Repeats a request after the API key was renewed. */
    public interface RePostApi {
        void rePost();
    }

    private GooidManager gooidManager;
    public EnvelopeAPI api;
    public From from;
    public ProgressDialogFragment progressDialog;
    /** The group of an invitation link, -1 for none. */
    public int savedGroupID = -1;
    /**
     * Set at start from whether a ticket exists, then changed by login, registration and session
     * expiry; checkSessionExpirate compares it with the current ticket.
     */
    private boolean gooIdLogined;
    public boolean isGetInvitationRequestListNotEmpty;
    private final MutableLiveData<Boolean> isGetInvitationRequestListNotEmptyLivedata = new MutableLiveData<>();
    /**
     * While this is true, getInvitationRequestList sends nothing, so only one such request is out
     * at a time.
     */
    public boolean getInvitationRequestListLoading;
    public Dialog dialogInvitationWithCode;
    public boolean dialogInvitationWithCodeShowing;
    /**
     * The running periodic check of a sent join request, or null when none runs.
     */
    public Disposable invitationCheckLoopDisposable;

    private BottomNavigationView navigation;
    /**
     * Set while a fragment's onBackKey runs, so a back press that reaches onBackPressed from
     * inside it goes to the default handling instead of recursing.
     */
    private boolean dispatchingBackKey;
    /**
     * Limits showExpiredSessionDialog to one open dialog until that dialog is confirmed.
     */
    private boolean expiredSessionDialogShown;
    /**
     * The newest location fix that getLocation has seen, kept between calls.
     */
    private Location lastLocation;
    /** Information of type 2 are disaster alerts, the others notices. */
    private static final int INFORMATION_TYPE_ALERT = 2;
    /**
     * Handed out by getNotices and getAlerts; getInformation replaces both lists together on each
     * successful parse.
     */
    private final List<Information> notices = new ArrayList<>();
    private final List<Information> alerts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered as the current activity here and again in onResume; onDestroy clears it only
        // if it still points to this activity.
        App.Companion.getInstance().setCurrentActivity(this);
        // The API client is created before anything below uses api, including checkAppVersion and
        // start.
        EnvelopeAPI.createInstance(this);
        api = EnvelopeAPI.getInstance();
        gooidManager = GooidManager.getInstance(this);
        // Signed in means a ticket is stored at this moment; losing the ticket later is detected
        // by checkSessionExpirate.
        gooIdLogined = gooidManager.getGooidTicket() != null;

        findViewById(R.id.tvADLDetailsSetting).setVisibility(View.GONE);
        ((RecyclerView) findViewById(R.id.rcvInformation)).setLayoutManager(new LinearLayoutManager(this));
        navigation = findViewById(R.id.navigation);
        BottomNavigationViewHelper.INSTANCE.disableShiftMode(navigation);
        // Each tab loads its screen as the only one; an unknown item returns false, so that tab is
        // not selected.
        navigation.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.navigation_home) loadFragment(new TimelineFragment());
            else if (id == R.id.navigation_device) loadFragment(new DeviceFragment());
            else if (id == R.id.navigation_setting) loadFragment(new SettingFragment());
            else return false;
            return true;
        });

        // An invitation link (…/invitation/<code>) names the group to join.
        Intent intent = getIntent();
        // Only a plain link in the intent data is read here; a dynamic link goes to the listeners
        // below.
        if (intent.getData() != null) {
            savedGroupID = Utils.INSTANCE.getGroupIdFromUrl(intent.getData().toString());
        }
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this, DynamicLinkSuccessListener.INSTANCE)
                .addOnFailureListener(this, DynamicLinkFailureListener.INSTANCE);

        checkAppVersion();
        // When the activity is re-created with saved state, the fragment manager restores the
        // screens, so the start sequence runs only on a fresh start.
        if (savedInstanceState == null) start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.Companion.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the periodic join-request check, whose ticks call this activity's methods.
        stopInvitationCheckLoop();
        // A newer activity may already be registered, and clearing the field then would drop that
        // one.
        if (App.Companion.getInstance().getCurrentActivity() == this) {
            App.Companion.getInstance().setCurrentActivity(null);
        }
        super.onDestroy();
    }

    /** The terms gate, then the entrance, or the user's data when a goo ID is signed in. */
    private void start() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both acceptance flags must be set; if either is missing, the terms are shown again in
        // wizard mode, with the invitation group and the login state passed along.
        boolean termAccepted = pref.getBoolean("TermAccepted", false)
                && pref.getBoolean(Constant.KEY_ACCEPT_124, false);
        if (!termAccepted) {
            navigation.setVisibility(View.GONE);
            TosFragment tos = new TosFragment();
            tos.setWizardMode(true);
            Bundle args = new Bundle();
            args.putInt("groupId", savedGroupID);
            args.putBoolean(Constant.KEY_IS_GOOID_LOGINED, gooIdLogined);
            tos.setArguments(args);
            loadFragment(tos);
        } else if (!gooIdLogined) {
            navigation.setVisibility(View.GONE);
            loadFragment(new RequireLoginGooIDFragment());
        } else {
            initDataUser(savedGroupID);
        }
    }

    // ---------------------------------------------------------------- navigation

    /** Shows the fragment as the one screen, dropping the back stack. */
    public void loadFragment(Fragment fragment) {
        findViewById(R.id.tvADLDetailsSetting).setVisibility(View.GONE);
        // Only the new fragment receives database changes, and only if it listens for them; any
        // other fragment clears the listener, so the old screen stops receiving them.
        if (api != null) {
            api.setDBChangeListener(fragment instanceof EnvelopeAPI.DBChangeListener
                    ? (EnvelopeAPI.DBChangeListener) fragment : null);
        }
        FragmentManager fm = getSupportFragmentManager();
        // Popping with a null name and the INCLUSIVE flag empties the whole back stack before the
        // replace.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commitAllowingStateLoss lets this run from API callbacks after onSaveInstanceState, at
        // the cost of losing the change if the state is later restored.
        fm.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    public void addFragmentBackStack(Fragment fragment) {
        addFragmentBackStack(fragment, null);
    }

    /** Shows the fragment on top of the current one; back (or backStackFragment) returns. */
    public void addFragmentBackStack(Fragment fragment, String tag) {
        // replace removes the current fragment's view; a pop brings that fragment back from the
        // back-stack entry saved under the same tag.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Shows the fragment over the current one, which stays (hidden) with its view and state: it
     * waits for the fragment's result (target fragment). Back returns to it.
     */
    public void addFragmentToBackStack(Fragment fragment, String tag) {
        if (fragment == null) return;
        // The current fragment is hidden, not removed, so its view and fields survive until the
        // pop shows it again.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        getSupportFragmentManager().beginTransaction().hide(current).add(R.id.container, fragment, tag)
                .addToBackStack(tag).commitAllowingStateLoss();
    }

    public void backStackFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /** Returns to the screen that was pushed under this tag. */
    public void backStackFragment(String tag) {
        // Flag 0 pops the entries above the one with this tag and keeps that entry itself.
        getSupportFragmentManager().popBackStack(tag, 0);
    }

    /** The back key goes to the shown screen's onBackKey(); a screen that hands it back pops. */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (!dispatchingBackKey && fragment != null) {
            Method onBackKey = null;
            try {
                // Looked up by reflection, so any public no-argument onBackKey on the shown
                // fragment takes over the back key; getMethod finds only public methods.
                onBackKey = fragment.getClass().getMethod("onBackKey");
            } catch (NoSuchMethodException e) {
                // this screen has no own back handling
            }
            if (onBackKey != null) {
                // Once a fragment defines onBackKey, the default pop is skipped and the fragment
                // must navigate itself; HistoryDetailDayFragment does so through
                // backStackFragment.
                dispatchingBackKey = true;
                try {
                    onBackKey.invoke(fragment);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // An exception thrown inside onBackKey reaches here wrapped in
                    // InvocationTargetException and is rethrown unchecked.
                    throw new IllegalStateException(e);
                } finally {
                    dispatchingBackKey = false;
                }
                return;
            }
        }
        super.onBackPressed();
    }

    // ---------------------------------------------------------------- goo ID and session

    public GooidManager getGooidManager() {
        return gooidManager;
    }

    public boolean isGooIdLogined() {
        return gooIdLogined;
    }

    public void setGooIdLogined(boolean gooIdLogined) {
        this.gooIdLogined = gooIdLogined;
    }

    /** Signs in with goo ID; what follows depends on where the login started. */
    public void gooIdLogin(From from) {
        // Stored before the login, so initDataUser, which runs on success, can tell where the
        // login started.
        this.from = from;
        gooidManager.login(this, new GooidManagerCallback<GooidAuthResult>() {
            @Override
            public void onSuccess(GooidAuthResult result) {
                gooIdLogined = true;
                // savedGroupID carries an invitation from the launch link into the data load.
                initDataUser(savedGroupID);
            }

            @Override
            public void onError(GooidException e) {
                Log.w(TAG, "gooIdLogin: onError", e);
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.msg_login_failed)
                        .setPositiveButton(R.string.ok, FailureDialogClickListener.INSTANCE)
                        .show();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "gooIdLogin: onCancel");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded to the SDK, which receives here the results of screens it started from this
        // activity.
        gooidManager.onActivityResult(requestCode, resultCode, data);
    }

    /** Permissions that a screen asked for through the activity go back to that screen. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only the fragment currently in the container is told; a fragment that asked and has
        // since been replaced receives nothing.
        if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The signed-in goo ID's cookies, name to value. */
    private Map<String, String> ticketCookies() {
        Map<String, String> cookies = new HashMap<>();
        GooidTicket ticket = gooidManager.getGooidTicket();
        // Without a ticket or without cookies, the map is returned empty.
        if (ticket != null && ticket.getHttpsCookies() != null) {
            for (HttpCookie cookie : ticket.getHttpsCookies()) cookies.put(cookie.getName(), cookie.getValue());
        }
        return cookies;
    }

    private String token() {
        // Returns an empty string when no key has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(TOKEN_KEY, "");
    }

    /**
     * After login (or at start while signed in): API key, the user (got.db), the FCM token, then
     * the members; GetMembersCallback goes on with the wizard.
     */
    public void initDataUser(int groupId) {
        savedGroupID = groupId;
        // A null from means a plain start, which is handled as the wizard path.
        if (from == null) from = From.Wizard;
        showProgress();
        // A shared GooidManager built while signed out holds no account; asking with this Context
        // replaces it, so GpsAPI's next ask builds one that reads the account signed in now.
        GooidManager.getInstance(this);
        // The steps run in order: certification, then the forward post, then the FCM token, the
        // join requests and the members. A failure at either network step ends the chain with the
        // progress dialog closed.
        GpsAPI.getInstance().postCertification(new GpsAPI.CompletionWithJSON<Object>() {
            @Override
            public void completion(Object json) {
                api.postForward(ticketCookies(), (result, responseCode, errorDetail) -> {
                    if (result != EnvelopeAPI.Result.Success) {
                        dismissProgress();
                        return;
                    }
                    sendFcmToken();
                    getInvitationRequestList();
                    // The add-light path opens the tag screen at once, yet getMembers below still
                    // runs.
                    if (from == From.AddLight) {
                        dismissProgress();
                        from = null;
                        navigation.setVisibility(View.VISIBLE);
                        loadFragment(new AddTagFragment());
                    }
                    getMembers();
                });
            }

            @Override
            public void onFailed(String message) {
                dismissProgress();
            }

            @Override
            public void onRecall() {
            }
        });
    }

    private void sendFcmToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token fetch sends nothing and is not retried here.
            if (task.isSuccessful()) {
                api.putFCM(task.getResult(), (result, responseCode, errorDetail) ->
                        Log.d(TAG, "putFCM: " + result));
            }
        });
    }

    public void getMembers() {
        api.getMembers(new GetMembersCallback(this));
    }

    /** The profile when the user has none yet (no nickname), else home. */
    public void goToNextWizard() {
        dismissProgress();
        from = null;
        User user = DBWrapper.getUser();
        Profile profile = user == null ? null : DBWrapper.getProfile(user);
        // The profile step opens only when a user row exists and its profile or nickname is
        // missing; with no user at all, home is shown.
        if (user != null && (profile == null || TextUtils.isEmpty(profile.getNickname()))) {
            ProfileFragment profileFragment = new ProfileFragment();
            profileFragment.setWizardMode(true);
            loadFragment(profileFragment);
        } else {
            getInformation();
            findViewById(R.id.toolBar).setVisibility(View.VISIBLE);
            navigation.setVisibility(View.VISIBLE);
            // Selecting the home item triggers the listener set in onCreate, which loads the
            // timeline.
            navigation.setSelectedItemId(R.id.navigation_home);
        }
    }

    /** Renews the API key with the goo ID cookies, then repeats the request. */
    public void postCertification(Map<String, String> map, RePostApi listener) {
        // The map holds cookie names to values, as built by ticketCookies.
        api.postCertification(map, (result, responseCode, errorDetail, json) -> {
            // Any other result, or a failed ticket refresh, ends without a retry and without a
            // message.
            if (result == EnvelopeAPI.Result.Success) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(TOKEN_KEY, json.optString("token")).apply();
                listener.rePost();
            } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                // the ticket itself is stale: renew it, and certify again
                GpsAPI.getInstance().refreshGooIdTicket(new GpsAPI.CompletionWithJSON<Object>() {
                    @Override
                    public void completion(Object object) {
                        // rePost runs the caller's request again; if that request gets
                        // ResponRepeat once more, the caller comes back to this method.
                        listener.rePost();
                    }

                    @Override
                    public void onFailed(String message) {
                    }

                    @Override
                    public void onRecall() {
                    }
                }, gooidManager.getGooidTicket());
            }
        });
    }

    /** Signed in before, but the goo ID account is gone: the expired-session dialog. */
    public boolean checkSessionExpirate() {
        if (gooIdLogined && gooidManager.getGooidTicket() == null) {
            showExpiredSessionDialog();
            return true;
        }
        return false;
    }

    public void showExpiredSessionDialog() {
        // While one dialog is open, further calls return here, so several failing requests show
        // only one dialog.
        if (expiredSessionDialogShown) return;
        expiredSessionDialogShown = true;
        DialogUtils.INSTANCE.showDialog(this, getString(R.string.label_token_expired), getString(R.string.ok), false,
                () -> {
                    expiredSessionDialogShown = false;
                    // The session can't be renewed, so neither can the server logout (its 401 would
                    // bring this dialog back): sign out here, as LogoutCompleteListener does.
                    gooidManager.logout();
                    // With the flag cleared, EntranceFragment treats the user as signed out and
                    // switches to wizard mode, and the reset group drops any pending invitation.
                    gooIdLogined = false;
                    savedGroupID = -1;
                    loadFragment(new EntranceFragment());
                }, false);
    }

    /** Logs out at the server with the FCM token, then locally (LogoutCompleteListener). */
    public void logout() {
        // The outcome is handled only in LogoutCompleteListener; nothing in this method changes
        // the login flag.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new LogoutCompleteListener(new LogoutHandler(this)));
    }

    // ---------------------------------------------------------------- information and version

    /** Notices and disaster alerts for the user's region. */
    public void getInformation() {
        api.getInformation((result, responseCode, errorDetail, json) -> {
            if (result != EnvelopeAPI.Result.Success) return;
            List<jp.ne.gallenor.got.api.db.entity.Information> list = JSONParser.parseInformation(json);
            // A null parse leaves the previous lists as they were; only a successful parse
            // replaces both.
            if (list == null) return;
            notices.clear();
            alerts.clear();
            // Type 2 goes to alerts and every other type, unknown ones included, goes to notices;
            // each entry keeps its title, description and URL.
            for (jp.ne.gallenor.got.api.db.entity.Information i : list) {
                (i.getType() == INFORMATION_TYPE_ALERT ? alerts : notices)
                        .add(new Information(i.getTitle(), i.getDescription(), i.getUrl()));
            }
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            // Only a timeline on screen is told to refresh; any other screen reads the lists when
            // it asks for them.
            if (fragment instanceof TimelineFragment) ((TimelineFragment) fragment).showInformation();
        });
    }

    public List<Information> getNotices() {
        return notices;
    }

    public List<Information> getAlerts() {
        return alerts;
    }

    /** A forced update below android.force, an optional one below android.any. */
    private void checkAppVersion() {
        api.getAppVersion((result, responseCode, errorDetail, json) -> {
            if (result != EnvelopeAPI.Result.Success || json == null) return;
            // versions.get(0) is the forced minimum and get(1) the optional one, so the list needs
            // both entries.
            List<String> versions = JSONParser.parseAppVersion(json);
            if (versions == null) return;
            String installed = BuildConfig.VERSION_NAME;
            // The forced check comes first, so at most one dialog appears. For example, installed
            // 1.2.0 with a forced minimum of 1.3.0 shows the non-cancelable dialog. With a forced
            // minimum of 1.0 and an optional one of 1.2.1, it shows the optional dialog instead.
            if (compareVersion(installed, versions.get(0)) < 0) {
                new AlertDialog.Builder(this).setMessage(R.string.msg_app_version_force)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, AppVerCheckDialogClickListener.INSTANCE).show();
            } else if (compareVersion(installed, versions.get(1)) < 0) {
                new AlertDialog.Builder(this).setMessage(R.string.msg_app_version_any)
                        .setPositiveButton(R.string.ok, AppVerCheckDialogClickListener.INSTANCE).show();
            }
        });
    }

    /** Compares dotted version numbers part by part, e.g. 1.2.41 &lt; 1.10.0. */
    static int compareVersion(String a, String b) {
        // split takes a regular expression, so the dot is escaped; each part must be a plain
        // integer, or parseInt throws NumberFormatException.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so 1.2 and 1.2.0 compare equal. The first differing part
            // decides: for 2.0.1 against 2.1, the comparison stops at 0 < 1 and returns -1.
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // ---------------------------------------------------------------- invitations

    /** Whether the user may join the invitation's group; if so, the join request goes out. */
    public void postIsEditableUser() {
        api.postIsUserLight(token(), savedGroupID, (result, responseCode, errorDetail, json) -> {
            if (result == EnvelopeAPI.Result.Success) {
                invitationRequestSendGetCode();
            } else if (result == EnvelopeAPI.Result.ResponRepeat) {
                // An expired key is renewed, and this method then runs again from the start.
                postCertification(ticketCookies(), this::postIsEditableUser);
            } else {
                dismissProgress();
                ErrorResponse error = JSONParser.parseInvitaionIsGroupEditableErrorResponse(json);
                // An error body that cannot be parsed falls back to the generic message;
                // confirming the dialog continues with goToNextWizard.
                String message = error != null ? error.getErrors().getMessage() : getString(R.string.err_not_define);
                DialogUtils.INSTANCE.showDialog(this, message, getString(R.string.ok), false,
                        this::goToNextWizard, false);
            }
        });
    }

    public void invitationRequestSendGetCode() {
        // The group comes from savedGroupID, so that field must be set before this call.
        api.postInvitationRequestSend(token(), savedGroupID, new InvitationRequestSendGetCodeCallback(this));
    }

    /** The passcode to tell the inviter; its button cancels the request. */
    public void showDialogInvitationWithCode(String passcode) {
        dismissProgress();
        // An older passcode dialog is closed first, so only the newest code is on screen.
        if (dialogInvitationWithCode != null && dialogInvitationWithCode.isShowing()) {
            dialogInvitationWithCode.dismiss();
        }
        // The dialog is kept in the field so that a later call can close it.
        dialogInvitationWithCode = DialogUtils.INSTANCE.getAlertDialog1Btn(this,
                getString(R.string.msg_invitation_passcode, passcode), getString(R.string.label_cancel_request),
                true, this::invitationCancelRequest, false);
    }

    public void invitationCancelRequest() {
        // The check loop stops before the cancel is sent, so no tick reports on a request that is
        // being withdrawn.
        stopInvitationCheckLoop();
        dialogInvitationWithCodeShowing = false;
        // The group id is converted and passed in here, before savedGroupID is reset to -1 on the
        // next line.
        api.postInvitationRequestCancel(token(), String.valueOf(savedGroupID), new InvitationCancelRequestCallback(this));
        savedGroupID = -1;
        goToNextWizard();
    }

    public void startInvitationCheckLoop() {
        // Stopping first keeps a single loop running when this method is called again.
        stopInvitationCheckLoop();
        // The first check comes one interval after the start, at 5 s, then at 10 s, 15 s and so
        // on; ticks are delivered on the main thread.
        invitationCheckLoopDisposable = Observable.interval(INVITATION_CHECK_INTERVAL, INVITATION_CHECK_INTERVAL, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> getInvitationRequestCheck());
    }

    public void stopInvitationCheckLoop() {
        if (invitationCheckLoopDisposable != null) {
            invitationCheckLoopDisposable.dispose();
            invitationCheckLoopDisposable = null;
        }
    }

    public void getInvitationRequestCheck() {
        api.getInvitationRequestCheck(token(), new GetInvitationRequestCheckCallback(this));
    }

    public void showDialogInvitationCheckStatusResponse(String message) {
        // The passcode dialog is treated as closed, and confirming this dialog goes on with
        // goToNextWizard.
        dialogInvitationWithCodeShowing = false;
        DialogUtils.INSTANCE.showDialog(this, message, getString(R.string.ok), false, this::goToNextWizard, false);
    }

    /** The join request was approved: the user moves to that group. */
    public void upddateInvitaionGroupID(int groupId) {
        savedGroupID = groupId;
        // run() is called directly, so InviteUpdateUserRunnable runs on the calling thread before
        // the other groups' data is deleted.
        new InviteUpdateUserRunnable(this).run();
        DBWrapper.deleteOtherGroupData(groupId);
    }

    public void showDialogAlreadyInvitationlError() {
        dismissProgress();
        DialogUtils.INSTANCE.showDialog(this, getString(R.string.msg_invitation_request_failed), getString(R.string.ok),
                false, this::goToNextWizard, false);
    }

    /** Join requests waiting for this user's approval: the settings badge. */
    public void getInvitationRequestList() {
        // A call made while a request is out is dropped, not queued.
        if (getInvitationRequestListLoading) return;
        getInvitationRequestListLoading = true;
        api.getInvitationRequestList(token(), new GetInvitationRequestListCallback(this));
    }

    public MutableLiveData<Boolean> isGetInvitationRequestListNotEmptyLivedata() {
        return isGetInvitationRequestListNotEmptyLivedata;
    }

    public void showSettingNotificationBadge() {
        // getOrCreateBadge reuses an existing badge, so repeated calls still show one badge.
        navigation.getOrCreateBadge(R.id.navigation_setting).setVisible(true);
    }

    public void removeSettingNotificationBadge() {
        navigation.removeBadge(R.id.navigation_setting);
    }

    // ---------------------------------------------------------------- location

    /** Finds the device's location (last known, else one update), then runs the callback. */
    public void getLocation(Runnable callback) {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without fine location permission the method returns, and the callback does not run.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // The newest fix across the enabled providers wins, compared by time; for example, a
            // fix with time 2000 replaces a kept one with time 1000, but not the other way round.
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        // Once any fix is known, the callback runs at once even if that fix is old; otherwise one
        // GPS update is awaited, and with GPS off nothing happens.
        if (lastLocation != null) {
            callback.run();
        } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The update is delivered on the main looper, so the callback runs on the UI thread.
            manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, location -> {
                lastLocation = location;
                callback.run();
            }, Looper.getMainLooper());
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    // ---------------------------------------------------------------- progress

    private void showProgress() {
        // Only one dialog exists at a time; a second call while one is open does nothing.
        if (progressDialog != null) return;
        progressDialog = new ProgressDialogFragment();
        progressDialog.show(getSupportFragmentManager(), "progress");
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // Allowing state loss lets API callbacks close the dialog after the activity has saved
            // its state; the field is cleared so the next showProgress builds a new dialog.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }
}
