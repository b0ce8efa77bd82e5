/*
 * Click listener that holds one StoreDetailAdapter and, on every click, calls openBuyAgain on it,
 * passing the same adapter and the clicked view.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.View;

final class AdapterBuyAgainClickListener implements View.OnClickListener {
    private final StoreDetailFragment.StoreDetailAdapter adapter;

    private AdapterBuyAgainClickListener(StoreDetailFragment.StoreDetailAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The constructor is private, so this factory is the only way to build one.
     */
    public static View.OnClickListener create(StoreDetailFragment.StoreDetailAdapter adapter) {
        return new AdapterBuyAgainClickListener(adapter);
    }

    @Override
    public void onClick(View view) {
        // Delegates to the adapter's handler.
        adapter.openBuyAgain(adapter, view);
    }
}
