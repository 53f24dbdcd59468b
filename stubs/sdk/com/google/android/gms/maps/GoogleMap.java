// Stand-in for Google Maps, a renderer and a cloud service that can't be had here: the map
// keeps its camera and markers, shows them as text on a plain view, and reports a touch on that
// view as the point under it, counted from the camera target at the camera's zoom (256 pixels
// span the world at zoom 0). "My location" is Android's last known location.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context m_Context;
    private final TextView m_View;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private final UiSettings m_UiSettings = new UiSettings();
    private final List<Marker> m_Markers = new ArrayList<Marker>();
    private CameraPosition m_Camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean m_MyLocationEnabled;
    private OnCameraChangeListener m_OnCameraChangeListener;
    private OnMapClickListener m_OnMapClickListener;
    private OnMyLocationChangeListener m_OnMyLocationChangeListener;

    GoogleMap(Context context, TextView view) {
        m_Context = context;
        m_View = view;
        m_View.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && m_OnMapClickListener != null) {
                    m_OnMapClickListener.onMapClick(pointAt(event.getX() - v.getWidth() / 2f, event.getY() - v.getHeight() / 2f));
                }
                return true;
            }
        });
        show();
    }

    LatLng pointAt(float dx, float dy) {
        // Latitude is taken as linear in pixels, not by Google Maps' Mercator projection, so taps
        // far from the equator land elsewhere; at zoom 2 a pixel spans 360/1024 ≈ 0.35°, and a
        // longitude of 190 wraps to -170.
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, m_Camera.zoom));
        double latitude = Math.max(-85, Math.min(85, m_Camera.target.latitude - dy * degreesPerPixel));
        double longitude = m_Camera.target.longitude + dx * degreesPerPixel;
        longitude = ((longitude + 540) % 360) - 180;
        return new LatLng(latitude, longitude);
    }

    /**
     * The type is ignored, so the text view looks the same whatever type is set.
     */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return m_UiSettings;
    }

    /**
     * The listener hears at most once, when enabling finds a location, not on each location update
     * as in Google Maps.
     */
    public void setMyLocationEnabled(boolean enabled) {
        m_MyLocationEnabled = enabled;
        final Location location = getMyLocation();
        if (location != null && m_OnMyLocationChangeListener != null) {
            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    m_OnMyLocationChangeListener.onMyLocationChange(location);
                }
            });
        }
    }

    public Location getMyLocation() {
        return m_MyLocationEnabled ? LocationServices.lastKnownLocation(m_Context) : null;
    }

    /**
     * The camera jumps at once and the listener is told once, where Google Maps animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        m_Camera = update.apply(m_Camera);
        show();
        final CameraPosition position = m_Camera;
        if (m_OnCameraChangeListener != null) {
            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    m_OnCameraChangeListener.onCameraChange(position);
                }
            });
        }
    }

    public void clear() {
        m_Markers.clear();
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        m_Markers.add(marker);
        show();
        return marker;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        m_OnCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        m_OnMapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        m_OnMyLocationChangeListener = listener;
    }

    private void show() {
        StringBuilder text = new StringBuilder("Map centre " + m_Camera.target + " (zoom " + (int) m_Camera.zoom + ")");
        for (Marker marker : m_Markers) {
            text.append("\nMarker: ").append(marker.getTitle()).append(" at ").append(marker.getPosition());
        }
        m_View.setText(text);
    }
}
