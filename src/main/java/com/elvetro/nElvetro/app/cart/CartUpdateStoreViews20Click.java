package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Holds the fragment it was created with and forwards every click to
 * CartFragment._lambda$updateStoreViews$20.
 */
final class CartUpdateStoreViews20Click implements View.OnClickListener {
    private final CartFragment arg$1;

    private CartUpdateStoreViews20Click(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    public static View.OnClickListener lambdaFactory$(CartFragment cartFragment) {
        return new CartUpdateStoreViews20Click(cartFragment);
    }

    @Override
    public void onClick(View view) {
        CartFragment._lambda$updateStoreViews$20(this.arg$1, view);
    }
}
