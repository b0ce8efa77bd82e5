/*
 * Shows a mall screen: a collapsing header for the mall's own store, which is the first id in the
 * EXTRA_STORE_IDS argument, tinted with its retailer's colors, and below it a paged list of the
 * other stores with their products. onCreate sizes the first window of ids and starts loader 1.
 * onViewCreated runs initViews, which fills the header from the store and retailer caches and
 * builds MallAdapter. Scrolling near the end of the list fires the load-more listener, which moves
 * the window and restarts the loader after a delay; onLoadFinished merges each page into mallList,
 * which MallAdapter renders. Cart and search events from the bus refresh the product rows or open
 * the mall search screen.
 */
package com.elvetro.nElvetro.app.shop;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.ContextCompat;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.search.ElvetroSearchView;
import com.elvetro.nElvetro.app.search.MallSearchFragment;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Mall;
import com.elvetro.nElvetro.model.Store;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

import rx.Subscription;
import rx.functions.Action1;

public class MallFragment extends CsFragment {

    private FrameLayout mActionBarBackground;
    private CollapsingToolbarLayout mCollapsingToolbar;
    private RecyclerView mMallCollection;

    /**
     * Store for the first id in mStoreIds, set when the store cache delivers it in initViews; the
     * header, search hint, info screen and search results all read from it.
     */
    private Store mMall;

    private ImageView mStoreImageView;
    private TextView mStatusView;
    private TextView mDistanceView;
    private TextView mStoreSelectorView;
    private TextView mNameView;
    private RatingBar mRating;
    /**
     * Retailer background and text colors from setStoreColor; the collapsed toolbar, new product
     * adapters, store screens and search results reuse them.
     */
    private int mColor;
    private int mTextColor;

    private LinearLayout mStoreNameList;
    private LinearLayout mHeaderView;
    private Toolbar mToolbar;
    private AppBarLayout appBarLayout;
    private AppBarLayout.OnOffsetChangedListener mAppBarOffsetListener;
    /**
     * Rows for MallAdapter. Entry i is drawn at row i + 1, and a null entry is the progress
     * footer. Because it is a fragment field, it outlives the view and is kept when the view is
     * rebuilt.
     */
    List<Mall> mallList = new ArrayList<>();
    /**
     * The list object the loader delivered last, compared by identity in onLoadFinished to spot a
     * redelivery.
     */
    private List<Mall> mDeliveredMalls;
    private ElvetroSearchView mElvetroSearchView;

    /**
     * Store ids from the arguments; index 0 is the mall's own store, and the rest are the stores
     * listed under the header.
     */
    List<String> mStoreIds;
    /**
     * Window of mStoreIds handed to the loader, start inclusive and end exclusive. It starts at 1
     * to skip the mall's own id, so the first page holds at most four stores and later pages at
     * most five.
     */
    int mStart = 1;
    int mEnd = 5;
    private int mTotalCount;

    MallAdapter mAdapter;
    ViewSwitcher mEmptyView;
    /**
     * Set on the first loader delivery; the header row stays hidden until then.
     */
    boolean mLoaded;
    /**
     * True once mEnd has reached mTotalCount; the next delivery then appends a blank Mall so that
     * the last real store gets a row.
     */
    boolean lastAdded;
    private Toolbar mSearchViewContainer;
    /**
     * Every product adapter created while binding store rows; cart events and onResume refresh
     * each one.
     */
    private List<ProductCollectionAdapter> productCollectionAdapters = new ArrayList<>();

    @Override
    protected String getScreenName() {
        return "Mall Detail";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Sizes the first window. With 3 ids, mEnd drops from 5 to 3 and lastAdded becomes true,
        // so one load covers ids 1 and 2. With 13 ids, mEnd stays 5 and lastAdded stays false.
        mStoreIds = getArguments().getStringArrayList("com.elvetro.EXTRA_STORE_IDS");
        if (mStoreIds != null) {
            mTotalCount = mStoreIds.size();
            if (mEnd > mTotalCount) {
                mEnd = mTotalCount;
            }
            lastAdded = mEnd == mTotalCount;
        }
        // onCreateLoader reads mStart and mEnd when the loader is created, so the window must be
        // set before this call and before every restartLoader.
        getLoaderManager().initLoader(1, null, mStoreDetailCallback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_info, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_info);
        // Tints the inflated info icon white so it shows over the colored toolbar.
        menuItem.getIcon().setColorFilter(
                ContextCompat.getColor(getContext(), R.color.cs_white), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        super.onSubscribe(subscriptions, eventBus);
        // Both subscriptions go into the list passed in; subscription errors are only logged.
        subscriptions.add(eventBus.filter("cart/.*")
                                  .subscribe(
                                          mCartObserver,
                                          throwable -> Log.e("MallFragment", "RADLOG ERROR subscribing to cart: "
                                                  + throwable.toString())
                                  )
        );
        subscriptions.add(eventBus.filter("search")
                                  .subscribe(mSearchObserver, throwable ->
                                          Log.e("MallFragment", "RADLOG ERROR subscribing to search: "
                                                  + throwable.toString()))
        );
    }

    private Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            switch (event.type) {
                case Add:
                    // A message is shown only while this fragment is resumed and the event carries
                    // data, but the product rows refresh in either case.
                    if (isResumed() && event.data != null) {
                        showMessage(event, getFragmentManager());
                    }
                    Stream.of(productCollectionAdapters)
                            .forEach(productCollectionAdapter -> productCollectionAdapter.notifyDataSetChanged());
                    break;
                case Remove:
                    // Product rows refresh only on a successful removal, and only once the mall
                    // adapter exists.
                    if (mAdapter != null && event.status == Status.Success) {
                        Stream.of(productCollectionAdapters)
                                .forEach(productCollectionAdapter -> productCollectionAdapter.notifyDataSetChanged());
                    }
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_info: {
                Bundle args = new Bundle();
                // The color is put into args from inside the store and retailer callbacks; the
                // other arguments come from mMall, the store behind the first id.
                mStoreCache.get(mStoreIds.get(0)).subscribe(store -> {
                    mRetailerCache.get(store.getRetailer()).subscribe(retailer -> {
                                args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor());
                            },
                            throwable -> Log.e("MallFragment", "RADLOG ERROR subscribing to " +
                                    "Retailer: "
                                    + throwable.toString())
                    );
                });
                args.putString("com.elvetro.EXTRA_STORE_ID", mMall.getStoreId());
                args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mMall.getCsinList());
                // The info screen is added on top of this fragment rather than replacing it, with
                // this fragment as its target, and Back pops it.
                StoreInfoFragment storeInfoFragment = (StoreInfoFragment)
                        Fragment.instantiate(getActivity(), StoreInfoFragment.class.getName(), args);
                storeInfoFragment.setTargetFragment(this, 0);
                getActivity().getSupportFragmentManager().beginTransaction()
                             .add(R.id.content_frame, storeInfoFragment, "MallFragment").addToBackStack(null)
                             .commit();
            }
            break;
            default:
                break;
        }
        // Returns the superclass result for every item, the info item included.
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params come from whatever container the
        // fragment manager attaches it to.
        View view = inflater.inflate(R.layout.view_mall_detail_landing, null);

        mElvetroSearchView = new ElvetroSearchView(getActivity(), inflater,
                                                     "", 2);

        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);

        searchView = (EditText) view.findViewById(R.id.edit_search_view);
        mMallCollection = (RecyclerView) view.findViewById(R.id.list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mMallCollection.setLayoutManager(mLayoutManager);

        mHeaderView = (LinearLayout) view.findViewById(R.id.container_linear_layout_header_view);
        mSearchViewContainer = (Toolbar) view.findViewById(R.id.technique_search);

        mStatusView = (TextView) view.findViewById(R.id.text_status_view);
        mDistanceView = (TextView) view.findViewById(R.id.text_distance_view);
        mStoreSelectorView = (TextView) view.findViewById(R.id.text_store_selector);
        mNameView = (TextView) view.findViewById(R.id.text_name_view);
        mRating = (RatingBar) view.findViewById(R.id.rating);

        mCollapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.first_collapse);
        mActionBarBackground = (FrameLayout) view.findViewById(R.id.action_bar_background);
        mStoreNameList = (LinearLayout) view.findViewById(R.id.container_linear_layout_store_name_list);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.my_appbar_container_2);

        mStoreImageView = (ImageView) view.findViewById(R.id.image_store_image);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ImageView downArrow = (ImageView) view.findViewById(R.id.image_down_arrow);
        downArrow.setVisibility(View.GONE);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar becomes the activity's action bar, and its up arrow pops the fragment
        // manager's back stack.
        mToolbar.setNavigationOnClickListener(v ->
                                                      getFragmentManager().popBackStack());

        // Opening the search toolbar is driven by a touch on the EditText rather than by focus.
        searchView.setOnTouchListener(mSearchListener);
        return view;
    }

    private void initViews() {
        // Fills the header from the mall's own store, then fetches its retailer to apply colors.
        // Both arrive through cache callbacks, so the header views keep their inflated content
        // until then.
        mStoreCache.get(mStoreIds.get(0)).subscribe(store -> {
            setMall(store);
            mRetailerCache.get(store.getRetailer()).subscribe(retailer -> {
                                                                  setStoreColor(retailer.getColor(), retailer.textColor.getColor());
                                                              },
                                                              throwable -> Log.e("MallFragment", "RADLOG " +
                                                                      "ERROR " +
                                                                      "subscribing to " +
                                                                      "Retailer: "
                                                                      + throwable.toString()));

        });
        mAppBarOffsetListener = (appBarLayout, verticalOffset) -> {
            // verticalOffset is 0 when the app bar is fully expanded and turns negative as it
            // collapses, so the sum is the visible height of the collapsing toolbar. With a 56 px
            // toolbar the limit is 145.6 px; a 400 px header scrolled by -260 leaves 140 px and
            // switches to the collapsed look.
            if (mCollapsingToolbar.getHeight() + verticalOffset <= 2.6 * ViewCompat.getMinimumHeight(mToolbar)) {
                // Collapsed look: solid background and toolbar color on, store name list hidden,
                // street name shown. A duration of 0 makes each alpha change immediate. The else
                // branch restores the expanded look.
                mActionBarBackground.animate().alpha(1.0f).setDuration(0);
                mToolbar.setBackgroundColor(mColor);
                mStoreNameList.setAlpha(0.0f);
                mStoreNameList.setVisibility(View.INVISIBLE);
                mNameView.animate().alpha(1.0f).setDuration(0);
                mNameView.setVisibility(View.VISIBLE);
            } else {
                mActionBarBackground.animate().alpha(0.0f).setDuration(0);
                mNameView.setAlpha(0.0f);
                mNameView.setVisibility(View.INVISIBLE);
                mStoreNameList.animate().alpha(1.0f).setDuration(0);
                mStoreNameList.setVisibility(View.VISIBLE);
            }
        };
        appBarLayout.addOnOffsetChangedListener(mAppBarOffsetListener);

        // Gives the list a first entry so position 0 exists for the header row. A list kept
        // from an earlier view already has it.
        if (mallList.isEmpty()) {
            mallList.add(new Mall());
        }
        // The adapter constructor attaches its scroll listener through mMallCollection's layout
        // manager, so onCreateView must have set that manager first.
        mAdapter = new MallAdapter();
        mMallCollection.setAdapter(mAdapter);

        mAdapter.setOnLoadMoreListener(() -> {
            // Appends the null footer only while ids remain, so the spinner row appears at the
            // end.
            if (mEnd < mTotalCount) {
                mallList.add(null);
                mAdapter.notifyItemInserted(mallList.size() - 1);
            }

            // Holds the footer for 3 seconds before asking for the next page. The window moves
            // only when ids remain.
            new Handler().postDelayed(() -> {
                if (mEnd < mTotalCount) {
                    mStart = mEnd;
                    mEnd = mEnd + 5;
                    // With 13 ids and mStart = 10, mEnd would be 15, so it becomes 10 + 3 = 13,
                    // and this page (ids 10 to 12) is flagged as the last.
                    if (mEnd >= mTotalCount) {
                        mEnd = mStart + (mTotalCount - mStart);
                        lastAdded = true;
                    }
                    // Call the loader to load new set of data
                    if (isAdded()) {
                        getLoaderManager().restartLoader(1, null, mStoreDetailCallback);
                    }
                }
            }, 3000);
        });
    }

    /**
     * Fills the header from the mall's own store: image, ready time, rating, distance, street
     * name, search hint and store name.
     */
    private void setMall(Store mall) {
        mMall = mall;

        Picasso.with(getContext()).load(mMall.getRetailerImageUri("_header"))
               .placeholder(R.drawable.ic_store_black)
               .into(mStoreImageView);

        mStatusView.setText(mMall.getReadyInTime());
        mRating.setVisibility(View.VISIBLE);
        // The rating bar is shown only for a positive average; otherwise it stays invisible so
        // that its space is kept.
        if (mMall.getAvgRating() > 0) {
            mRating.setVisibility(View.VISIBLE);
            mRating.setRating(mMall.getAvgRating());
        } else {
            mRating.setVisibility(View.INVISIBLE);
        }

        mDistanceView.setText(mMall.getDistanceString());
        mNameView.setText(getStoreStreetName());

        StringBuilder stringBuilder = new StringBuilder();
        // Hint reads as the search string, a space, then the mall name.
        stringBuilder.append(getResources().getString(R.string.search)).append(" ").
                append(mMall.getName());

        searchView.setHint(stringBuilder.toString());
        mStoreSelectorView.setText(getStoreNameWithPlace(false));
        // Left and right icons of the search field, both tinted through
        // Util.getCustomDrawableColor with the dark icon color.
        Drawable imgCross = Util.getCustomDrawableColor(getActivity(),
                                                        R.drawable.ic_search_black_24dp,
                                                        R.color.cs_icon_tint_color_dark,
                                                        PorterDuff.Mode.DST_IN);
        Drawable imgEye = Util.getCustomDrawableColor(getActivity(),
                                                      R.drawable.ic_mic_black_24dp,
                                                      R.color.cs_icon_tint_color_dark,
                                                      PorterDuff.Mode.DST_IN);

        searchView.setCompoundDrawablesWithIntrinsicBounds(imgCross, null,
                                                           imgEye, null);
        searchView.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.cs_icon_tint_color_dark));

    }

    /**
     * Returns false so that the EditText still handles the touch itself after the search toolbar
     * opens. The hint and store id are set only once mMall has loaded.
     */
    private View.OnTouchListener mSearchListener = (v, event) -> {
        mElvetroSearchView.loadToolBarSearch();
        if (mMall != null) {
            mElvetroSearchView.setQueryHint(mMall.getName());
            mElvetroSearchView.setStoreId(mMall.getStoreId());
        }
        return false;
    };
    private EditText searchView;

    private String getStoreStreetName() {
        // Uses the second and third space-separated words of the first address line: "12 Main
        // Street North" gives "Main Street". A line with fewer than three words is returned whole.
        String street[] = mMall.getAddressObj().getLine1().split(" ");
        if (street.length < 3) {
            return mMall.getAddressObj().getLine1();
        }
        return String.format("%s %s", street[1], street[2]);
    }

    private String getStoreNameWithPlace(boolean showNameAndPlace) {
        // With false, returns the text before the first comma of the address, so "Centre Mall,
        // City" gives "Centre Mall". With true, returns the store name.
        String[] storeNamePartial = mMall.getAddress().split(",");
        StringBuilder name = new StringBuilder();
        name.append(mMall.getName());
        return showNameAndPlace
                ? name.toString()
                : storeNamePartial[0];
    }

    /**
     * Saves both colors for later readers and paints the header, search bar, texts, back arrow and
     * rating stars with them.
     */
    public void setStoreColor(@ColorInt int color, @ColorInt int textColor) {
        mColor = color;
        mTextColor = textColor;
        mHeaderView.setBackgroundColor(color);
        mSearchViewContainer.setBackgroundColor(color);
        mStatusView.setTextColor(textColor);
        mDistanceView.setTextColor(textColor);
        mStoreSelectorView.setTextColor(textColor);
        mNameView.setTextColor(textColor);

        // Tints the back arrow drawable and sets it as the action bar's up indicator, if the
        // activity and its action bar exist.
        Drawable myIcon = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        myIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null && appCompatActivity.getSupportActionBar() != null) {
            appCompatActivity.getSupportActionBar().setHomeAsUpIndicator(myIcon);
        }

        Drawable ratingDrawable = mRating.getProgressDrawable();
        ratingDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews needs the views that onCreateView has just looked up.
        initViews();
    }

    /**
     * Renders the mall: a store-count header row, then one row per store with its products,
     * and a progress footer while more stores are loading.
     */
    public class MallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener {
        /**
         * View types returned by getItemViewType and switched on in onCreateViewHolder.
         */
        private final int VIEW_TYPE_HEAD = 0;
        private final int VIEW_TYPE_STORES = 1;
        private final int VIEW_TYPE_FOOTER = 2;

        private OnLoadMoreListener mOnLoadMoreListener;

        /**
         * Set when load-more fires and cleared by setLoaded from onLoadFinished, so only one page
         * is requested at a time. Once every id is loaded, the listener adds nothing and no later
         * delivery clears this flag, so load-more does not fire again.
         */
        private boolean isLoading;

        private int lastVisibleItem, totalItemCount;
        /**
         * How many rows from the end trigger a load: with 10 items, it fires once row 5 becomes
         * visible, because 10 <= 5 + 5.
         */
        private int visibleThreshold = 5;
        private ProductCollectionAdapter productCollectionAdapter;

        public MallAdapter() {

            final LinearLayoutManager mLayoutManager = (LinearLayoutManager) mMallCollection.getLayoutManager();
            mMallCollection.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = mLayoutManager.getItemCount();
                    lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The store-count button opens the store chooser with every id, the mall's own
                // included, and the mall color. It replaces this screen and can be popped back.
                case R.id.button_store_number: {
                    Bundle args = new Bundle();
                    // The cast holds because mStoreIds came from Bundle.getStringArrayList.
                    args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", (ArrayList<String>) mStoreIds);
                    args.putInt("com.elvetro.EXTRA_COLOR", mColor);
                    ChooseStoreFragment mChooseStoreFragment = (ChooseStoreFragment)
                            Fragment.instantiate(getActivity(), ChooseStoreFragment.class.getName(), args);
                    getActivity().getSupportFragmentManager().beginTransaction()
                                 .replace(R.id.content_frame, mChooseStoreFragment)
                                 .addToBackStack(null).commit();
                }
                break;
                default:
                    break;
            }
        }

        public class ViewHolderHeader extends RecyclerView.ViewHolder {
            Button storeNumberButton;
            LinearLayout giftWrapLayout;

            public ViewHolderHeader(View itemView) {
                super(itemView);
                storeNumberButton = (Button) itemView.findViewById(R.id.button_store_number);
                giftWrapLayout = (LinearLayout) itemView.findViewById(R.id.layout_gift_wrap);
            }
        }

        public class ViewHolderStores extends RecyclerView.ViewHolder {
            public ImageView storeIcon;
            public TwoWayView products;
            public TextView seeAll;

            public ViewHolderStores(View itemView) {
                super(itemView);
                storeIcon = (ImageView) itemView.findViewById(R.id.image_store_icon);
                products = (TwoWayView) itemView.findViewById(R.id.items_list);
                seeAll = (TextView) itemView.findViewById(R.id.text_see_all);
            }
        }

        public class ViewHolderFooter extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ViewHolderFooter(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the progress footer. Position 0 is always the header. Every other
            // position is a store row.
            return (mallList.get(position) == null) ? VIEW_TYPE_FOOTER :
                    (position == 0) ? VIEW_TYPE_HEAD : VIEW_TYPE_STORES;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.mOnLoadMoreListener = onLoadMoreListener;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_HEAD) {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_mall_store_number, parent, false);
                return new ViewHolderHeader(view);
            } else if (viewType == VIEW_TYPE_STORES) {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_mall_landing_store_and_products, parent, false);
                return new ViewHolderStores(view);
            } else if (viewType == VIEW_TYPE_FOOTER) {
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.view_progress_bar, parent, false);
                return new ViewHolderFooter(view);
            } else {
                throw new RuntimeException("Could not inflate layout");
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolderFooter) {
                ((ViewHolderFooter) holder).progressBar.setIndeterminate(true);
            }

            if (holder instanceof ViewHolderHeader) {
                // Gift-wrap row shows only when the mall's own store has it enabled.
                if (mMall != null && mMall.isGiftWrapEnabled()) {
                    ((ViewHolderHeader) holder).giftWrapLayout.setVisibility(View.VISIBLE);
                } else {
                    ((ViewHolderHeader) holder).giftWrapLayout.setVisibility(View.GONE);
                }
                // The header stays gone until the first page arrives. Its count leaves out the
                // mall's own id: with 13 ids, the button reads 12 and then the stores string.
                if (mLoaded) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    StringBuilder storeCount = new StringBuilder();
                    storeCount.append(String.valueOf(mStoreIds.size() - 1)).append(" ").append
                            (getResources().getString(R.string.stores));
                    ((ViewHolderHeader) holder).storeNumberButton.setText(storeCount);
                    ((ViewHolderHeader) holder).storeNumberButton.setOnClickListener(this);
                } else {
                    holder.itemView.setVisibility(View.GONE);
                }
            }

            if (holder instanceof ViewHolderStores) {
                // Store row at position p draws mallList[p - 1]. Rows whose mall has no stores
                // map, or has null or empty in-store products, keep whatever the recycled holder
                // last showed.
                if (mallList.get(position - 1) != null && mallList.get(position - 1).getStores() != null &&
                        mallList.get(position - 1).getInStores() != null &&
                        !mallList.get(position - 1).getInStores().isEmpty()) {
                    // Icon and "see all" target come from the first entry of the mall's stores
                    // map.
                    Picasso.with(getContext()).load(mallList.get(position - 1).getStores().entrySet().
                            iterator().next().getValue().getRetailerImageUri("_md"))
                            .placeholder(R.drawable.ic_store_black)
                            .into(((ViewHolderStores) holder).storeIcon);
                    // Each bind builds a new product adapter with the current mColor and appends
                    // it to productCollectionAdapters.
                    productCollectionAdapter = new ProductCollectionAdapter(MallFragment.this,
                            R.layout.view_store_detail_product_list_item, true, mColor);
                    productCollectionAdapter.setMall(mallList.get(position - 1));
                    productCollectionAdapter.addAll(mallList.get(position - 1).getInStores());
                    productCollectionAdapters.add(productCollectionAdapter);
                    ((ViewHolderStores) holder).products.setAdapter(productCollectionAdapter);
                    ((ViewHolderStores) holder).seeAll.setOnClickListener(v -> {
                        Bundle args = new Bundle();
                        args.putString("com.elvetro.EXTRA_STORE_ID", mallList.get(position - 1).getStores().entrySet().
                                iterator().next().getKey());
                        args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                        args.putInt("com.elvetro.EXTRA_COLOR", mColor);
                        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mallList.get(position - 1).getStores().
                                entrySet().iterator().next().getValue().getCsinList());
                        StoreDetailFragment mStoreDetailFragment = (StoreDetailFragment) Fragment
                                .instantiate(getActivity(), StoreDetailFragment.class.getName(), args);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                     .replace(R.id.content_frame, mStoreDetailFragment, "MallFragment")
                                     .addToBackStack(null).commit();
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // Counts every entry, the footer null included.
            return mallList.size();
        }

        public void setLoaded() {
            isLoading = false;
        }
    }

    private LoaderManager.LoaderCallbacks<List<Mall>> mStoreDetailCallback = new LoaderManager.LoaderCallbacks<List<Mall>>() {
        @Override
        public Loader<List<Mall>> onCreateLoader(int i, Bundle bundle) {
            // Loads the malls for the ids from mStart up to but not including mEnd.
            return new Mall.MallLoader(getActivity(), mStoreIds.subList(mStart, mEnd));
        }

        @Override
        public void onLoadFinished(Loader<List<Mall>> loader, List<Mall> malls) {
            // Any delivery, a redelivery included, reveals the header and hides the empty view.
            mLoaded = true;
            mEmptyView.setVisibility(View.GONE);
            if (malls == mDeliveredMalls) {
                // The loader hands its last page again on every start; it is already in mallList.
                mAdapter.notifyDataSetChanged();
                mAdapter.setLoaded();
                return;
            }
            mDeliveredMalls = malls;
            // Drops the last entry: the null footer added by load-more, or on the first delivery
            // the placeholder from initViews. In that case the first mall then sits at position 0
            // and is still drawn at row 1.
            mallList.remove(mallList.size() - 1);

            // After the removal, the size equals the removed index: size 4 becomes 3, and row 3 is
            // notified.
            mAdapter.notifyItemRemoved(mallList.size());
            List<Mall> removeNulls = new ArrayList<>();
            Stream.of(malls).forEach(mall -> {
                // Malls whose in-store list is non-empty or null are kept; only those with an
                // empty list are logged and dropped.
                if (mall.getInStores() != null && mall.getInStores().isEmpty()) {
                    Log.e("MallFragment", "RADLOG:empty instores for" +
                            mall.getStores().entrySet().iterator().next().getValue().getRetailer());
                    removeNulls.add(mall);
                }
            });
            // Removes from the delivered list itself, which is also mDeliveredMalls, so the
            // identity check on a later redelivery still matches.
            Stream.of(removeNulls).forEach(mall -> malls.remove(mall));
            mallList.addAll(malls);

            // Without this blank entry the last real mall would sit at the final index, which no
            // row reads.
            if (lastAdded) {
                mallList.add(new Mall());
            }

            mAdapter.notifyDataSetChanged();
            // Clears isLoading so that scrolling can request the next page.
            mAdapter.setLoaded();

        }

        @Override
        public void onLoaderReset(Loader<List<Mall>> loader) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Shows the options menu again, and rebinds product rows, for example after returning from
        // a pushed screen.
        setMenuVisibility(true);

        if (productCollectionAdapters != null && !productCollectionAdapters.isEmpty()) {
            Stream.of(productCollectionAdapters)
                    .forEach(productCollectionAdapter -> productCollectionAdapter.notifyDataSetChanged());
        }
        ((StoreListActivity) getActivity()).hideSoftKeyboard();
        ((StoreListActivity) getActivity()).showBottomBar();
        // The action bar belongs to the activity, so the up arrow is re-tinted with this mall's
        // text color on every resume.
        Drawable myIcon = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        myIcon.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null && appCompatActivity.getSupportActionBar() != null) {
            appCompatActivity.getSupportActionBar().setHomeAsUpIndicator(myIcon);
        }
    }

    private Action1<Event> mSearchObserver = (event) -> {
        switch (event.type) {
            // Only SearchMall events open results; the event's data bundle must carry the query.
            case SearchMall:
                showSearchResult(event.data);
                break;
            default:
                break;
        }
    };

    public void showSearchResult(Bundle data) {
        Activity activity = getActivity();
        if (activity != null) {
            Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_QUERY", data.getString("com.elvetro.EXTRA_QUERY"));
            // The store id, name and product list come from the mall's own store, so mMall must
            // have loaded by the time a search event arrives.
            args.putString("com.elvetro.EXTRA_STORE_ID", mMall.getStoreId());
            args.putString("com.elvetro.EXTRA_RETAILER", mMall.getName());
            // The background color goes as the mall color, and the text color is passed under
            // EXTRA_COLOR.
            args.putInt("com.elvetro.EXTRA_MALL_COLOR", mColor);
            args.putInt("com.elvetro.EXTRA_COLOR", mTextColor);
            args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mMall.getCsinList());
            Fragment fragment = instantiate(activity, MallSearchFragment.class.getName(), args);
            ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        }

    }

}
