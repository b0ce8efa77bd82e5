package com.elvetro.nElvetro.app.shop;

import android.view.View;

final class AdapterBindClickListener7 implements View.OnClickListener {
    private final StoreDetailFragment.StoreDetailAdapter adapter;
    /**
     * The position is fixed at creation. A holder rebound to another position needs a new
     * listener, or clicks report the old position.
     */
    private final int position;

    private AdapterBindClickListener7(StoreDetailFragment.StoreDetailAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public static View.OnClickListener create(StoreDetailFragment.StoreDetailAdapter adapter, int position) {
        return new AdapterBindClickListener7(adapter, position);
    }

    @Override
    public void onClick(View view) {
        StoreDetailFragment.StoreDetailAdapter.handleBindClick7(adapter, position, view);
    }
}
