/*
 * Click listener that forwards each click and its view to the static
 * StoreDetailFragment.handleInitViewsClick, passing along the fragment stored when create was
 * called.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.View;

final class StoreDetailViewsClickListener implements View.OnClickListener {

    private final StoreDetailFragment fragment;

    private StoreDetailViewsClickListener(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final StoreDetailFragment fragment) {
        return new StoreDetailViewsClickListener(fragment);
    }

    @Override
    public void onClick(View v) {
        StoreDetailFragment.handleInitViewsClick(this.fragment, v);
    }
}
