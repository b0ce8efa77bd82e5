/*
 * Shared stateless Rx error action that passes every Throwable to the static
 * StoreDetailFragment.handleRetailerReceiveError. One instance serves all callers because it has
 * no fields.
 */
package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

final class StoreDetailRetailerReceiveErrorAction implements Action1<Throwable> {

    private static final StoreDetailRetailerReceiveErrorAction INSTANCE = new StoreDetailRetailerReceiveErrorAction();

    private StoreDetailRetailerReceiveErrorAction() {
    }

    public static Action1<Throwable> create() {
        return INSTANCE;
    }

    @Override
    public void call(final Throwable throwable) {
        StoreDetailFragment.handleRetailerReceiveError(throwable);
    }
}
