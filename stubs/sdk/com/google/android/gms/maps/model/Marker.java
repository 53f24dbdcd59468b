// Stand-in for Google Maps: a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions m_Options;

    public Marker(MarkerOptions options) {
        m_Options = options;
    }

    public String getTitle() {
        return m_Options.getTitle();
    }

    public LatLng getPosition() {
        return m_Options.getPosition();
    }
}
