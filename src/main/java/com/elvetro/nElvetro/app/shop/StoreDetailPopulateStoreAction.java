/*
 * Rx action that passes each emitted Store, together with the fragment bound at creation, to the
 * static StoreDetailFragment.handlePopulateStore.
 */
package com.elvetro.nElvetro.app.shop;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

final class StoreDetailPopulateStoreAction implements Action1<Store> {

    private final StoreDetailFragment fragment;

    private StoreDetailPopulateStoreAction(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static Action1<Store> create(final StoreDetailFragment fragment) {
        // A fresh instance per call, since each carries its own fragment.
        return new StoreDetailPopulateStoreAction(fragment);
    }

    @Override
    public void call(final Store store) {
        StoreDetailFragment.handlePopulateStore(this.fragment, store);
    }
}
