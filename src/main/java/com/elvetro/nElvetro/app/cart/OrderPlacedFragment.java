/*
 * Shows the confirmation screen after an order is placed, for pickup, delivery or restaurant
 * orders. Arguments read in onCreate choose the title and which branch of setData fills the text,
 * while the store's retailer is fetched asynchronously into storeRetailer; its merchant type
 * selects the restaurant branch and the what-next screen the button opens. The order's Pickup
 * comes from the static mPickup when it already matches mPickupId, otherwise from a loader with id
 * 0 that onActivityCreated starts, onPause destroys and onResume restarts while it is still
 * needed.
 */
package com.elvetro.nElvetro.app.cart;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.promo.ShareActivity;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.model.Merchant;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.TemporaryModelCache;

import java.util.List;

public class OrderPlacedFragment extends CsFragment implements View.OnClickListener {

    /**
     * Help screen opened by the what-next button for non-restaurant orders; it differs from
     * RestaurantWhatNextFragment only in the layout it inflates.
     */
    public static class WhatNextFragment extends CsFragment {

        @Override
        protected String getScreenName() {
            return "what next";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_content_what_next, null);
            enableToolbar(true, view, getString(R.string.label_what_happens_next), ContextCompat.getColor(getContext(), R.color.cs_white));
            return view;
        }
    }

    /**
     * Restaurant variant chosen by onClick when the retailer's merchant type is RESTAURANT, with
     * the same screen name and title as WhatNextFragment.
     */
    public static class RestaurantWhatNextFragment extends CsFragment {

        @Override
        protected String getScreenName() {
            return "what next";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_content_restaurant_what_next, null);
            enableToolbar(true, view, getString(R.string.label_what_happens_next), ContextCompat.getColor(getContext(), R.color.cs_white));
            return view;
        }
    }

    private int mCreditCardId;
    private String mPickupId;
    private String mStoreId;
    private boolean mShowShare;
    /**
     * Set from the arguments; picks the in-progress title and the delivery branch of setData,
     * unless the retailer turns out to be a restaurant.
     */
    private boolean isDelivery;
    /**
     * Read only for delivery orders and null otherwise; only the delivery branch of setData uses
     * it.
     */
    private String mExtraMessage;

    /**
     * Static, so a pickup set by an earlier instance for the same order is still present here and
     * is shown at once instead of being reloaded.
     */
    private static Pickup mPickup;
    private TextView mButtonWhatNext;

    private TextView mEstimatedPickup;

    private TextView mOrderPlaced;
    private TextView mReadyHelp;
    /**
     * Null until the store-then-retailer lookup started in onCreateView finishes; setData and
     * onClick treat null as not a restaurant.
     */
    private Retailer storeRetailer;

    @Override
    protected String getScreenName() {
        return "Order Placed";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // getArguments must be non-null, so the fragment needs an arguments bundle; a missing
        // string key yields null, and a null pickup id leaves the screen unfilled.
        mPickupId = getArguments().getString("com.elvetro.EXTRA_PICKUP_ID");
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        mShowShare = getArguments().getBoolean("com.elvetro.EXTRA_SHOW_SHARE");
        isDelivery = getArguments().getBoolean("com.elvetro.EXTRA_IS_DELIVERY");
        mCreditCardId = getArguments().getInt("com.elvetro.EXTRA_CARD_ID", 0);
        if (isDelivery) {
            mExtraMessage = getArguments().getString("com.elvetro.EXTRA_MESSAGE");
        }

        mAnalytics.segmentEvent("View Pickup Details", "pickup_id", mPickupId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_placed, null);
        String title = getString(R.string.action_order_placed);
        // Delivery orders show the in-progress title instead of the placed title.
        if (isDelivery) {
            title = getString(R.string.action_order_in_progress);
        }
        enableToolbar(false, view, title, ContextCompat.getColor(getContext(), R.color.cs_white));

        mEstimatedPickup = (TextView) view.findViewById(R.id.text_estimated_pickup_time);
        mButtonWhatNext = (TextView) view.findViewById(R.id.text_what_next);
        mOrderPlaced = (TextView) view.findViewById(R.id.order_placed);
        mReadyHelp = (TextView) view.findViewById(R.id.text_second_line);

        // Looks up the store, then its retailer, and keeps only the retailer; it may arrive before
        // or after onActivityCreated, so an early setData can run while storeRetailer is still
        // null.
        mStoreCache.get(mStoreId).subscribe(store -> {
            mRetailerCache.get(store.getRetailer()).subscribe(retailer -> {
                storeRetailer = retailer;
            }, throwable -> {
                Log.e("OrderPlacedFragment", "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
            });
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mButtonWhatNext.setOnClickListener(this);

        // Without a pickup id the text fields keep their layout defaults and no loader starts.
        if (mPickupId != null) {
            // Example: mPickupId "B" while the static mPickup holds "A" from an earlier order, so
            // the loader runs; had it held "B", setData would run at once from it.
            if (mPickup == null || !mPickupId.equals(mPickup.getId())){
                // The delivery branch of setData builds its text from mExtraMessage, not the
                // pickup, so it can fill the screen before the loader finishes. A restaurant's
                // branch needs this order's pickup, so it waits for the loader.
                if (this.isDelivery && (storeRetailer == null || storeRetailer.getMerchantType() != Merchant.RESTAURANT.type)) {
                    setData();
                }
                // initLoader reuses an existing loader with id 0 instead of starting a new one;
                // this id is the one onPause destroys and onResume inits again.
                getLoaderManager().initLoader(0, null, mPickupCallbacks);
            } else {
                setData();
            }
        }
    }

    /**
     * The restaurant case is checked first, so a delivery from a restaurant retailer still shows
     * the ready time; the restaurant and default branches read mPickup, and each call site reaches
     * them only once mPickup is set.
     */
    private void setData() {
        if (storeRetailer != null && storeRetailer.getMerchantType() == Merchant.RESTAURANT.type) {
            // Restaurant orders show the ready time from the pickup and hide the second help line.
            mEstimatedPickup.setText(getString(R.string.order_should_be_ready_at, mPickup.getTimeDay()));
            mReadyHelp.setVisibility(View.GONE);
        } else if (isDelivery) {
            mEstimatedPickup.setVisibility(View.GONE);
            mReadyHelp.setVisibility(View.GONE);
            mOrderPlaced.setText(getString(R.string.label_delivery_summary, mExtraMessage));
        } else {
            // Pickup orders keep the help line visible and the order-placed text from the layout.
            mEstimatedPickup.setText(getString(R.string.label_estimated_delivery, mPickup.getTimeDay()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_what_next: {
                String className;
                // A retailer not yet loaded opens the general what-next screen.
                if (this.storeRetailer != null && this.storeRetailer.getMerchantType() == Merchant.RESTAURANT.type) {
                    className = OrderPlacedFragment.RestaurantWhatNextFragment.class.getName();
                } else {
                    className = OrderPlacedFragment.WhatNextFragment.class.getName();
                }
                Fragment fragment = Fragment.instantiate(getActivity(), className);
                // Replacing content_frame with a back-stack entry lets Back return to this
                // confirmation screen.
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commit();
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        // Tints the share icon with the label colour so it matches the toolbar text.
        item.getIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_label_color), PorterDuff.Mode.SRC_ATOP);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share: {
                Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
                // Asks ShareActivity to show its title; the intent carries no text extra, only the
                // text/plain type.
                shareIntent.putExtra("com.elvetro.EXTRA_SHOW_SHARE_TITLE", true);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                break;
            }
        }

        // The share case falls through to the superclass result instead of returning true itself.
        return super.onOptionsItemSelected(item);
    }

    private LoaderManager.LoaderCallbacks<List<Pickup>> mPickupCallbacks = new LoaderManager.LoaderCallbacks<List<Pickup>>() {
        @Override
        public Loader<List<Pickup>> onCreateLoader(int id, Bundle args) {
            // Clears the shared model cache before each new load, so entries from before this load
            // are gone when onLoadFinished queries it.
            TemporaryModelCache.INSTANCE.clearCache();
            return new Pickup.Loader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Pickup>> loader, List<Pickup> data) {
            // An empty list leaves the screen and the activity's pickup list unchanged; the pickup
            // is looked up in TemporaryModelCache by id instead of being taken from data.
            if (data.size() > 0) {
                mPickup = TemporaryModelCache.INSTANCE.getPickupWithID(mPickupId);
                // An id missing from the cache skips setData but still updates the activity's
                // list; the host must be a StoreListActivity, or the cast below throws
                // ClassCastException.
                if (mPickup != null) setData();
                // Use updated pickup list.
                ((StoreListActivity) getActivity()).setPickupList(TemporaryModelCache.INSTANCE.getPickups());
            }
        }

        // Nothing to release here; mPickup keeps the last pickup found.
        @Override
        public void onLoaderReset(Loader<List<Pickup>> loader) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Keeps onLoadFinished from touching the views or casting the activity while the fragment
        // is paused.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pickup whose load onPause stopped is loaded again.
        if (mPickupId != null && (mPickup == null || !mPickupId.equals(mPickup.getId()))) {
            getLoaderManager().initLoader(0, null, mPickupCallbacks);
        }
    }
}
