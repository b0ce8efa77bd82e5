package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Stand-in for Google Play services' place search box: a plain search field. When the search is
 * sent, Android's Geocoder looks the text up, and the first address found is handed to the
 * listener as the selected place (an address, as TYPE_FILTER_ADDRESS asks); no match is an error.
 */
public class PlaceAutocompleteFragment extends Fragment {

    private PlaceSelectionListener listener;
    private AutocompleteFilter filter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText search = new EditText(inflater.getContext());
        search.setHint("Search");
        search.setSingleLine();
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Searching starts only when the keyboard's action key is sent, and no suggestions are
        // shown, unlike Google Play services' fragment, which opens its own autocomplete screen
        // when tapped.
        search.setOnEditorActionListener((view, actionId, event) -> {
            findPlace(view.getContext(), view.getText().toString());
            return true;
        });
        return search;
    }

    /**
     * The filter is kept but nothing here reads it, unlike Google Play services, where it limits
     * the places offered.
     */
    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void findPlace(Context context, String query) {
        Handler main = new Handler(Looper.getMainLooper());
        new Geocoder(context).getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                main.post(() -> {
                    if (listener == null) {
                        return;
                    }
                    if (addresses.isEmpty()) {
                        listener.onError(new Status("No place matches " + query));
                        return;
                    }
                    Address address = addresses.get(0);
                    String name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : query;
                    listener.onPlaceSelected(new Place(name, new LatLng(address.getLatitude(), address.getLongitude())));
                });
            }

            @Override
            public void onError(String message) {
                main.post(() -> {
                    if (listener != null) {
                        listener.onError(new Status(message));
                    }
                });
            }
        });
    }
}
