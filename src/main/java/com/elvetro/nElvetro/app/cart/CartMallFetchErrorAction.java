/*
 * Stateless Rx error callback that casts each object to Throwable and forwards it to
 * CartFragment.logMallFetchError.
 */
package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartMallFetchErrorAction implements Action1 {
    private static final CartMallFetchErrorAction instance = new CartMallFetchErrorAction();

    private CartMallFetchErrorAction() {
    }

    /**
     * With no state, one instance is shared by all callers.
     */
    public static Action1 create() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment.logMallFetchError((Throwable) obj);
    }
}
