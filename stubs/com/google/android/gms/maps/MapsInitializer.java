// Stand-in for the Google Maps SDK's MapsInitializer (com.google.android.gms.maps): the map stand-in
// needs no Google Play services, so there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
