// Stands in for Google Play services (maps): the map's control switches.
package com.google.android.gms.maps;

/**
 * Real UiSettings has more switches, such as zoom controls.
 */
public final class UiSettings {
    private boolean rotateGestures = true, myLocationButton = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }
}
