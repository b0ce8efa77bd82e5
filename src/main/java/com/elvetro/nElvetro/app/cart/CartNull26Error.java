package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

/**
 * Stateless error action, so one shared instance serves every subscription that uses it.
 */
final class CartNull26Error implements Action1 {
    private static final CartNull26Error instance = new CartNull26Error();

    private CartNull26Error() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment._lambda$null$26((Throwable) obj);
    }
}
