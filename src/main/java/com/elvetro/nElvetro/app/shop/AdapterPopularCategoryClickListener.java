/*
 * Holds an adapter and a position fixed at creation, and on click hands both, with the clicked
 * view, to the adapter's popular-category handler.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.View;

final class AdapterPopularCategoryClickListener implements View.OnClickListener {
    private final StoreDetailFragment.StoreDetailAdapter adapter;
    /**
     * Final, so a click always reports the position given when this listener was created.
     */
    private final int position;

    private AdapterPopularCategoryClickListener(StoreDetailFragment.StoreDetailAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public static View.OnClickListener create(StoreDetailFragment.StoreDetailAdapter adapter, int position) {
        return new AdapterPopularCategoryClickListener(adapter, position);
    }

    @Override
    public void onClick(View view) {
        adapter.openPopularCategory(adapter, position, view);
    }
}
