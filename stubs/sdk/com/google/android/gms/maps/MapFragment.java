// Stand-in for Google Maps' fragment: a plain view holding the stand-in map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final List<OnMapReadyCallback> m_Waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap m_Map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xCF, 0xE8, 0xC8));
        view.setTextColor(Color.rgb(0x20, 0x20, 0x20));
        view.setGravity(Gravity.CENTER);
        m_Map = new GoogleMap(inflater.getContext(), view);
        for (OnMapReadyCallback callback : m_Waiting) {
            post(callback);
        }
        m_Waiting.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (m_Map == null) {
            m_Waiting.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(m_Map);
            }
        });
    }
}
