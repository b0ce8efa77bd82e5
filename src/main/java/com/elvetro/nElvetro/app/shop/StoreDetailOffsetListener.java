/*
 * Listener for app bar scroll changes that forwards the bar and its vertical offset to the static
 * StoreDetailFragment.handleOffsetChanged, with the fragment captured at creation.
 */
package com.elvetro.nElvetro.app.shop;

import android.support.design.widget.AppBarLayout;

final class StoreDetailOffsetListener implements AppBarLayout.OnOffsetChangedListener {

    private final StoreDetailFragment fragment;

    private StoreDetailOffsetListener(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static AppBarLayout.OnOffsetChangedListener create(final StoreDetailFragment fragment) {
        // Each call builds a new listener because each one holds its own fragment reference.
        return new StoreDetailOffsetListener(fragment);
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        StoreDetailFragment.handleOffsetChanged(this.fragment, appBarLayout, verticalOffset);
    }
}
