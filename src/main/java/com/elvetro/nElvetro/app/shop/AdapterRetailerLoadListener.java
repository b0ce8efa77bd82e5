package com.elvetro.nElvetro.app.shop;

import android.support.v7.widget.RecyclerView;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

final class AdapterRetailerLoadListener implements Action1 {
    private final RecyclerView.ViewHolder holder;

    private AdapterRetailerLoadListener(RecyclerView.ViewHolder holder) {
        this.holder = holder;
    }

    public static Action1 create(RecyclerView.ViewHolder holder) {
        return new AdapterRetailerLoadListener(holder);
    }

    @Override
    public void call(Object value) {
        // Only the holder is captured, and the handler gets no adapter. The cast expects the
        // source to emit Retailer values.
        StoreDetailFragment.StoreDetailAdapter.handleRetailerLoaded(holder, (Retailer) value);
    }
}
