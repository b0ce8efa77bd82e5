/*
 * Rx action typed on Object that casts each emitted value to Store and passes it to
 * StoreDetailFragment.handleStoreLoaded with the bound fragment.
 */
package com.elvetro.nElvetro.app.shop;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

final class StoreDetailStoreAction implements Action1<Object> {

    private final StoreDetailFragment fragment;

    private StoreDetailStoreAction(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static Action1<Object> create(final StoreDetailFragment fragment) {
        return new StoreDetailStoreAction(fragment);
    }

    @Override
    public void call(final Object o) {
        // Every emitted value must be a Store or null; anything else makes this cast throw
        // ClassCastException.
        StoreDetailFragment.handleStoreLoaded(this.fragment, (Store)o);
    }
}
