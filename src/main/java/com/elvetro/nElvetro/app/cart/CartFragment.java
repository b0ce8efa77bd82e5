/*
 * Shows one store's cart as a list of line items between a header (store, pickup locations,
 * payment and loyalty cards, handoff) and a footer (tax, discount, delivery fee, total, purchase
 * buttons), and starts checkout from it. onCreate reads the store id and mall flag from the
 * arguments, takes the cart from mCartManager and subscribes to the cart, user, promo and delivery
 * channels of the app event bus. onResume fetches the store from mStoreCache, and its arrival
 * calls updateAllViews. Most redraws go through onCartUpdated, which rebuilds the rows and totals,
 * and updateStoreViews, which needs both mStore and mCart. mCart is re-read from the cart manager
 * as cart events report changes, and the nested ProductAdapter writes gift-wrap toggles back to
 * the manager's cart.
 */
package com.elvetro.nElvetro.app.cart;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.account.SignUpInFragment;
import com.elvetro.nElvetro.app.card.AddLoyaltyCardFragment;
import com.elvetro.nElvetro.app.card.LoyaltyCardListFragment;
import com.elvetro.nElvetro.app.promo.ClaimPromoFragment;
import com.elvetro.nElvetro.app.shop.ProductDetailActivity;
import com.elvetro.nElvetro.app.shop.StoreDetailFragment;
import com.elvetro.nElvetro.app.shop.StoreInfoFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Card;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.CartProduct;
import com.elvetro.nElvetro.model.LoyaltyCard;
import com.elvetro.nElvetro.model.LoyaltyProgram;
import com.elvetro.nElvetro.model.PickupLocation;
import com.elvetro.nElvetro.model.QuoteResponse;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Store;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rx.functions.Action1;

public class CartFragment extends CsFragment {
    private static final String TAG = "CartFragment";
    private ListView mListView;
    private ProductAdapter mProductAdapter;
    private Cart mCart;
    private TextView mTaxView;
    private Store mStore;
    /**
     * Key shared by the cart lookup, the store fetch, the delivery quote and the cart event
     * channel, so all of them refer to the same store.
     */
    private String mStoreId;
    private Store mMall;
    private String mMallId;
    /**
     * Position text of this cart among all carts, shown in the multi-cart title; it stays null
     * when the argument is absent.
     */
    private String mPosition;
    private TextView mAddressView;
    private ImageView mStoreIcon;
    private TextView mTextTotalView;
    private TextView mTextEstimatedPrice;
    private ImageView mStoreInfo;
    private ImageView mBackButton;
    private LinearLayout mDiscountView;
    private Button mPurchaseButtonTop;
    private Button mPurchaseButtonBottom;
    private Button mButtonViewThisCart;
    private String mStoreName;
    private TextView mCardNameView;
    private LinearLayout loyaltyPromoView;
    private ImageView loyaltyPromoIcon;
    private TextView loyaltyPromoText;
    private TextView loyaltyShortMessage;
    private TextView loyaltyValidCartMessage;
    private TextView mStoreItemCount;
    private CardView mStoreItemCountView;

    /**
     * Starts as Cart.ESTIMATED_TAX_RATE in onCreate and is replaced by the store's own rate in
     * updateStoreViews.
     */
    private float mTaxRate;

    private TextView mItemCountView;

    private LinearLayout mContainerViewThisCart;

    private LinearLayout mStoreNameContainer;

    private TextView mDeliveryInfo;

    private TextView mPromoView;

    private TextView mTotalPrice;
    private TextView mTotalView;

    private LinearLayout mGiftWrapLayout;

    private Button mPromoButton;

    private Button mButtonContinueShopping;
    private TextView mLinkLoyaltyButton;
    private LinearLayout mDeliveryView;
    private TextView mLast4View;
    private TextView mLast4LoyaltyView;
    private TextView mLoyaltyNameView;
    private TextView mAgeLimit;

    private LinearLayout mAgeLimitView;
    private LinearLayout mPickupLocationsView;

    private CardView mHandoffButton;

    private CardView mCardChangeButton;
    private TextView mCartTitle;
    private TextView mDeliveryText;
    private TextView mDeliveryAddress;
    private TextView mDeliveryPrice;
    private ViewSwitcher mEmptyView;
    private String mRetailer;
    /**
     * Colour of the mall's retailer, filled in asynchronously by onMallColorLoaded and passed to
     * the store detail and product detail screens opened from a mall cart.
     */
    private int mMallColor;

    /**
     * Set once the cart's message has been shown, so one fragment instance shows it at most once.
     */
    private boolean isPromoShown;
    /**
     * Set the first time an empty cart makes this fragment leave, so further events for the same
     * empty cart do not trigger a second back step.
     */
    private boolean poppedBack;
    /**
     * Set by a successful Delivery cart event, then read and cleared when checkout succeeds; it
     * decides whether the success screen is told the order is a delivery.
     */
    private boolean isDelivery;
    /**
     * Ready time of the delivery quote, saved when purchase starts with delivery and passed on to
     * the checkout-success screen.
     */
    private String readyTime;

    private CardView mLoyaltyView;

    /**
     * Copy of the cart's payment types, handed to the card selector; it stays null when there is
     * no cart or the cart has none.
     */
    private ArrayList<String> mSupportedPaymentTypes;

    /**
     * Read from the arguments; switches titles, buttons, back behaviour, gift wrap and item counts
     * to the mall layout.
     */
    private boolean mIsMall;

    private FrameLayout mViewPurchaseButtonBottom;

    /**
     * Shared by the long and short loyalty messages: a tap on the middle part of either opens the
     * loyalty card list through gotToAddLoyaltyCard(). The underline a ClickableSpan draws by
     * default is turned off, so only the colour span marks the link.
     */
    private ClickableSpan clickableSpan = new ClickableSpan() {
        @Override public void onClick(View view) {
            gotToAddLoyaltyCard();
        }

        @Override public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    };

    /**
     * Tapping the info icon opens the store info screen; before the store has loaded mStore is
     * null and the tap does nothing.
     */
    private View.OnClickListener mHeaderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mStore != null) {
                showStoreInfo(mStore);
            }
        }
    };

    /**
     * Claiming a promo needs a signed-in user, and guests are sent to sign-in instead. The dialog
     * gets mStoreId and is shown with the platform fragment manager, unlike the support manager
     * used elsewhere in this class.
     */
    private View.OnClickListener mPromoListener = view -> {
        if (Elvetro.getApp().currentUser().isSignedIn()) {
            ClaimPromoFragment claimPromoFragment = new ClaimPromoFragment();
            claimPromoFragment.setStoreId(mStoreId);
            claimPromoFragment.show(getActivity().getFragmentManager(), null);
        } else {
            bounceToSignIn();
        }
    };

    /**
     * In mall mode this button leaves the cart the same way a system back press does.
     */
    private View.OnClickListener mViewThisCartListener = view -> {
        getActivity().onBackPressed();
    };

    /**
     * Screen name this fragment reports through CsFragment.
     */
    @Override
    protected String getScreenName() {
        return "Cart";
    }

    /**
     * The handoff screen opens only for a signed-in user on a non-mall store that is loaded. The
     * store must also have elvetro handoff for the retailer, or offer a delivery service. mStore
     * is checked in both branches before getDeliveryServices() and getReadyInTime() are read.
     */
    private View.OnClickListener mHandoffListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Elvetro.getApp().currentUser().isSignedIn()) {
                bounceToSignIn();
            } else {
                // The retailer is looked up from the cart, so mCart must be set when the handoff
                // button is tapped.
                Retailer retailer = Retailer.get(mCart.getRetailer());
                if ((retailer.handoff && !mIsMall && mStore != null && mStore.hasElvetro())
                        || (mStore != null && !mIsMall && mStore.isDeliveryServiceAvailable())) {

                    Bundle args = new Bundle();
                    args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                    // The services go into a new ArrayList because Bundle.putStringArrayList takes
                    // an ArrayList; GettingMyOrderFragment replaces the cart and is put on the
                    // back stack under the name handoff, so back returns here.
                    args.putStringArrayList("com.elvetro.EXTRA_SERVICES", new ArrayList<>(mStore.getDeliveryServices()));
                    args.putString("com.elvetro.EXTRA_MESSAGE", mStore.getReadyInTime());
                    Fragment fragment = Fragment.instantiate(getActivity(), GettingMyOrderFragment.class.getName(), args);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .addToBackStack("handoff")
                            .commit();

                }
            }
        }
    };

    /**
     * After a successful sign-in the pickups loader's in-flight flag is cleared and the current
     * cart is refreshed by its id; other user events and failed sign-ins are ignored.
     */
    private Action1<Event> mUserObserver = event -> {
        switch (event.type) {
            case SignIn:
                if (event.status == Status.Success) {
                    CartsPickupsLoader.INSTANCE.resetInFlightFlag();
                    if (mCart != null) {
                        mCartManager.refreshCart(mCart.getId());
                    }
                }
                break;
        }
    };

    /**
     * A successful promo claim switches the host StoreListActivity to selection 2; the null check
     * covers events that arrive after the fragment has left its activity.
     */
    private Action1<Event> mPromoObserver = event -> {
        switch (event.type) {
            case Promo:
                if (event.status == Status.Success) {
                    StoreListActivity activity = (StoreListActivity) getActivity();
                    if (activity != null) {
                        activity.setSelection(2);
                    }
                }
                break;
        }
    };

    /**
     * Only successful Update events on the delivery channel are acted on; updateDelivery() then
     * re-reads the quote and rewrites the fee and totals.
     */
    private Action1<Event> mDeliveryObserver = event -> {
        if (event.status == Status.Success) {
            switch (event.type) {
                case Update:
                    updateDelivery();
            }
        }
    };

    /**
     * The checks run in a fixed order and the first that applies wins: on an emulator nothing
     * happens, guests go to sign-in, a missing payment card opens the card selector, and a total
     * under the retailer minimum shows a toast. The minimum is compared in the same units as
     * getTotal() and divided by 100 only for the message, so a minimum of 2500 is shown as 25.0
     * through error_retailer_min_amount.
     */
    private View.OnClickListener mPurchaseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isRunningOnEmulator()) {
                Card card = mCart.getCard();
                Retailer retailer = Retailer.get(mCart.getRetailer());
                if (!Elvetro.getApp().currentUser().isSignedIn()) {
                    bounceToSignIn();
                } else if (card == null) {
                    mAnalytics.segmentEvent("Checkout without payment info");
                    showCardSelector();
                } else if (mCart.getTotal() < retailer.getMinPurchaseAmount()) {
                    mAnalytics.segmentEvent("Checkout <25$ at Walgreens", mCart.getAnalyticsData());
                    String message = getString(R.string.error_retailer_min_amount, retailer.getName(),
                            retailer.getMinPurchaseAmount() / 100f);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    mAnalytics.segmentEvent("Checkout success", mCart.getAnalyticsData());
                    // With an enabled delivery quote the order goes to commitReceiver with that
                    // quote, and readyTime is kept for the checkout-success bundle. Otherwise a
                    // disabled quote still stored for this store is deleted before a plain
                    // checkout.
                    if (mDeliveryManager.hasDelivery(mStoreId) && !mDeliveryManager.getDeliveryQuote(mStoreId).isDisabled) {
                        QuoteResponse qr = mDeliveryManager.getDeliveryQuote(mStoreId);
                        Log.d(TAG, "delivery available");
                        readyTime = mDeliveryManager.getDeliveryQuote(mStoreId).getReadyInTime();
                        mCart.commitReceiver(qr);
                    } else {
                        if (mDeliveryManager.hasDelivery(mStoreId)) {
                            mDeliveryManager.deleteDeliveryQuote(mStoreId);
                        }
                        mCart.checkout(getFragmentManager());
                    }
                }
            }
        }
    };

    /**
     * Changing the payment card needs a signed-in user; guests are sent to sign-in first.
     */
    private View.OnClickListener mCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Elvetro.getApp().currentUser().isSignedIn()) {
                bounceToSignIn();
            } else {
                showCardSelector();
            }
        }
    };

    /**
     * Used by the Add Card link that updateLoyaltyCardViews() shows when the cart has no loyalty
     * card.
     */
    private View.OnClickListener mLoyaltyCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoyaltyCardSelector();
        }
    };

    /**
     * Continue shopping, on the empty-cart view, switches the host activity to selection 0.
     */
    private View.OnClickListener mButtonContinueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((StoreListActivity) getActivity()).setSelection(0);
        }
    };

    /**
     * Loads the store for mStoreId through Store.Loader; an empty result leaves mStore untouched,
     * otherwise the first store becomes mStore and the cart views are redrawn.
     */
    private LoaderManager.LoaderCallbacks<List<Store>> mStoreCallbacks = new LoaderManager.LoaderCallbacks<List<Store>>() {
        @Override
        public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
            return new Store.Loader(getActivity(), mStoreId);
        }

        @Override
        public void onLoadFinished(Loader<List<Store>> loader, List<Store> data) {
            if (data.size() == 0) {
                return;
            }
            mStore = data.get(0);

            onCartUpdated();
        }

        @Override
        public void onLoaderReset(Loader<List<Store>> loader) {

        }
    };

    /**
     * The arguments must be present, since the store id is read from them without a check, while
     * mall id and position are set only when their keys exist. A cart whose quantities or prices
     * no longer match is sent straight to CartChangesFragment; commitAllowingStateLoss lets that
     * transaction run even after the activity has saved its state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        mProductAdapter = new ProductAdapter(getActivity());
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        if (getArguments().containsKey("com.elvetro.EXTRA_MALL_ID")) {
            mMallId = getArguments().getString("com.elvetro.EXTRA_MALL_ID");
        }
        if (getArguments().containsKey("com.elvetro.EXTRA_POSITION")) {
            mPosition = getArguments().getString("com.elvetro.EXTRA_POSITION");
        }
        mIsMall = getArguments().getBoolean("com.elvetro.EXTRA_IS_MALL");
        mCart = mCartManager.getCart(mStoreId);
        isPromoShown = false;

        if ((mCart != null) && (mCart.hasQuantityMismatch() || mCart.hasPriceMismatch())) {
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
            Fragment fragment = Fragment.instantiate(getActivity(), CartChangesFragment.class.getName(), args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        }

        // A mall cart also needs the mall store; onMallLoaded keeps it and then loads the mall
        // retailer's colour.
        if (mIsMall) {
            mStoreCache.get(mMallId).subscribe(CartMallLoadedAction.create(this), CartMallFetchErrorAction.create());
        }

        mTaxRate = Cart.ESTIMATED_TAX_RATE;
        Bundle args = getArguments();
        // The retailer string from the arguments is kept in mRetailer; checkout and handoff look
        // the retailer up from the cart instead.
        if (args != null) {
            mRetailer = args.getString("com.elvetro.EXTRA_RETAILER");
        }
        if (mCart == null) {
            mAnalytics.segmentEvent("View Empty Cart");
        } else {
            mAnalytics.segmentEvent("View Cart", mCart.getAnalyticsData());
        }

        Log.d(TAG, "mStoreId: " + mStoreId);
        // Each subscription is registered through addSubscription. Cart events are filtered by the
        // channel cart/ plus the store id, so a fragment for store id s42 listens on cart/s42 and
        // hears only its own cart.
        addSubscription(Elvetro.getApp().getEventBus().filter("cart/" + mStoreId)
                .subscribe(mCartObserver, CartEventErrorAction.create()));
        addSubscription(Elvetro.getApp().getEventBus().filter("user")
                .subscribe(mUserObserver, CartUserEventErrorAction.create()));
        addSubscription(Elvetro.getApp().getEventBus().filter("promo")
                .subscribe(mPromoObserver, CartPromoEventErrorAction.create()));
        addSubscription(Elvetro.getApp().getEventBus().filter("delivery")
                .subscribe(mDeliveryObserver, CartDeliveryEventErrorAction.create()));


        // Resetting the pickups loader flag and copying the payment types happen only when a cart
        // exists; without a cart or its types mSupportedPaymentTypes stays null and is passed that
        // way to the card selector.
        if (mCart != null) {
            CartsPickupsLoader.INSTANCE.resetInFlightFlag();
            List<String> paymentTypes = mCart.getPaymentTypes();
            if (paymentTypes != null) {
                mSupportedPaymentTypes = new ArrayList<>();
                mSupportedPaymentTypes.addAll(paymentTypes);
            }
        }
    }

    /**
     * Keeps the mall retailer's colour for the store detail and product detail screens opened from
     * a mall cart.
     */
    static void onMallColorLoaded(CartFragment fragment, Retailer retailer) {
        fragment.mMallColor = retailer.getColor();
    }

    /**
     * Keeps the loaded mall and redraws the existing rows; the retailer colour is fetched next
     * because the mall only gives its retailer id.
     */
    static void onMallLoaded(CartFragment fragment, Store mall) {
        fragment.mMall = mall;
        fragment.mProductAdapter.notifyDataSetChanged();
        fragment.mRetailerCache.get(mall.getRetailer()).subscribe(CartMallColorLoadedAction.create(fragment));
    }

    /**
     * This and the handlers below only log the throwable's text; the cart screen keeps what it
     * already shows.
     */
    static void logMallFetchError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
    }

    static void logCartEventError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to cart/: " + throwable.toString());
    }

    static void logUserEventError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to user: " + throwable.toString());
    }

    static void logPromoEventError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to promo: " + throwable.toString());
    }

    static void logDeliveryEventError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to delivery: " + throwable.toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop the store loader
        getLoaderManager().destroyLoader(0);
    }

    /**
     * The cart screen is one ListView whose header layout holds the store, pickup, card and
     * loyalty views and whose footer holds the totals and purchase button, so most fields are
     * found in hv or fv rather than v. The layouts are inflated with no parent, so the layout
     * parameters of their root elements are not applied.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cart_single, null);
        View hv = inflater.inflate(R.layout.view_cart_header, null);
        View fv = inflater.inflate(R.layout.view_cart_footer, null);

        Toolbar t = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(t);

        mViewPurchaseButtonBottom = (FrameLayout) fv.findViewById(R.id.layout_purchaseButton_bottom);
        // The toolbar's count is separate from the header's count view, which has the same id
        // text_item_count but is found in hv.
        mItemCountView = (TextView) t.findViewById(R.id.text_item_count);
        mBackButton = (ImageView)v.findViewById(R.id.button_back);
        mEmptyView = (ViewSwitcher) v.findViewById(R.id.empty);
        mDeliveryText = (TextView) hv.findViewById(R.id.delivery_text);
        mDeliveryAddress = (TextView) hv.findViewById(R.id.delivery_adress);
        mCartTitle = (TextView) t.findViewById(R.id.cart_title);
        mAddressView = (TextView) hv.findViewById(R.id.text_address);
        mStoreItemCountView = (CardView)hv.findViewById(R.id.view_item_count);
        mStoreItemCount = (TextView) hv.findViewById(R.id.text_item_count);
        mDeliveryInfo = (TextView) hv.findViewById(R.id.text_label_delivery_info);
        mTextEstimatedPrice = (TextView) hv.findViewById(R.id.text_estimated_pickup_time);
        mStoreIcon = (ImageView) hv.findViewById(R.id.ic_store);
        mStoreNameContainer = (LinearLayout) hv.findViewById(R.id.store_name_container);
        mStoreInfo = (ImageView) hv.findViewById(R.id.ic_info);
        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setEmptyView(mEmptyView);

        // The ViewSwitcher's second child is replaced by the empty-cart layout, which holds the
        // continue-shopping button; onCartUpdated shows it with setDisplayedChild(1), and the list
        // uses the switcher as its empty view.
        View emptyView = mEmptyView.getNextView();
        mEmptyView.removeView(emptyView);

        emptyView = inflater.inflate(R.layout.view_empty_cart, null);
        mButtonContinueShopping = (Button) emptyView.findViewById(R.id.button_continue_shopping);
        mEmptyView.addView(emptyView);

        // Header and footer are added before setAdapter and as non-selectable, so taps on them
        // never reach onItemClick, and every product's list position is shifted by one.
        mListView.addHeaderView(hv, null, false);
        mListView.addFooterView(fv, null, false);

        mListView.setAdapter(mProductAdapter);
        mListView.setOnItemClickListener(mProductAdapter);
        mListView.setDivider(null);
        mTaxView = (TextView) fv.findViewById(R.id.text_estimated_tax);
        mGiftWrapLayout = (LinearLayout)fv.findViewById(R.id.layout_gift_wrap);
        mDeliveryView  = (LinearLayout)fv.findViewById(R.id.delivery_view);
        mDeliveryPrice = (TextView) fv.findViewById(R.id.price_delivery);

        mTotalView = (TextView) fv.findViewById(R.id.text_estimated_total);
        mPromoView = (TextView) fv.findViewById(R.id.text_promo_discount);
        mDiscountView = (LinearLayout) fv.findViewById(R.id.promo_discount_layout);

        mTotalPrice = (TextView) fv.findViewById(R.id.text_total_price);
        mPromoButton = (Button) fv.findViewById(R.id.button_promo);
        mButtonViewThisCart = (Button) fv.findViewById(R.id.button_view_this_cart);
        mTextTotalView = (TextView) fv.findViewById(R.id.label_total);
        mContainerViewThisCart = (LinearLayout) fv.findViewById(R.id.container_view_this_cart);
        mHandoffButton = (CardView) hv.findViewById(R.id.button_handoff);

        mAgeLimit = (TextView) hv.findViewById(R.id.age_limit);
        mAgeLimitView = (LinearLayout) hv.findViewById(R.id.container_age_limit);
        mPickupLocationsView = (LinearLayout) hv.findViewById(R.id.container_pickup_locations);
        mCardChangeButton = (CardView) hv.findViewById(R.id.button_change_card);
        mLoyaltyView = (CardView) hv.findViewById(R.id.view_loyalty);
        // Header and footer each contain a button with id button_purchase; looking them up in hv
        // and fv separately gives two distinct buttons that share mPurchaseListener.
        mPurchaseButtonTop = (Button) hv.findViewById(R.id.button_purchase);
        mPurchaseButtonBottom = (Button) fv.findViewById(R.id.button_purchase);
        mLast4View = (TextView) hv.findViewById(R.id.text_last_4_view);
        mLast4LoyaltyView = (TextView) hv.findViewById(R.id.text_loyalty_last_4_view);
        mLoyaltyNameView = (TextView) hv.findViewById(R.id.text_loyalty_name);
        mLinkLoyaltyButton = (TextView) hv.findViewById(R.id.button_link_store);
        mCardNameView = (TextView) hv.findViewById(R.id.text_card_name);
        loyaltyPromoView = (LinearLayout)hv.findViewById(R.id.loyalty_card_promo_view);
        loyaltyPromoIcon = (ImageView)hv.findViewById(R.id.loyalty_card_promo_icon);
        loyaltyPromoText = (TextView) hv.findViewById(R.id.loyalty_card_promo_text);
        loyaltyShortMessage = (TextView) fv.findViewById(R.id.loyalty_short_message);
        loyaltyValidCartMessage = (TextView) fv.findViewById(R.id.loyalty_valid_cart_message);

        return v;
    }

    /**
     * Listeners are attached once every view has been found; the back button, store icon, store
     * name, loyalty link and pickup radios get theirs later, when store and cart are known.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPromoButton.setOnClickListener(mPromoListener);
        mHandoffButton.setOnClickListener(mHandoffListener);
        mStoreInfo.setOnClickListener(mHeaderListener);
        mCardChangeButton.setOnClickListener(mCardClickListener);
        mButtonContinueShopping.setOnClickListener(mButtonContinueClickListener);
        mPurchaseButtonTop.setOnClickListener(mPurchaseListener);
        mPurchaseButtonBottom.setOnClickListener(mPurchaseListener);
        mButtonViewThisCart.setOnClickListener(mViewThisCartListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * The store is fetched again on each resume and its arrival calls updateAllViews(), so the
     * screen is redrawn whenever it returns to the foreground. Bottom bar icon 2 is selected on
     * the host activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        hideKeyboard();

        fetchStore();

        // Gives the root view focus after hideKeyboard(); getView() is null when no view was
        // created.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
        }

        StoreListActivity storeListActivity = ((StoreListActivity) getActivity());

        if (storeListActivity != null) {
            storeListActivity.selectBottomBarIcon(2);
        }
    }

    /**
     * Success goes to onStoreLoaded and failure only logs, leaving mStore as it was.
     */
    private void fetchStore() {
        mStoreCache.get(mStoreId).subscribe(CartStoreLoadedAction.create(this), CartStoreFetchErrorAction.create());
    }

    /**
     * mStore is set before updateAllViews() so the store views can be drawn inside that call.
     */
    static void onStoreLoaded(CartFragment fragment, Store store) {
        fragment.mStore = store;
        fragment.updateAllViews();
    }

    static void logStoreFetchError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
    }

    /**
     * Sets title and back button for three cases: a mall order hides handoff and purchase buttons
     * and shows the view-this-cart container; a single cart hides the back button; with several
     * carts the title shows the position, so mPosition 2 with three carts gives Cart 2 of 3. It
     * then redraws the cart, the store views when store and cart both exist, and reopens
     * CartChangesFragment if mismatches remain.
     */
    private void updateAllViews() {
        Log.d(TAG, "updateAllViews");

        mBackButton.setVisibility(View.VISIBLE);

        if (mIsMall) {
            mContainerViewThisCart.setVisibility(View.VISIBLE);
            mTextTotalView.setText(getString(R.string.label_estimated_total));
            mHandoffButton.setVisibility(View.GONE);
            mPurchaseButtonTop.setVisibility(View.GONE);
            mViewPurchaseButtonBottom.setVisibility(View.GONE);
            mStoreItemCountView.setVisibility(View.VISIBLE);
            // mStoreName is set only by updateStoreViews(), which rewrites this title once the
            // store has loaded.
            mCartTitle.setText(String.format("%s Order", mStoreName));

            mBackButton.setOnClickListener(CartMallBackClickListener.create(this));
        } else {
            // getCartMap().size() is the number of carts the cart manager holds.
            if (mCartManager.getCartMap().size() == 1) {
                mBackButton.setVisibility(View.GONE);
                mCartTitle.setText(getResources().getString(R.string.cart));

            } else {
                mCartTitle.setText(String.format("Cart %s of %s", mPosition, mCartManager.getCartMap().size()));
                mBackButton.setOnClickListener(CartMultiCartBackClickListener.create(this));
            }
        }

        onCartUpdated();

        if ((mStore != null) && (mCart != null)) {
            updateStoreViews();
        }

        if ((mCart != null) && (mCart.hasQuantityMismatch() || mCart.hasPriceMismatch())) {
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
            Fragment fragment = Fragment.instantiate(getActivity(), CartChangesFragment.class.getName(), args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Back in a mall cart leaves through the activity; with several carts it switches the host
     * activity to selection 2 instead.
     */
    static void onMallBackClicked(CartFragment fragment, View view) {
        fragment.getActivity().onBackPressed();
    }

    static void onMultiCartBackClicked(CartFragment fragment, View view) {
        ((StoreListActivity) fragment.getActivity()).setSelection(2);
    }

    /**
     * Needs mStore to be set; it is called from updateAllViews() when store and cart both exist
     * and from the SelectLoyaltyCard case when the cart exists. It fills the header, picks a
     * default pickup location, builds the pickup choice rows, then redraws item count, payment
     * card and loyalty card views.
     */
    private void updateStoreViews() {
        mStoreName = mStore.getName();
        mTaxRate = mStore.getTaxRate();
        if (mIsMall) mCartTitle.setText(String.format("%s Order", mStoreName));

        mAddressView.setText(String.format("%s", mStore.getAddressObj().getLine1()));

        // Pickup text is the default and is replaced when the store offers delivery services.
        mDeliveryInfo.setText(R.string.text_pickup);

        if (mStore.isDeliveryServiceAvailable()) {
            mDeliveryInfo.setText(R.string.pickup_or_delivery);
        }

        if (mCart != null) {
            // The age row is shown only while the cart has an age-restricted item.
            if(mCart.getMinAge() > 0) {
                mAgeLimit.setText(getString(R.string.age_limit, mCart.getMinAge()));
                mAgeLimitView.setVisibility(View.VISIBLE);
            } else {
                mAgeLimitView.setVisibility(View.GONE);
            }
        }

        // The retailer image of size _md is loaded with a store placeholder; both icon and name
        // open the store detail screen.
        Picasso.with(getActivity()).load(mStore.getRetailerImageUri("_md")).placeholder(R.drawable.ic_store_black).into(mStoreIcon);
        mStoreIcon.setOnClickListener(CartStoreIconClickListener.create(this));
        mStoreNameContainer.setOnClickListener(CartStoreNameClickListener.create(this));
        Log.d("IMAGEURI", mStore.getRetailerImageUri("_header").toString());

        List<RadioButton> radioButtons = new ArrayList<>();

        // A cart with no pickup location, or with the value unknown, takes the store's first
        // location, so the equals() call on the cart's location below has a value whenever the
        // store lists at least one location.
        if(mStore.getPickupLocations() != null && mCart != null) {
            if(mStore.getPickupLocations().size() > 0 && ("unknown".equals(mCart.getPickupLocation()) || mCart.getPickupLocation() == null)) {
                mCart.setPickupLocation(mStore.getPickupLocations().get(0).location);
            }

            // Choice rows appear only with two or more locations, since with one the default above
            // is the only choice. Rows are rebuilt from scratch on each call, and the radio
            // matching the cart's location starts checked.
            if(mStore.getPickupLocations().size() > 1) {
                mPickupLocationsView.removeAllViews();
                for(PickupLocation pickupLocation : mStore.getPickupLocations()) {
                    Log.d(TAG, "pickupLocation.location = " + pickupLocation.location);
                    View view = View.inflate(getActivity(), R.layout.pickup_location_cart_item, null);
                    mPickupLocationsView.addView(view);
                    TextView mTitle = (TextView) view.findViewById(R.id.title);
                    TextView mDescription = (TextView) view.findViewById(R.id.description);

                    mTitle.setText(pickupLocation.displayLocation);
                    mDescription.setText(pickupLocation.description);

                    RadioButton rb = (RadioButton) view.findViewById(R.id.radio);
                    radioButtons.add(rb);

                    if (mCart != null && mCart.getPickupLocation().equals(pickupLocation.location)) {
                        rb.setChecked(true);
                    }

                    // Each row is inflated on its own, so the radios are in no RadioGroup; every
                    // listener shares the radioButtons list, which holds all rows by the time a
                    // user can tap one, and unchecks the other radios itself.
                    rb.setOnCheckedChangeListener(CartPickupLocationCheckedListener.create(this, pickupLocation, radioButtons));
                }
            }
        }

        updateItemCount();
        onCardUpdated();
        updateLoyaltyCardViews();
    }

    /**
     * Both the icon and the name open store detail; mStore is set, because these listeners are
     * attached in updateStoreViews().
     */
    static void onStoreIconClicked(CartFragment fragment, View view) {
        fragment.showStoreDetail(fragment.mStore);
    }

    static void onStoreNameClicked(CartFragment fragment, View view) {
        fragment.showStoreDetail(fragment.mStore);
    }

    /**
     * Predicate and action used by onPickupLocationChecked to uncheck every radio except the one
     * just checked; the comparison is by object identity.
     */
    static boolean isOtherRadioButton(CompoundButton buttonView, RadioButton radioButton) {
        return radioButton != buttonView;
    }

    static void uncheckRadioButton(RadioButton radioButton) {
        radioButton.setChecked(false);
    }

    /**
     * Only a check, not an uncheck, writes the chosen location to the cart; unchecking the other
     * radios fires their listeners with isChecked false, so those calls change nothing and start
     * no loop. With rows A, B and C and A checked, tapping C sets the cart to C's location and
     * unchecks A and B.
     */
    static void onPickupLocationChecked(CartFragment fragment, PickupLocation pickupLocation, List<RadioButton> radioButtons,
                                        CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            fragment.mCart.setPickupLocation(pickupLocation.location);
            Stream.of(radioButtons).filter(CartOtherRadioButtonPredicate.create(buttonView)).forEach(CartUncheckRadioButtonConsumer.create());
        }
    }

    /**
     * Replaces the cart with StoreDetailFragment on the back stack; a mall cart also passes the
     * mall flag and mMallColor.
     */
    private void showStoreDetail(Store store) {
        Bundle args = new Bundle();
        if (mIsMall) {
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
            args.putInt("com.elvetro.EXTRA_COLOR", mMallColor);
        }
        args.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", store.getCsinList());
        StoreDetailFragment mStoreDetailFragment = (StoreDetailFragment) Fragment.instantiate(getActivity(), StoreDetailFragment.class.getName(), args);

        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, mStoreDetailFragment, "store_detail")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Guests never see the loyalty card row. For a signed-in user with a cart, the retailer's
     * loyalty program decides the content: no program hides the row, a program with no card saved
     * for that retailer shows the promo texts, and a non-empty list of saved loyalty cards adds
     * the program's valid-cart message when it has one. The link button or the last four digits
     * then follow the card attached to this cart.
     */
    private void updateLoyaltyCardViews() {
        if (!Elvetro.getApp().currentUser().isSignedIn()) {
            mLoyaltyView.setVisibility(View.GONE);
        } else {
            mLoyaltyView.setVisibility(View.VISIBLE);
            if (mCart != null) {
                LoyaltyCard loyaltyCard = mCart.getLoyaltyCard();
                Retailer retailer = Retailer.get(mCart.getRetailer());
                LoyaltyProgram loyaltyProgram = mCardList.getLoyaltyProgramFromRetailer(retailer.id);

                if (loyaltyProgram != null && mCardList.getLoyaltyCard(retailer.id) == null) {
                    Picasso.with(getContext()).load(loyaltyProgram.getImageThumb()).into(loyaltyPromoIcon);
                    mLoyaltyNameView.setText(loyaltyProgram.getName());
                    // The missing-card message is split in three and all three indexes are read,
                    // so the split must return at least three strings. The middle part gets the
                    // highlight colour and clickableSpan, and the outer parts the label colour.
                    String[] msgStr = loyaltyProgram.splitLoyaltyMissingMessage(loyaltyProgram.getLoyaltyMissingMessage());
                    SpannableStringBuilder spannableStringBuilderMsg = new SpannableStringBuilder();

                    SpannableString strMsg1 = new SpannableString(msgStr[0]);
                    strMsg1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cs_label_text_color)), 0, strMsg1.length(), 0);
                    spannableStringBuilderMsg.append(strMsg1);
                    SpannableString strMsg2 = new SpannableString(msgStr[1]);
                    strMsg2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cs_turquoise_blue)), 0, strMsg2.length(), 0);
                    strMsg2.setSpan(clickableSpan, 0, strMsg2.length(), 0);
                    spannableStringBuilderMsg.append(strMsg2);
                    SpannableString strMsg3 = new SpannableString(msgStr[2]);
                    strMsg3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cs_label_text_color)), 0, strMsg3.length(), 0);
                    spannableStringBuilderMsg.append(strMsg3);

                    // The footer's short message is built the same way, with a red middle link and
                    // outer parts left uncoloured.
                    String[] msgShortStr = loyaltyProgram.splitLoyaltyMissingMessage(loyaltyProgram.getLoyaltyMissingShortMessage());
                    SpannableStringBuilder spannableStringBuilderShortMsg = new SpannableStringBuilder();
                    SpannableString strShortMsg1 = new SpannableString(msgShortStr[0]);
                    spannableStringBuilderShortMsg.append(strShortMsg1);
                    SpannableString strShortMsg2 = new SpannableString(msgShortStr[1]);
                    strShortMsg2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cs_red_secondary)), 0, strShortMsg2.length(), 0);
                    strShortMsg2.setSpan(clickableSpan, 0, strShortMsg2.length(), 0);
                    spannableStringBuilderShortMsg.append(strShortMsg2);
                    SpannableString strShortMsg3 = new SpannableString(msgShortStr[2]);
                    spannableStringBuilderShortMsg.append(strShortMsg3);

                    // LinkMovementMethod is what passes taps on a ClickableSpan in a TextView to
                    // its onClick.
                    loyaltyPromoText.setMovementMethod(LinkMovementMethod.getInstance());
                    loyaltyPromoText.setText(spannableStringBuilderMsg, TextView.BufferType.SPANNABLE);
                    loyaltyPromoView.setVisibility(View.VISIBLE);
                    loyaltyShortMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    loyaltyShortMessage.setText(spannableStringBuilderShortMsg, TextView.BufferType.SPANNABLE);
                    loyaltyShortMessage.setVisibility(View.VISIBLE);
                }

                if (loyaltyProgram != null && mCardList.getLoyaltyCards() != null && mCardList.getLoyaltyCards().size() != 0 && loyaltyProgram.getLoyaltyValidCartMessage() != null) {
                    loyaltyValidCartMessage.setVisibility(View.VISIBLE);
                    loyaltyValidCartMessage.setText(loyaltyProgram.getLoyaltyValidCartMessage());
                }

                // This runs after the program-based branches, so a cart with no program ends with
                // the row hidden even though it was made visible above.
                if (loyaltyProgram == null) {
                    mLoyaltyNameView.setText(getString(R.string.label_loyalty_card));
                    mLoyaltyView.setVisibility(View.GONE);
                }

                // The link button shows only when this cart has no loyalty card; it opens
                // AddLoyaltyCardFragment through showLoyaltyCardSelector().
                if (loyaltyCard != null) {
                    mLinkLoyaltyButton.setVisibility(View.GONE);
                    mLast4LoyaltyView.setVisibility(View.VISIBLE);
                    mLast4LoyaltyView.setText(getString(R.string.text_last_four, loyaltyCard.getLast4()));
                } else {
                    mLinkLoyaltyButton.setVisibility(View.VISIBLE);
                    mLinkLoyaltyButton.setText("Add Card");
                    mLast4LoyaltyView.setVisibility(View.GONE);
                    mLinkLoyaltyButton.setOnClickListener(mLoyaltyCardClickListener);
                }
            }
        }
    }

    /**
     * Opens the loyalty card list in place of the cart with no arguments; back returns to the
     * cart.
     */
    public void gotToAddLoyaltyCard() {
        FragmentTransaction transition = getFragmentManager().beginTransaction();
        Fragment fragment = Fragment.instantiate(getActivity(), LoyaltyCardListFragment.class.getName(), null);
        transition.replace(R.id.content_frame, fragment);
        transition.addToBackStack(null);
        transition.commit();
    }

    /**
     * Redraws everything that depends on the cart's contents. An empty or missing cart takes one
     * of two exits: if the manager still holds other carts the fragment leaves, once per instance
     * and only while resumed; if it holds none the empty-cart view is shown. Otherwise tax,
     * subtotal, total, discount, rows and button labels are rewritten, and the cart message check
     * at the end is reached only when neither exit was taken.
     */
    private void onCartUpdated() {

        updateItemCount();

        if (mCart != null) {
            // The gift-wrap row ends visible if any product is gift-wrapped, since the loop stops
            // at the first one, and hidden if none is; a cart with no products leaves it as it
            // was.
            for (CartProduct product : mCart.getProducts()) {
                if (product.getGiftWrap()) {
                    mGiftWrapLayout.setVisibility(View.VISIBLE);
                    break;
                }
                mGiftWrapLayout.setVisibility(View.GONE);
            }
        }

        if (mProductAdapter != null) {
            mProductAdapter.clear();
            if (mCart == null || mCart.getItemCount() == 0) {

                if (mCartManager.getCartMap().size() > 0) {
                    // poppedBack keeps several events about the same empty cart from leaving
                    // twice; a mall cart goes back through the activity, while a store cart pops
                    // the back stack from the task passed to AsyncTask.execute.
                    if (isResumed() && !poppedBack && getFragmentManager() != null) {
                        poppedBack = true;

                        if (mIsMall) {
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        } else {
                            AsyncTask.execute(CartPopBackRunnable.create(this));
                        }
                    }

                    return;
                }

                mCartTitle.setText(getResources().getString(R.string.cart));
                mEmptyView.setDisplayedChild(1);
                mItemCountView.setVisibility(View.GONE);
                if (mIsMall) {
                    mBackButton.setVisibility(View.INVISIBLE);
                    mCartTitle.setText(getResources().getString(R.string.cart));
                }
                return;
            }

            // Money values are divided by 100 for text_currency, so a tax of 250 is formatted as
            // 2.5.
            mTaxView.setText(getString(R.string.text_currency, mCart.getTax() / 100f));

            mTotalPrice.setText(getString(R.string.text_currency, mCart.getLineItemsTotal() / 100f));

            // The total is the amount paid plus the fee of an enabled delivery quote: 1999 paid
            // and a 599 fee give 2598, formatted as 25.98. A disabled quote adds nothing.
            float f = mCart.getAmountPaid();

            if (mDeliveryManager.hasDelivery(mStoreId) && !mDeliveryManager.getDeliveryQuote(mStoreId).isDisabled) {
                f += mDeliveryManager.getDeliveryQuote(mStoreId).getTotalFee();
            }

            mTotalView.setText(getString(R.string.text_currency, f / 100f));


            if (mCart.getDiscount() == 0) {
                mDiscountView.setVisibility(View.GONE);
            } else {
                mDiscountView.setVisibility(View.VISIBLE);
                mPromoView.setText(getString(R.string.text_currency_with_minus, mCart.getDiscount() / 100f));
            }
            mProductAdapter.addLineItems(mCart.getProducts());

            // Both purchase buttons show the place-order label followed directly by the total as
            // it now appears in mTotalView.
            mPurchaseButtonBottom.setText(String.format("%s%s", getResources().getString(R.string.place_order), mTotalView.getText()));
            mPurchaseButtonTop.setText(String.format("%s%s", getResources().getString(R.string.place_order), mTotalView.getText()));

            // Guests have the handoff button hidden; for signed-in users the handoff, delivery and
            // payment card views are redrawn.
            if (!Elvetro.getApp().currentUser().isSignedIn()) {
                mHandoffButton.setVisibility(View.GONE);
            } else {
                updateHandoffViews();
                onCardUpdated();
            }
        }

        if (mCart != null) {
            // The cart's message is shown at most once per fragment instance, and not while the
            // cart has quantity or price mismatches.
            if (!(mCart.hasQuantityMismatch() || mCart.hasPriceMismatch()) && (mCart.getMessage() != null) && (mCart.getMessage().messageBody != null)) {
                if (!isPromoShown) {
                    showMessage(null, mCart.getMessage().messageBody, getFragmentManager());
                    isPromoShown = true;
                }
            }
        }
    }

    /**
     * Runs from the task started in onCartUpdated; by then the fragment may be detached, in which
     * case getFragmentManager() is null and nothing is popped.
     */
    static void popBackFromEmptyCart(CartFragment fragment) {
        if (fragment.getFragmentManager() != null)
            fragment.getFragmentManager().popBackStack();
    }


    /**
     * The handoff button is made visible only for a handoff retailer, a non-mall store with
     * hasElvetro() true and a signed-in user; for other stores this method leaves its visibility
     * as it was. The delivery block then shows either the enabled quote's service, fee and
     * drop-off line, or the store's ready time with the free label.
     */
    private void updateHandoffViews() {
        if (mCart != null) {
            Retailer retailer = Retailer.get(mCart.getRetailer());
            if (retailer.handoff && !mIsMall && mStore != null && mStore.hasElvetro()) {
                if (!Elvetro.getApp().currentUser().isSignedIn()) {
                    mHandoffButton.setVisibility(View.GONE);
                    return;
                }

                mHandoffButton.setVisibility(View.VISIBLE);
            }

            if (mDeliveryManager.hasDelivery(mStoreId) && !mDeliveryManager.getDeliveryQuote(mStoreId).isDisabled) {

                QuoteResponse quoteResponse = mDeliveryManager.getDeliveryQuote(mStoreId);

                // One service name is uppercased and bolded through Html.fromHtml; any other is
                // appended as plain text after the deliver_by string.
                if (quoteResponse.service.equals("uber")) {
                    mDeliveryText.setText(Html.fromHtml(getResources().getString(R.string.deliver_by) + " <b>" + quoteResponse.service.toUpperCase() + "</b> "));
                } else {
                    mDeliveryText.setText(Html.fromHtml(getResources().getString(R.string.deliver_by) + " " + quoteResponse.getService()));
                }

                mDeliveryView.setVisibility(View.VISIBLE);
                mDeliveryPrice.setText(getString(R.string.text_currency, quoteResponse.getTotalFee() / 100f));

                mDeliveryAddress.setText(String.format("%s: %s", getResources().getString(R.string.label_to), quoteResponse.dropoffAddress.getLine1()));
                mTextEstimatedPrice.setText(getString(R.string.text_currency, quoteResponse.getTotalFee() / 100f));
            } else {
                // Without an enabled quote both branches show the store's ready time and hide the
                // fee row; a cart with handoff also sets the free label and the pickup title,
                // while the other branch sets the free label only once the store has loaded.
                if (mCart.hasHandoff()) {
                    if (mStore != null) {
                        mDeliveryAddress.setText(mStore.getReadyInTime());
                    }
                    mTextEstimatedPrice.setText(getString(R.string.label_free));
                    mDeliveryText.setText(R.string.label_elvetro_pickup);
                    mDeliveryView.setVisibility(View.GONE);
                } else {
                    if (mStore != null) {
                        mDeliveryAddress.setText(mStore.getReadyInTime());
                    }
                    mDeliveryView.setVisibility(View.GONE);

                    if (mStore != null) {
                        mTextEstimatedPrice.setText(getString(R.string.label_free));
                    }
                }
            }
        }
    }

    /**
     * Shows the payment card row to signed-in users only; with a card on the cart it shows the
     * last four digits and card type, and without one the none text, leaving the card type view as
     * it was.
     */
    private void onCardUpdated() {
        if (!Elvetro.getApp().currentUser().isSignedIn()) {
            mCardChangeButton.setVisibility(View.GONE);
        } else {
            mCardChangeButton.setVisibility(View.VISIBLE);
            if (mCart != null) {
                Card card = mCart.getCard();
                if (card != null) {
                    mLast4View.setText(getString(R.string.text_last_four, card.getLast4()));
                    mCardNameView.setText(card.getType());
                } else {
                    mLast4View.setText(getString(R.string.none));
                }
            }
        }
    }

    /**
     * Handles every event on this store's cart channel. A Delivery event deletes the stored quote
     * and goes straight to checkout, marking the order as a delivery when the event succeeded. Any
     * other event first drops the quote once the cart is gone or empty, redraws and shows the
     * event's message when resumed with data, re-reads mCart where the type requires, and runs
     * onCartUpdated again for any finished event except Quantity.
     */
    private Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            if (event.type == Type.Delivery) {
                mDeliveryManager.deleteDeliveryQuote(mStoreId);

                if (event.status == Status.Success) {
                    isDelivery = true;
                }
                // mCart must be set when a Delivery event arrives, because checkout is called on
                // it directly.
                mCart.checkout(getFragmentManager());
            } else {

                if (mCartManager.getCart(mStoreId) == null || mCartManager.getCart(mStoreId).getProducts().isEmpty()) {
                    mDeliveryManager.deleteDeliveryQuote(mStoreId);
                }

                if (isResumed() && event.data != null) {
                    onCartUpdated();
                    showMessage(event, getFragmentManager());
                }

                Log.d(TAG, "cart: " + event.type + " " + event.status);
                switch (event.type) {
                    case Add:
                        if (event.status == Status.Success) {
                            mCart = mCartManager.getCart(mStoreId);
                            onCartUpdated();
                        }
                        break;
                    // Quantity re-reads the cart even for unfinished events but redraws only on
                    // success; the closing onCartUpdated call skips Quantity, so that success is
                    // drawn once, here.
                    case Quantity:
                        mCart = mCartManager.getCart(mStoreId);
                        if (event.status == Status.Success) {
                            onCartUpdated();
                        }
                        break;
                    case Remove:
                        if (event.status == Status.Success) {
                            mCart = mCartManager.getCart(mStoreId);
                            onCartUpdated();
                        }
                        break;
                    // A deleted cart clears mCart, so the closing onCartUpdated call takes the
                    // empty-cart path.
                    case Delete:
                        if (event.status == Status.Success) {
                            mCart = null;
                        }
                        break;
                    case SelectCard:
                        if (event.status == Status.Success) {
                            mCart = mCartManager.getCart(mStoreId);
                            onCartUpdated();
                            onCardUpdated();
                        }
                        break;
                    case Fetch:
                        if (event.status == Status.Success) {
                            onCardUpdated();
                        }
                        break;

                    // Only a successful checkout acts: it opens MultiCartFragment with pickup id,
                    // card id, store id and delivery flag, adds readyTime only for delivery
                    // orders, and replaces the cart without adding to the back stack, so back does
                    // not return to it. isDelivery is cleared afterwards.
                    case Checkout:
                        switch (event.status) {
                            case Success:
                                Bundle data = new Bundle();
                                data.putString("com.elvetro.EXTRA_PICKUP_ID", mCart.getId());
                                data.putBoolean("com.elvetro.EXTRA_SHOW_SHARE", true);
                                data.putBoolean("com.elvetro.EXTRA_IS_DELIVERY", isDelivery);
                                if (isDelivery) {
                                    data.putString("com.elvetro.EXTRA_MESSAGE", readyTime);
                                }
                                // The card id is read without a check; the purchase listener
                                // starts checkout only after finding a card on the cart.
                                data.putInt("com.elvetro.EXTRA_CARD_ID", mCart.getCard().getId());
                                data.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);

                                Fragment fragment = Fragment.instantiate(getContext(), MultiCartFragment.class.getName(), data);
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame, fragment)
                                        .commitAllowingStateLoss();
                                isDelivery = false;
                                break;
                        }
                        break;
                    case SelectLoyaltyCard:
                        mCart = mCartManager.getCart(mStoreId);
                        if (event.status == Status.Success) {
                            if (mCart != null) {
                                updateStoreViews();
                            }
                        }
                        break;
                    // Refresh replaces mCart and redraws the whole screen, including store,
                    // payment card and loyalty views.
                    case Refresh:
                        mCart = mCartManager.getCart(mStoreId);
                        updateAllViews();
                        onCardUpdated();
                        updateLoyaltyCardViews();
                        break;
                }
                // Repeats onCartUpdated for every finished event except Quantity, so a failed Add
                // or Remove still redraws from the unchanged mCart.
                if ((event.status != Status.InProgress) && (event.type != Type.Quantity)) {
                    onCartUpdated();
                }
            }
        }
    };

    /**
     * Rewrites the delivery fee, estimated price, total and both button labels from the current
     * quote; it needs a stored quote for mStoreId and a set mCart. With 1500 paid and a 450 fee,
     * the total shows 19.5.
     */
    private void updateDelivery() {
        QuoteResponse quoteResponse = mDeliveryManager.getDeliveryQuote(mStoreId);
        mDeliveryPrice.setText(getString(R.string.text_currency, quoteResponse.getTotalFee() / 100f));
        mTextEstimatedPrice.setText(getString(R.string.text_currency, quoteResponse.getTotalFee() / 100f));
        float f = mCart.getAmountPaid();
        f += mDeliveryManager.getDeliveryQuote(mStoreId).getTotalFee();
        mTotalView.setText(getString(R.string.text_currency, f / 100f));
        mPurchaseButtonBottom.setText(String.format("%s%s", getResources().getString(R.string.place_order), mTotalView.getText()));
        mPurchaseButtonTop.setText(String.format("%s%s", getResources().getString(R.string.place_order), mTotalView.getText()));

    }

    /**
     * Adds StoreInfoFragment on top of the cart instead of replacing it, with this fragment as
     * target and request code 1. For a store in a mall the mall flag is set at once, while the
     * mall colour reaches args through two cache lookups, the mall store and then its retailer,
     * which may finish after the fragment has been created.
     */
    private void showStoreInfo(Store store) {
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", store.getCsinList());
        if (store.haveMallId()) {
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
            mStoreCache.get(store.getMallId()).subscribe(CartStoreInfoMallLoadedAction.create(this, args));
        }

        StoreInfoFragment storeInfoFragment = (StoreInfoFragment) Fragment.instantiate(getActivity(), StoreInfoFragment.class.getName(), args);
        storeInfoFragment.setTargetFragment(this, 1);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, storeInfoFragment, "store_detail")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Last step of that chain: writes the mall retailer's colour into the store info arguments.
     */
    static void putMallColorArg(Bundle args, Retailer retailer) {
        args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor());
    }

    static void logRetailerError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
    }

    /**
     * Second step of the chain: with the mall loaded, its retailer is fetched and its colour put
     * into args; failure only logs.
     */
    static void onStoreInfoMallLoaded(CartFragment fragment, Bundle args, Store mall) {
        fragment.mRetailerCache.get(mall.getRetailer()).subscribe(CartMallColorArgAction.create(args), CartRetailerErrorAction.create());
    }

    /**
     * Sets the toolbar count with a plural string, passing a count of 3 both as quantity and as
     * format argument. A zero count hides both counts and switches the host activity to selection
     * 2, but a mall cart then shows both counts anyway, zero included. If the cart or the toolbar
     * count view is null, only the selection switch happens.
     */
    private void updateItemCount() {
        if (mCart != null && mItemCountView != null) {
            int count = mCart.getItemCount();

            if (count == 0) {
                mItemCountView.setVisibility(View.GONE);
                mStoreItemCountView.setVisibility(View.GONE);
                StoreListActivity activity = (StoreListActivity) getActivity();
                if (activity != null) {
                    activity.setSelection(2);
                }
            } else {
                mItemCountView.setVisibility(View.VISIBLE);
                mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count, count, count));
            }

            if (mIsMall) {
                mItemCountView.setVisibility(View.VISIBLE);
                mStoreItemCountView.setVisibility(View.VISIBLE);

                mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count, count, count));
                mStoreItemCount.setText(getResources().getQuantityString(R.plurals.label_item_count, count, count));
            }
        } else {
            StoreListActivity activity = (StoreListActivity) getActivity();
            if (activity != null) {
                activity.setSelection(2);
            }
        }
    }

    /**
     * Opens SelectCardFragment for the store's retailer, marked as coming from the cart and given
     * the supported payment types; nothing happens until mStore has loaded.
     */
    private void showCardSelector() {
        if (mStore != null) {
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_RETAILER", mStore.getRetailer());
            args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
            args.putBoolean("com.elvetro.EXTRA_IS_FROM_CART", true);
            args.putStringArrayList("com.elvetro.EXTRA_PAYMENT_OPTIONS_LIST", mSupportedPaymentTypes);

            Fragment fragment = Fragment.instantiate(getActivity(), SelectCardFragment.class.getName(), args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Opens AddLoyaltyCardFragment through the activity's support manager; like the card selector,
     * it does nothing until mStore has loaded.
     */
    private void showLoyaltyCardSelector() {
        if (mStore != null) {
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_RETAILER", mStore.getRetailer());
            args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);

            Fragment fragment = Fragment.instantiate(getActivity(), AddLoyaltyCardFragment.class.getName(), args);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Adds the sign-up/in screen over the cart with a slide-up animation and type 1 in its
     * arguments; back removes it and leaves the cart underneath.
     */
    private void bounceToSignIn() {
        Bundle args = new Bundle();
        args.putInt("com.elvetro.EXTRA_TYPE", 1);

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up, 0, 0, 0)
                .add(R.id.content_frame, Fragment.instantiate(getContext(), SignUpInFragment.class.getName(), args))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Holds the cart's products for the list and handles row taps. Rows come from map, which
     * outlives each redraw: addLineItems updates it by product id and trims entries no longer in
     * the cart.
     */
    class ProductAdapter extends ArrayAdapter<CartProduct> implements AdapterView.OnItemClickListener {
        private HashMap<String, CartProduct> map = new HashMap<>();

        ProductAdapter(Context context) {
            super(context, 0);
        }

        private CartFragment getFragment() {
            return CartFragment.this;
        }

        /**
         * Recycled rows are reused through the ProdHolder that its constructor stored as the
         * view's tag, so a holder's gift-wrap visibility stays as it was when the row was first
         * inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProdHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_cart_product_list_item, null);
                holder = new ProdHolder(convertView);
            } else {
                holder = (ProdHolder) convertView.getTag();
            }

            bindProductView(holder, position);

            return convertView;
        }

        /**
         * Inserts or replaces each product under its id, then retainAll on the map's values drops
         * entries whose product is not in the collection, so removed products disappear. The
         * adapter is filled in HashMap order, not cart order, and callers clear it first, as
         * onCartUpdated does. Two products with the same id keep only the later one.
         */
        public void addLineItems(List<CartProduct> collection) {
            Iterator<CartProduct> itr = collection.iterator();

            while (itr.hasNext()) {
                CartProduct product = itr.next();
                map.put(product.getId(), product);
            }

            map.values().retainAll(collection);

            addAll(map.values());
        }

        /**
         * Flips the checkbox; when the holder listens to it, onCheckedChanged then toggles gift
         * wrap on the cart.
         */
        private void toggleCheckBox(CheckBox giftCheckbox) {
            if (giftCheckbox.isChecked()) {
                giftCheckbox.setChecked(false);
            } else {
                giftCheckbox.setChecked(true);
            }
        }

        /**
         * Fills one row. The struck-through old price and the badge appear when the first promo is
         * valid and the old price string differs from the current price formatted through
         * text_currency; a promo failing either test shows only its badge. The per-item price
         * appears only for a quantity above one with no promos.
         */
        private void bindProductView(ProdHolder holder, int position) {
            CartProduct product = getItem(position);
            int minAge = product.minAge;

            if(minAge > 0) {

            }

            Picasso.with(getActivity()).load(product.getImageThumb()).
                    placeholder(R.drawable.ic_image_black).
                    into(holder.imageView);
            holder.nameView.setText(product.getName());
            holder.priceView.setText(getString(R.string.text_currency, product.getPrice() / 100f));
            holder.quantity.setText(String.valueOf(product.getQuantity()));
            holder.quantity.setTag(product);

            holder.giftLayout.setOnClickListener(CartGiftWrapClickListener.create(this, holder));

            holder.quantity.setOnClickListener(CartQuantityClickListener.create(this, product));

            if (product.getPromos() != null && product.getPromos().size() >= 1 &&
                    !product.getFormattedOldPrice().equals(getString(R.string.text_currency, product.getPrice() / 100f)) && product.getPromos().get(0).promoValid()) {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(product.getFormattedOldPrice());
                // The strike spans the whole old price, exclusive at both ends, so text appended
                // later would not take it on.
                sb.setSpan(new StrikethroughSpan(), 0, product.getFormattedOldPrice().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.originalPriceView.setText(sb);
                holder.originalPriceView.setVisibility(View.VISIBLE);
                holder.promoBadge.setText(product.getPromos().get(0).getBadgeDescSingleLine());
                holder.promoBadge.setVisibility(View.VISIBLE);
            } else if (product.getPromos() != null && product.getPromos().size() >= 1) {
                holder.promoBadge.setText(product.getPromos().get(0).getBadgeDescSingleLine());
                holder.promoBadge.setVisibility(View.VISIBLE);
                holder.originalPriceView.setVisibility(View.GONE);
            } else {
                holder.originalPriceView.setVisibility(View.GONE);
                holder.promoBadge.setVisibility(View.GONE);
            }

            // A quantity of 3 with no promos shows getFormattedEA() followed by the ea string; a
            // quantity of 1 or any promo clears it.
            if (product.getQuantity() > 1 && (product.getPromos() == null || (product.getPromos() != null && product.getPromos().size() == 0))) {
                holder.viewSpace.setVisibility(View.VISIBLE);
                holder.singleItemPrice.setText(String.format("%s %s", product.getFormattedEA(), getResources().getString(R.string.ea)));
            } else {
                holder.viewSpace.setVisibility(View.GONE);
                holder.singleItemPrice.setText("");
            }

            // selfCheck is raised while the checkbox is set from the product, so the listener does
            // not take that as a user toggle; position lets the listener find the product. Both
            // are set only for mall carts, the only case in which the listener is attached.
            if (mIsMall) {
                holder.selfCheck = true;
                holder.giftCheckbox.setChecked(product.getGiftWrap());
                holder.selfCheck = false;
                holder.position = position;
            }
        }

        /**
         * A tap anywhere in the gift layout toggles the checkbox.
         */
        void onGiftLayoutClicked(ProductAdapter adapter, ProdHolder holder, View v) {
            adapter.toggleCheckBox(holder.giftCheckbox);
        }

        /**
         * Opens UpdateQuantityActivity with the product and the store id; nothing is read back
         * from it here.
         */
        void onQuantityClicked(ProductAdapter adapter, CartProduct product, View view) {
            CartFragment fragment = adapter.getFragment();
            Intent i = new Intent(fragment.getActivity(), UpdateQuantityActivity.class);
            i.putExtra("com.elvetro.EXTRA_CART_PRODUCT", product);
            i.putExtra("com.elvetro.EXTRA_STORE_ID", fragment.mStoreId);
            fragment.startActivity(i);
        }

        /**
         * Opens product detail for the tapped row, with the mall flag and colour for a mall cart;
         * list position 1 is adapter item 0. A product that passes the check below opens nothing.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CartProduct prod = getItem(position - 1); // subtract off header

            if (!prod.isPostmates()) {
                Intent i = new Intent(getActivity(), ProductDetailActivity.class);
                i.putExtra("com.elvetro.EXTRA_STORE_ID", mStoreId);
                i.putExtra("com.elvetro.EXTRA_PRODUCT_ID", prod.getId());
                if (mIsMall) {
                    i.putExtra("com.elvetro.EXTRA_IS_MALL_STORE", true);
                    i.putExtra("com.elvetro.EXTRA_COLOR", mMallColor);
                }
                startActivity(i);
            }
        }

        /**
         * Keeps one row's views and, in mall carts where the mall has gift wrap enabled, listens
         * to the gift checkbox. The constructor decides gift visibility from mIsMall and mMall
         * when the row is inflated, so rows made before the mall loads keep it hidden.
         */
        class ProdHolder implements CompoundButton.OnCheckedChangeListener {
            TextView nameView;
            TextView priceView;
            ImageView imageView;
            Button quantity;
            TextView singleItemPrice;
            CheckBox giftCheckbox;
            View giftText;
            LinearLayout giftLayout;
            TextView originalPriceView;
            TextView promoBadge;
            int position;
            boolean selfCheck;
            View viewSpace;

            ProdHolder(View v) {
                nameView = (TextView) v.findViewById(R.id.product_name);
                priceView = (TextView) v.findViewById(R.id.priceView);
                imageView = (ImageView) v.findViewById(R.id.imageView);
                quantity = (Button) v.findViewById(R.id.btn_cart_item_qty);
                singleItemPrice = (TextView) v.findViewById(R.id.text_cart_single_item_price);
                giftCheckbox = (CheckBox) v.findViewById(R.id.checkbox);
                giftLayout = (LinearLayout) v.findViewById(R.id.gift_layout);
                giftText = v.findViewById(R.id.gift_text);
                originalPriceView = (TextView) v.findViewById(R.id.original_priceView);
                promoBadge = (TextView) v.findViewById(R.id.promo_badge);
                viewSpace = v.findViewById(R.id.view_space);

                if (mIsMall && mMall != null && mMall.isGiftWrapEnabled()) {
                    giftText.setVisibility(View.VISIBLE);
                    giftCheckbox.setVisibility(View.VISIBLE);
                    giftCheckbox.setOnCheckedChangeListener(this);
                } else {
                    giftText.setVisibility(View.GONE);
                    giftCheckbox.setVisibility(View.GONE);
                }

                v.setTag(this);
            }

            /**
             * A user toggle flips gift wrap for the product at position in the manager's current
             * cart, which must exist for mStoreId.
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!selfCheck) {
                    Cart c = mCartManager.getCart(mStoreId);
                    CartProduct product = getItem(position);
                    c.toggleGiftWrap(product.getId());
                }
            }
        }
    }
}
