package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

/**
 * Needs no fragment, so one shared instance handles every error of the cart subscription.
 */
final class StoreDetailCartSubscribeErrorAction implements Action1<Throwable> {

    private static final StoreDetailCartSubscribeErrorAction INSTANCE = new StoreDetailCartSubscribeErrorAction();

    private StoreDetailCartSubscribeErrorAction() {}

    public static Action1<Throwable> create() {
        return INSTANCE;
    }

    @Override
    public void call(final Throwable throwable) {
        StoreDetailFragment.logCartSubscribeError(throwable);
    }
}
