/*
 * Exercises a tag's spots through the UI: the sectioned spot list, deleting with confirmation, the
 * ten-spot limit, and adding or editing a spot on the map screen. phoneLocation gives the phone a
 * known GPS position and gives the place search a single known place, while PlaceGeocoder answers
 * reverse lookups. The helpers read views only from the screen now shown, and they wait for the
 * map's range circle, which sits at z-index 1. Each test checks the saved spot on the server: its
 * name, category, radius and position.
 */
package jp.ne.gallenor.got.gps;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.gallenor.got.R;

/** Jobs 51 and 52: a tag's spots: the list, deleting, adding and editing one. */
@Config(shadows = PlaceGeocoder.class)
public class SpotTest extends TagTest {
    private static final LatLng PHONE = new LatLng(35.6812, 139.7671);
    /**
     * STATION is about 100 m from PHONE by PlaceGeocoder's scales.
     */
    private static final LatLng STATION = new LatLng(35.6813, 139.7660);

    @Before
    public void phoneLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(PHONE.latitude);
        here.setLongitude(PHONE.longitude);
        here.setTime(System.currentTimeMillis());
        // The simulated fix gives the spot screen a phone position to start from.
        shadowOf(locations).simulateLocation(here);
        // The place search knows one place, 東京駅 at STATION.
        Places.setPlaces(List.of(new Place("station", "東京駅", "東京都千代田区丸の内1丁目", STATION)));
    }

    /** The card's menu, then "spots"; the list loaded. */
    private RecyclerView openSpotList() {
        homeCard().findViewById(R.id.btnOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSpotSetting).performClick();
        assertTrue(shown() instanceof SpotListFragment);
        RecyclerView rows = activity.findViewById(R.id.rcvSpotSetting);
        // At least 4 rows are expected: the two section titles and, under each, a spot or a "none"
        // row.
        waitUntil(() -> rows.getAdapter().getItemCount() >= 4);
        return rows;
    }

    /** The texts of the list's rows: section titles, spot names, "none" rows. */
    private static List<String> texts(RecyclerView rows) {
        // idle runs first so the rows are bound before their holders are read.
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            TextView title = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvSpotTitle);
            TextView name = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvSpotName);
            // Section rows have a title view and spot rows a name view, and whichever exists is
            // read.
            texts.add((title != null ? title : name).getText().toString());
        }
        return texts;
    }

    @Test
    public void theSpotsShowInTheirSectionsAndOneIsDeletedAfterConfirming() {
        startWithTag("はなこ");
        // A spot with no name in category 2 is listed under that category's name, 学校.
        server.addSpot(IMEI, null, 2, 200, 35.6840, 139.7700);
        server.addSpot(IMEI, "暗い道", 12, 100, 35.6850, 139.7600);
        RecyclerView rows = openSpotList();
        // Categories 2 and 12 fall in different sections, titled よく行く場所 and 危険な場所.
        assertEquals(List.of("よく行く場所", "学校", "危険な場所", "暗い道"), texts(rows));

        // Position 1 is 学校, the first row under the first title.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imvSpotDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("学校 を削除しますか？", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The emptied section shows its "none" row, and the server keeps only 暗い道.
        waitUntil(() -> texts(rows).equals(List.of("よく行く場所", "登録されていません", "危険な場所", "暗い道")));
        List<?> spots = (List<?>) server.tags(GOOID).get(0).get("geofences");
        assertEquals(1, spots.size());
        assertEquals("暗い道", ((Map<?, ?>) spots.get(0)).get("name"));
    }

    @Test
    public void anEleventhSpotIsRefused() {
        startWithTag("はなこ");
        // Ten spots fill the tag's spots, with categories cycling 1 to 6 and each one 0.01°
        // further north.
        for (int i = 0; i < 10; i++) server.addSpot(IMEI, null, 1 + i % 6, 100, 35.68 + i * 0.01, 139.76);
        openSpotList();

        // An eleventh spot is refused on the list itself, before any editor opens.
        click(R.id.btnSpotAdd);

        assertEquals(activity.getString(R.string.label_spot_exceed_limit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown() instanceof SpotListFragment);
    }

    /** A view of the shown screen (screens waiting for a result stay, hidden, under it with the same ids). */
    private View view(int id) {
        return shown().requireView().findViewById(id);
    }

    /**
     * Fails if the view is not shown, so a tap cannot reach a hidden screen's view that has the
     * same id.
     */
    private void tap(int id) {
        assertTrue(view(id).isShown());
        view(id).performClick();
        idle();
    }

    private String textOf(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private GoogleMap spotMap() {
        GoogleMap map = mapOf((MapView) view(R.id.map));
        // The range circle is the one at z-index 1, and waiting for it means the map has drawn the
        // spot.
        waitUntil(() -> map.getCircles().stream().anyMatch(c -> c.getZIndex() == 1f));
        return map;
    }

    private static Circle range(GoogleMap map) {
        return map.getCircles().stream().filter(c -> c.getZIndex() == 1f).findFirst().orElse(null);
    }

    /**
     * Each position is scrolled to before it is read, because only bound rows have a holder. The
     * method fails if no row carries the name.
     */
    private RecyclerView pickCategory(String name) {
        tap(R.id.viewSelectCategory);
        assertTrue(shown() instanceof SpotCategoriesFragment);
        RecyclerView categories = (RecyclerView) view(R.id.rcvSpotCategories);
        idle();
        for (int i = 0; i < categories.getAdapter().getItemCount(); i++) {
            categories.scrollToPosition(i);
            idle();
            TextView text = categories.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvSpotCategory);
            if (text != null && text.getText().toString().equals(name)) {
                categories.findViewHolderForAdapterPosition(i).itemView.performClick();
                idle();
                return categories;
            }
        }
        throw new AssertionError("no category " + name);
    }

    @Test
    public void aSpotIsAddedAtASearchedPlaceWithItsRadiusAndCategory() {
        startWithTag("はなこ");
        openSpotList();
        tap(R.id.btnSpotAdd);
        assertTrue(shown() instanceof SpotSettingFragment);
        GoogleMap map = spotMap();
        // A new spot starts centred on the phone's position.
        assertEquals(PHONE.toString(), range(map).getCenter().toString());
        idle();
        // No progress dialog is left showing once the location is known.
        assertTrue("no spinner once the phone's location is known", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        tap(R.id.tvSearchSpot);
        assertTrue(shown() instanceof SpotSearchFragment);
        ((EditText) view(R.id.edtSpot)).setText("東京");
        RecyclerView found = (RecyclerView) view(R.id.rcvSpots);
        // The search for 東京 finds the single known place.
        waitUntil(() -> found.getAdapter().getItemCount() == 1);
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(shown() instanceof SpotSettingFragment);
        assertEquals("東京駅", textOf(R.id.tvSearchSpot));
        // Choosing the result moves the range circle to STATION.
        waitUntil(() -> range(map).getCenter().toString().equals(STATION.toString()));
        ((SeekBar) view(R.id.distanceSeekBar)).setProgress(40);
        // Progress 40 shows 500m and sets a 500 m radius; in the editing test, progress 20 saves
        // 300.
        assertEquals("500m", textOf(R.id.tvDistance));
        assertEquals(500.0, range(map).getRadius(), 0);

        tap(R.id.btnSpotSetting);
        assertTrue(shown() instanceof SpotCategorySelectFragment);
        // For a new spot, the save button stays disabled until a category is chosen.
        assertFalse(view(R.id.btnSpotSetting).isEnabled());
        pickCategory("学校");
        assertTrue(shown() instanceof SpotCategorySelectFragment);
        assertEquals("学校", textOf(R.id.viewSelectCategory));
        tap(R.id.btnSpotSetting);

        waitUntil(() -> shown() instanceof SpotListFragment);
        RecyclerView rows = (RecyclerView) view(R.id.rcvSpotSetting);
        waitUntil(() -> texts(rows).contains("学校"));
        Map<?, ?> spot = (Map<?, ?>) ((List<?>) server.tags(GOOID).get(0).get("geofences")).get(0);
        // 学校 is stored as category 2, along with the radius and the searched place's coordinates.
        assertEquals(2, spot.get("categoryId"));
        assertEquals(500, spot.get("radius"));
        assertEquals(STATION.latitude, (Double) spot.get("lat"), 1e-9);
        assertEquals(STATION.longitude, (Double) spot.get("lng"), 1e-9);
    }

    @Test
    public void editingASpotToOtherAsksItsNameAndAnEmptyNameIsRefused() {
        startWithTag("はなこ");
        // A radius of 350 and a position away from the phone show that the editor loads the stored
        // spot.
        server.addSpot(IMEI, null, 2, 350, 35.6840, 139.7700);
        RecyclerView rows = openSpotList();
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(shown() instanceof SpotSettingFragment);
        GoogleMap map = spotMap();
        assertEquals("350m", textOf(R.id.tvDistance));
        assertEquals(new LatLng(35.6840, 139.7700).toString(), range(map).getCenter().toString());
        ((SeekBar) view(R.id.distanceSeekBar)).setProgress(20);

        tap(R.id.btnSpotSetting);
        // An existing spot already has a category, so the button is enabled from the start.
        assertTrue(view(R.id.btnSpotSetting).isEnabled());
        pickCategory("その他");
        // Choosing その他 asks for a name in a dialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btnOk).performClick();
        // An empty name is refused with a toast, and the dialog stays open.
        assertEquals("カテゴリ名を入力してください", ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.tvCategoryName)).setText("塾");
        ask.findViewById(R.id.btnOk).performClick();
        idle();
        assertTrue(shown() instanceof SpotCategorySelectFragment);
        assertEquals("塾", textOf(R.id.viewSelectCategory));
        tap(R.id.btnSpotSetting);

        waitUntil(() -> shown() instanceof SpotListFragment);
        RecyclerView list = (RecyclerView) view(R.id.rcvSpotSetting);
        waitUntil(() -> texts(list).contains("塾"));
        Map<?, ?> spot = (Map<?, ?>) ((List<?>) server.tags(GOOID).get(0).get("geofences")).get(0);
        assertEquals("塾", spot.get("name"));
        // その他 is stored as category 7, with the typed name as the spot's name and the radius from
        // progress 20.
        assertEquals(7, spot.get("categoryId"));
        assertEquals(300, spot.get("radius"));
    }
}
