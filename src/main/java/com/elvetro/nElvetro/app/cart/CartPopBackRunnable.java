package com.elvetro.nElvetro.app.cart;

/**
 * Calls CartFragment.popBackFromEmptyCart with the captured fragment on whichever thread runs
 * it.
 */
final class CartPopBackRunnable implements Runnable {
    private final CartFragment fragment;

    private CartPopBackRunnable(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    public static Runnable create(CartFragment cartFragment) {
        return new CartPopBackRunnable(cartFragment);
    }

    @Override
    public void run() {
        CartFragment.popBackFromEmptyCart(this.fragment);
    }
}
