// Stand-in for the Google Maps SDK's PointOfInterest (com.google.android.gms.maps.model): a place of
// the base map that the user can tap (GoogleMap.performPoiClick).
package com.google.android.gms.maps.model;

public final class PointOfInterest {
    public final LatLng latLng;
    public final String placeId;
    public final String name;

    public PointOfInterest(LatLng latLng, String placeId, String name) {
        this.latLng = latLng;
        this.placeId = placeId;
        this.name = name;
    }
}
