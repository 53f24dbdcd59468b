// Stand-in for Google Maps: what a marker shows and where.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String m_Title;
    private LatLng m_Position;

    public MarkerOptions title(String title) {
        m_Title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        m_Position = position;
        return this;
    }

    public String getTitle() {
        return m_Title;
    }

    public LatLng getPosition() {
        return m_Position;
    }
}
