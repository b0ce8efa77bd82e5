/*
 * Shows product search results for one query as a paged list near the chosen location. When the
 * activity is created, the location handler starts loading. With store ids from the arguments it
 * goes straight to the product loader; otherwise a store-list loader for the query and coordinates
 * first supplies the ids and their count. Product pages of 50 arrive through the loader callbacks
 * and are appended to a shared list that refills the adapter, while the scroll listener asks for
 * the next page. Search and location-change events restart the search from page zero through
 * showSearchResult, and cart events only redraw rows.
 */
package com.elvetro.nElvetro.app.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.ProductAdapter;
import com.elvetro.nElvetro.app.shop.SelectLocationActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Filter;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Place;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.SearchResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import rx.Subscription;
import rx.functions.Action1;

public class ProductSearchFragment extends CsFragment {

    private final String TAG = "ProductSearchFragment";
    private ProductAdapter mAdapter;
    private ListView mListView;
    /**
     * Built with the fragment, so posted work runs on the looper of the thread that created it;
     * addToCart uses it to show the cart dialog outside the loader callback.
     */
    private Handler mHandler = new Handler();
    /**
     * Page index for the product loader, whose offset is mEnd times 50, so mEnd 2 asks for items
     * from 100; showSearchResult sets it back to 0 for each new query.
     */
    private int mEnd;
    private int mSearchType;
    private List<String> mStoreIds;
    private String mCpin;
    private String mRetailer;
    private String mPath;
    private String mTitle;
    private String mQuery;
    private Filter mFilter;
    private boolean mAddToCart;
    private String mLocation;
    private EditText mSearchView;
    private ViewSwitcher mEmptyView;
    private ElvetroSearchView mElvetroSearchView;
    private TextView mNoResults;
    private TextView mHeaderViewText;
    private ProductData mProductData;
    private static final int SEARCH_STORES_ID = 1;
    /**
     * True while a product page is loading: set in onCreateLoader and in the scroll listener, and
     * cleared in onLoadFinished.
     */
    private boolean isLoading;
    /**
     * Loader of the current product search; it stays null until one is created or delivered, and
     * paging waits for it.
     */
    private Product.SearchLoader mLoader;
    /**
     * Number of store ids, which caps paging: with 3 stores the scroll listener lets mEnd reach 1
     * and 2 but not 3.
     */
    private int mCount;
    private Toolbar mToolBar;
    private boolean first;

    /**
     * Every result loaded for the current query, in load order, as one single-entry map per key of
     * each page's inStoreMap.
     */
    private ArrayList<HashMap<String, ArrayList<InStore>>> mSearchMap = new ArrayList<>();
    /**
     * First visible row to restore after the next load; 0 means there is nothing to restore.
     */
    private int mListPosition;
    /**
     * Registered in onCreate and removed in onDestroy; it reruns the current query from its first
     * page whenever the app's location observable reports a change.
     */
    private Observer mLocationChangeObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            Bundle bundle = new Bundle();
            bundle.putString("com.elvetro.EXTRA_QUERY", mQuery);
            showSearchResult(bundle);
        }
    };
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // A null loader means no product search has started, so there is nothing to page.
            if (mLoader == null) {
                return;
            }
            // With rows 40 to 49 visible out of 50, lastInScreen is 40 + 10 = 50, which equals
            // totalItemCount, so the next page may be requested.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            // Requests more only when the last row is on screen. isLoading stops the repeated
            // onScroll calls from restarting the loader again before onLoadFinished clears it.
            // mEnd counts the pages asked for after the first, at most one page per store.
            if (lastInScreen == totalItemCount && !isLoading && mEnd < mCount - 1) {
                isLoading = true;
                mEnd++;
                // restartLoader drops the old loader, so onCreateLoader builds a new one from the
                // raised mEnd.
                getLoaderManager().restartLoader(0, null, mSearchCallbacks);
            }
        }
    };
    private Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            switch (event.type) {
                case Add:
                    // A message appears only while the fragment is resumed and the event carries
                    // data; the list is redrawn either way so rows show the current cart state.
                    if (isResumed() && event.data != null) {
                        showMessage(event, getFragmentManager());
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case Remove:
                    // only refresh after complete server call success.
                    if (mAdapter != null && event.status == Status.Success) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    private Action1<Event> mLocationObserver = new Action1<Event>() {
        public void call(Event event) {

            // Nothing happens without a location override. onActivityCreated calls this with a
            // null event, which is never read, to start the first search.
            if (Elvetro.getApp().getLocationOverride() != null) {
                mLocation = Elvetro.formatLocation(Elvetro.getApp().getLocationOverride());
                if (mStoreIds != null) {
                    first = true;
                    mCount = mStoreIds.size();
                    // initLoader reuses a loader that already exists under this id, so a repeated
                    // location event reconnects to it instead of starting over.
                    getLoaderManager().initLoader(0, null, mSearchCallbacks);
                } else {
                    getLoaderManager().initLoader(SEARCH_STORES_ID, null,
                            mStoreListCallbacks);
                }
            }
        }
    };

    private android.support.v4.app.LoaderManager.LoaderCallbacks<SearchResponse> mStoreListCallbacks = new
            LoaderManager.LoaderCallbacks<SearchResponse>() {
                @Override
                public Loader<SearchResponse> onCreateLoader(int id, Bundle args) {
                    // Only reached through mLocationObserver after the override was checked to be
                    // non-null; the coordinates are sent as "lat,lng".
                    Location location = Elvetro.getApp().getLocationOverride();
                    return new SearchResponse.SearchLoader
                            (getContext(), mQuery, String.format("%s,%s", location.getLatitude
                                    (), location.getLongitude()));
                }

                @Override
                public void onLoadFinished(Loader<SearchResponse> loader, SearchResponse data) {
                    if (data != null) {
                        // The product search starts only once these ids arrive; a null response
                        // leaves the fragment with no product load.
                        mStoreIds = data.getStoreIdList();
                        mCount = mStoreIds.size();
                        first = true;
                        getLoaderManager().initLoader(0, null, mSearchCallbacks);
                    }
                }

                @Override
                public void onLoaderReset(Loader<SearchResponse> loader) {

                }
            };
    private LoaderManager.LoaderCallbacks<ProductData> mSearchCallbacks = new LoaderManager
            .LoaderCallbacks<ProductData
            >() {
        @Override
        public Loader<ProductData> onCreateLoader(int id, Bundle args) {
            Log.d(TAG, "onCreateLoader");
            // Query, product id, retailer, filter and location are all read when the loader is
            // created, so later changes to them need restartLoader to take effect.
            String loc = Elvetro.formatLocation(Elvetro.getApp().getLocationOverride());
            mLoader = new Product.SearchLoader(getActivity(), mQuery, mCpin, mRetailer,
                    mFilter, loc, 50);
            mLoader.setFrom(mEnd * 50);
            // Every load, the first included, holds paging back until it has finished.
            isLoading = true;
            return mLoader;
        }

        @Override
        public void onLoadFinished(Loader<ProductData> loader, ProductData data) {
            isLoading = false;
            // When initLoader reconnects to a loader kept from an earlier fragment instance,
            // onCreateLoader does not run, so the delivered loader is stored here to allow paging.
            if (mLoader == null) {
                mLoader = (Product.SearchLoader) loader;
            }
            // Identity check: the very same ProductData object handed back again counts as a
            // redelivery.
            boolean redelivered = data != null && data == mProductData;
            mProductData = data;
            if (data == null) {
                mEmptyView.setDisplayedChild(1);
                mNoResults.setText(getString(R.string.label_no_results_for, mQuery));
            } else {
                // An empty page shows the no-results label, yet the adapter below is still
                // refilled with any earlier pages.
                if (data.inStoreMap.size() == 0) {
                    mEmptyView.setDisplayedChild(1);
                    mNoResults.setText(getString(R.string.label_no_results_for, mQuery));
                }
                // mSearchMap keeps every page loaded so far, so the adapter is refilled with all
                // of them, not just this one. showSearchResult resets it for a new query.
                // The loader hands its last page again on every start; it is kept once.
                mAdapter.clear();
                if (!redelivered) {
                    for (String key : data.inStoreMap.keySet()) {
                        HashMap<String, ArrayList<InStore>> location = new HashMap<>();
                        location.put(key, data.inStoreMap.get(key));
                        mSearchMap.add(location);
                    }
                }
                mAdapter.addAll(mSearchMap);
                // Restores the row saved by onPause or onSaveInstanceState only once, then clears
                // it so later pages don't jump back.
                if (mListPosition > 0) {
                    mListView.setSelection(mListPosition);
                    mListPosition = 0;
                }
                // Sent for every non-null page, later pages included.
                mAnalytics.facebookEvent("fb_mobile_search", "fb_content_type", "product",
                        "fb_search_string", mQuery,
                        "fb_content_type", "1");
                // Runs after the list is filled; it acts only on the first delivered page, and
                // only when the arguments asked for it.
                addToCart();
            }
        }

        @Override
        public void onLoaderReset(Loader<ProductData> loader) {

        }
    };
    /**
     * Event subscription
     */
    private Action1<Event> mSearchObserver = event -> {
        // The event data is a Bundle carrying the query under the EXTRA_QUERY key; other event
        // types are ignored.
        switch (event.type) {
            case SearchGlobalResults:
                showSearchResult(event.data);
                break;
        }
    };

    @Override
    protected String getScreenName() {
        return "Product List";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Elvetro.getApp().addLocationObserver(mLocationChangeObserver);

        setHasOptionsMenu(false);

        // The arguments Bundle is used without a null check, so the fragment must be created with
        // one; missing keys give null, 0 or false.
        Bundle arguments = getArguments();
        if (arguments.containsKey("com.elvetro.EXTRA_FILTER")) {
            mFilter = arguments.getParcelable("com.elvetro.EXTRA_FILTER");
        } else {
            mFilter = new Filter();
        }

        mSearchType = arguments.getInt("com.elvetro.EXTRA_SEARCH_TYPE");
        mQuery = arguments.getString("com.elvetro.EXTRA_QUERY");
        mCpin = arguments.getString("com.elvetro.EXTRA_PRODUCT_ID");
        mRetailer = arguments.getString("com.elvetro.EXTRA_RETAILER");
        mPath = arguments.getString("com.elvetro.EXTRA_PATH");
        mTitle = arguments.getString("com.elvetro.EXTRA_TITLE");
        mAddToCart = arguments.getBoolean("com.elvetro.EXTRA_ADD_TO_CARD");
        // When present, these ids let the location handler skip the store-list loader.
        mStoreIds = arguments.getStringArrayList("com.elvetro.EXTRA_STORE_IDS");
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        // Errors on any of the three streams are only logged, and in RxJava an error ends that
        // subscription.
        subscriptions.add(eventBus.filter("cart/.*")
                .subscribe(mCartObserver, throwable -> Log.e("ProductSearchFragment", "RADLOG ERROR " +
                        "subscribing to cart: " + throwable.toString())));
        subscriptions.add(eventBus.filter("location")
                .subscribe(mLocationObserver, throwable -> Log.e("ProductSearchFragment", "RADLOG ERROR " +
                        "subscribing to variant: " + throwable.toString())));
        subscriptions.add(eventBus.filter("search")
                .subscribe(mSearchObserver, throwable -> Log.e("ProductSearchFragment", "RADLOG ERROR " +
                        "subscribing to search: " + throwable.toString())));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mListView != null) {
            // Read back in onCreateView when the fragment is recreated.
            outState.putInt("list_position", mListView.getFirstVisiblePosition());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mQuery != null && !mQuery.isEmpty()) {
            mSearchView.setText(mQuery);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        int position = mListView.getFirstVisiblePosition();
        // Position 0 is not stored, so a non-zero row saved earlier is kept.
        if (position > 0) {
            mListPosition = position;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Elvetro.getApp().deleteLocationObserver(mLocationChangeObserver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_global_search, null);
        LinearLayout headerView = (LinearLayout) view.findViewById(R.id.search_header);
        mHeaderViewText = (TextView) view.findViewById(R.id.text_search_header);
        mElvetroSearchView = new ElvetroSearchView(getActivity(), inflater, "", 7);
        enableToolbar(view, null, ContextCompat.getColor(getActivity(), R.color.cs_white));
        mListView = (ListView) view.findViewById(R.id.list);
        mNoResults = (TextView) view.findViewById(R.id.text_no_search_results);
        mSearchView = (EditText) view.findViewById(R.id.edit_search_view);
        // Returning false lets the EditText handle the touch as well, after the toolbar search
        // view has been set up.
        mSearchView.setOnTouchListener((v, event) -> {
            mElvetroSearchView.loadToolBarSearch();
            mElvetroSearchView.setQueryHint(getString(R.string.label_search_hint));
            return false;
        });
        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
        // The list shows mEmptyView while the adapter is empty: child 0 appears when a search
        // starts, child 1 along with the no-results text.
        mListView.setEmptyView(mEmptyView);
        if (savedInstanceState != null) {
            // Keeps the current value when no position was saved.
            mListPosition = savedInstanceState.getInt("list_position", mListPosition);
        }
        // Opens location selection with the current query; onResume refreshes this header when the
        // user returns.
        headerView.setOnClickListener(v -> {
            Intent intent1 = new Intent(getActivity(), SelectLocationActivity.class);
            intent1.putExtra("com.elvetro.EXTRA_QUERY", mQuery);
            startActivity(intent1);
        });
        updateHeaderView();
        return view;

    }

    public void updateHeaderView() {
        List<Place> recents = Elvetro.getApp().currentUser().getRecentPlaces();
        // The first recent place is named only under a location override; otherwise, or when there
        // are no recent places, the home label is shown.
        if ((Elvetro.getApp().isLocationOverride()) && recents.size() > 0) {
            mHeaderViewText.setText(String.format("%s %s", getResources().getString(R.string
                            .search_results_near),
                    recents.get(0).name));
        } else {
            mHeaderViewText.setText(getResources().getString(R.string
                    .search_results_near_home));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden here for this view's window, and again in hideSoftKeyboard for
        // whichever view holds focus.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        hideSoftKeyboard();
        // The adapter is created here, after the views exist, and the first load starts only after
        // it.
        mAdapter = new ProductAdapter(this, getFragmentManager(), mQuery);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        mListView.setOnScrollListener(mScrollListener);
        mLocationObserver.call(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeaderView();
    }

    private void addToCart() {
        Log.d(TAG, "adding to cart");
        if (mAddToCart) {
            mAddToCart = false;
            // Clearing the flag first means only one page triggers this. Posting keeps the dialog
            // transaction out of onLoadFinished, where the support loader framework forbids
            // fragment transactions.
            mHandler.post(() -> {
                // One unit per in-store item of the latest page, so three items give [1, 1, 1].
                List<Integer> quantity = new ArrayList<Integer>(Collections.nCopies(mProductData
                        .inStoreList.size(), 1));
                DialogFragment fragment = mCartManager.addProducts(mProductData.inStoreList, quantity);
                if (fragment != null) {
                    fragment.show(getFragmentManager(), null);
                }
            });
        }
    }

    public void showSearchResult(Bundle data) {
        mQuery = data.getString("com.elvetro.EXTRA_QUERY");
        mAdapter.clear();
        mSearchView.setText(mQuery);
        // A fresh list and mEnd 0 make the next load start at offset 0 with nothing from the old
        // query; the store ids and their count are kept.
        mSearchMap = new ArrayList<>();
        mEnd = 0;
        mEmptyView.setDisplayedChild(0);
        // Unlike initLoader, restartLoader discards the old loader and its data, so the new query
        // is actually loaded.
        getLoaderManager().restartLoader(0, null, mSearchCallbacks);
    }

    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is done.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().
                            getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected void enableToolbar(View view, String title, @ColorInt int color) {
        // The host activity must be an AppCompatActivity, because the toolbar becomes its support
        // action bar with an up arrow.
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolBar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The back arrow is tinted black with SRC_ATOP, and a navigation click goes to the
        // activity's back handling.
        final Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable
                .abc_ic_ab_back_mtrl_am_alpha);
        mToolBar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R
                .color.cs_black), PorterDuff.Mode.SRC_ATOP);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mToolBar.setBackgroundColor(color);
    }

}
