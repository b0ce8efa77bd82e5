package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

/**
 * Needs no fragment, so one shared instance handles every error reported on retry.
 */
final class StoreDetailSubscribeRetryErrorAction implements Action1<Throwable> {

    private static final StoreDetailSubscribeRetryErrorAction INSTANCE = new StoreDetailSubscribeRetryErrorAction();

    private StoreDetailSubscribeRetryErrorAction() {}

    public static Action1<Throwable> create() {
        return INSTANCE;
    }

    @Override
    public void call(final Throwable throwable) {
        StoreDetailFragment.handleSubscribeRetryError(throwable);
    }
}
