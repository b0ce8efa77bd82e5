/*
 * RecyclerView adapter with one row per store that has carts. The constructor keeps the passed map
 * and copies its keys into mStores in the map's iteration order, so a row position indexes that
 * list. Managers are injected from the app scope. Each row shows the retailer image loaded by
 * Picasso, the first part of the store address, the cart total and a pluralized item count, both
 * read from mCartManager.
 */
package com.elvetro.nElvetro.app.cart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class MultiCartAdapter extends RecyclerView.Adapter<MultiCartAdapter.Holder> {


    @Inject
    protected CartManager mCartManager;
    @Inject
    protected StoreCache mStoreCache;
    @Inject
    protected RetailerCache mRetailerCache;
    /**
     * Store to carts keyed by string; the map passed in is kept, not copied.
     */
    private Map<Store ,LinkedHashMap<String ,Cart>> mCartMap;
    private final Context mContext;
    /**
     * Row order: the stores in the map's key order at construction time.
     */
    private final List<Store> mStores;

    public MultiCartAdapter(Context context, Map<Store, LinkedHashMap<String, Cart>> carts) {
        mContext = context;
        mStores = new ArrayList<>();
        mCartMap = new LinkedHashMap<>();

        mCartMap = carts;
        mStores.addAll(mCartMap.keySet());
        // Injection runs last, so mCartManager is null until the constructor ends; it is used only
        // while binding rows.
        Elvetro.getApp().getScope().inject(this);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_cart_list_item, parent, false);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {

        // Rows without a valid store at this position are left unbound and keep whatever the views
        // already show.
        if (mStores != null && !mStores.isEmpty() && position < mStores.size() && mStores.get(position) != null) {

            Picasso.with(mContext)
                    .load(mStores.get(position).getRetailerImageUri("_md"))
                    .into(holder.image);
            // Only the text before the first comma is shown: "12 Main St, Springfield" becomes "12
            // Main St".
            holder.address.setText(mStores.get(position).getAddress().split(",")[0]);
            // The total is divided by 100 before formatting: 1250 becomes 12.5 in the currency
            // string.
            holder.price.setText(mContext.getString(R.string.text_currency, (float) mCartManager.getTotalPrice(mStores.get(position)) / 100));
            // The item count is passed twice, once to choose the plural form and once to fill the
            // number in it.
            holder.number.setText(mContext.getResources().getQuantityString(R.plurals.label_item_count, mCartManager.getItemCount(mStores.get(position)), mCartManager.getItemCount(mStores.get(position))));
        }
    }

    /**
     * Returns the list itself, whose positions match the adapter's rows.
     */
    public List<Store> getStores() {
        return mStores;
    }

    @Override
    public int getItemCount() {
        return mCartMap.keySet().size();
    }

    public class Holder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView price;
        TextView address;
        TextView number;

        public Holder(View view) {
            super(view);
            image  = (ImageView)view.findViewById(R.id.image_store_icon);
            price = (TextView)view.findViewById(R.id.price);
            address = (TextView)view.findViewById(R.id.address);
            number = (TextView)view.findViewById(R.id.item_number);
        }
    }
}
