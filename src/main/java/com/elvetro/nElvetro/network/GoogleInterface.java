package com.elvetro.nElvetro.network;

import com.elvetro.nElvetro.model.GeocodeResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Retrofit 1 interface for the Google Geocoding API. The block below is a sample response for one
 * address: results carry address components, formatted text, geometry with bounds, location and
 * viewport, and a place_id, plus a top-level status.
 */
public interface GoogleInterface {
	/**
	 * {
    "results" : [
        {
            "address_components" : [
                {
                    "long_name" : "New York",
                    "short_name" : "NY",
                    "types" : [ "administrative_area_level_1", "political" ]
                },
                {
                    "long_name" : "United States",
                    "short_name" : "US",
                    "types" : [ "country", "political" ]
                }
            ],
            "formatted_address" : "New York, NY, USA",
            "geometry" : {
                "bounds" : {
                    "northeast" : {
                        "lat" : 45.01585,
                        "lng" : -71.78951700000001
                    },
                    "southwest" : {
                        "lat" : 40.4772499,
                        "lng" : -79.76259
                    }
                },
                "location" : {
                    "lat" : 40.7127837,
                    "lng" : -74.0059413
                },
                "location_type" : "APPROXIMATE",
                "viewport" : {
                    "northeast" : {
                        "lat" : 45.01585,
                        "lng" : -71.78951700000001
                    },
                    "southwest" : {
                        "lat" : 40.4772499,
                        "lng" : -79.76259
                    }
                }
            },
            "partial_match" : true,
            "place_id" : "ChIJqaUj8fBLzEwRZ5UY3sHGz90",
            "types" : [ "administrative_area_level_1", "political" ]
        }
    ],
    "status" : "OK"
}
	 * 
	 * @param cb
	 */
	@GET("/maps/api/geocode/json")
	public void geocode(@Query("address") String address, Callback<GeocodeResponse> cb);	
}
