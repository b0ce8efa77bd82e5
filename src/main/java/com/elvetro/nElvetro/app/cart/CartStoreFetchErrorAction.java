/*
 * Stateless Rx error callback that casts each received object to Throwable and hands it to
 * CartFragment.logStoreFetchError.
 */
package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartStoreFetchErrorAction implements Action1 {
    private static final CartStoreFetchErrorAction instance = new CartStoreFetchErrorAction();

    private CartStoreFetchErrorAction() {
    }

    /**
     * It holds no fields, so every caller gets this same instance.
     */
    public static Action1 create() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment.logStoreFetchError((Throwable) obj);
    }
}
