/*
 * Stateless consumer that makes a ProductCollectionAdapter redraw by calling notifyDataSetChanged
 * on it.
 */
package com.elvetro.nElvetro.app.shop;

import com.annimon.stream.function.Consumer;

final class StoreDetailAdapterRefreshConsumer implements Consumer<ProductCollectionAdapter> {

    private static final StoreDetailAdapterRefreshConsumer INSTANCE = new StoreDetailAdapterRefreshConsumer();

    private StoreDetailAdapterRefreshConsumer() {}

    public static Consumer<ProductCollectionAdapter> create() {
        // Returns the one shared instance instead of a new object, since the class keeps no
        // fields.
        return INSTANCE;
    }

    @Override
    public void accept(final ProductCollectionAdapter productCollectionAdapter) {
        productCollectionAdapter.notifyDataSetChanged();
    }
}
