/*
 * Consumer over InStore items that passes each one, with a fixed ProductData and target list, to
 * StoreDetailFragment.addMatchingInStore.
 */
package com.elvetro.nElvetro.app.shop;

import com.annimon.stream.function.Consumer;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.ProductData;

import java.util.ArrayList;

final class StoreDetailInStoreConsumer implements Consumer<InStore> {

    private final ProductData productData;
    /**
     * Raw ArrayList kept by reference as given. Whatever addMatchingInStore does to it is visible
     * to the caller who created this consumer.
     */
    private final ArrayList inStores;

    private StoreDetailInStoreConsumer(final ProductData productData, final ArrayList inStores) {
        this.productData = productData;
        this.inStores = inStores;
    }

    public static Consumer<InStore> create(final ProductData productData, final ArrayList inStores) {
        return new StoreDetailInStoreConsumer(productData, inStores);
    }

    @Override
    public void accept(final InStore inStore) {
        StoreDetailFragment.addMatchingInStore(this.productData, this.inStores, inStore);
    }
}
