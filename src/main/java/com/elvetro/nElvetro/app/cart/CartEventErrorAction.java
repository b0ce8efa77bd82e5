/*
 * Stateless Rx error callback that casts each received object to Throwable and hands it to
 * CartFragment.logCartEventError.
 */
package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartEventErrorAction implements Action1 {
    private static final CartEventErrorAction instance = new CartEventErrorAction();

    private CartEventErrorAction() {
    }

    /**
     * It has no fields, so every caller gets the same instance.
     */
    public static Action1 create() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment.logCartEventError((Throwable) obj);
    }
}
