package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartOnCreate13Error implements Action1 {
    private static final CartOnCreate13Error instance = new CartOnCreate13Error();

    private CartOnCreate13Error() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        // The value is cast to Throwable and passed to a static handler that receives no fragment.
        CartFragment._lambda$onCreate$13((Throwable) obj);
    }
}
