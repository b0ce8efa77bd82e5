package com.elvetro.nElvetro.model;

import android.content.Context;

import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Mall extends Model {
    /**
     * The same fixed window, start 0 and end 10, is sent with every store request.
     */
    private static final int mFetchStart = 0;
    private static final int mFetchEnd = 10;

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
            int fetchStart = mFetchStart;
            int fetchEnd = mFetchEnd;
            List<Mall> mallsList = new ArrayList<>();
            for (String id : mStoreIds) {
                Mall inStoreData;
                inStoreData = ElvetroApi.getClient().mallStoreList(id, fetchStart, fetchEnd);
                mallsList.add(inStoreData);
            }
            return mallsList;
        }
    }
}
