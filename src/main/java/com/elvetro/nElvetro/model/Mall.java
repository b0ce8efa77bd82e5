/*
 * Holds one store's mall data: stores and products keyed by id, plus in-store entries. MallLoader
 * fetches one Mall per requested store id, running the requests one after another and keeping the
 * order of the id list.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;

import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Mall extends Model {
    private static final int FETCH_START = 0;
    private static final int FETCH_END = 10;

    private HashMap<String, Store> stores;
    private List<InStore> instores;
    private HashMap<String, Product> products;

    public HashMap<String, Store> getStores() {
        return stores;
    }

    public List<InStore> getInStores() {
        return instores;
    }

    public HashMap<String, Product> getProducts() {
        return products;
    }


    public static class MallLoader extends ModelListLoader<Mall> {
        List<String> mStoreIds;

        public MallLoader(Context context, List<String> storeIds) {
            super(context);
            mStoreIds = storeIds;
        }


        @Override
        public List<Mall> fetch() {
            List<Mall> mallsList = new ArrayList<>();
            for (String id : mStoreIds) {
                // Each call asks for the fixed range 0 to 10 for that id, and an empty id list
                // yields an empty result.
                mallsList.add(ElvetroApi.getClient().mallStoreList(id, FETCH_START, FETCH_END));
            }
            return mallsList;
        }
    }
}
