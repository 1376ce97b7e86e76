// Stand-in for the Google Maps SDK's BitmapDescriptor (com.google.android.gms.maps.model): an image
// for a marker; the map stand-in draws nothing, so it keeps none.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
