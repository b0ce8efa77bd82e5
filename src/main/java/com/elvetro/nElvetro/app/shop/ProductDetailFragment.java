/*
 * Shows one product from one store and keeps its add-to-cart controls in step with that store's
 * cart. onCreate reads the store id, product id and flags from the arguments and looks up any
 * existing cart line. onActivityCreated starts a loader whose result builds a VariantSet, picks
 * the listing to show (mInStore), fills the views, applies promos and may add the item to the
 * cart. After that, two event-bus topics drive updates. Events on "cart/" plus the store id
 * refresh the cart line, the add button and the quantity. Events on "variant" swap mInStore for
 * the newly selected variant and repopulate. The views looked up in onCreateView must exist before
 * any loader callback or bus event touches them.
 */
package com.elvetro.nElvetro.app.shop;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.promo.ShareSelectionActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.CartProduct;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Merchant;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Variant;
import com.elvetro.nElvetro.model.VariantSet;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Handles clicks on the add, quantity and nutrition controls, and spinner-style quantity
 * selections through onItemSelected.
 */
public class ProductDetailFragment extends CsFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    private static final String TAG = "ProductDetailFragment";

    /**
     * Created when the fragment is constructed, so posted work runs on that thread's looper.
     * addToCart uses it to show a dialog after onLoadFinished has returned, because fragment
     * transactions are not allowed inside a loader callback.
     */
    private Handler mHandler = new Handler();

    private ScrollView mScrollView;
    FrameLayout mBottomActions;
    private LinearLayout mBottomActionsAddItem;
    private TextView mNameView;
    private ViewSwitcher mEmptyView;
    private TextView mStatusView;
    private TextView mAddressView;
    private TextView mSaveView;
    private TextView mOldPriceView;
    private TextView mDescriptionHeader;
    private TextView mDescriptionView;
    private TextView mSkuView;
    private TextView mOptionsHeader;
    private LinearLayout mVariantLayout;
    private TextView mOverviewHeader;
    private TextView mOverviewView;
    private TextView mNutrition_view;
    private ViewPager mImagePagerView;
    Button mAddButton;
    private TextView mAgeLimit;
    CoordinatorLayout mSnackBar;
    ImageView mIncreaseQuantity;
    ImageView mDecreaseQuantity;
    private TextView mQuantityView;
    String mStoreId;
    String mProductId;
    /**
     * One-shot request from the arguments to add the product as soon as it loads. addToCart clears
     * it so a later reload does not add the product again.
     */
    private boolean mAddToCart;
    /**
     * Only forwarded to the detail loader.
     */
    private boolean mPopularProduct;
    /**
     * The store listing currently on screen. It starts as the variant set's selection, or the
     * first loaded listing if there is none. onVariantSelected replaces it. Most view methods
     * dereference it without a null check, so they must run after a successful load.
     */
    private InStore mInStore;
    /**
     * Starts at the cart quantity when the product is already in the cart, otherwise 1.
     * onItemSelected rewrites it from the spinner position.
     */
    private int mQuantity;
    /**
     * The cart for mStoreId. It is refreshed after successful cart events, and the quantity
     * buttons change quantities through it.
     */
    Cart mCart;
    private CirclePageIndicator mPageIndicator;
    private LinearLayout mPromoView;
    private TextView mBadgeType;
    private TextView mLoyaltyCardName;
    private TextView mPromoDesc;
    private VariantSet mVariantSet;
    /**
     * Maps an option label to its selector view. Only options with two or more values get an
     * entry. The map is recreated on every finished load, and an empty map tells onResume that the
     * views still have to be built.
     */
    private Map<String, VariantView> mVariantViewMap;
    private StrikethroughSpan mStrikeSpan;
    private StyleSpan mBoldSpan;
    /**
     * The cart line for mProductId, or null when there is no cart or the product is not in it.
     * updateAddButton and the cart observer re-read it before it is used.
     */
    CartProduct product = null;
    /**
     * Filled asynchronously from the store and retailer caches in onCreateView. While it is still
     * null, populateProductViews treats the store as not a restaurant and shows the SKU.
     */
    private Retailer storeRetailer;
    /**
     * Promos of the current listing. populatePromos reads them after the product views are filled.
     */
    private InStore.Promos promos;
    /**
     * Name of the retailer's first loyalty program, set asynchronously by setShareIconColor.
     * populatePromos uses it in the promo label.
     */
    private String loyaltyCardName;

    @Override
    protected String getScreenName()
    {
        return "Product Detail";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the share action appears.
        setHasOptionsMenu(true);

        // The fragment must be created with an arguments bundle, because every field below is read
        // from it without a null check.
        Bundle args = getArguments();

        mBoldSpan = new StyleSpan(Typeface.BOLD);
        mStrikeSpan = new StrikethroughSpan();
        mStoreId = args.getString("com.elvetro.EXTRA_STORE_ID");
        mProductId = args.getString("com.elvetro.EXTRA_PRODUCT_ID");
        mAddToCart = args.getBoolean("com.elvetro.EXTRA_ADD_TO_CARD");
        mPopularProduct = args.getBoolean("com.elvetro.EXTRA_IS_POPULAR_PRODUCT", false);
        // The cart reference is taken once here. The cart event handlers replace it after each
        // successful change.
        mCart = mCartManager.getCart(mStoreId);

        // The cart line is looked up only when a cart exists for this store. Otherwise product
        // stays null and the quantity defaults to 1.
        if(mCartManager.hasCart(mStoreId)) {
            product = mCartManager.getCart(mStoreId).getProduct(mProductId);
        }

        if (product != null) {
            mQuantity = product.getQuantity();
        }
        else{
            mQuantity = 1;
        }

        // Records the view using the product id from the arguments, before anything is loaded.
        mAnalytics.segmentEvent("View Product Detail", "product_id", mProductId);
    }

    // Loader callbacks.
    private LoaderManager.LoaderCallbacks<ProductData> mProductCallbacks = new LoaderManager.LoaderCallbacks<ProductData>()
    {
        // Shows child 0 of the switcher while loading. onLoadFinished hides the switcher on
        // success, or shows child 1 when nothing came back.
        @Override
        public Loader<ProductData> onCreateLoader(int id, Bundle args)
        {

            // Update the state of the widgets
            mEmptyView.setDisplayedChild(0);
            mEmptyView.setVisibility(View.VISIBLE);

            // The loader is keyed by store, product and the popular-product flag taken from the
            // arguments.
            return new Product.DetailLoader(getActivity(), mStoreId, mProductId,mPopularProduct);
        }

        @Override
        public void onLoadFinished(Loader<ProductData> loader, ProductData data)
        {
            // A null result and an empty listing list are both treated as "nothing to show" and go
            // to the else branch.
            if (data != null && data.inStoreList.size() != 0)
            {

                // Update the state of the widgets
                mEmptyView.setVisibility(View.GONE);
                mScrollView.setVisibility(View.VISIBLE);
                mBottomActions.setVisibility(View.VISIBLE);
                mBottomActionsAddItem.setVisibility(View.VISIBLE);

                // The variant set is built only on the first delivery. A later redelivery, for
                // example after returning from VariantFragment, keeps the user's current selection
                // instead of resetting it.
                if (mVariantSet == null) {
                    // Option definitions come from the first listing's product, and
                    // processVariants matches them against all loaded listings.
                    mVariantSet = new VariantSet(data.inStoreList.get(0).getProduct().getVariants());
                    mVariantSet.processVariants(data.inStoreList);
                    mInStore = mVariantSet.getSelectedProduct();
                }

                //Creating objects for the new variantView
                mVariantViewMap = new HashMap<>();
                // Selector views are built only while the fragment is resumed. Otherwise the map
                // stays empty and onResume builds them later.
                if (isResumed()) {
                    createVariantsViews();
                    updateVariantSelections();
                }

                // Fallback for when the variant set yields no selection, so that the methods below
                // always have a listing.
                if (mInStore == null) {
                    mInStore = data.inStoreList.get(0);
                }

                // Analytics
                mAnalytics.segmentEvent("Viewed Product", "id", mProductId, "name", mInStore.getProduct().getName(), "price", mInStore.getListPrice());
                // The list price is divided by 100 for this analytics call, so a list price of
                // 1299 is reported as 12.99 with currency USD.
                mAnalytics.facebookProductEvent("fb_mobile_content_view",
                        mInStore.getListPrice() / 100f, "fb_currency", "USD",
                        "fb_content_type", "product",
                        "fb_content_id", mInStore.getProduct().getId()
                        );


                // Update the views
                populateProductViews();
                // Runs after the views are populated, so mInStore is already set when the deferred
                // add runs.
                addToCart();


                // Promos are applied after populateProductViews because populatePromos overwrites
                // the price and old-price views that populateProductViews just set.
                if (mInStore != null) {
                    promos = mInStore.getPromo();
                    populatePromos();
                }

            }
            else {
                // Update the state of the widgets
                mEmptyView.setDisplayedChild(1);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoaderReset(Loader<ProductData> loader)
        {
        }
    };

    /**
     * Any event on the "variant" topic re-reads the selection from mVariantSet. The event's
     * contents are ignored.
     */
    private Action1<Event> mVariantObserver = event -> onVariantSelected();

    /**
     * Reacts to results of cart actions for this store. The first switch updates the cart state
     * per action type. The second switch toggles the add button by status.
     */
    private Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            // Show any message attached to the event while visible.
            if (isResumed() && event.data != null) {
                // Messages are shown only while the fragment is resumed, so no dialog is attempted
                // while the fragment is in the background.
                showMessage(event, getFragmentManager());
            }
            switch (event.type) {
                case Add:
                    if (event.status == Status.Success) {
                        Log.d(TAG , "in button add listener cart:1");
                        // Re-reads the cart line. If the product is now in the cart, the add bar
                        // is hidden and the quantity is shown.
                        updateAddButton();

                        final Snackbar keepCart = Snackbar.make(mSnackBar, "Item added", Snackbar.LENGTH_LONG)
                                .setAction("KEEP SHOPPING", v -> {
                                    getActivity().onBackPressed();
                                });
                        keepCart.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.cs_primary));
                        mBottomActions.setVisibility(View.GONE);
                        keepCart.show();
                        // A success with no payload means the cart changed, so the cart is
                        // refreshed. A payload only carries a message, and the views are
                        // repopulated instead.
                        if (event.data == null) {
                            mCartManager.refreshCart(mStoreId);
                            mCart = mCartManager.getCart(mStoreId);
                            if (mCartManager.hasCart(mStoreId)) {
                                product = mCartManager.getCart(mStoreId).getProduct(mProductId);
                            }
                        } else {
                            populateProductViews();
                        }
                    }
                    break;
                case Quantity:
                    // Only a successful quantity change without a message refreshes the cart and
                    // the quantity label.
                    if (event.status == Status.Success && event.data == null) {
                        mCartManager.refreshCart(mStoreId);
                        mCart = mCartManager.getCart(mStoreId);
                        if (mCartManager.hasCart(mStoreId)) {
                            product = mCartManager.getCart(mStoreId).getProduct(mProductId);
                        }

                        updateAddButton();
                    }
                    // Restores the tint that onClick greyed out when the change started. This runs
                    // for every Quantity event, including failures, so the buttons always return
                    // to normal.
                    mIncreaseQuantity.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_primary), PorterDuff.Mode.SRC_ATOP);
                    mDecreaseQuantity.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_primary), PorterDuff.Mode.SRC_ATOP);
                    break;
                case Remove:
                    // Handled the same way as Quantity. After removal the cart line is usually
                    // gone, so updateAddButton shows the add bar again.
                    if (event.status == Status.Success && event.data == null) {
                        mCartManager.refreshCart(mStoreId);
                        mCart = mCartManager.getCart(mStoreId);
                        if (mCartManager.hasCart(mStoreId)) {
                            product = mCartManager.getCart(mStoreId).getProduct(mProductId);
                        }
                        updateAddButton();
                    }
                    mIncreaseQuantity.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_primary), PorterDuff.Mode.SRC_ATOP);
                    mDecreaseQuantity.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_primary), PorterDuff.Mode.SRC_ATOP);
                    break;
            }
            // The button is disabled while a request is in progress, so a second add cannot start.
            // It is re-enabled on any final status.
            switch (event.status) {
                case InProgress:
                    mAddButton.setEnabled(false);
                    break;
                case Success:
                case Failure:
                case KeepCart:
                    mAddButton.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle(R.string.title_product_detail);
        Log.d(TAG, "onResume: " + (mVariantSet != null && mVariantViewMap.size() == 0));
        // Covers the case where the load finished while the fragment was not resumed. In that case
        // onLoadFinished left the map empty and skipped building the selectors.
        if (mVariantSet != null && mVariantViewMap.size() == 0) {
            createVariantsViews();
        }
        // Reapplies the current selection to the selectors. This matters after returning from
        // VariantFragment, where the choice may have changed.
        updateVariantSelections();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so layout params from a container are not applied and the
        // view is not attached here.
        View view = inflater.inflate(R.layout.fragment_product_detail, null);

        // Lookup views.
        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
        mNameView = (TextView) view.findViewById(R.id.text_name_view);
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        mBottomActions = (FrameLayout) view.findViewById(R.id.bottom_actions);
        mBottomActionsAddItem = (LinearLayout) view.findViewById(R.id.bottom_actions_add_items);
        mStatusView = (TextView) view.findViewById(R.id.text_status_view);
        mAddressView = (TextView) view.findViewById(R.id.address_view);
        mSaveView = (TextView) view.findViewById(R.id.text_save_label);
        mOldPriceView = (TextView) view.findViewById(R.id.old_price);
        mOptionsHeader = (TextView) view.findViewById(R.id.heading_options);
        mVariantLayout = (LinearLayout) view.findViewById(R.id.variant_layout);
        mDescriptionHeader = (TextView) view.findViewById(R.id.heading_description);
        mDescriptionView = (TextView) view.findViewById(R.id.description_view);
        mSkuView = (TextView) view.findViewById(R.id.sku_id);
        mOverviewHeader = (TextView) view.findViewById(R.id.heading_overview);
        mOverviewView = (TextView) view.findViewById(R.id.overview_view);
        mNutrition_view = (TextView) view.findViewById(R.id.nutrition_view);
        mImagePagerView = (ViewPager) view.findViewById(R.id.view_pager);
        mAddButton = (Button) view.findViewById(R.id.button_add);
        mAgeLimit = (TextView) view.findViewById(R.id.age_limit);
        mSnackBar = (CoordinatorLayout) view.findViewById(R.id.snackbar);

        mIncreaseQuantity = (ImageView) view.findViewById(R.id.button_add_item);
        mDecreaseQuantity = (ImageView) view.findViewById(R.id.button_reduce_item);
        mQuantityView = (TextView) view.findViewById(R.id.quantity_view);
        mPromoView = (LinearLayout) view.findViewById(R.id.promo_view);
        mBadgeType = (TextView) view.findViewById(R.id.badge_type);
        mLoyaltyCardName = (TextView) view.findViewById(R.id.loyalty_card_name);
        mPromoDesc = (TextView) view.findViewById(R.id.promo_desc);
        // Setup the page indicator.
        mPageIndicator = (CirclePageIndicator) view.findViewById(R.id.page_indicator);
        // Colour and radius are set once here. The indicator stays hidden until a product with
        // more than one image is shown.
        mPageIndicator.setFillColor(ContextCompat.getColor(getActivity(), R.color.cs_label_color_secondary));
        mPageIndicator.setRadius(getResources().getDimension(R.dimen.small_vpi));
        // Get retailer from cache.
        mStoreCache.get(mStoreId).subscribe(
                store -> mRetailerCache.get(store.getRetailer()).subscribe(
                        ret -> storeRetailer = ret,
                        throwable -> Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString())
                )
        );


        // The retailer lookup started just above completes later, and storeRetailer stays null
        // until it does.
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A single listener, this fragment, handles all four controls and tells them apart by view
        // id in onClick.
        mAddButton.setOnClickListener(this);

        mNutrition_view.setOnClickListener(this);
        mIncreaseQuantity.setOnClickListener(this);
        mDecreaseQuantity.setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is reused, so an existing loader with its last result is kept across
        // re-creation instead of starting a new load.
        getLoaderManager().initLoader(0, null, mProductCallbacks);

    }

    /**
     * The cart topic includes the store id, so only this store's cart events reach mCartObserver.
     * Errors in either stream are only logged.
     */
    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        // Subscribe to cart and variant events.
        subscriptions.add(eventBus.filter("cart/" + mStoreId).subscribe(mCartObserver,throwable -> {
           Log.e(TAG, "RADLOG ERROR subscribing to cart: "+throwable.toString());
        }));
        subscriptions.add(eventBus.filter("variant").subscribe(mVariantObserver,throwable -> {
            Log.e(TAG, "RADLOG ERROR subscribing to variant: "+throwable.toString());
        }));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.share, menu);
        // Tints the share icon and, as a side effect, fetches the loyalty program name.
        setShareIconColor(menu.findItem(R.id.action_share));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            case R.id.action_share:
                // Sharing does nothing until a listing with a product has loaded. The item is
                // still reported as handled.
                if(mInStore != null && mInStore.getProduct() != null) {
                    mAnalytics.segmentEvent("Shared Product", "id", mInStore.getProduct().getId(), "name", mInStore.getProduct().getName(), "price", mInStore.getListPrice());
                    Intent intent = new Intent(getActivity(), ShareSelectionActivity.class);

                    // The share link is built from the listing's retailer id and product id.
                    String link = String.format("https://beta.shop.example/?retailer=%s&cpin=%s", mInStore.getStore().getRetailer(), mInStore.getProduct().getId());
                    String encodeLink = "<a href=\"" + link + "\">" + link + "</a>";

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Found it on Elvetro!");
                    // Html.fromHtml turns the anchor into a Spanned, and %s formats it with
                    // toString, so the shared text contains the link as plain text.
                    intent.putExtra(Intent.EXTRA_TEXT, String.format("I found %s on Elvetro. %s", mInStore.getProduct().getName(), Html.fromHtml(encodeLink)));
                    startActivity(intent);
                }
                // The share action is always reported as handled, even when nothing was sent.
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }


        return result;
    }

    /**
     * Fills every product view from mInStore, so it must only run after mInStore is set. It also
     * calls updateAddButton, so cart state is refreshed on every repopulate.
     */
    final void populateProductViews()
    {
        // The nutrition link appears only when the product has nutrition HTML. onClick passes that
        // HTML on to the web view fragment.
        if(mInStore.getProduct().getNutrition_html() != null ) {
            mNutrition_view.setVisibility(View.VISIBLE);
        } else {
            mNutrition_view.setVisibility(View.GONE);
        }
        // Update the image pager.
        mImagePagerView.setAdapter(new ImagePager(mInStore.getProduct()));

        // Hide these by default.
        mOldPriceView.setVisibility(View.GONE);
        mSaveView.setVisibility(View.GONE);

        Product.Restrictions restrictions = mInStore.getProduct().getRestrictions();
        // The age notice is only ever set visible here, and only when a minimum age above zero is
        // given.
        if (restrictions != null)
        {
            if (restrictions.min_age > 0)
            {
                mAgeLimit.setText(getString(R.string.age_limit_text, String.valueOf(restrictions.min_age)));
                mAgeLimit.setVisibility(View.VISIBLE);
            }
        }
        // Setup the page indicator.
        if (mInStore.getProduct().getImageCount() > 1) {
            mPageIndicator.setVisibility(View.VISIBLE);
            mPageIndicator.setViewPager(mImagePagerView);
        }
        updateAddButton();

        // Text labels.
        mNameView.setText(mInStore.getProduct().getName());

        // Price.
        SpannableStringBuilder sb = new SpannableStringBuilder();

        String price = mInStore.getFormattedPrice();
        // The struck-out list price appears only for an on-sale listing whose formatted list price
        // differs from the formatted current price. For example, a list price of "$5.00" with a
        // price of "$4.00" shows "$5.00" struck out next to "$4.00".
        if (mInStore.isOnSale() && !mInStore.getFormattedListPrice().equals(price)) // don't show list price if it equals sale price
        {
            mOldPriceView.setVisibility(View.VISIBLE);
            mSaveView.setVisibility(View.VISIBLE);

            String listPrice = mInStore.getFormattedListPrice();
            sb.append(listPrice);
            sb.append(" ");
            // The strike covers only the list price characters and not the trailing space.
            sb.setSpan(mStrikeSpan, 0, listPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mOldPriceView.setText(sb);
        }
        // The current formatted price is always shown, whether or not the listing is on sale.
        mStatusView.setText(price);

        // Address.
        SpannableStringBuilder addressText = new SpannableStringBuilder();
        // Mall stores use their plain address string. Other stores use the first line of their
        // address object. Both are shortened by getFormattedPlaceName.
        if (mInStore.getStore().isMall()) {
            addressText.append(" at ").append(mInStore.getStore().getName()).append(", ").append(getFormattedPlaceName(mInStore.getStore().getAddress()));
        }
        else {
            addressText.append(" at ").append(mInStore.getStore().getName()).append(", ").append(getFormattedPlaceName(mInStore.getStore().getAddressObj().getLine1()));
        }
        mAddressView.setText(addressText);

        String description = mInStore.getProduct().getDescription();
        // Both the header and the body are hidden when the description is null or empty, so no
        // empty section appears.
        if (TextUtils.isEmpty(description)) {
            mDescriptionHeader.setVisibility(View.GONE);
            mDescriptionView.setVisibility(View.GONE);



        }
        else {
            mDescriptionView.setText(description);
            mDescriptionHeader.setVisibility(View.VISIBLE);
            mDescriptionView.setVisibility(View.VISIBLE);

        }

        String overview = mInStore.getProduct().getOverview();
        final String details = mInStore.getProduct().getDetailsString();
        if (TextUtils.isEmpty(overview) && TextUtils.isEmpty(details))
        {
            mOverviewHeader.setVisibility(View.GONE);
            mOverviewView.setVisibility(View.GONE);
        }
        else
        {
            // Overview and details are joined with no separator between them.
            mOverviewView.setText(overview+details);

        }
        //UPC for restaurants is not needed.
        if(!(storeRetailer != null && storeRetailer.getMerchantType() == Merchant.RESTAURANT.type)) {
            mSkuView.setText(mInStore.getProduct().getProductSku());
            mSkuView.setVisibility(View.VISIBLE);
        }
        else{
            mSkuView.setVisibility(View.GONE);
        }
    }

    // Drops the house number, abbreviates directions and removes street types.
    private String getFormattedPlaceName(String address){
         // Returns an empty string for a null or empty address.
         String formattedPlaceName="";

         if (address != null && !address.equals("")){
             StringBuilder replacedWordsBuilder = new StringBuilder();
             // Splitting with a limit of 2 separates off the first token, which is dropped. For
             // example, "12 Oak Ave" leaves "Oak Ave", and a one-word address leaves nothing.
             String[] replaceAddress = address.split(" ",2);
             String[] addressArray = (replaceAddress.length > 1 ? replaceAddress[1] : "").split(" ");
             for (String word : addressArray){
                 String replacedWord=word;
                 // Both resource arrays are reloaded for every word, and entries are matched
                 // against the lowercased word.
                 List<String> directionArray = Arrays.asList(getResources().getStringArray(R.array.direction_label));
                 List<String> streetTypesArray = Arrays.asList(getResources().getStringArray(R.array.street_types));
                 if(directionArray.contains(word.toLowerCase())){
                     // A direction word keeps only its first character as written. If "north" is
                     // listed, "North" becomes "N".
                     char abbreviation = word.charAt(0);
                     replacedWord = abbreviation+"";
                 }else if(streetTypesArray.contains(word.toLowerCase())){
                     // A listed street type becomes an empty word. The following space is still
                     // appended.
                     replacedWord ="";
                 }
                 replacedWordsBuilder.append(replacedWord+" ");
             }

             // Second pass over the abbreviated words. These are matched in uppercase against a
             // separate replacement list.
             String[] string = replacedWordsBuilder.toString().split(" ");
             String finalValue= "";
             for (int position=0;position<=string.length-1;position++){
               List<String> directionLabels = Arrays.asList(getResources().getStringArray(R.array.direction_label_replace));
               // A word found in the replacement list is kept only when the next word is also in
               // the list, and then the two are joined without a space. Assuming "N" and "W" are
               // both listed, "N W Oak" becomes "NW Oak". The lone "W" at position 1 is dropped
               // because "Oak" is not listed. A listed word in last position is always dropped.
               if(directionLabels.contains(string[position].toUpperCase())){
                     if(position<string.length-1){
                         if(directionLabels.contains(string[position+1].toUpperCase())){
                             finalValue += " "+string[position]+string[position+1];
                         }else if(position==0){
                             finalValue = "" + finalValue;
                         }
                     }
                 }else {
                    // Words not found in the replacement list are kept, with a leading space that
                    // trim removes at the end.
                    finalValue +=" "+string[position];
                   }
             }
             formattedPlaceName = finalValue.trim();
         }
        return formattedPlaceName;
    }

    private void createVariantsViews()
    {
        // Does nothing until a variant set with option data exists. It appends views to
        // mVariantLayout and records them in mVariantViewMap.
        if (mVariantSet != null && mVariantSet.getVariantData().size() > 0) {
            int visibleOptions = 0;
            for (Map.Entry<String, Map<String, List<Variant.ValuesEncoded>>> entry : mVariantSet.getVariantData().entrySet()) {
                // An option with fewer than two values offers no choice, so it gets no selector
                // and does not count towards showing the options header.
                if (entry.getValue().size() >= 2) {
                    visibleOptions++;
                    final VariantView variantView = (VariantView) View.inflate(getActivity(),
                            R.layout.variant_view, null);
                    mVariantLayout.addView(variantView);

                    variantView.setVariantLabel(entry.getKey());
                    mVariantViewMap.put(entry.getKey(), variantView);
                    variantView.setOnClickListener(v -> {
                        // Re-selects the current value before navigating, then passes the label
                        // and current value to VariantFragment. VariantFragment replaces this
                        // screen on the back stack.
                        mVariantSet.onVariantSelected(entry.getKey(), mVariantSet.getSelectedValue(entry.getKey()));
                        final Bundle args = new Bundle();
                        args.putString("label", entry.getKey());
                        args.putString("size", mVariantSet.getSelectedValue(entry.getKey()));

                        Fragment fragment = Fragment.instantiate(getActivity(), VariantFragment.class.getName(), args);
                        FragmentManager fragmentManager = getFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment)
                                .addToBackStack(null)
                                .commit();
                    });
                }
            }
            // The "Options" header is shown only when at least one selector was created.
            if (visibleOptions > 0) {
                mOptionsHeader.setVisibility(View.VISIBLE);
            } else {
                mOptionsHeader.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Triggered by "variant" bus events. It relies on mVariantSet from a finished load. mProductId
     * follows the selected variant, so later cart lookups and analytics use the variant's own id.
     */
    public void onVariantSelected() {

        mInStore = mVariantSet.getSelectedProduct();
        mProductId = mInStore.getProduct().getId();

        // Track analytics for Segment
        mAnalytics.segmentEvent("Viewed Product", "id", mProductId, "name", mInStore.getProduct().getName(), "price", mInStore.getListPrice());

        // Track analytics for Facebook
        mAnalytics.facebookProductEvent("fb_mobile_content_view",
                mInStore.getListPrice() / 100f, "fb_currency", "USD",
                "fb_content_type", "product",
                "fb_content_id", mInStore.getProduct().getId()
        );

        // Selectors are updated first, and then every product view is refilled for the new
        // listing.
        updateVariantSelections();
        populateProductViews();
    }

    /**
     * Pushes the variant set's current value for each option into its selector. Options without a
     * selector, those with fewer than two values, are skipped.
     */
    public void updateVariantSelections() {

        if(mVariantSet != null) {
            for (Map.Entry<String, Variant.ValuesEncoded> entry : mVariantSet.getSelectionConfig().entrySet()) {
                if (mVariantViewMap.containsKey(entry.getKey())) {
                    VariantView variantView = mVariantViewMap.get(entry.getKey());
                    variantView.setVariant(entry.getValue());
                }
            }
        }
    }

    /**
     * Re-reads the cart line for mProductId on every call. When the product is in the cart, it
     * hides the add bar and shows the cart quantity. Otherwise it shows the add bar.
     */
    final void updateAddButton() {
        if(mCartManager.hasCart(mStoreId)){
                product = mCartManager.getCart(mStoreId).getProduct(mProductId);
        }else{
            product = null;
        }

        if (product != null) {
            Log.d(TAG , "inside updateAddButton");

            mBottomActions.setVisibility(View.GONE);
            mQuantityView.setText(String.valueOf(product.getQuantity()));
            Log.d(TAG , "Quantity Updated");

        } else {
            mBottomActions.setVisibility(View.VISIBLE);
        }
    }
    public void populatePromos() {

        // Nothing happens without a valid promo. Views from an earlier promo are not hidden here.
        if (promos != null && promos.promoValid()) {
            mPromoView.setVisibility(View.VISIBLE);
            mBadgeType.setText(promos.getBadgeDescSingleLine());
            mLoyaltyCardName.setText(String.format(" %1$s %2$s", "with", loyaltyCardName));
            mPromoDesc.setText(promos.getDesc());

            // For a "save" badge, the current price is struck out and replaced by the promo price.
            // This happens only when the promo price formats differently from the current price.
            // Otherwise the old-price view is hidden.
            if (promos.getBadgeType().equals("save") && !promos.salePriceForProductPrice(mInStore.getPrice()).equals(mInStore.getFormattedPrice())) {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(mInStore.getFormattedPrice());
                sb.append(" ");
                sb.setSpan(mStrikeSpan, 0, mInStore.getFormattedPrice().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mOldPriceView.setText(sb);
                mStatusView.setText(promos.salePriceForProductPrice(mInStore.getPrice()));
                mOldPriceView.setVisibility(View.VISIBLE);
            } else {
                mOldPriceView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.nutrition_view :
                Bundle args = new Bundle();
                // Passes the nutrition HTML and the product name to the web view fragment, which
                // replaces this screen on the back stack.
                args.putString("com.elvetro.EXTRA_PRODUCT_HTML", mInStore.getProduct().getNutrition_html());
                args.putString("com.elvetro.EXTRA_PRODUCT_NAME", mInStore.getProduct().getName());

                Fragment fragment = Fragment.instantiate(getActivity(),WebViewHtmlFrgment.class.getName(),args);
                FragmentManager fragmentManager = getFragmentManager();

                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame,fragment)
                        .addToBackStack(null)
                        .commit();
                break;

            case R.id.button_reduce_item:
                Log.d(TAG , "clicked buton reduce item");
                // Both buttons are greyed out while the change is pending. The cart observer
                // restores the primary tint when the Quantity or Remove event arrives.
                mIncreaseQuantity.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_medium_gray), PorterDuff.Mode.SRC_ATOP);
                mDecreaseQuantity.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_medium_gray), PorterDuff.Mode.SRC_ATOP);
                updateProductQuantity(false);
                break;

            case R.id.button_add_item:
                Log.d(TAG , "clicked buton add item");
                // The cart is looked up by the listing's store id rather than mStoreId.
                Cart cart = mCartManager.getCart(mInStore.getStoreId());

                // Rejects the increase when one more product would exceed the limit. With a count
                // of 10 and a limit of 10, 11 > 10 fails. A failed Add event carrying the message
                // is posted instead, which the observer shows and which re-enables the add button.
                if (cart != null && cart.getProductCount()+1 > cart.getProductLimit()) {
                    Bundle args1 = new Bundle();
                    args1.putString("com.elvetro.EXTRA_MESSAGE", Elvetro.getApp().getString(R.string.error_cart_max_products, cart.getProductLimit()));
                    Elvetro.getApp().getEventBus().event(new Event<>("cart/" + mInStore.getStoreId(), Type.Add, Status.Failure, args1));
                    return;
                }
                mIncreaseQuantity.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_medium_gray), PorterDuff.Mode.SRC_ATOP);
                mDecreaseQuantity.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_medium_gray), PorterDuff.Mode.SRC_ATOP);
                updateProductQuantity(true);
                break;

            case R.id.button_add:
                Log.d(TAG , "button add");
                mAnalytics.segmentEvent("Product Detail Add To Cart", "product_id", mProductId);
                // Only the NotInCart status is acted on. Any other status leaves the cart
                // unchanged after the analytics call.
                switch (mCartManager.getProductStatus(mInStore))
                {
                    case NotInCart:
                        // Check product count in relation to product limit.
                        Cart cart1 = mCartManager.getCart(mInStore.getStoreId());
                        // The same product-limit check as the increase button, applied before the
                        // first add.
                        if (cart1 != null && cart1.getProductCount()+1 > cart1.getProductLimit()) {
                            Bundle args1 = new Bundle();
                            args1.putString("com.elvetro.EXTRA_MESSAGE", Elvetro.getApp().getString(R.string.error_cart_max_products, cart1.getProductLimit()));
                            Elvetro.getApp().getEventBus().event(new Event<>("cart/" + mInStore.getStoreId(), Type.Add, Status.Failure, args1));
                            return;
                        }

                        // When addProduct returns a dialog, it is shown under the tag
                        // "frag_quantity". Otherwise the add proceeds without user input.
                        DialogFragment fragment1 = mCartManager.addProduct(mInStore, 1);
                        if (fragment1 != null) {
                            fragment1.show(getFragmentManager(), "frag_quantity");
                        }
                        break;

                }
                break;

            default:
        }
    }

    /**
     * Position semantics depend on whether the product is in the cart. If it is, the position
     * equals the quantity and position 0 removes it and opens the store screen. If it is not, the
     * quantity is position + 1, so position 2 means 3.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {

        if (product != null) {
            // Reselecting the current quantity returns early, so no analytics event is sent.
            if (mQuantity == position) {
                return;
            }
            if (position == 0) {
                mCart.removeProduct(mProductId);
                showStoreDetail(mStoreId);
            }
            mQuantity = position;
        } else {
            if (mQuantity ==  position+1) {
                return;
            }
            mQuantity = position+1;
        }

        // Track analytics for Segment
        mAnalytics.segmentEvent("Product Detail Change Quantity", "product_id", mProductId, "new_quantity", mQuantity);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    // Internal methods.
    private void addToCart()
    {
        // Adds at most once per fragment, because the flag is cleared before the add. The add is
        // posted so that the dialog is shown outside the loader callback.
        Log.d(TAG,"adding to cart");
        if (mAddToCart)
        {
            mAddToCart = false;
            mHandler.post(() ->
            {
                // Adds one unit of the listing loaded last. When addProduct returns a dialog, it
                // is shown.
                DialogFragment quantity = mCartManager.addProduct(mInStore, 1);
                if (quantity != null)
                {
                    quantity.show(getFragmentManager(), null);
                }
            });
        }
    }

    /**
     * The parameter shadows the field of the same name. The store screen replaces this one under
     * the tag "store_detail" and can be left with back.
     */
    public void showStoreDetail(String mStoreId) {
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
        StoreDetailFragment mStoreDetailFragment =  (StoreDetailFragment) Fragment.instantiate(getActivity(), StoreDetailFragment.class.getName(), args);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mStoreDetailFragment, "store_detail").addToBackStack(null).commit();
    }


    /**
     * Acts only when both the cart and the cart line exist. A decrease from 1 removes the line
     * instead of setting the quantity to 0. The cart observer handles the resulting Quantity or
     * Remove event.
     */
    private void updateProductQuantity(boolean isAdd){
        if(mCart != null) {
            if(isAdd){
                if (product != null) {
                    mCart.updateQuantity(mProductId,product.getQuantity()+1);
                }
            }else{
                if (product != null) {
                    if(product.getQuantity() == 1){
                        mCart.removeProduct(mProductId);
                    }else {
                        mCart.updateQuantity(mProductId, product.getQuantity() - 1);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void setShareIconColor(MenuItem item) {
        // The icon is grey until the retailer loads. It then takes the retailer's text colour, or
        // turns black if the store lookup fails.
        item.getIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_medium_gray), PorterDuff.Mode.SRC_ATOP);
        mStoreCache.get(mStoreId).subscribe(
                store -> {
                    String retailerId = store.getRetailer();
                    if(retailerId!=null) {
                        mRetailerCache.get(retailerId).subscribe(
                                ret -> {
                                    // Only the first loyalty program is used. If the retailer has
                                    // none, the name stays unset.
                                    if (!ret.loyaltyPrograms.isEmpty()) {
                                        loyaltyCardName = ret.loyaltyPrograms.get(0).getName();
                                    }
                                    item.getIcon().setColorFilter(ret.textColor.getColor(), PorterDuff.Mode.SRC_ATOP);
                                }
                                , throwable -> Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString())
                        );
                    }
                },
                throwable -> {
                    Log.e(TAG, "RADLOG ERROR : " + throwable.toString());
                    item.getIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_black), PorterDuff.Mode.SRC_ATOP);
                }
        );
    }

    // Member classes.
    class ImagePager extends PagerAdapter {
        /**
         * Fixed for the life of this adapter. populateProductViews creates a new adapter whenever
         * the listing changes.
         */
        private final Product mProduct;

        private ImagePager(Product product) {
            mProduct = product;
        }

        @Override
        public int getCount() {
            // One page per product image.
            return mProduct.getImageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are the image views themselves, so the view and its key object must be the
            // same instance.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = (ImageView) View.inflate(getActivity(), R.layout.image_view, null);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Picasso loads the image asynchronously and shows the placeholder until it arrives.
            Picasso.with(getActivity()).load(mProduct.getImage(position)).placeholder(R.drawable.ic_image_black).into(view);
            container.addView(view);
            final String imgUri = mProduct.getImage(position).toString();
            if (imgUri != null) {
                // Tapping an image opens the photo screen with this image, the product name and
                // every image URI of the product.
                view.setOnClickListener((final View v) -> {
                    Bundle args1 = new Bundle();
                    args1.putString(ProductDetailFragment.this.getString(R.string.extra_imguri), mProduct.getImage(position).toString());
                    args1.putString(ProductDetailFragment.this.getString(R.string.extra_product_name), mProduct.getName());
                    // The cast requires getAllImageUri to return an ArrayList.
                    args1.putStringArrayList(ProductDetailFragment.this.getString(R.string.extra_imguri_arraylist),(ArrayList<String>)mProduct.getAllImageUri());
                    Fragment fragment = Fragment.instantiate(getActivity(), ProductPhotoFragment.class.getName(), args1);
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                            .replace(R.id.content_frame,fragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                });
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added, which keeps the container to the
            // pages the pager holds.
            container.removeView((View) object);
        }
    }
}
