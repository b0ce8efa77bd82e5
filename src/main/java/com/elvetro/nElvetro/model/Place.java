/*
 * A named place with coordinates and a kind (recent, nearby or search), plus a Loader that fetches
 * cities near the app's current location. Coordinates may arrive as a lat/lng map or as a
 * two-element array.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;
import android.location.Location;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.List;
import java.util.Map;

public class Place extends Model {

    public static final int TYPE_RECENT = 1;
    public static final int TYPE_NEARBY = 2;
    public static final int TYPE_SEARCH = 3;
    public Map<String, Double> loc;
    public double[] latLng = new double[2];
    public String name;
    public int type;

    public Place(Place place) {
        name = place.name;
        // The array wins when present; otherwise the map's "lat" and "lng" are unboxed, which
        // needs both keys.
        if (place.latLng != null) {
            latLng[0] = place.latLng[0];
            latLng[1] = place.latLng[1];
        } else if (place.loc != null) {
            latLng[0] = place.loc.get("lat");
            latLng[1] = place.loc.get("lng");
        }
        type = place.type;
    }

    public Place(String name, double lat, double lng, int type) {
        this.name = name;
        latLng[0] = lat;
        latLng[1] = lng;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        // Places compare equal by name alone, so two with the same name but different coordinates
        // are equal. A nameless Place equals no other Place.
        return o instanceof Place ? name != null && name.equals(((Place)o).name) : super.equals(o);
    }

    public Location getLocation() {
        Location l = new Location("elvetro");
        // Here the map takes precedence over the array, the reverse of the copy constructor's
        // order.
        if (loc != null) {
            l.setLatitude(loc.get("lat"));
            l.setLongitude(loc.get("lng"));
        } else {
            l.setLatitude(latLng[0]);
            l.setLongitude(latLng[1]);
        }
        return l;
    }

    public static class Loader extends ModelListLoader<Place> {

        public Loader(Context context) {
            super(context);
        }

        @Override
        public List<Place> fetch() {
            List<Place> list = null;
            Location l = Elvetro.getApp().getLocation();
            // Without a location fix, the loader returns null rather than an empty list. Every
            // fetched city is marked TYPE_NEARBY.
            if (l != null) {
                list = ElvetroApi.getClient().getCities(Elvetro.formatLocation(l));
                for (Place place : list) {
                    place.type = TYPE_NEARBY;
                }
            }
            return list;
        }
    }
}
