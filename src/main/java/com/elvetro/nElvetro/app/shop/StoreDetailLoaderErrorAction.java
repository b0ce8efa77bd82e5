/*
 * Shared stateless error action for the retailer subscription in StoreDetailLoaderCallbacks. It
 * passes each Throwable to logRetailerError, which writes it to the Android error log.
 */
package com.elvetro.nElvetro.app.shop;

import rx.functions.Action1;

final class StoreDetailLoaderErrorAction implements Action1<Throwable> {
    
    private static final StoreDetailLoaderErrorAction INSTANCE = new StoreDetailLoaderErrorAction();
    
    private StoreDetailLoaderErrorAction() {}
    
    public static Action1<Throwable> create() {
        return INSTANCE;
    }
    
    @Override
    public void call(final Throwable throwable) {
        StoreDetailLoaderCallbacks.logRetailerError(throwable);
    }
}
