/*
 * Shows the stores near the user's current or chosen location, plus the nearby stores where the
 * user has completed pickups, and opens the right store, mall, search or help screen on tap. Once
 * location permission is granted, a location observer and the cached store list start nearby
 * loading through loader 0. nearbyStores then takes one of three paths: no stores shows the empty
 * view, exactly one entry loads the stores it groups through loader 1, and several entries show
 * the grid and load pickups through loader 2. Results are kept in TemporaryModelCache so returning
 * to the screen can skip loading.
 */
package com.elvetro.nElvetro.app.shop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.BaseActivity;
import com.elvetro.nElvetro.app.Callback;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.help.HelpIntroFragment;
import com.elvetro.nElvetro.app.search.ElvetroSearchView;
import com.elvetro.nElvetro.app.search.ProductSearchFragment;
import com.elvetro.nElvetro.app.view.GridViewCustom;
import com.elvetro.nElvetro.app.view.HorizontalLinearListView;
import com.elvetro.nElvetro.app.view.ListViewCustom;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Place;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import rx.Subscription;
import rx.functions.Action1;

public class StoreListFragment extends CsFragment {
    private static final String TAG = "StoreListFragment";

    /**
     * Nearby stores last delivered to nearbyStores; read by the grid click listener, recentStores
     * and checkIfOpenStoreNeeded, so it must be set before any of them run.
     */
    private List<Store> mStoreList;
    private ListViewCustom mListView;
    private StoreListAdapter mNearbyStoreAdapter;
    private StoreListAdapter mSingleStoreListAdapter;
    private StoreListAdapter mRecentStoreAdapter;
    private GridViewCustom mGridView;
    private long mUpdateTime;
    /**
     * First visible grid position, saved in onPause and onSaveInstanceState and reapplied by
     * nearbyStores with setSelection.
     */
    private int mListPosition;
    private ViewSwitcher mEmptyView;
    private ElvetroSearchView mElvetroSearchView;
    private AppBarLayout mAppBarLayout;
    private ImageView mActionIcon;
    private ImageView mLocationIcon;
    private TextView mActionHeader;
    private LinearLayout mHeaderLayout;
    private HorizontalLinearListView mRecentStores;
    /**
     * Stores of the single nearby location, read by position when an item in mListView is tapped.
     */
    private List<Store> mSingleStoreList;
    private TextView mLocationButton;
    private TextView mLocationButtonHeader;
    /**
     * Copy of the recent stores in the order they were handed to the adapter, so each recent-store
     * child view can find its store by index.
     */
    private List<Store> mRecentStoreItemList;
    private TextView mTextRecentStores;
    private TextView mTextNearbyStores;
    /**
     * Store ids of the single nearby location; they are the input to the single-store loader and
     * also set the display order in nearBySingleStores.
     */
    private List<String> mStoreIds;
    /**
     * Formatted location of the last nearby load; the location observer compares against it to
     * tell a real change from a repeat notification.
     */
    private String mLocation;
    private Toolbar mToolbar;
    private Toolbar mCollapsingToolbar;

    // Callbacks
    public Callback mRequestPermission = new Callback() {
        @Override
        public void success() {
            // Once permission is granted, connects location services and starts listening for
            // location changes, which triggers the nearby store load when the cache is empty.
            Elvetro.getApp().connectLocationServices();
            Elvetro.getApp().addLocationObserver(mLocationObserver);
            updateLocationButton();
        }

        @Override
        public void failure() {
            // Child 1 of the switcher is the one shown when there is nothing to list, as opposed
            // to child 0 shown while a load runs.
            mEmptyView.setDisplayedChild(1);
            mEmptyView.setVisibility(View.VISIBLE);
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
                ((BaseActivity) getActivity()).showAndroidPermissionSettings();
            }
        }
    };
    /**
     * Opens a store's collection directly from the nearby adapter's view-more action, whether or
     * not the store is a mall.
     */
    private StoreListAdapter.ClickListener mViewMoreListener = store -> showStoreCollection(store);
    /**
     * Every location-related control, including the collapsed toolbar header, leads to the same
     * location picker screen.
     */
    private View.OnClickListener mButtonListener = v -> {
                switch (v.getId()) {
                case R.id.button_location:
                case R.id.text_action_near:
                case R.id.button_location_header:
                case R.id.container_linear_layout_toolbar:
                    Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
                    startActivity(intent);
                    break;
            }
    };

    /**
     * Malls open their collection of stores; any other store opens its detail screen.
     */
    private AdapterView.OnItemClickListener storeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Store store = mStoreList.get(i);
            if (store.isMall()) {
                showStoreCollection(store);
            } else {
                showStoreDetail(store);
            }
        }
    };

    private AdapterView.OnItemClickListener storeSingleClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Store store = mSingleStoreList.get(i);
            if (store.isMall()) {
                showStoreCollection(store);
            } else {
                showStoreDetail(store);
            }
        }
    };

    /**
     * Reacts to location changes only while no nearby stores are cached; once a non-empty list is
     * in TemporaryModelCache, later notifications do nothing here.
     */
    private Observer mLocationObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Guards against callbacks arriving after the fragment is detached, when views and the
            // loader manager can't be used.
            if (isAdded()) {
                // Clears all three lists first, so stale stores from the old location are not
                // shown while the new load runs.
                if (TemporaryModelCache.INSTANCE.getStores() == null || TemporaryModelCache.INSTANCE.getStores().size() <= 0) {
                    mNearbyStoreAdapter.clear();
                    mSingleStoreListAdapter.clear();
                    mRecentStoreAdapter.clear();
                    mTextNearbyStores.setVisibility(View.GONE);
                    mTextRecentStores.setVisibility(View.GONE);

                    long updateTime = System.currentTimeMillis();
                    // The override location is formatted to a string so it can be compared with
                    // mLocation and handed to the nearby loader.
                    String location = Elvetro.formatLocation(Elvetro.getApp().getLocationOverride());
                    // Repeated notifications for the same location are ignored, so the loader is
                    // not restarted without need.
                    if (!location.equals(mLocation)) {
                        mUpdateTime = updateTime;
                        mLocation = location;
                        updateLocationButton();
                        // The nested call sees location equal to mLocation and stops there, so
                        // this goes only one level deep.
                        update(null, null);
                        // Each loader in this class uses its own id. Restarting one replaces
                        // only the loader that holds that id in this fragment's
                        // LoaderManager.
                        getLoaderManager().restartLoader(0, null, mStoresCallbacks);
                    }
                }
            }
        }
    };

    /**
     * Loads the stores near mLocation; mLocation must be set before the loader is restarted,
     * because onCreateLoader reads it then.
     */
    private LoaderManager.LoaderCallbacks<List<Store>> mStoresCallbacks = new LoaderManager.LoaderCallbacks<List<Store>>() {
        @Override
        public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
            // Shows the loading child of the switcher until nearbyStores decides what to show.
            mEmptyView.setDisplayedChild(0);
            mEmptyView.setVisibility(View.VISIBLE);
            return new Store.NearbyLoader(getActivity(), mLocation);
        }

        @Override
        public void onLoadFinished(Loader<List<Store>> loader, List<Store> stores) {
            nearbyStores(stores);
        }

        @Override
        public void onLoaderReset(Loader<List<Store>> loader) {
        }
    };

    /**
     * Loads the stores whose ids are in mStoreIds, used when the nearby result has a single entry.
     */
    private LoaderManager.LoaderCallbacks<List<Store>> mSingleStoresCallbacks = new LoaderManager.LoaderCallbacks<List<Store>>() {
        @Override
        public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
            return new Store.Loader(getActivity(), mStoreIds);
        }

        @Override
        public void onLoadFinished(Loader<List<Store>> loader, List<Store> stores) {
            // Caching the result lets nearbyStores skip this loader on the next visit and call
            // nearBySingleStores directly.
            TemporaryModelCache.INSTANCE.setSingleStore(stores);
            nearBySingleStores(stores);
        }

        @Override
        public void onLoaderReset(Loader<List<Store>> loader) {
        }
    };

    /**
     * Only global search events are handled; any other event type on the search channel is
     * ignored.
     */
    private Action1<Event> mSearchObserver = event -> {
        switch (event.type) {
            case SearchGlobal:
                showSearchResult(event.data);
                break;
        }
    };

    private LoaderManager.LoaderCallbacks<List<Pickup>> mPickupsCallback = new LoaderManager.LoaderCallbacks<List<Pickup>>() {
        @Override
        public Loader<List<Pickup>> onCreateLoader(int id, Bundle args) {
            return new Pickup.Loader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Pickup>> loader, List<Pickup> pickups) {
            // An empty pickup list leaves the recent-stores row and the activity's pickup list
            // untouched.
            if (pickups.size() > 0) {
                recentStores(pickups);
                ((StoreListActivity) getActivity()).setPickupList(pickups);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Pickup>> loader) {
        }
    };

    @Override
    protected String getScreenName() {
        return "Store List";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the app-wide location source from calling back into this fragment after it is
        // destroyed.
        Elvetro.getApp().deleteLocationObserver(mLocationObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The grid may be absent if the view was never created; its position is saved only when it
        // exists.
        if (mGridView != null) {
            outState.putInt("list_position", mGridView.getFirstVisiblePosition());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGridView != null) {
            mListPosition = mGridView.getFirstVisiblePosition();
        }
    }

    @Override
    protected void onSubscribe(List<Subscription> s, EventBus eventBus) {
        // Subscribes to the event bus filtered on the search channel; errors are logged only, so a
        // failed subscription leaves search events unhandled without crashing.
        s.add(eventBus.filter("search").subscribe(mSearchObserver,
                e -> Log.e(TAG, "RADLOG ERROR subscribing to search: " + e.toString())));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity is cast to StoreListActivity, so this fragment assumes it is hosted there;
        // index 0 marks this screen in the bottom bar.
        StoreListActivity activity = (StoreListActivity) getActivity();
        if (activity != null) {
            activity.selectBottomBarIcon(0);
        }

        // Location services are connected and stores fetched when fine or coarse location is
        // granted.
        int permission = ActivityCompat.checkSelfPermission(Elvetro.getApp().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionLoc = ActivityCompat.checkSelfPermission(Elvetro.getApp().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        // Either fine or coarse permission is enough; with neither, nothing loads here and
        // onViewCreated takes care of asking.
        if (permission == PackageManager.PERMISSION_GRANTED || permissionLoc == PackageManager.PERMISSION_GRANTED) {
            Elvetro.getApp().connectLocationServices();
            Elvetro.getApp().addLocationObserver(mLocationObserver);
            fetchStores();
            updateLocationButton();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; when the activity is null, none of the views or
        // adapters are set up and the fields stay null.
        View view = inflater.inflate(R.layout.fragment_shop, null);
        Activity activity = getActivity();
        if (activity != null) {
            mElvetroSearchView = new ElvetroSearchView(activity, inflater, "", 6);

            HorizontalScrollView recentStoreContainer = (HorizontalScrollView) view.findViewById(R.id.container_horizontal_scroll_view_recent_Stores);
            recentStoreContainer.setHorizontalScrollBarEnabled(false);
            recentStoreContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
            initViews(inflater, view);
            // AppBarLayout reports 0 when fully expanded and a more negative offset as it
            // collapses, so height plus offset is the visible height of the collapsing toolbar.
            AppBarLayout.OnOffsetChangedListener mAppBarOffsetListener = (appBarLayout, verticalOffset) -> {
                /**
                 * If the sum of the height of collapsingToolbar  with verticalOffset is less than 1.3 times the mToolbar height
                 * it means the AppBar is folded
                 */
                if (mCollapsingToolbar.getHeight() + verticalOffset <= 1.3f * ViewCompat.getMinimumHeight(mToolbar)) {
                    // Collapsed state, for example: a 300 px collapsing toolbar and a 100 px top
                    // toolbar give a threshold of 130, reached at offset -170; the header then
                    // shows the near label, pin icon and location button, and the large header
                    // fades out.
                    mActionHeader.setText(R.string.near);
                    mActionHeader.setTypeface(Typeface.create(mActionHeader.getTypeface(), Typeface.NORMAL));
                    mActionHeader.setTextColor(ContextCompat.getColor(activity, R.color.cs_label_color_secondary));
                    mLocationIcon.setImageDrawable(Util.getCustomDrawableColor(activity, R.drawable.ic_room, R.color.cs_label_color_secondary, PorterDuff.Mode.DST_IN));
                    mActionHeader.setVisibility(View.VISIBLE);
                    mLocationIcon.setVisibility(View.VISIBLE);
                    mLocationButtonHeader.setVisibility(View.VISIBLE);
                    mActionIcon.setVisibility(View.GONE);
                    mHeaderLayout.animate().setDuration(100).alpha(0.0f);
                } else {
                    // Expanded state: the small header items hide, the action icon comes back and
                    // the large header fades in.
                    mActionHeader.setTextColor(ContextCompat.getColor(activity, R.color.cs_label_color_secondary));
                    mActionHeader.setVisibility(View.INVISIBLE);
                    mLocationIcon.setVisibility(View.GONE);
                    mActionIcon.setVisibility(View.VISIBLE);
                    mLocationButtonHeader.setVisibility(View.GONE);
                    mActionHeader.setTypeface(Typeface.create(mActionHeader.getTypeface(), Typeface.BOLD));
                    mActionIcon.setImageResource(R.drawable.ic_curbisde);
                    mHeaderLayout.animate().setDuration(100).alpha(1.0f);
                    mActionIcon.animate().setDuration(600).alpha(1.0f);
                }
            };
            mAppBarLayout.addOnOffsetChangedListener(mAppBarOffsetListener);
            ((AppCompatActivity) activity).setSupportActionBar(mToolbar);
            // A saved grid position from a previous instance takes precedence over the in-memory
            // one.
            if (savedInstanceState != null) {
                mListPosition = savedInstanceState.getInt("list_position", mListPosition);
            }
            // The list shows the single-location stores and the grid the nearby stores; both
            // adapters are created in initViews, which must run first.
            mListView.setAdapter(mSingleStoreListAdapter);
            mGridView.setAdapter(mNearbyStoreAdapter);
        }
        return view;
    }

    /**
     * Looks up every view and builds the three adapters; the click listeners and the offset
     * listener in onCreateView depend on these fields being set.
     */
    private void initViews(LayoutInflater inflater, View view) {
        mRecentStores = (HorizontalLinearListView) view.findViewById(R.id.container_horizontal_linear_list_view_recent_stores);
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.container_appbar_layout_toolbar);
        mTextRecentStores = (TextView) view.findViewById(R.id.text_my_recent_stores);
        mTextNearbyStores = (TextView) view.findViewById(R.id.text_view_nearby);
        mRecentStores.setHorizontalScrollBarEnabled(false);
        mActionIcon = (ImageView) view.findViewById(R.id.image_action_elvetro);
        mLocationIcon = (ImageView) view.findViewById(R.id.image_location);
        mCollapsingToolbar = (Toolbar) view.findViewById(R.id.toolbar_bottom);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_top);
        mActionHeader = (TextView) view.findViewById(R.id.text_action_near);
        mHeaderLayout = (LinearLayout) view.findViewById(R.id.container_linear_layout_toolbar);
        // Each adapter uses its own item layout, so the same store data renders differently in the
        // grid, list and recent row.
        mNearbyStoreAdapter = new StoreListAdapter(inflater.getContext(), R.layout.list_item_nearby_stores);
        mSingleStoreListAdapter = new StoreListAdapter(inflater.getContext(), R.layout.list_item_single_stores);
        mRecentStoreAdapter = new StoreListAdapter(inflater.getContext(), R.layout.list_item_recent_stores);
        mRecentStores.setAdapter(mRecentStoreAdapter);
        // Only the nearby adapter gets the view-more callback; the other two rely on item or child
        // click listeners.
        mNearbyStoreAdapter.setClickListener(mViewMoreListener);
        mGridView = (GridViewCustom) view.findViewById(R.id.grid_view);
        mListView = (ListViewCustom) view.findViewById(R.id.list);
        mEmptyView = ((ViewSwitcher) view.findViewById(R.id.empty));
        // Grid and list taps resolve their store by position in mStoreList and mSingleStoreList
        // respectively.
        mGridView.setOnItemClickListener(storeClickListener);
        mListView.setOnItemClickListener(storeSingleClickListener);
        mLocationButton = (TextView) view.findViewById(R.id.button_location);
        mLocationButtonHeader = (TextView) view.findViewById(R.id.button_location_header);
        mHeaderLayout.setOnClickListener(mButtonListener);
        mLocationButtonHeader.setOnClickListener(mButtonListener);
        mActionHeader.setOnClickListener(mButtonListener);
        mGridView.setVerticalScrollBarEnabled(false);
        mGridView.setFocusable(false);
        mListView.setFocusable(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLocationButton.setOnClickListener(mButtonListener);
        // No permission prompt is shown on the first launch; later launches ask when both fine and
        // coarse permission are missing, and the outcome goes to mRequestPermission.
        if (!Elvetro.getApp().isFirstLaunch()) {
            int permission = ActivityCompat.checkSelfPermission(Elvetro.getApp().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionLoc = ActivityCompat.checkSelfPermission(Elvetro.getApp().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED && permissionLoc != PackageManager.PERMISSION_GRANTED) {
                requestPermission(mRequestPermission, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added earlier, so the menu is not duplicated when this is
        // called again.
        menu.clear();
        inflater.inflate(R.menu.store_landing, menu);
        // Each icon is checked before tinting, since the menu resource may lack the item or the
        // item may have no icon.
        if (menu.findItem(R.id.action_search) != null && menu.findItem(R.id.action_search).getIcon() != null) {
            menu.findItem(R.id.action_search).getIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_medium_gray), PorterDuff.Mode.SRC_ATOP);
        }
        if (menu.findItem(R.id.action_help) != null && menu.findItem(R.id.action_help).getIcon() != null) {
            menu.findItem(R.id.action_help).getIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_medium_gray), PorterDuff.Mode.SRC_ATOP);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                mElvetroSearchView.loadToolBarSearch();
                mElvetroSearchView.setQueryHint(getString(R.string.label_search_hint));
                break;
            case R.id.action_help:
                Fragment fragment = Fragment.instantiate(getActivity(), HelpIntroFragment.class.getName());
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                break;
        }
        // The superclass result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    private void updateLocationButton() {
        List<Place> recentPlaces = Elvetro.getApp().currentUser().getRecentPlaces();
        // The first recent place is shown only when the location is overridden and at least one
        // recent place exists; otherwise both buttons read current location.
        if (Elvetro.getApp().isLocationOverride() && recentPlaces.size() > 0) {
            mLocationButton.setText(recentPlaces.get(0).name);
            mLocationButtonHeader.setText(recentPlaces.get(0).name);
        } else {
            mLocationButton.setText(R.string.text_current_location);
            mLocationButtonHeader.setText(R.string.text_current_location);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("StoreListFragment", "onActivityResult: " + requestCode);
        // For request code 624, cancelling closes the activity; any other result reruns the
        // location observer so the store list reloads for the new location.
        if (624 == requestCode) {
            Log.d("StoreListFragment", "onActivityResult: " + resultCode);
            if (resultCode == Activity.RESULT_CANCELED) {
                getActivity().finish();
            } else {
                mLocationObserver.update(null, null);
            }
        }
    }

    public void showStoreCollection(Store store) {
        Bundle args = new Bundle();
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", store.getCsinList());
        args.putString("com.elvetro.EXTRA_TITLE", store.getName());
        args.putParcelable("com.elvetro.EXTRA_URI", store.getRetailerImageUri("_lg"));
        String className = StoreCollectionFragment.class.getName();
        // Malls go to MallFragment, everything else to StoreCollectionFragment, both with the same
        // arguments.
        if (store.isMall()) {
            className = MallFragment.class.getName();
        }
        Fragment fragment = Fragment.instantiate(getActivity(), className, args);
        // The new fragment replaces the content frame and is pushed on the back stack, so back
        // returns to this list.
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    public void showStoreDetail(Store store) {
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", store.getCsinList());
        // if store has a mall id then its a mall store else just normal store
        if (store.haveMallId()) {
            // The mall color is looked up from the mall store's retailer and put into this same
            // args bundle when the retailer lookup emits.
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
            mStoreCache.get(store.getMallId())
                       .subscribe(mallStore -> {
                                    // Get the color of the mall store through mall retailer
                                    mRetailerCache.get(mallStore.getRetailer())
                                                  .subscribe(retailer -> args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor()),
                                                                         e -> Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + e.toString()));
                            });
        }
        // Create store detail fragment and put the EXTRA_STORE_ID
        StoreDetailFragment mStoreDetailFragment = (StoreDetailFragment) Fragment.instantiate(getActivity(), StoreDetailFragment.class.getName(), args);
        // commitAllowingStateLoss does not throw when called after the activity's state was saved,
        // unlike commit.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mStoreDetailFragment, "store_detail").
                addToBackStack(null).commitAllowingStateLoss();
    }

    public void checkIfOpenStoreNeeded() {
        String retailerToOpen = ((StoreListActivity) getActivity()).getRetailerToOpen();
        // Does nothing when the list is empty or the activity has no pending retailer; a match
        // clears the pending retailer so it opens only once.
        if (!mStoreList.isEmpty() && retailerToOpen != null) {
            Store storeToOpen = null;
            // The loop does not stop at the first match, so with several stores of the same
            // retailer the last one is opened.
            for (Store store : mStoreList) {
                if (store.getRetailer().equals(retailerToOpen)) {
                    storeToOpen = store;
                }
            }
            if (storeToOpen != null) {
                if (storeToOpen.isMall()) {
                    showStoreCollection(storeToOpen);
                } else {
                    showStoreDetail(storeToOpen);
                }
                ((StoreListActivity) getActivity()).resetRetailerToOpen();
            }
        }
    }

    public void nearbyStores(List<Store> stores) {
        // The list is stored before anything else, since checkIfOpenStoreNeeded and recentStores
        // read mStoreList later in this call.
        mStoreList = stores;
        mNearbyStoreAdapter.setStore(mStoreList);
        mNearbyStoreAdapter.notifyDataSetChanged();
        // Only a non-empty result is cached, which keeps the location observer active as long as
        // nothing has been found.
        if (stores.size() != 0) {
            mTextNearbyStores.setVisibility(View.VISIBLE);
            TemporaryModelCache.INSTANCE.setStores(stores);
        }
        // Restores the grid to the position saved in onPause or from the saved state.
        mGridView.setSelection(mListPosition);
        // If the list has nothing inside it means there is no stores nearby and the empty
        // view should be shown saying that not stores yet to shop at.
        if (stores.size() == 0) {
            // With no stores, the empty child is shown; if the user has recent places, the first
            // one becomes the location override.
            mEmptyView.setDisplayedChild(1);
            mEmptyView.setVisibility(View.VISIBLE);
            // If there is no retailer then start shopping from my recent places as default.
            User user = Elvetro.getApp().currentUser();
            // Only the first recent place is used.
            if (!user.getRecentPlaces().isEmpty()) {
                Elvetro.getApp().setLocationOverride(user.getRecentPlaces().get(0).getLocation());
            }
        } else if (stores.size() == 1) {
            // A single entry is expanded into its stores: its id list feeds the single-store
            // loader and the grid entry itself is removed.
            Store store = mNearbyStoreAdapter.getItem(0);
            mStoreIds = store.getCsinList();
            mNearbyStoreAdapter.clear();
            // A cached single-store list is shown right away; otherwise loader 1 fetches it using
            // mStoreIds.
            if (TemporaryModelCache.INSTANCE.getSingleStore() != null && TemporaryModelCache.INSTANCE.getSingleStore().size() > 0) {
                nearBySingleStores(TemporaryModelCache.INSTANCE.getSingleStore());
            } else {
                getLoaderManager().restartLoader(1, null, mSingleStoresCallbacks);
            }
        } else {
            // With several stores, the single-store list is emptied and the grid shows, then
            // pickups are loaded to fill the recent-stores row.
            mSingleStoreListAdapter.clear();
            mEmptyView.setVisibility(View.GONE);
            fetchPickups();
        }
        // Check if we got started from onClick event of some store and then open that store
        checkIfOpenStoreNeeded();
    }

    /**
     * Displays the stores of a single nearby location, ordered as their ids appear in mStoreIds.
     * @param stores store list near you
     */
    public void nearBySingleStores(List<Store> stores) {
        // The empty child is shown for an empty list; otherwise the nearby heading appears and the
        // empty view hides.
        mSingleStoreList = stores;
        if (stores.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setDisplayedChild(1);
        } else {
            mTextNearbyStores.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
        // Sorts by position in mStoreIds; ids not found there give -1 and sort first, so ids [a,
        // b] put store b after store a.
        Collections.sort(stores, (lhs, rhs) -> mStoreIds.indexOf(lhs.getStoreId()) - mStoreIds.indexOf(rhs.getStoreId()));
        mSingleStoreListAdapter.setSingleStore(true, stores);
        mSingleStoreListAdapter.notifyDataSetChanged();
    }

    public void fetchPickups() {
        List<Pickup> pickups = TemporaryModelCache.INSTANCE.getPickups();
        // A null cache starts loader 2; a cached list, even an empty one, is used directly.
        if (pickups == null) {
            getLoaderManager().restartLoader(2, null, mPickupsCallback);
        } else {
            // Recent stores are built from the cached pickups before the list is handed to the
            // activity.
            recentStores(pickups);
            Iterator<Pickup> iterator = pickups.iterator();
            while (iterator.hasNext()) {
                Pickup pickup = iterator.next();
                if (pickup.getStatus() == Pickup.State.Cancelled && pickup.getStatus() == Pickup.State.Completed) {
                    iterator.remove();
                }
            }
            ((StoreListActivity) getActivity()).setPickupList(pickups);
            Log.d(TAG, "RADLOG : Got pickups from the cache.");
        }
    }

    public void showSearchResult(Bundle data) {
        Activity activity = getActivity();
        if (activity != null) {
            hideKeyboard();
            Bundle args = new Bundle(Bundle.EMPTY);
            args.putInt("com.elvetro.EXTRA_SEARCH_TYPE", 0);
            args.putString("com.elvetro.EXTRA_PATH", null);
            // A new empty id list goes into the arguments, not the mStoreIds field; only the query
            // is taken from the event data.
            ArrayList<String> mStoreIds = new ArrayList<>();
            args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mStoreIds);
            args.putString("com.elvetro.EXTRA_QUERY", data.getString("com.elvetro.EXTRA_QUERY"));
            Fragment fragment = Fragment.instantiate(activity, ProductSearchFragment.class.getName(), args);
            ((AppCompatActivity) activity).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    public void fetchStores() {
        // if stores exist in cache then try to load them quickly instead of showing a loading
        // screen.
        if (TemporaryModelCache.INSTANCE.getStores() != null && TemporaryModelCache.INSTANCE.getStores().size() != 0) {
            // With cached stores, the loading child shows briefly and the list is rebuilt at once
            // from the cache without a new load.
            mEmptyView.setDisplayedChild(0);
            mEmptyView.setVisibility(View.VISIBLE);
            nearbyStores(TemporaryModelCache.INSTANCE.getStores());
        }
        // The observer is registered in both cases; with an empty cache, its next notification
        // starts the nearby load.
        Elvetro.getApp().addLocationObserver(mLocationObserver);
    }

    /**
     * Collects the nearby stores whose retailer matches a retailer of one of the user's
     * completed pickups and shows them as recent stores.
     * @param pickups the user's pickups
     */
    private void recentStores(List<Pickup> pickups) {
        // A HashSet keeps each store once when several completed pickups share a retailer; its
        // iteration order is not defined, so the row order can vary.
        Set<Store> storesSet = new HashSet<>();
        for (Pickup pickup : pickups) {
            // The status is matched by its text against the completed label, ignoring case;
            // pickups with any other status add nothing.
            if (pickup.getStatus().toString().equalsIgnoreCase(getString(R.string.text_completed))) {
                storesSet.addAll(Stream.of(mStoreList)
                        .filter(store -> store.getRetailer().equals(pickup.getRetailer()))
                        .collect(Collectors.toList()));
            }
        }
        // The same list goes to the adapter and to mRecentStoreItemList, so child index i and list
        // index i refer to the same store.
        List<Store> stores = new ArrayList<>(storesSet);
        mRecentStoreAdapter.setRecentStores(true, stores);
        mRecentStoreItemList = new ArrayList<>(stores);
        // The heading appears only when the row already has child views.
        if (mRecentStores.getChildCount() != 0) {
            mTextRecentStores.setVisibility(View.VISIBLE);
        }
        // With two or fewer children, the adapter switches layout params and is refilled with the
        // same stores.
        if (mRecentStores.getChildCount() <= 2) {
            mRecentStoreAdapter.setLayoutParams(true);
            mRecentStoreAdapter.clear();
            mRecentStoreAdapter.addAll(stores);
        }

        // Each child gets a listener that captures its index, then opens a mall's collection or a
        // store's detail like the other lists.
        for (int i = 0; i < mRecentStores.getChildCount(); i++) {
            View view = mRecentStores.getChildAt(i);
            int storePosition = i;
            view.setOnClickListener(view1 -> {
                Store recentStore = mRecentStoreItemList.get(storePosition);
                if (recentStore.isMall()) {
                    showStoreCollection(recentStore);
                } else {
                    showStoreDetail(recentStore);
                }
            });
        }
    }
}
