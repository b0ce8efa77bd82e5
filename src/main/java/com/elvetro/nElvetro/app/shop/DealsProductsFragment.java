/*
 * Shows a grid of deal products for one store, under a header with the offer title and item text
 * and a toolbar tinted in the store's colours. onCreate reads the store id, product ids, texts and
 * colour from the arguments. onCreateView builds the toolbar and header and subscribes to the
 * store and retailer caches for colours, while initViews looks the store up again to title the
 * screen with its name and a shortened address. Once the activity exists, a loader fetches deals
 * for the store and product ids and appends them to the adapter. Cart events from the event bus
 * refresh the grid or show a message, and the menu opens search or a store info screen.
 */
package com.elvetro.nElvetro.app.shop;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.search.ElvetroSearchView;
import com.elvetro.nElvetro.app.view.HeaderGridView;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.Store;

import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class DealsProductsFragment extends CsFragment {
    private static final String TAG = "DealsProductsFragment";

    private TextView titleView;
    private TextView subTitleView;
    private HeaderGridView mListView;
    private GridAdapter mAdapter;
    private LinearLayout emptyView;

    /**
     * Offer title from the arguments, shown in the grid header by initViews together with
     * offerSubTitile.
     */
    private String offerTitile;
    private String mStoreId;
    private Store mStore;
    private String offerSubTitile;
    /**
     * Toolbar background colour: the argument colour at first, replaced by setStoreColor once the
     * retailer arrives.
     */
    private int mColor;
    private Toolbar mToolBar;
    private ElvetroSearchView mElvetroSearchView;
    /**
     * Colour for the toolbar title, menu icons and up arrow. It is cs_black from onCreate until
     * setStoreColor replaces it.
     */
    private int mTextColor;
    /**
     * When true, the toolbar keeps the argument colour rather than the retailer's, and only the
     * text colour comes from the retailer.
     */
    private boolean isFromMall;
    /**
     * Product ids from the arguments. onCreateLoader calls toString on the list, so it must be
     * non-null when the loader is created.
     */
    private List<String> cpinsList;
    private Subscription mStoreSubscription;
    private Subscription mRetailerSubscription;
    /**
     * Last result added to the adapter, compared by identity in onLoadFinished so the same object
     * is never appended twice.
     */
    private ProductData mLoadedData;

    @Override
    protected String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search and info items never
        // appear.
        setHasOptionsMenu(true);
        offerTitile = getArguments().getString("com.elvetro.EXTRA_TITLE");
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        cpinsList = getArguments().getStringArrayList("com.elvetro.EXTRA_CPINS");
        offerSubTitile = getArguments().getString("com.elvetro.EXTRA_ITEMS");
        mColor = getArguments().getInt("com.elvetro.EXTRA_COLOR");
        // Set before onCreateView because enableToolbar tints the up arrow and title with
        // mTextColor.
        mTextColor = ContextCompat.getColor(getActivity(), R.color.cs_black);
        isFromMall = getArguments().getBoolean("com.elvetro.EXTRA_IS_MALL_STORE");

        // Created once per fragment instance, so it outlives view recreation and keeps what the
        // loader appended.
        mAdapter = new GridAdapter(this,
                R.layout.view_category_product_list_item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is added to the grid below, so the title and subtitle scroll with the
        // products.
        View view = inflater.inflate(R.layout.fragment_deals_products, null);
        View viewHeader = inflater.inflate(R.layout.deals_product_header_view, null);

        mElvetroSearchView = new ElvetroSearchView (getActivity(),inflater,"", 1);
        // The store lookup nests a retailer lookup. Both handles are kept for onDestroyView, but
        // mRetailerSubscription is assigned only after a store is emitted.
        mStoreSubscription = mStoreCache.get(mStoreId)
            .subscribe(
                    store -> {
                        mRetailerSubscription = mRetailerCache.get(store.getRetailer()).subscribe(
                                retailer -> {
                                    // Example: for a mall store the background stays the argument
                                    // colour mColor and only the text colour comes from
                                    // retailer.textColor; otherwise both colours come from the
                                    // retailer.
                                    if(!isFromMall) {
                                        setStoreColor(retailer.getColor(), retailer.textColor.getColor());
                                    } else {
                                        setStoreColor(mColor, retailer.textColor.getColor());
                                    }
                                },
                                throwable -> Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString())
                        );
                    },
                    throwable -> Log.e(TAG, "RADLOG ERROR subscribing to Store: " + throwable.toString()));
        // Paints the toolbar with the argument colour now. setStoreColor repaints it when the
        // retailer colours arrive.
        enableToolbar(true, view, "Loading", mColor);
        // Asks the input method to hide the soft keyboard for this view's window.
        hideKeyboard(getActivity(), view);

        titleView = (TextView) viewHeader.findViewById(R.id.title);
        mListView = (HeaderGridView) view.findViewById(R.id.list);
        emptyView = (LinearLayout) view.findViewById(R.id.empty);
        subTitleView = (TextView) viewHeader.findViewById(R.id.sub_title);
        // Added here, before initViews sets the adapter in onViewCreated.
        mListView.addHeaderView(viewHeader);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroyView() {
        // Either handle may be null, the retailer one above all if the store never emitted.
        // Cancelling stops later emissions from repainting a toolbar whose view is gone.
        if (mStoreSubscription != null) {
            mStoreSubscription.unsubscribe();
        }
        if (mRetailerSubscription != null) {
            mRetailerSubscription.unsubscribe();
        }
        super.onDestroyView();
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 1 with no arguments. initLoader reuses an existing loader with that id when
        // the fragment is recreated, which is why onLoadFinished checks for data it has already
        // added.
        getLoaderManager().initLoader(1, null, mProductCallbacks);
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        super.onSubscribe(subscriptions, eventBus);
        // Only events whose topic matches the regex "cart/.*" reach mCartObserver. The
        // subscription goes into the list handed in by the base class rather than into a field.
        subscriptions.add(eventBus.filter("cart/.*")
                .subscribe(
                    mCartObserver,
                    throwable -> Log.e(TAG, "RADLOG ERROR subscribing to cart: " + throwable.toString())));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.buy_again, menu);
        MenuItem menuItem = menu.findItem(R.id.action_info);
        // Icons are tinted with mTextColor as it is when the menu is built; setStoreColor does not
        // retint them.
        menuItem.getIcon().setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);

        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        menuItemSearch.getIcon().setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // The query hint and store id are set only once setStore has filled mStore; before
                // that, search opens without them.
                mElvetroSearchView.loadToolBarSearch();
                showKeyboard();
                if (mStore != null) {
                    mElvetroSearchView.setQueryHint(mStore.getName());
                    mElvetroSearchView.setStoreId(mStoreId);
                }
                break;
            case R.id.action_info:
                // The info item does nothing until the store has loaded.
                if (mStore == null) {
                    break;
                }
                Bundle bundle = new Bundle();
                bundle.putString("com.elvetro.EXTRA_STORE_ID", mStore.getStoreId());
                bundle.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mStore.getCsinList());
                bundle.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", isFromMall);
                bundle.putInt("com.elvetro.EXTRA_COLOR", mColor);
                bundle.putInt("com.elvetro.EXTRA_COLOR", mTextColor);
                // For a store with a mall id, the mall store is looked up and its retailer colour
                // is written into the bundle when the caches emit; otherwise the argument colour
                // is used.
                if(mStore.haveMallId()) {
                    bundle.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                    mStoreCache.get(mStore.getMallId())
                            .subscribe(mallStore -> {
                                        mRetailerCache.get(mallStore.getRetailer())
                                                .subscribe(
                                                        retailer -> bundle.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor()),
                                                        throwable -> Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + throwable.toString()));
                                    });
                } else {
                    bundle.putInt("com.elvetro.EXTRA_COLOR", mColor);
                }
                Activity activity = getActivity();
                if (activity != null) {
                    Fragment detailFragment = Fragment.instantiate(activity, StoreInfoFragment.class.getName(), bundle);
                    // Request code 1 with this fragment as target lets the info screen refer back
                    // here.
                    detailFragment.setTargetFragment(this, 1);
                    ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, detailFragment)
                            .addToBackStack(null)
                            .commit();
                }
                break;
        }
        // Falls through to the superclass for every item, handled or not, and returns its result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies store colours to the fields and the toolbar. Called from the retailer subscription,
     * possibly after onCreateView has already painted the toolbar.
     */
    public void setStoreColor (@ColorInt int color, @ColorInt int textColor) {
        if (color == textColor)
            Log.e(TAG, "**ERROR** Store color and text color are same for " + mStoreId);
        mColor = color;
        mTextColor = textColor;
        // Example: with color and textColor both white, the error is logged and the text becomes
        // cs_black. If they are equal but not white, both stay as given.
        if(mColor == mTextColor && mColor == ContextCompat.getColor(getActivity(), R.color.white)){
            mTextColor = ContextCompat.getColor(getActivity(), R.color.cs_black);
        }
        // The toolbar exists only after enableToolbar has run; before that only the fields change.
        if (mToolBar != null) {
            mToolBar.setBackgroundColor(mColor);
            mToolBar.setTitleTextColor(mTextColor);
            Drawable upArrow = mToolBar.getNavigationIcon();
            if (upArrow != null) {
                upArrow.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void initViews() {
        // A store lookup separate from the colour one in onCreateView. It only feeds setStore,
        // which sets the titles.
        mStoreCache.get(mStoreId)
                .subscribe(
                        store -> setStore(store));

        titleView.setText(offerTitile);
        subTitleView.setText(offerSubTitile);
        mListView.setAdapter(mAdapter);
    }

    public void setStore(Store store) {
        Log.d(TAG, "setStore");
        mStore = store;
        // Can run before or after the view is ready; populateStoreViews checks the activity and
        // store first.
        populateStoreViews();
    }
    private void populateStoreViews() {
        Activity activity = getActivity();
        if (activity != null && mStore != null) {
            // Both the activity title and the toolbar get "<name> at <short address>". mToolBar is
            // dereferenced unchecked and relies on enableToolbar having run in onCreateView.
            getActivity().setTitle (String.format("%s %s %s", mStore.getName() , "at", getFormattedPlaceName(mStore.getAddressObj().getLine1())));
            mToolBar.setTitle (String.format("%s %s %s", mStore.getName() , "at", getFormattedPlaceName(mStore.getAddressObj().getLine1())));
        }
    }

    // Shortens an address line: drops the leading word, abbreviates direction words,
    // removes street types and joins adjacent direction letters.
    public String getFormattedPlaceName(String line1){
        String address, addressTemp = "" ;
        String addressFinal = "";

        // Null or empty input returns an empty string.
        if(line1!= null && !line1.equals("")) {
            StringBuilder stringBuilderAddressTemp = new StringBuilder();

            String[] addressArray = line1.split(" ", 2);
            // The first word is dropped and the rest is split into single-space tokens. A single
            // word leaves no tokens.
            String[] addressTempArray = addressArray.length > 1 ? addressArray[1].split(" ") : new String[0];

            for (String str1 : addressTempArray) {
                address = str1;
                // Words are compared in lower case against direction_label and replaced by their
                // first character as written. Words in street_types become empty strings but still
                // get a trailing space.
                if (Arrays.asList(getResources().getStringArray(R.array.direction_label)).contains(str1.toLowerCase())) {
                    address = str1.charAt(0) + "";
                } else if (Arrays.asList(getResources().getStringArray(R.array.street_types)).contains(str1.toLowerCase())) {
                    address = "";
                }
                stringBuilderAddressTemp.append(address + " ");
            }
            addressTemp = stringBuilderAddressTemp.toString();
            // String.split drops trailing empty strings, but a street type emptied in the middle
            // leaves an empty token here.
            String[] str = addressTemp.split(" ");
            // Direction letters survive only in adjacent pairs, joined with no space. A letter
            // without a following letter adds nothing, because the i == 0 branch only doubles an
            // empty string. Trace, assuming N and E are in direction_label_replace: tokens N, E,
            // Main give " NE", then E before Main adds nothing, then " NE Main", trimmed to "NE
            // Main".
            for (int i = 0; i <= str.length - 1; i++)
                if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(str[i].toUpperCase())) {
                    if (!(i >= str.length - 1)) {
                        if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(str[i + 1].toUpperCase())) {
                            addressFinal = addressFinal + " " + str[i] + str[i + 1];
                        } else if (i == 0) {
                            addressFinal = addressFinal + addressFinal;
                        }
                    }
                } else {
                    addressFinal = addressFinal + " " + str[i];
                }
            addressFinal = addressFinal.trim();
        }
        return addressFinal;
    }

    private Action1<Event> mCartObserver = new Action1<Event >() {
        @Override
        public void call(Event event) {
            switch (event.type) {
                // Add events matter only while resumed: an event with data shows a message via
                // showMessage, and one without data just refreshes the grid.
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
                    // Remove refreshes the grid only on Success, and does so whether or not the
                    // fragment is resumed.
                    if(mAdapter != null && event.status == Status.Success) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }};

    private LoaderManager.LoaderCallbacks<ProductData> mProductCallbacks =
            new LoaderManager.LoaderCallbacks<ProductData>() {
                @Override
                public Loader<ProductData> onCreateLoader(int loaderId, Bundle args) {
                    Log.d(TAG, "onCreateLoader");
                    // "[a, b, c]" -> "a,b,c"
                    String cpinsListString = cpinsList.toString();
                    String cpinsListString1  = cpinsListString.substring(1, cpinsListString.length()-1);
                    String cpins = cpinsListString1.replace(", ", ",");
                    // The store id, the comma-joined product ids and the fixed string arguments
                    // "0" and "25" go to the loader.
                    return new Product.DealsProductLoader(getActivity(), mStoreId, cpins, "0", "25");
                }

                @Override
                public void onLoadFinished(Loader<ProductData> loader, ProductData data) {
                    // The empty view is hidden on every finish, even when data is null or has no
                    // in-store list.
                    emptyView.setVisibility(View.GONE);
                    if (data != null && data.inStoreList != null && data != mLoadedData) {
                        // Appends rather than replaces. Data redelivered by a retained loader is
                        // not added again.
                        mLoadedData = data;
                        mAdapter.addAll(data.inStoreList);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onLoaderReset(Loader<ProductData> loader){
                }
            };

    public void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given context's input method service with flags 0.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state, so a keyboard already showing may be
            // hidden instead of shown.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);
        }
    }

    @Override
    protected void enableToolbar(boolean isBackNeeded, View view, String title, @ColorInt int color) {
        // Stores the toolbar so that setStoreColor and populateStoreViews can reach it later.
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // With back needed, a navigation click calls onBackPressed and the arrow takes the text
        // colour; otherwise the arrow is tinted with the background colour and blends into the
        // bar.
        if(isBackNeeded){
            mToolBar.setNavigationOnClickListener(
                    view1 -> getActivity().onBackPressed()
            );
            upArrow.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
        }else{
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mToolBar.setBackgroundColor(color);
        mToolBar.setTitle(title);
        mToolBar.setTitleTextColor(mTextColor);
    }
}
