// Stand-in for the Google Maps SDK's PatternItem (com.google.android.gms.maps.model): one element of
// a stroke pattern (Dot, Gap).
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
