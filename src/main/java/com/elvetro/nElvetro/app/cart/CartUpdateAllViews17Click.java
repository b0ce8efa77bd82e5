package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Click listener forwarding the clicked view and captured fragment to
 * CartFragment._lambda$updateAllViews$17 on every click.
 */
final class CartUpdateAllViews17Click implements View.OnClickListener {
    private final CartFragment arg$1;

    private CartUpdateAllViews17Click(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    public static View.OnClickListener lambdaFactory$(CartFragment cartFragment) {
        return new CartUpdateAllViews17Click(cartFragment);
    }

    @Override
    public void onClick(View view) {
        CartFragment._lambda$updateAllViews$17(this.arg$1, view);
    }
}
