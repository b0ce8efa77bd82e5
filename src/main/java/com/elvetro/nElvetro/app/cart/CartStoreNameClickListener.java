package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Holds the fragment it was created with and forwards every click to
 * CartFragment.onStoreNameClicked.
 */
final class CartStoreNameClickListener implements View.OnClickListener {
    private final CartFragment fragment;

    private CartStoreNameClickListener(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    public static View.OnClickListener create(CartFragment cartFragment) {
        return new CartStoreNameClickListener(cartFragment);
    }

    @Override
    public void onClick(View view) {
        CartFragment.onStoreNameClicked(this.fragment, view);
    }
}
