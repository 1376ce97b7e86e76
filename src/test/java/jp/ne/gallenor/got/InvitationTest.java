/*
 * Tests the family group: the member list, invitation links, join requests sent from a link, and
 * requests arriving at the user's own group. The app's screens are clicked, while other accounts
 * act through Session, which calls the HTTP API with its own login cookies and API key. Tests that
 * open a link install a TestScheduler as RxJava's computation scheduler, so the app's request
 * check runs only when the test advances clock; resetRx removes it after each test. freshDatabase
 * closes and clears the static database helper around every test. Assertions check both the UI and
 * the server field's records of users and join requests.
 */
package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import jp.ne.gallenor.got.api.db.DBWrapper;
import jp.ne.gallenor.got.api.db.entity.Profile;
import server.Shop;

/** Jobs 31–36: the family group's members, invitations and join requests. */
public class InvitationTest extends AppTest {
    private static final String REQUESTS_ROW = "参加リクエスト一覧";

    /** The join request check loop's clock (RxJava's computation scheduler). */
    private final TestScheduler clock = new TestScheduler();

    @After
    public void resetRx() {
        // This removes the scheduler handler that openLink installs, so the next test gets
        // RxJava's real schedulers again.
        RxJavaPlugins.reset();
    }

    /** Each test has its own got.db, and leaves none behind: DBHelper keeps one open database per process. */
    @Before
    @After
    public void freshDatabase() throws ReflectiveOperationException {
        // The private static field is reached by reflection. An open helper is closed before the
        // field is set to null, and when no helper exists only the null is written.
        java.lang.reflect.Field helper = jp.ne.gallenor.got.api.db.DBHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) ((android.database.sqlite.SQLiteOpenHelper) helper.get(null)).close();
        helper.set(null, null);
    }

    // ---- job 31: the members ----

    @Test
    public void theMemberListShowsTheGroupWithTheUserMarkedAndFollowsProfileChanges() {
        startAtHome();
        Session hanako = new Session("hanako", "はなこ", "face_girl_a_red");
        // The second account is placed in the user's group through a join request that the user's
        // key approves, before the member list is opened.
        hanako.joinGroupOfTheUser();

        click(R.id.navigation_setting);
        clickText("メンバー一覧");
        waitUntil(() -> find("はなこ") != null);
        View hanakoCell = row("はなこ");
        View taroCell = row("たろう");
        // Only the user's own cell shows the round avatar marker.
        assertEquals(View.VISIBLE, taroCell.findViewById(R.id.imvAvatarRound).getVisibility());
        assertEquals(View.GONE, hanakoCell.findViewById(R.id.imvAvatarRound).getVisibility());
        ImageView icon = hanakoCell.findViewById(R.id.memberIcon);
        // The icon name given to the profile must map to the drawable resource of the same name.
        assertEquals(R.drawable.face_girl_a_red, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // hanako renames herself; the app's next member fetch changes the profiles it keeps
        hanako.call("PUT", "/v1/users/" + hanako.id + "/profile", "nickname=" + enc("はな") + "&icon=face_girl_a_red");
        // getMembers is called directly, without leaving the screen. The list must then show the
        // new nickname and drop the old one, so entries are replaced, not added.
        activity.getMembers();
        waitUntil(() -> find("はな") != null);
        assertNull(find("はなこ"));
    }

    @Test
    public void theMemberListRenewsAStaleApiKey() {
        startAtHome();
        new Session("hanako", "はなこ", "face_girl_a_red").joinGroupOfTheUser();
        // The key is made stale after the setup calls, so the member list's request is the first
        // to meet it; both members must still be listed.
        server.invalidateApiKey(GOOID);

        click(R.id.navigation_setting);
        clickText("メンバー一覧");
        waitUntil(() -> find("はなこ") != null);
        assertNotNull(find("たろう"));
    }

    // ---- job 32: invite ----

    @Test
    public void theInvitationLinkIsCopiedOrShared() {
        startAtHome();
        // The registered light makes the user allowed to invite; without one,
        // aUserWithoutADeviceCannotInvite expects a refusal.
        Shop.registerLight(server, GOOID, "HL0001", "SN0001", "居間", false);
        click(R.id.navigation_setting);
        clickText("招待する");

        click(R.id.invitationButton);
        View dialog = invitationDialog();
        String title = ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
        String url = ((TextView) dialog.findViewById(R.id.tvUrl)).getText().toString();
        assertEquals("たろうさんから招待が来ています。", title);
        assertTrue(url, url.startsWith("https://api.service.example/invitation/"));
        // The group id parsed back from the shared URL must be the user's own group id.
        assertEquals(groupOf(GOOID), jp.ne.gallenor.got.util.Utils.INSTANCE.getGroupIdFromUrl(url));

        dialog.findViewById(R.id.tvCopyButton).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Both copy and share use the same text, the title and the URL joined by a blank line.
        assertEquals(title + "\n\n" + url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("招待メッセージをコピーしました。", ShadowToast.getTextOfLatestToast());

        click(R.id.invitationButton);
        // The dialog is opened again and its URL read again, since it is a new dialog.
        dialog = invitationDialog();
        url = ((TextView) dialog.findViewById(R.id.tvUrl)).getText().toString();
        dialog.findViewById(R.id.tvShareButton).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(title + "\n\n" + url, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aUserWithoutADeviceCannotInvite() {
        startAtHome();
        click(R.id.navigation_setting);
        clickText("招待する");
        click(R.id.invitationButton);
        waitUntil(() -> dialogText().contains("デバイスを登録しているユーザのみ招待可能です"));
        assertTrue(dialogText().contains("グループ招待"));
    }

    // ---- jobs 33, 34: join from a link (the user is the invitee, jiro the inviter) ----

    @Test
    public void aLinkSendsAJoinRequestThatTheInviterApproves() {
        Session jiro = inviter();
        // openLink starts a new activity with a VIEW intent for the link, as if the link were
        // tapped outside the app.
        openLink(jiro.invitationLink());
        waitForPasscode();

        // The inviter allows the request. The clock is then moved 5 s so the app's check runs and
        // sees the answer.
        jiro.answerRequest("1");
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        waitUntil(() -> dialogText().contains("参加リクエストが許可されました。"));
        // After approval, the user's group must be the inviter's group, and the inviter's profile
        // must be stored in the local database.
        waitUntil(() -> groupOf(GOOID) == jiro.group);
        waitUntil(() -> hasProfile("じろう"));
        // Once approved, the user's join request is no longer listed.
        assertTrue(server.joinRequests(GOOID).isEmpty());

        clickDialogButton();
        assertTrue(shown() instanceof ProfileFragment);
    }

    @Test
    public void aDeniedJoinRequestLeavesTheUserInTheirGroup() {
        Session jiro = inviter();
        openLink(jiro.invitationLink());
        waitForPasscode();
        int own = groupOf(GOOID);

        jiro.answerRequest("0");
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        waitUntil(() -> dialogText().contains("参加リクエストが拒否されました。"));
        // After a denial the user keeps their group, and the request stays on record with status 0
        // (approval gives 1).
        assertEquals(own, groupOf(GOOID));
        assertEquals(0, server.joinRequests(GOOID).get(0).get("status"));
    }

    @Test
    public void aLinkToTheUsersOwnGroupSaysSo() {
        startAtHome();
        Shop.registerLight(server, GOOID, "HL0001", "SN0001", "居間", false);
        // The link to the user's own group is fetched with the app's stored key and no cookie.
        String link = api("GET", "/v1/invitations/url/" + groupOf(GOOID) + "?short=1", null, null, userKey()).optString("url");
        // The running activity is destroyed, so openLink builds a new one; controller is then
        // non-null, so signedInBefore is skipped.
        controller.pause().stop().destroy();
        openLink(link);
        waitUntil(() -> dialogText().contains("既に招待されたグループに所属しています。"));
        assertTrue(server.joinRequests(GOOID).isEmpty());
    }

    @Test
    public void aUserWithARegisteredDeviceIsRefusedAGroupChange() {
        server.addTag("867530900123456", false);
        startAtHome();
        // A bound tag counts as a registered device, so the group change is refused and no request
        // is made.
        server.bindTag(GOOID, "867530900123456", "はなこ");
        int own = groupOf(GOOID);
        controller.pause().stop().destroy();
        openLink(inviter().invitationLink());
        waitUntil(() -> dialogText().contains("デバイスを登録しているため、グループを変更できません。"));
        assertTrue(server.joinRequests(GOOID).isEmpty());
        assertEquals(own, groupOf(GOOID));
    }

    @Test
    public void thePasscodeDialogCancelsTheRequest() {
        openLink(inviter().invitationLink());
        waitForPasscode();

        // The passcode dialog's button cancels the request, and the app goes on to the profile
        // screen.
        clickDialogButton();
        waitUntil(() -> server.joinRequests(GOOID).isEmpty());
        assertTrue(shown() instanceof ProfileFragment);
    }

    @Test
    public void cancellingWithAStaleApiKeyRenewsItAndCancels() {
        openLink(inviter().invitationLink());
        waitForPasscode();
        // The key goes stale while the passcode dialog waits; the cancel must still remove the
        // request.
        server.invalidateApiKey(GOOID);

        clickDialogButton();
        waitUntil(() -> server.joinRequests(GOOID).isEmpty());
    }

    // ---- jobs 35, 36: requests to the user's group (the user approves) ----

    @Test
    public void aRequestIsApprovedFromTheList() {
        startAtHome();
        Session hanako = new Session("hanako", "はなこ", "face_girl_a_red");
        // The passcode returned to the requester must be the one shown in the user's request row.
        String passcode = hanako.requestToJoin(groupOf(GOOID));
        click(R.id.navigation_setting);
        clickText(REQUESTS_ROW);
        waitUntil(() -> find("はなこ") != null);
        View row = row("はなこ");
        assertEquals(passcode, ((TextView) row.findViewById(R.id.tv_request_invitation_code)).getText().toString());
        // The request time is shown as "yyyy-MM-dd HH:mm:ss" digits.
        assertTrue(((TextView) row.findViewById(R.id.tv_request_invitation_date_time)).getText().toString()
                .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_list_item).getVisibility());

        row.findViewById(R.id.btn_invitation_request_allow).performClick();
        waitUntil(() -> dialogText().contains("はなこさんがメンバーに追加されました。"));
        assertEquals(1, server.joinRequests(GOOID).get(0).get("status"));
        // Once the row is approved it leaves the list, and the empty-list text appears.
        assertNull(find("はなこ"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_list_item).getVisibility());
    }

    @Test
    public void aRequestWithdrawnMeanwhileGivesAnErrorAndTheListReloads() {
        startAtHome();
        Session hanako = new Session("hanako", "はなこ", "face_girl_a_red");
        hanako.requestToJoin(groupOf(GOOID));
        click(R.id.navigation_setting);
        clickText(REQUESTS_ROW);
        waitUntil(() -> find("はなこ") != null);
        // The requester withdraws before the user acts, so the approve call fails and the error
        // dialog is shown.
        hanako.call("POST", "/v1/invitations/request/cancel", "");

        row("はなこ").findViewById(R.id.btn_invitation_request_allow).performClick();
        waitUntil(() -> dialogText().contains("Error!"));
        waitUntil(() -> find("はなこ") == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_list_item).getVisibility());
    }

    @Test
    public void theSettingsBadgeShowsWhileRequestsWait() {
        startAtHome();
        // There are no requests yet, so the settings tab has no badge.
        assertNull(navigation().getBadge(R.id.navigation_setting));
        new Session("hanako", "はなこ", "face_girl_a_red").requestToJoin(groupOf(GOOID));
        // The app is relaunched so its start-up check sees the waiting request.
        controller.pause().stop().destroy();
        launch();
        waitUntil(() -> navigation().getBadge(R.id.navigation_setting) != null
                && navigation().getBadge(R.id.navigation_setting).isVisible());

        click(R.id.navigation_setting);
        assertEquals(View.VISIBLE, row(REQUESTS_ROW).findViewById(R.id.fl_notify_icon).getVisibility());
        clickText(REQUESTS_ROW);
        waitUntil(() -> find("はなこ") != null);
        row("はなこ").findViewById(R.id.btn_invitation_request_cancel).performClick();
        waitUntil(() -> dialogText().contains("はなこさんの参加リクエストを拒否しました。"));
        // Denying the only request removes the badge from the settings tab.
        waitUntil(() -> navigation().getBadge(R.id.navigation_setting) == null);

        clickDialogButton();
        click(R.id.loToolBarBack);
        // Back in settings, the request row's dot is hidden as well.
        assertEquals(View.GONE, row(REQUESTS_ROW).findViewById(R.id.fl_notify_icon).getVisibility());
    }

    // ---- helpers ----

    /** jiro: registered with a light, so he may invite. */
    private Session inviter() {
        Session jiro = new Session("jiro", "じろう", "face_papa_red");
        // Registering a light under the inviter's own id lets him invite.
        Shop.registerLight(server, "jiro", "HL0002", "SN0002", "玄関", false);
        return jiro;
    }

    /** The returning user opens the invitation link; the app starts with it. */
    private void openLink(String link) {
        // Installed before the activity is built, so computation-scheduler work the app schedules
        // from then on runs on clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        termsAccepted();
        // signedInBefore runs only when no activity has been launched in this test.
        if (controller == null) signedInBefore(GOOID);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() creates, starts and resumes the activity, which then reads the link from its
        // intent.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** The passcode dialog, and the request the stand-in holds. */
    private String waitForPasscode() {
        // The user must exist on the server, a request must be recorded, and the dialog must
        // mention the passcode. The first recorded request's passcode must appear in the dialog
        // text.
        waitUntil(() -> server.user(GOOID) != null && !server.joinRequests(GOOID).isEmpty() && dialogText().contains("パスコード"));
        String passcode = (String) server.joinRequests(GOOID).get(0).get("passcode");
        assertTrue(dialogText().contains(passcode));
        return passcode;
    }

    private int groupOf(String gooid) {
        // group_id is stored as an Integer and unboxed here, so a missing user fails with an
        // exception.
        return (Integer) server.user(gooid).get("group_id");
    }

    private static boolean hasProfile(String nickname) {
        List<Profile> profiles = DBWrapper.getProfiles();
        // A null profile list counts as no match.
        if (profiles != null) for (Profile p : profiles) if (nickname.equals(p.getNickname())) return true;
        return false;
    }

    private BottomNavigationView navigation() {
        return activity.findViewById(R.id.navigation);
    }

    private View invitationDialog() {
        // The invitation dialog is registered under the tag "tag".
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tag") != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag")).requireView();
    }

    private static void clickDialogButton() {
        // Every showing dialog that has a btn_action button has it clicked, then the looper is
        // idled.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.btn_action) != null) dialog.findViewById(R.id.btn_action).performClick();
        }
        idle();
    }

    /** The API key the user's app holds. */
    private String userKey() {
        // An empty string is returned when the app has stored no key.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("TOKEN_CERTIFICATION", "");
    }

    /** An Envelope API call as an app makes it: ticket cookies and API key. */
    private static JSONObject api(String method, String path, String form, String cookie, String key) {
        // The path is appended to the API host. Cookie and key headers are sent only when given,
        // and a non-null form is posted URL-encoded.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.service.example" + path).openConnection();
            c.setRequestMethod(method);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (key != null) c.setRequestProperty("X-Envelope-Api-Key", key);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status but 200 fails the test, with the method and path in the message.
            assertEquals(method + " " + path, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                // The whole body is read as UTF-8 and parsed as one JSON object. Any exception,
                // including a parse error, is turned into an AssertionError.
                return new JSONObject(buf.toString(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String enc(String s) {
        // URLEncoder turns spaces into '+' and non-ASCII text such as nicknames into UTF-8 percent
        // escapes.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Another goo ID account, registered with a profile, whose own app the test plays by calling
     * the Envelope API with its ticket cookies and API key.
     */
    private final class Session {
        final String cookie;
        final String key;
        final int id;
        final int group;

        Session(String gooid, String nickname, String icon) {
            // The steps run in order: account, login cookies, user record (id and group), API key,
            // then profile.
            server.addAccount(gooid, "secret-" + gooid);
            StringBuilder c = new StringBuilder();
            // Each cookie is written as "name=value;", so entries a=1 and b=2 give "a=1;b=2;".
            for (Map.Entry<String, String> e : server.login(gooid).entrySet()) c.append(e.getKey()).append('=').append(e.getValue()).append(';');
            cookie = c.toString();
            // key is still unassigned here, so call() passes null and these first requests go with
            // cookies only.
            JSONObject user = call("POST", "/v1/users/goo/store", "");
            id = user.optInt("id");
            group = user.optInt("group_id");
            key = call("POST", "/v1/user/envelope_api_key", "").optString("token");
            call("PUT", "/v1/users/" + id + "/profile", "nickname=" + enc(nickname) + "&icon=" + icon);
        }

        String invitationLink() {
            // The link names the session's group and its user id, and asks for the short form.
            return call("GET", "/v1/invitations/url/" + group + "?user_id=" + id + "&short=1", null).optString("url");
        }

        /** Sends a join request to the group; returns its passcode. */
        String requestToJoin(int groupId) {
            return call("POST", "/v1/invitations/request/send", "group_id=" + groupId).optString("passcode");
        }

        /** Joins the user's group: a request that the user's app key approves, then edit_group. */
        void joinGroupOfTheUser() {
            int groupId = groupOf(GOOID);
            requestToJoin(groupId);
            // The approval goes with the user's app key and no cookie; the session then moves
            // itself into the group with edit_group.
            api("POST", "/v1/invitations/request/approve", "from_user_id=" + id + "&status=1", null, userKey());
            call("POST", "/v1/users/" + id + "/edit_group", "group_id=" + groupId);
        }

        /** jiro answers the one request to his group in his app's request list ("1" allow, "0" deny). */
        void answerRequest(String status) {
            // Only the first request in the list is answered, so the tests keep exactly one
            // request waiting.
            JSONObject request = call("GET", "/v1/invitations/request/list", null).optJSONArray("request_list").optJSONObject(0);
            call("POST", "/v1/invitations/request/approve", "from_user_id=" + request.optString("from_user_id") + "&status=" + status);
        }

        JSONObject call(String method, String path, String form) {
            return api(method, path, form, cookie, key);
        }
    }
}
