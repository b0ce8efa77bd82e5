package com.elvetro.nElvetro.app.shop;

import android.view.View;

final class AdapterBindClickListener2 implements View.OnClickListener {
    private final StoreDetailFragment.StoreDetailAdapter adapter;

    private AdapterBindClickListener2(StoreDetailFragment.StoreDetailAdapter adapter) {
        this.adapter = adapter;
    }

    public static View.OnClickListener create(StoreDetailFragment.StoreDetailAdapter adapter) {
        return new AdapterBindClickListener2(adapter);
    }

    @Override
    public void onClick(View view) {
        // Delegates to the adapter's static handler. Each numbered listener calls its own matching
        // handler, so the numbers must match.
        StoreDetailFragment.StoreDetailAdapter.handleBindClick2(adapter, view);
    }
}
