package com.elvetro.nElvetro.app.cart;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

final class CartOnCreate9Store implements Action1 {
    private final CartFragment arg$1;

    private CartOnCreate9Store(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    public static Action1 lambdaFactory$(CartFragment cartFragment) {
        return new CartOnCreate9Store(cartFragment);
    }

    @Override
    public void call(Object obj) {
        // Each emitted value is cast to Store; a null passes the cast unchanged, while other types
        // throw.
        CartFragment._lambda$onCreate$9(this.arg$1, (Store) obj);
    }
}
