package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

/**
 * Needs no fragment, so one shared instance handles every error from the final subscription.
 */
final class StoreDetailSubscribeFinalErrorAction implements Action1<Throwable> {

    private static final StoreDetailSubscribeFinalErrorAction INSTANCE = new StoreDetailSubscribeFinalErrorAction();

    private StoreDetailSubscribeFinalErrorAction() {}

    public static Action1<Throwable> create() {
        return INSTANCE;
    }

    @Override
    public void call(final Throwable throwable) {
        StoreDetailFragment.handleSubscribeFinalError(throwable);
    }
}
