package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

/**
 * Needs no fragment, so one shared instance handles every error of the user subscription.
 */
final class StoreDetailUserSubscribeErrorAction implements Action1<Throwable> {

    private static final StoreDetailUserSubscribeErrorAction INSTANCE = new StoreDetailUserSubscribeErrorAction();

    private StoreDetailUserSubscribeErrorAction() {}

    public static Action1<Throwable> create() {
        return INSTANCE;
    }

    @Override
    public void call(final Throwable throwable) {
        StoreDetailFragment.logUserSubscribeError(throwable);
    }
}
