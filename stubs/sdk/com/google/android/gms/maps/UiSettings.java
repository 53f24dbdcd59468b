// Stand-in for Google Maps: the map's own controls, of which there are none here.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
