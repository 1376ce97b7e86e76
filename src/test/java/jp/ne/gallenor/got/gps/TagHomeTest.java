/*
 * Checks the tag card on the home list the way a user sees it. Each test gives the test server a
 * tag report, an SOS or nothing, fetches the card through homeCard, and reads the card's views and
 * its map's markers. Markers are told apart by z-index: 3 for the SOS mark and 1 for the border.
 * The main looper is advanced one second, and the test checks whether the border marker was
 * replaced. That is how blinking is detected, both on home and after home is left.
 */
package jp.ne.gallenor.got.gps;

import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import jp.ne.gallenor.got.Constant;
import jp.ne.gallenor.got.R;

/** Job 46: the tag cards on home. */
@Config(shadows = PlaceGeocoder.class)
public class TagHomeTest extends TagTest {

    /**
     * Returns the first marker whose z-index equals the given value exactly, or null if none does.
     * The exact float comparison means the caller must pass the same value the app set.
     */
    private static Marker markerAt(GoogleMap map, float zIndex) {
        for (Marker m : map.getMarkers()) if (m.getZIndex() == zIndex) return m;
        return null;
    }

    @Test
    public void aCardShowsTheAddressTheBatteryTheBellAndABlinkingSos() {
        startWithTag("はなこ");
        long now = System.currentTimeMillis();
        // The report, a minute older than the SOS, supplies the 45 that the card shows as its
        // battery percentage.
        server.tagReport(IMEI, 35.6812, 139.7671, 45, now - 60_000);
        server.tagSos(IMEI, 35.6812, 139.7671, now);
        // The geocoder entry is slightly off the reported fix. The asserted address shows this
        // entry is still the one used for the card.
        PlaceGeocoder.add(35.6813, 139.7670, "東京都", "千代田区", "丸の内");

        View card = homeCard();
        ImageView bell = card.findViewById(R.id.btnNotification);
        // Both the bell icon and the location text are filled in asynchronously after the card is
        // bound, so the test waits for the two together.
        waitUntil(() -> shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.ic_notification_bell
                && ((TextView) card.findViewById(R.id.tvLocation)).length() > 0);
        assertEquals("はなこ", ((TextView) card.findViewById(R.id.tvTagName)).getText().toString());
        assertEquals("東京都千代田区丸の内 付近", ((TextView) card.findViewById(R.id.tvLocation)).getText().toString());
        assertEquals("45%", ((TextView) card.findViewById(R.id.tvBatteryPercentage)).getText().toString());
        // The gray-area text stays hidden because the tag has a fix.
        assertEquals(View.GONE, card.findViewById(R.id.llGrayAreaText).getVisibility());

        GoogleMap map = mapOf(card.findViewById(R.id.map));
        assertTrue("the SOS mark", markerAt(map, 3f) != null);
        Marker border = markerAt(map, 1f);
        // One second of looper time lets the blink run. A different Marker object at z-index 1
        // afterwards shows the border was redrawn.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNotSame("the border blinks", border, markerAt(map, 1f));

        // After switching to the device tab, the same one-second advance must leave the very same
        // border marker. That shows the blinking stopped when home was left.
        click(R.id.navigation_device);
        border = markerAt(map, 1f);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertSame("home left, the card no longer blinks", border, markerAt(map, 1f));
    }

    @Test
    public void aTagWithoutAFixShowsTheGrayAreaTextWithItsHelpLink() {
        // No report is sent for this tag, so the card has no fix and must show the gray-area text
        // in place of a battery level.
        startWithTag("はなこ");

        View card = homeCard();
        waitUntil(() -> card.findViewById(R.id.llGrayAreaText).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, card.findViewById(R.id.tvBatteryPercentage).getVisibility());
        TextView grayArea = card.findViewById(R.id.tvWaitingTime);
        assertEquals(activity.getString(R.string.gray_area_text), grayArea.getText().toString());
        Spanned text = (Spanned) grayArea.getText();
        // Takes the first clickable span in the text, which must cover exactly the help-page
        // words. Clicking it must start a VIEW intent for the timeline help URL.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("ヘルプページ", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(grayArea);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Constant.TIMELINE_HELP_URL, help.getDataString());
    }
}
