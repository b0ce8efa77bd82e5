/*
 * Predicate over InStore items that keeps the ProductData given at creation. For each tested item
 * it returns StoreDetailFragment.matchesProduct for that data and item, so the match rule itself
 * lives in the fragment.
 */
package com.elvetro.nElvetro.app.shop;

import com.annimon.stream.function.Predicate;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.ProductData;

final class StoreDetailProductPredicate implements Predicate<InStore> {

    private final ProductData productData;

    private StoreDetailProductPredicate(final ProductData productData) {
        this.productData = productData;
    }

    public static Predicate<InStore> create(final ProductData productData) {
        return new StoreDetailProductPredicate(productData);
    }

    @Override
    public boolean test(final InStore inStore) {
        return StoreDetailFragment.matchesProduct(this.productData, inStore);
    }
}
