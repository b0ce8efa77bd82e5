/*
 * Forwards each click, with its view, to CartFragment._lambda$new$1 for the fragment captured at
 * creation.
 */
package com.elvetro.nElvetro.app.cart;

import android.view.View;

final class CartNew1Click implements View.OnClickListener {
    private final CartFragment arg$1;

    private CartNew1Click(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    public static View.OnClickListener lambdaFactory$(CartFragment cartFragment) {
        return new CartNew1Click(cartFragment);
    }

    @Override
    public void onClick(View view) {
        CartFragment._lambda$new$1(this.arg$1, view);
    }
}
