/*
 * Rx Action1 that passes each received value, cast to Event, with the held fragment to
 * CartFragment._lambda$new$3.
 */
package com.elvetro.nElvetro.app.cart;

import com.elvetro.nElvetro.event.Event;

import rx.functions.Action1;

final class CartNew3Event implements Action1 {
    private final CartFragment arg$1;

    private CartNew3Event(CartFragment cartFragment) {
        this.arg$1 = cartFragment;
    }

    public static Action1 lambdaFactory$(CartFragment cartFragment) {
        return new CartNew3Event(cartFragment);
    }

    @Override
    public void call(Object obj) {
        // A value that is not an Event makes this cast throw ClassCastException.
        CartFragment._lambda$new$3(this.arg$1, (Event) obj);
    }
}
