/*
 * Rx callback that casts each emitted value to Retailer and passes it to StoreSelector's static
 * handleRetailerLoaded, along with the selector and the Bundle captured at creation.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

final class SelectorRetailerLoadListener implements Action1 {
    private final StoreDetailFragment.StoreSelector selector;
    /**
     * Held as given; the handler receives this same Bundle object.
     */
    private final Bundle bundle;

    private SelectorRetailerLoadListener(StoreDetailFragment.StoreSelector selector, Bundle bundle) {
        this.selector = selector;
        this.bundle = bundle;
    }

    public static Action1 create(StoreDetailFragment.StoreSelector selector, Bundle bundle) {
        return new SelectorRetailerLoadListener(selector, bundle);
    }

    @Override
    public void call(Object value) {
        StoreDetailFragment.StoreSelector.handleRetailerLoaded(selector, bundle, (Retailer) value);
    }
}
