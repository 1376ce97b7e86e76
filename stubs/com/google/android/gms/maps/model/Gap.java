// Stand-in for the Google Maps SDK's Gap (com.google.android.gms.maps.model): a gap in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    /** Pixels. */
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
