/*
 * Rx callback bound to one CartFragment. It casts each emitted object to Store and passes it, with
 * that fragment, to CartFragment.onStoreLoaded.
 */
package com.elvetro.nElvetro.app.cart;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

final class CartStoreLoadedAction implements Action1 {
    private final CartFragment fragment;

    private CartStoreLoadedAction(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    public static Action1 create(CartFragment cartFragment) {
        return new CartStoreLoadedAction(cartFragment);
    }

    @Override
    public void call(Object obj) {
        // A value that is not a Store fails the cast.
        CartFragment.onStoreLoaded(this.fragment, (Store) obj);
    }
}
