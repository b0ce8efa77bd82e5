/*
 * Stateless Rx error callback that casts every received object to Throwable and forwards it to
 * CartFragment.logUserEventError.
 */
package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartUserEventErrorAction implements Action1 {
    private static final CartUserEventErrorAction instance = new CartUserEventErrorAction();

    private CartUserEventErrorAction() {
    }

    /**
     * It has no state, so one instance is shared by all.
     */
    public static Action1 create() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment.logUserEventError((Throwable) obj);
    }
}
