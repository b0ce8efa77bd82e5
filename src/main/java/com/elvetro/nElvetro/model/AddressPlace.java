/*
 * Represents a saved place: an address with coordinates and favorite and delivery flags, exchanged
 * with the backend through ElvetroApi and announced to listeners through broadcasts on the
 * "address" channel. An instance is filled by Gson, by copying an Address, or by reverse-geocoding
 * a Place or a latitude/longitude pair with the Android Geocoder. The geocoding methods change the
 * receiver itself and return it. saveAddress and removeSavedAddress broadcast InProgress, then
 * Success or Failure. fetchSavedPlaces stores the returned list in addressList on this same
 * instance before broadcasting, so listeners read the list from the instance that fetched it.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;
import android.location.Geocoder;
import android.util.Log;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("unused")

public class AddressPlace extends Model {

    private String firstName;
    private String lastName;
    private String street1;
    @SerializedName("line_2")
    private String line2;
    /**
     * Public and serialized under its own name, and getAddressId returns it unchanged, 0 when
     * never set.
     */
    public int id;
    private String name;


    @SerializedName("line_1")
    private
    String line1;
    private String city;
    private String state;
    private String zipcode;
    /**
     * Set only by the geocoding methods or by Gson, and 0.0 otherwise, as is lng.
     */
    private double lat;
    private double lng;
    private String country;
    /**
     * Both geocoding methods set it true. No getter exposes it, so it only takes effect through
     * serialization of the object.
     */
    private boolean favorite;
    private boolean delivery;


    public AddressPlace() {
    }

    /**
     * Copies the names, street1, city, state, zip and line1. line2, country, coordinates and id
     * are not copied. The Address name getters substitute the current user's names, so these
     * fields may hold those names rather than null.
     */
    public AddressPlace(Address address) {
        this.firstName = address.getFirstName();
        this.lastName = address.getLastName();
        this.street1 = address.getStreet1();
        this.city = address.getCity();
        this.state = address.getState();
        this.zipcode = address.getZip();
        this.line1 = address.getLine1();

    }

    public int getAddressId() {
        return id;
    }


    public String getLastName() {
        return lastName == null ? Elvetro.getApp().currentUser().getLastName() : lastName;
    }

    public String getFirstName() {
        return firstName == null ? Elvetro.getApp().currentUser().getFirstName() : firstName;
    }

    public boolean isDelivery(){return delivery;};

    public String getLine1() {
        return line1;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zipcode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public double getLattitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    private List<AddressPlace> addressList;

    public List<AddressPlace> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<AddressPlace> addressList) {
        this.addressList = addressList;
    }

    /**
     * Sends this whole object as the request body. The callback ignores the response content and
     * only reports the outcome.
     */
    public void saveAddress() {
        broadcast("address", Type.SavePlace, Status.InProgress);
        ElvetroApi.getClient().saveAddress(this, new Callback<Response>() {
            @Override
            public void success(Response addressPlace, Response response) {
                broadcast("address", Type.SavePlace, Status.Success);

            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("address", Type.SavePlace, Status.Failure);
            }
        });
    }

    @SuppressWarnings("SpellCheckingInspection")
    public void fetchSavedPlaces() {
        User curr = Elvetro.getApp().currentUser();
        // When no user is signed in, no request is made and no broadcast is sent.
        if (curr != null && curr.isSignedIn()) {
        ElvetroApi.getClient().getAddress(new Callback<List<AddressPlace>>() {
            @Override
            public void success(List<AddressPlace> addressList, Response response) {
                setAddressList(addressList);
                broadcast("address", Type.Fetch, Status.Success);
            }

            // A failed fetch sends no broadcast and leaves addressList as it was.
            @Override
            public void failure(RetrofitError error) {
            }
        });
        }
    }

    public AddressPlace getAddressFromPlace(Context context, Place place) {
        // Asks for at most one result. The first result's address line, sub-locality, admin area,
        // locality and postal code fill line1, line2, state, city and zip.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<android.location.Address> gReply = geocoder.getFromLocation(place.getLocation().getLatitude(),
                    place.getLocation().getLongitude(), 1);
            if (gReply != null && gReply.size() >= 1) {
                this.line1 = gReply.get(0).getAddressLine(0);
                this.line2 = gReply.get(0).getSubLocality();
                this.state = gReply.get(0).getAdminArea();
                this.city = gReply.get(0).getLocality();
                this.zipcode = gReply.get(0).getPostalCode();
            }
            // Coordinates and the favorite flag are set even when the geocoder found nothing. They
            // are not set when getFromLocation throws, because the exception skips these lines.
            this.lat = place.getLocation().getLatitude();
            this.lng = place.getLocation().getLongitude();
            this.favorite = true;
        }
        catch(IOException e){
            e.printStackTrace();
        }
        return this;
    }

    public AddressPlace getAddressFromLatLng(Context context, double newLat, double newLng) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<android.location.Address> gReply = geocoder.getFromLocation(newLat, newLng,1);
            // Unlike getAddressFromPlace, an empty result leaves the object untouched, including
            // lat and lng.
            if (gReply == null || gReply.isEmpty()) {
                return this;
            }
            // The name becomes whole seconds since the epoch as text, so 1,500,999 ms gives
            // "1500". Two calls in the same second get the same name.
            Long tsLong = System.currentTimeMillis()/1000;
            this.name = tsLong.toString();
            this.line1 = gReply.get(0).getAddressLine(0);
            this.line2 = gReply.get(0).getSubLocality();
            this.state = gReply.get(0).getAdminArea();
            this.city = gReply.get(0).getLocality();;
            this.lat = newLat;
            this.zipcode = gReply.get(0).getPostalCode();
            this.lng = newLng;
            // Places built from raw coordinates are marked both for delivery and as favorites.
            this.delivery = true;
            this.favorite = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void removeSavedAddress(int id) {
        broadcast("address", Type.Remove, Status.InProgress);
        // The id is sent as given, and nothing here compares it with this object's own id.
        ElvetroApi.getClient().removeAddress(id, new Callback<Response>() {

            @Override
            public void success(Response addressPlace, Response response) {
                broadcast("address", Type.Remove, Status.Success);
                Log.d("Address", "Deleted");
                // A fresh account fetch is triggered only on success, so a failed delete leaves
                // the user data as it was.
                Elvetro.getApp().currentUser().fetchAccount();
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("address", Type.Remove, Status.Failure);
                Log.d("Address", "Deletion Failed");
            }
        });
    }

}
