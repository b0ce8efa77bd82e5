package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

/**
 * Stateless error action, so one shared instance is reused by every fetchStore subscription that
 * uses it.
 */
final class CartFetchStore16Error implements Action1 {
    private static final CartFetchStore16Error instance = new CartFetchStore16Error();

    private CartFetchStore16Error() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment._lambda$fetchStore$16((Throwable) obj);
    }
}
