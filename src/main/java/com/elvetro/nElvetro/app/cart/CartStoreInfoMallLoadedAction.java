/*
 * Rx success callback that pairs each emitted Store with a Bundle chosen when the action is
 * created, so the static handler gets the fragment, the Bundle and the store together.
 */
package com.elvetro.nElvetro.app.cart;

import android.os.Bundle;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

/**
 * Captures the fragment and a Bundle, then forwards each emitted Store to
 * CartFragment.onStoreInfoMallLoaded.
 */
final class CartStoreInfoMallLoadedAction implements Action1 {
    private final CartFragment fragment;
    private final Bundle args;

    private CartStoreInfoMallLoadedAction(CartFragment cartFragment, Bundle bundle) {
        this.fragment = cartFragment;
        this.args = bundle;
    }

    public static Action1 create(CartFragment cartFragment, Bundle bundle) {
        return new CartStoreInfoMallLoadedAction(cartFragment, bundle);
    }

    @Override
    public void call(Object obj) {
        // The same Bundle reference is passed on every emission, and a value that is not a Store
        // throws ClassCastException.
        CartFragment.onStoreInfoMallLoaded(this.fragment, this.args, (Store) obj);
    }
}
