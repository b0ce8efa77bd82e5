package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Click listener forwarding each click and its view to CartFragment.onStoreIconClicked
 * with the captured fragment.
 */
final class CartStoreIconClickListener implements View.OnClickListener {
    private final CartFragment fragment;

    private CartStoreIconClickListener(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    public static View.OnClickListener create(CartFragment cartFragment) {
        return new CartStoreIconClickListener(cartFragment);
    }

    @Override
    public void onClick(View view) {
        CartFragment.onStoreIconClicked(this.fragment, view);
    }
}
