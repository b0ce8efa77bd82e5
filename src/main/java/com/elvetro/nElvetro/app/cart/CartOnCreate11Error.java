package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartOnCreate11Error implements Action1 {
    /**
     * Holds no fragment reference, so a single shared instance is reused for every call.
     */
    private static final CartOnCreate11Error instance = new CartOnCreate11Error();

    private CartOnCreate11Error() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment._lambda$onCreate$11((Throwable) obj);
    }
}
