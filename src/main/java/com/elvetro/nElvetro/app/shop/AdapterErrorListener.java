/*
 * Passes each Rx error notification to StoreDetailFragment's static retailer error handler; every
 * create call returns the same stateless instance.
 */
package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

final class AdapterErrorListener implements Action1 {
    private static final AdapterErrorListener instance = new AdapterErrorListener();

    private AdapterErrorListener() {
    }

    public static Action1 create() {
        return instance;
    }

    @Override
    public void call(Object value) {
        StoreDetailFragment.handleRetailerError((Throwable) value);
    }
}
