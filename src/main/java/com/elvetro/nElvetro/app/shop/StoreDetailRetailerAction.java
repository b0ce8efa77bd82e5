/*
 * Rx action that, when a Retailer is emitted, calls StoreDetailFragment.handleRetailerLoaded with
 * the fragment and the Bundle captured at creation.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

final class StoreDetailRetailerAction implements Action1<Retailer> {

    private final StoreDetailFragment fragment;
    /**
     * Kept by reference from create until the Retailer emission arrives, so the handler receives
     * that same Bundle object.
     */
    private final Bundle bundle;

    private StoreDetailRetailerAction(final StoreDetailFragment fragment, final Bundle bundle) {
        this.fragment = fragment;
        this.bundle = bundle;
    }

    public static Action1<Retailer> create(final StoreDetailFragment fragment, final Bundle bundle) {
        return new StoreDetailRetailerAction(fragment, bundle);
    }

    @Override
    public void call(final Retailer retailer) {
        StoreDetailFragment.handleRetailerLoaded(this.fragment, this.bundle, retailer);
    }
}
