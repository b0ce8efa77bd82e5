/*
 * Builds a store's landing screen. It has a header tinted with the retailer's colors, a search
 * field, and a vertical list. The list's first row holds category and shortcut buttons, followed
 * by an optional Buy Again row and one row per popular product group. onCreate reads the store id,
 * sibling store ids, mall flag and mall color from the arguments and starts loader 5; onCreateView
 * and init then bind views for either the mall layout or the single-store layout. When the store
 * arrives, handleStoreLoaded calls setStore and fetches the retailer, whose colors reach
 * setStoreColor. Colors, loyaltyCardName and the product adapter list are fields shared by this
 * fragment, its detail adapter and two bottom sheets, and cart, search and user events drive
 * refreshes, search results and reloads.
 */
package com.elvetro.nElvetro.app.shop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.search.ElvetroSearchView;
import com.elvetro.nElvetro.app.search.StoreSearchFragment;
import com.elvetro.nElvetro.app.view.CustomBottomSheet;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Category;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreDetail;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Uses mStoreCache, mRetailerCache, mAnalytics, showMessage and the onSubscribe hook from its
 * superclass chain, since none of them is declared here.
 */
public class StoreDetailFragment extends CsFragment {

    /**
     * Tag for every Log call in this file, including those in the nested sheets and the detail
     * adapter.
     */
    private final static String TAG = "StoreDetailFragment";
    private String mTitle;
    /**
     * Null until setStore runs. populateStoreViews checks for that, while onOptionsItemSelected,
     * showSearchResult and showCategoryList assume a store is already set.
     */
    Store mStore;
    /**
     * Kept when already set before onCreate, otherwise read from EXTRA_STORE_ID. It names the cart
     * event channel, keys both cache lookups, and is compared case-insensitively with loader
     * results.
     */
    String mStoreId;
    /**
     * Ids of the sibling stores listed by StoreSelector. When null, the store name header gets no
     * click listener, so the picker cannot be opened from it.
     */
    List<String> mStoreIds;
    /**
     * Bound only in the single-store layout, where Picasso loads the header image of the retailer
     * into it.
     */
    @SuppressWarnings("unused")
    private ImageView mStoreImageView;
    /**
     * Single-store only: shows the store name and becomes visible when the app bar collapses,
     * trading places with mStoreNameList.
     */
    private TextView mNameView;
    @SuppressWarnings("unused")
    private TextView mAddressView;
    private TextView mStatusView;
    private TextView mDistanceView;
    @SuppressWarnings("unused")
    private EditText mSearchContainer;
    /**
     * Installed as the activity's support action bar in init. In mall mode it is found inside the
     * mall header, otherwise in the root view.
     */
    private Toolbar toolbarActionBar;
    /**
     * Gets a LinearLayoutManager and a decoration that pads the last row, both set in init.
     */
    RecyclerView mStoreCollection;
    /**
     * Retailer background color, 0 until setStoreColor runs. It colors the collapsed toolbar and
     * is passed as EXTRA_COLOR to child screens outside mall mode.
     */
    private int mColor;
    /**
     * Replaced by a new sheet on each departments or all-categories tap, and each new sheet gets
     * this fragment as its back reference.
     */
    private CategorySelector mCategorySelector;
    /**
     * Created in initViews with a back reference to this fragment, and shown from the store name
     * header.
     */
    private StoreSelector mStoreSelector;
    /**
     * Replaced by the detail adapter's constructor and again on every bind of the category header
     * row.
     */
    private CategoryListAdapter mCategoryAdapter;
    /**
     * Holds only the adapter created by the most recent product row bind;
     * productCollectionAdapters keeps every one of them.
     */
    private ProductCollectionAdapter mProductCollectionAdapter;
    /**
     * Created in onCreate, before any view exists, and handed to every CategorySelector as its
     * list adapter.
     */
    CategoryListAdapter mAllCategoryAdapter;
    private TextView mStoreSelectorView;
    private ImageView mDownArrow;
    private RatingBar mRating;
    /**
     * The rating bar's layered progress drawable. init tints layer 2 white, and StoreSelector's
     * rows overwrite this field with their own rating drawables.
     */
    private LayerDrawable mLayerDrawable;
    private TextView mDelivery;
    private Toolbar mSearchViewContainer;
    /**
     * From EXTRA_IS_MALL_STORE, false when absent. It chooses the mall header or the single-store
     * header and decides which color child screens receive.
     */
    private boolean isFromMall;
    private  TextView mMallName;
    /**
     * From EXTRA_COLOR, 0 when absent. In mall mode it paints the toolbar and search bar and is
     * passed to child screens; every product adapter also receives it.
     */
    private  int mMallColor;
    private  CollapsingToolbarLayout mContainerMallView;
    /**
     * Retailer text color, 0 until setStoreColor runs. It tints icons, header text and the info
     * menu icon.
     */
    private int mTextColor;
    private LinearLayout mStoreNameList;
    private FrameLayout mActionBarBackground;
    private LinearLayout mHeaderView;
    /**
     * Kept in a field after being added to appBarLayout, which exists only in single-store mode.
     */
    private AppBarLayout.OnOffsetChangedListener mAppBarOffsetListener;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    /**
     * Created in onCreateView; handleTouch opens its toolbar search and gives it the store name
     * and id.
     */
    private ElvetroSearchView mElvetroSearchView;
    /**
     * May still be null when loader results or cart events arrive; onLoadFinished and the cart
     * Remove case check it for null before writing to it.
     */
    StoreDetailAdapter mStoreDetailAdapter;
    /**
     * Grows by one each time a product row is bound, rebinds included. Cart events and onResume
     * run a refresher over every entry.
     */
    private  List<ProductCollectionAdapter> productCollectionAdapters = new ArrayList<>();
    /**
     * Set to child 1 in mall mode; otherwise it keeps the child the layout starts with.
     */
    private ViewSwitcher mSwitcher;
    /**
     * First bound from the landing layout with child 0 shown. A CategorySelector later overwrites
     * it with its own empty view.
     */
    ViewSwitcher mEmptyView;
    /**
     * Holds the same list the store picker's adapter was filled from, so a row position in the
     * picker indexes both.
     */
    List<Store> mStores;
    /**
     * Written by loader results and by every retailer lookup that has loyalty programs, taking the
     * first program's name. It is read when product adapters are created, so rows bound earlier
     * keep the older value.
     */
    String loyaltyCardName;

    /**
     * Built during field initialization, before onCreate, with this fragment passed in; init
     * attaches it to the search field.
     */
    private View.OnTouchListener mSearchListener = StoreDetailTouchListener.create(this);

    /**
     * Opens the toolbar search and toggles the soft keyboard. The query hint and store id are
     * passed only once mStore is loaded. Returns false so the touch is reported as not consumed.
     */
    static boolean handleTouch(StoreDetailFragment fragment, View view, MotionEvent event) {
        fragment.mElvetroSearchView.loadToolBarSearch();
        fragment.showKeyboard();
        if (fragment.mStore != null) {
            fragment.mElvetroSearchView.setQueryHint(fragment.mStore.getName());
            fragment.mElvetroSearchView.setStoreId(fragment.mStoreId);
        }
        return false;
    }

    /**
     * Handles events on this store's cart channel. Add acts only while the fragment is resumed:
     * with data it shows a message and runs the first refresher over every product adapter, and
     * without data it runs the second. Remove runs the third refresher only on success and only
     * once the detail adapter exists. Other event types are ignored.
     */
    private Action1<Event> mCartObserver = new Action1<Event>() {

        @Override
        public void call(Event event) {
            switch (event.type) {
                case Add:
                    if (isResumed() && event.data != null) {
                        showMessage(event, getFragmentManager());
                        Stream.of(productCollectionAdapters).forEach(StoreDetailFirstAdapterRefresher.create());
                    } else if (isResumed()) {
                        Stream.of(productCollectionAdapters).forEach(StoreDetailSecondAdapterRefresher.create());
                    }
                    break;
                case Remove:
                    if (mStoreDetailAdapter != null && event.status == Status.Success) {
                        Stream.of(productCollectionAdapters).forEach(StoreDetailThirdAdapterRefresher.create());
                    }
                    break;
                default:
                    break;
            }
        }
    };



    private Action1<Event> mSearchObserver = StoreDetailSearchEventAction.create(this);

    /**
     * Only SearchStore events act. Their data bundle goes to showSearchResult, which requires
     * mStore to be loaded.
     */
    static void handleSearchEvent(StoreDetailFragment fragment, Event event) {
        switch (event.type) {
            case SearchStore:
                fragment.showSearchResult(event.data);
                break;
            default:
                break;
        }
    }

    /**
     * Loader id 5 is shared by initLoader in onCreate and restartLoader in handleUserEvent. Both
     * must keep using this same id, and both load through StoreDetailLoaderCallbacks, which also
     * creates the detail adapter that these callbacks never create.
     */
    private LoaderManager.LoaderCallbacks<StoreDetail> mStoreListCallbacks = new LoaderManager.LoaderCallbacks<StoreDetail>() {
        @Override
        public Loader<StoreDetail> onCreateLoader(int i, Bundle bundle) {
            // The loader takes its ids from fields, not from the bundle, so mStoreIds and mStoreId
            // must be set, as onCreate does, before the loader is created.
            return new StoreDetailLoader( getContext(), mStoreIds, mStoreId);
        }

        @Override
        public void onLoadFinished(Loader<StoreDetail> loader, StoreDetail storeDetail) {
            // Store fields are applied only when the result carries a non-empty store id. The
            // buy-again list and the store picker below are refreshed either way.
            if (storeDetail.getStoreId()!= null && !storeDetail.getStoreId().isEmpty() ) {
                loyaltyCardName = storeDetail.getLoyaltyProgramName();

                // Only a result for the store this screen shows replaces mStore; the id comparison
                // ignores case.
                if (storeDetail.getStoreId().equalsIgnoreCase(mStoreId))
                    setStore(storeDetail.getStore());
                if (mStoreDetailAdapter != null) {
                    mStoreDetailAdapter.store = storeDetail.getStore();
                    // Mall stores request 6 popular groups and single stores 3, both of the
                    // Popular type.
                    List<Store.ProductType.ProductList> popularProducts = storeDetail.getStore().getProductList((isFromMall) ? 6 : 3, Store.ProductType.Popular);
                    mStoreDetailAdapter.mPopularProducts = popularProducts;
                }

            }
            // Turns recent purchases into InStore rows, keeping only those whose product is
            // present in the result.
            List<InStore> buyAgainProducts = productDataToInStore(storeDetail.getRecentPurchasedItems());
            if (mStoreDetailAdapter != null) mStoreDetailAdapter.inStoreListBuyAgain = buyAgainProducts;
            StoreDetailFragment.this.mStoreDetailAdapter.notifyDataSetChanged();
            // Clearing before addAll keeps the picker list from gathering duplicates across
            // reloads.
            mStoreSelector.mStoreSelectorListAdapter.clear();
            mStoreSelector.mStoreSelectorListAdapter.addAll(storeDetail.getStores());
            mStoreSelector.mStoreSelectorListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<StoreDetail> loader) {

        }
    };

    /**
     * Returns a new list of the entries of productData.inStores that pass the predicate built from
     * productData, in their original order, each handed to the consumer built from the same data.
     * An empty inStores gives an empty list.
     */
    final List<InStore> productDataToInStore(ProductData productData) {
        ArrayList<InStore> inStores = new ArrayList<>();
        Stream.of(productData.inStores)
                .filter(StoreDetailProductPredicate.create(productData))
                .forEach(StoreDetailInStoreConsumer.create(productData, inStores));

        return inStores;
    }

    /**
     * A row passes only when its cpin is a key of the products map.
     */
    static boolean matchesProduct(ProductData productData, InStore store) {
        return productData.products.containsKey(store.getCpin());
    }

    /**
     * Looks the product up by cpin, stamps the cpin on it as its id and links it to the row. The
     * store is linked only when a stores map exists, looked up by csin, and the row is then
     * appended. Each row must already have passed matchesProduct, or the lookup can return null
     * and setId throws.
     */
    static void addMatchingInStore(ProductData productData, ArrayList<InStore> inStores, InStore store) {
        Product product = productData.products.get(store.getCpin());
        product.setId(store.getCpin());
        store.setProduct(product);
        if (productData.stores != null) {
            store.setStore(productData.stores.get(store.getCsin()));
        }
        inStores.add(store);
    }


    private Action1<Event> mUserObserver = StoreDetailUserEventAction.create(this);

    /**
     * Only successful Fetch events act; other types and failed fetches are ignored.
     */
    static void handleUserEvent(StoreDetailFragment fragment, Event event) {
        switch (event.type) {
            case Fetch:
                if (Status.Success == event.status) {
                    // A successful user fetch drops the current store detail load and starts a new
                    // one.
                    fragment.getLoaderManager().restartLoader(5, null, new StoreDetailLoaderCallbacks(fragment));
                }
                break;
        }
    }

    @Override
    protected String getScreenName() {
        return "Store Detail";
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Makes the framework call onCreateOptionsMenu, which adds the info action.
        setHasOptionsMenu(true);
        // An id already set on the field wins over the argument.
        if (mStoreId == null) {
            mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        }

        // The arguments bundle is required, since each read dereferences getArguments without a
        // null check. A missing boolean reads as false and a missing int as 0.
        mTitle = getArguments().getString("com.elvetro.EXTRA_TITLE");
        mStoreIds = getArguments().getStringArrayList("com.elvetro.EXTRA_STORE_IDS");
        isFromMall = getArguments().getBoolean("com.elvetro.EXTRA_IS_MALL_STORE");
        mMallColor = getArguments().getInt("com.elvetro.EXTRA_COLOR");

        // A single instance, so every CategorySelector shown later lists from the same adapter.
        mAllCategoryAdapter = new CategoryListAdapter(getContext(), R.layout.list_item_category_text, null);

        getLoaderManager().initLoader(5, null, new StoreDetailLoaderCallbacks(this));
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        subscriptions.add(
                eventBus.filter("cart/" + mStoreId)
                        .subscribe(mCartObserver, StoreDetailCartSubscribeErrorAction.create())
        );

        subscriptions.add(
                eventBus.filter("search")
                        .subscribe(mSearchObserver, StoreDetailSearchSubscribeErrorAction.create())
        );

        subscriptions.add(
                eventBus.filter("user")
                        .subscribe(mUserObserver, StoreDetailUserSubscribeErrorAction.create())
        );
    }

    /**
     * This and the next two loggers write the failing channel name and the throwable text at error
     * level.
     */
    static void logCartSubscribeError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to cart/: " + throwable.toString());
    }

    static void logSearchSubscribeError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to search: " + throwable.toString());
    }

    static void logUserSubscribeError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to user: " + throwable.toString());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated with a null parent, so the root's layout parameters are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.view_store_detail_landing, null);
        mElvetroSearchView = new ElvetroSearchView(getActivity(), inflater, "", 1);
        mSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);
        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
        mEmptyView.setDisplayedChild(0);
        // init runs before the view is returned, so every view field it binds is ready when
        // onViewCreated calls initViews.
        init(view);
        return view;
    }

    /**
     * Binds the fields of one of two layouts and installs the toolbar as the action bar;
     * everything is skipped when no activity is attached. Mall mode binds only the title, toolbar,
     * search field, list and search bar inside the mall header, so the single-store header fields
     * stay null.
     */
    private void init(View view) {

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if(activity != null) {
            // Mall mode shows switcher child 1 and looks its views up inside the mall header
            // rather than the root.
            if (isFromMall) {
                mSwitcher.setDisplayedChild(1);
                mMallName = (TextView) view.findViewById(R.id.text_title);
                mContainerMallView = (CollapsingToolbarLayout) view.findViewById(R.id.container_mall_header);
                toolbarActionBar = (Toolbar) mContainerMallView.findViewById(R.id.toolbar);
                activity.setSupportActionBar(toolbarActionBar);

                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle(null);
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    toolbarActionBar.setNavigationOnClickListener(StoreDetailInitClickListener.create(this));
                    // In mall mode the back arrow is tinted white for good; the single-store
                    // branch tints it with mTextColor, which setStoreColor later replaces.
                    Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_white), PorterDuff.Mode.SRC_ATOP);
                    activity.getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
                mMallName.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_white));
                mSearchContainer = (EditText) mContainerMallView.findViewById(R.id.edit_search_view);
                mStoreCollection = (RecyclerView) mContainerMallView.findViewById(R.id.list);
                mSearchViewContainer = (Toolbar) mContainerMallView.findViewById(R.id.technique_search);

            } else {
                mSearchContainer = (EditText) view.findViewById(R.id.edit_search_view);
                mStoreImageView = (ImageView) view.findViewById(R.id.image_store_image);
                mNameView = (TextView) view.findViewById(R.id.text_name_view);
                mAddressView = (TextView) view.findViewById(R.id.address_view);
                mStoreSelectorView = (TextView) view.findViewById(R.id.text_store_selector);
                mStatusView = (TextView) view.findViewById(R.id.text_status_view);
                mDistanceView = (TextView) view.findViewById(R.id.text_distance_view);
                mDelivery = (TextView) view.findViewById(R.id.delivery_text);
                mRating = (RatingBar) view.findViewById(R.id.rating);
                mLayerDrawable = (LayerDrawable) mRating.getProgressDrawable();
                // Layer 2 of the rating drawable is tinted white here; setStoreColor later applies
                // the text color to the drawable as a whole.
                mLayerDrawable.getDrawable(2).setColorFilter(ContextCompat.getColor(activity, R.color.cs_white), PorterDuff.Mode.SRC_ATOP);
                collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.first_collapse);
                appBarLayout = (AppBarLayout) view.findViewById(R.id.my_appbar_container_2);
                mActionBarBackground = (FrameLayout) view.findViewById(R.id.action_bar_background);
                mStoreNameList = (LinearLayout) view.findViewById(R.id.container_linear_layout_store_name_list);
                mHeaderView = (LinearLayout) view.findViewById(R.id.container_linear_layout_header_view);

                toolbarActionBar = (Toolbar) view.findViewById(R.id.toolbar);
                activity.setSupportActionBar(toolbarActionBar);
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    toolbarActionBar.setNavigationOnClickListener(StoreDetailInitOtherClickListener.create(this));

                    Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    // mTextColor is still 0 here unless setStoreColor has already run, so this
                    // arrow is replaced once the retailer colors arrive.
                    upArrow.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
                    activity.getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }

                mStoreCollection = (RecyclerView) view.findViewById(R.id.list);
                mSearchViewContainer = (Toolbar) view.findViewById(R.id.technique_search);
            }

            // Runs for both layouts, because mStoreCollection was bound in whichever branch ran
            // above.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            mStoreCollection.setLayoutManager(mLayoutManager);

            // The last row gets a bottom gap of the dp130 dimension, truncated to whole pixels by
            // the int cast.
            float offsetPx = getResources().getDimension(R.dimen.dp130);
            BottomOffsetDecoration bottomOffsetDecoration = new BottomOffsetDecoration((int) offsetPx);
            mStoreCollection.addItemDecoration(bottomOffsetDecoration);

            // Looked up from the root in both modes; setStoreColor tints it only outside mall
            // mode.
            mDownArrow = (ImageView) view.findViewById(R.id.image_down_arrow);

            // The search and mic icons go at the left and right of the search field, both tinted
            // with the dark icon color used for the hint.
            Drawable iconLeft = Util.getCustomDrawableColor(activity, R.drawable.ic_search_black_24dp, R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN);
            Drawable iconRight = Util.getCustomDrawableColor(activity, R.drawable.ic_mic_black_24dp, R.color.cs_icon_tint_color_dark, PorterDuff.Mode.DST_IN);

            mSearchContainer.setCompoundDrawablesWithIntrinsicBounds(iconLeft, null, iconRight, null);
            mSearchContainer.setHintTextColor(ContextCompat.getColor(activity, R.color.cs_icon_tint_color_dark));

            // A touch on the field opens the toolbar search through mSearchListener.
            mSearchContainer.setOnTouchListener(mSearchListener);
        }
    }

    /**
     * Both navigation handlers call the activity's back press. onResume later swaps the
     * single-store one for handleResumeClick.
     */
    static void handleInitClick(StoreDetailFragment fragment, View view1) {
        fragment.getActivity().onBackPressed();
    }

    static void handleInitOtherClick(StoreDetailFragment fragment, View view1) {
        fragment.getActivity().onBackPressed();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        // The refresher is applied to each recorded product adapter, stale rebinds included.
        if (productCollectionAdapters != null && !productCollectionAdapters.isEmpty())
            Stream.of(productCollectionAdapters).forEach(StoreDetailAdapterRefreshConsumer.create());
        hideSoftKeyboard();

        Activity activity = getActivity();

        if (activity != null) {

            ((StoreListActivity) getActivity()).hideSoftKeyboard();
            ((StoreListActivity) getActivity()).showBottomBar();
            ((StoreListActivity) getActivity()).selectBottomBarIcon(0);

            // Outside mall mode the navigation icon is rebound here, so after the first resume it
            // calls setSelection(0) on the activity instead of going back.
            if (!isFromMall) {
                toolbarActionBar.setNavigationOnClickListener(StoreDetailResumeClickListener.create(this));
            }
        }
    }

    static void handleResumeClick(StoreDetailFragment fragment, View view1) {
        ((StoreListActivity) fragment.getActivity()).setSelection(0);
    }

    /**
     * toggleSoftInput flips the keyboard state, so a call while the keyboard is already open
     * closes it.
     */
    public void showKeyboard() {

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); //its use for keyboard open or hide
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Needs both an activity and a view, since the window token comes from getView; without either
     * it does nothing.
     */
    public void hideSoftKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getView() != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    /**
     * Creates the store picker, wires the header tap and app bar listener in single-store mode,
     * and subscribes to the store cache for mStoreId.
     */
    private void initViews() {

        mStoreSelector = new StoreSelector();
        mStoreSelector.fragment = this;

        // The header opens the picker only when sibling ids exist and the screen is not a mall
        // store, whose layout has no such header.
        if (mStoreIds != null && !isFromMall ) {
            mStoreNameList.setOnClickListener(StoreDetailViewsClickListener.create(this));
        }

        mStoreCache.get(mStoreId).subscribe(StoreDetailStoreAction.create(this));

        if (!isFromMall) {

            // Only the single-store layout has the collapsing app bar this listener watches.
            mAppBarOffsetListener = StoreDetailOffsetListener.create(this);

            appBarLayout.addOnOffsetChangedListener(mAppBarOffsetListener);
        }

    }

    /**
     * The isAdded check keeps a second tap from showing the same sheet while it is already open.
     */
    static void handleInitViewsClick(StoreDetailFragment fragment, View v) {
        if (!fragment.mStoreSelector.isAdded()) {
            fragment.mStoreSelector.show(fragment.getFragmentManager(), null);
        }
    }

    /**
     * Sets the store first, so the header text is filled before the retailer colors arrive, then
     * fetches the retailer named by the store.
     */
    static void handleStoreLoaded(StoreDetailFragment fragment, Store store) {
        fragment.setStore(store);
        fragment.mRetailerCache.get(store.getRetailer())
                .subscribe(StoreDetailRetailerReceivedAction.create(fragment), StoreDetailRetailerReceiveErrorAction.create());
    }

    /**
     * Applies the retailer's background and text colors. When loyalty programs exist, the first
     * one names the card shown in product rows built afterwards.
     */
    static void handleRetailerReceived(StoreDetailFragment fragment, Retailer retailer) {
        fragment.setStoreColor(retailer.getColor(), retailer.textColor.getColor());
        if (retailer.loyaltyPrograms != null && retailer.loyaltyPrograms.size() > 0) {
            fragment.loyaltyCardName = retailer.loyaltyPrograms.get(0).getName();
        }
    }

    static void handleRetailerReceiveError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
    }

    /**
     * verticalOffset is 0 when the bar is fully expanded and negative while it collapses, so the
     * sum below is the visible height of the collapsing toolbar. At or below twice the toolbar's
     * minimum height, the solid background and store name appear and the name list hides; above it
     * the reverse holds. Example: a 400 px toolbar with a 56 px minimum switches at an offset of
     * -288, since 400 - 288 = 112.
     */
    static void handleOffsetChanged(StoreDetailFragment fragment, AppBarLayout appBarLayout, int verticalOffset) {
        if (fragment.collapsingToolbar.getHeight() + verticalOffset <= ViewCompat.getMinimumHeight(fragment.toolbarActionBar) * 2) {

            // Zero-duration animations make each alpha change take effect at once.
            fragment.mActionBarBackground.animate().alpha(1).setDuration(0);
            fragment.toolbarActionBar.setBackgroundColor(fragment.mColor);
            fragment.mStoreNameList.setAlpha(0);
            fragment.mStoreNameList.setVisibility(View.INVISIBLE);
            fragment.mNameView.animate().alpha(1).setDuration(0);
            fragment.mNameView.setVisibility(View.VISIBLE);

            // View elevation exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= 21) {
                fragment.toolbarActionBar.setElevation(0);
            }

        } else {
            fragment.mActionBarBackground.animate().alpha(0).setDuration(0);
            fragment.mNameView.setAlpha(0);
            fragment.mNameView.setVisibility(View.INVISIBLE);
            fragment.mStoreNameList.animate().alpha(1).setDuration(0);
            fragment.mStoreNameList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores both colors in every mode, so child screens and menu tinting can use them; the header
     * views are tinted only in single-store mode. Equal colors are logged as an error but still
     * applied.
     */
    public void setStoreColor(@ColorInt int color, @ColorInt int textColor) {

        Activity activity = getActivity();

        if(activity != null) {

            if (color == textColor) {
                Log.e(TAG, "**ERROR** Store color and text color are same for " + mStoreId);
            }

            mColor = color;
            mTextColor = textColor;
            // Mall mode binds none of the single-store header views used below.
            if (isFromMall) {
                return;
            }

            Drawable drawableDownArrow = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_drop_down);
            // The same color serves as multiplier and offset. A white icon pixel with a channel
            // value of 64 gives 255*64/255 + 64 = 128, so the arrow matches textColor exactly only
            // for black or white text.
            ColorFilter filter = new LightingColorFilter(textColor, textColor);
            drawableDownArrow.setColorFilter(filter);
            mDownArrow.setImageDrawable(drawableDownArrow);
            mHeaderView.setBackgroundColor(color);
            mSearchViewContainer.setBackgroundColor(color);
            mStatusView.setTextColor(textColor);
            mDistanceView.setTextColor(textColor);
            mStoreSelectorView.setTextColor(textColor);
            mDelivery.setTextColor(textColor);
            mNameView.setTextColor(textColor);

            // The cast to AppCompatActivity and the support action bar call rely on init having
            // installed the toolbar.
            Drawable upArrow = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            upArrow.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            ((AppCompatActivity) activity).getSupportActionBar().setHomeAsUpIndicator(upArrow);

            Drawable drawable = mRating.getProgressDrawable();
            // This tint is set on the rating drawable as a whole, which covers every layer,
            // including the one init tinted white.
            drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_info, menu);
        menu.findItem(R.id.action_info).getIcon().setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_STORE_ID", mStore.getStoreId());
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mStore.getCsinList());
        // The text color put first is overwritten with mColor outside malls. For mall stores the
        // retailer lookup later writes the mall retailer's color into this same bundle.
        args.putInt("com.elvetro.EXTRA_COLOR",mTextColor);
        if (mStore.haveMallId()) {
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);

            mStoreCache.get(mStore.getMallId()).subscribe(StoreDetailOptionsStoreAction.create(this, args));

        } else {
            args.putInt("com.elvetro.EXTRA_COLOR", mColor);
        }

        Activity activity = getActivity();

        if(activity != null) {

            // The info screen gets this fragment as its target, with request code 1, and goes onto
            // the back stack.
            Fragment fragment = Fragment.instantiate(activity, StoreInfoFragment.class.getName(), args);
            fragment.setTargetFragment(this, 1);

            ((AppCompatActivity) activity)
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Mall case of the info screen: fetches the mall store's retailer, carrying the same arguments
     * bundle along.
     */
    static void handleOptionsStoreLoaded(StoreDetailFragment fragment, Bundle args, Store mallStore) {
        fragment.mRetailerCache.get(mallStore.getRetailer())
                .subscribe(StoreDetailRetailerAction.create(fragment, args), StoreDetailRetailerErrorAction.create());
    }

    /**
     * Overwrites EXTRA_COLOR with the retailer color. When loyalty programs exist, this screen
     * takes the first one's name.
     */
    static void handleRetailerLoaded(StoreDetailFragment fragment, Bundle args, Retailer retailer) {
        args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor());

        if (retailer.loyaltyPrograms != null && retailer.loyaltyPrograms.size() > 0) {
            fragment.loyaltyCardName = retailer.loyaltyPrograms.get(0).getName();
        }
    }

    static void handleRetailerError(Throwable throwable) {
        Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
    }

    /**
     * store must be non-null. A View Store analytics event is recorded on every call, reloads of
     * the same store included, before the header is redrawn.
     */
    public void setStore(Store store) {
        Log.d(TAG, "setStore");
        mStore = store;
        mAnalytics.segmentEvent("View Store", "store_id", mStoreId, "retailer", store.getRetailer());

        populateStoreViews();
    }

    /**
     * Does nothing without an activity or a store.
     */
    private void populateStoreViews() {

        Activity activity = getActivity();

        if(activity != null) {

            if (mStore != null) {

                StringBuilder sb = new StringBuilder();
                // The hint is the localized search word, a space, then the store name; if
                // R.string.search is "Search", a store named "Main Market" gives "Search Main
                // Market".
                sb.append(getResources().getString(R.string.search)).append(" ").append(mStore.getName());
                mSearchContainer.setHint(sb.toString());

                if (!isFromMall) {
                    // The header image uses the retailer URI with the "_header" suffix, with a
                    // store icon as placeholder while it loads.
                    Picasso.with(activity).load(mStore.getRetailerImageUri("_header")).placeholder(R.drawable.ic_store_black).into(mStoreImageView);
                    mStatusView.setText(mStore.getDeliveryReadyInTimeHours());
                    if (mStore.isDeliveryServiceAvailable()) {
                        mDelivery.setVisibility(View.VISIBLE);
                        mDelivery.setText(getResources().getText(R.string.label_delivery_available));
                    }
                    // An average of zero or below hides the rating bar entirely instead of showing
                    // empty stars.
                    if (mStore.getAvgRating() > 0) {
                        mRating.setVisibility(View.VISIBLE);
                        mRating.setRating(mStore.getAvgRating());
                    } else {
                        mRating.setVisibility(View.GONE);
                    }
                    // The distance follows a " - " separator; a distance string of "1.2 mi" shows
                    // " - 1.2 mi".
                    mDistanceView.setText(" - " + mStore.getDistanceString());
                    // The name line shows the store name and the picker line shows the first
                    // comma-separated part of the address.
                    mNameView.setText(getStoreNameWithPlace(true));
                    mStoreSelectorView.setText(getStoreNameWithPlace(false));
                } else {
                    // Mall mode instead looks up the mall store for the header title and paints
                    // the toolbar and search bar with the mall color from the arguments.
                    mStoreCache.get(mStore.getMallId()).subscribe(StoreDetailPopulateStoreAction.create(this));
                    toolbarActionBar.setBackgroundColor(mMallColor);
                    mSearchViewContainer.setBackgroundColor(mMallColor);
                }
            }
        }
    }

    /**
     * Puts the mall store's name in the mall header title.
     */
    static void handlePopulateStore(StoreDetailFragment fragment, Store store) {
        fragment.mMallName.setText(store.getName());
    }

    /**
     * true returns the store name; false returns the address text before the first comma, so "Main
     * St, Springfield" gives "Main St". An address without commas comes back whole, and the
     * address must be non-null because it is split in both cases.
     */
    private String getStoreNameWithPlace(boolean isName) {
        String[] address = mStore.getAddress().split(",");
        String stringBuilder = mStore.getName();
        if(!isName){
            stringBuilder = address[0];
        }
        return stringBuilder;
    }

    /**
     * Copies only the query and store id from the event data into a new bundle and pushes the
     * search screen onto the back stack. mStore must be loaded.
     */
    public void showSearchResult(Bundle data) {

        Activity activity = getActivity();

        if(activity != null) {

            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_QUERY", data.getString("com.elvetro.EXTRA_QUERY"));
            args.putString("com.elvetro.EXTRA_STORE_ID", data.getString("com.elvetro.EXTRA_STORE_ID"));

            // Mall stores also pass the mall flag and mall id, so the search covers the mall.
            if (mStore.haveMallId()) {
                args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                args.putString("com.elvetro.EXTRA_MALL_ID", mStore.getMallId());
            }

            Fragment fragment = Fragment.instantiate(activity, StoreSearchFragment.class.getName(), args);

            ((AppCompatActivity) activity)
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Opens the category screen for this store, carrying the retailer, the category label as title
     * and one color. Nothing opens while the activity is finishing, and the commit allows state
     * loss.
     */
    private void showCategoryList(Category category) {

        Activity activity = getActivity();

        if(activity != null) {

            mAnalytics.segmentEvent("View Categories", "retailer", mStore.getRetailer());

            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
            args.putString("com.elvetro.EXTRA_RETAILER", mStore.getRetailer());
            args.putString("com.elvetro.EXTRA_TITLE", category.getLabel());
            // This text color is always replaced by one of the two puts below.
            args.putInt("com.elvetro.EXTRA_COLOR", mTextColor);

            if (isFromMall)
                args.putInt("com.elvetro.EXTRA_COLOR", mMallColor);
            else
                args.putInt("com.elvetro.EXTRA_COLOR", mColor);

            // A category without a path sends neither a path nor a depth.
            if (category.getPath() != null) {
                // Uri.decode turns percent escapes back into characters, so "Fruit%20%26%20Veg"
                // becomes "Fruit & Veg".
                String path = Uri.decode(category.getPath());
                args.putString("com.elvetro.EXTRA_PATH", path);
                args.putInt("com.elvetro.EXTRA_DEPTH", 1);
            }

            Fragment cf = Fragment.instantiate(activity, CategoryListFragment.class.getName(), args);

            if (!activity.isFinishing()) {
                getFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .replace(R.id.content_frame, cf)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * The sheets are static, as the fragment manager requires of what it adds, and reach the store
     * screen through the fragment field set by the one that shows them. The framework cannot
     * re-create them from saved state. The lint suppression covers that.
     */
    @SuppressLint("ValidFragment")
    public static class CategorySelector extends BottomSheetDialogFragment {

        /**
         * Set by whoever shows the sheet, before show; onCreateView and onViewCreated both
         * dereference it.
         */
        StoreDetailFragment fragment;
        private ListView mListView;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The list is sized after the adapter is attached, because getTotalHeightofListView
            // measures that adapter's rows.
            mListView.setAdapter(fragment.mAllCategoryAdapter);
            getTotalHeightofListView(mListView);
            mListView.setOnItemClickListener(categoryClickListener);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Both sheets use CustomBottomSheet with this fragment's theme as their dialog.
            return new CustomBottomSheet(getActivity(), getTheme());
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.category_list_view, null);
            mListView = (ListView) view.findViewById(R.id.list);
            // This writes the store screen's mEmptyView field, since this sheet has no field of
            // its own.
            fragment.mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
            mListView.setEmptyView(fragment.mEmptyView);
            return view;
        }

        /**
         * Measures each row with unconstrained specs and sums the heights. When the sum is within
         * the dp561 dimension, the list is made that tall plus one divider per gap between rows;
         * otherwise it is held at dp561. Example: 4 rows of 120 px with 2 px dividers give 480 +
         * 2*3 = 486 px.
         */
        public void getTotalHeightofListView(ListView listView) {

            ListAdapter mAdapter = listView.getAdapter();

            int totalHeight = 0;

            for (int i = 0; i < mAdapter.getCount(); i++) {
                View mView = mAdapter.getView(i, null, listView);

                mView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                totalHeight += mView.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();

            if (totalHeight <= (int) getResources().getDimension(R.dimen.dp561)) {
                params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
            } else {
                params.height = (int) getResources().getDimension(R.dimen.dp561);
            }

            listView.setLayoutParams(params);
            listView.requestLayout();
        }

        private AdapterView.OnItemClickListener categoryClickListener = StoreDetailCategorySelectorItemClickListener.create(this);

        /**
         * Dismisses the sheet first, then opens the tapped category through the store screen.
         */
        static void handleCategoryClick(CategorySelector selector, AdapterView<?> parent, View view, int position, long id) {

            selector.dismiss();
            Category category = (Category) parent.getItemAtPosition(position);
            selector.fragment.showCategoryList(category);
        }
    }

    /**
     * Lists the stores behind mStoreIds through its own loader. Choosing one replaces the whole
     * screen with a new store detail for that store.
     */
    @SuppressLint("ValidFragment")
    public static class StoreSelector extends BottomSheetDialogFragment {

        /**
         * Set by initViews before show. Its ids drive the loader, and its mStores field receives
         * the results.
         */
        StoreDetailFragment fragment;
        private ListView list;
        private ViewSwitcher mEmptyView;

        /**
         * Created in onCreate, before any view exists, so the loader results and the list in
         * onViewCreated share one adapter.
         */
        StoreSelectorListAdapter mStoreSelectorListAdapter;

        private LoaderManager.LoaderCallbacks<List<Store>> mStoreCallbacks = new LoaderManager.LoaderCallbacks<List<Store>>() {
            @Override
            public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
                return new StoreListLoader(getActivity(), fragment.mStoreIds, fragment.mStoreId);
            }

            @Override
            public void onLoaderReset(Loader<List<Store>> loader) {
            }

            @Override
            public void onLoadFinished(Loader<List<Store>> loader, List<Store> results) {
                // Replaces the adapter's contents and publishes the same results as
                // fragment.mStores, which item clicks index into.
                mStoreSelectorListAdapter.clear();
                fragment.mStores = results;
                mStoreSelectorListAdapter.addAll(results);
                mStoreSelectorListAdapter.notifyDataSetChanged();
            }
        };

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            mStoreSelectorListAdapter = new StoreSelectorListAdapter(getContext(), R.layout.view_store_selector_list_item);
            // Loader 0 lives in this sheet's own loader manager, so it does not collide with the
            // store screen's loader 5.
            getLoaderManager().initLoader(0, null, new StoreSelectorLoaderCallbacks(this));
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new CustomBottomSheet(getActivity(), getTheme());
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.view_store_selector_modal_sheet, null);
            list = (ListView) v.findViewById(R.id.list);
            mEmptyView = (ViewSwitcher) v.findViewById(R.id.empty);
            list.setEmptyView(mEmptyView);
            // The sheet view gets full width and a fixed dp561 height as CoordinatorLayout params.
            v.setLayoutParams(new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen.dp561)
            ));

            return v;
        }

        /**
         * Builds arguments for the chosen store, keeping the same sibling id list, and replaces
         * content_frame with a new store detail tagged "store_detail" without adding a back stack
         * entry. For a mall store the retailer color is written into the bundle later by the async
         * lookup.
         */
        public void showStoreDetail(Store store) {
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());
            // The cast holds because onCreate reads mStoreIds with getStringArrayList, which
            // returns an ArrayList.
            args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", (ArrayList<String>) fragment.mStoreIds);

            if (store.haveMallId()) {
                args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                fragment.mStoreCache.get(store.getMallId()).subscribe(SelectorStoreLoadListener.create(this, args));
            }

            StoreDetailFragment mStoreDetailFragment = (StoreDetailFragment) Fragment.instantiate(getActivity(), StoreDetailFragment.class.getName(), args);
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, mStoreDetailFragment, "store_detail")
                    .commitAllowingStateLoss();
        }

        /**
         * Mall case: fetches the mall store's retailer, carrying the new screen's arguments along.
         */
        static void handleStoreLoaded(StoreSelector selector, Bundle args, Store mallStore) {
            selector.fragment.mRetailerCache.get(mallStore.getRetailer())
                    .subscribe(SelectorRetailerLoadListener.create(selector, args), SelectorErrorListener.create());
        }

        /**
         * Sets EXTRA_COLOR to the retailer color. The loyalty name goes onto the current store
         * screen, not the one being opened.
         */
        static void handleRetailerLoaded(StoreSelector selector, Bundle args, Retailer retailer) {
            args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor());

            if (retailer.loyaltyPrograms != null && retailer.loyaltyPrograms.size() > 0) {
                selector.fragment.loyaltyCardName = retailer.loyaltyPrograms.get(0).getName();
            }
        }

        static void handleRetailerError(Throwable throwable) {
            Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Adapter and click handling are attached here because list is bound only in
            // onCreateView.
            list.setAdapter(mStoreSelectorListAdapter);
            list.setOnItemClickListener(SelectorItemClickListener.create(this));
        }

        /**
         * Reads the store from fragment.mStores by position, which matches the row because both
         * were filled from the same results.
         */
        static void handleItemClick(StoreSelector selector, AdapterView<?> parent, View itemView, int position, long id) {
            selector.dismiss();
            selector.showStoreDetail(selector.fragment.mStores.get(position));
        }

        /**
         * Rows are recycled through a Holder stored in each row view's tag.
         */
        public class StoreSelectorListAdapter extends ArrayAdapter<Store> {

            private final int mResourceId;

            public StoreSelectorListAdapter(Context context, int resource) {
                super(context, resource);
                mResourceId = resource;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Holder holder;

                if (convertView == null) {
                    convertView = View.inflate(getContext(), mResourceId, null);
                    holder = new Holder(convertView);

                } else {
                    // A recycled view already carries its Holder, tagged by the Holder
                    // constructor.
                    holder = (Holder) convertView.getTag();
                }

                bindView(holder, position);
                return convertView;
            }

            private void bindView(Holder holder, int position) {

                Store store = getItem(position);

                String[] places = store.getAddress().split(",");

                // With one address part, the name line is cleared and only the place line is set. Otherwise the first part
                // becomes the name, the second becomes the place, and later parts are dropped. For
                // example, "Main St, Springfield, IL" shows "Main St" and " Springfield", keeping
                // the leading space.
                if (places.length == 1) {
                    holder.nameView.setText("");
                    holder.placeView.setText(places[0]);
                } else {
                    holder.nameView.setText(places[0]);
                    holder.placeView.setText(places[1]);
                }

                holder.distanceView.setText(store.getDistanceString());

                // The delivery text comes from a format string with a second string resource as
                // its argument; it is cleared otherwise, so a recycled row does not keep it.
                if (store.isDeliveryServiceAvailable()) {
                    holder.deliveryView.setText(getResources().getString(R.string.text_delivery_available,
                            getResources().getString(R.string.header_help_works_2)));
                } else {
                    holder.deliveryView.setText("");
                }

                // A zero or lower average hides this row's rating bar.
                if (store.getAvgRating() > 0) {
                    holder.ratingBar.setVisibility(View.VISIBLE);
                    holder.ratingBar.setRating(store.getAvgRating());
                } else {
                    holder.ratingBar.setVisibility(View.GONE);
                }

                // Each bind retints all three rating layers of this row with the warning color,
                // and the store screen's mLayerDrawable is left pointing at the last bound row's
                // drawable.
                fragment.mLayerDrawable = (LayerDrawable) holder.ratingBar.getProgressDrawable();
                fragment.mLayerDrawable.getDrawable(2).setColorFilter(ContextCompat.getColor(getContext(), R.color.toast_warn), PorterDuff.Mode.SRC_ATOP);
                fragment.mLayerDrawable.getDrawable(1).setColorFilter(ContextCompat.getColor(getActivity(), R.color.toast_warn), PorterDuff.Mode.SRC_IN);
                fragment.mLayerDrawable.getDrawable(0).setColorFilter(ContextCompat.getColor(getActivity(), R.color.toast_warn), PorterDuff.Mode.SRC_IN);

                // Loads the small "_sm" retailer image. The Target is kept in holder.imageTarget
                // because Picasso holds targets only weakly, and a Target referenced nowhere else
                // could be collected before the image arrives.
                Picasso.with(getContext()).load(store.getRetailerImageUri("_sm"))
                        .placeholder(R.drawable.ic_store_black)
                        .into(holder.imageTarget = new Target() {
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }

                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                try {
                                    // An IllegalStateException while setting the image is logged,
                                    // and the image view is left unchanged.
                                    holder.imageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
                                } catch (IllegalStateException e) {
                                    Log.e(TAG, "error onImageLoaded", e);
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable e) {
                                // On failure only a log line is written and the image view is left
                                // untouched.
                                Log.e(TAG, "error onImageLoaded " + store.getRetailerImageUri("_sq"));
                            }

                        });
            }

            /**
             * Its constructor tags the row view with the holder, which getView relies on when a
             * view is recycled.
             */
            class Holder {

                TextView nameView;
                TextView placeView;
                ImageView imageView;
                TextView distanceView;
                TextView deliveryView;
                RatingBar ratingBar;
                Target imageTarget;

                public Holder(View convertView) {

                    convertView.setTag(this);
                    nameView =(TextView)convertView.findViewById(R.id.text_name_view);
                    placeView = (TextView) convertView.findViewById(R.id.text_place_view);
                    placeView = (TextView) convertView.findViewById(R.id.text_place_view);
                    imageView = (ImageView) convertView.findViewById(R.id.image_store_icon);
                    distanceView = (TextView) convertView.findViewById(R.id.text_distance_view);
                    deliveryView = (TextView) convertView.findViewById(R.id.delivery_text);
                    ratingBar = (RatingBar) convertView.findViewById(R.id.rating);
                }
            }
        }
    }

    /**
     * Adds the given bottom gap under the last adapter item only; every other item gets no offset.
     */
    static class BottomOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mBottomOffset;

        public BottomOffsetDecoration(int bottomOffset) {
            mBottomOffset = bottomOffset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Uses the item count of the current layout pass. Example: with 5 items only position
            // 4 gets the gap.
            int dataSize = state.getItemCount();
            int position = parent.getChildPosition(view);
            // The dataSize > 0 test matters: with zero items dataSize - 1 is -1, the value
            // getChildPosition returns for a view without a position, which would otherwise match.
            if (dataSize > 0 && position == dataSize - 1) {
                outRect.set(0, 0, 0, mBottomOffset);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Inner adapter for the main list. Row 0 is the category header, row 1 is Buy Again when
     * recent purchases exist, and the remaining rows map to popular product groups. It reads and
     * writes the enclosing fragment's fields directly.
     */
    public class StoreDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_CAT = 0;
        private final int VIEW_TYPE_PROD = 1;
        /**
         * Must be non-null, since getItemCount reads its size without a check.
         */
        private List<Store.ProductType.ProductList> mPopularProducts = new ArrayList<>();
        private List<Category> mCategories = new ArrayList<>();
        /**
         * Points at the list of the row being bound; each product bind reassigns it.
         */
        private List<InStore> inStoreList = new ArrayList<>();
        /**
         * Recent purchases; whether it is empty decides if a Buy Again row exists and shifts every
         * popular row by one.
         */
        private List<InStore> inStoreListBuyAgain = new ArrayList<>();
        private AdapterView.OnItemClickListener mCategoryClickListener = AdapterItemClickListener.create(this);
        /**
         * The same object as StoreDetailFragment.this, kept so the helper methods can reach the
         * fragment through an adapter passed to them.
         */
        final StoreDetailFragment fragment = StoreDetailFragment.this;
        private Context mContext;
        private Store store;

        /**
         * Replaces the fragment's mCategoryAdapter with an empty one and keeps the given lists by
         * reference; the lists are not copied.
         */
        public StoreDetailAdapter(Context context, List<Category> categories, List<Store.ProductType.ProductList> products, Store store,List<InStore> inStores) {
            mContext = context;
            mCategoryAdapter = new CategoryListAdapter(getActivity(), R.layout.view_category_item, null);

            mCategoryAdapter.clear();
            mCategories = categories;
            mCategoryAdapter.notifyDataSetChanged();
            mPopularProducts = products;
            this.store = store;
            inStoreListBuyAgain = inStores;
        }

        /**
         * A category whose label equals the all-categories string opens a fresh CategorySelector;
         * any other category opens its list screen. The label comparison is exact, so any
         * difference in case or spacing leads to the list screen.
         */
        void handleItemClick(StoreDetailAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
            StoreDetailFragment fragment = adapter.fragment;
            Category category = adapter.mCategories.get(position);
            if (category.getLabel().equals(fragment.getResources().getString(R.string.label_all_categories))) {
                fragment.mCategorySelector = new CategorySelector();
                fragment.mCategorySelector.fragment = fragment;
                fragment.mCategorySelector.show(fragment.getFragmentManager(), null);
            } else {
                fragment.showCategoryList(category);
            }
        }

        /**
         * Only position 0 is the category header; every other position is a product row.
         */
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? VIEW_TYPE_CAT : VIEW_TYPE_PROD;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // getItemViewType returns only these two types, so holder is never returned null.
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case VIEW_TYPE_CAT:
                    View categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_home_list_item_category, parent, false);
                    holder = new CategoryViewHolder(categoryView);
                    break;

                case VIEW_TYPE_PROD:
                    View prodView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_store_detail_pdt_list_item, parent, false);
                    holder = new ProductViewHolder(prodView);
                    break;
            }
            return holder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Every bind of the header installs new click listeners, starts a store cache lookup
            // and builds a new category adapter from mCategories.
            if (holder instanceof CategoryViewHolder) {
                ((CategoryViewHolder) holder).departmetsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCategorySelector = new CategorySelector();
                        mCategorySelector.fragment = StoreDetailFragment.this;
                        mCategorySelector.show(getFragmentManager(), null);
                    }
                });

                Drawable select = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_arrow_drop_down, R.color.arrow_down_color, PorterDuff.Mode.SRC_ATOP);
                ((CategoryViewHolder) holder).arrowDropDown.setImageDrawable(select);

                ((CategoryViewHolder) holder).weeklyDeals.setOnClickListener(AdapterWeeklyDealsClickListener.create(this));

                ((CategoryViewHolder) holder).buyAgain.setOnClickListener(AdapterBuyAgainClickListener.create(this));

                // handleStoreLoaded and handleRetailerLoaded below show the weekly deals button
                // and its separator when the retailer has weekly deals.
                mStoreCache.get(mStoreId).subscribe(AdapterStoreLoadListener.create(this, holder));

                // Mall mode shows the medium "_md" retailer image of the adapter's store, so that
                // store must be set before the header binds.
                if (isFromMall) {
                    ((CategoryViewHolder) holder).containerHeaderImage.setVisibility(View.VISIBLE);
                    Picasso.with(getContext()).load(store.getRetailerImageUri("_md"))
                            .placeholder(R.drawable.ic_store_black)
                            .into(((CategoryViewHolder) holder).imageView);
                } else {
                    ((CategoryViewHolder) holder).containerHeaderImage.setVisibility(View.GONE);
                }

                ((CategoryViewHolder) holder).containerHeading.setVisibility(View.GONE);
                mCategoryAdapter = new CategoryListAdapter(mContext, R.layout.view_category_item, null);
                mCategoryAdapter.addAll(mCategories);
                // An empty category list paints the header white, otherwise light gray.
                if (mCategories.isEmpty())
                    ((CategoryViewHolder) holder).containerBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cs_white));
                else
                    ((CategoryViewHolder) holder).containerBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cs_light_gray_dim));
                }

                int pos;

                // Position 1 shows Buy Again only when recent purchases exist; otherwise it goes
                // to the popular branch below.
                if (holder instanceof ProductViewHolder && position == 1 && inStoreListBuyAgain.size() > 0) {
                    if (inStoreListBuyAgain != null && !inStoreListBuyAgain.isEmpty()) {
                        ((ProductViewHolder) holder).containerHeaderImage.setVisibility(View.GONE);
                        ((ProductViewHolder) holder).categoryName.setText("Buy Again");
                        inStoreList = inStoreListBuyAgain;

                        mProductCollectionAdapter = new ProductCollectionAdapter(StoreDetailFragment.this,
                                R.layout.view_store_detail_product_list_item, isFromMall, mMallColor);
                        // A new adapter is created and recorded on every bind, so scrolling a row
                        // away and back adds another entry to productCollectionAdapters.
                        productCollectionAdapters.add(mProductCollectionAdapter);

                        mProductCollectionAdapter.addAll(inStoreList);
                        // The loyalty name is copied at creation, so a later change of
                        // loyaltyCardName reaches only rows bound afterwards.
                        mProductCollectionAdapter.setLoyalityCardName(loyaltyCardName);

                        ((ProductViewHolder) holder).items.setAdapter(mProductCollectionAdapter);
                        // See all appears, and a heading tap opens the Buy Again screen, only with
                        // more than one item.
                        if (inStoreList.size() > 1) {
                            ((ProductViewHolder) holder).seeAll.setVisibility(View.VISIBLE);
                            ((ProductViewHolder) holder).containerHeading.setOnClickListener(AdapterBuyAgainClickListener.create(this));
                        } else {
                            ((ProductViewHolder) holder).seeAll.setVisibility(View.GONE);
                        }

                    } else
                        ((ProductViewHolder) holder).containerHeading.setVisibility(View.GONE);
                } else

                if (holder instanceof ProductViewHolder) {
                    if (mPopularProducts != null && !mPopularProducts.isEmpty()) {
                        ((ProductViewHolder) holder).containerHeaderImage.setVisibility(View.GONE);

                        // Maps the row to a popular group. With Buy Again, row 2 is group 0;
                        // without it, row 1 is group 0. Example: 3 groups plus purchases give 5
                        // rows, and rows 2 to 4 map to groups 0 to 2.
                        if (inStoreListBuyAgain.size() > 0)
                            pos = position - 2;
                        else
                            pos = position - 1;

                        ((ProductViewHolder) holder).categoryName.setText(mPopularProducts.get(pos).getTitle());
                        inStoreList = mPopularProducts.get(pos).getInStores();

                        mProductCollectionAdapter = new ProductCollectionAdapter(StoreDetailFragment.this,
                                R.layout.view_store_detail_product_list_item, isFromMall, mMallColor);
                        productCollectionAdapters.add(mProductCollectionAdapter);

                        mProductCollectionAdapter.addAll(inStoreList);
                        mProductCollectionAdapter.setLoyalityCardName(loyaltyCardName);
                        ((ProductViewHolder) holder).items.setAdapter(mProductCollectionAdapter);
                        // The heading opens the matching category only when the group has more
                        // than one item.
                        if (inStoreList.size() > 1) {
                            ((ProductViewHolder) holder).seeAll.setVisibility(View.VISIBLE);
                            ((ProductViewHolder) holder).containerHeading.setOnClickListener(AdapterPopularCategoryClickListener.create(this, pos));
                        } else {
                            ((ProductViewHolder) holder).seeAll.setVisibility(View.GONE);
                        }
                    } else
                        ((ProductViewHolder) holder).containerHeading.setVisibility(View.GONE);
                }
            }

        /**
         * Passes the store id, the mall flag and one color, the mall color in mall mode and the
         * retailer background otherwise, since the text color put first is always overwritten. The
         * deals screen goes onto the back stack with a commit that allows state loss, and nothing
         * is committed without an activity.
         */
        void openWeeklyDeals(StoreDetailAdapter adapter, View view) {
            StoreDetailFragment fragment = adapter.fragment;
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_STORE_ID", fragment.mStoreId);
            args.putInt("com.elvetro.EXTRA_COLOR", fragment.mTextColor);
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", fragment.isFromMall);

            if (fragment.isFromMall)
                args.putInt("com.elvetro.EXTRA_COLOR", fragment.mMallColor);
            else
                args.putInt("com.elvetro.EXTRA_COLOR", fragment.mColor);

            DealsFragment dealsFragment = (DealsFragment) Fragment.instantiate(fragment.getActivity(), DealsFragment.class.getName(), args);
            Activity activity = fragment.getActivity();

            if(activity != null) {
                fragment.getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, dealsFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        }

        /**
         * Builds the same arguments as openWeeklyDeals and opens the Buy Again screen through the
         * same kind of transaction.
         */
        void openBuyAgain(StoreDetailAdapter adapter, View view) {
            StoreDetailFragment fragment = adapter.fragment;
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_STORE_ID", fragment.mStoreId);
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", fragment.isFromMall);
            args.putInt("com.elvetro.EXTRA_COLOR", fragment.mTextColor);

            if (fragment.isFromMall)
                args.putInt("com.elvetro.EXTRA_COLOR", fragment.mMallColor);
            else
                args.putInt("com.elvetro.EXTRA_COLOR", fragment.mColor);

            BuyAgainFragment buyAgainFragment = (BuyAgainFragment) Fragment.instantiate(fragment.getActivity(), BuyAgainFragment.class.getName(), args);
            Activity activity = fragment.getActivity();

            if(activity != null) {
                fragment.getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, buyAgainFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        }

        /**
         * Fetches the store's retailer and carries the header holder along, so the result can
         * update that holder.
         */
        void handleStoreLoaded(StoreDetailAdapter adapter, RecyclerView.ViewHolder holder, Store store) {
            adapter.fragment.mRetailerCache.get(store.getRetailer())
                    .subscribe(AdapterRetailerLoadListener.create(adapter, holder), AdapterErrorListener.create());
        }

        /**
         * holder must be a CategoryViewHolder, as the cast requires; the button and separator are
         * only made visible here, never hidden.
         */
        void handleRetailerLoaded(RecyclerView.ViewHolder holder, Retailer retailer) {
            if (retailer.hasWeeklyDeals) {
                ((CategoryViewHolder) holder).weeklyDeals.setVisibility(View.VISIBLE);
                ((CategoryViewHolder) holder).weeklyDealsSuparator.setVisibility(View.VISIBLE);
            }
        }

        void handleRetailerError(Throwable throwable) {
            Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
        }

        /**
         * Opens the first store category whose label equals the tapped group's label. An
         * out-of-range pos or no matching label opens nothing.
         */
        void openPopularCategory(StoreDetailAdapter adapter, int pos, View view) {
            for (Category category : adapter.store.getAllCategories()) {
                if (pos < adapter.mPopularProducts.size()
                        && adapter.mPopularProducts.get(pos).getLabel().equals(category.getLabel())) {
                    adapter.fragment.showCategoryList(category);
                    break;
                }
            }
        }

        /**
         * One header row, plus one Buy Again row when purchases exist, plus one row per popular
         * group. Example: 3 groups and no purchases give 4 rows.
         */
        @Override
        public int getItemCount() {

            int listItemCount;

            if (inStoreListBuyAgain.size() > 0)
                listItemCount = mPopularProducts.size() + 2;
            else
                listItemCount = mPopularProducts.size() + 1;

            return listItemCount;
        }

        /**
         * Views of one product row: a TwoWayView of items under a heading with a see-all label,
         * looked up once per holder.
         */
        public class ProductViewHolder extends RecyclerView.ViewHolder {

            TwoWayView items;
            TextView categoryName;
            LinearLayout containerHeading;
            FrameLayout containerHeaderImage;
            ImageView imageView;
            LinearLayout containerBackground;
            TextView seeAll;

            public ProductViewHolder(View view) {
                super(view);
                items = (TwoWayView) view.findViewById(R.id.items_list);
                categoryName = (TextView) view.findViewById(R.id.category_name);
                containerHeading = (LinearLayout) view.findViewById(R.id.container_linear_layout_heading);
                containerHeaderImage = (FrameLayout) view.findViewById(R.id.container_frame_layout_image);
                imageView = (ImageView) view.findViewById(R.id.image_store_icon);
                containerBackground = (LinearLayout) view.findViewById(R.id.container_category);
                seeAll = (TextView) view.findViewById(R.id.text_see_all);
            }
        }

        /**
         * Views of the header row: the departments, weekly deals and buy again buttons, the
         * optional store image and the background container.
         */
        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            TextView categoryName;
            LinearLayout containerHeading;
            FrameLayout containerHeaderImage;
            ImageView imageView;
            LinearLayout containerBackground;
            LinearLayout departmetsBtn;
            LinearLayout weeklyDeals;
            LinearLayout buyAgain;
            View weeklyDealsSuparator;
            ImageView arrowDropDown;

            public CategoryViewHolder(View view) {
                super(view);
                categoryName = (TextView) view.findViewById(R.id.category_name);
                containerHeading = (LinearLayout) view.findViewById(R.id.container_linear_layout_heading);
                containerHeaderImage = (FrameLayout) view.findViewById(R.id.container_frame_layout_image);
                imageView = (ImageView) view.findViewById(R.id.image_store_icon);
                containerBackground = (LinearLayout) view.findViewById(R.id.container_category);
                departmetsBtn = (LinearLayout) view.findViewById(R.id.departmets_btn);
                weeklyDeals = (LinearLayout) view.findViewById(R.id.weekly_deals);
                buyAgain = (LinearLayout) view.findViewById(R.id.buy_again);
                weeklyDealsSuparator = (View) view.findViewById(R.id.weekly_deals_suparator);
                arrowDropDown = (ImageView) view.findViewById(R.id.arrow_drop_down);
            }
        }
    }
}
