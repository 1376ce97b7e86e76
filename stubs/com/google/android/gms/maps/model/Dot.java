// Stand-in for the Google Maps SDK's Dot (com.google.android.gms.maps.model): a dot in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
    }
}
