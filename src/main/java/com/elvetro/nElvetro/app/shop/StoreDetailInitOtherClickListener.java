/*
 * Click listener that forwards each click and the clicked view to the static
 * StoreDetailFragment.handleInitOtherClick. It passes along the fragment bound at creation, since
 * the handler is static.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.View;

final class StoreDetailInitOtherClickListener implements View.OnClickListener {

    private final StoreDetailFragment fragment;
    
    private StoreDetailInitOtherClickListener(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }
    
    public static View.OnClickListener create(final StoreDetailFragment fragment) {
        return new StoreDetailInitOtherClickListener(fragment);
    }
    
    @Override
    public void onClick(final View v) {
        StoreDetailFragment.handleInitOtherClick(this.fragment, v);
    }
}
