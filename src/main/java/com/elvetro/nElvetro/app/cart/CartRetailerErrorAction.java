/*
 * Stateless Rx error callback that casts each object to Throwable and forwards it to
 * CartFragment.logRetailerError.
 */
package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartRetailerErrorAction implements Action1 {
    private static final CartRetailerErrorAction instance = new CartRetailerErrorAction();

    private CartRetailerErrorAction() {
    }

    /**
     * With no state, one shared instance serves every caller.
     */
    public static Action1 create() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment.logRetailerError((Throwable) obj);
    }
}
