/*
 * Rx callback that casts each emitted value to Store and calls StoreSelector's static
 * handleStoreLoaded with the selector and Bundle captured at creation.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

final class SelectorStoreLoadListener implements Action1 {
    private final StoreDetailFragment.StoreSelector selector;
    private final Bundle bundle;

    private SelectorStoreLoadListener(StoreDetailFragment.StoreSelector selector, Bundle bundle) {
        this.selector = selector;
        this.bundle = bundle;
    }

    public static Action1 create(StoreDetailFragment.StoreSelector selector, Bundle bundle) {
        return new SelectorStoreLoadListener(selector, bundle);
    }

    @Override
    public void call(Object value) {
        // A value that is not a Store fails here with ClassCastException.
        StoreDetailFragment.StoreSelector.handleStoreLoaded(selector, bundle, (Store) value);
    }
}
