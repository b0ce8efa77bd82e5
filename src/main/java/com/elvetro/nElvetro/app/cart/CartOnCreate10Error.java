package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartOnCreate10Error implements Action1 {
    /**
     * Holds no captured state, so one shared instance serves every subscription that asks for it.
     */
    private static final CartOnCreate10Error instance = new CartOnCreate10Error();

    private CartOnCreate10Error() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment._lambda$onCreate$10((Throwable) obj);
    }
}
