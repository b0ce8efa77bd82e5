/*
 * Holds the stores and retailers near a location, as two lists read from a response.
 */
package com.elvetro.nElvetro.model;

import java.util.List;

public class NearBy extends Model {

    private List<Store> stores;
    private List<Retailer> retailers;

    public List<Store> getStores() {
        return stores;
    }

    public List<Retailer> getRetailers() {
        return retailers;
    }
}
