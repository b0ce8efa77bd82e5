/*
 * Rx action that passes each emitted Retailer, with the fragment bound at creation, to the static
 * StoreDetailFragment.handleRetailerReceived.
 */
package com.elvetro.nElvetro.app.shop;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

final class StoreDetailRetailerReceivedAction implements Action1<Retailer> {

    private final StoreDetailFragment fragment;

    private StoreDetailRetailerReceivedAction(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static Action1<Retailer> create(final StoreDetailFragment fragment) {
        // Builds a new action per call because each one holds its own fragment.
        return new StoreDetailRetailerReceivedAction(fragment);
    }

    @Override
    public void call(final Retailer retailer) {
        StoreDetailFragment.handleRetailerReceived(this.fragment, retailer);
    }
}
