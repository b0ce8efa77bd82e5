/*
 * Forwards each Rx error notification to StoreSelector's static retailer error handler; every
 * create call returns the same stateless instance.
 */
package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

final class SelectorErrorListener implements Action1 {
    private static final SelectorErrorListener instance = new SelectorErrorListener();

    private SelectorErrorListener() {
    }

    public static Action1 create() {
        return instance;
    }

    @Override
    public void call(Object value) {
        StoreDetailFragment.StoreSelector.handleRetailerError((Throwable) value);
    }
}
