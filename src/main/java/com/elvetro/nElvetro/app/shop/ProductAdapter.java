/*
 * Turns a list of single-store product groups into list rows. Each group is a map from a store id
 * to that store's InStore entries. A row shows the retailer icon, an address-and-distance line, a
 * horizontal product strip, and a heading that opens a search limited to that store. getView
 * reuses rows through the ProdHolder kept as the view tag, and bindProductView fills them. For
 * mall stores, the strip's colour comes from two asynchronous lookups, StoreCache and then
 * RetailerCache, and the holder's boundList decides whether a late result still belongs to the
 * row.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.search.StoreSearchFragment;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.lucasr.twowayview.TwoWayView;

public class ProductAdapter extends ArrayAdapter<HashMap<String, ArrayList<InStore>>> {
    /**
     * Hosting fragment. Its activity drives navigation in showSearchResult, and it is handed to
     * each ProductCollectionAdapter.
     */
    private Fragment mContext;
    @Inject
    protected StoreCache mStoreCache;
    @Inject
    protected RetailerCache mRetailerCache;
    private ProductCollectionAdapter mProductCollectionAdapter;
    private final FragmentManager mFragmentManager;
    /**
     * Search text passed on to StoreSearchFragment as EXTRA_QUERY.
     */
    private String mQuery;


    public ProductAdapter(Fragment context, FragmentManager fragmentManager, String query) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context.getActivity(), 0);
        // Injection runs here so both caches are set before the first getView.
        Elvetro.getApp().getScope().inject(this);
        mContext = context;
        mQuery = query;
        mFragmentManager = fragmentManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProdHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_product_list_item_for_search, null);
            holder = new ProdHolder(convertView);
        } else {
            holder = (ProdHolder) convertView.getTag();
        }
        bindProductView(holder, position);
        return convertView;
    }

    private void bindProductView(ProdHolder holder, int position) {
        HashMap<String, ArrayList<InStore>> map = getItem(position);
        // Only the first key is read, so each item must hold a store id that maps to a non-empty
        // list; its first entry supplies the icon, address and distance.
        Optional<String> storeId = Stream.of(map.keySet()).findFirst();
        ArrayList<InStore> inStoreList = map.get(storeId.get());
        // Records which list the row now shows so the asynchronous callbacks can tell whether the
        // row was rebound meanwhile.
        holder.boundList = inStoreList;
        Picasso.with(getContext())
                .load(inStoreList.get(0).getStore().getRetailerImageUri("_md"))
                .placeholder(R.drawable.ic_store_black)
                .into(holder.imageView);
        StringBuilder builder = new StringBuilder();
        if (inStoreList.get(0).getStore().haveMallId()) {
            builder.append(inStoreList.get(0).getStore().getAddress());
        } else {
            // Example: "Main St, Springfield" splits into "Main St" and " Springfield" (the
            // leading space is kept), giving "Main St in  Springfield"; without a comma the whole
            // string is used.
            String[] address = inStoreList.get(0).getStore().getShortAddress().split(",");
            if (address.length > 1) {
                builder.append(address[0]).append(" in ").append(address[1]);
            } else {
                builder.append(address[0]);
            }
        }
        builder.append("-").append(inStoreList.get(0).getStore().getDistanceString());
        holder.distanceView.setText(builder.toString());
        if (inStoreList.get(0).getStore().getMallId() != null) {
            // Stores inside a mall are tinted with the mall retailer's colour
            mStoreCache.get(inStoreList.get(0).getStore().getMallId()).subscribe(mall -> {
                mRetailerCache.get(mall.getRetailer()).subscribe(retailer -> {
                    // The view may have been reused for another item while both lookups ran;
                    // binding now would put this store's products into the wrong row.
                    if (holder.boundList != inStoreList) {
                        return;
                    }
                    mProductCollectionAdapter = new ProductCollectionAdapter(mContext, R.layout.view_store_detail_product_list_item, true, retailer.getColor());
                    // Each product takes its entry's cpin as its id before the entries reach the
                    // collection adapter.
                    Stream.of(inStoreList).forEach(instore -> instore.getProduct().setId(instore.getCpin()));
                    mProductCollectionAdapter.addAll(inStoreList);
                    holder.items.setAdapter(mProductCollectionAdapter);
                });
            });
        } else {
            mProductCollectionAdapter = new ProductCollectionAdapter(mContext, R.layout.view_store_detail_product_list_item, true, 0);
            Stream.of(inStoreList).forEach(instore -> instore.getProduct().setId(instore.getCpin()));
            mProductCollectionAdapter.addAll(inStoreList);
            holder.items.setAdapter(mProductCollectionAdapter);
        }


        // The first entry rides on the heading's tag; showSearchResult reads the store and its ids
        // back from it.
        holder.seeAll.setTag(inStoreList.get(0));
        holder.seeAll.setOnClickListener(view -> showSearchResult(view));
    }

    /**
     * Opens StoreSearchFragment for the tapped row's store, adding the mall flag and id for mall
     * stores. It returns without navigating if the fragment, tag or store is null. The back stack
     * entry lets Back return to this list.
     */
    public void showSearchResult(View view) {
        if (mContext == null) {
            return;
        }

        InStore inStore = (InStore) view.getTag();
        if (inStore == null) {
            return;
        }

        Store store = inStore.getStore();
        if (store == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_QUERY", mQuery);
        args.putString("com.elvetro.EXTRA_STORE_ID", inStore.getStoreId());
        args.putString("com.elvetro.EXTRA_RETAILER", inStore.getStore().getRetailer());
        if (store.getMallId() != null) {
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
            args.putString("com.elvetro.EXTRA_MALL_ID", store.getMallId());
        }

        Fragment fragment = Fragment.instantiate(mContext.getActivity(), StoreSearchFragment.class.getName(), args);
        mContext.getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    class ProdHolder {
        TwoWayView items;
        ImageView imageView;
        TextView distanceView;
        LinearLayout seeAll;
        /**
         * List last bound to this row, compared by reference in the mall callback.
         */
        ArrayList<InStore> boundList;

        public ProdHolder(View view) {
            items = (TwoWayView) view.findViewById(R.id.items_list);
            imageView = (ImageView) view.findViewById(R.id.image_store_icon);
            distanceView = (TextView) view.findViewById(R.id.text_distance_view);
            seeAll = (LinearLayout) view.findViewById(R.id.container_linear_layout_heading);
            view.setTag(this);
        }
    }
}
