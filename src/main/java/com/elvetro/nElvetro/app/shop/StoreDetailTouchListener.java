/*
 * Touch listener that forwards each touch event and its view to the static
 * StoreDetailFragment.handleTouch, using the fragment captured at creation.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.MotionEvent;
import android.view.View;

final class StoreDetailTouchListener implements View.OnTouchListener {
    
    private final StoreDetailFragment fragment;
    
    private StoreDetailTouchListener(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }
    
    public static View.OnTouchListener create(final StoreDetailFragment fragment) {
        return new StoreDetailTouchListener(fragment);
    }
    
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Returns the handler's result unchanged; Android treats true as the event having been
        // consumed by this listener.
        return StoreDetailFragment.handleTouch(this.fragment, v, event);
    }
}
