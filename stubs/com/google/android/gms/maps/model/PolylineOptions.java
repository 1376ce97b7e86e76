// Stand-in for the Google Maps SDK's PolylineOptions (com.google.android.gms.maps.model). The map
// stand-in draws nothing, so colour and width are not kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    /** Null: a solid line (the code sets a pattern only on the Polyline). */
    public List<PatternItem> getPattern() {
        return null;
    }
}
