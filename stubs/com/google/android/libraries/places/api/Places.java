// Stand-in for the Places SDK's entry point (com.google.android.libraries.places.api.Places), which
// no registry here serves and which asks Google's servers: its clients search a small list of places
// that a test or the start gives with setPlaces. Tasks are the real play-services-tasks ones; failures
// are real ApiExceptions.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps one shared list of places behind the class lock, and initialize must come before
 * createClient. Each client reads whichever list is current when a call is made, and answers at
 * once with an already completed Task instead of asking a server.
 */
public final class Places {
    private static boolean initialized;
    private static List<Place> places = Collections.emptyList();

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (!initialized) throw new IllegalStateException("Places.initialize has not been called");
        return new Client();
    }

    /** Stand-in only (a test or the start): the places that every client searches. */
    public static synchronized void setPlaces(List<Place> places) {
        Places.places = new ArrayList<>(places);
    }

    private static synchronized List<Place> places() {
        return places;
    }

    private static final class Client implements PlacesClient {
        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            for (Place place : places()) {
                if (place.getId().equals(request.getPlaceId())) {
                    // like the real client, only the asked fields are filled in
                    List<Place.Field> fields = request.getPlaceFields();
                    return Tasks.forResult(FetchPlaceResponse.newInstance(new Place(
                            fields.contains(Place.Field.ID) ? place.getId() : null,
                            fields.contains(Place.Field.NAME) ? place.getName() : null,
                            fields.contains(Place.Field.ADDRESS) ? place.getAddress() : null,
                            fields.contains(Place.Field.LAT_LNG) ? place.getLatLng() : null)));
                }
            }
            // An id that is not in the list fails with the generic CommonStatusCodes.ERROR, and
            // the id goes into the message.
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no place " + request.getPlaceId())));
        }

        /** Places whose name or address holds the query (any case), the nearest to the bias first. */
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
                FindAutocompletePredictionsRequest request) {
            String query = request.getQuery() == null ? "" : request.getQuery().trim();
            List<Place> found = new ArrayList<>();
            // A null or blank query matches no place. Only a RectangularBounds bias reorders the
            // matches, by distance from its midpoint; otherwise they keep the list's order.
            if (!query.isEmpty()) {
                String q = query.toLowerCase(Locale.ROOT);
                for (Place place : places()) {
                    if (place.getName().toLowerCase(Locale.ROOT).contains(q)
                            || (place.getAddress() != null && place.getAddress().toLowerCase(Locale.ROOT).contains(q))) {
                        found.add(place);
                    }
                }
            }
            if (request.getLocationBias() instanceof RectangularBounds) {
                RectangularBounds bounds = (RectangularBounds) request.getLocationBias();
                LatLng center = SphericalUtil.interpolate(bounds.getSouthwest(), bounds.getNortheast(), 0.5);
                found.sort(Comparator.comparingDouble(p -> SphericalUtil.computeDistanceBetween(center, p.getLatLng())));
            }
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Place place : found) predictions.add(new AutocompletePrediction(place, query));
            return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
        }
    }
}
