/*
 * Drives the store selector's loader: it loads nearby stores from the fragment's store ids and
 * current store, then orders the result by id position and shares it with the selector's list and
 * the fragment.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.elvetro.nElvetro.model.Store;

import java.util.Collections;
import java.util.List;

class StoreSelectorLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Store>> {
	final StoreDetailFragment.StoreSelector selector;

	StoreSelectorLoaderCallbacks(StoreDetailFragment.StoreSelector selector) {
		this.selector = selector;
	}

	public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
		return new Store.NearByStoreLoader(this.selector.getActivity(), this.selector.fragment.mStoreIds,
				this.selector.fragment.mStore);
	}

	public void onLoadFinished(Loader<List<Store>> loader, List<Store> data) {
		// Null data changes nothing. With ids [7, 3, 9], stores 9 and 7 get indices 2 and 0 and
		// sort to 7, 9; an id missing from the list gets -1 and sorts first.
		if (data != null) {
			// keep the stores in the order of their ids
			Collections.sort(data, (lhs, rhs) -> this.selector.fragment.mStoreIds.indexOf(lhs.getStoreId())
					- this.selector.fragment.mStoreIds.indexOf(rhs.getStoreId()));
			this.selector.mStoreSelectorListAdapter.clear();
			this.selector.mStoreSelectorListAdapter.addAll(data);
			this.selector.fragment.mStores = data;
		}
	}

	public void onLoaderReset(Loader<List<Store>> loader) {
	}
}
