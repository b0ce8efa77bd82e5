/*
 * Shows the recently purchased products for one store in a grid whose header switches between a
 * sign-in prompt and a no-items prompt. onCreate reads the store id, color and mall flag from the
 * arguments. onCreateView builds the toolbar and asks the store and retailer caches for colors,
 * and onActivityCreated starts loader 1. The loader's StoreDetail result is turned into InStore
 * items for the adapter. Cart events refresh the grid, and a successful user fetch restarts the
 * loader. The title becomes the store name plus a shortened address once the store cache delivers
 * the store.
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

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.account.SignUpInFragment;
import com.elvetro.nElvetro.app.search.ElvetroSearchView;
import com.elvetro.nElvetro.app.view.HeaderGridView;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreDetail;
import com.elvetro.nElvetro.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class BuyAgainFragment extends CsFragment {

    private static final String TAG = "DealsProductsFragment";

    private ElvetroSearchView mElvetroSearchView;

    private User currentUser;

    private Toolbar mToolBar;

    /**
     * Toolbar background color; it starts as the argument color and can be replaced by
     * setStoreColor.
     */
    @ColorInt private int mColor;

    /**
     * Text and icon tint color; onCreate reads it from the same argument key as mColor, so both
     * start with the same value.
     */
    @ColorInt
    private int mTextColor;

    private GridAdapter mAdapter;

    private HeaderGridView mListView;

    private String mStoreId;

    /**
     * Stays null until the store cache calls setStore; the menu actions and populateStoreViews
     * check it before use.
     */
    private Store mStore;

    private LinearLayout emptyView;

    private LinearLayout signInLayout;

    private LinearLayout noItemLayout;

    private TextView buttonSignIn;

    private TextView noItemBtn;

    private TextView titleView;

    /**
     * When true, the toolbar keeps the argument color instead of the retailer's color.
     */
    private boolean isFromMall;

    /**
     * Keeps only the InStore entries whose cpin has a product in the products map. Each kept entry
     * gets that product, with its id set to the cpin, and also the store looked up by csin when a
     * stores map is present. The objects are changed in place, so calling this again returns a new
     * list holding the same objects. For example, entries with cpins A and B but a product only
     * for A give a one-element list.
     */
    private List<InStore> productDataToInStore(ProductData productData){
        final List<InStore> inStores = new ArrayList<>();
        Stream.of(productData.inStores)
                .filter(store -> productData.products.containsKey(store.getCpin()))
                .forEach(store -> {
                    final Product product = productData
                            .products.get(store.getCpin());
                    product.setId(store.getCpin());
                    store.setProduct(product);
                    if(productData.stores != null) {
                        store.setStore(productData.stores.get(store.getCsin()));
                    }
                    inStores.add(store);
                });

        return inStores;
    }

    @Override
    protected String getScreenName() {
        return "DealsProductsFragment";
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);

        currentUser = Elvetro.getApp().currentUser();

        if (mStoreId == null) {
            mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        }

        mColor = getArguments().getInt("com.elvetro.EXTRA_COLOR");
        mTextColor = getArguments().getInt("com.elvetro.EXTRA_COLOR");
        isFromMall = getArguments().getBoolean("com.elvetro.EXTRA_IS_MALL_STORE");

        // The adapter is made here so that it already exists when cart events and loader results
        // arrive, before or after the views are built.
        mAdapter = new GridAdapter(this, R.layout.view_buy_again_product_list_item);
        mAdapter.setLastBoughtDateDisplay(true);
    }

    @Nullable @Override
    public View onCreateView(final LayoutInflater
                                     inflater,
                             final ViewGroup
                                     container,
                             final Bundle
                                     savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_buy_again, null);
        final View headerView = inflater.inflate(R.layout.buy_again_list_header, null);

        mElvetroSearchView =
                new ElvetroSearchView(getActivity(),
                        inflater, "", 1);

        // The store is fetched first, then its retailer. A non-mall store takes the retailer's
        // color and a mall store keeps the argument color, while the text color always comes from
        // the retailer. setStoreColor only stores the values; views painted before it runs are not
        // repainted.
        mStoreCache.get(mStoreId)
                .subscribe((Store s) -> {
                    mRetailerCache.get(s.getRetailer())
                            .subscribe((Retailer r) -> {
                                        if (!isFromMall) {
                                            setStoreColor(r.getColor(), r.textColor.getColor());
                                        } else {
                                            setStoreColor(mColor, r.textColor.getColor());
                                        }
                                    },
                                    t -> Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + t.toString()));
                });
        setMenuVisibility(true);
        // This must run before setStore, because populateStoreViews writes to mToolBar. "Loading"
        // stays as the title until the store arrives.
        enableToolbar(true, rootView, "Loading", mColor);
        hideKeyboard(getActivity(), rootView);
        titleView = (TextView) headerView.findViewById(R.id.title);
        mListView = (HeaderGridView) rootView.findViewById(R.id.list);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty);
        signInLayout = (LinearLayout) headerView.findViewById(R.id.sign_in_layout);
        noItemLayout = (LinearLayout) headerView.findViewById(R.id.no_item_layout);
        buttonSignIn = (TextView) headerView.findViewById(R.id.button_sign_in);
        noItemBtn = (TextView) headerView.findViewById(R.id.no_item_btn);

        // The header holds the sign-in and no-items layouts, shown above the grid items.
        mListView.addHeaderView(headerView);

        return rootView;
    }

    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews needs the views found in onCreateView, so it runs only after they exist.
        initViews();
    }

    @Override public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 1 is the same id that mUserObserver restarts after the user is fetched.
        getLoaderManager().initLoader(1, null, mStoreListCallbacks);
    }

    /**
     * An Add event is handled only while the fragment is resumed: an event with data shows a
     * message, and one without data refreshes the grid. A successful Remove refreshes the grid
     * whenever the adapter exists.
     */
    private Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(final Event e) {
            switch (e.type) {
                case Add:
                    if (isResumed()) {
                        if (e.data != null) {
                            showMessage(e, getFragmentManager());
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case Remove:
                    if ((mAdapter != null) && (e.status == Status.Success)) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Switches the host StoreListActivity to selection 0; the cast assumes that activity hosts
     * this fragment.
     */
    private View.OnClickListener mButtonContinueClickListener = v -> {
        ((StoreListActivity) BuyAgainFragment.this.getActivity()).setSelection(0);
};

    /**
     * Both subscriptions go into the list supplied by CsFragment: cart topics matching "cart/.*"
     * and the "user" topic.
     */
    @Override
    protected void onSubscribe(final List<Subscription> subscriptions, final EventBus eventBus) {
        super.onSubscribe(subscriptions, eventBus);

        subscriptions.add(eventBus.filter("cart/.*")
                .subscribe(mCartObserver, t -> Log.e(TAG, "RADLOG ERROR subscribing to cart: " +
                        t.toString())));
        subscriptions.add(eventBus.filter("user")
                .subscribe(mUserObserver, t -> Log.e(TAG, "RADLOG ERROR subscribing to user: "
                        + t.toString())));
    }

    /**
     * Icons are tinted with whatever mTextColor holds when the menu is created.
     */
    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.buy_again, menu);
        menu.findItem(R.id.action_info).getIcon().setColorFilter(
                mTextColor, PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_search).getIcon().setColorFilter(
                mTextColor, PorterDuff.Mode.SRC_ATOP);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // The search bar opens at once, but it only gets the store name as hint and the
                // store id once mStore has been set.
                mElvetroSearchView.loadToolBarSearch();
                showKeyboard();
                if (mStore != null) {
                    mElvetroSearchView.setQueryHint(mStore.getName());
                    mElvetroSearchView.setStoreId(mStoreId);
                }
                break;

            case R.id.action_info:
                // Nothing opens until the store cache has set mStore.
                if (mStore == null) {
                    break;
                }
                // Later puts on the same key replace earlier ones. The color key first gets
                // mColor, then mTextColor, then either the mall retailer's color or, without a
                // mall id, mColor again.
                final Bundle args = new Bundle();
                args.putString("com.elvetro.EXTRA_STORE_ID", mStore.getStoreId());
                args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mStore.getCsinList());
                args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", isFromMall);
                args.putInt("com.elvetro.EXTRA_COLOR", mColor);
                args.putInt("com.elvetro.EXTRA_COLOR", mTextColor);
                if (mStore.haveMallId()) {
                    args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                    // A store with a mall id is forced to the mall flag, and the color comes from
                    // the mall store's retailer through the two caches.
                    mStoreCache.get(mStore.getMallId())
                            .subscribe((Store s1) -> {
                                mRetailerCache.get(s1.getRetailer())
                                        .subscribe((Retailer r) ->
                                                        args.putInt("com.elvetro.EXTRA_COLOR", r.getColor()),
                                                t -> Log.e(TAG, "RADLOG ERROR subscribing to Retailer: " + t.toString()));
                            });
                } else {
                    args.putInt("com.elvetro.EXTRA_COLOR", mColor);
                }

                final Activity activity = getActivity();
                if (activity != null) {
                    final Fragment newFragment =
                            Fragment.instantiate(activity, StoreInfoFragment.class.getName(), args);
                    // Request code 1 ties any result from StoreInfoFragment back to this fragment.
                    newFragment.setTargetFragment(this, 1);
                    ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
                }

                break;

            default:
                break;
        }

        // Handled items still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A matching pair is logged. If both colors are white, the text color is switched to cs_black
     * so the text stays readable; for example, white on white becomes cs_black on white.
     */
    public void setStoreColor(@ColorInt final int color, @ColorInt final int textColor) {
        if (color == textColor) {
            Log.e(TAG, "**ERROR** Store color and text color are same for " + mStoreId);
        }

        mColor = color;
        mTextColor = textColor;

        if (mColor == mTextColor && mColor == ContextCompat.getColor(getActivity(), R.color.white))
            mTextColor = ContextCompat.getColor(getActivity(), R.color.cs_black);
    }

    /**
     * Asks the store cache for the store and hands it to setStore. A signed-out user sees the
     * sign-in header with its button; a signed-in user has it hidden. The adapter is attached
     * last, after the header has already been added.
     */
    private void initViews() {
        mStoreCache.get(mStoreId)
                .subscribe((Store store) -> BuyAgainFragment.this.setStore(store));

        if (!currentUser.isSignedIn()) {
            signInLayout.setVisibility(View.VISIBLE);
            noItemLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            buttonSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign-in is checked again at click time, since the user may have signed in
                    // after the button was set up.
                    if (!Elvetro.getApp().currentUser().isSignedIn()) {
                        showSignUpIn(false);
                    }
                }
            });

        } else {
            signInLayout.setVisibility(View.GONE);
        }
        mListView.setAdapter(mAdapter);

    }

    /**
     * EXTRA_TYPE is 0 for sign-up and 1 for sign-in. The form is added on top of content_frame
     * rather than replacing it, slides up, and can be closed with Back.
     */
    private void showSignUpIn(boolean isSignUp) {
        final Bundle args = new Bundle();
        if (isSignUp) {
            args.putInt("com.elvetro.EXTRA_TYPE", 0);
        } else {
            args.putInt("com.elvetro.EXTRA_TYPE", 1);
        }

        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_up, 0, 0, 0)
                .add(R.id.content_frame, Fragment
                        .instantiate(getContext(), SignUpInFragment.class.getName(), args))
                .addToBackStack(null)
                .commit();
    }

    /**
     * A successful Fetch hides the sign-in header and shows the empty view while loader 1
     * restarts, so items for the fetched user replace the earlier result.
     */
    private Action1<Event> mUserObserver = new Action1<Event>() {
        @Override
        public void call(final Event e) {
            switch (e.type) {
                case Fetch:
                    if (Status.Success == e.status) {
                        signInLayout.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        getLoaderManager().restartLoader(1, null, mStoreListCallbacks);
                    }

                default:
                    break;
            }
        }
    };

    private LoaderManager.LoaderCallbacks<StoreDetail> mStoreListCallbacks = new
            LoaderManager.LoaderCallbacks<StoreDetail>() {
                @Override
                public Loader<StoreDetail> onCreateLoader(int i, Bundle bundle) {
                    // Each loader is built for the store id held when it is created.
                    return new StoreDetail.StoreDetailLoader(getActivity(),
                            mStoreId);
                }

                @Override
                public void onLoadFinished(final Loader<StoreDetail> loader,
                                           final StoreDetail storeCursor) {
                    // Clearing first keeps a restarted load from adding items twice.
                    emptyView.setVisibility(View.GONE);
                    mAdapter.clear();
                    // A failed load, or a store the server does not return, brings no items.
                    ProductData productData = storeCursor == null || storeCursor.getStore() == null ? null
                            : storeCursor.getStore().getRecentPurchasedItems();
                    // productDataToInStore never returns null and is called three times here; the
                    // grid gets the list saved in inStoreList. With no items, a signed-in user
                    // sees the no-items header and its continue button, and a signed-out user
                    // keeps the header that initViews set.
                    if (productData != null && productDataToInStore(productData) != null && productDataToInStore(productData).size() != 0) {
                        signInLayout.setVisibility(View.GONE);
                        productData.inStoreList = productDataToInStore(productData);
                        mAdapter.addAll(productData.inStoreList);
                        mAdapter.notifyDataSetChanged();
                    } else if (currentUser.isSignedIn()) {
                        noItemLayout.setVisibility(View.VISIBLE);
                        signInLayout.setVisibility(View.GONE);
                        noItemBtn.setOnClickListener(mButtonContinueClickListener);
                    }
                }

                @Override
                public void onLoaderReset(Loader<StoreDetail> loader) {
                }
            };

    /**
     * Called from the store cache subscription in initViews.
     */
    public void setStore(final Store store) {
        Log.d(TAG, "setStore");

        mStore = store;

        populateStoreViews();
    }

    /**
     * Sets "name at place" on both the activity and the toolbar. It does nothing until an activity
     * is attached and a store is set.
     */
    private void populateStoreViews() {
        final Activity activity = getActivity();
        if ((activity != null) && (mStore != null)) {
            getActivity().setTitle(String.format("%s %s %s", mStore.getName(), "at", getFormattedPlaceName(mStore.getAddressObj().getLine1())));
            mToolBar.setTitle(String.format("%s %s %s", mStore.getName(), "at", getFormattedPlaceName(mStore.getAddressObj().getLine1())));
        }
    }

    // Shortens an address line: drops the first word, abbreviates direction words,
    // removes street types and joins adjacent direction letters.
    public String getFormattedPlaceName(String address) {
        // An empty or null address gives an empty string. A single-word address also gives an
        // empty string, because nothing is left after its first word is dropped.
        if (address != null && !address.equals("")) {
            StringBuilder modifiedAddress = new StringBuilder();
            // The limit of 2 splits off only the first word, which is then discarded.
            String addressParts[] = address.split(" ", 2);
            String placeArray[] = (addressParts.length > 1 ? addressParts[1] : "").split(" ");

            for (String aPlaceArray : placeArray) {
                String left = aPlaceArray;
                // A word listed in direction_label, compared in lower case, is cut to its first
                // character in its original case. A word listed in street_types becomes empty.
                if (Arrays.asList(getResources().getStringArray(R.array.direction_label)).contains(aPlaceArray.toLowerCase())) {
                    left = aPlaceArray.charAt(0) + "";
                } else if (Arrays.asList(getResources().getStringArray(R.array.street_types)).contains(aPlaceArray.toLowerCase())) {
                    left = "";
                }
                modifiedAddress.append(left + " ");
            }
            // If no word matches any array, "12 Oak Hill" comes out here as "Oak Hill" plus a
            // trailing space.
            String directionLabels[] = modifiedAddress.toString().split(" ");
            String validAddress = "";
            for (int labelCounter = 0; labelCounter <= directionLabels.length - 1; labelCounter++) {
                // A word listed in direction_label_replace, compared in upper case, is kept only
                // when the next word is also listed, and then the two are joined without a space.
                // If N and E are both listed, "N E" becomes "NE", while a lone "N", or one at the
                // end, is dropped.
                if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(directionLabels[labelCounter].toUpperCase())) {
                    if (labelCounter < directionLabels.length - 1) {
                        if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(directionLabels[labelCounter + 1].toUpperCase())) {
                            validAddress = validAddress + " " + directionLabels[labelCounter] + directionLabels[labelCounter + 1];
                        } else if (labelCounter == 0) {
                            validAddress = validAddress + "";
                        }
                    }
                } else {
                    validAddress = validAddress + " " + directionLabels[labelCounter];
                }
            }
            validAddress = validAddress.trim();
            return validAddress;
        }
        return "";
    }

    /**
     * The view's window token tells the input method which window to hide the keyboard from.
     */
    public void hideKeyboard(final Context context, final View view) {
        final InputMethodManager imm =
                (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void enableToolbar
            (boolean isBackNeeded, View rootView, String type, @ColorInt int color) {
        // Sets the toolbar as the support action bar with an up arrow. With isBackNeeded, the
        // arrow calls onBackPressed and is tinted with mTextColor; otherwise it is tinted with the
        // given color. The background uses the given color and the title text uses mTextColor.
        mToolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        if (isBackNeeded) {
            mToolBar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
            upArrow.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mToolBar.setBackgroundColor(color);
        mToolBar.setTitle(type);
        mToolBar.setTitleTextColor(mTextColor);
    }

    /**
     * Toggles the soft keyboard and does nothing while no activity is attached.
     */
    public void showKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

}
