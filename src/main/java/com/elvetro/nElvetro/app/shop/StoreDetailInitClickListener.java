/*
 * Click listener that forwards each click and its view to the static
 * StoreDetailFragment.handleInitClick, along with the fragment captured when create was called.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.View;

final class StoreDetailInitClickListener implements View.OnClickListener {

    private final StoreDetailFragment fragment;

    private StoreDetailInitClickListener(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final StoreDetailFragment fragment) {
        return new StoreDetailInitClickListener(fragment);
    }

    @Override
    public void onClick(View v) {
        StoreDetailFragment.handleInitClick(this.fragment, v);
    }
}
