/*
 * Rx callback that takes a loaded Retailer and hands it to the adapter together with the view
 * holder captured at creation, so the result reaches the row the load was started for.
 */
package com.elvetro.nElvetro.app.shop;

import android.support.v7.widget.RecyclerView;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

final class AdapterRetailerLoadListener implements Action1 {
    private final StoreDetailFragment.StoreDetailAdapter adapter;
    /**
     * Final reference; the adapter receives this same holder object on every emission.
     */
    private final RecyclerView.ViewHolder holder;

    private AdapterRetailerLoadListener(StoreDetailFragment.StoreDetailAdapter adapter, RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    public static Action1 create(StoreDetailFragment.StoreDetailAdapter adapter, RecyclerView.ViewHolder holder) {
        return new AdapterRetailerLoadListener(adapter, holder);
    }

    @Override
    public void call(Object value) {
        // The cast expects the source to emit Retailer values.
        adapter.handleRetailerLoaded(holder, (Retailer) value);
    }
}
