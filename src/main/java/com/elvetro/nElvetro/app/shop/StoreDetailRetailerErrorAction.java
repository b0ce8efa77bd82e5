/*
 * Shared stateless Rx error action that hands every Throwable to the static
 * StoreDetailFragment.handleRetailerError. create returns the same instance each time.
 */
package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

final class StoreDetailRetailerErrorAction implements Action1<Throwable> {

    private static final StoreDetailRetailerErrorAction INSTANCE = new StoreDetailRetailerErrorAction();

    private StoreDetailRetailerErrorAction() {
    }

    public static Action1<Throwable> create() {
        return INSTANCE;
    }

    @Override
    public void call(final Throwable throwable) {
        StoreDetailFragment.handleRetailerError(throwable);
    }
}
