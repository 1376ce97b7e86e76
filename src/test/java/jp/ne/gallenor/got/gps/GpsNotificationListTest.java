/*
 * Drives the notification history opened from the home card's bell against the test server. The
 * server is fed spots, tag reports and SOS calls, and then the bell is tapped. The tests then
 * check the rows' text and order, paging on scroll, the unread count and the bell going quiet, and
 * what happens when a page fails or the user leaves early. Every test starts from startWithTag and
 * reaches GpsNotificationListFragment through the bell; ringing and rowText only read views.
 */
package jp.ne.gallenor.got.gps;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

import jp.ne.gallenor.got.R;
import jp.ne.gallenor.got.TimelineFragment;
import jp.ne.gallenor.got.api.GpsAPI;

/** Job 50: the tag's notification history, from its card's bell. */
public class GpsNotificationListTest extends TagTest {
    /**
     * AWAY is several kilometres from SCHOOL (0.0671° of longitude apart), far outside the 100 m
     * spot radius, so each move between them counts as a departure or an arrival.
     */
    private static final double[] SCHOOL = {35.6812, 139.7671};
    private static final double[] AWAY = {35.6900, 139.7000};

    /**
     * The bell counts as ringing only while its drawable was created from ic_notification_bell;
     * any other image reads as quiet.
     */
    private static boolean ringing(ImageView bell) {
        return shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.ic_notification_bell;
    }

    /**
     * Only positions with a bound holder can be read, so the tests read the top rows of the first
     * page.
     */
    private static String rowText(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tvNotificationContent)).getText().toString();
    }

    @Test
    public void theMessagesShowByTypeMoreLoadOnScrollAndReadingThemSilencesTheBell() {
        startWithTag("はなこ");
        server.addSpot(IMEI, "学校", 2, 100, SCHOOL[0], SCHOOL[1]);
        // Reports start an hour back and follow one minute apart, so all of them lie before now.
        long t = System.currentTimeMillis() - 3_600_000;
        server.tagReport(IMEI, SCHOOL[0], SCHOOL[1], 90, t);
        // An odd i puts the tag at AWAY and an even i at SCHOOL, so i=1 leaves, i=2 arrives, and
        // so on up to i=22; that gives 11 departures and 11 arrivals.
        for (int i = 1; i <= 22; i++) {   // 22 departures and arrivals
            double[] at = i % 2 == 1 ? AWAY : SCHOOL;
            server.tagReport(IMEI, at[0], at[1], 90, t + i * 60_000L);
        }
        server.tagReport(IMEI, AWAY[0], AWAY[1], 15, t + 23 * 60_000L);   // a departure and low battery
        server.tagSos(IMEI, AWAY[0], AWAY[1], t + 24 * 60_000L);          // 25 messages

        ImageView bell = homeCard().findViewById(R.id.btnNotification);
        waitUntil(() -> ringing(bell));
        bell.performClick();
        assertTrue(shown() instanceof GpsNotificationListFragment);
        RecyclerView rows = activity.findViewById(R.id.rcvNotifications);
        // The first page holds 20 of the 25 messages, and the list stops there until it is
        // scrolled.
        waitUntil(() -> rows.getAdapter().getItemCount() == 20);
        // Rows run newest first: the SOS at t+24 min, then the departure and the 15% battery from
        // the t+23 report, then the arrival at t+22.
        assertEquals("はなこからSOSが発信されました。", rowText(rows, 0));
        assertEquals("はなこが学校から出発しました", rowText(rows, 1));
        assertEquals("はなこのタグの電池残量が15%です", rowText(rows, 2));
        assertEquals("はなこが学校に到着しました", rowText(rows, 3));

        // Scrolling far past the end asks for the next page, which brings the last 5 messages.
        rows.scrollBy(0, 100_000);
        waitUntil(() -> rows.getAdapter().getItemCount() == 25);
        // Once every message has been loaded, the server's unread count for the tag is 0.
        assertEquals(0, server.tags(GOOID).get(0).get("unread"));

        activity.onBackPressed();
        assertTrue(shown() instanceof TimelineFragment);
        RecyclerView cards = activity.findViewById(R.id.rcvGooLocation);
        // Waiting for the card's map marker makes sure the timeline has reloaded the card before
        // its bell is checked.
        waitUntil(() -> cards.getChildCount() > 0 && !mapOf(cards.getChildAt(0).findViewById(R.id.map)).getMarkers().isEmpty());
        idle();
        assertTrue(!ringing(cards.getChildAt(0).findViewById(R.id.btnNotification)));
    }

    @Test
    public void aRenamedTagsOlderMessagesShowUnderTheirFormerName() {
        startWithTag("はなこ");
        // The SOS comes while the tag is still named はなこ.
        server.tagSos(IMEI, AWAY[0], AWAY[1], System.currentTimeMillis() - 60_000);
        click(R.id.navigation_device);
        click(R.id.btnPositionTagDevice);
        RecyclerView tags = activity.findViewById(R.id.rcvPositionTags);
        waitUntil(() -> tags.getChildCount() > 0);
        tags.getChildAt(0).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.edtPositionTagName)).setText("おばあちゃん");
        // Saving the new name goes back to the tag list.
        click(R.id.btnEditPositionTag);
        waitUntil(() -> shown() instanceof WatchPositionTagsFragment);

        ImageView bell = homeCard().findViewById(R.id.btnNotification);
        waitUntil(() -> ringing(bell));
        bell.performClick();
        assertTrue(shown() instanceof GpsNotificationListFragment);
        RecyclerView rows = activity.findViewById(R.id.rcvNotifications);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        idle();
        // The row keeps the name the tag had when the SOS came, not おばあちゃん.
        assertEquals("はなこからSOSが発信されました。", rowText(rows, 0));
    }

    @Test
    public void leavingTheHistoryBeforeItsFirstPageAnswersReturnsHome() {
        startWithTag("はなこ");
        server.tagSos(IMEI, AWAY[0], AWAY[1], System.currentTimeMillis() - 60_000);
        ImageView bell = homeCard().findViewById(R.id.btnNotification);
        // Settling before answers are held lets the home card finish its own loading first.
        settle();

        // Server answers wait on this latch until it is counted down.
        CountDownLatch answers = server.holdAnswers();
        bell.performClick();
        idle();
        // Back is pressed while the first page is still unanswered, and the late answer must not
        // pull the screen away from the timeline.
        activity.onBackPressed();
        answers.countDown();
        settle();
        assertTrue(shown() instanceof TimelineFragment);
    }

    @Test
    public void aPageThatFailsIsAskedForAgainOnTheNextScroll() {
        startWithTag("はなこ");
        long t = System.currentTimeMillis() - 3_600_000;
        // 21 messages make a full first page of 20 and a second page of 1.
        for (int i = 0; i < 21; i++) server.tagSos(IMEI, AWAY[0], AWAY[1], t + i * 60_000L);
        homeCard().findViewById(R.id.btnNotification).performClick();
        assertTrue(shown() instanceof GpsNotificationListFragment);
        RecyclerView rows = activity.findViewById(R.id.rcvNotifications);
        waitUntil(() -> rows.getAdapter().getItemCount() == 20);

        // Releasing the tag makes the server fail the next page request, which ends in an alert.
        server.releaseTag(IMEI);
        rows.scrollBy(0, 100_000);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The tag is bound again and its 21 SOS are sent again, so the retried page has data.
        server.bindTag(GOOID, IMEI, "はなこ");
        for (int i = 0; i < 21; i++) server.tagSos(IMEI, AWAY[0], AWAY[1], t + i * 60_000L);
        // A small scroll up and back down gives the list a fresh scroll to the end, which must ask
        // for the failed page again.
        rows.scrollBy(0, -100);
        rows.scrollBy(0, 100_000);
        // 21 rows show that the second page was fetched on the retry rather than skipped.
        waitUntil(() -> rows.getAdapter().getItemCount() == 21);
    }

    @Test
    public void aHistoryThatFailsEndsInAnAlert() {
        startWithTag("はなこ");
        ImageView bell = homeCard().findViewById(R.id.btnNotification);
        // Because the tag is released before the bell is tapped, the very first page fails.
        server.releaseTag(IMEI);

        bell.performClick();

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(GpsAPI.ErrorCode.INTERNET_ERROR.message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
