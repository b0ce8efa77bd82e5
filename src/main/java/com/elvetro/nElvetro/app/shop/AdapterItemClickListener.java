package com.elvetro.nElvetro.app.shop;

import android.view.View;
import android.widget.AdapterView;

/**
 * Routes list item clicks to the adapter's handler, with the adapter captured when this
 * listener was created.
 */
final class AdapterItemClickListener implements AdapterView.OnItemClickListener {
    private final StoreDetailFragment.StoreDetailAdapter adapter;

    private AdapterItemClickListener(StoreDetailFragment.StoreDetailAdapter adapter) {
        this.adapter = adapter;
    }

    public static AdapterView.OnItemClickListener create(StoreDetailFragment.StoreDetailAdapter adapter) {
        return new AdapterItemClickListener(adapter);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        adapter.handleItemClick(adapter, parent, view, position, id);
    }
}
