/*
 * Rx callback bound to one CartFragment. It casts each emitted object to Retailer and passes it,
 * with that fragment, to the static CartFragment.onMallColorLoaded.
 */
package com.elvetro.nElvetro.app.cart;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

final class CartMallColorLoadedAction implements Action1 {
    private final CartFragment fragment;

    private CartMallColorLoadedAction(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    public static Action1 create(CartFragment cartFragment) {
        return new CartMallColorLoadedAction(cartFragment);
    }

    @Override
    public void call(Object obj) {
        // A value that is not a Retailer throws ClassCastException.
        CartFragment.onMallColorLoaded(this.fragment, (Retailer) obj);
    }
}
