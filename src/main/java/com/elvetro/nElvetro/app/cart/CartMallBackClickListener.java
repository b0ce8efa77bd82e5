package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Click listener forwarding the clicked view and captured fragment to
 * CartFragment.onMallBackClicked on every click.
 */
final class CartMallBackClickListener implements View.OnClickListener {
    private final CartFragment fragment;

    private CartMallBackClickListener(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    public static View.OnClickListener create(CartFragment cartFragment) {
        return new CartMallBackClickListener(cartFragment);
    }

    @Override
    public void onClick(View view) {
        CartFragment.onMallBackClicked(this.fragment, view);
    }
}
