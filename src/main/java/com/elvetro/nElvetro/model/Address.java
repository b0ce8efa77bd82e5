/*
 * Holds one postal address and the holder's name. It can be filled by Gson from JSON (keys line_1
 * and line_2), from an Android Bundle of card-address extras, or through setters. The name getters
 * fall back to the signed-in user's names when no name is stored, and getFullName builds on them.
 * Two formatters join fields into comma-separated strings. A separate list field lets one instance
 * also carry a collection of addresses.
 */
package com.elvetro.nElvetro.model;

import android.os.Bundle;

import com.elvetro.nElvetro.app.Elvetro;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")

public class Address extends Model {
    private String firstName;
    private String lastName;
    private String street1;
    @SerializedName("line_2")
    private String line2;

    private String name;


    @SerializedName("line_1")
    private
    String line1;
    private String city;
    private String state;
    private String zipcode;
    private String country;
    /**
     * Kept as a string and parsed by getAddressId, which returns -1 when it is absent.
     */
    private String userAddressId;
    private boolean delivery;

    public Address() {

    }

   /**
    * Copies the card-address extras into the fields, and a missing key leaves its field null.
    * line1, country and name are not read from the bundle, and the extra address text goes into
    * line2.
    */
   @SuppressWarnings("SpellCheckingInspection")
    public Address(Bundle bundle) {
        this.firstName = bundle.getString("com.elvetro.CARD_ADDRESS_FIRST_NAME");
        this.lastName = bundle.getString("com.elvetro.CARD_ADDRESS_LAST_NAME");
        this.street1 = bundle.getString("com.elvetro.CARD_ADDRESS_STREET");
        this.city = bundle.getString("com.elvetro.CARD_ADDRESS_CITY");
        this.state = bundle.getString("com.elvetro.CARD_ADDRESS_STATE");
        this.zipcode = bundle.getString("com.elvetro.CARD_ADDRESS_ZIPCODE");
        this.line2 = bundle.getString("com.elvetro.EXTRA_ADDRESS");
    }

    /**
     * A non-numeric userAddressId makes Integer.parseInt throw NumberFormatException, and -1 marks
     * an address with no id.
     */
    public int getAddressId() {
        return userAddressId != null ? Integer.parseInt(userAddressId) : -1;
    }

    public String getCountry() {
        return country;
    }

    public String getLastName() {
        // A null lastName means no name was stored, so the current user's last name is looked up
        // instead, on every call.
        return lastName == null ? Elvetro.getApp().currentUser().getLastName() : lastName;
    }

    public boolean isDelivery(){return delivery;};

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName == null ? Elvetro.getApp().currentUser().getFirstName() : firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String address) {
        this.street1 = address;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine1(String addressPlace) {
        this.line1 = addressPlace;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZip(String zip) {
        this.zipcode = zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }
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
    public List<Address> getAddressList() {
        return addressList;
    }

    public String getFormattedAddress() {
        // Joins the fields with bare commas and leaves out line2 and country, e.g. "12 Main
        // St,Springfield,IL,62701". A null field prints as the text null.
        return String.format("%s,%s,%s,%s", line1, city, state, zipcode);
    }

    public String getFormattedAddressForQuote() {
        // Same joining as getFormattedAddress but with six fields, so a null line2 appears as null
        // between line1 and city.
        return String.format("%s,%s,%s,%s,%s,%s", line1, line2, city, state, zipcode, country);
    }


    /**
     * Separate from the address fields, so a holder instance can carry a list of addresses.
     */
    private List<Address> addressList;

    public void setAddressList(List<Address> addressList) {
        this.addressList = addressList;
    }
    public String getFullName() {
        // The first or last name can be null; treat it as empty
        String fn = getFirstName();
        String ln = getLastName();
        // Both getters can still return null when the current user has no name either. Blanking
        // them keeps String.format from printing null, so first name "Ana" with no last name gives
        // "Ana " with a trailing space.
        if (fn == null) {
            fn = "";
        }
        if (ln == null) {
            ln = "";
        }
        return String.format("%s %s", fn, ln);
    }

}
