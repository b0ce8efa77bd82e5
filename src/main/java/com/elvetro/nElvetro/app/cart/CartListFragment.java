/*
 * Shows the carts a user holds at one mall as a list with one row per store cart, plus a header
 * with the mall's icon, address, pickup details and item counts and a footer with tax, subtotal,
 * total and two purchase buttons. The mall arrives asynchronously from mStoreCache in onCreate,
 * and a Loader fills mStores with the store details that the rows and the purchase logic read.
 * updateViews rebuilds the list on resume and after each successful cart event received from the
 * event bus. A purchase click walks the mall's carts in turn, and once the last one is checked out
 * the screen is replaced by an order summary.
 */
package com.elvetro.nElvetro.app.cart;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.account.SignUpInFragment;
import com.elvetro.nElvetro.app.shop.MallFragment;
import com.elvetro.nElvetro.app.shop.StoreInfoFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.CartProduct;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Store;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.functions.Action1;

public class CartListFragment extends CsFragment implements LoaderManager.LoaderCallbacks<List<Store>>, View.OnClickListener, AdapterView.OnItemClickListener, Action1<Event> {

    /**
     * Key into mCartManager.getCartMap(); every lookup of this mall's carts goes through it, so
     * until it is set those lookups find nothing.
     */
    private Store mMall;
    private String mMallId;
    private ListView mListView;
    /**
     * Store details keyed by store ID, refilled in onLoadFinished and read both by the adapter
     * rows and by onClick when computing pickup times.
     */
    private Map<String, Store> mStores = new HashMap<>();
    private CartAdapter mAdapter;
    private Button mPurchaseButtonTop;
    private Button mPurchaseButtonBottom;
    private Button mPromoButton;
    private TextView mTextEstimatedTime;
    private TextView mTextItemCount;
    private TextView mToolbarItemCount;
    private TextView mTaxView;
    private TextView mTotalPrice;
    private TextView mTotalView;
    private TextView mItemNumberView;
    private TextView mDeliveryInfo;
    private CardView mItemCountView;
    private CardView mHandoffButton;
    private LinearLayout mPromoDiscountView;
    /**
     * Copied from the mall in populateHeaderViews; onCartUpdated reads it for tax, which works
     * because updateViews populates the header before updating totals.
     */
    private float mTaxRate;
    private TextView mAddressView;
    private TextView mTitle;
    private LinearLayout mGiftWrapLayout;
    /**
     * Holds the latest estimated pickup time seen across the carts' stores during purchase clicks.
     */
    private DateTime mReadyAtTime;
    private ImageView mMallIcon;
    private ImageView mStoreInfo;
    /**
     * Snapshot of the manager's total item count taken on a purchase click and passed to the
     * summary screen once checkout finishes.
     */
    private float mItemCount;
    private float total;
    /**
     * Optional position argument; when the key is absent it stays null and is only used for the
     * multi-cart title.
     */
    private String mPosition;
    private LinearLayout mMallNameContainer;


    @Override
    protected String getScreenName() {
        return "Cart List";
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        // Only events whose names match "cart/.*" reach call(); subscription errors are logged and
        // otherwise ignored.
        subscriptions.add(eventBus.filter("cart/.*").subscribe(this, throwable -> Log.e("CartListFragment", "RADLOG ERROR subscribing to cart/*: " + throwable.toString())));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("CartListFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Asks the cart manager to fetch carts as soon as the fragment is created, before any
        // views exist.
        mCartManager.fetchCarts();

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("com.elvetro.EXTRA_POSITION")) {
                mPosition = arguments.getString("com.elvetro.EXTRA_POSITION");
            }
            mMallId = arguments.getString("com.elvetro.EXTRA_MALL_ID");
            // mMall stays null until the cache emits. Code that uses it checks for null first,
            // except showStoreDetail.
            mStoreCache.get(mMallId).subscribe(store -> mMall = store);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_cart_list, null);

        final View headerView = inflater.inflate(R.layout.cart_list_header, null);
        final View footerView = inflater.inflate(R.layout.view_cart_footer, null);

        final Toolbar headerAction = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(headerAction);

        // Header views.
        mMallIcon = (ImageView) headerView.findViewById(R.id.ic_mall);
        mTitle = (TextView) view.findViewById(R.id.cart_title);
        mMallNameContainer = (LinearLayout) headerView.findViewById(R.id.mall_name_container);
        mAddressView = (TextView) headerView.findViewById(R.id.text_address);
        mTextItemCount = (TextView) headerView.findViewById(R.id.text_item_count);
        mDeliveryInfo = (TextView) headerView.findViewById(R.id.text_label_delivery_info);
        mStoreInfo = (ImageView) headerView.findViewById(R.id.ic_info);
        mTextEstimatedTime = (TextView) headerView.findViewById(R.id.text_estimated_pickup_time);

        // Footer views.
        mTaxView = (TextView) footerView.findViewById(R.id.text_estimated_tax);
        mGiftWrapLayout = (LinearLayout) footerView.findViewById(R.id.layout_gift_wrap);
        mItemNumberView = (TextView) footerView.findViewById(R.id.text_item_label);
        mTotalView = (TextView) footerView.findViewById(R.id.text_estimated_total);
        mTotalPrice = (TextView) footerView.findViewById(R.id.text_total_price);
        mToolbarItemCount = (TextView) headerAction.findViewById(R.id.text_item_count);
        mPromoButton = (Button) footerView.findViewById(R.id.button_promo);
        mPurchaseButtonTop = (Button) headerView.findViewById(R.id.button_purchase);
        mPurchaseButtonBottom = (Button) footerView.findViewById(R.id.button_purchase);
        mPromoDiscountView = (LinearLayout) footerView.findViewById(R.id.promo_discount_layout);
        mHandoffButton = (CardView) headerView.findViewById(R.id.button_handoff);
        mItemCountView = (CardView) headerView.findViewById(R.id.view_item_count);

        mListView = (ListView) view.findViewById(R.id.list);
        // Header and footer are added as non-selectable, so list positions are offset by the
        // header count, which onItemClick corrects for.
        mListView.addHeaderView(headerView, null, false);
        mListView.addFooterView(footerView, null, false);

        final ImageView mBackButton = (ImageView) headerAction.findViewById(R.id.button_back);
        mBackButton.setVisibility(View.VISIBLE);
        // The cast assumes the host activity is StoreListActivity; back switches its selection to
        // 2 instead of popping the back stack.
        mBackButton.setOnClickListener(v -> {
            ((StoreListActivity) getActivity()).setSelection(2);
        });

        // With a single entry in the cart map there is nothing to go back to, so the back button
        // is hidden.
        if (mCartManager.getCartMap().size()==1) {
            mBackButton.setVisibility(View.GONE);
        }
        mPromoButton.setVisibility(View.GONE);


        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setOnItemClickListener(this);
        mStoreInfo.setOnClickListener(mHeaderListener);
        mPurchaseButtonTop.setOnClickListener(this);
        mPurchaseButtonBottom.setOnClickListener(this);

        if (mCartManager.getCartMap().size()==1) {
            mTitle.setText(getResources().getString(R.string.cart));
        } else {
            // For example, position "2" with three entries in the cart map gives "Cart 2 of 3".
            mTitle.setText(String.format("Cart %s of %s", mPosition, mCartManager.getCartMap().size()));
        }
        mItemNumberView.setText(getResources().getQuantityString(R.plurals.label_item_count, mCartManager.getItemCount(mMall), mCartManager.getItemCount(mMall)));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, after onCreateView has set mListView and before onResume calls
        // updateViews, which clears this adapter.
        mAdapter = new CartAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }


    public void updateViews() {
        // Cleared first so each refresh replaces the rows instead of appending duplicates.
        mAdapter.clear();
        if (mMall != null) {
            // Restarting loader 0 reloads store details for the current carts; the header needs
            // mMall, so both steps wait for the cache to emit.
            getLoaderManager().restartLoader(0, null, this);
            populateHeaderViews();
        }
        if (mCartManager.getCartMap().get(mMall) != null) {
            // Carts are sorted by creation time ascending and then reversed, so the newest cart is
            // shown first; carts created at 10:00, 11:00 and 12:00 appear as 12:00, 11:00, 10:00.
            final List<Cart> cartList = Stream.of(mCartManager.getCartMap().get(mMall).values()).collect(Collectors.toList());
            Collections.sort(cartList, (cart1, cart2) -> cart1.getCreatedAt().compareTo(cart2.getCreatedAt()));
            Collections.reverse(cartList);
            mAdapter.addAll(cartList);
            onCartUpdated();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Loader 0 is destroyed on pause, so the restartLoader in the next onResume starts a fresh
        // load.
        getLoaderManager().destroyLoader(0);
    }

    private void populateHeaderViews() {
        if (mMall != null) {
            final int count = mCartManager.getItemCount(mMall);

            // The suffix selects an image variant: "_md" for the header icon, "_sm" for row icons
            // and "_lg" for the mall detail screen.
            final Uri uri = mMall.getRetailerImageUri("_md");
            Log.d("URI of Image", uri.toString());
            Picasso.with(getActivity()).load(uri).placeholder(R.drawable.ic_store_black).into(mMallIcon);

           mMallIcon.setOnClickListener(view -> {showStoreDetail();});

            mMallNameContainer.setOnClickListener(v -> {
                showStoreDetail();
            });

            mPromoDiscountView.setVisibility(View.GONE);
            mToolbarItemCount.setVisibility(View.VISIBLE);
            // Pickup-only text is the default and is overwritten below when the mall offers
            // delivery.
            mDeliveryInfo.setText(R.string.text_pickup);

            if (mMall.isDeliveryServiceAvailable()) {
                mDeliveryInfo.setText(R.string.pickup_or_delivery);
            }

            mAddressView.setText(mMall.getAddress());

            // Runs only when the mall has at least one cart; a single cart hides the count card,
            // while two or more fill it with the item count and the number of stores.
            if (mCartManager.getCartMap().get(mMall) != null && !(mCartManager.getCartMap().get(mMall).values().size()<= 0)) {
                if (mCartManager.getCartMap().get(mMall).values().size() == 1) {
                    mItemCountView.setVisibility(View.GONE);
                } else {
                    mTextItemCount.setText(String.format("Collect %s from %s in a single pickup (stores will process each order separately).",
                            getResources().getQuantityString(R.plurals.label_item_count, count, count),
                            getResources().getQuantityString(R.plurals.label_store,
                                    mCartManager.getCartMap().get(mMall).values().size(),
                                    mCartManager.getCartMap().get(mMall).values().size())));
                }
            }
            mToolbarItemCount.setText(getResources().getQuantityString(R.plurals.label_item_count, count, count));
            mItemNumberView.setText(getResources().getQuantityString(R.plurals.label_item_count, count, count));
            // Must be set before onCartUpdated runs, since the tax and total lines are computed
            // from it.
            mTaxRate = mMall.getTaxRate();
            mTextEstimatedTime.setText(mMall.getReadyInTime());

        }
    }

    private void onCartUpdated() {
        // Hidden first, so it stays hidden unless the loop below finds a gift-wrapped product.
        mGiftWrapLayout.setVisibility(View.GONE);
        if (mMall != null && mCartManager.getCartMap().get(mMall) != null) {
            for (Cart cart : mCartManager.getCartMap().get(mMall).values()) {
                // break only leaves the product loop of the current cart. The layout is hidden
                // first and shown again when any product is gift wrapped.
                for (CartProduct product : cart.getProducts()) {
                    if (product.getGiftWrap()) {
                        mGiftWrapLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }

        // These locals are separate from the field named total, which only onClick fills for the
        // summary screen.
        float total = 0;
        float totalTax = 0;
        float totalPrice = 0;

        // With no carts at all, the manager is cleared before totals are computed.
        if (mCartManager.getCarts() == null || mCartManager.getCarts().isEmpty()) {
            mCartManager.clear();
        }
        if (mCartManager.getCartMap().get(mMall) != null) {
            // Running sums over every cart of the mall; the labels are rewritten on each pass, so
            // the final text holds the full sums. Amounts are in cents, so taxes of 250 and 175
            // show as 4.25.
            for (Cart cart : mCartManager.getCartMap().get(mMall).values()) {
                totalTax += (float) cart.getTax(mTaxRate);
                total += (float) cart.getTotal();
                totalPrice += cart.getTotalWithTaxAndDiscount(mTaxRate);
                mTaxView.setText(getString(R.string.text_currency, totalTax / 100));
                mTotalPrice.setText(getString(R.string.text_currency, total / 100));
                mTotalView.setText(getString(R.string.text_currency, totalPrice / 100));
                if (mCartManager.getCartMap().get(mMall) != null) {
                    // Button text is "PLACE", the pluralized order count taken from the size of
                    // the mall's cart map, and the total just written to mTotalView.
                    mPurchaseButtonTop.setText(String.format("PLACE %s : %s", getResources().getQuantityString(R.plurals.label_order, mCartManager.getCartMap().get(mMall).size(),
                                    mCartManager.getCartMap().get(mMall).size()),
                            mTotalView.getText()));
                    mPurchaseButtonBottom.setText(String.format("PLACE %s : %s", getResources().getQuantityString(R.plurals.label_order, mCartManager.getCartMap().get(mMall).size(),
                            mCartManager.getCartMap().get(mMall).size()),
                            mTotalView.getText()));
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts a list position into an adapter index; with one header, the first cart row at
        // position 1 becomes index 0.
        position -= mListView.getHeaderViewsCount();
        final Cart cart = mAdapter.getItem(position);
        final Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_STORE_ID", cart.getStoreId());
        args.putString("com.elvetro.EXTRA_MALL_ID", mMallId);
        args.putBoolean("com.elvetro.EXTRA_IS_MALL", true);
        // Opens the single-store cart for the tapped row, marked as part of a mall, and keeps this
        // screen on the back stack.
        final Fragment frag = Fragment.instantiate(getActivity(), CartFragment.class.getName(), args);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null).commit();
    }


    @Override
    public Loader<List<Store>> onCreateLoader(int i, Bundle bundle) {

        // Requests every store that has a cart, joined by commas; keys "a" and "b" give "a,b".
        return new Store.Loader(getActivity(), TextUtils.join(",", mCartManager.getCarts().keySet()));
    }

    @Override
    public void onLoadFinished(Loader<List<Store>> listLoader, List<Store> stores) {
        // Replaces the whole map with the new result and redraws rows so names and icons appear
        // once stores are known.
        mStores.clear();
        for (Store store : stores)
            mStores.put(store.getStoreId(), store);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Store>> listLoader) {
    }

    @Override
    public void onClick(View v) {



        // Refreshes the cart map and snapshots the item count and price before any cart is checked
        // out, so the summary shows the values from before the carts were emptied.
        mCartManager.updateCartMap();
        mItemCount = mCartManager.getTotalItemCount();
        total = mCartManager.getTotalPrice();
        // Nothing happens without a loaded mall that has carts in the map.
        if(mMall == null || mCartManager.getCartMap() == null || ! mCartManager.getCartMap().containsKey(mMall)) {
            return;
        }

        for(Cart cart: mCartManager.getCartMap().get(mMall).values()) {

        // Keeps the latest pickup estimate among the carts' stores; estimates of 2pm and 3pm leave
        // 3pm.
        final Store store = mStores.get(cart.getStoreId());
        if (store != null && store.getEstimatedPickupTime() != null) {

            DateTime estPickupTime = store.getEstimatedPickupTime();
            Log.d("CartListFragment",store.getStoreId() + " " + estPickupTime);
            if (mReadyAtTime == null) {
                mReadyAtTime = estPickupTime;
            }else if (estPickupTime.isAfter(mReadyAtTime)) {
                mReadyAtTime = estPickupTime;
            }
        }


        final Retailer retailer = Retailer.get(cart.getRetailer());

        // Checked per cart; a signed-out user is sent to sign-in on the first cart and none is
        // checked out.
        if (!Elvetro.getApp().currentUser().isSignedIn()) {
           bounceToSignIn();
            return;
        }

        // A cart with no card stops the whole loop and opens card selection for that cart; carts
        // after it are not processed on this click.
        if(cart.getCard() == null) {
            mAnalytics.segmentEvent("Checkout without payment info");
            final Bundle data = new Bundle();
            data.putString("com.elvetro.EXTRA_RETAILER", cart.getRetailer());
            data.putString("com.elvetro.EXTRA_STORE_ID", cart.getStoreId());
            data.putStringArrayList("com.elvetro.EXTRA_PAYMENT_OPTIONS_LIST", (ArrayList)cart.getPaymentTypes()) ;
            final Fragment frag = Fragment.instantiate(getActivity(), SelectCardFragment.class.getName(), data);
            getFragmentManager().beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null).commit();
            return;
        }

        // A cart below the retailer minimum is skipped with a toast and the loop moves to the next
        // cart; a total of 1800 cents against a minimum of 2500 shows the minimum as 25.0.
        if(cart.getTotal() < retailer.getMinPurchaseAmount()) {
            mAnalytics.segmentEvent("Checkout <25$ at Walgreens", cart.getAnalyticsData());
            final String message = getString(R.string.error_retailer_min_amount, retailer.getName(), (retailer.getMinPurchaseAmount()/100.0f));
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            continue;
        }

        mAnalytics.segmentEvent("Checkout success", cart.getAnalyticsData());
        // Completion is reported later through a Checkout event handled in call().
        cart.checkout(getFragmentManager());

        }
    }

    /**
     * Adds the sign-in screen on top with a slide-up animation rather than replacing this one, so
     * it stays underneath when sign-in is popped.
     */
    public void bounceToSignIn() {
        final Bundle data = new Bundle();
        data.putInt("com.elvetro.EXTRA_TYPE", 1);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, 0, 0, 0)
                .add(R.id.content_frame, Fragment.instantiate(getContext(), SignUpInFragment.class.getName(), data))
                .addToBackStack(null).commit();
    }

    /**
     * Opens the mall's detail screen from the mall's store ID list, name and large image URI,
     * keeping this screen on the back stack.
     */
    public void showStoreDetail() {
        final Bundle data = new Bundle();
        data.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mMall.getCsinList());
        data.putString("com.elvetro.EXTRA_TITLE", mMall.getName());
        data.putParcelable("com.elvetro.EXTRA_URI", mMall.getRetailerImageUri("_lg"));
        final Fragment fragment = Fragment.instantiate(getActivity(), MallFragment.class.getName(), data);
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void call(Event event) {

        // Remove, Refresh, Quantity and Delete all rebuild the screen, and only on success;
        // failures leave it unchanged.
        switch (event.type) {
            case Remove:
                if (event.status == Status.Success) {
                    updateViews();
                }
                break;
            case Refresh:
                if (event.status == Status.Success) {
                    updateViews();
                }
                break;
            case Quantity:
                if (event.status == Status.Success) {
                    updateViews();
                }
                break;
            case Delete:
                if (event.status == Status.Success) {
                    updateViews();
                }
                break;
            case Checkout:

                switch (event.status) {
                    case Success:
                        // Once the last cart of the mall is checked out, show the order summary.
                        if (mCartManager.isEmpty(mMall)) {
                            final Bundle data = new Bundle();
                            data.putBoolean("com.elvetro.EXTRA_IS_MALL", true);
                            // Passes the snapshots taken in onClick, since by now the mall's carts
                            // are empty.
                            data.putString("com.elvetro.EXTRA_STORE_ID", mMall.getStoreId());
                            data.putBoolean("com.elvetro.EXTRA_SHOW_SHARE", true);
                            data.putFloat("com.elvetro.EXTRA_ITEMS", mItemCount);
                            data.putFloat("com.elvetro.EXTRA_TOTAL", total);

                            Fragment thankYouFragment = Fragment.instantiate(getContext(), MultiCartFragment.class.getName(), data);
                            // commitAllowingStateLoss lets the replacement go through even if the
                            // event arrives after the activity has saved its state, where a plain
                            // commit would throw.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, thankYouFragment)
                                    .commitAllowingStateLoss();
                        } else {
                            updateViews();
                        }
                        return;
                    default:
                        return;
                }

        }
    }

    /**
     * Only the info icon is given this listener in onViewCreated; it opens store info on top of
     * this fragment with this fragment as target and request code 1.
     */
    private View.OnClickListener mHeaderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMall == null) {
                return;
            }
            if (v.getId() == R.id.ic_info) {
                Bundle args = new Bundle();
                args.putString("com.elvetro.EXTRA_STORE_ID", mMall.getStoreId());
                args.putBoolean("com.elvetro.EXTRA_IS_MALL", true);
                args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mMall.getCsinList());
                final StoreInfoFragment frag = (StoreInfoFragment) Fragment.instantiate(getActivity(),
                        StoreInfoFragment.class.getName(), args);
                frag.setTargetFragment(CartListFragment.this, 1);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.content_frame, frag, CartListFragment.class.getSimpleName())
                        .addToBackStack(null)
                        .commit();

            }else if (mMallId != null){
               showStoreDetail();
            }

        }
    };

    /**
     * One row per Cart, reusing recycled views through a Holder kept in each view's tag.
     */
    class CartAdapter extends ArrayAdapter<Cart> {

        public CartAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            final Holder holder;
            if (v == null) {
                v = View.inflate(getContext(), R.layout.cart_list_item, null);
                holder = new Holder(v);
            } else {
                holder = (Holder) v.getTag();
            }
            bindView(holder, position);
            return v;
        }

        private void bindView(Holder holder, int position) {

            final Cart cart = getItem(position);

            // Name and icon are set only once the loader has supplied the store; until then a row
            // shows just its item count and price.
            if (mStores.containsKey(cart.getStoreId())) {
                holder.name.setText(mStores.get(cart.getStoreId()).getName());

                final Uri imageUriSmall = mStores.get(cart.getStoreId()).getRetailerImageUri("_sm");
                Picasso.with(getContext()).load(imageUriSmall).placeholder(R.drawable.ic_store_black).into(holder.storeIcon);
            }
            final int itemCount = cart.getItemCount();
            holder.count.setText(getResources().getQuantityString(R.plurals.label_item_count, itemCount, itemCount));
            // Cart totals are in cents, so 1999 is shown as 19.99.
            holder.price.setText(getString(R.string.text_currency, (cart.getTotal() / 100f)));
        }

        class Holder {
            TextView name;
            TextView count;
            TextView price;
            ImageView storeIcon;

            Holder(View v) {
                // The tag is set on construction so getView can recover this holder from a
                // recycled view.
                v.setTag(this);
                name = (TextView) v.findViewById(R.id.text_name_view);
                count = (TextView) v.findViewById(R.id.item_count_view);
                price = (TextView) v.findViewById(R.id.price_view);
                storeIcon = (ImageView) v.findViewById(R.id.image_store_icon);
            }
        }
    }
}
