/*
 * Shows a paged grid of product search results inside one store or mall, with a header that holds
 * the result count and refine and clear controls. The first query comes from the fragment
 * arguments. Later queries and facet filters arrive as "search" events, reset the paging state and
 * restart loader 1. Each delivered page is appended to the adapter, and scrolling to the bottom
 * advances the offset by 30 and restarts the loader. Store, mall and retailer caches fill in the
 * title and colors asynchronously. The facet lists are handed to the refine screen through
 * fragment arguments.
 */
package com.elvetro.nElvetro.app.search;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.shop.GridAdapter;
import com.elvetro.nElvetro.app.shop.StoreInfoFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.app.view.HeaderGridView;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Facet;
import com.elvetro.nElvetro.model.Filter;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.Store;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class StoreSearchFragment extends CsFragment {
    /**
     * A null filter means no refinement; the loader then gets a new empty Filter instead.
     */
    private Filter filter;
    private HeaderGridView mListView;
    private ViewSwitcher mEmptyView;
    private TextView mTitleView;
    private Toolbar mToolbar;
    private EditText mSearchView;
    private Toolbar mContainerSearchView;
    private TextView mainCategoryView;
    private TextView refineText;
    private LinearLayout refineView;
    private LinearLayout clearBtn;
    private String mStoreId;
    private String mQuery;
    private String mallId;
    private boolean isMall;
    private String soreOrMallName;
    /**
     * The total from the first page of the current query or filter; load-more pages leave it
     * unchanged.
     */
    private int resultCount;
    /**
     * True while a follow-up page is loading, so that page cannot overwrite the first page's total
     * and facets.
     */
    private boolean storeFacetsStatus = false;
    private Store mStore;
    private int mColor;
    private int mMallColor;
    private View progressView;
    private ElvetroSearchView mElvetroSearchView;
    private List<Facet> facets;
    /**
     * Facets from the first page after the last new query; searchFacets keeps it, so it still
     * reflects the unfiltered search.
     */
    private List<Facet> facetsStored;
    /**
     * The facets list as it was when a filter was applied, or null when no filter is set.
     */
    private List<Facet> facetsSelected;
    /**
     * Result offset sent to the loader: 0 for a fresh search, then 30, 60 and so on.
     */
    private int mFrom;
    /**
     * Blocks further page requests while one is pending or after an empty page.
     */
    private boolean isLoadMore;
    private GridAdapter mAdapter;
    private int mTextColor;
    private FrameLayout StoreImageViewHeader;
    private ImageView StoreImageIcon;
    /**
     * The last page appended, compared by reference to spot a redelivered result.
     */
    private ProductData mShownData;

    private LoaderManager.LoaderCallbacks<ProductData> mSearchCallbacks = new LoaderManager.LoaderCallbacks<ProductData>() {
        @Override
        public Loader<ProductData> onCreateLoader(int id, Bundle args) {
            // The loader reads mQuery, filter, mStoreId and mFrom only when it is created, so
            // callers change these fields before restartLoader.
            return filter == null ? new Product.SearchLoader(getActivity(), mQuery, null, new Filter(), mStoreId, null, null, mFrom) :
                    new Product.SearchLoader(getActivity(), mQuery, null, filter, mStoreId, null, null, mFrom);
        }

        @Override
        public void onLoadFinished(Loader<ProductData> loader, ProductData data) {
            // The footer spinner is hidden on every delivery, including a null result.
            progressView.setVisibility(View.GONE);
            if (data != null && data.inStoreMap != null) {
                // A page loaded by scrolling skips this, so the header keeps the first page's
                // total and facets.
                if (!storeFacetsStatus) {
                    resultCount = data.meta.getTotal();
                    facets = data.facets;
                }
                // This is filled once per query because search() nulls it and searchFacets does
                // not.
                if (facetsStored == null && !storeFacetsStatus) {
                    facetsStored = data.facets;
                }
                if (mQuery != null) {
                    // With 12 results, query shoes and store name Shop, this reads 12 result for
                    // "shoes" at Shop, with two spaces after for.
                    mainCategoryView.setText(String.format("%d %s \"%s\" at %s", resultCount, "result for ", mQuery, soreOrMallName));
                }


                // A new Filter is never the same reference as the field, so the button shows
                // whenever a filter is set.
                if (filter != new Filter() && filter != null) {
                    clearBtn.setVisibility(View.VISIBLE);
                } else {
                    clearBtn.setVisibility(View.GONE);
                }
                List<InStore> inStores = new ArrayList<InStore>();
                // Only the list under the first key is used; with several keys, the map's
                // iteration order decides which one.
                if (data.inStoreMap.keySet().iterator().hasNext()) {
                    inStores = data.inStoreMap.get(data.inStoreMap.keySet().iterator().next());
                }
                // isLoadMore is cleared only when a page brings items. An empty page leaves it
                // true, so scrolling stops asking for more. The loader hands its last page again
                // on every start; it is added once.
                if (!data.inStoreMap.isEmpty() && !inStores.isEmpty() && data != mShownData) {
                    mShownData = data;
                    isLoadMore = false;
                    mAdapter.addAll(inStores);
                }
            }
            // Switches the empty view to its second child only when the grid holds nothing and
            // this page is empty; search and searchFacets set it back to the first child.
            if (mAdapter.getCount() == 0 && data != null) {
                if (data.inStoreMap.isEmpty()) {
                    mEmptyView.setDisplayedChild(1);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ProductData> loader) {
        }
    };
    private View.OnTouchListener mSearchListener = (view, event) -> {
        // On touch of search EditText, load custom ToolBar
        mElvetroSearchView.loadToolBarSearch();
        // Configure the search view for this store
        if (mStore != null) {
            mElvetroSearchView.setQueryHint(mStore.getName());
            mElvetroSearchView.setStoreId(mStoreId);
        }
        // Returning false lets the EditText still handle the touch itself.
        return false;
    };

    private Action1<Event> mSearchObserver = event -> {
        switch (event.type) {
            case SearchStoreResult:
                // A new query replaces the current one and wipes any filter and facet state.
                search(event.data.getString("com.elvetro.EXTRA_QUERY"));
                break;
            case SearchFacets:
                // The filter arrives as a parcelable; a null value clears the refinement.
                searchFacets((Filter) event.data.getParcelable("com.elvetro.EXTRA_FILTER"));
                break;
        }
    };
    private Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            switch (event.type) {
                case Add:
                    // The message is shown only while resumed, but the grid is refreshed either
                    // way so the item rows redraw with the cart change.
                    if (isResumed() && event.data != null)
                        showMessage(event, getFragmentManager());
                    mAdapter.notifyDataSetChanged();
                    break;

                case Remove:
                    // Only a successful removal redraws the rows.
                    if (mAdapter != null && event.status == Status.Success)
                        mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected String getScreenName() {
        return "Store Search";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present; a missing key gives null strings, a color of 0 or false.
        Bundle args = getArguments();
        mStoreId = args.getString("com.elvetro.EXTRA_STORE_ID");
        mColor = args.getInt("com.elvetro.EXTRA_COLOR");
        mQuery = args.getString("com.elvetro.EXTRA_QUERY");
        isMall = args.getBoolean("com.elvetro.EXTRA_IS_MALL_STORE");
        mallId = args.getString("com.elvetro.EXTRA_MALL_ID");

        // The adapter is created once per fragment instance and outlives the views, so results
        // already loaded survive a view rebuild.
        mAdapter = new GridAdapter(this, R.layout.view_category_product_list_item);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Reset so the first delivery after the view is rebuilt, for example on return from the
        // refine screen, refreshes the header count and facets.
        storeFacetsStatus = false;
        View view = inflater.inflate(R.layout.view_store_search_main, null);
        View headerView = inflater.inflate(R.layout.text_search_header, null);
        final TextView emptyText = (TextView) view.findViewById(R.id.text_no_search_results);
        // With a null or empty query, the layout's default no-results text stays.
        if (mQuery != null && !mQuery.equals(""))
            emptyText.setText(getString(R.string.label_no_results_for, mQuery));
        StoreImageViewHeader = (FrameLayout) headerView.findViewById(R.id.container_frame_layout_image);
        StoreImageIcon = (ImageView) headerView.findViewById(R.id.image_store_icon);
        // The image header is used only for mall stores; onViewCreated loads its icon.
        if (isMall) {
            StoreImageViewHeader.setVisibility(View.VISIBLE);
        }
        progressView = inflater.inflate(R.layout.layout_progress, null);
        mainCategoryView = (TextView) headerView.findViewById(R.id.text);
        refineText = (TextView) headerView.findViewById(R.id.text_refine);
        refineView = (LinearLayout) headerView.findViewById(R.id.refine_view);
        clearBtn = (LinearLayout) headerView.findViewById(R.id.clear_btn);
        mListView = (HeaderGridView) view.findViewById(R.id.list);
        mListView.addHeaderView(headerView);
        // Builds the search toolbar view that mSearchListener opens when the search field is
        // touched.
        mElvetroSearchView = new ElvetroSearchView(getActivity(), inflater, "", 4);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mSearchView = (EditText) view.findViewById(R.id.edit_search_view);
        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
        mTitleView = (TextView) view.findViewById(R.id.text_title);
        mContainerSearchView = (Toolbar) view.findViewById(R.id.technique_search);
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if (activity != null) {
            activity.setSupportActionBar(mToolbar);
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            activity.getSupportActionBar().setTitle(null);

            // Up navigation pops this fragment off the back stack and does not finish the
            // activity.
            mToolbar.setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        }


        // The progress row sits as a list footer and stays hidden until a further page is
        // requested.
        mListView.addFooterView(progressView);
        progressView.setVisibility(View.GONE);
        mListView.setEmptyView(mEmptyView);
        mSearchView.setTextColor(ContextCompat.getColor(getContext(), R.color.cs_black));

        //Setting on click listeners
        mSearchView.setOnTouchListener(mSearchListener);

        refineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddFragment();
            }
        });
        // searchFacets(null) resets paging and reloads first. The loops then uncheck every facet
        // in both lists, so the refine screen opens with nothing selected.
        clearBtn.setOnClickListener(v -> {
            searchFacets(null);
            filter = null;
            for (int i = 0; i < facets.size(); i++) {
                facets.get(i).clearAllChecked();
            }
            for (int i = 0; i < facetsStored.size(); i++) {
                facetsStored.get(i).clearAllChecked();
            }
            clearBtn.setVisibility(View.GONE);
        });



        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Opens the refine screen in place of this fragment, on the back stack so Back returns here.
     * Each list is cast to Serializable, so the runtime list types must implement it.
     * facetsSelected may be null.
     */
    public void showAddFragment() {
        Fragment fragment;
        Bundle args = new Bundle();
        args.putSerializable("com.elvetro.EXTRA_FACET_KEY", (Serializable) facets);
        args.putSerializable("com.elvetro.EXTRA_FACET_KEY_STORED", (Serializable) facetsStored);
        args.putSerializable("com.elvetro.EXTRA_FACET_KEY_SELECTED", (Serializable) facetsSelected);
        fragment = Fragment.instantiate(getActivity(), RefineDialogFragment.class.getName());
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * For a mall, fetches the mall and then its retailer before coloring the bars and filling the
     * title and search text. For a plain store, it applies mColor directly. onViewCreated calls it
     * a second time once the retailer color is known.
     */
    private void setColor() {
        if (isMall) {
            mStoreCache.get(mallId).subscribe(mall -> {
                mRetailerCache.get(mall.getRetailer()).subscribe(retailer -> {
                    mMallColor = retailer.getColor();
                    // Produces a title such as Mall at Place, where the place is built from the
                    // address's first line by getFormattedPlaceName.
                    mTitleView.setText(String.format("%s %s %s", mall.getName(), "at", getFormattedPlaceName(mall.getAddressObj().getLine1())));
                    mToolbar.setBackgroundColor(mMallColor);
                    mContainerSearchView.setBackgroundColor(mMallColor);
                    mTextColor = retailer.textColor.getColor();
                    mTitleView.setTextColor(mTextColor);
                    soreOrMallName = mall.getName();
                    mSearchView.setText(String.format("%s at %s", mQuery, soreOrMallName));
                }, throwable -> {
                    Log.e("CategoryListFragment", "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
                });
            }, throwable -> {
                Log.e("CategoryListFragment", "RADLOG ERROR subscribing to Mall: " + throwable.toString());
            });
        } else {
            mToolbar.setBackgroundColor(mColor);
            mContainerSearchView.setBackgroundColor(mColor);
        }

    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        super.onSubscribe(subscriptions, eventBus);

        // Each subscription goes into the list supplied by the base class.
        subscriptions.add(
                eventBus.filter("search")
                        .subscribe(mSearchObserver, throwable -> {
                            Log.e("CategoryListFragment", "RADLOG ERROR subscribing to search: " + throwable.toString());
                        })
        );

        subscriptions.add(
                eventBus.filter("cart/.*")
                        .subscribe(mCartObserver, throwable -> {
                            Log.e("CategoryListFragment", "RADLOG ERROR subscribing to cart: " + throwable.toString());
                        })
        );
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The argument color is applied at once, so the toolbar is colored before the caches
        // answer.
        setColor();
        mStoreCache.get(mStoreId).subscribe(store -> {
            mStore = store;
            mRetailerCache.get(store.getRetailer()).subscribe(retailer -> {
                // For a plain store, the retailer's color replaces the argument color and sets the
                // title and search text. For a mall, setColor fills those, and this branch only
                // loads the retailer image into the header icon.
                if (!isMall) {
                    mColor = retailer.getColor();
                    setColor();
                    mTitleView.setText(String.format("%s %s %s", store.getName(), "at", getFormattedPlaceName(store.getAddressObj().getLine1())));
                    soreOrMallName = store.getName();
                    mSearchView.setText(String.format("%s at %s", mQuery, soreOrMallName));
                } else {
                    Picasso.with(getContext()).load(store.getRetailerImageUri("_md")).into(StoreImageIcon);
                }
                mTitleView.setTextColor(retailer.textColor.getColor());
                AppCompatActivity activity = ((AppCompatActivity) getActivity());
                if (activity != null) {
                    // The back arrow is tinted with the retailer text color so it stays readable
                    // on the colored toolbar.
                    Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    upArrow.setColorFilter(retailer.textColor.getColor(), PorterDuff.Mode.SRC_ATOP);
                    if (activity.getSupportActionBar() != null) {
                        activity.getSupportActionBar().setHomeAsUpIndicator(upArrow);
                    }

                }


                // mTextColor stays 0 until a retailer callback sets it. The options menu icon and
                // the info screen's first color argument read it.
                mTextColor = retailer.textColor.getColor();
            });
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. For example, with firstVisibleItem 20,
                // visibleItemCount 10 and totalItemCount 30, it fires and mFrom goes from 0 to 30.
                // isLoadMore then holds further calls until a non-empty page arrives.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0
                        && !isLoadMore) {
                    isLoadMore = true;
                    mFrom = mFrom + 30;
                    progressView.setVisibility(View.VISIBLE);
                    // Set before the restart so the new page does not overwrite the total and
                    // facets.
                    storeFacetsStatus = true;
                    getLoaderManager().restartLoader(1, null, mSearchCallbacks);
                }


            }
        });


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears first so items left from other fragments do not stack with this menu.
        menu.clear();
        inflater.inflate(R.menu.menu_info, menu);
        menu.findItem(R.id.action_info).getIcon().setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_info:
                Activity activity = getActivity();
                if (activity != null) {
                    Bundle args = new Bundle();
                    args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                    // The later puts replace this value: malls pass mMallColor and other stores
                    // pass mColor.
                    args.putInt("com.elvetro.EXTRA_COLOR", mTextColor);
                    if (isMall) {
                        args.putInt("com.elvetro.EXTRA_COLOR", mMallColor);
                        args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                    } else {
                        args.putInt("com.elvetro.EXTRA_COLOR", mColor);
                    }
                    Fragment fragment = Fragment.instantiate(activity, StoreInfoFragment.class.getName(), args);
                    // The info screen gets this fragment as its target with request code 1.
                    fragment.setTargetFragment(this, 1);
                    ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        storeFacetsStatus = false;
        // initLoader reuses an existing loader 1 and its last result, while search, searchFacets
        // and scrolling discard it with restartLoader.
        getLoaderManager().initLoader(1, null, mSearchCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        // Hides the keyboard that may be left open from the search toolbar.
        StoreListActivity storeListActivity = ((StoreListActivity) getActivity());
        if (storeListActivity != null) {
            ((StoreListActivity) getActivity()).hideSoftKeyboard();
        }
    }

    /**
     * A new query resets the filter, every facet list, paging and the grid before reloading.
     * isLoadMore is set true so scroll events during the first load cannot request page two.
     */
    private void search(String query) {
        filter = null;
        facetsSelected = null;
        facetsStored = null;
        clearBtn.setVisibility(View.GONE);
        mQuery = query;
        mFrom = 0;
        storeFacetsStatus = false;
        isLoadMore = true;
        progressView.setVisibility(View.GONE);
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mEmptyView.setDisplayedChild(0);
        ((TextView) mEmptyView.findViewById(R.id.text_no_search_results)).setText(getString(R.string.label_no_results_for, query));
        // The search field shows the same query at name text as the title callbacks.
        mSearchView.setText(String.format("%s at %s", query, soreOrMallName));
        getLoaderManager().restartLoader(1, null, mSearchCallbacks);

    }

    /**
     * Applies or clears a refinement while keeping the current query and facetsStored. A non-null
     * filter records the current facets list itself, not a copy, as the selection.
     */
    private void searchFacets(Filter filter) {
        if (filter == null)
            facetsSelected = null;
        else
            facetsSelected = facets;
        this.filter = filter;
        mFrom = 0;
        isLoadMore = true;
        progressView.setVisibility(View.GONE);
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mEmptyView.setDisplayedChild(0);
        storeFacetsStatus = false;
        getLoaderManager().restartLoader(1, null, mSearchCallbacks);
    }

    /**
     * Shortens an address line for the title. Tokens listed in direction_label are cut to their
     * first letter, and tokens in street_types are dropped. A direction token from
     * direction_label_replace is kept only when it is joined with the next one. If north were a
     * direction and street a street type, 12 North Main Street would give N Main, and then Main,
     * because the lone N is dropped.
     */
    public String getFormattedPlaceName(String line1) {
        StringBuilder stringBuilder = new StringBuilder();
        // The first token, the street number, is dropped. A single word leaves nothing.
        String addressParts[] = line1.split(" ", 2);
        String addressWithSortedDirection[] = (addressParts.length > 1 ? addressParts[1] : "").split(" ");
        for (String address : addressWithSortedDirection) {
            // The word lists are compared in lowercase here but in uppercase in the second pass,
            // so each array is expected to be in that case.
            if (Arrays.asList(getResources().getStringArray(R.array.direction_label)).contains(address.toLowerCase())) {
                address = address.charAt(0) + "";
            } else {
                if (Arrays.asList(getResources().getStringArray(R.array.street_types)).contains(address.toLowerCase())) {
                    address = "";
                }
            }
            // Dropped street types leave empty tokens, which survive the split below when they
            // fall between words.
            stringBuilder.append(address + " ");

        }
        String string[] = stringBuilder.toString().split(" ");
        String resultAddress = "";
        for (int count = 0; count <= string.length - 1; count++) {
            // Two direction tokens in a row are joined, as in N followed by E giving NE. The
            // second token is then looked at again on its own turn, where it is dropped unless
            // another direction follows it.
            if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(string[count].toUpperCase())) {
                if (count < string.length - 1) {
                    if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(string[count + 1].toUpperCase())) {
                        resultAddress = resultAddress + " " + string[count] + string[count + 1];
                    } else {
                        if (count == 0) {
                            resultAddress = "" + resultAddress;
                        }
                    }
                }

            } else {
                resultAddress = resultAddress + " " + string[count];
            }
        }
        return resultAddress.trim();
    }
}
