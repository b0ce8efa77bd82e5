package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Holds the fragment it was created with; every click calls CartFragment.onMultiCartBackClicked
 * with that fragment.
 */
final class CartMultiCartBackClickListener implements View.OnClickListener {
    private final CartFragment fragment;

    private CartMultiCartBackClickListener(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    public static View.OnClickListener create(CartFragment cartFragment) {
        return new CartMultiCartBackClickListener(cartFragment);
    }

    @Override
    public void onClick(View view) {
        CartFragment.onMultiCartBackClicked(this.fragment, view);
    }
}
