/*
 * Rx action that, when a Store is emitted, calls StoreDetailFragment.handleOptionsStoreLoaded with
 * the fragment and the Bundle both fixed at creation.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

final class StoreDetailOptionsStoreAction implements Action1<Store> {

    private final StoreDetailFragment fragment;
    /**
     * Held by reference from create until the Store arrives, so the handler sees the Bundle object
     * the caller passed, with any later changes to it.
     */
    private final Bundle bundle;

    private StoreDetailOptionsStoreAction(final StoreDetailFragment fragment, final Bundle bundle) {
        this.fragment = fragment;
        this.bundle = bundle;
    }

    public static Action1<Store> create(final StoreDetailFragment fragment, final Bundle bundle) {
        return new StoreDetailOptionsStoreAction(fragment, bundle);
    }

    @Override
    public void call(final Store store) {
        StoreDetailFragment.handleOptionsStoreLoaded(this.fragment, this.bundle, store);
    }
}
