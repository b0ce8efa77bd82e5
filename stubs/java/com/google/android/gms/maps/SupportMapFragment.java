package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Maps' map fragment, on the support library's Fragment that the app uses:
 * its view is a stand-in MapView.
 */
public class SupportMapFragment extends Fragment {

    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        return mapView;
    }

    /**
     * A map whose fragment has been removed before it was ready never becomes ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mapView.getMapAsync(map -> {
            if (isAdded()) {
                callback.onMapReady(map);
            }
        });
    }
}
