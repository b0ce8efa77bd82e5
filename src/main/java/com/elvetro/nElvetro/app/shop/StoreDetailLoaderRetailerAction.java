/*
 * Rx action that applies an emitted Retailer to the loader callbacks' fragment through
 * StoreDetailLoaderCallbacks.applyRetailer, setting store colours and possibly the loyalty card
 * name. A new instance is made per create call because it holds the callbacks.
 */
package com.elvetro.nElvetro.app.shop;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

final class StoreDetailLoaderRetailerAction implements Action1<Retailer> {
    
    private final StoreDetailLoaderCallbacks callbacks;
    
    private StoreDetailLoaderRetailerAction(final StoreDetailLoaderCallbacks callbacks) {
        this.callbacks = callbacks;
    }
    
    public static Action1<Retailer> create(final StoreDetailLoaderCallbacks callbacks) {
        return new StoreDetailLoaderRetailerAction(callbacks);
    }
    
    @Override
    public void call(final Retailer retailer) {
        StoreDetailLoaderCallbacks.applyRetailer(this.callbacks, retailer);
    }
}
