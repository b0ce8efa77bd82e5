package com.elvetro.nElvetro.app.cart;

/**
 * Calls CartFragment._lambda$onCartUpdated$24 with the captured fragment on whichever thread runs
 * it.
 */
final class CartOnCartUpdated24Runnable implements Runnable {
    private final CartFragment arg$1;

    private CartOnCartUpdated24Runnable(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    public static Runnable lambdaFactory$(CartFragment cartFragment) {
        return new CartOnCartUpdated24Runnable(cartFragment);
    }

    @Override
    public void run() {
        CartFragment._lambda$onCartUpdated$24(this.arg$1);
    }
}
