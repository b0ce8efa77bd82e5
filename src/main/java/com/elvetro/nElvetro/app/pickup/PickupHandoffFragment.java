/*
 * Shows a pickup that needs review, with its product lines, its price totals and, for a handoff
 * addressed to this user, accept and reject buttons. Loading runs through the LoaderManager in two
 * steps: loader 0 fetches the pickup, whose line items fill the adapter, and loader 1 fetches its
 * store so the totals can use the store's tax rate. The fields mPickup, mStore and mTaxRate carry
 * these results between the callbacks. initViews fills the header and footer once the pickup is
 * known and, where there is a store id, once the store has also loaded. Button taps call the
 * pickup's own handoff, keep or cancel methods.
 */
package com.elvetro.nElvetro.app.pickup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.model.CartProduct;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Store;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Class PickupHandoffFragment to support hand over of pickups to other users
 */
public class PickupHandoffFragment extends CsFragment implements View.OnClickListener {
    private Button mHandOffAccept;
    private Button mHandOffReject;
    /**
     * Stays hidden unless setHeader finds a handoff addressed to this user; only then do the two
     * buttons get a click listener.
     */
    private LinearLayout mViewHandOffButtons;
    private ImageButton mStatusIcon;
    private ViewSwitcher mEmptyView;
    private View mHeaderView;
    private ListView mListView;
    private TextView mTaxView;
    private TextView mTotalView;
    private TextView mPromoView;
    private TextView mTotalPrice;
    private TextView mTotalLabel;
    private TextView mItemLabel;
    private TextView mStatusTitle;
    private TextView mErrorMessageView;
    private View footerView;
    private TextView mStoreTitle;
    private Toolbar mToolBar;
    private String mPickupId;
    private String mStoreId;
    /**
     * Remains null until loader 1 returns at least one store; when set, initViews adds the store
     * line and uses the store's tax rate.
     */
    private Store mStore;
    /**
     * Stays 0 when no store has loaded, so the total is then computed with a zero tax rate.
     */
    private float mTaxRate;
    /**
     * Set by loader 0; initViews returns early while this is still null.
     */
    private Pickup mPickup;
    private PickupHandoffAdapter mProductAdapter;

    @Override
    protected String getScreenName() {
        return "Pickup Detail";
    }

    /**
     * Loader 1 reads mStoreId when it is created, so mStoreId must be set before initLoader(1,
     * ...) runs.
     */
    private LoaderManager.LoaderCallbacks<List<Store>> mStoreCallbacks = new LoaderManager.LoaderCallbacks<List<Store>>() {
        @Override
        public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
            return new Store.Loader(getActivity(), mStoreId);
        }

        @Override
        public void onLoadFinished(Loader<List<Store>> loader, List<Store> stores) {
            // If no store is found, mStore stays null and the views are filled without the store
            // line or store tax rate, as when the pickup has no store id.
            if (stores.size() != 0) {
                mStore = stores.get(0);
            }
            initViews();
        }

        @Override
        public void onLoaderReset(Loader<List<Store>> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<Pickup> mPickupCallbacks = new LoaderManager.LoaderCallbacks<Pickup>() {
        @Override
        public Loader<Pickup> onCreateLoader(int id, Bundle args) {
            // Loader 0 reads mPickupId, which onCreate takes from the arguments.
            return new Pickup.NeedsReviewLoader(getActivity(), mPickupId);
        }

        @Override
        public void onLoadFinished(Loader<Pickup> loader, Pickup pickup) {
            if (pickup != null) {
                mPickup = pickup;
                updatePickupViews();
            } else {
                // With no pickup, the empty ViewSwitcher moves to its next child and no other view
                // is filled.
                mEmptyView.showNext();
            }
        }

        @Override
        public void onLoaderReset(Loader<Pickup> loader) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present; the store id may be absent, in which case
        // updatePickupViews takes it from the pickup.
        mPickupId = getArguments().getString("com.elvetro.EXTRA_PICKUP_ID");
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pickup_handoff, null);
        enableToolbar(view, getString(R.string.pickup_status_needs_review), ContextCompat.getColor(getActivity(), R.color.white));
        mListView = (ListView) view.findViewById(R.id.list);
        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
        // The ViewSwitcher is shown in place of the list while the adapter reports itself empty.
        mListView.setEmptyView(mEmptyView);
        initHeaderView();
        // Header and footer are added before any adapter is set; passing false makes them
        // unselectable.
        mListView.addHeaderView(mHeaderView, null, false);
        initFooterView();
        mListView.addFooterView(footerView, null, false);
        return view;
    }

    private void initHeaderView() {
        mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.pickup_handoff_header, null);
        mStatusIcon = (ImageButton) mHeaderView.findViewById(R.id.image_warning_icon);
        mStatusTitle = (TextView) mHeaderView.findViewById(R.id.text_warning_title);
        mErrorMessageView = (TextView) mHeaderView.findViewById(R.id.text_warning);
        mStoreTitle = (TextView) mHeaderView.findViewById(R.id.text_store);
    }

    private void initFooterView() {
        footerView = getActivity().getLayoutInflater().inflate(R.layout.view_pickup_handoff_footer, null);
        mTaxView = (TextView) footerView.findViewById(R.id.text_estimated_tax);
        mTotalView = (TextView) footerView.findViewById(R.id.text_estimated_total);
        mPromoView = (TextView) footerView.findViewById(R.id.text_promo_discount);
        mTotalPrice = (TextView) footerView.findViewById(R.id.text_total_price);
        mTotalLabel = (TextView) footerView.findViewById(R.id.label_total);
        mItemLabel = (TextView) footerView.findViewById(R.id.text_item_label);
        mViewHandOffButtons = (LinearLayout) footerView.findViewById(R.id.view_handoff_accept_or_reject);
        mHandOffAccept = (Button) footerView.findViewById(R.id.handoff_accept);
        mHandOffReject = (Button) footerView.findViewById(R.id.handoff_reject);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((StoreListActivity) getActivity()).showBottomBar();
        ((StoreListActivity) getActivity()).hideStatusBar();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProductAdapter = new PickupHandoffAdapter(getContext());
        mListView.setAdapter(mProductAdapter);
        // The adapter is set before loader 0 starts, because the loader's result is added straight
        // into it.
        getLoaderManager().initLoader(0, null, mPickupCallbacks);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((StoreListActivity) getActivity()).showStatusBar();
    }

    @Override
    public void onClick(View view) {
        // Only the two handoff buttons wired in setHeader reach this method. When the status is
        // Handoff, accept and reject call the handoff methods; in any other status they call keep
        // and cancel.
        switch (view.getId()) {
            case R.id.handoff_accept:
                if (mPickup.getStatus() == Pickup.State.Handoff) {
                    mPickup.acceptHandoff();
                } else {
                    mPickup.keep();
                }
                break;

            case R.id.handoff_reject:
                if (mPickup.getStatus() == Pickup.State.Handoff) {
                    mPickup.rejectHandoff();
                } else {
                    mPickup.cancel();
                }
                break;
        }
    }

    /**
     * Class PickUp Adapter
     */
    class PickupHandoffAdapter extends ArrayAdapter<CartProduct> {
        /**
         * When true, isEmpty reports false even with no items, so the list shows its header and
         * footer instead of the empty view.
         */
        private boolean mEmptyOverride;
        private Context context;

        PickupHandoffAdapter(Context context) {
            super(context, 0);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_cart_product_list_item, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            bindProductView(holder, position);

            return convertView;
        }

        private void bindProductView(Holder holder, int pos) {
            // The position arrives already adjusted for the list header, because the ListView
            // wraps this adapter.
            CartProduct data = getItem(pos);
            //Name of Item
            holder.nameView.setText(data.getName());
            //Price
            holder.priceView.setText(data.getFormattedPrice());
            //Quantity
            holder.quantity.setText(String.valueOf(data.getQuantity()));

            holder.imageView.setAlpha(1.0f);
            holder.nameView.setAlpha(1.0f);
            holder.priceView.setAlpha(1.0f);
            holder.quantity.setAlpha(1.0f);
            //product thumbnail image
            Picasso.with(context).load(data.getImageThumb()).into(holder.imageView);
        }

        @Override
        public boolean isEmpty() {
            return !mEmptyOverride && super.isEmpty();
        }

        void setEmptyOverride(boolean emptyOverride) {
            mEmptyOverride = emptyOverride;
        }

        private class Holder {
            ImageView imageView;
            Button quantity;
            TextView nameView;
            TextView priceView;

            /**
             * Constructs a new Holder
             *
             * @param view - The view associated with this holder
             */
            public Holder(View view) {
                imageView = (ImageView) view.findViewById(R.id.imageView);
                quantity = (Button) view.findViewById(R.id.btn_cart_item_qty);
                nameView = (TextView) view.findViewById(R.id.product_name);
                priceView = (TextView) view.findViewById(R.id.priceView);
                view.setTag(this);

            }
        }
    }


    /**
     * Method to initializes all the variables and set the data onto the needed places
     */
    public void initViews() {
        // Called from the store loader and from updatePickupViews; it does nothing until the
        // pickup has loaded.
        if (mPickup == null) {
            return;
        }
        setHeader();
        if (mStore != null) {
            // The store line joins the label, the retailer in upper case and the store's city;
            // without a store, this line and the tax rate are left untouched.
            mStoreTitle.setText(getString(R.string.label_pickup) + ": " + mPickup.getRetailer().toUpperCase() + getString(R.string.text_on) + mStore.getAddressObj().getCity());
            mTaxRate = mStore.getTaxRate();
            mListView.setAdapter(mProductAdapter);
        }
        if (mPickup.getDiscount() != 0) {
            // Amounts are divided by 100 for display, so a tax value of 1250 is formatted from
            // 12.5.
            mPromoView.setText(getString(R.string.text_currency, mPickup.getDiscount() / 100f));
        }
        String tax = getString(R.string.text_currency, mPickup.getTax() / 100f);
        String subTotal = getString(R.string.text_currency, mPickup.getSubtotal() / 100f);
        // The total uses mTaxRate, which is the store's rate or 0 when no store was loaded.
        String total = getString(R.string.text_currency, mPickup.getTotalWithTaxAndDiscount(mTaxRate) / 100f);
        String discount = getString(R.string.text_currency_with_minus, (mPickup.getDiscount() / 100f));
        mTaxView.setText(tax);
        // The line count chooses the plural form and also fills the placeholder; with 3 lines,
        // both values are 3.
        mItemLabel.setText(getResources().getQuantityString(R.plurals.label_item, mPickup.getLineItems().size(), mPickup.getLineItems().size()));
        mTotalPrice.setText(subTotal);
        mTotalView.setText(total);
        // The promo view ends up with this minus-sign form, which replaces any text set above for
        // a non-zero discount.
        mPromoView.setText(discount);
        mTotalLabel.setText(getString(R.string.label_estimated_total));
    }

    protected void enableToolbar(View v, String title, @ColorInt int color) {
        // The toolbar becomes the support action bar before getSupportActionBar is called, so the
        // calls after it act on this toolbar; the home indicator is the clear icon, and tapping
        // navigation acts as a back press.
        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleToolbar = (TextView) v.findViewById(R.id.text_title);
        mToolBar.setNavigationOnClickListener((View view) -> {
            getActivity().onBackPressed();
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        mToolBar.setBackgroundColor(color);
        titleToolbar.setText(title);
    }

    private void setHeader() {
        // Only a handoff request where this user is the receiver fills the request header and
        // shows the buttons; in every other case the header views keep their layout defaults.
        if (mPickup.getStatus() == Pickup.State.Handoff && mPickup.isReceiver()) {
            String name = mPickup.getHandoff().requester.getParticipantName();
            mStatusTitle.setText(getString(R.string.label_hanadoff_request));
            mErrorMessageView.setText(getString(R.string.text_pickup_handoff_request, name));
            mStatusIcon.setImageResource(R.drawable.check_success_small);
            mViewHandOffButtons.setVisibility(View.VISIBLE);
            mHandOffAccept.setOnClickListener(this);
            mHandOffReject.setOnClickListener(this);
        }
    }

    /**
     * Fills the product list and loads the store of the pickup if a store id is known. Otherwise, display the data.
     */
    private void updatePickupViews() {
        // take the store id from the pickup when none was passed in
        if (mStoreId == null) {
            mStoreId = mPickup.getStoreId();
            getLoaderManager().initLoader(1, null, mStoreCallbacks);
        }
        if (mPickup.getLineItems().size() == 0) {
            // With zero line items the override is set, so the header and footer are still shown
            // instead of the empty view.
            mProductAdapter.setEmptyOverride(true);
        }
        mProductAdapter.addAll(mPickup.getLineItems());
        // With a store id, initViews waits for loader 1's result so the totals include the store's
        // tax rate; with none, it runs at once with a zero rate.
        if (mStoreId != null) {
            getLoaderManager().initLoader(1, null, mStoreCallbacks);
        } else {
            initViews();
        }
    }
}
