/*
 * Shows a store's products for one category path in a paged grid. A horizontal strip of
 * subcategories and a refine/clear bar sit in the grid header, and a progress footer sits below
 * it. Every fetch goes through one loader: changeCategory, search, searchFacets and the scroll
 * listener set the shared query state (mPath, mSearchQuery, filter, mFrom, isLoadMore) and then
 * restart it. onLoadFinished appends each page to the grid and fills the strip once per query.
 * Search and refine results arrive as "search" events on the app event bus, and cart events redraw
 * the grid.
 */
package com.elvetro.nElvetro.app.shop;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.search.ElvetroSearchView;
import com.elvetro.nElvetro.app.search.RefineDialogFragment;
import com.elvetro.nElvetro.app.view.HeaderGridView;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Category;
import com.elvetro.nElvetro.model.Facet;
import com.elvetro.nElvetro.model.Filter;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

import rx.Subscription;
import rx.functions.Action1;

public class CategoryListFragment extends CsFragment {

    private static final String TAG = "CategoryListFragment";

    /**
     * The only loader id here. Each restartLoader with it drops the previous request and builds a
     * new one from the current fields.
     */
    private static final int PRODUCT_LOADER_ID = 1;

    private HeaderGridView mListView;

    private GridAdapter mAdapter;

    /**
     * The last ProductData appended to the grid. It lets onLoadFinished tell a fresh page from a
     * result the loader hands back again.
     */
    private ProductData mShownData;

    private View progressView;

    private String mTitle;

    private Toolbar mToolbar;

    private Subscription mSubscription;

    private TextView emptyText;

    private String mStoreId;

    private String mPath;

    private Filter filter;

    private int mDepth;

    private ElvetroSearchView mElvetroSearchView;

    private String mSearchQuery;

    private String mRetailer;

    /**
     * Offset of the first product to request. It is 0 for a new query and grows by 30 for each
     * page loaded by scrolling, so the third page asks from 60.
     */
    private int mFrom;

    private TwoWayView mCategoryListView;

    private TextView mainCategoryView;

    private CategoryListAdapter mCategoryAdapter;

    /**
     * Subcategories shown in the strip. Every new query replaces it with an empty list, and
     * onLoadFinished fills it only while it is empty, so later pages never duplicate entries.
     */
    private List<Category> mCategories = new ArrayList<Category>();

    /**
     * True while a page request is outstanding, and also after an empty page. The scroll listener
     * only asks for more when it is false.
     */
    private boolean isLoadMore;

    private TextView refineText;

    private EditText mSearchView;

    private ViewSwitcher mEmptyView;

    private LinearLayout refineView;

    private LinearLayout clearBtn;

    /**
     * Facets from the latest first-page result. Pages loaded by scrolling leave it alone because
     * storeFacetsStatus is then true.
     */
    private List<Facet> facets;

    /**
     * Facets captured from the first result after search() reset it to null. Later loads keep it
     * until the next text search.
     */
    private List<Facet> facetsStored;

    /**
     * Null when no filter is applied; otherwise the same list as facets. It is passed to the
     * refine screen as the selected set.
     */
    private List<Facet> facetsSelected;

    private String loyaltyCardName;

    private TextView mTitleView;

    private int mColor;

    private int mTextColor;

    private Toolbar mContainerSearchView;

    private int tapCount;

    /**
     * Total result count from the first page's metadata. It is used in the "N result for" header
     * text.
     */
    private int resultCount;

    /**
     * True only for scroll-triggered page loads. It tells onLoadFinished to keep the total and
     * facets taken from the first page.
     */
    private boolean storeFacetsStatus = false;

    @Override
    protected String getScreenName() {
        return "Category List";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All values come from the arguments bundle. A missing string key gives null, and a
        // missing int gives 0.
        Bundle arg = this.getArguments();
        mStoreId = arg.getString("com.elvetro.EXTRA_STORE_ID");
        mRetailer = arg.getString("com.elvetro.EXTRA_RETAILER");
        mPath = arg.getString("com.elvetro.EXTRA_PATH");
        mTitle = arg.getString("com.elvetro.EXTRA_TITLE");
        mDepth = arg.getInt("com.elvetro.EXTRA_DEPTH");
        mColor = arg.getInt("com.elvetro.EXTRA_COLOR");
        mAnalytics.segmentEvent("Category browse", "store_id", mStoreId,
                "retailer", mRetailer, "categoryPath", mPath
        );
        mAnalytics.segmentEvent("Viewed Product Category", "category", mTitle);
        setHasOptionsMenu(true);
        // Strip items carry their index as a string tag under R.id.text_category. The bounds check
        // drops clicks that arrive after a new query has emptied mCategories.
        mCategoryListViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, v.getTag(R.id.text_category).toString());
                final int id = Integer.parseInt(v.getTag(R.id.text_category).toString());
                if (!mCategories.isEmpty() && id < mCategories.size()) {
                    changeCategory(mCategories.get(id));
                }
            }

        };
        // Both adapters are built once per fragment instance, not per view, so products already
        // loaded stay in the grid when the view is rebuilt on return from the back stack.
        mAdapter = new GridAdapter(this, R.layout.view_category_product_list_item);
        mCategoryAdapter = new CategoryListAdapter(getActivity(),
                R.layout.view_category_item, mCategoryListViewClickListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset so the next delivered result is treated as a first page and records its total and
        // facets.
        storeFacetsStatus = false;
        final View view = inflater.inflate(R.layout.view_store_category_product, null);
        emptyText = (TextView) view.findViewById(R.id.text_no_search_results);
        mElvetroSearchView = new ElvetroSearchView(getActivity(), inflater, "", 3);
        final View twoWayViewContainer = inflater.inflate(R.layout.layout_two_way_view, null);
        progressView = inflater.inflate(R.layout.layout_progress, null);
        mCategoryListView = (TwoWayView) twoWayViewContainer.findViewById(R.id.category_list);
        mainCategoryView = (TextView) twoWayViewContainer.findViewById(R.id.text_main_category);
        refineText = (TextView) twoWayViewContainer.findViewById(R.id.text_refine);
        refineView = (LinearLayout) twoWayViewContainer.findViewById(R.id.refine_view);
        clearBtn = (LinearLayout) twoWayViewContainer.findViewById(R.id.clear_btn);
        mListView = (HeaderGridView) view.findViewById(R.id.list);
        // The header holds the subcategory strip and the refine/clear bar. The footer is the
        // paging spinner, hidden until the scroll listener asks for more.
        mListView.addHeaderView(twoWayViewContainer);
        mListView.addFooterView(progressView);
        progressView.setVisibility(View.GONE);
        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
        // The ViewSwitcher shows child 0 while loading, and onLoadFinished switches it to child 1
        // when a query yields nothing. Every new query sets it back to 0.
        mListView.setEmptyView(mEmptyView);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mTitleView = (TextView) view.findViewById(R.id.text_title);
        mSearchView = (EditText) view.findViewById(R.id.edit_search_view);
        mContainerSearchView = (Toolbar) view.findViewById(R.id.technique_search);

        // The toolbar becomes the action bar with a white-tinted up arrow. onViewCreated later
        // replaces the arrow with one tinted in the retailer's text color.
        final AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            activity.setSupportActionBar(mToolbar);
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                final Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_white), PorterDuff.Mode.SRC_ATOP);
                activity.getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
            activity.getSupportActionBar().setTitle(null);
        }
        refineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFragment();
            }
        });
        // searchFacets(null) restarts the load without a filter, and it already nulls filter.
        // After that, every facet in both facet lists is unchecked so the refine screen opens
        // clean.
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFacets(null);
                filter = null;
                for (int i = 0; i < facets.size(); i++) {
                    facets.get(i).clearAllChecked();
                }
                for (int i = 0; i < facetsStored.size(); i++) {
                    facetsStored.get(i).clearAllChecked();
                }
                clearBtn.setVisibility(View.GONE);
            }
        });
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        // The hint reads the localized "search" word followed by the category title.
        mSearchView.setHint(String.format("%s %s", getResources().getString(R.string.search), mTitle));
        mainCategoryView.setText(mPath);
        mSearchView.setOnTouchListener(mSearchListener);

        tapCount = 0;
        setColor();
        return view;
    }

    private void setColor() {
        mToolbar.setBackgroundColor(mColor);
        mContainerSearchView.setBackgroundColor(mColor);
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        super.onSubscribe(subscriptions, eventBus);
        // The "cart/.*" pattern selects every cart topic. The subscription goes into the list
        // handed in by the base class, which owns its lifetime.
        subscriptions.add(eventBus.filter("cart/.*")
                .subscribe(mCartObserver, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "RADLOG ERROR subscribing to cart: " + throwable.toString());
                    }
                }));
    }

    private Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            // An Add shows a message when it carries data, or redraws the grid when it does not,
            // but only while the fragment is resumed. A successful Remove always redraws. Other
            // event types are ignored.
            switch (event.type) {
                case Add:
                    if (isResumed()) {
                        if (event.data != null) {
                            showMessage(event, getFragmentManager());
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }

                    }
                    break;
                case Remove:
                    if (mAdapter != null && event.status == Status.Success) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }

        }
    };

    /**
     * Applies a facet filter within the current query and path, or removes it when filter is null.
     * mSearchQuery and mPath are kept, and paging, grid, strip and empty view are reset before the
     * loader restarts.
     */
    private void searchFacets(Filter filter) {
        if (filter == null){
            facetsSelected = null;
        } else {
            // The whole facet list, carrying its checked states, is stored as the selected set.
            facetsSelected = facets;
        }
        this.filter = filter;
        mFrom = 0;
        isLoadMore = true;
        progressView.setVisibility(View.GONE);
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mCategories = new ArrayList<Category>();
        mCategoryAdapter.clear();
        mCategoryAdapter.notifyDataSetChanged();
        mCategoryListView.setVisibility(View.GONE);
        mEmptyView.setDisplayedChild(0);
        // The header text becomes the localized "results in" label followed by the path.
        mainCategoryView.setText(String.format("%s %s", getResources().getString(R.string.search_result_in), mPath));
        storeFacetsStatus = false;
        getLoaderManager().restartLoader(PRODUCT_LOADER_ID, null, mCategoryProductCallbacks);
    }

    /**
     * A new text query drops the filter and both stored facet lists. The first page of the new
     * results then captures facets afresh.
     */
    private void search(String query) {
        filter = null;
        facetsSelected = null;
        facetsStored = null;
        clearBtn.setVisibility(View.GONE);
        mSearchQuery = query;
        mFrom = 0;
        isLoadMore = true;
        progressView.setVisibility(View.GONE);
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mCategories = new ArrayList<Category>();
        mCategoryAdapter.clear();
        mCategoryAdapter.notifyDataSetChanged();
        mCategoryListView.setVisibility(View.GONE);
        mEmptyView.setDisplayedChild(0);
        mSearchView.setText(String.format("%s in %s", mSearchQuery, mPath));
        // resultCount still holds the previous total here. onLoadFinished rewrites this text with
        // the new total once the first page arrives.
        mainCategoryView.setText(String.format("%d %s \"%s\" in %s", resultCount, "result for ", mSearchQuery, mPath));
        emptyText.setText(getString(R.string.label_no_results_for, query));
        clearBtn.setVisibility(View.GONE);
        storeFacetsStatus = false;
        getLoaderManager().restartLoader(PRODUCT_LOADER_ID, null, mCategoryProductCallbacks);
    }

    /**
     * Moves to a subcategory and clears any text query. filter is not touched, so an applied facet
     * filter carries over to the new path.
     */
    private void changeCategory(Category category) {
        mEmptyView.setDisplayedChild(0);
        mSearchQuery = null;
        mSearchView.setText("");
        mFrom = 0;
        isLoadMore = true;

        mSearchView.setHint(String.format("%s %s", getResources().getString(R.string.search), category.getLabel()));
        // Uri.decode turns percent escapes such as %20 back into characters before the path is
        // shown and sent to the loader.
        mPath = Uri.decode(category.getPath());
        mainCategoryView.setText(category.getLabel());
        mCategories = new ArrayList<Category>();
        mCategoryAdapter.clear();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mCategoryAdapter.notifyDataSetChanged();
        mCategoryListView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        storeFacetsStatus = false;
        getLoaderManager().restartLoader(PRODUCT_LOADER_ID, null, mCategoryProductCallbacks);
    }

    public View.OnTouchListener mSearchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only one search subscription is kept at a time, so repeated touches do not stack
            // observers.
            if (mSubscription != null) {
                mSubscription.unsubscribe();
            }
            mSubscription = Elvetro.getApp().getEventBus().filter("search")
                    .subscribe(mSearchObserver, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e(TAG, "RADLOG ERROR subscribing to search " + throwable.toString());
                        }
                    });
            mElvetroSearchView.loadToolBarSearch();
            // Without a store id the toolbar search opens without a store, path or custom hint.
            if(mStoreId != null) {
                mElvetroSearchView.setQueryHint(String.format("%s %s", getResources().getString(R.string.search), mTitle));
                mElvetroSearchView.setStoreId(mStoreId);
                mElvetroSearchView.setSearchPath(mPath);
            }
            // Returning false leaves the touch to the EditText's normal handling.
            return false;
        }
    };

    private Action1<Event> mSearchObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            switch (event.type) {
                case SearchCategory:
                    // The subscription ends after the first matching event. Events that come later
                    // are ignored until a touch or onResume subscribes again.
                    if (mSubscription != null) {
                        mSubscription.unsubscribe();
                    }
                    search(event.data.getString("com.elvetro.EXTRA_QUERY"));
                    break;
                case SearchFacets:
                    if (mSubscription != null) {
                        mSubscription.unsubscribe();
                    }

                    // The refine screen sends its chosen Filter as a parcelable under this key.
                    searchFacets((Filter) event.data.getParcelable("com.elvetro.EXTRA_FILTER"));
                    break;
            }
        }
    };

    public void showAddFragment() {
        final Bundle bundle = new Bundle();
        // The casts need each list to be Serializable at runtime, and a null list goes in as null.
        // The refine screen replaces this fragment on the back stack, and its result comes back as
        // a SearchFacets event once onResume resubscribes.
        bundle.putSerializable("com.elvetro.EXTRA_FACET_KEY", (Serializable) facets);
        bundle.putSerializable("com.elvetro.EXTRA_FACET_KEY_STORED", (Serializable) facetsStored);
        bundle.putSerializable("com.elvetro.EXTRA_FACET_KEY_SELECTED", (Serializable) facetsSelected);
        Fragment fragment = Fragment.instantiate(getActivity(), RefineDialogFragment.class.getName());
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        storeFacetsStatus = false;
        // initLoader reuses the loader if it already exists. It then redelivers that loader's last
        // result, which is why onLoadFinished compares against mShownData.
        getLoaderManager().initLoader(PRODUCT_LOADER_ID, null, mCategoryProductCallbacks);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title reads "<store name> at <shortened street>". The retailer lookup then supplies
        // the loyalty card name for the grid and the text color for the title, up arrow and info
        // icon.
        mStoreCache.get(mStoreId).subscribe(new Action1<Store>() {
            @Override
            public void call(Store store) {
                mTitleView.setText(String.format("%s %s %s", store.getName(), "at", getFormattedPlaceName(store.getAddressObj().getLine1())));
                mRetailerCache.get(store.getRetailer())
                        .subscribe(new Action1<Retailer>() {
                            @Override
                            public void call(Retailer retailer) {
                                if (retailer.loyaltyPrograms != null && retailer.loyaltyPrograms.size() > 0) {
                                    loyaltyCardName = retailer.loyaltyPrograms.get(0).getName();
                                    mAdapter.setLoyalityCardName(loyaltyCardName);
                                }
                                // mTextColor stays 0 until this runs. onCreateOptionsMenu tints
                                // the icon with whatever value is current.
                                mTitleView.setTextColor(retailer.textColor.getColor());
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    Drawable upArrow = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                                    upArrow.setColorFilter(retailer.textColor.getColor(), PorterDuff.Mode.SRC_ATOP);
                                    mToolbar.setNavigationIcon(upArrow);
                                }
                                mTextColor = retailer.textColor.getColor();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
                            }
                        });
            }
        });
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The grid gets the full screen height in pixels, plus bottom padding of the dp200
        // dimension, so its last rows can scroll above the bottom edge.
        mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels));
        mListView.setPadding(0, 0, 0, (int)getResources().getDimension(R.dimen.dp200));
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the list is visible
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !isLoadMore) {
                    isLoadMore = true;
                    mFrom = mFrom + 30;
                    progressView.setVisibility(View.VISIBLE);
                    // Marks this load as a later page so the first page's total and facets
                    // survive.
                    storeFacetsStatus = true;
                    getLoaderManager().restartLoader(PRODUCT_LOADER_ID, null, mCategoryProductCallbacks);
                }
            }
        });

        mCategoryListView.setAdapter(mCategoryAdapter);
        // Only mCategoryListViewClickListener, handed to the adapter in onCreate, reacts to strip
        // clicks.
        mCategoryListView.setOnItemClickListener(mCategoryClickListener);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_info, menu);
        // The info icon takes the retailer's text color, which is 0 if the retailer has not loaded
        // yet.
        menu.findItem(R.id.action_info).getIcon().setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The strip is shown only for plain category browsing. With a query or filter active it is
        // emptied and hidden.
        if (filter == null && mSearchQuery == null){
            mCategoryListView.setVisibility(View.VISIBLE);
        } else{
            mCategories = new ArrayList<Category>();
            mCategoryAdapter.clear();
            mCategoryAdapter.notifyDataSetChanged();
            mCategoryListView.setVisibility(View.GONE);
        }
        if(filter == null){
            clearBtn.setVisibility(View.GONE);
        }
        setMenuVisibility(true);
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // onResume subscribes again because the search observer ends its subscription after each
        // event. This is how the SearchFacets event from the refine screen is received.
        mSubscription = Elvetro.getApp().getEventBus().filter("search")
                .subscribe(mSearchObserver, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "RADLOG ERROR subscribing to search " + throwable.toString());
                    }
                });
    }

    @Override
    public void onDestroy() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item opens the store info screen with the store id and color, registering
        // this fragment as target with request code 1.
        final Activity activity = getActivity();
        if (activity != null) {
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
            args.putInt("com.elvetro.EXTRA_COLOR", mColor);
            final Fragment fragment = Fragment.instantiate(activity, StoreInfoFragment.class.getName(), args);
            fragment.setTargetFragment(this, 1);
            ((AppCompatActivity) activity).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
        return super.onOptionsItemSelected(item);
    }

    private LoaderManager.LoaderCallbacks<ProductData> mCategoryProductCallbacks =
            new LoaderManager.LoaderCallbacks<ProductData>() {
                @Override
                public Loader<ProductData> onCreateLoader(int id, Bundle args) {
                    Log.d(TAG, "onCreateLoader");
                    if(filter != null){
                        clearBtn.setVisibility(View.VISIBLE);
                        return new Product.CategoryLoader(getActivity(), mSearchQuery, mStoreId, mRetailer, mPath, mFrom, filter);
                    } else {
                        clearBtn.setVisibility(View.GONE);
                        return new Product.CategoryLoader(getActivity(), mSearchQuery, mStoreId, mRetailer, mPath, mFrom);
                    }
                }

                @Override
                public void onLoadFinished(Loader<ProductData> loader, ProductData data) {
                    progressView.setVisibility(View.GONE);
                    // A result with products is handled in full. A null or empty result leaves
                    // isLoadMore true, so scrolling stops requesting pages after the last one.
                    if (data != null && !data.inStoreList.isEmpty()) {
                        // Only a first-page load, with storeFacetsStatus false, records the total
                        // and the facet list.
                        if(!storeFacetsStatus){
                            resultCount = data.meta.getTotal();
                            facets = data.facets;
                        }
                        if (mSearchQuery != null) {
                            mainCategoryView.setText(String.format("%d %s \"%s\" in %s", resultCount, "result for ", mSearchQuery, mPath));
                        }
                        // facetsStored is set once per text search, from the first result with
                        // products.
                        if (facetsStored == null && !storeFacetsStatus){
                            facetsStored = data.facets;
                        }
                        // The clear button shows while a filter is applied and hides otherwise.
                        if (filter == new Filter() || filter == null) {
                            clearBtn.setVisibility(View.GONE);
                        } else{
                            clearBtn.setVisibility(View.VISIBLE);
                        }
                        isLoadMore = false;
                        // The loader hands its last result again on every start; it is added once.
                        if (data != mShownData) {
                            mShownData = data;
                            mAdapter.addAll(data.inStoreList);
                        }
                        // The strip fills only while mCategories is empty, which happens once
                        // after each query reset. Later pages of the same query leave it as it is.
                        if (mCategories.isEmpty() && data.getSubCategoryList() != null && !data.getSubCategoryList().isEmpty()) {
                            mCategoryListView.setVisibility(View.VISIBLE);
                            mCategories.addAll(data.getSubCategoryList());
                            mCategoryAdapter.addAll(mCategories);
                        }
                    } else if (mAdapter.getCount() == 0 && data != null && data.inStoreList.isEmpty()) { // empty search results
                        mEmptyView.setDisplayedChild(1);
                    }
                }

                @Override
                public void onLoaderReset(Loader<ProductData> loader) {
                }

            };

    /**
     * Shortens a street line for the title, and returns "" for null or empty input. The first
     * space-separated token is dropped, unless there is no space, in which case the whole line is
     * used. Each remaining word that appears in direction_label, compared in lower case, becomes
     * its first letter, and each word in street_types is removed.
     */
    public String getFormattedPlaceName(String line1) {
        String line2 = "";
        if (line1 != null && !line1.equals("")) {
            String line = "";
            StringBuilder builder = new StringBuilder();
            String words[] = line1.split(" ", 2);
            String streetArr[] = words[words.length - 1].split(" ");
            String resultString = "";
            for(String street : streetArr){
                line = street;
                // The three string arrays are read again from resources for every word.
                if (Arrays.asList(getResources().getStringArray(R.array.direction_label)).contains(street.toLowerCase())) {
                    line = "" + street.charAt(0);
                }
                else if (Arrays.asList(getResources().getStringArray(R.array.street_types)).contains(street.toLowerCase())) {
                    line = "";
                }
                builder.append(line+" ");
            }
            // Second pass: a word in direction_label_replace, compared in upper case, is kept only
            // when the next word is also in that list, and the two are glued together. A lone one,
            // including one in last place, is dropped. Say direction_label holds "north",
            // street_types holds "street" and the replace list holds "N". Then "123 North Main
            // Street" becomes "N Main", and "N" is dropped as it stands alone, leaving "Main".
            String streetArr2[] = builder.toString().split(" ");
            for(int k = 0; k <= streetArr2.length-1; k++) {
                if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(streetArr2[k].toUpperCase())) {
                    if(k < streetArr2.length-1) {
                        if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(streetArr2[k + 1].toUpperCase())) {
                            resultString = resultString + " " + streetArr2[k] + streetArr2[k + 1];
                        } else {
                            if (k == 0){
                                resultString = ""+resultString;
                            }
                        }
                    }
                } else {
                    resultString = resultString + " " + streetArr2[k];
                }
            }
            line2 = resultString.trim();
        }
        return line2;
    }

    /**
     * The strip's clicks are handled by the per-item listener given to CategoryListAdapter. This
     * item listener does nothing.
     */
    private AdapterView.OnItemClickListener mCategoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {

        }
    };

    /**
     * Built in onCreate before CategoryListAdapter, which receives it. It reads each clicked
     * view's index tag and calls changeCategory.
     */
    private View.OnClickListener mCategoryListViewClickListener;

}
