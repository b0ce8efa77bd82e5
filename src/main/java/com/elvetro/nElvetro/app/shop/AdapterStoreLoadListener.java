/*
 * Rx callback that casts each emitted value to Store and passes it, with the adapter and the view
 * holder captured at creation, to the adapter's handleStoreLoaded.
 */
package com.elvetro.nElvetro.app.shop;

import android.support.v7.widget.RecyclerView;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

final class AdapterStoreLoadListener implements Action1 {
    private final StoreDetailFragment.StoreDetailAdapter adapter;
    private final RecyclerView.ViewHolder holder;

    private AdapterStoreLoadListener(StoreDetailFragment.StoreDetailAdapter adapter, RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    public static Action1 create(StoreDetailFragment.StoreDetailAdapter adapter, RecyclerView.ViewHolder holder) {
        return new AdapterStoreLoadListener(adapter, holder);
    }

    @Override
    public void call(Object value) {
        // A value that is not a Store throws ClassCastException here, inside the subscriber.
        adapter.handleStoreLoaded(adapter, holder, (Store) value);
    }
}
