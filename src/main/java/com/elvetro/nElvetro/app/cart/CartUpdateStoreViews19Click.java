package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Click listener forwarding each click and its view to CartFragment._lambda$updateStoreViews$19
 * with the captured fragment.
 */
final class CartUpdateStoreViews19Click implements View.OnClickListener {
    private final CartFragment arg$1;

    private CartUpdateStoreViews19Click(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    public static View.OnClickListener lambdaFactory$(CartFragment cartFragment) {
        return new CartUpdateStoreViews19Click(cartFragment);
    }

    @Override
    public void onClick(View view) {
        CartFragment._lambda$updateStoreViews$19(this.arg$1, view);
    }
}
