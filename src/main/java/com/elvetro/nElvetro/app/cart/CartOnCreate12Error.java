package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

/**
 * Stateless, so the factory always returns the same instance rather than allocating a new one.
 */
final class CartOnCreate12Error implements Action1 {
    private static final CartOnCreate12Error instance = new CartOnCreate12Error();

    private CartOnCreate12Error() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment._lambda$onCreate$12((Throwable) obj);
    }
}
