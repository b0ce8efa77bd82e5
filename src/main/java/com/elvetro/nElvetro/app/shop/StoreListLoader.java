package com.elvetro.nElvetro.app.shop;

import android.content.Context;

import com.elvetro.nElvetro.model.Store;

import java.util.List;

/**
 * Loads the locations listed in the store selector: the stores of the given ids.
 */
class StoreListLoader extends Store.Loader {

    StoreListLoader(Context context, List<String> storeIds, String storeId) {
        super(context, storeIds);
    }
}
