/*
 * Feeds store cards to a RecyclerView and narrows them by a text constraint matched against each
 * store's getRetailer(). The constructor keeps the given list as both the full and the displayed
 * list, then asks the app scope to fill the two injected caches. Binding looks each store up in
 * the store cache and then its retailer in the retailer cache to tint the card, while Picasso
 * loads the retailer image. StoreFilter works on its own snapshot of the full list and refills the
 * displayed list on each pass. A card tap reads the position tag set at bind time and opens
 * StoreDetailFragment for that store with a mall flag and the colour.
 */
package com.elvetro.nElvetro.app.shop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

public class ChooseStoreAdapter extends RecyclerView.Adapter<ChooseStoreAdapter.MyViewHolder> implements Filterable {

    @Inject
    transient StoreCache mStoreCache;

    @Inject
    transient RetailerCache mRetailerCache;

    /**
     * After construction, storeList and filteredStoreList name the same list object, so clearing
     * one clears the other.
     */
    private List<Store> storeList;
    /**
     * Every position the RecyclerView asks about indexes this list, which publishResults refills
     * in place.
     */
    private List<Store> filteredStoreList = new ArrayList<>();
    private ChooseStoreFragment mContext;
    /**
     * Built once, on the first getFilter call, and reused after that.
     */
    private StoreFilter storeFilter;
    /**
     * Passed to StoreDetailFragment as the colour extra on each tap.
     */
    private int mColor;


    /**
     * Holds one card. storeId records the store the holder was last bound to, so a lookup that
     * finishes late can tell whether the holder still shows that store.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView imageView;
        CardView backGround;
        String storeId;


        public MyViewHolder(View view, ViewClick listener) {
            super(view);

            // mListener is the adapter's single field, so each new holder overwrites it and the
            // most recently created holder's listener serves clicks from every card.
            mListener = listener;
            imageView = (ImageView) view.findViewById(R.id.image_store_image);
            backGround = (CardView) view.findViewById(R.id.card_view_store);
            backGround.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The cast holds because only the CardView backGround registers this holder as its
            // click listener.
            mListener.onClick((CardView)v);
        }
    }


    public ChooseStoreAdapter(List<Store> storeList, ChooseStoreFragment context, int color) {
        this.storeList = storeList;
        // The caller's list is used itself, not copied, so the fragment's sorted list becomes the
        // adapter's displayed list.
        this.filteredStoreList = storeList;
        this.mContext = context;
        this.mColor = color;


        // Must run before any bind, because onBindViewHolder reads both caches.
        Elvetro.getApp().getScope().inject(this);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_choose_stores, parent, false);

        // The position comes from the tag set in onBindViewHolder, so it indexes the filtered list
        // as last bound. For example, after a filter leaves two stores, tapping the second card
        // reads tag 1 and opens filteredStoreList.get(1). The replace is added to the back stack
        // so Back returns to this list.
        return new MyViewHolder(itemView, view -> {
            final int position = (int) view.getTag();
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_STORE_ID", filteredStoreList.get(position).getStoreId());
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
            args.putInt("com.elvetro.EXTRA_COLOR", mColor);
            StoreDetailFragment mStoreDetailFragment = (StoreDetailFragment) Fragment.instantiate(mContext.getActivity(), StoreDetailFragment.class.getName(), args);
            mContext.getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, mStoreDetailFragment, "StoreDetailFragment")
                    .addToBackStack(null)
                    .commit();
        });

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Store mStore = filteredStoreList.get(position);
        holder.storeId = mStore.getStoreId();
        // The store is looked up again in the cache, and its retailer field then drives a second
        // lookup for the card colour.
        mStoreCache.get(mStore.getStoreId())
                .subscribe(store -> {
                    mRetailerCache.get(store.getRetailer())
                            .subscribe((Retailer retailer) -> {
                                // A recycled holder may have been rebound to another store before
                                // the retailer arrives. The colour is applied only if the holder
                                // still carries this store's id.
                                if (mStore.getStoreId().equals(holder.storeId)) {
                                    holder.backGround.setCardBackgroundColor(retailer.getColor());
                                }
                            }, throwable -> {
                                Log.e("ChooseStoreAdapter", "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
                            });
                });
        // Read by the click listener to find the store, so it must be refreshed on every bind.
        holder.backGround.setTag(position);
        // The placeholder icon shows until Picasso has loaded the retailer image into this
        // holder's ImageView.
        Picasso.with(mContext.getContext())
                .load(mStore.getRetailerImageUri("_lg"))
                .placeholder(R.drawable.ic_store_black)
                .into(holder.imageView);

    }

    @Override
    public int getItemCount() {
        return filteredStoreList.size();
    }


    @Override
    public Filter getFilter() {
        if(storeFilter == null) {
            // The snapshot is taken from storeList as it is at this first call.
            storeFilter = new StoreFilter(ChooseStoreAdapter.this, storeList);
        }

        return storeFilter;
    }

    private static class StoreFilter extends Filter {
        private final ChooseStoreAdapter adapter;

        private final List<Store> originalList;
        private final List<Store> filteredList;

        private StoreFilter(ChooseStoreAdapter adapter, List<Store> originalList) {
            super();
            this.adapter = adapter;
            // Copied because publishResults clears the adapter's displayed list, which is the same
            // object as storeList. Without this copy, the first filter pass would empty its own
            // source.
            this.originalList = new LinkedList<>(originalList);
            this.filteredList = new ArrayList<>();
        }

        /**
         * Builds a new result list on every call. An empty constraint restores every store.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final List<Store> filteredList = new ArrayList<>();
            final FilterResults results = new FilterResults();

            // Only a zero-length constraint takes this branch. A constraint of spaces trims to an
            // empty pattern, which every retailer string contains, so it also keeps every store.
            if (constraint.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                // The search text is lower-cased and trimmed, then matched as a plain substring of
                // the lower-cased getRetailer(). For example, " Tar " becomes "tar" and keeps every
                // store whose retailer string contains "tar" in any case.
                final String filterPattern = constraint.toString().toLowerCase().trim();

                for (final Store store : originalList) {
                    if (store.getRetailer().toLowerCase().contains(filterPattern)) {
                        filteredList.add(store);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Cleared and refilled in place, so the adapter keeps the same list object.
            adapter.filteredStoreList.clear();
            // The cast holds because results.values is always an ArrayList built by this filter. Its
            // contents are copied into the adapter's list before the refresh.
            adapter.filteredStoreList.addAll((ArrayList<Store>) results.values);
            // A full refresh, because the filtered list can change at any position.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set by each MyViewHolder constructor and called from its onClick.
     */
    public ViewClick mListener;
    /**
     * Receives the tapped CardView, whose tag holds the adapter position.
     */
    public interface ViewClick{
        public void onClick(CardView view);
    }
}
