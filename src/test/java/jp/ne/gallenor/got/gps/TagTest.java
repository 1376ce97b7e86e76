package jp.ne.gallenor.got.gps;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import jp.ne.gallenor.got.AppTest;
import jp.ne.gallenor.got.R;

/** Base of the GPS tag job tests: a returning user with a tag bound before. */
public abstract class TagTest extends AppTest {
    protected static final String IMEI = "867530900123456";

    /** Home, with the tag bound to the user under this name. */
    protected void startWithTag(String name) {
        server.addTag(IMEI, false);
        startAtHome();
        server.bindTag(GOOID, IMEI, name);
    }

    /** Home again (a person switching tabs) with the tag's card loaded and its SOS state known. */
    protected View homeCard() {
        click(R.id.navigation_device);
        click(R.id.navigation_home);
        RecyclerView cards = activity.findViewById(R.id.rcvGooLocation);
        // the card's map is drawn once the tag's SOS state is known
        waitUntil(() -> cards.getChildCount() > 0 && !mapOf(cards.getChildAt(0).findViewById(R.id.map)).getMarkers().isEmpty());
        return cards.getChildAt(0);
    }

    /** The map stand-in behind a map view. */
    protected static GoogleMap mapOf(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }
}
