// Stand-in for the Google Maps SDK's UiSettings (com.google.android.gms.maps): keeps the settings.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean allGesturesEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    /** Not in the real UiSettings; Kotlin's `uiSettings.isAllGesturesEnabled = false` needs a getter. */
    public boolean isAllGesturesEnabled() {
        return allGesturesEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
