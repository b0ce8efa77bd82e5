/*
 * Turns a list of Store items into row views in one of three modes: single-store rows,
 * recent-store cards, or plain store cards. getView reuses recycled rows through a Holder kept in
 * the view's tag, then bindView fills the views for the current mode. The mode flags are set by
 * setSingleStore and setRecentStores and read again on every bind, and single-store mode wins when
 * both are set. Images load through Picasso, and background colors come from the injected
 * RetailerCache. In plain mode, a tap on a store image reaches the ClickListener through onClick,
 * which finds the store from the row position stored in the image's tag.
 */
package com.elvetro.nElvetro.app.shop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.Store;
import com.squareup.picasso.Picasso;

import java.util.List;

import javax.inject.Inject;

@SuppressWarnings("ConstantConditions")
public class StoreListAdapter extends ArrayAdapter<Store> implements View.OnClickListener {
    /**
     * Layout inflated for every new row. Holder looks up the IDs of all three modes, and IDs the
     * layout lacks stay null, so the layout must hold the views of the active mode.
     */
    private final int mResourceId;
    private ClickListener mClickListener;
    /**
     * Checked before mContainsRecentStores in bindView, so single-store mode takes priority when
     * both are true.
     */
    private boolean mIsSingleStore = false;
    private Context mContext;
    /**
     * Scratch reference to the rating drawable tinted during the current bind; its value is not
     * read again later.
     */
    private LayerDrawable mLayerDrawable;
    private boolean mContainsRecentStores = false;
    /**
     * When true, recent-store cards get a computed width and margins so that two fit side by side
     * across the screen.
     */
    private boolean setLayoutParams = false;
    /**
     * Assigned by the injector call in the constructor; setColor dereferences it on every
     * recent-store or plain-mode bind.
     */
    @Inject
    transient RetailerCache mRetailerCache;


    public StoreListAdapter(Context context, int resource) {

        super(context, resource);
        mResourceId = resource;
        mContext = context;
        // Injection must happen here, before any row is bound, because bindView calls setColor,
        // which needs mRetailerCache.
        Elvetro.getApp().getScope().inject(StoreListAdapter.this);
    }


    public void setClickListener(ClickListener listener) {
        mClickListener = listener;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // A new row is inflated, and its Holder tags itself onto the view; a recycled row gets
        // that same Holder back from its tag without repeating the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(getContext(), mResourceId, null);
            holder = new Holder(convertView);

        } else {
            holder = (Holder) convertView.getTag();
        }

        bindView(holder, position);
        return convertView;
    }

    private void bindView(Holder holder, int position) {
        final Store store = getItem(position);
        // The large image is used for recent and plain rows, and the small one only in
        // single-store mode.
        final Uri imageUri = store.getRetailerImageUri("_lg");
        final Uri imageUriSmall = store.getRetailerImageUri("_sm");
        String location;
        String[] strings;

        if (mIsSingleStore) {
            Picasso.with(getContext())
                    .load(imageUriSmall)
                    .placeholder(R.drawable.ic_store_black)
                    .into(holder.mImageView);
            // The address is split on commas: the first part becomes the title and the second the
            // location. For example, "12 Main St, Springfield, IL" gives the title "12 Main St"
            // and the location " Springfield", keeping its leading space and dropping the third
            // part.
            strings = store.getAddress().split(",");
            holder.mDistance.setText(store.getDistanceString());
            holder.mTitle.setText(strings[0]);

            if (store.isDeliveryServiceAvailable()) {
                holder.mDelivery.setText(
                        mContext.getResources()
                                .getString(R.string.text_delivery_available,
                                        mContext.getResources()
                                                .getString(R.string.header_help_works_2)));
            } else {
                holder.mDelivery.setText("");
            }

            if (strings.length > 1) {
                holder.mLocation.setText(strings[1]);
            } else {
                holder.mLocation.setText("");
            }

            // A zero average hides the bar with GONE, so it takes no space in the row.
            if (store.getAvgRating() == 0.0F) {
                holder.ratingBar.setVisibility(View.GONE);
            } else {
                holder.ratingBar.setVisibility(View.VISIBLE);
                holder.ratingBar.setRating(store.getAvgRating());
            }

            // The cast and getDrawable(2) require a LayerDrawable with at least three layers.
            // Layers 0, 1 and 2 all get the same color, so every star state shares one tint.
            mLayerDrawable = (LayerDrawable) holder.ratingBar.getProgressDrawable();
            mLayerDrawable
                    .getDrawable(2)
                    .setColorFilter(ContextCompat.getColor(mContext, R.color.toast_warn),
                            PorterDuff.Mode.SRC_ATOP);
            mLayerDrawable
                    .getDrawable(0)
                    .setColorFilter(ContextCompat.getColor(mContext, R.color.toast_warn),
                            PorterDuff.Mode.SRC_ATOP);
            mLayerDrawable
                    .getDrawable(1)
                    .setColorFilter(ContextCompat.getColor(mContext, R.color.toast_warn),
                            PorterDuff.Mode.SRC_ATOP);

            // Half-star steps, shown as an indicator so the user cannot change the rating.
            holder.ratingBar.setStepSize(0.5f);
            holder.ratingBar.setIsIndicator(true);

        } else if (mContainsRecentStores) {

            Picasso.with(getContext())
                    .load(imageUri)
                    .placeholder(R.drawable.ic_store_black)
                    .into(holder.mRecentImageView);

            location = store.getShortAddress();
            strings = location.split(",");
            holder.mRecentStoreTitle.setText(strings[0]);
            // Every occurrence of "Ready" and of "in" is removed, wherever it appears in the text,
            // and the surrounding spaces are kept.
            holder.mRecentStoreTime.setText(store.getReadyInTime().replace("Ready", "").replace("in", ""));
            holder.mRecentStoreDistance.setText(store.getDistanceString());

            if (store.getAvgRating() == 0.0F) {
                // INVISIBLE keeps the bar's space, unlike the GONE used in single-store rows.
                holder.mRecentStoreRating.setVisibility(View.INVISIBLE);
            } else {
                holder.mRecentStoreRating.setVisibility(View.VISIBLE);
                holder.mRecentStoreRating.setRating(store.getAvgRating());
            }

            mLayerDrawable = (LayerDrawable) holder.mRecentStoreRating.getProgressDrawable();
            mLayerDrawable
                    .getDrawable(2)
                    .setColorFilter(ContextCompat.getColor(mContext, R.color.toast_warn),
                            PorterDuff.Mode.SRC_ATOP);
            mLayerDrawable
                    .getDrawable(0)
                    .setColorFilter(ContextCompat.getColor(mContext, R.color.toast_warn),
                            PorterDuff.Mode.SRC_ATOP);
            mLayerDrawable
                    .getDrawable(1)
                    .setColorFilter(ContextCompat.getColor(mContext, R.color.toast_warn),
                            PorterDuff.Mode.SRC_ATOP);

            // Worked example at density 2 on a 1080px-wide screen: padding 8, width 1072, card
            // width (1072 - 40) / 2 = 516, and left and top margins of 16.
            if (setLayoutParams) {

                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                int padding = pixelToDp(4);
                int width = dm.widthPixels - padding;
                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams((width - 5 * padding)/2,
                                 ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(2 * padding, 2 * padding, 0, 0);
                holder.cardView.setLayoutParams(lp);
            }
            // The non-null LinearLayout gets the retailer color, and the card is left alone.
            setColor(holder.mRecentStoreView, null, store.getRetailer());

        } else {

            // Plain rows color the card, because the LinearLayout argument is null.
            setColor(null, holder.storeView, store.getRetailer());
            Picasso.with(getContext())
                    .load(imageUri)
                    .placeholder(R.drawable.ic_store_black)
                    .into(holder.imageView);
            // A store with more locations hands a tap on its image to the view-more listener.
            boolean viewMore = mClickListener != null && store.hasMoreLocations();
            // onClick reads this tag to find the tapped store.
            holder.imageView.setTag(position);
            // Rows are recycled, so both the listener and clickability are reset on each bind;
            // otherwise a row reused for a store without more locations would keep the previous
            // row's tap handling.
            holder.imageView.setOnClickListener(viewMore ? this : null);
            holder.imageView.setClickable(viewMore);
        }
    }

    /**
     * ArrayAdapter's clear and addAll notify observers while notify-on-change is on, which is its
     * default, so no explicit notifyDataSetChanged is needed here.
     */
    public void setSingleStore(boolean singleStore, List<Store> data) {
        mIsSingleStore = singleStore;
        clear();
        addAll(data);
    }

    public void setRecentStores(boolean ContainsRecentStore, List<Store> stores) {
        mContainsRecentStores = ContainsRecentStore;
        clear();
        addAll(stores);
        notifyDataSetChanged();
    }

    /**
     * Only affects recent-store rows bound after this call; rows already on screen are not
     * refreshed.
     */
    public void setLayoutParams(boolean isSetLayoutParams) {
        this.setLayoutParams = isSetLayoutParams;
    }

    @Override
    public void onClick(View v) {
        // Only plain-mode images with more locations get this listener, and bindView has set their
        // tag to an Integer position.
        int position = (int) v.getTag();
        Store store = getItem(position);

        if (mClickListener != null)
            mClickListener.onClick(store);

    }

    public interface ClickListener {
        void onClick(Store store);
    }

    /**
     * Replaces the items and leaves the mode flags as they were.
     */
    public void setStore(List<Store> stores) {
        clear();
        addAll(stores);
    }

    class Holder {

        CardView cardView;
        CardView storeView;
        LinearLayout mRecentStoreView;
        ImageView imageView;
        ImageView mImageView;
        TextView mTitle;
        TextView mDistance;
        TextView mDelivery;
        TextView mLocation;
        RatingBar ratingBar;
        ImageView mRecentImageView;
        TextView mRecentStoreTitle;
        TextView mRecentStoreTime;
        TextView mRecentStoreDistance;
        RatingBar mRecentStoreRating;

        /**
         * Tags itself first so getView can get this Holder back from a recycled row.
         */
        public Holder(View convertView) {

            convertView.setTag(this);
            cardView = (CardView) convertView.findViewById(R.id.itemCard);
            storeView = (CardView) convertView.findViewById(R.id.card_view_store);
            mRecentStoreView = (LinearLayout) convertView.findViewById(R.id.recent_store_background);
            imageView = (ImageView) convertView.findViewById(R.id.image_store_image);
            mImageView = (ImageView) convertView.findViewById(R.id.image_view_single_store);
            mTitle = (TextView) convertView.findViewById(R.id.text_view_title);
            mDistance = (TextView) convertView.findViewById(R.id.distance);
            mDelivery = (TextView) convertView.findViewById(R.id.delivery_text);
            mLocation = (TextView) convertView.findViewById(R.id.text_view_location);
            ratingBar = (RatingBar) convertView.findViewById(R.id.rating);
            mRecentImageView = (ImageView) convertView.findViewById(R.id.recent_store_icon);
            mRecentStoreTitle = (TextView) convertView.findViewById(R.id.recent_store_title);
            mRecentStoreTime = (TextView) convertView.findViewById(R.id.recent_store_time);
            mRecentStoreDistance = (TextView) convertView.findViewById(R.id.recent_store_distance);
            mRecentStoreRating = (RatingBar) convertView.findViewById(R.id.recent_store_rating);

        }

    }

    //Scales the value by the screen density, rounded to the nearest integer
    public int pixelToDp(int pixel) {
        // Example: 4 at density 2.625 gives 10.5 + 0.5 = 11.0, which casts to 11.
        Resources r = mContext.getResources();
        return (int) (pixel *
                (r.getDisplayMetrics().density) + 0.5f);
    }

    /**
     * If the LinearLayout is non-null it is colored and the card is ignored. A lookup error is
     * only logged, so the view keeps its current background.
     */
    private void setColor(final LinearLayout linearLayout, final CardView cardView,
                          String storeId) {

        mRetailerCache
                .get(storeId)
                .subscribe(retailerObj -> {
                            if (linearLayout != null)
                                linearLayout.setBackgroundColor(retailerObj.getColor());
                            else if (cardView != null)
                                cardView.setCardBackgroundColor(retailerObj.getColor());

                        },
                        throwable -> Log.e("StoreListAdapter",
                                "RADLOG ERROR subscribing to Retailer: "
                                + throwable.toString()));
    }
}
