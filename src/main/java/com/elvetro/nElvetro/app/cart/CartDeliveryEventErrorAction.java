/*
 * Stateless Rx error callback that casts every object it receives to Throwable and passes it to
 * CartFragment.logDeliveryEventError.
 */
package com.elvetro.nElvetro.app.cart;

import rx.functions.Action1;

final class CartDeliveryEventErrorAction implements Action1 {
    /**
     * It holds no state, so one shared instance serves every subscription.
     */
    private static final CartDeliveryEventErrorAction instance = new CartDeliveryEventErrorAction();

    private CartDeliveryEventErrorAction() {
    }

    public static Action1 create() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        CartFragment.logDeliveryEventError((Throwable) obj);
    }
}
