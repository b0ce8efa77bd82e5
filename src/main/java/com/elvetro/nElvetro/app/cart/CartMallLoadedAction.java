/*
 * Rx callback tied to one CartFragment. It casts each emitted object to Store and forwards it,
 * with that fragment, to CartFragment.onMallLoaded.
 */
package com.elvetro.nElvetro.app.cart;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

final class CartMallLoadedAction implements Action1 {
    private final CartFragment fragment;

    private CartMallLoadedAction(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    public static Action1 create(CartFragment cartFragment) {
        return new CartMallLoadedAction(cartFragment);
    }

    @Override
    public void call(Object obj) {
        // Anything other than a Store fails the cast.
        CartFragment.onMallLoaded(this.fragment, (Store) obj);
    }
}
