/*
 * Stateless Rx error callback that casts every received object to Throwable and passes it to
 * CartFragment.logPromoEventError.
 */
package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartPromoEventErrorAction implements Action1 {
    private static final CartPromoEventErrorAction instance = new CartPromoEventErrorAction();

    private CartPromoEventErrorAction() {
    }

    /**
     * It carries no state, so the one static instance is returned every time.
     */
    public static Action1 create() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment.logPromoEventError((Throwable) obj);
    }
}
