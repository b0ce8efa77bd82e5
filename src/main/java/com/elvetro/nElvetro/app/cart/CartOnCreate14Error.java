package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

/**
 * One shared instance with no fields; the error handler it calls takes only the Throwable.
 */
final class CartOnCreate14Error implements Action1 {
    private static final CartOnCreate14Error instance = new CartOnCreate14Error();

    private CartOnCreate14Error() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment._lambda$onCreate$14((Throwable) obj);
    }
}
