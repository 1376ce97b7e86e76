/*
 * Robolectric tests that drive the light screens through the activity as a person would, from the
 * list through registration and purchase to editing. Each test seeds the fake server, starts at
 * home, moves by clicks, then checks the shown fragment, the newest dialog and the records the
 * server keeps. The private helpers at the end chain together: openAddTag builds on openLightList,
 * and submit builds on typeCode and alertMessage. alertMessage dismisses the alert it reads, so
 * the next step never sees a stale one. Asynchronous work is awaited with waitUntil and idle.
 */
package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.co.ralsanor.gooid.sdk.GooidManager;
import jp.ne.gallenor.got.gps.GpsTermsFragment;

/** Jobs 10–16 and 27: the light list, registering a light (typed, scanned, bought), setting it up, editing it. */
public class LightTest extends AppTest {
    /**
     * Three dash-separated groups of 4, 6 and 4 characters, 16 in all; the validation test varies
     * exactly this shape.
     */
    private static final String CODE = "ABCD-123456-WXYZ";
    /**
     * Ten digits; the validation test shows that nine digits are refused locally.
     */
    private static final String SERIAL = "1234567890";

    /**
     * The list names a row from its room name when one is stored and otherwise from its icon, so
     * icon "2" with a null room shows as リビング.
     */
    @Test
    public void theLightListShowsTheUsersLightsByRoom() {
        server.addLight(CODE, SERIAL, false, false);
        server.addLight("EFGH-654321-STUV", "0987654321", false, false);
        startAtHome();
        server.registerLight(GOOID, SERIAL, "2", null, 8, 3);
        server.registerLight(GOOID, "0987654321", "9", "書斎", 22, 5);

        openLightList();
        RecyclerView list = activity.findViewById(R.id.rcvLight);
        // The adapter is filled by an answer from the server, so rows are read only once both have
        // arrived.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("リビング", rowText(list, 0, R.id.tvName));
        assertEquals(SERIAL, rowText(list, 0, R.id.tvID));
        assertEquals("書斎", rowText(list, 1, R.id.tvName));
        // The companion keeps every listed code in one string, joined by a space in list order,
        // which the scanner test relies on.
        assertEquals(CODE + " EFGH-654321-STUV", LightListFragment.Companion.getHlCodeExist());
    }

    @Test
    public void withoutLightsTheEmptyViewShowsAndPlusAsksForALoginFirstWhenSignedOut() {
        startAtHome();
        openLightList();
        waitUntil(() -> activity.findViewById(R.id.emptyView).isShown());
        assertEquals(activity.getString(R.string.empty_light_list), text(R.id.tvEmptyTitle));

        // The goo ID account is removed in the system settings; the app comes back to this screen.
        AccountManager.get(activity).removeAccountExplicitly(AccountManager.get(activity).getAccounts()[0]);
        // recreate builds a new activity instance, so the field must be reassigned before any
        // lookup, or the views of the destroyed instance would be searched.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(shown() instanceof LightListFragment);
        // With the account gone, the add button first asks for a goo ID login, and the add screen
        // appears only after signing in.
        click(R.id.btnAddLight);
        GooidBrowser.signIn(activity, GOOID, PASSWORD);
        waitUntil(() -> shown() instanceof AddTagFragment);
    }

    @Test
    public void theTypedCodeAndSerialAreCheckedInOrder() {
        startAtHome();
        openAddTag();
        // The checks run in a fixed order: a blank field counts as empty, both empty are reported
        // before either alone, and the code is checked before the serial.
        assertEquals(activity.getString(R.string.msg_hlcode_serial_empty), submit(" ", ""));
        assertEquals(activity.getString(R.string.msg_hlcode_empty), submit("", SERIAL));
        // 15 characters fails the length check, while "ABCDE-12345-WXYZ" has the right 16 but
        // groups of 5-5-4, which reaches the later split check.
        assertEquals(activity.getString(R.string.msg_hlcode_invalid), submit("ABCD-123456-WXY", SERIAL));
        assertEquals(activity.getString(R.string.msg_hlcode_split_invalid), submit("ABCDE-12345-WXYZ", SERIAL));
        assertEquals(activity.getString(R.string.msg_serial_empty), submit(CODE, " "));
        assertEquals(activity.getString(R.string.msg_serial_invalid), submit(CODE, "123456789"));
        // a code the catalogue does not know: the server's message
        assertEquals("HLコードまたはシリアル番号が正しくありません。", submit(CODE, SERIAL));
        assertTrue(server.lights(GOOID).isEmpty());
    }

    /**
     * Both flags false: the plain terms page, then setup, where Done without changes stores the
     * defaults icon 1, lit-off 8 and leave-on 3.
     */
    @Test
    public void aTypedFreeLightGoesThroughItsTermsToSetUpAndIntoTheList() {
        server.addLight(CODE, SERIAL, false, false);
        startAtHome();
        openAddTag();
        typeCode(CODE, SERIAL);
        waitUntil(() -> shown() instanceof AddLightTermFragment);
        acceptTerms("でんきゅう 利用規約");
        assertTrue(shown() instanceof EditLightFragment);
        // The step image marks setup after registering; editing from the list goes to the same
        // fragment.
        assertTrue(activity.findViewById(R.id.imvStep).isShown());

        click(R.id.btnDone);
        waitUntil(() -> shown() instanceof LightListFragment);
        List<Map<String, Object>> lights = server.lights(GOOID);
        assertEquals(1, lights.size());
        assertEquals("1", lights.get(0).get("icon"));
        assertEquals("8", lights.get(0).get("lit_off_notification_time"));
        assertEquals("3", lights.get(0).get("leave_on_notification_time"));
        RecyclerView list = activity.findViewById(R.id.rcvLight);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("トイレ", rowText(list, 0, R.id.tvName));
    }

    /**
     * The scanner compares against the codes the list already holds, so the test waits for that
     * list before scanning.
     */
    @Test
    public void aScannedCodeIsCheckedThenGoesOnAsATypedOne() {
        server.addLight(CODE, SERIAL, false, false);
        server.addLight("EFGH-654321-STUV", "0987654321", false, false);
        startAtHome();
        server.registerLight(GOOID, "0987654321", "1", null, 8, 3);
        openLightList();
        waitUntil(() -> !LightListFragment.Companion.getHlCodeExist().isEmpty());
        click(R.id.btnAddLight);
        // Without the camera permission the QR button would not reach the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.btnQrCode);
        assertTrue(shown() instanceof ScanQRCodeFragment);

        // A scan carries comma-separated fields with the serial last; an already listed code is
        // refused first, and a two-field text counts as a wrong code.
        scan("EFGH-654321-STUV,x,0987654321");
        assertEquals("既に登録されています", alertMessage());
        scan(CODE + "," + SERIAL);
        assertEquals("コードが間違っています。", alertMessage());
        scan(CODE + ",x," + SERIAL);
        waitUntil(() -> shown() instanceof AddLightTermFragment);
    }

    /**
     * The fourth flag routes the light to the AI terms page, and setup then hides the room-name
     * field.
     */
    @Test
    public void anAiLightIsSetUpWithRoomHoursGenderAndAge() {
        server.addLight(CODE, SERIAL, false, true);
        startAtHome();
        openAddTag();
        typeCode(CODE, SERIAL);
        waitUntil(() -> shown() instanceof GpsTermsFragment);
        acceptTerms("でんきゅうAI お支払いについて");
        assertTrue(shown() instanceof EditLightFragment);
        assertFalse(activity.findViewById(R.id.edtRoomName).isShown());

        click(R.id.llNotifyDayTime);
        // pick moves the open picker by an offset: 8+2 gives 10時, and below 3+3 gives 6時間経過; the
        // times are sent as those bare numbers.
        pick(2);
        assertEquals("10時", text(R.id.tvChooseHour1));
        click(R.id.llNotifyOther);
        pick(3);
        assertEquals("6時間経過", text(R.id.tvChooseHour2));
        click(R.id.llGender);
        // Female is stored on the server as "2", not as the label shown.
        pick(1);
        assertEquals(activity.getString(R.string.female), text(R.id.tvGender));
        click(R.id.llAge);
        pick(-5);
        assertEquals("70歳", text(R.id.tvAge));
        click(R.id.btnDone);

        waitUntil(() -> shown() instanceof LightListFragment);
        Map<String, Object> light = server.lights(GOOID).get(0);
        assertEquals("1", light.get("icon"));
        assertEquals("10", light.get("lit_off_notification_time"));
        assertEquals("6", light.get("leave_on_notification_time"));
        assertEquals("2", light.get("gender"));
        assertEquals("70", light.get("age"));
    }

    /**
     * The "other" room is the last page, so the next arrow hides; it is saved as icon 9 and only
     * with a typed name.
     */
    @Test
    public void theOtherRoomNeedsAName() {
        server.addLight(CODE, SERIAL, false, false);
        startAtHome();
        openAddTag();
        typeCode(CODE, SERIAL);
        waitUntil(() -> shown() instanceof AddLightTermFragment);
        acceptTerms("でんきゅう 利用規約");
        for (int i = 0; i < 4; i++) click(R.id.imvNext);
        assertEquals(activity.getString(R.string.other), text(R.id.tvDescriptionImage));
        assertFalse(activity.findViewById(R.id.imvNext).isShown());

        click(R.id.btnDone);
        assertEquals(activity.getString(R.string.msg_room_name_empty), alertMessage());
        ((EditText) activity.findViewById(R.id.edtRoomName)).setText("居間&台所 #2");
        click(R.id.btnDone);
        waitUntil(() -> shown() instanceof LightListFragment);
        assertEquals("9", server.lights(GOOID).get(0).get("icon"));
        // The ampersand and hash in the room name must reach the server and the list unchanged.
        assertEquals("居間&台所 #2", server.lights(GOOID).get(0).get("room_name"));
        assertEquals("居間&台所 #2", rowText(list(), 0, R.id.tvName));
    }

    /**
     * Icon "3" opens on the bathroom page.
     */
    @Test
    public void aLightsSettingsAreEditedFromTheListAndBackDropsEdits() {
        server.addLight(CODE, SERIAL, false, false);
        startAtHome();
        server.registerLight(GOOID, SERIAL, "3", null, 8, 3);
        openLightList();
        RecyclerView list = activity.findViewById(R.id.rcvLight);
        row(list, 0).performClick();
        idle();
        assertTrue(shown() instanceof EditLightFragment);
        assertEquals(activity.getString(R.string.bathroom), text(R.id.tvDescriptionImage));

        click(R.id.imvNext);
        // Back leaves without saving, so the stored icon stays "3" even though the page moved.
        activity.onBackPressed();
        assertTrue(shown() instanceof LightListFragment);
        assertEquals("3", server.lights(GOOID).get(0).get("icon"));

        row(list(), 0).performClick();
        idle();
        click(R.id.imvNext);
        click(R.id.llNotifyDayTime);
        // Second visit: one step on stores icon "4", and 8-1 gives a lit-off time of 7.
        pick(-1);
        click(R.id.btnDone);
        waitUntil(() -> shown() instanceof LightListFragment);
        assertEquals("4", server.lights(GOOID).get(0).get("icon"));
        assertEquals("7", server.lights(GOOID).get(0).get("lit_off_notification_time"));
    }

    /**
     * A fake drag of 0.6 of the width to the left moves the pager one page on, from icon 1 to the
     * sofa.
     */
    @Test
    public void afterASwipeTheArrowsStepFromTheShownRoom() {
        server.addLight(CODE, SERIAL, false, false);
        startAtHome();
        server.registerLight(GOOID, SERIAL, "1", null, 8, 3);
        openLightList();
        row(list(), 0).performClick();
        idle();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        pager.beginFakeDrag();
        pager.fakeDragBy(-0.6f * pager.getWidth());
        pager.endFakeDrag();
        // The drag ends in a settle animation, so the paused main looper is run for a second
        // before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.sofa), text(R.id.tvDescriptionImage));
        click(R.id.imvNext);
        // The arrow steps from the swiped-to page, not from the page the fragment opened with.
        assertEquals(activity.getString(R.string.bathroom), text(R.id.tvDescriptionImage));
    }

    @Test
    public void leavingTheLightListBeforeItArrivesShowsTheDevices() {
        startAtHome();
        click(R.id.navigation_device);
        settle();
        // The latch holds the server's answers, so back is pressed while the list request is still
        // pending.
        CountDownLatch answers = server.holdAnswers();
        click(R.id.btnLightDevice);
        activity.onBackPressed();
        // Releasing the answers after leaving checks that a late reply neither opens the list nor
        // leaves its dialog up.
        answers.countDown();
        settle();
        assertTrue(shown() instanceof DeviceFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the loading dialog went
    }

    @Test
    public void theNotificationRegistrationPageOpensFromTheScannerOpensTheBrowserAndGoesBack() {
        startAtHome();
        openAddTag();
        // The scanner needs the camera permission before the QR button leads there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.btnQrCode);
        click(R.id.btnSubscribeNotification);
        assertTrue(shown() instanceof SubcribeNotificationFragment);
        assertEquals("通知受信登録", text(R.id.tvToolBarTitle));
        click(R.id.imvHelloLight);
        // The image opens an external ACTION_VIEW intent instead of navigating inside the app.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        click(R.id.loToolBarBack);
        assertTrue(shown() instanceof ScanQRCodeFragment);
    }

    /**
     * The third flag makes the light one that must be bought, so registering it goes through the
     * purchase page.
     */
    @Test
    public void aLightThatMustBeBoughtIsRegisteredAfterThePurchase() {
        server.addLight(CODE, SERIAL, true, false);
        startAtHome();
        openAddTag();
        typeCode(CODE, SERIAL);
        String ticket = GooidManager.getInstance(activity).getGooidTicket().getCookieValue("NGAUTH2");
        WebView page = openPurchasePage();
        // Opening the shop page refreshes the goo ID ticket, so its NGAUTH2 cookie must differ
        // from the one read before.
        assertFalse(ticket.equals(GooidManager.getInstance(activity).getGooidTicket().getCookieValue("NGAUTH2")));
        // State 0 is the open purchase; the cancel test shows 2 after a failure.
        assertEquals(0, server.purchases(GOOID).get(0).get("state"));

        // the person buys: the shop completes the purchase and sends the browser to the success URL
        String success = server.purchases(GOOID).get(0).get("url") + "/success";
        // Fetching the success URL lets the fake shop complete the purchase, and the override call
        // then tells the app the page went there.
        GooidBrowser.get(success, null);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, success);
        idle();
        assertTrue(shown() instanceof EditLightFragment);
        waitUntil(() -> server.lights(GOOID).size() == 1);
        settle();   // the app keeps the light_id of that answer, which Done then updates
        click(R.id.btnDone);
        waitUntil(() -> shown() instanceof LightListFragment);
        assertEquals(1, server.lights(GOOID).size());
        // A bought light carries an end date, which free registrations do not check for.
        assertTrue(server.lights(GOOID).get(0).get("end_date") != null);
    }

    @Test
    public void aStaleKeyAtThePurchasedRegistrationIsRenewedAndTheLightSetUp() {
        server.addLight(CODE, SERIAL, true, false);
        startAtHome();
        openAddTag();
        typeCode(CODE, SERIAL);
        WebView page = openPurchasePage();
        // The API key is invalidated while the shop page is open, so the registration after the
        // purchase first meets a stale key.
        server.invalidateApiKey(GOOID);

        String success = server.purchases(GOOID).get(0).get("url") + "/success";
        GooidBrowser.get(success, null);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, success);
        waitUntil(() -> server.lights(GOOID).size() == 1);
        settle();
        assertTrue(shown() instanceof EditLightFragment);
        click(R.id.imvNext);
        click(R.id.btnDone);
        waitUntil(() -> shown() instanceof LightListFragment);
        assertEquals(1, server.lights(GOOID).size());
        // Still one light, and one step on from the first page gives icon "2", so the renewed key
        // updated the same record.
        assertEquals("2", server.lights(GOOID).get(0).get("icon"));
    }

    @Test
    public void leavingThePurchasePageBeforeTheTicketIsRefreshedShowsTheCodeEntry() {
        server.addLight(CODE, SERIAL, true, false);
        startAtHome();
        openAddTag();
        typeCode(CODE, SERIAL);
        // The loading dialog has no btn_action, so this waits for the purchase dialog itself.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_action) != null);
        settle();
        // Held answers keep the ticket refresh from returning before back is pressed on the
        // purchase page.
        CountDownLatch answers = server.holdAnswers();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action).performClick();
        idle();
        assertTrue(shown() instanceof PurchaseLightFragment);
        activity.onBackPressed();
        answers.countDown();
        settle();
        // The late ticket answer must not reopen the shop, leaving the code entry on screen.
        assertTrue(shown() instanceof AddTagFragment);
    }

    @Test
    public void aCancelledPurchaseReturnsToTheScannerAndRegistersNothing() {
        server.addLight(CODE, SERIAL, true, false);
        startAtHome();
        openAddTag();
        typeCode(CODE, SERIAL);
        WebView page = openPurchasePage();
        // A cancel returns to the scanner, which needs the camera permission granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        String failure = server.purchases(GOOID).get(0).get("url") + "/failure";
        GooidBrowser.get(failure, null);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, failure);
        idle();
        assertTrue(shown() instanceof ScanQRCodeFragment);
        assertEquals(activity.getString(R.string.purchase_cancel), alertMessage());
        assertTrue(server.lights(GOOID).isEmpty());
        // Nothing is registered, and the purchase record moves from state 0 to 2.
        assertEquals(2, server.purchases(GOOID).get(0).get("state"));
    }

    // ---- the person's steps ----

    private void openLightList() {
        // Each step asserts its screen, so a broken navigation fails here rather than in a later
        // lookup.
        click(R.id.navigation_device);
        click(R.id.btnLightDevice);
        assertTrue(shown() instanceof LightListFragment);
    }

    private void openAddTag() {
        openLightList();
        click(R.id.btnAddLight);
        assertTrue(shown() instanceof AddTagFragment);
    }

    /** The terms page loads (the browser's part), the loading dialog goes, then 同意. */
    private void acceptTerms(String title) {
        // The Robolectric WebView renders nothing, so the page text is fetched separately and
        // onPageFinished is called by hand to let the app drop its loading dialog.
        WebView page = activity.findViewById(R.id.webView);
        // Both the loaded URL and an enabled accept button are needed before clicking.
        waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null && activity.findViewById(R.id.acceptButton).isEnabled());
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(GooidBrowser.get(url, null).contains(title));
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        idle();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        click(R.id.acceptButton);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rcvLight);
    }

    private void typeCode(String code, String serial) {
        ((EditText) activity.findViewById(R.id.edtHlCode)).setText(code);
        ((EditText) activity.findViewById(R.id.edtSerial)).setText(serial);
        // btnOpenLink submits the typed code and serial.
        click(R.id.btnOpenLink);
    }

    /** Types and submits; the alert's message, dismissed. */
    private String submit(String code, String serial) {
        // The alert before typing is remembered so that a new one is detected even when its
        // message repeats the last.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        typeCode(code, serial);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return alertMessage();
    }

    private String alertMessage() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Pressing the positive button dismisses the alert, so the next wait cannot match a dialog
        // that is still showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    /** The QR code in front of the camera. */
    private void scan(String text) {
        // The barcode view keeps its decode callback in a private field, so the test reads it by
        // reflection and hands it a QR result as if the camera had decoded the text.
        DecoratedBarcodeView view = activity.findViewById(R.id.qrView);
        try {
            Field f = BarcodeView.class.getDeclaredField("callback");
            f.setAccessible(true);
            ((BarcodeCallback) f.get(view.getBarcodeView()))
                    .barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test instead of passing silently.
            throw new AssertionError(e);
        }
        idle();
    }

    /** The purchase dialog's button, then the shop page after the goo ID ticket refresh. */
    private WebView openPurchasePage() {
        // the loading dialog comes and goes first
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_action) != null);
        // The button sits in the newest dialog, captured once so the click goes to the same
        // instance that was waited for.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_action).performClick();
        idle();
        assertTrue(shown() instanceof PurchaseLightFragment);
        WebView page = activity.findViewById(R.id.webview);
        waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The shop page must be the URL of the purchase the server recorded, and it must say the
        // item is not yet bought.
        assertEquals(server.purchases(GOOID).get(0).get("url"), shadowOf(page).getLastLoadedUrl());
        assertTrue(GooidBrowser.get(shadowOf(page).getLastLoadedUrl(), null).contains("未購入です。"));
        return page;
    }

    /**
     * The row must hold a TextView with that id; any other view there makes the cast fail.
     */
    private String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
