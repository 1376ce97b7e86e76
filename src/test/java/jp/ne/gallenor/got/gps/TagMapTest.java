/*
 * Drives the tag's current-location map and its past-day track screen from end to end. Tests open
 * the map from the home card and load the test server with reports, SOS events, spots and
 * facilities. They then read circles, markers and polylines off the map obtained through mapOf.
 * The current map refreshes on a ten-second timer, which tests trigger by advancing the main
 * looper, while the track loads a day once the date picker is confirmed. Some tests hold the
 * server's answers on a latch, leave the screen, then release them to check the app still ends at
 * home. Others release the tag on the server to force the error alert.
 */
package jp.ne.gallenor.got.gps;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.ne.gallenor.got.R;
import jp.ne.gallenor.got.TimelineFragment;
import jp.ne.gallenor.got.api.GpsAPI;

/** Jobs 47 and 48: a tag's current location, and its track of a past day. */
@Config(shadows = PlaceGeocoder.class)
public class TagMapTest extends TagTest {

    /** A tap on the tag's home card. */
    private GoogleMap openMap() {
        // Tapping the card's map holder must replace home with the current-location screen. The
        // map is then taken from the activity, not from the card.
        homeCard().findViewById(R.id.view_holder_map).performClick();
        assertTrue(shown() instanceof CurrentLocationFragment);
        return mapOf(activity.findViewById(R.id.map));
    }

    /**
     * Finds a circle by exact radius. The tests expect a radius-50 circle around the tag and a
     * radius-200 one for the spot, which was added with 200.
     */
    private static Circle circle(GoogleMap map, double radius) {
        for (Circle c : map.getCircles()) if (c.getRadius() == radius) return c;
        return null;
    }

    /**
     * Uses exact double equality, so callers must pass the same literals the server was given.
     */
    private static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) return m;
        }
        return null;
    }

    @Test
    public void theMapShowsTheTagItsSpotsAndAddressRefreshesEveryTenSecondsAndShowsFacilities() {
        startWithTag("はなこ");
        long now = System.currentTimeMillis();
        // The minute-old SOS is the tag's only fix. The wait below also needs the server to report
        // the tag's sos flag as false once the map is shown.
        server.tagSos(IMEI, 35.6812, 139.7671, now - 60_000);
        // The spot is given radius 200, which is how circle(map, 200) finds its circle below.
        server.addSpot(IMEI, "学校", 2, 200, 35.6840, 139.7700);
        server.addFacility("丸の内警察署", "まるのうちけいさつしょ", "1000005", "13101", "東京都千代田区丸の内1-1-1",
                "got_help_img_police", "1", "警察", 35.6830, 139.7660);
        PlaceGeocoder.add(35.6812, 139.7671, "東京都", "千代田区", "丸の内");
        PlaceGeocoder.add(35.6900, 139.7000, "東京都", "新宿区", "西新宿");

        GoogleMap map = openMap();
        waitUntil(() -> text(R.id.tvLocation).equals("東京都千代田区丸の内 付近") && circle(map, 200) != null
                && !(Boolean) server.tags(GOOID).get(0).get("sos"));
        // Positions are compared through LatLng.toString, so the circle centres must equal the
        // given coordinates to full precision.
        assertEquals(new LatLng(35.6812, 139.7671).toString(), circle(map, 50).getCenter().toString());
        assertEquals(new LatLng(35.6840, 139.7700).toString(), circle(map, 200).getCenter().toString());
        assertNotNull("the spot's mark", markerAt(map, 35.6840, 139.7700));
        // The tag's own marker can appear after the circles, so it is awaited on its own.
        waitUntil(() -> markerAt(map, 35.6812, 139.7671) != null);

        // A newer report moves the tag. Idling ten seconds fires the refresh, after which both the
        // address text and the radius-50 circle must follow the new fix.
        server.tagReport(IMEI, 35.6900, 139.7000, 80, now);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        waitUntil(() -> text(R.id.tvLocation).equals("東京都新宿区西新宿 付近"));
        assertEquals(new LatLng(35.6900, 139.7000).toString(), circle(map, 50).getCenter().toString());

        // Turning on facilities draws the police facility's marker at its given position. Clicking
        // that marker must open the info panel with the facility's name, address and category.
        click(R.id.btnBousai);
        Marker police = markerAt(map, 35.6830, 139.7660);
        map.performMarkerClick(police);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewBousaiInfo).getVisibility());
        assertEquals("丸の内警察署", text(R.id.tvBousaiName));
        assertEquals("東京都千代田区丸の内1-1-1", text(R.id.tvBousaiAddress));
        assertEquals("警察", text(R.id.tvBousaiCategory));
    }

    @Test
    public void aTagRemovedOnAnotherPhoneEndsTheNextRefreshInAnAlert() {
        startWithTag("はなこ");
        server.tagReport(IMEI, 35.6812, 139.7671, 80, System.currentTimeMillis());
        openMap();

        // Releasing the tag on the server makes the next ten-second refresh fail. The alert must
        // carry the internet error message.
        server.releaseTag(IMEI);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(GpsAPI.ErrorCode.INTERNET_ERROR.message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void leavingTheMapBeforeItsRefreshAnswersReturnsHome() {
        startWithTag("はなこ");
        server.tagReport(IMEI, 35.6812, 139.7671, 80, System.currentTimeMillis());
        openMap();
        settle();

        // The server's answers are held on this latch until after back is pressed. So the refresh
        // started by the ten-second advance answers only once the map has been left, and the app
        // must still end on the timeline.
        CountDownLatch answers = server.holdAnswers();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        idle();
        activity.onBackPressed();
        answers.countDown();
        settle();
        assertTrue(shown() instanceof TimelineFragment);
    }

    /** Yesterday from 00:00, a fix a minute: 600 fixes (two pages of the track), an SOS at 05:00:30. */
    private Calendar yesterdaysTrack() {
        // Starts from yesterday at midnight. Report i comes i minutes later and 0.0001 degrees
        // further north, at 35.68 + i × 0.0001. The SOS at minute 300 plus 30 seconds falls right
        // after the 05:00 report, so the day holds 601 points in time order.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 600; i++) {
            server.tagReport(IMEI, 35.68 + i * 0.0001, 139.76, 90, day.getTimeInMillis() + i * 60_000L);
        }
        server.tagSos(IMEI, 35.71, 139.75, day.getTimeInMillis() + 300 * 60_000L + 30_000);
        return day;
    }

    /** The map's 履歴 button opens the track screen. */
    private void openTrack() {
        openMap();
        click(R.id.btnHistory);
        assertTrue(shown() instanceof HistoricalLocationFragment);
        GoogleMap map = mapOf(activity.findViewById(R.id.map));
        // The screen's first load must draw a single polyline before any date is picked. Later
        // waits use its point count to see the picked day arrive.
        waitUntil(() -> map.getPolylines().size() == 1);
    }

    private void pick(Calendar day) {
        click(R.id.constraintLayoutDateTime);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long now = System.currentTimeMillis();
        // The picker must span exactly the last seven days. Its min date must be within a minute
        // of now minus 604,800,000 ms, and its max date within a minute of now. The minute allows
        // for time passing between opening the dialog and this check.
        assertTrue(Math.abs(picker.getDatePicker().getMinDate() - (now - 7 * 24 * 3_600_000L)) < 60_000);
        assertTrue(Math.abs(picker.getDatePicker().getMaxDate() - now) < 60_000);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming the date starts loading that day's track.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aPastDaysTrackComesFromAllItsPagesWithItsSosAndTheSliderMovesTheAvatar() {
        startWithTag("はなこ");
        Calendar day = yesterdaysTrack();
        openTrack();
        GoogleMap map = mapOf(activity.findViewById(R.id.map));

        pick(day);
        // 601 points means all 600 reports and the SOS were merged into one line.
        waitUntil(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() == 601);
        // Only the text up to and including 日 is compared. The expected month adds 1 because
        // Calendar counts months from 0.
        assertEquals(String.format("%d年%d月%d日", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)),
                text(R.id.tvDateTime).substring(0, text(R.id.tvDateTime).indexOf('日') + 1));
        // The SOS position must get a marker at z-index 3.
        waitUntil(() -> markerAt(map, 35.71, 139.75) != null && markerAt(map, 35.71, 139.75).getZIndex() == 3f);

        ((SeekBar) activity.findViewById(R.id.timeSeekBar)).setProgress(50);
        // Moving the slider draws the avatar marker, which is awaited before its position is read.
        waitUntil(() -> avatar(map) != null);
        // 601 points at 50 %: the avatar is on the 301st, the fix of 05:00
        assertEquals(new LatLng(35.68 + 300 * 0.0001, 139.76).toString(), avatar(map).getPosition().toString());
        // The camera must be centred on the avatar.
        assertEquals(avatar(map).getPosition().toString(), map.getCameraPosition().target.toString());
    }

    /**
     * The avatar is the first marker at z-index 2, or null before the slider has placed it.
     */
    private static Marker avatar(GoogleMap map) {
        for (Marker m : map.getMarkers()) if (m.getZIndex() == 2f) return m;
        return null;
    }

    @Test
    public void leavingTheTrackBeforeItAnswersReturnsHome() {
        startWithTag("はなこ");
        server.tagReport(IMEI, 35.6812, 139.7671, 80, System.currentTimeMillis());
        openTrack();
        settle();

        CountDownLatch answers = server.holdAnswers();
        // Picking today starts a track load while answers are held, so back is pressed before that
        // load answers.
        pick(Calendar.getInstance());
        activity.onBackPressed();
        answers.countDown();
        settle();
        assertTrue(shown() instanceof TimelineFragment);
    }

    @Test
    public void aTrackThatFailsEndsInAnAlert() {
        startWithTag("はなこ");
        Calendar day = yesterdaysTrack();
        openTrack();

        // Releasing the tag before the pick makes the day's track request fail.
        server.releaseTag(IMEI);
        pick(day);
        // the date picker is an AlertDialog too: wait for the one with a message
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(GpsAPI.ErrorCode.INTERNET_ERROR.message, shadowOf(alert).getMessage().toString());
    }
}
