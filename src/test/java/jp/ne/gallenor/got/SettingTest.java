/*
 * Exercises the Settings tab and the screens its rows open. These are the row navigation, the
 * profile editor in wizard and settings modes, the region picker built from prefecture and city
 * lists, the paged news list, the push switches and the usage web page. Each test seeds or breaks
 * state on the server (seedRegions, addNews, invalidateApiKey, close, holdAnswers), opens a row
 * with openSettings and clickText, and checks the shown fragment, the widgets, local storage and
 * what the server recorded. Background results are awaited with waitUntil or settle. Links that
 * leave the app are checked through the next started ACTION_VIEW intent, and the web page's links
 * are followed by calling the WebView's client by hand.
 */
package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralsanor.gooid.sdk.GooidManager;
import jp.ne.gallenor.got.api.db.DBWrapper;
import jp.ne.gallenor.got.api.db.entity.Profile;
import jp.ne.gallenor.got.ui.setting.SettingFragment;
import jp.ne.gallenor.got.ui.setting.SettingInvitationRequestListFragment;

/** Jobs 42, 41, 40, 39, 37 and 42b: the Settings tab and the screens its rows open. */
public class SettingTest extends AppTest {

    /** The Settings tab of the bottom navigation. */
    private void openSettings() {
        click(R.id.navigation_setting);
        // The tab switch happens synchronously, so the Settings screen can be asserted without
        // waiting.
        assertTrue(shown() instanceof SettingFragment);
    }

    /** The row of a list, scrolled into view. */
    private static View item(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not bound, so the list
        // is scrolled and idled first.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String openedUrl() {
        // getNextStartedActivity takes intents in the order they were started, so each call checks
        // the next link opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    // ---------------------------------------------------------------- job 42: the hub

    @Test
    public void everyRowOpensItsScreenAndTheLinksOpenTheBrowser() {
        startAtHome();
        // Pairs each row's label with the fragment class that row must show.
        Object[][] rows = {
                {"プロフィール設定", ProfileFragment.class},
                {"メンバー一覧", MemberListFragment.class},
                {"招待する", InvitationFragment.class},
                {"参加リクエスト一覧", SettingInvitationRequestListFragment.class},
                {"地域設定(天気・防災)", LocaleFragment.class},
                {"お知らせ一覧", ListNotifyFragment.class},
                {"プッシュ通知設定", NotifySettingFragment.class},
                {"契約状況", ContractStateFragment.class},
                {"使い方", UsageFragment.class},
        };
        for (Object[] r : rows) {
            // Each row replaces the Settings screen, so Settings is reopened on every pass.
            openSettings();
            clickText((String) r[0]);
            // The label is the assertion message, so a failure names the row.
            assertEquals((String) r[0], r[1], shown().getClass());
            // Lets each screen finish loading before the next navigation.
            settle();
        }
        openSettings();
        assertEquals("設定", text(R.id.tvToolBarTitle));
        // The version row opens nothing and leaves Settings in place.
        clickText("バージョン " + BuildConfig.VERSION_NAME);
        assertTrue(shown() instanceof SettingFragment);
        clickText("利用規約");
        assertEquals("https://service.example/rules/?user=app", openedUrl());
        clickText("よくある質問");
        assertEquals("https://service.example/faq/?user=app", openedUrl());

        // The logout row is only checked for its confirmation; the dialog is not answered.
        clickText("gooIDログアウト");
        assertTrue(dialogText().contains(activity.getString(R.string.logout_confirm)));
    }

    @Test
    public void leavingSettingsLeavesNothingThereWatchingTheJoinRequests() {
        startAtHome();
        openSettings();
        click(R.id.navigation_home);
        // The join-request LiveData must lose its observers once Settings is left.
        assertFalse(activity.isGetInvitationRequestListNotEmptyLivedata().hasObservers());
    }

    /** Back in Settings with the goo ID account gone from the device: the expired-session dialog. */
    @Test
    public void settingsTellsWhenTheSessionIsGone() {
        startAtHome();
        // Logs out only in GooidManager, so the app finds the missing session only when Settings
        // opens.
        GooidManager.getInstance(activity).logout();
        openSettings();
        assertTrue(dialogText().contains(activity.getString(R.string.label_token_expired)));
    }

    // ---------------------------------------------------------------- job 41: profile

    /** Chooses the icon right of the shown one with the carousel's arrow. */
    private void nextIcon() {
        click(R.id.ivArrowRight);
        // Advances the main looper's clock by two seconds so the carousel's delayed work runs
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theProfileIsSetInTheWizardAndChangedFromSettings() {
        termsAccepted();
        signedInBefore(GOOID);
        // Signed in before but with no profile, so launch opens the profile wizard.
        launch();
        waitUntil(() -> shown() instanceof ProfileFragment);
        // The wizard hides the toolbar's back button.
        assertEquals(View.GONE, activity.findViewById(R.id.loToolBarBack).getVisibility());
        EditText nickname = activity.findViewById(R.id.etNickNameText);
        // Register is enabled only while the nickname is non-empty: disabled at first, enabled
        // after typing.
        assertFalse(activity.findViewById(R.id.registerButton).isEnabled());
        nickname.setText("たろう");
        assertTrue(activity.findViewById(R.id.registerButton).isEnabled());
        click(R.id.registerButton);
        waitUntil(() -> shown() instanceof TimelineFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());
        Map<String, Object> user = server.user(GOOID);
        assertEquals("たろう", user.get("nickname"));
        // An untouched carousel saves its first icon.
        assertEquals("face_mama_red", user.get("icon"));

        openSettings();
        clickText("プロフィール設定");
        nickname = activity.findViewById(R.id.etNickNameText);
        assertEquals("たろう", nickname.getText().toString());
        nickname.setText("");
        assertFalse(activity.findViewById(R.id.registerButton).isEnabled());
        nickname.setText("はなこ");
        // One step right from the stored red icon gives the yellow icon asserted below.
        nextIcon();
        click(R.id.registerButton);
        // Saving from Settings returns to Settings, not to the timeline.
        waitUntil(() -> shown() instanceof SettingFragment);
        user = server.user(GOOID);
        assertEquals("はなこ", user.get("nickname"));
        assertEquals("face_mama_yellow", user.get("icon"));
        // The local DB copy of the profile is updated as well as the server's.
        Profile stored = DBWrapper.getProfile(DBWrapper.getUser());
        assertEquals("はなこ", stored.getNickname());
        assertEquals("face_mama_yellow", stored.getIcon());
    }

    @Test
    public void aProfileTheServerDoesNotTakeShowsTheErrorDialog() {
        startAtHome();
        openSettings();
        clickText("プロフィール設定");
        ((EditText) activity.findViewById(R.id.etNickNameText)).setText("はなこ");
        // With the server closed the save request fails.
        server.close();
        click(R.id.registerButton);
        waitUntil(() -> dialogText().contains("プロフィールの登録が失敗しました。"));
        assertTrue(shown() instanceof ProfileFragment);
        // After the failure the screen stays and the stored nickname is still the old one.
        assertEquals("たろう", DBWrapper.getProfile(DBWrapper.getUser()).getNickname());
    }

    @Test
    public void aProfileSavedAfterTheUserWentHomeKeepsHome() {
        startAtHome();
        openSettings();
        clickText("プロフィール設定");
        ((EditText) activity.findViewById(R.id.etNickNameText)).setText("はなこ");
        // settle runs before holdAnswers so that the screen's own loading is not held.
        settle();
        // Server answers wait on this latch until countDown.
        CountDownLatch answers = server.holdAnswers();
        click(R.id.registerButton);
        // The user goes home while the save is still unanswered.
        click(R.id.navigation_home);
        answers.countDown();
        settle();
        // The late answer does not pull the app away from the timeline, and the save is still
        // recorded.
        assertTrue(shown() instanceof TimelineFragment);
        assertEquals("はなこ", server.user(GOOID).get("nickname"));
    }

    // ---------------------------------------------------------------- job 40: region

    @SuppressWarnings("unchecked")
    private static void choose(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Spinner items are Pairs whose second value is the shown name, and only that value is
            // compared.
            if (((Pair<String, String>) spinner.getAdapter().getItem(i)).second.equals(name)) {
                spinner.setSelection(i);
                // idle lets the selection listener run before returning.
                idle();
                return;
            }
        }
        // Fails the test when no item has this name.
        throw new AssertionError("no entry " + name);
    }

    @SuppressWarnings("unchecked")
    private static String chosen(Spinner spinner) {
        return ((Pair<String, String>) spinner.getSelectedItem()).second;
    }

    private void seedRegions() {
        // Two prefectures with their cities, and two information items: one for prefecture 13 and
        // one for city 13102.
        server.addPrefecture(1, "北海道");
        server.addPrefecture(13, "東京都");
        server.addCity(1, "01100", "札幌市", true);
        server.addCity(13, "13101", "千代田区", false);
        server.addCity(13, "13102", "中央区", false);
        server.addInformation("13", 1, "東京都からのお知らせ", "説明", "https://service.example/info/1");
        server.addInformation("13102", 2, "中央区に避難指示", "避難してください", "https://service.example/info/2");
    }

    @Test
    public void theRegionIsChosenFromTheListsAndRegistered() {
        // A key is registered so that the region lists are served;
        // registerDoesNothingBeforeAPrefectureIsPicked runs without one.
        server.addResasKey("RESAS_API_KEY_PLACEHOLDER");
        seedRegions();
        startAtHome();
        openSettings();
        clickText("地域設定(天気・防災)");
        Spinner prefs = activity.findViewById(R.id.prefSpinner);
        Spinner cities = activity.findViewById(R.id.citySpinner);
        settle();
        // Both seeded prefectures are listed, each once.
        assertEquals(2, prefs.getAdapter().getCount());
        choose(prefs, "東京都");
        settle();
        // Only 東京都's two cities are listed once it is chosen.
        assertEquals(2, cities.getAdapter().getCount());
        choose(cities, "中央区");
        click(R.id.registerLocaleButton);
        waitUntil(() -> shown() instanceof SettingFragment);

        // The server records the city code, while the preferences keep the prefecture code and
        // both names.
        assertEquals("13102", server.user(GOOID).get("region"));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("13", pref.getString("region_pref", null));
        assertEquals("東京都", pref.getString("region_pref_name", null));
        assertEquals("中央区", pref.getString("region_city_name", null));
        // The two information items seeded for 東京都 and 中央区 are fetched for the chosen region.
        waitUntil(() -> activity.getNotices().size() == 1 && activity.getAlerts().size() == 1);

        click(R.id.navigation_home);
        // The home screen shows the information area with a single item.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutInfo).getVisibility());
        RecyclerView info = activity.findViewById(R.id.rcvInformation);
        assertEquals(1, info.getAdapter().getItemCount());

        openSettings();
        clickText("地域設定(天気・防災)");
        Spinner prefsAgain = activity.findViewById(R.id.prefSpinner);
        Spinner citiesAgain = activity.findViewById(R.id.citySpinner);
        settle();
        // Reopening the screen restores both earlier choices.
        assertEquals("東京都", chosen(prefsAgain));
        assertEquals("中央区", chosen(citiesAgain));
    }

    /** A stale API key: the registered region is read again after the renewal, and each prefecture is listed once. */
    @Test
    public void theRegionScreenListsEachPrefectureOnceAfterTheKeyIsRenewed() {
        server.addResasKey("RESAS_API_KEY_PLACEHOLDER");
        seedRegions();
        startAtHome();
        server.invalidateApiKey(GOOID);
        openSettings();
        clickText("地域設定(天気・防災)");
        settle();
        // Two entries: the retry after the key renewal does not add the prefectures a second time.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.prefSpinner)).getAdapter().getCount());
    }

    /**
     * The region list refuses the app's key: no prefecture arrives and the loader stays until the
     * person leaves the app and comes back; then register does nothing.
     */
    @Test
    public void registerDoesNothingBeforeAPrefectureIsPicked() {
        seedRegions();
        startAtHome();
        openSettings();
        clickText("地域設定(天気・防災)");
        // The adapter stays null while a dialog keeps showing, because no prefecture list arrived.
        waitUntil(() -> ((Spinner) activity.findViewById(R.id.prefSpinner)).getAdapter() == null
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Pausing and resuming the activity is what dismisses the dialog.
        controller.pause().resume();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Register neither leaves the screen nor sends a region, and no prefecture is stored
        // locally.
        click(R.id.registerLocaleButton);
        assertTrue(shown() instanceof LocaleFragment);
        assertEquals("", server.user(GOOID).get("region"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("region_pref", null));
    }

    @Test
    public void aPrefectureWithoutCitiesIsRegisteredAlone() {
        server.addResasKey("RESAS_API_KEY_PLACEHOLDER");
        seedRegions();
        server.addPrefecture(14, "神奈川県");
        startAtHome();
        openSettings();
        clickText("地域設定(天気・防災)");
        Spinner prefs = activity.findViewById(R.id.prefSpinner);
        settle();
        choose(prefs, "東京都");
        settle();
        // 神奈川県 has no cities, so switching to it from 東京都 leaves no city to pick.
        choose(prefs, "神奈川県");
        settle();
        click(R.id.registerLocaleButton);
        waitUntil(() -> shown() instanceof SettingFragment);
        // The prefecture code alone is registered.
        assertEquals("14", server.user(GOOID).get("region"));
    }

    // ---------------------------------------------------------------- job 39: news

    @Test
    public void theNewsLoadPageByPageAndATapOpensTheItem() {
        for (int i = 1; i <= 13; i++) {
            // Items are numbered 1 to 13 with dates from 2024-05-11 to 2024-05-23, so item 13 is
            // the newest.
            server.addNews("お知らせ" + i, "https://service.example/news/" + i, "2024-05-" + (10 + i));
        }
        startAtHome();
        openSettings();
        clickText("お知らせ一覧");
        RecyclerView list = activity.findViewById(R.id.rcvList);
        settle();
        // The first page holds 10 of the 13 items, newest first.
        assertEquals(10, list.getAdapter().getItemCount());
        View newest = item(list, 0);
        assertEquals("お知らせ13", ((TextView) newest.findViewById(R.id.tvNotifyContent)).getText().toString());
        // Item 13's date is "2024-05-" + (10 + 13), that is 2024-05-23.
        assertEquals("2024-05-23", ((TextView) newest.findViewById(R.id.tvNotifyDate)).getText().toString());

        // Scrolling to the last loaded row fetches the next page, which brings the total to 13.
        list.scrollToPosition(9);
        waitUntil(() -> list.getAdapter().getItemCount() == 13);
        View oldest = item(list, 12);
        assertEquals("お知らせ1", ((TextView) oldest.findViewById(R.id.tvNotifyContent)).getText().toString());
        // Tapping a news item opens its URL in the browser.
        oldest.performClick();
        assertEquals("https://service.example/news/1", openedUrl());
    }

    /** A stale API key: the list is certified again and the page still arrives. */
    @Test
    public void theNewsArriveAfterTheKeyIsRenewed() {
        server.addNews("お知らせ", "https://service.example/news/1", "2024-05-10");
        startAtHome();
        server.invalidateApiKey(GOOID);
        openSettings();
        clickText("お知らせ一覧");
        RecyclerView list = activity.findViewById(R.id.rcvList);
        // The page arrives once the list has been certified again.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
    }

    // ---------------------------------------------------------------- job 37: push settings

    @SuppressWarnings("unchecked")
    private String push(String type) {
        // The user's push settings map holds a "1" or "0" string for each type key.
        return ((Map<String, String>) server.user(GOOID).get("push")).get(type);
    }

    @Test
    public void theSwitchesShowAndChangeThePushSettings() {
        startAtHome();
        openSettings();
        clickText("プッシュ通知設定");
        Switch light = activity.findViewById(R.id.switchButton);
        Switch location = activity.findViewById(R.id.switchButtonLocation);
        // Both switches start checked once the settings load.
        waitUntil(() -> light.isChecked() && location.isChecked());

        location.performClick();
        // The location switch is type "5" and the other is "4", and turning one off leaves the
        // other at "1".
        waitUntil(() -> "0".equals(push("5")));
        assertEquals("1", push("4"));

        openSettings();
        clickText("プッシュ通知設定");
        Switch lightAgain = activity.findViewById(R.id.switchButton);
        Switch locationAgain = activity.findViewById(R.id.switchButtonLocation);
        // Reopening shows the saved state: one switch on, the location switch off.
        waitUntil(() -> lightAgain.isChecked());
        assertFalse(locationAgain.isChecked());
        lightAgain.performClick();
        waitUntil(() -> "0".equals(push("4")));
    }

    /** A stale API key when a switch is toggled: certified again, then the change is sent. */
    @Test
    public void aToggleIsSentAgainAfterTheKeyIsRenewed() {
        startAtHome();
        openSettings();
        clickText("プッシュ通知設定");
        Switch light = activity.findViewById(R.id.switchButton);
        waitUntil(light::isChecked);
        server.invalidateApiKey(GOOID);
        light.performClick();
        // The change reaches the server only after the key is renewed and the request is repeated.
        waitUntil(() -> "0".equals(push("4")));
    }

    /** Without a network: the loading dialog goes. */
    @Test
    public void pushSettingsThatCannotBeLoadedLeaveTheScreenUsable() {
        startAtHome();
        openSettings();
        // settle before closing the server keeps the failure to the push settings load.
        settle();
        server.close();
        clickText("プッシュ通知設定");
        settle();
        // The failed load must dismiss its loading dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Without a network: a switch that could not be sent turns back. */
    @Test
    public void aToggleThatCannotBeSentTurnsBack() {
        startAtHome();
        openSettings();
        clickText("プッシュ通知設定");
        Switch light = activity.findViewById(R.id.switchButton);
        waitUntil(light::isChecked);
        settle();
        server.close();
        light.performClick();
        // Without a network the refusal is back before the dialog is first drawn.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) Thread.yield();
        // The loop above waits for the AsyncTask pool to finish the failed request, and settle
        // then runs its callback on the main thread.
        settle();
        assertTrue(light.isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---------------------------------------------------------------- job 42b: how to use

    /** The page the WebView shows, as the browser fetches it from the stand-in. */
    private static String page(WebView view) {
        // Reads the HTML at the WebView's current URL through GooidBrowser.get.
        return GooidBrowser.get(view.getUrl(), null);
    }

    /** The person taps the link with this id on the shown page; the browser asks the app, then loads it. */
    private static void tapLink(WebView view, String id) {
        // Finds an anchor with this id whose href follows it directly, so the attributes must
        // appear in that order.
        Matcher link = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page(view));
        assertTrue("no link " + id, link.find());
        String url = link.group(1);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // When the app's client does not take the URL, the browser's load is played here:
        // intercept the request, push the URL to the history so getUrl reports it, then finish the
        // page.
        if (!client.shouldOverrideUrlLoading(view, request(url))) {
            client.shouldInterceptRequest(view, request(url));
            shadowOf(view).pushEntryToHistory(url);
            client.onPageFinished(view, url);
        }
        idle();
    }

    @Test
    public void theUsagePageLoadsAndItsCancelPageReturnsToSettings() {
        startAtHome();
        openSettings();
        clickText("使い方");
        WebView view = activity.findViewById(R.id.webview);
        // The screen opens on the usage URL from resources.
        assertEquals(activity.getString(R.string.url_usage), view.getUrl());
        assertTrue(page(view).contains("使い方"));

        // The cancel link loads its page inside the same screen.
        tapLink(view, "cancel");
        assertTrue(shown() instanceof UsageFragment);
        assertEquals(activity.getString(R.string.url_cancel), view.getUrl());
        tapLink(view, "back");
        assertTrue(shown() instanceof SettingFragment);
        // The back link returns to Settings with the session still signed in.
        assertTrue(activity.isGooIdLogined());
    }

    @Test
    public void anInvalidSessionPageLogsOutAndReturnsToSettings() {
        startAtHome();
        // The FCM token is on the server before the logout link is followed.
        assertTrue(server.user(GOOID).get("fcm_token") != null);
        openSettings();
        clickText("使い方");
        WebView view = activity.findViewById(R.id.webview);
        // The logout link signs out, which clears the server token and the GooidManager ticket.
        tapLink(view, "logout");
        waitUntil(() -> !activity.isGooIdLogined());
        assertNull(server.user(GOOID).get("fcm_token"));
        assertNull(GooidManager.getInstance(activity).getGooidTicket());

        // Back on Settings, the login row now leads to the entrance.
        tapLink(view, "back");
        assertTrue(shown() instanceof SettingFragment);
        clickText("gooIDログイン");
        assertTrue(shown() instanceof EntranceFragment);
    }
}
