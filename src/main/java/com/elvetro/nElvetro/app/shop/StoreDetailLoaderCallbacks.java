/*
 * Loader callbacks that load a StoreDetail for the fragment's store id and then fill the
 * fragment's views from it. When data arrives, a store with popular product lists or categories
 * gets a category strip and a StoreDetailAdapter. A store with neither only gets its retailer
 * fetched. Retailer results come back through StoreDetailLoaderRetailerAction and
 * StoreDetailLoaderErrorAction, which call the static applyRetailer and logRetailerError here.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Category;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreDetail;

import java.util.ArrayList;
import java.util.List;

class StoreDetailLoaderCallbacks implements LoaderManager.LoaderCallbacks<StoreDetail> {

    /**
     * Fragment whose fields (store id, empty view, collection, adapters, retailer cache) this
     * class reads and writes directly.
     */
    final StoreDetailFragment fragment;

    StoreDetailLoaderCallbacks(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader<StoreDetail> onCreateLoader(int id, Bundle args) {
        // Uses the store id the fragment holds when the loader is created; id and args are not
        // used.
        return new StoreDetail.StoreDetailLoader(this.fragment.getActivity(), this.fragment.mStoreId);
    }

    @Override
    public void onLoadFinished(Loader<StoreDetail> loader, StoreDetail data) {
        if (data == null || data.getStore() == null) {
            // Child index 1 of the empty view is shown both for missing data and for a store with
            // nothing to list.
            this.fragment.mEmptyView.setDisplayedChild(1);
            this.fragment.mStoreCollection.setAdapter(null);
        } else {
            // The store has neither popular products nor categories.
            if (data.getStore().getPopularProducts().getProductLists().size() == 0
                    && data.getStore().getAllCategories().size() == 0) {
                this.fragment.mEmptyView.setDisplayedChild(1);
                Store store = data.getStore();
                if (store != null) {
                    this.fragment.setStore(store);
                    // Only in this empty-store branch are the retailer's colours and loyalty name
                    // fetched, asynchronously through the retailer cache.
                    this.fragment.mRetailerCache.get(store.getRetailer()).subscribe(StoreDetailLoaderRetailerAction.create(this), StoreDetailLoaderErrorAction.create());
                }
            } else {
                this.fragment.mEmptyView.setVisibility(View.GONE);

                Store store = data.getStore();
                List<Category> allCategories = store.getAllCategories();
                List<Category> categoryList = new ArrayList<>();

                // Add buy again category
                Category buyAgainCategory = new Category();
                buyAgainCategory.setLabel("Buy Again");
                categoryList.add(buyAgainCategory);

                // Determine if 'All' category needs to be appended
                if (allCategories.size() > 9) {
                    Category allCategory = new Category();
                    allCategory.setLabel(this.fragment.getResources().getString(R.string.label_all_categories));
                    for (int i = 0; i < 9; i++) {
                        categoryList.add(allCategories.get(i));
                    }
                    categoryList.add(allCategory);
                } else {
                    categoryList.addAll(allCategories);
                }

                ProductData recentProductData = data.getStore().getRecentPurchasedItems();
                List<InStore> recentInStoreList = new ArrayList<>();
                // productDataToInStore may run up to three times here. recentInStoreList stays
                // empty when the data is null or the conversion yields null or an empty list.
                if (recentProductData != null && this.fragment.productDataToInStore(recentProductData) != null && this.fragment.productDataToInStore(recentProductData).size() != 0) {
                    recentInStoreList = this.fragment.productDataToInStore(recentProductData);
                }

                // Load the full category menu and create the adapter for the collection view.
                this.fragment.mAllCategoryAdapter.clear();
                this.fragment.mAllCategoryAdapter.addAll(store.getAllCategories());
                this.fragment.mAllCategoryAdapter.notifyDataSetChanged();

                // Inner adapter created on the fragment instance; it receives the strip, the
                // popular product lists, the store and the recent items.
                this.fragment.mStoreDetailAdapter = this.fragment.new StoreDetailAdapter(this.fragment.getContext(), categoryList, store.getPopularProducts().getProductLists(), store, recentInStoreList);
                this.fragment.mStoreCollection.setAdapter(this.fragment.mStoreDetailAdapter);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<StoreDetail> loader) {}
    
    static void applyRetailer(final StoreDetailLoaderCallbacks callbacks, final Retailer retailer) {
        // Only the first loyalty program's name is used. With a null or empty list the earlier
        // loyaltyCardName stays as it was.
        callbacks.fragment.setStoreColor(retailer.getColor(), retailer.textColor.getColor());
        if (retailer.loyaltyPrograms != null && retailer.loyaltyPrograms.size() > 0) {
            callbacks.fragment.loyaltyCardName = retailer.loyaltyPrograms.get(0).getName();
        }
    }

    static void logRetailerError(final Throwable throwable) {
        Log.e("StoreDetailFragment", "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
    }
}
