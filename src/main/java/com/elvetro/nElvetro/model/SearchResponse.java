/*
 * Search result holding counts keyed by csin, and a loader that fetches it for a query and
 * location through the API client.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;
import android.util.Log;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.content.ModelLoader;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.List;

public class SearchResponse {
    private final static String TAG = "SearchResponse";

    private List<Count> counts;
    private List<String> mStoreIds;

    public List<Count> getCounts() {
        return counts;
    }

    public List<String> getStoreIdList() {
        // Rebuilds the list on every call, replacing the previous one, and keeps the order of
        // counts.
        mStoreIds = new ArrayList<>();

        Stream.of(getCounts()).forEach(count -> mStoreIds.add(count.csin));

        return mStoreIds;
    }

    public static class Count {
        public String csin;
        public int count;
    }

    public static class SearchLoader extends ModelLoader<SearchResponse> {
        private final String mQuery;
        private final String mLocation;

        public SearchLoader(Context context, String query, String loc) {
            super(context);
            this.mLocation = loc;
            this.mQuery = query;
        }

        @Override
        public SearchResponse fetch() {
            Log.d(TAG, "SearchLoader.fetch: ");

            // Location is passed before query, the reverse of the constructor's argument order.
            return ElvetroApi.getClient().getCount(mLocation, mQuery);
        }
    }
}
