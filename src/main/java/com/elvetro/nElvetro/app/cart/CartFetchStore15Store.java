package com.elvetro.nElvetro.app.cart;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

final class CartFetchStore15Store implements Action1 {
    private final CartFragment arg$1;

    private CartFetchStore15Store(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    public static Action1 lambdaFactory$(CartFragment cartFragment) {
        return new CartFetchStore15Store(cartFragment);
    }

    @Override
    public void call(Object obj) {
        // Each emitted value is cast to Store and passed with the captured fragment; a null passes
        // the cast unchanged.
        CartFragment._lambda$fetchStore$15(this.arg$1, (Store) obj);
    }
}
