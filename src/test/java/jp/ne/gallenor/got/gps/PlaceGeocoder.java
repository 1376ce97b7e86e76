/*
 * Replaces Geocoder under Robolectric with a list of addresses the tests register through add. A
 * reverse lookup returns those within 300 m of the asked point, in the order they were added, up
 * to maxResults.
 */
package jp.ne.gallenor.got.gps;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The platform's geocoding backend, played by the tests: it knows the places a test adds and
 * answers a reverse lookup with the nearest one within 300 m.
 */
@Implements(Geocoder.class)
public class PlaceGeocoder {
    /**
     * The list is static, so every Geocoder in a test shares it, and reset empties it between
     * tests.
     */
    private static final List<Address> places = new ArrayList<>();

    static void add(double lat, double lng, String adminArea, String locality, String thoroughfare) {
        Address a = new Address(Locale.JAPAN);
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setAdminArea(adminArea);
        a.setLocality(locality);
        a.setThoroughfare(thoroughfare);
        a.setAddressLine(0, "日本、" + adminArea + locality + thoroughfare);
        places.add(a);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : places) {
            // Degree differences become metres with fixed scales. For 35.6813,139.7660 against
            // 35.6812,139.7671, dLat is 11.1 m and dLng is −100.1 m, so hypot ≈ 100.7 m and the
            // place is kept.
            double dLat = (a.getLatitude() - latitude) * 111_000;
            double dLng = (a.getLongitude() - longitude) * 91_000;
            // Places beyond maxResults are skipped, not ranked, so earlier-added places win.
            if (found.size() < maxResults && Math.hypot(dLat, dLng) <= 300) found.add(a);
        }
        return found;
    }
}
