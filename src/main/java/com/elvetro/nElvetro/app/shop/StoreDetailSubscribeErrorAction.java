package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

/**
 * Needs no fragment, so one shared instance handles every subscription error.
 */
final class StoreDetailSubscribeErrorAction implements Action1<Throwable> {

    private static final StoreDetailSubscribeErrorAction INSTANCE = new StoreDetailSubscribeErrorAction();

    private StoreDetailSubscribeErrorAction() {}

    public static Action1<Throwable> create() {
        return INSTANCE;
    }

    @Override
    public void call(final Throwable throwable) {
        StoreDetailFragment.handleSubscribeError(throwable);
    }
}
