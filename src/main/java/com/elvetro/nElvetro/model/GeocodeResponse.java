/*
 * Geocoding reply: a status plus results, each with a formatted address and a location map keyed
 * by "lat" and "lng".
 */
package com.elvetro.nElvetro.model;

import java.util.List;
import java.util.Map;

public class GeocodeResponse {

    public List<Result> results;
    public String status;

    public static class Result {

        public String formatted_address;
        public Geometry geometry;

        public Place toPlace() {
            // The place name is the text before the first comma, so "1 A St, B City" gives "1 A
            // St"; an address with no comma is used whole.
            String[] name = formatted_address.split(",");
            return new Place(name[0], geometry.location.get("lat"), geometry.location.get("lng"), Place.TYPE_SEARCH);
        }
    }

    public static class Geometry {
        public Map<String, Double> location;
    }
}
