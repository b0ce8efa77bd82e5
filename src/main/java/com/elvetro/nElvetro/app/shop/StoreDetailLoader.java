package com.elvetro.nElvetro.app.shop;

import android.content.Context;

import com.elvetro.nElvetro.model.StoreDetail;

import java.util.List;

/**
 * Loads the detail of the store shown by StoreDetailFragment: its popular products, categories
 * and recently purchased items.
 */
class StoreDetailLoader extends StoreDetail.StoreDetailLoader {

    StoreDetailLoader(Context context, List<String> storeIds, String storeId) {
        super(context, storeId);
    }
}
