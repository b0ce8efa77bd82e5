package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Holds the fragment it was created with; every click calls CartFragment._lambda$updateAllViews$18
 * with that fragment.
 */
final class CartUpdateAllViews18Click implements View.OnClickListener {
    private final CartFragment arg$1;

    private CartUpdateAllViews18Click(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    public static View.OnClickListener lambdaFactory$(CartFragment cartFragment) {
        return new CartUpdateAllViews18Click(cartFragment);
    }

    @Override
    public void onClick(View view) {
        CartFragment._lambda$updateAllViews$18(this.arg$1, view);
    }
}
