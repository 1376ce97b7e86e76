/*
 * Runs tag registration end to end. phoneAndTag prepares the permissions, GPS, an enabled
 * Bluetooth adapter, a bound BluetoothService and a tag that shows in LE scans. openScanner walks
 * from home through the terms to the QR scanner, scan feeds it a decoded code, and tagConnected
 * hands the phone a GATT carrying the expected service. TagServer answers the phone's writes by
 * queuing notifications in air, and exchangeUntil delivers them one per poll. connections is the
 * index of the next GATT, so each new scan takes its own connection. The tests then check the
 * naming screen, the purchase page, the server's record or the failure alert.
 */
package jp.ne.gallenor.got.gps;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.gallenor.got.GooidBrowser;
import jp.ne.gallenor.got.R;
import jp.ne.gallenor.got.bluetooth.AES256;
import jp.ne.gallenor.got.bluetooth.Response;
import jp.ne.gallenor.got.bluetooth.SampleGattAttributes;
import jp.ne.gallenor.got.viewmodel.BluetoothService;

/**
 * Jobs 44 and 53: registering a GPS tag: the terms, the tag's QR code, the Bluetooth exchange in
 * which the tag tells its IMEI, and naming it. The test plays the camera (the scanner's callback)
 * and the tag (its advertisement and GATT server, answering as BluetoothService expects).
 */
public class RegisterTagTest extends TagTest {
    /**
     * The last six characters of this name, "123456", are the id the tag expects in the phone's
     * start write and in its decrypted message.
     */
    private static final String TAG_NAME = "FS010G123456";
    /**
     * Descriptor UUID attached to each notifying characteristic in tagConnected.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;
    private BluetoothDevice tag;
    /** The phone's connections to the tag so far. */
    private int connections;
    /** The tag's notifications on their way to the phone. */
    private final Queue<Runnable> air = new ConcurrentLinkedQueue<>();

    @Before
    public void phoneAndTag() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted here;
        // anInterruptedLocationPermissionRequestEndsInItsMessage takes fine location away again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Robolectric creates the service, and its binder is registered under BluetoothService's
        // component name, so the app's bindService connects to this instance.
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
        tag = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(tag).setName(TAG_NAME);
        // The tag appears in the LE scanner's results with its advertisement and an RSSI of −60.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(tag, advertisement(), -60, 0));
        // With false, the exchange leads straight to naming the tag. The payment tests add it
        // again with true and end on the purchase page.
        server.addTag(IMEI, false);
    }

    /** The tag's advertisement: its service and its name. */
    private static ScanRecord advertisement() {
        UUID service = UUID.fromString(SampleGattAttributes.CLIENT_SERVICE);
        byte[] name = TAG_NAME.getBytes(StandardCharsets.UTF_8);
        // The buffer holds two structures, each made of a length byte, a type byte and a payload,
        // where the length counts the type byte plus the payload. For the 12-byte name, 1+1+16 for
        // the service and 1+1+12 for the name make 32, which is 20 + name.length.
        ByteBuffer b = ByteBuffer.allocate(20 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        // Length 17 is the type byte plus 16 UUID bytes. The UUID's low half goes first and each
        // long is little-endian, so its 16 bytes appear reversed.
        b.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        b.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        // parseFromBytes is not public API, so it is called by reflection to build a ScanRecord
        // from the raw bytes.
        return ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, b.array()));
    }

    private void openScanner() {
        startAtHome();
        click(R.id.navigation_device);
        click(R.id.btnPositionTagDevice);
        // The scanner is reached from an empty tag list, because the user has no tags yet.
        waitUntil(() -> activity.findViewById(R.id.tvNoTags).isShown());
        click(R.id.btnAddPositionTag);
        assertTrue(shown() instanceof GpsTermsFragment);
        // Accept is tapped only once it has become enabled.
        waitUntil(() -> activity.findViewById(R.id.acceptButton).isEnabled());
        click(R.id.acceptButton);
        assertTrue(shown() instanceof GpsScanQRCodeFragment);
    }

    /** The camera reads a QR code. */
    private void scan(String text) {
        DecoratedBarcodeView qrView = activity.findViewById(R.id.qrView);
        // The scanner's decoded-code callback sits in a private field. Calling it directly acts as
        // the camera reading a QR code, with no frames involved.
        BarcodeCallback callback = ReflectionHelpers.getField(qrView.getBarcodeView(), "callback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // idle lets the app react to the code, whether with an alert, a Bluetooth request or a
        // connection.
        idle();
    }

    /** The phone connects to the tag; an answering tag runs the exchange, a silent one never replies. */
    private BluetoothGatt tagConnected(boolean answering) {
        // Each scan opens a new GATT on the tag. Waiting for the count to pass connections picks
        // up the latest scan's GATT and leaves earlier ones alone.
        waitUntil(() -> shadowOf(tag).getBluetoothGatts().size() > connections);
        BluetoothGatt gatt = shadowOf(tag).getBluetoothGatts().get(connections++);
        // The service holds four characteristics the phone writes and four that notify it; each
        // notifying one carries the descriptor.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SampleGattAttributes.CLIENT_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{SampleGattAttributes.REQUEST_START, SampleGattAttributes.REQUEST_DATA,
                SampleGattAttributes.REQUEST_END, SampleGattAttributes.RESPONSE_CONFIRM}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        for (String uuid : new String[]{SampleGattAttributes.DATA_CONFIRM, SampleGattAttributes.RESPONSE_START,
                SampleGattAttributes.RESPONSE_DATA, SampleGattAttributes.RESPONSE_END}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // An answering tag wraps the app's own callback in TagServer, which forwards every event
        // and replies to writes. A silent tag keeps the app's callback, so its writes go
        // unanswered.
        if (answering) shadowOf(gatt).setGattCallback(new TagServer(shadowOf(gatt).getGattCallback(), service));
        // Reporting the connection starts the app's side of the exchange.
        shadowOf(gatt).notifyConnection(tag.getAddress());
        return gatt;
    }

    /** Runs the main looper and hands over the tag's notifications, one at a time, until the condition holds. */
    private void exchangeUntil(java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            // At most one notification is delivered per poll, so the app handles each reply before
            // the next one arrives.
            Runnable notification = air.poll();
            if (notification != null) notification.run();
            return condition.getAsBoolean();
        });
    }

    @Test
    public void theScannedTagTellsItsImeiOverBluetoothAndIsRegisteredWithItsName() {
        openScanner();

        // The QR code's content is the IMEI.
        scan(IMEI);
        tagConnected(true);
        exchangeUntil(() -> shown() instanceof PositionTagEditFragment);

        ((EditText) activity.findViewById(R.id.edtPositionTagName)).setText("はなこ");
        click(R.id.btnEditPositionTag);
        waitUntil(() -> shown() instanceof WatchPositionTagsFragment);
        Map<String, Object> registered = server.tags(GOOID).get(0);
        assertEquals(IMEI, registered.get("imei"));
        assertEquals("はなこ", registered.get("name"));
    }

    @Test
    public void aWrongCodeBluetoothOffAndASilentTagEndInTheirMessages() {
        openScanner();

        // A code in the wrong form ends in the format alert before any Bluetooth work.
        scan("12AB56");
        AlertDialog format = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("コードが間違っています。", shadowOf(format).getMessage().toString());
        format.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // With Bluetooth off, the app asks the system to enable it instead of connecting.
        shadowOf(adapter).setEnabled(false);
        scan(IMEI);
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        shadowOf(adapter).setEnabled(true);
        scan(IMEI);
        tagConnected(false);
        // The silent tag never answers, so only 30 seconds passing on the main looper's clock can
        // end the wait and bring the failure alert.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ble_scanerror), shadowOf(failure).getMessage().toString());
        // Nothing is registered after the failure.
        assertTrue(server.tags(GOOID).isEmpty());
    }

    @Test
    public void aTagScannedAgainAfterACancelledPaymentReachesThePurchasePageAgain() {
        server.addTag(IMEI, true);
        openScanner();
        // Two rounds show that a tag whose payment was cancelled can be scanned again and reaches
        // the purchase page a second time, each round on a new GATT.
        for (int round = 0; round < 2; round++) {
            scan(IMEI);
            tagConnected(true);
            exchangeUntil(() -> shown() instanceof GpsConfirmContractFragment);
            WebView page = shown().requireView().findViewById(R.id.webview);
            // The page's URL is known once it has been loaded.
            waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
            // The page's HTML is fetched with GooidBrowser, and its cancel link is found by this
            // pattern.
            Matcher cancel = Pattern.compile("id=\"cancel\" href=\"([^\"]*)\"")
                    .matcher(GooidBrowser.get(shadowOf(page).getLastLoadedUrl(), null));
            assertTrue(cancel.find());
            // Starting that URL in the WebView's client is how the cancel is acted out.
            shadowOf(page).getWebViewClient().onPageStarted(page, cancel.group(1), null);   // キャンセル
            waitUntil(() -> shown() instanceof GpsScanQRCodeFragment);
        }
        // Cancelling in both rounds leaves the server without the tag.
        assertTrue(server.tags(GOOID).isEmpty());
    }

    @Test
    public void leavingThePurchasePageBeforeTheTicketIsRefreshedReturnsToTheScanner() {
        server.addTag(IMEI, true);
        openScanner();
        // A one-element array lets the anonymous callback store the latch created when the
        // purchase page appears.
        CountDownLatch[] answers = new CountDownLatch[1];
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
                // the network slows down as the purchase page opens, before it refreshes the ticket
                if (f instanceof GpsConfirmContractFragment) answers[0] = server.holdAnswers();
            }
        }, false);
        // The ticket cookie before the purchase page opens, kept to tell when a refresh has
        // replaced it.
        String ticket = activity.getGooidManager().getGooidTicket().getCookieValue("NGAUTH2");

        scan(IMEI);
        tagConnected(true);
        exchangeUntil(() -> shown() instanceof GpsConfirmContractFragment);
        // Back is pressed while server answers are held, before the page has refreshed the ticket.
        activity.onBackPressed();
        answers[0].countDown();
        // The cookie changing shows that the held refresh finished after the page was left.
        waitUntil(() -> !ticket.equals(activity.getGooidManager().getGooidTicket().getCookieValue("NGAUTH2")));
        settle();
        // The late refresh must leave the scanner shown.
        assertTrue(shown() instanceof GpsScanQRCodeFragment);
    }

    @Test
    public void anInterruptedLocationPermissionRequestEndsInItsMessage() {
        // Location is denied, so scanning has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openScanner();

        scan(IMEI);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Empty permission and result arrays are what the activity gets when the request is
        // interrupted, neither granted nor denied.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        idle();
        assertEquals("本機能を使用するには位置情報の権限が必要です。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedConnectionAndThenASilentTagEachEndInTheFailureMessage() {
        openScanner();
        scan(IMEI);
        waitUntil(() -> shadowOf(tag).getBluetoothGatts().size() > connections);
        // Takes the new GATT without tagConnected's service setup, because this connection never
        // gets that far.
        BluetoothGatt gatt = shadowOf(tag).getBluetoothGatts().get(connections++);
        // the connection fails before it is made (the tag is out of reach)
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ble_scanerror), shadowOf(failure).getMessage().toString());
        // Dismissing the alert returns to scanning.
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        scan(IMEI);
        // The second try connects, but the tag stays silent.
        tagConnected(false);
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        failure = ShadowAlertDialog.getLatestAlertDialog();
        // The alert from the second failure is the one showing, not the dismissed first one.
        assertTrue(failure.isShowing());
        assertEquals(activity.getString(R.string.ble_scanerror), shadowOf(failure).getMessage().toString());
    }

    @Test
    public void aTagThatDropsTheConnectionMidRequestIsRegisteredWhenScannedAgain() {
        openScanner();
        scan(IMEI);
        BluetoothGatt gatt = tagConnected(true);
        // The callback installed by tagConnected(true) is the TagServer, whose buffered request
        // shows how far the exchange got.
        TagServer tagSide = (TagServer) shadowOf(gatt).getGattCallback();
        // the tag goes out of reach once the first piece of the request has reached it
        exchangeUntil(() -> tagSide.request.size() > 0);
        // Disconnecting once the first request data has arrived breaks the exchange off
        // mid-request.
        shadowOf(gatt).notifyDisconnection(tag.getAddress());
        // Replies already queued are dropped, so none reaches the phone after the disconnection.
        air.clear();
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ble_scanerror), shadowOf(failure).getMessage().toString());
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A fresh scan and an answering tag must then complete the exchange.
        scan(IMEI);
        tagConnected(true);
        exchangeUntil(() -> shown() instanceof PositionTagEditFragment);
    }

    /** The tag's side of the exchange: acknowledges each write, checks the request, answers with its IMEI. */
    private final class TagServer extends BluetoothGattCallback {
        /**
         * The app's own callback, which receives every event the tag's side sees.
         */
        private final BluetoothGattCallback phone;
        private final BluetoothGattService service;
        /**
         * Bytes of the REQUEST_DATA writes, collected between a REQUEST_START and a REQUEST_END.
         */
        private final ByteArrayOutputStream request = new ByteArrayOutputStream();
        /**
         * Set at REQUEST_END; only a valid request makes RESPONSE_CONFIRM send the IMEI.
         */
        private boolean valid;

        TagServer(BluetoothGattCallback phone, BluetoothGattService service) {
            this.phone = phone;
            this.service = service;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The app sees its write complete before the tag queues its reply.
            phone.onCharacteristicWrite(gatt, c, status);
            byte[] value = c.getValue().clone();
            String uuid = c.getUuid().toString();
            // For FS010G123456 the id is "123456".
            String id = TAG_NAME.substring(TAG_NAME.length() - 6);
            if (uuid.equals(SampleGattAttributes.REQUEST_START)) {
                // A new start drops any data left over from an earlier request.
                request.reset();
                // The start write must be 11 bytes, with 0x01 at index 4 and the id in bytes 5 to
                // 10. The confirmation is 0x00 when that holds and 0x01 otherwise.
                boolean mine = value.length == 11 && value[4] == 0x01 && new String(value, 5, 6, StandardCharsets.UTF_8).equals(id);
                send(gatt, SampleGattAttributes.DATA_CONFIRM, new byte[]{(byte) (mine ? 0x00 : 0x01)});
            } else if (uuid.equals(SampleGattAttributes.REQUEST_DATA)) {
                request.write(value, 0, value.length);
                send(gatt, SampleGattAttributes.DATA_CONFIRM, new byte[]{0x00});
            } else if (uuid.equals(SampleGattAttributes.REQUEST_END)) {
                // The collected bytes are decrypted with AES256 and parsed as a Response. The
                // request is accepted when its head code is 1001 and its message equals the id.
                Response r = new Gson().fromJson(AES256.decrypt(request.toString()), Response.class);
                valid = r.getHead().getCode() == 1001 && id.equals(r.getHead().getMsg());
                send(gatt, SampleGattAttributes.DATA_CONFIRM, new byte[]{(byte) (valid ? 0x00 : 0x01)});
            } else if (uuid.equals(SampleGattAttributes.RESPONSE_CONFIRM) && valid) {
                // The answer puts the IMEI in the same JSON head form, encrypted the same way and
                // sent whole on RESPONSE_DATA.
                String answer = AES256.encrypt("{\"head\":{\"code\":1001,\"type\":2,\"msg\":\"" + IMEI + "\"}}");
                send(gatt, SampleGattAttributes.RESPONSE_DATA, answer.getBytes(StandardCharsets.UTF_8));
            }
        }

        private void send(BluetoothGatt gatt, String uuid, byte[] value) {
            // Replies are queued in air rather than delivered at once. This lets exchangeUntil
            // decide when each reaches the phone, and lets a test drop them.
            air.add(() -> {
                // The characteristic gets its value only when the reply is delivered.
                BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuid));
                c.setValue(value);
                phone.onCharacteristicChanged(gatt, c);
            });
        }
    }
}
