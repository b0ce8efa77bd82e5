/*
 * Wraps a store list returned by the server and exposes the first store, its id, its recent
 * purchases and the name of its retailer's first loyalty programme, each null when the list is
 * empty. The nested loader fetches that list for one id with extra detail fields and initialises
 * the first store before returning it.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.content.ModelLoader;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.List;

/**
 * Represents a single store result.
 */
public class StoreDetail {

    private List<Store> stores;

    public Store getStore() {
        return stores.isEmpty() ? null : stores.get(0);
    }

    public List<Store> getStores() {
        return stores;
    }

    public String getStoreId() {
        return getStore() == null ? null : getStore().getStoreId();
    }

    /**
     * The first loyalty programme of the store's retailer, or null.
     */
    public String getLoyaltyProgramName() {
        Retailer retailer = getStore() == null ? null : Retailer.get(getStore().getRetailer());
        return retailer == null || retailer.loyaltyPrograms == null || retailer.loyaltyPrograms.isEmpty() ? null
                : retailer.loyaltyPrograms.get(0).getName();
    }

    /**
     * The products the user bought at the store before.
     */
    public ProductData getRecentPurchasedItems() {
        return getStore() == null ? null : getStore().getRecentPurchasedItems();
    }

    public static class StoreDetailLoader extends ModelLoader<StoreDetail> {

        private String mId;

        public StoreDetailLoader(Context context, String id) {
            super(context);
            mId = id;
        }

        @Override
        public StoreDetail fetch() {
            // With experimental stores on, this becomes
            // "popular,category,recent_purchased_items,experimental".
            String params = "popular,category,recent_purchased_items";
            if (Elvetro.getApp().showExperimentalStores()) {
                params += ",experimental";
            }
            StoreDetail storeList = ElvetroApi.getClient().storeList(mId, params);
            // The first store is initialised only if it exists; an empty list is returned as is.
            if (storeList.getStore() != null) {
                storeList.getStore().init();
            }
            return storeList;
        }
    }
}
