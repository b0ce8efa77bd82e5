package com.elvetro.nElvetro.app.cart;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

final class CartNull8Retailer implements Action1 {
    private final CartFragment arg$1;

    private CartNull8Retailer(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    public static Action1 lambdaFactory$(CartFragment cartFragment) {
        return new CartNull8Retailer(cartFragment);
    }

    @Override
    public void call(Object obj) {
        // Each value is cast to Retailer and passed with the captured fragment; a null passes the
        // cast unchanged.
        CartFragment._lambda$null$8(this.arg$1, (Retailer) obj);
    }
}
