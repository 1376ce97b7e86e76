/*
 * Drives the home screen through its lights, tags, history and region notices. Each test seeds
 * data through the inherited server field, starts the app, then opens home or settings by
 * clicking. It uses waitUntil to run the main looper until a RecyclerView holds the expected rows,
 * then checks texts, visibility and which fragment a click shows. Expected times and dates are
 * built from the same `now` the events were placed around, so they hold whenever the test runs.
 * Every light card is read through card(), which takes the first row of the inner list inside each
 * home row.
 */
package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.ne.gallenor.got.ui.ADLDetailsFragment;
import server.Shop;

/** Jobs 17–20: home's light cards and tag cards, a light's history and one day of it, notices and disaster alerts. */
public class HomeTest extends AppTest {
    /**
     * 60 × 60 × 1000 = 3,600,000 ms; being a long, products such as 30 * DAY (2,592,000,000) stay
     * in long arithmetic and do not overflow int.
     */
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    /** A lit-off check hour about twelve hours ago, so each light's latest entry comes from its events. */
    private static int litOffHalfADayAgo(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Twelve hours are added on the 24-hour clock and wrapped: a run at 14:xx gives hour 2, a
        // run at 20:xx gives hour 8.
        return (c.get(Calendar.HOUR_OF_DAY) + 12) % 24;
    }

    @Test
    public void homeShowsEachLightsLatestStatusAndTheTagCards() {
        // One clock reading is shared by every event time and every expected string in this test,
        // so they cannot drift apart.
        long now = System.currentTimeMillis();
        int litOff = litOffHalfADayAgo(now);
        server.addLight("AAAA-111111-AAAA", "1111111111", false, false);
        server.addLight("BBBB-222222-BBBB", "2222222222", false, false);
        server.addLight("CCCC-333333-CCCC", "3333333333", false, true);
        server.addLight("DDDD-444444-DDDD", "4444444444", true, false);
        server.addTag("352000000000001", false);
        // The app is started before any light is registered, and home is opened only afterwards
        // with openHome, so the first load already sees all four lights.
        startAtHome();
        server.registerLight(GOOID, "1111111111", "1", null, litOff, 3);
        // Light 1 went off 39 hours ago, more than 24 hours, so card 0 expects "24時間以上、消灯".
        server.lightSwitched("1111111111", true, now - 40 * HOUR);
        server.lightSwitched("1111111111", false, now - 39 * HOUR);
        server.registerLight(GOOID, "2222222222", "2", null, litOff, 3);
        // Light 2 was switched on 5 hours ago and never off again, so card 1 expects "長時間、つけっぱなし".
        server.lightSwitched("2222222222", true, now - 5 * HOUR);
        server.registerLight(GOOID, "3333333333", "9", "書斎", litOff, 3);
        // Light 3 was on and off within the last 24 hours (off 19 hours ago), so card 2 expects
        // "24時間以内に点灯あり".
        server.lightSwitched("3333333333", true, now - 20 * HOUR);
        server.lightSwitched("3333333333", false, now - 19 * HOUR);
        // Light 4 has a paid purchase and no switch events, so its card shows the empty state and
        // a period one year from now.
        Shop.paidPurchase(server, GOOID, "light", "4444444444");
        server.registerLight(GOOID, "4444444444", "4", null, litOff, 3);
        server.bindTag(GOOID, "352000000000001", "おばあちゃん");
        openHome();

        RecyclerView lights = activity.findViewById(R.id.rcvLight);
        // The lists fill from background calls, so the test waits for the adapter to exist and
        // hold exactly four cards before reading any of them.
        waitUntil(() -> lights.getAdapter() != null && lights.getAdapter().getItemCount() == 4);
        assertEquals("24時間以上、消灯", cardText(0, R.id.tvAlert));
        assertEquals("トイレ", cardText(0, R.id.tvCategory));
        assertEquals("でんきゅう", cardText(0, R.id.tvName));
        assertEquals("長時間、つけっぱなし", cardText(1, R.id.tvAlert));
        // The time line reads two hours before now: a run at 15:30 expects "13:30時点の情報".
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now - 2 * HOUR)) + "時点の情報", cardText(1, R.id.tvTime));
        assertEquals("24時間以内に点灯あり", cardText(2, R.id.tvAlert));
        assertEquals("でんきゅうAI", cardText(2, R.id.tvName));
        assertEquals("書斎", cardText(2, R.id.tvCategory));
        assertTrue(card(2).findViewById(R.id.vAdlReport).isShown());
        assertFalse(card(3).findViewById(R.id.tvAlert).isShown());
        assertTrue(card(3).findViewById(R.id.llEmpty).isShown());
        // Clicking the empty card does not leave home; the TimelineFragment is still shown.
        card(3).performClick();
        assertTrue(shown() instanceof TimelineFragment);
        String end = new SimpleDateFormat("yyyy年MM月d日", Locale.JAPANESE).format(yearAfter(now));
        assertEquals("利用期限：" + end, cardText(3, R.id.tvPeriod));
        RecyclerView tags = activity.findViewById(R.id.rcvGooLocation);
        // The tag list is a separate RecyclerView filled by its own request, so it gets its own
        // wait.
        waitUntil(() -> tags.getAdapter().getItemCount() == 1);
        assertEquals("おばあちゃん", ((TextView) row(tags, 0).findViewById(R.id.tvTagName)).getText().toString());

        // the AI badge goes once this week's report was opened
        card(2).findViewById(R.id.tvADL).performClick();
        idle();
        assertTrue(shown() instanceof ADLDetailsFragment);
        click(R.id.loToolBarBack);
        assertTrue(shown() instanceof TimelineFragment);
        // The list is looked up again after coming back from the report, and waited on until it
        // holds four cards before the badge is checked.
        RecyclerView again = activity.findViewById(R.id.rcvLight);
        waitUntil(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 4);
        assertFalse(card(2).findViewById(R.id.vAdlReport).isShown());

        card(0).performClick();
        idle();
        assertTrue(shown() instanceof HistoryDetailFragment);
        click(R.id.loToolBarBack);
        // Only the adapter is waited for here, because card() reads the rows straight from the
        // list.
        waitUntil(() -> activity.<RecyclerView>findViewById(R.id.rcvLight).getAdapter() != null);
        // The keep-using button on the paid card opens the contract screen.
        card(3).findViewById(R.id.btnKeepUsing).performClick();
        idle();
        assertTrue(shown() instanceof LightContinueContractFragment);
    }

    @Test
    public void aLightsHistoryLoadsPageByPageAndShowsItsEndDate() {
        long now = System.currentTimeMillis();
        server.addLight("DDDD-444444-DDDD", "4444444444", true, false);
        startAtHome();
        Shop.paidPurchase(server, GOOID, "light", "4444444444");
        // A single off event 30 days back gives this paid light a long history to page through.
        server.registerLight(GOOID, "4444444444", "4", null, litOffHalfADayAgo(now), 3);
        server.lightSwitched("4444444444", false, now - 30 * DAY);
        openHome();
        waitUntil(() -> activity.<RecyclerView>findViewById(R.id.rcvLight).getAdapter() != null);
        card(0).performClick();
        idle();
        assertTrue(shown() instanceof HistoryDetailFragment);
        assertEquals("でんきゅうの履歴", text(R.id.tvToolBarTitle));
        String end = new SimpleDateFormat("yyyy年MM月d日", Locale.JAPANESE).format(yearAfter(now));
        assertEquals(end + "で利用期限が終了します。継続はこちら", text(R.id.informationText));

        RecyclerView history = activity.findViewById(R.id.rcvHistoryDetail);
        // The first page holds exactly 20 rows; scrolling to its last row must append more.
        waitUntil(() -> history.getAdapter().getItemCount() == 20);
        scrollToEnd(history);
        waitUntil(() -> history.getAdapter().getItemCount() > 20);
        int all = history.getAdapter().getItemCount();
        // The full history is capped at 31 rows, and its last row is the long lit-off entry.
        assertTrue(all <= 31);
        assertEquals("長時間消灯", ((TextView) row(history, all - 1).findViewById(R.id.tvTitleStatus)).getText().toString());
        // Two more scrolls to the end leave the count unchanged, so no page is appended once the
        // end is reached.
        scrollToEnd(history);
        scrollToEnd(history);
        assertEquals(all, history.getAdapter().getItemCount());

        // The end-date banner opens the same contract screen as the card's keep-using button.
        click(R.id.viewEndDate);
        assertTrue(shown() instanceof LightContinueContractFragment);
    }

    @Test
    public void aHistoryAskedWithAStaleKeyStartsAtItsFirstPage() {
        long now = System.currentTimeMillis();
        server.addLight("DDDD-444444-DDDD", "4444444444", false, false);
        startAtHome();
        server.registerLight(GOOID, "4444444444", "4", null, litOffHalfADayAgo(now), 3);
        server.lightSwitched("4444444444", false, now - 30 * DAY);
        openHome();
        card(0);
        settle();
        // The key is made stale only after home has settled, so the history request is the first
        // call that meets it; the first page of 20 must still load.
        server.invalidateApiKey(GOOID);
        card(0).performClick();
        settle();
        assertEquals(20, activity.<RecyclerView>findViewById(R.id.rcvHistoryDetail).getAdapter().getItemCount());
    }

    @Test
    public void aHistoryRowOpensThatDaysSwitchOns() {
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now - 3 * DAY);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // d is local midnight three days ago, the day whose check hour 23:00 is opened below.
        long d = day.getTimeInMillis();
        server.addLight("AAAA-111111-AAAA", "1111111111", false, false);
        startAtHome();
        // The lit-off check hour is fixed at 23 here, not derived from the clock, so the day's
        // check row is at 23:00.
        server.registerLight(GOOID, "1111111111", "1", null, 23, 3);
        // Events: on at 23:30 the evening before, off at 01:00, on at 09:00, off at 09:20. The day
        // view therefore expects two switch-ons: "継続点灯" at 00:00 (already on at midnight) and
        // "点灯開始" at 09:00.
        server.lightSwitched("1111111111", true, d - 30 * 60_000);
        server.lightSwitched("1111111111", false, d + 60 * 60_000);
        server.lightSwitched("1111111111", true, d + 9 * HOUR);
        server.lightSwitched("1111111111", false, d + 9 * HOUR + 20 * 60_000);
        openHome();
        waitUntil(() -> activity.<RecyclerView>findViewById(R.id.rcvLight).getAdapter() != null);
        card(0).performClick();
        idle();
        // This light has no paid purchase, so no end-date banner is shown.
        assertFalse(activity.findViewById(R.id.viewEndDate).isShown());

        // the check at 23:00 of that day
        RecyclerView history = activity.findViewById(R.id.rcvHistoryDetail);
        waitUntil(() -> history.getAdapter().getItemCount() > 0);
        String label = new SimpleDateFormat("MM/dd(E)", Locale.JAPANESE).format(new Date(d));
        View row = null;
        // Every row is scanned and the last one whose start label equals the day's "MM/dd(E)"
        // label is kept; the assertion fails if none matches.
        for (int i = 0; i < history.getAdapter().getItemCount(); i++) {
            View r = row(history, i);
            if (((TextView) r.findViewById(R.id.tvHourStart)).getText().toString().equals(label)) row = r;
        }
        assertTrue("no row for " + label, row != null);
        row.performClick();
        idle();
        assertTrue(shown() instanceof HistoryDetailDayFragment);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(d));
        assertEquals(date + "の履歴", text(R.id.tvToolBarTitle));
        RecyclerView dayList = activity.findViewById(R.id.rcvHistoryDay);
        waitUntil(() -> dayList.getAdapter().getItemCount() == 2);
        assertEquals("継続点灯", rowText(dayList, 0, R.id.tvTitleStatus));
        assertEquals("00:00", rowText(dayList, 0, R.id.tvTime));
        assertEquals("点灯開始", rowText(dayList, 1, R.id.tvTitleStatus));
        assertEquals("09:00", rowText(dayList, 1, R.id.tvTime));

        click(R.id.loToolBarBack);
        assertTrue(shown() instanceof HistoryDetailFragment);
    }

    @Test
    public void noticesAndDisasterAlertsOfTheUsersRegionShowAtHome() {
        server.addResasKey("RESAS_API_KEY_PLACEHOLDER");
        server.addPrefecture(13, "東京都");
        server.addCity(13, "13101", "千代田区", false);
        // The notice is keyed to prefecture code "13" and the alert to city code "13101", so both
        // need the region set in the steps below.
        server.addInformation("13", 1, "お知らせ", "メンテナンスのお知らせです", "https://service.example/news/1");
        server.addInformation("13101", 2, "大雨警報", "千代田区に大雨警報が発表されました", "https://service.example/alert/1");
        startAtHome();
        // With no region set yet, the information area stays hidden.
        assertFalse(activity.findViewById(R.id.layoutInfo).isShown());

        // the region is set in the settings
        click(R.id.navigation_setting);
        RecyclerView settings = activity.findViewById(R.id.settingRecycler);
        // The settings row is found by its label text, not its position.
        for (int i = 0; i < settings.getAdapter().getItemCount(); i++) {
            if (rowText(settings, i, R.id.settingNameText).equals("地域設定(天気・防災)")) {
                row(settings, i).performClick();
                break;
            }
        }
        idle();
        assertTrue(shown() instanceof LocaleFragment);
        // The city spinner loads its items asynchronously; selected() compares against the display
        // name in each Pair.
        waitUntil(() -> "千代田区".equals(selected(R.id.citySpinner)));
        click(R.id.registerLocaleButton);
        // The test waits until the server holds the new region and the activity has fetched
        // notices, and only then goes back home.
        waitUntil(() -> "13101".equals(server.user(GOOID).get("region")));
        waitUntil(() -> !activity.getNotices().isEmpty());
        click(R.id.navigation_home);
        assertNoticeAndAlert();

        // at the next start, after login
        controller.pause().stop().destroy();
        launch();
        waitUntil(() -> shown() instanceof TimelineFragment);
        waitUntil(() -> activity.findViewById(R.id.layoutInfo).isShown());
        assertNoticeAndAlert();
    }

    /**
     * The notice row must launch an intent carrying the notice's URL. The alert row must open
     * AlertDialogFragment with the alert's title and text, and its OK button must close the
     * dialog.
     */
    private void assertNoticeAndAlert() {
        waitUntil(() -> activity.findViewById(R.id.layoutInfo).isShown());
        RecyclerView notices = activity.findViewById(R.id.rcvInformation);
        assertEquals("メンテナンスのお知らせです", rowText(notices, 0, R.id.informationText));
        row(notices, 0).findViewById(R.id.informationLayout).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://service.example/news/1", browser.getDataString());

        RecyclerView alerts = activity.findViewById(R.id.rcvAlert);
        // The header joins the prefecture and city names that were seeded.
        assertEquals("防災情報(東京都千代田区)", rowText(alerts, 0, R.id.alertTitleHeader));
        assertEquals("大雨警報", rowText(alerts, 0, R.id.alertTitleText));
        row(alerts, 0).findViewById(R.id.alertContext).performClick();
        idle();
        AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        assertEquals("大雨警報", ((TextView) dialog.requireView().findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("千代田区に大雨警報が発表されました",
                ((TextView) dialog.requireView().findViewById(R.id.tvDescription)).getText().toString());
        dialog.requireView().findViewById(R.id.btOK).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- the person's steps ----

    private void openHome() {
        // Going to the device tab first makes the home click a real tab change even when home is
        // already shown.
        click(R.id.navigation_device);
        click(R.id.navigation_home);
        assertTrue(shown() instanceof TimelineFragment);
    }

    /** The card of light `position` on home. */
    private View card(int position) {
        RecyclerView lights = activity.findViewById(R.id.rcvLight);
        // Each home row holds an inner list (rcvList), and the light card is that inner list's
        // first row.
        return row(row(lights, position).findViewById(R.id.rcvList), 0);
    }

    private String cardText(int position, int id) {
        return ((TextView) card(position).findViewById(id)).getText().toString();
    }

    private String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private String selected(int spinnerId) {
        Object item = ((android.widget.Spinner) activity.findViewById(spinnerId)).getSelectedItem();
        // Returns null when nothing is selected; spinner items are android.util.Pair, with the
        // shown name in second.
        return item == null ? null : ((android.util.Pair<?, ?>) item).second.toString();
    }

    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        // waitUntil with a condition that is always true runs exactly one more idle, so work
        // posted during the first idle is also done.
        waitUntil(() -> true);
    }

    private static Date yearAfter(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar.add moves one calendar year, which is what the "利用期限" texts are compared
        // against.
        c.add(Calendar.YEAR, 1);
        return c.getTime();
    }
}
