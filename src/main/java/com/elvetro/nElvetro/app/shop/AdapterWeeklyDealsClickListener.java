/*
 * Click listener that holds one StoreDetailAdapter and, on every click, calls openWeeklyDeals on
 * it, passing that adapter again along with the clicked view.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.View;

final class AdapterWeeklyDealsClickListener implements View.OnClickListener {
    private final StoreDetailFragment.StoreDetailAdapter adapter;

    private AdapterWeeklyDealsClickListener(StoreDetailFragment.StoreDetailAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The constructor is private, so this factory is the only way to build one.
     */
    public static View.OnClickListener create(StoreDetailFragment.StoreDetailAdapter adapter) {
        return new AdapterWeeklyDealsClickListener(adapter);
    }

    @Override
    public void onClick(View view) {
        // Delegates to the adapter's handler.
        adapter.openWeeklyDeals(adapter, view);
    }
}
