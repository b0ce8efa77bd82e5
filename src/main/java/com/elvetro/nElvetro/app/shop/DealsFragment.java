/*
 * Shows one store's deals as a scrolling list under a toolbar coloured from the store's retailer.
 * onCreate reads the store id, colour and mall flag from the arguments. onCreateView sets up the
 * toolbar and, through the store and retailer caches, the final colours. onViewCreated records the
 * retailer name and first loyalty program, and initViews wires an empty list to the adapter.
 * onActivityCreated starts loader 1, whose callback swaps in the loaded deals, sets the subtitle
 * and refreshes the list. Tapping a deal or the info action replaces the content frame with
 * another fragment, and getFormattedPlaceName shortens the address used in the title.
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
import android.support.v7.widget.DefaultItemAnimator;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.search.ElvetroSearchView;
import com.elvetro.nElvetro.model.Deals;
import com.elvetro.nElvetro.model.Store;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DealsFragment extends CsFragment {

    private RecyclerView dealsListView;
    private LinearLayout emptyView;
    private TextView subTitleView;
    /**
     * Read from the arguments only while still null, so a value already present is kept.
     */
    private String mStoreId;
    /**
     * The adapter reads this list directly; onLoadFinished replaces it with the loaded contents
     * before notifying.
     */
    private List<Deals.Content> dealsList;
    /**
     * Stays null when the retailer has no loyalty programs, which selects the shorter subtitle
     * format.
     */
    private String loyaltyCardName;
    private String retailerName;
    private DealsListAdaptor dealsListAdaptor;
    /**
     * Toolbar background colour, also passed on to the fragments opened from here.
     */
    private int mColor;
    /**
     * Foreground colour used for the toolbar title, up arrow and menu icons.
     */
    private int mTextColor;
    /**
     * Null until the store cache delivers; the search and info actions check it before using store
     * data.
     */
    private Store mStore;
    private ElvetroSearchView mElvetroSearchView;
    private Toolbar mToolBar;
    private boolean isFromMall;

    @Override
    protected String getScreenName() {
        return "DealsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        if (mStoreId == null) {
            mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        }

        // The background starts from the argument and the text from cs_black, as on other
        // toolbars. setStoreColor replaces them once the retailer is loaded.
        mColor = getArguments().getInt("com.elvetro.EXTRA_COLOR");
        mTextColor = ContextCompat.getColor(getActivity(), R.color.cs_black);

        isFromMall = getArguments().getBoolean("com.elvetro.EXTRA_IS_MALL_STORE");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_store_deals, null);
        mElvetroSearchView = new ElvetroSearchView(getActivity(), inflater, "", 1);

        // A normal store takes both colours from its retailer, while a mall store keeps the
        // background from the arguments and takes only the retailer's text colour.
        mStoreCache.get(mStoreId).subscribe(
                store -> {
                    mRetailerCache.get(store.getRetailer()).subscribe(
                            retailer -> {
                                if (!isFromMall) {
                                    setStoreColor(retailer.getColor(), retailer.textColor.getColor());
                                } else {
                                    setStoreColor(mColor, retailer.textColor.getColor());
                                }
                            },
                            error -> {
                                Log.e("DealsFragment", "RADLOG ERROR subscribing to Retailer: " + error.toString());
                            }
                    );
                });
        setMenuVisibility(true);
        // The toolbar starts with the argument colour and a placeholder title; populateStoreViews
        // later replaces the title with the store name and place.
        enableToolbar(true, view, "Loading", mColor);
        hideKeyboard(getActivity(), view);

        // These views must be found before onViewCreated, because initViews and the loader
        // callback use them.
        dealsListView = (RecyclerView) view.findViewById(R.id.list);
        emptyView = (LinearLayout) view.findViewById(R.id.empty);
        subTitleView = (TextView) view.findViewById(R.id.sub_title);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        mStoreCache.get(mStoreId).subscribe(
                store -> {
                    // onCreateLoader reads this field to build the deals request.
                    retailerName = store.getRetailer();
                    mRetailerCache.get(retailerName).subscribe(
                            retailer -> {
                                // Only the first loyalty program is used; an absent or empty list
                                // leaves loyaltyCardName null.
                                if (retailer.loyaltyPrograms != null && retailer.loyaltyPrograms.size() > 0) {
                                    loyaltyCardName = retailer.loyaltyPrograms.get(0).getName();
                                }

                            },
                            error -> {
                                Log.e("DealsFragment", "RADLOG ERROR subscribing to Retailer: " + error.toString());
                            }
                    );
                });
        initViews();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.buy_again, menu);

        // SRC_ATOP keeps each icon's shape and alpha but paints it in mTextColor.
        menu.findItem(R.id.action_info).getIcon().setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
        menu.findItem(R.id.action_search).getIcon().setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_search:

                // The search bar opens and the keyboard shows either way; the store hint and id
                // are added only once mStore has loaded.
                mElvetroSearchView.loadToolBarSearch();
                showKeyboard();
                if (mStore != null) {
                    mElvetroSearchView.setQueryHint(mStore.getName());
                    mElvetroSearchView.setStoreId(mStoreId);
                }
                break;
            case R.id.action_info:
                // Info does nothing until the store has loaded, since every argument comes from
                // mStore.
                if (mStore == null) {
                    break;
                }
                Bundle args = new Bundle();
                args.putString("com.elvetro.EXTRA_STORE_ID", mStore.getStoreId());
                args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", mStore.getCsinList());
                args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", isFromMall);
                args.putInt("com.elvetro.EXTRA_COLOR", mColor);
                args.putInt("com.elvetro.EXTRA_COLOR", mTextColor);
                // if this is a mall store then the color needs to be manipulated based on the parent store (mall) color.
                if (mStore.haveMallId()) {
                    args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                    // For a mall store the colour comes from the mall's retailer and is written
                    // into args inside this callback.
                    mStoreCache.get(mStore.getMallId()).subscribe(
                            store -> {
                                mRetailerCache.get(store.getRetailer()).subscribe(
                                        retailer -> {
                                            args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor());

                                        },
                                        error -> Log.e("DealsFragment", "RADLOG ERROR subscribing to Retailer: " + error.toString())
                                );
                            }
                    );
                } else {
                    // A Bundle keeps only the last value per key, so this replaces the earlier
                    // EXTRA_COLOR writes with mColor.
                    args.putInt("com.elvetro.EXTRA_COLOR", mColor);
                }

                Activity activity = getActivity();
                if (activity != null) {
                    Fragment fragment = Fragment.instantiate(activity, StoreInfoFragment.class.getName(), args);
                    // Registers this fragment as the target with request code 1 before the info
                    // screen replaces it.
                    fragment.setTargetFragment(this, 1);
                    ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .addToBackStack(null)
                            .commit();
                }
        }
        // Every item, handled or not, ends in the superclass call, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Loader callbacks for deals; initLoader passes no args, so the loader is built from the
     * retailerName field.
     */
    private LoaderManager.LoaderCallbacks<Deals> mDealsCallbacks =
            new LoaderManager.LoaderCallbacks<Deals>() {
                @Override
                public Loader<Deals> onCreateLoader(int id, Bundle args) {
                    return new Deals.DealsLoader(getActivity(), retailerName);
                }

                @Override
                public void onLoadFinished(Loader<Deals> loader, Deals data) {

                    // Null data or null contents leaves the empty view and the current list as
                    // they were.
                    if (data != null && data.getContents() != null) {
                        emptyView.setVisibility(View.GONE);

                        dealsList = data.getContents();
                        // Sub title view should set the upcoming Monday and Loyalty card required.
                        subTitleView.setText(loyaltyCardName != null
                                ? String.format("%1$s - %2$s required.", data.nearestMonday(), loyaltyCardName)
                                : String.format("%1$s", data.nearestMonday()));
                        dealsListAdaptor.notifyDataSetChanged();
                    }
                }

                @Override
                public void onLoaderReset(Loader<Deals> loader) {

                }
            };

    /**
     * Creates the list and adapter empty, so getItemCount is 0 until the loader delivers; the
     * store subscription fills in the title.
     */
    private void initViews() {
        mStoreCache.get(mStoreId).subscribe(
                store -> setStore(store)
        );

        dealsList = new ArrayList<>();
        dealsListAdaptor = new DealsListAdaptor();


        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        dealsListView.setLayoutManager(mLayoutManager);
        dealsListView.setItemAnimator(new DefaultItemAnimator());
        dealsListView.setAdapter(dealsListAdaptor);

    }

    public class DealsListAdaptor extends RecyclerView.Adapter<DealsListAdaptor.DealsViewHolder> {
        public DealsListAdaptor() {
        }

        @Override
        public DealsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.deals_list_item, parent, false);

            return new DealsViewHolder(itemView);
        }

        public class DealsViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView dealSubtitle;
            private ImageView dealImage;
            private LinearLayout dealItemView;

            private DealsViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.title);
                this.dealSubtitle = (TextView) itemView.findViewById(R.id.deal_subtitle);
                this.dealImage = (ImageView) itemView.findViewById(R.id.deal_image);
                this.dealItemView = (LinearLayout) itemView.findViewById(R.id.deal_item_view);
            }
        }

        @Override
        public void onBindViewHolder(DealsViewHolder holder, int position) {
            // Held final so the click listener below can read the deal that was bound to this row.
            final Deals.Content content = dealsList.get(position);
            holder.titleView.setText(content.getTitle());
            holder.dealSubtitle.setText(content.getSubtitle());

            // The thumbnail address is a fixed path with the deal's image name appended.
            Picasso.with(getActivity()).load("https://cdn.example/products/thumbs/132x132/" + content.getImage()).into(holder.dealImage);

            holder.dealItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Arguments for the deal's product list; with two EXTRA_COLOR writes, the
                    // later mColor is what is passed.
                    Bundle args = new Bundle();
                    args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                    args.putString("com.elvetro.EXTRA_TITLE", content.getTitle());
                    args.putString("com.elvetro.EXTRA_ITEMS", content.getSubtitle());
                    args.putStringArrayList("com.elvetro.EXTRA_CPINS", (ArrayList<String>) content.getCpins());
                    args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", isFromMall);
                    args.putInt("com.elvetro.EXTRA_COLOR", mTextColor);
                    args.putInt("com.elvetro.EXTRA_COLOR", mColor);
                    DealsProductsFragment dealsProductsFragment = (DealsProductsFragment) Fragment.instantiate(getActivity(), DealsProductsFragment.class.getName(), args);
                    Activity activity = getActivity();
                    if (activity != null) {
                        // commitAllowingStateLoss lets the transaction run even after state is
                        // saved, at the cost of it being lost if the activity is restored.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, dealsProductsFragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return dealsList.size();
        }
    }

    /**
     * Keeps the store and refreshes the activity and toolbar titles from it.
     */
    public void setStore(Store store) {
        Log.d("DealsFragment", "setStore");
        mStore = store;
        populateStoreViews();
    }

    private void populateStoreViews() {

            Activity activity = getActivity();
            if (activity != null && mStore != null) {
                // Title is "<store name> at <place>", where place comes from getFormattedPlaceName
                // applied to the first address line.
                getActivity().setTitle(String.format("%s %s %s", mStore.getName(), "at", getFormattedPlaceName(mStore.getAddressObj().getLine1())));
                mToolBar.setTitle(String.format("%s %s %s", mStore.getName(), "at", getFormattedPlaceName(mStore.getAddressObj().getLine1())));

            }
    }

    public String getFormattedPlaceName(String address) {
        // Null or empty input gives an empty place name.
        if (address == null || address.equals(""))
            return "";
        // The split limit of 2 drops only the first word, the house number; a one-word address
        // gives an empty result.
        String[] words = address.split(" ", 2);

        //Since the address contains the number always remove them before applying the rule.
        String temp = words.length > 1 ? words[1] : "";
        StringBuilder sb = new StringBuilder();
        // Each word is lowercased to match the arrays: direction labels shrink to their first
        // letter and street types become empty. If "north" is a direction label and "street" a
        // street type, "North Main Street" becomes "N Main  ".
        for (String word : temp.split(" ")) {
            if (Arrays.asList(getResources().getStringArray(R.array.direction_label)).contains(word.toLowerCase())) {
                word = "" + word.charAt(0);
            } else if (Arrays.asList(getResources().getStringArray(R.array.street_types)).contains(word.toLowerCase())) {
                word = "";
            }
            sb.append(word + " ");
        }

        // split drops trailing empty strings, so "N Main  " yields ["N", "Main"].
        String[] addressWords = sb.toString().split(" ");
        StringBuilder finalStr = new StringBuilder();
        String changedStr = "";

        for (int j = 0; j <= addressWords.length - 1; j++) {
            String currentStr = addressWords[j];

            //ignore direction label identifiers
            if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(currentStr.toUpperCase())) {
                // A direction label is kept only when joined with a following direction label, so
                // one that stands alone or ends the list is dropped. If "N" and "E" are in
                // direction_label_replace, ["N", "E", "Main"] gives "NE Main" and ["N", "Main"]
                // gives "Main".
                if (j < (addressWords.length - 1)) {
                    String nextStr = addressWords[j + 1];
                    //If the direction label word and its follower both are direction labels,
                    //join them, because they have to appear as a word of their own.
                    if (Arrays.asList(getResources().getStringArray(R.array.direction_label_replace)).contains(nextStr.toUpperCase())) {
                        changedStr += " " + currentStr + nextStr;

                    } else if (j == 0) {
                        changedStr = "" + changedStr;
                    }
                }

            } else {
                changedStr = changedStr + " " + currentStr;
            }
        }

        // Each kept word was added with a leading space, and trim removes the first one.
        finalStr.append(changedStr.trim());
        return finalStr.toString();
    }

    /**
     * Only the fields change; the options menu tint and the arguments for later fragments pick up
     * the new values.
     */
    public void setStoreColor(@ColorInt int color, @ColorInt int textColor) {

        // Equal colours are logged but still stored, and only an all-white pair is changed below.
        if (color == textColor) {
            Log.e("DealsFragment", "**ERROR** Store color and text color are same for " + mStoreId);
        }
        mColor = color;
        mTextColor = textColor;

        // White on white becomes black text on white; other equal pairs are kept as given.
        if ((mColor == mTextColor) && (mColor == ContextCompat.getColor(getActivity(), R.color.white))) {
            mTextColor = ContextCompat.getColor(getActivity(), R.color.cs_black);
        }

    }

    @Override
    protected void enableToolbar(boolean isBackNeeded, View view, String title, @ColorInt int color) {
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        // Apply the color filter of the icon based on the provided color

        if (isBackNeeded) {
            mToolBar.setNavigationOnClickListener(v -> {
                getActivity().onBackPressed();
            });
            // With back enabled the arrow is drawn in the text colour and pops back through the
            // activity; otherwise it takes the background colour and blends into the bar.
            upArrow.setColorFilter(mTextColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);


        mToolBar.setBackgroundColor(color);
        mToolBar.setTitle(title);
        mToolBar.setTitleTextColor(mTextColor);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 1 must match across restarts so initLoader reuses an existing loader instead
        // of creating a new one.
        getLoaderManager().initLoader(1, null, mDealsCallbacks);
    }

    public void hideKeyboard(Context context, View view) {
        // The view's window token picks the window whose soft keyboard is hidden.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // toggleSoftInput shows the keyboard when hidden and hides it when shown, so it
            // follows the search bar opening.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);
        }
    }
}
