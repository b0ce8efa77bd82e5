package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

/**
 * Needs no fragment, so one shared instance handles every error of the search subscription.
 */
final class StoreDetailSearchSubscribeErrorAction implements Action1<Throwable> {

    private static final StoreDetailSearchSubscribeErrorAction INSTANCE = new StoreDetailSearchSubscribeErrorAction();

    private StoreDetailSearchSubscribeErrorAction() {}

    public static Action1<Throwable> create() {
        return INSTANCE;
    }

    @Override
    public void call(final Throwable throwable) {
        StoreDetailFragment.logSearchSubscribeError(throwable);
    }
}
