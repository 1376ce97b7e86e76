/*
 * Drives the app from home through the contract list, the usage-conditions page, deleting Shopify
 * entries, renewing a light and paying for a tag, all against the in-process test server. Each
 * test reaches home with startAtHome, seeds the server with Shop or server calls, then navigates
 * with AppTest's click, row and clickText helpers and asserts on the shown fragment, the views'
 * texts and the server's records. Web pages are played by hand: browse fetches the WebView's last
 * URL and fires the client's page callbacks, link pulls an anchor's href out of the HTML, and
 * follow offers that URL to the client's shouldOverrideUrlLoading. The database helper is reset
 * before and after every test.
 */
package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.gallenor.got.bluetooth.OnBluetoothResponseListener;
import jp.ne.gallenor.got.gps.GpsConfirmContractFragment;
import jp.ne.gallenor.got.gps.GpsScanQRCodeFragment;
import jp.ne.gallenor.got.gps.PositionTagEditFragment;
import jp.ne.gallenor.got.gps.WatchPositionTagsFragment;
import server.Shop;

/** Jobs 25–30: contracts, the contract pages and payments for lights and tags. */
public class ContractTest extends AppTest {

    /** Each test has its own got.db, and leaves none behind: DBHelper keeps one open database per process. */
    @Before
    @After
    public void freshDatabase() throws ReflectiveOperationException {
        // Both annotations make this run on each side of a test, so a database left open by an
        // earlier test is closed first and this test's is closed at its end.
        java.lang.reflect.Field helper = jp.ne.gallenor.got.api.db.DBHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        // The static is read twice, and it is closed before being cleared so that no open database
        // outlives the reference.
        if (helper.get(null) != null) ((android.database.sqlite.SQLiteOpenHelper) helper.get(null)).close();
        helper.set(null, null);
    }

    // ---- job 25: the contract list ----

    @Test
    public void theContractListShowsTheRightsAndShopifyEntriesOfLightsAndTags() {
        // The server is seeded after home has loaded, and the contract list fetches only when it
        // opens, so it sees every entry: one registered light right, one paid tag, Shopify
        // contracts for light SN1002, for no serial, and for tag 100002.
        startAtHome();
        Shop.registerLight(server, GOOID, "HL1001", "SN1001", "居間", true);
        server.addTag("100001", true);
        Shop.paidPurchase(server, GOOID, "tag", "100001");
        server.addLight("HL1002", "SN1002", false, false);
        Shop.shopifyContract(server, GOOID, "SN1002", "APP-1");
        Shop.shopifyContract(server, GOOID, null, "APP-2");
        server.addTag("100002", false);
        Shop.shopifyContract(server, GOOID, "100002", "APP-3");

        openContracts();
        // The row for tag 100002 appearing means the list has loaded before any dates are checked.
        waitUntil(() -> find("IMEI：100002") != null);
        // The next renewal is the 1st of the following month, so a run on the 20th of any month
        // expects the 1st of the next one in yyyy/MM/dd.
        String next = "次回更新日：" + new SimpleDateFormat("yyyy/MM/dd").format(firstOfNextMonth());
        // The right was registered during this test, so its start date is today.
        String started = "契約開始日：" + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        View right = row("SN1001");
        assertEquals("でんきゅう 見守りプラン", text(right, R.id.tvLightName));
        assertEquals("居間", text(right, R.id.tvApartment));
        assertEquals("契約中", text(right, R.id.tvStatus));
        // Each kind of row has its own layout, so the same date sits in textView42 for a light
        // right, textView15 for a Shopify light, and textView44 or tvRenewAt for tags.
        assertEquals(next, text(right, R.id.textView42));
        assertEquals(started, text(right, R.id.textView43));
        View shop = row("SN1002");
        assertEquals("でんきゅう 月額プラン", text(shop, R.id.tvLightName));
        assertEquals(next, text(shop, R.id.textView15));
        // The Shopify contract seeded with a null serial is listed under 未登録.
        assertEquals("でんきゅう 月額プラン", text(row("未登録"), R.id.tvLightName));
        View rightTag = row("IMEI：100001");
        assertEquals("いまここ 見守りプラン", text(rightTag, R.id.tvContractName));
        assertEquals(next, text(rightTag, R.id.textView44));
        View shopTag = row("IMEI：100002");
        assertEquals("いまここ 月額プラン", text(shopTag, R.id.tvContractName));
        assertEquals(next, text(shopTag, R.id.tvRenewAt));
        // With entries present, the empty-list message stays gone.
        assertEquals(View.GONE, activity.findViewById(R.id.lnNoContent).getVisibility());
    }

    @Test
    public void withoutContractsTheListSaysSo() {
        startAtHome();
        openContracts();
        // With nothing seeded, the empty message shows and both the light and the tag sections are
        // hidden.
        waitUntil(() -> activity.findViewById(R.id.lnNoContent).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.viewLight).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewGps).getVisibility());
    }

    // ---- job 26: the usage-conditions page of a right ----

    @Test
    public void aRightOpensTheUsageConditionsWithAFreshTicketAndReturnsAtTheSuccessUrl() {
        startAtHome();
        Shop.registerLight(server, GOOID, "HL1001", "SN1001", "居間", true);
        // The NGAUTH2 value is taken before the page opens so that its change proves a refresh.
        String ticket = ticket();
        openContracts();
        row("SN1001").findViewById(R.id.btnCheck).performClick();
        idle();

        assertTrue(shown() instanceof ConfirmContractFragment);
        WebView web = activity.findViewById(R.id.webview);
        // The WebView only reaches this URL after the ticket refresh has answered.
        waitUntil(() -> "https://service.example/gbs/serviceUsageCondition/index".equals(shadowOf(web).getLastLoadedUrl()));
        assertNotEquals(ticket, ticket());
        String page = browse(web);
        // The complete link is taken by the app's client and leads back to the contract list.
        follow(web, link(page, "complete"));
        assertTrue(shown() instanceof ContractStateFragment);
        waitUntil(() -> find("SN1001") != null);
    }

    @Test
    public void aTicketThatCannotBeRefreshedEndsTheSession() {
        startAtHome();
        Shop.registerLight(server, GOOID, "HL1001", "SN1001", "居間", true);
        openContracts();
        // The ticket is revoked after the list has loaded, so only the refresh made by the check
        // button fails.
        server.revokeTicket(GOOID);
        row("SN1001").findViewById(R.id.btnCheck).performClick();

        waitUntil(() -> dialogText().contains("gooIDのセッションが切れたため再度ログインをお願いします"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shown() instanceof EntranceFragment);
        // Accepting the dialog signs the user out: the app's ticket is cleared.
        assertNull(activity.getGooidManager().getGooidTicket());
    }

    @Test
    public void aTicketRefreshThatCannotReachTheServerAsksToLogInAgain() {
        startAtHome();
        Shop.registerLight(server, GOOID, "HL1001", "SN1001", "居間", true);
        openContracts();
        View right = row("SN1001");
        // Closing the server after the row is found makes the refresh fail to connect; the same
        // session-ended text is expected.
        server.close();
        right.findViewById(R.id.btnCheck).performClick();

        waitUntil(() -> dialogText().contains("gooIDのセッションが切れたため再度ログインをお願いします"));
    }

    /** The usage-conditions page left before the ticket refresh answers, refreshed or refused: back on the list, nothing asked. */
    @Test
    public void leavingTheUsageConditionsBeforeTheTicketRefreshAnswersReturnsToTheList() {
        startAtHome();
        Shop.registerLight(server, GOOID, "HL1001", "SN1001", "居間", true);
        openContracts();
        // The first pass refreshes successfully; the second revokes the ticket, which stays
        // revoked for the rest of the test.
        for (boolean refused : new boolean[]{false, true}) {
            View right = row("SN1001");
            if (refused) server.revokeTicket(GOOID);
            // The server holds its answers until the latch counts down, so the back press lands
            // while the refresh is still pending.
            java.util.concurrent.CountDownLatch answers = server.holdAnswers();
            right.findViewById(R.id.btnCheck).performClick();
            idle();
            activity.onBackPressed();
            answers.countDown();
            waitUntil(() -> find("SN1001") != null);
            // Settling lets the late answer be handled before checking that it neither moved the
            // screen nor opened the session dialog.
            settle();
            assertTrue(shown() instanceof ContractStateFragment);
            assertFalse(dialogText().contains("gooIDのセッションが切れたため再度ログインをお願いします"));
        }
    }

    @Test
    public void leavingTheContractsBeforeTheKeyIsRenewedReturnsToTheSettings() {
        startAtHome();
        click(R.id.navigation_setting);
        settle();
        // An invalid API key makes opening the contracts renew the key first, and that answer is
        // held until after the back press.
        server.invalidateApiKey(GOOID);
        java.util.concurrent.CountDownLatch answers = server.holdAnswers();
        clickText("契約状況");
        activity.onBackPressed();
        answers.countDown();
        settle();
        assertTrue(shown() instanceof jp.ne.gallenor.got.ui.setting.SettingFragment);
    }

    // ---- job 28: delete a Shopify entry ----

    @Test
    public void shopifyEntriesOfALightAndATagAreDeleted() {
        startAtHome();
        server.addLight("HL1002", "SN1002", false, false);
        Shop.shopifyContract(server, GOOID, "SN1002", "APP-1");
        server.addTag("100002", false);
        Shop.shopifyContract(server, GOOID, "100002", "APP-3");
        openContracts();

        // On a Shopify row the check button opens a confirm dialog whose button3 deletes the
        // entry.
        row("SN1002").findViewById(R.id.btnCheck).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
        // Both the row and the server's record must go: one Shopify purchase, the tag's, remains.
        waitUntil(() -> find("SN1002") == null && shopify().size() == 1);

        row("IMEI：100002").findViewById(R.id.btnCheck).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
        // Once the second entry is deleted the list is empty and the no-content message shows.
        waitUntil(() -> activity.findViewById(R.id.lnNoContent).isShown());
        assertTrue(shopify().isEmpty());
    }

    @Test
    public void cancelKeepsAnEntryAndAFailedDeleteIsShown() {
        startAtHome();
        server.addLight("HL1002", "SN1002", false, false);
        Shop.shopifyContract(server, GOOID, "SN1002", "APP-1");
        openContracts();

        row("SN1002").findViewById(R.id.btnCheck).performClick();
        idle();
        // button2 cancels, so the server still holds the entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        idle();
        assertEquals(1, shopify().size());
        // The view is kept to check later that the failed delete leaves the same row on screen.
        TextView kept = find("SN1002");

        // deleted meanwhile on another device
        post("/v1/shopify/right_delete", "application_id=APP-1&serial_no=SN1002");
        // The entry is already gone on the server, so this delete fails and an alert is shown.
        row("SN1002").findViewById(R.id.btnCheck).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
        // the alert's text is the error body's message, which ApiClient keeps for no right_delete answer
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(dialogText().contains(activity.getString(R.string.ok)));
        assertTrue(kept.isShown());
    }

    // ---- job 29: extend a light's contract ----

    @Test
    public void keepUsingFromTheTimelinePaysTheRenewalAndExtendsTheLight() {
        startAtHome();
        Shop.registerLight(server, GOOID, "HL2001", "SN2001", "居間", true);
        // The end date from before the renewal, to compare against afterwards.
        String endDate = (String) server.lights(GOOID).get(0).get("end_date");
        click(R.id.navigation_device);
        // Leaving home and returning shows the timeline again, now with the light registered after
        // startAtHome.
        click(R.id.navigation_home);
        waitUntil(() -> activity.findViewById(R.id.btnKeepUsing) != null && activity.findViewById(R.id.btnKeepUsing).isShown());
        click(R.id.btnKeepUsing);
        assertTrue(shown() instanceof LightContinueContractFragment);
        // The extension screen hides the bottom navigation.
        assertEquals(View.GONE, activity.findViewById(R.id.navigation).getVisibility());

        // This second keep-using button belongs to LightContinueContractFragment and opens the
        // purchase page.
        click(R.id.btnKeepUsing);
        assertTrue(shown() instanceof GpsConfirmContractFragment);
        WebView web = payPage();
        follow(web, link(browse(web), "buy"));

        waitUntil(() -> shown() instanceof TimelineFragment);
        // The server records the new end date as today plus two years in yyyy-MM-dd.
        Calendar extended = Calendar.getInstance();
        extended.add(Calendar.YEAR, 2);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(extended.getTime()), server.lights(GOOID).get(0).get("end_date"));
        assertNotEquals(endDate, server.lights(GOOID).get(0).get("end_date"));
    }

    @Test
    public void aCancelledRenewalFromTheHistoryKeepsTheEndDate() {
        startAtHome();
        Shop.registerLight(server, GOOID, "HL2001", "SN2001", "居間", true);
        // A switch two days before now is recorded on the light; the test then waits for the
        // timeline's alert card.
        server.lightSwitched("SN2001", true, System.currentTimeMillis() - 2 * 24 * 3600_000L);
        String endDate = (String) server.lights(GOOID).get(0).get("end_date");
        click(R.id.navigation_device);
        click(R.id.navigation_home);
        waitUntil(() -> activity.findViewById(R.id.tvAlert) != null && activity.findViewById(R.id.tvAlert).isShown());
        View card = activity.findViewById(R.id.tvAlert);
        while (!(card.getParent() instanceof RecyclerView)) card = (View) card.getParent();
        // The card is the RecyclerView child holding the alert text, and tapping it opens the
        // history detail.
        card.performClick();
        idle();
        assertTrue(shown() instanceof HistoryDetailFragment);
        click(R.id.viewEndDate);
        click(R.id.btnKeepUsing);
        WebView web = payPage();
        // The cancel link leaves the purchase unpaid, returning to the extension screen with the
        // end date unchanged.
        follow(web, link(browse(web), "cancel"));

        waitUntil(() -> shown() instanceof LightContinueContractFragment);
        assertEquals(endDate, server.lights(GOOID).get(0).get("end_date"));
        // Back from the extension screen returns to the history detail it was opened from.
        click(R.id.lnBack);
        assertTrue(shown() instanceof HistoryDetailFragment);
    }

    // ---- job 30: pay for a tag ----

    @Test
    public void aTagThatNeedsPaymentIsPaidThenNamed() {
        startAtHome();
        // Tag 200001 is added as one that needs payment, so binding it goes through the purchase
        // page.
        server.addTag("200001", true);
        GpsScanQRCodeFragment scan = openTagScan();

        // The IMEI is handed to the scan screen as if the Bluetooth exchange had succeeded.
        tagAnswers(scan, "200001");
        waitUntil(() -> shown() instanceof GpsConfirmContractFragment);
        WebView web = payPage();
        follow(web, link(browse(web), "buy"));

        waitUntil(() -> shown() instanceof PositionTagEditFragment);
        waitUntil(() -> server.tags(GOOID).size() == 1);
        settle();   // the screen turns to editing once the default name is uploaded
        // Before the user names it, the uploaded default name is FS010G followed by the IMEI.
        assertEquals("FS010G200001", server.tags(GOOID).get(0).get("name"));
        ((EditText) activity.findViewById(R.id.edtPositionTagName)).setText("おばあちゃん");
        click(R.id.btnEditPositionTag);
        waitUntil(() -> shown() instanceof WatchPositionTagsFragment);
        assertEquals("おばあちゃん", server.tags(GOOID).get(0).get("name"));
    }

    @Test
    public void aTagThatCannotBeBoundShowsTheServersText() {
        startAtHome();
        GpsScanQRCodeFragment scan = openTagScan();

        // Tag 299999 was never added on the server, so binding fails, the server's message is
        // shown, and the scan screen stays.
        tagAnswers(scan, "299999");
        waitUntil(() -> dialogText().contains("指定したデバイスが存在していません。"));
        assertTrue(shown() instanceof GpsScanQRCodeFragment);
    }

    // ---- helpers ----

    private void openContracts() {
        // Settings, then the 契約状況 row, reached by scrolling if needed.
        click(R.id.navigation_setting);
        clickText("契約状況");
        assertTrue(shown() instanceof ContractStateFragment);
    }

    /** Device → position tags → "+" → the terms, accepted → the scan screen. */
    private GpsScanQRCodeFragment openTagScan() {
        click(R.id.navigation_device);
        click(R.id.btnPositionTagDevice);
        // Waiting for the empty-tags message ensures the tag list has loaded before "+" is tapped.
        waitUntil(() -> activity.findViewById(R.id.tvNoTags).isShown());
        click(R.id.btnAddPositionTag);
        // The accept button becomes enabled some time after the terms screen opens, so the test
        // waits for that.
        waitUntil(() -> activity.findViewById(R.id.acceptButton).isEnabled());
        click(R.id.acceptButton);
        return (GpsScanQRCodeFragment) shown();
    }

    /**
     * The tag found over Bluetooth answers with its IMEI: what BluetoothService hands to the scan
     * screen's listener once the device has answered (the BLE exchange itself is not played here).
     */
    private static void tagAnswers(GpsScanQRCodeFragment scan, String imei) {
        try {
            // The listener is a private field, so it is read by reflection and its onSuccess is
            // called directly.
            java.lang.reflect.Field f = GpsScanQRCodeFragment.class.getDeclaredField("onBluetoothResponseListener");
            f.setAccessible(true);
            ((OnBluetoothResponseListener) f.get(scan)).onSuccess(imei);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The purchase page that GpsConfirmContractFragment loads after refreshing the ticket. */
    private WebView payPage() {
        waitUntil(() -> shown() instanceof GpsConfirmContractFragment);
        // the extension screen stays below (hidden) with a WebView of the same id
        WebView web = shown().requireView().findViewById(R.id.webview);
        // Only a URL under /purchase/ means the refresh has finished and the page was requested.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().startsWith("https://service.example/purchase/"));
        return web;
    }

    private String ticket() {
        // The ticket's NGAUTH2 cookie value, or null if the ticket carries none.
        for (java.net.HttpCookie c : activity.getGooidManager().getGooidTicket().getHttpsCookies()) {
            if (c.getName().equals("NGAUTH2")) return c.getValue();
        }
        return null;
    }

    /** The browser shows the page the WebView loaded: fetched from the stand-in, then the client's callbacks. */
    private static String browse(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        // The page's HTML comes from the server, then onPageStarted and onPageFinished run as a
        // WebView would call them.
        String html = GooidBrowser.get(url, null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        idle();
        return html;
    }

    /** The link with this id on the page. */
    private static String link(String html, String id) {
        // The pattern needs id directly before href with one space between them, so an anchor
        // written as id="buy" href="/p/x" gives /p/x.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(html);
        assertTrue("no link " + id, m.find());
        return m.group(1);
    }

    /** A tap on a link: the app's client may take the URL; else the browser loads it and starts the page. */
    private static void follow(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A false return means the WebView would load the URL itself, so the page is fetched and
        // only onPageStarted is fired.
        if (!client.shouldOverrideUrlLoading(web, request(url))) {
            GooidBrowser.get(url, null);
            client.onPageStarted(web, url, null);
        }
        idle();
    }

    /** An Envelope API call with the user's API key, as the user's app on another device makes it. */
    private void post(String path, String form) {
        try {
            // A real HTTP call outside the app's ApiClient, changing the server's state without
            // the app knowing.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://api.service.example" + path).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("X-Envelope-Api-Key",
                    PreferenceManager.getDefaultSharedPreferences(activity).getString("TOKEN_CERTIFICATION", ""));
            c.setDoOutput(true);
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // The call must succeed; any other status fails the test.
            assertEquals(200, c.getResponseCode());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private List<Map<String, Object>> shopify() {
        // Only Shopify purchases are kept: removeIf is applied to the list the server returned.
        List<Map<String, Object>> list = server.purchases(GOOID);
        list.removeIf(p -> !"shopify".equals(p.get("kind")));
        return list;
    }

    private static Date firstOfNextMonth() {
        Calendar c = Calendar.getInstance();
        // The day is set to 1 before a month is added, so a December run gives 1 January of the
        // next year.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        return c.getTime();
    }

    private static String text(View row, int id) {
        // Reads a TextView inside one list row, where ids repeat from row to row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

}
