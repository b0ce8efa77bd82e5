/*
 * Shows a store's details screen: rating, address, opening hours, ready time, phone, delivery
 * options and a fixed map marker, with links to pickup instructions and driving directions.
 * onCreate reads the store id, mall flag and color from the arguments. onCreateView subscribes to
 * the store cache, binds the views and calls init, which fills the screen only once mStore is set.
 * A null store from the cache starts a StoreDetail loader whose result sets mStore and runs init
 * again. Retailer colors arrive through a second subscription into setStoreColor, and the map
 * view's lifecycle is forwarded from the fragment's own callbacks.
 */
package com.elvetro.nElvetro.app.shop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.Address;
import com.elvetro.nElvetro.model.OpeningHours;
import com.elvetro.nElvetro.model.PickupLocation;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreDetail;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rx.functions.Action1;

public class StoreInfoFragment extends CsFragment {

    private Store mStore;
    private String mStoreId;
    /**
     * Decides whether the argument color is kept over the retailer's and whether the toolbar title
     * gets an " at " place suffix.
     */
    private boolean isFromMall;
    private View mView;
    private Toolbar mToolBar;

    private TextView mPickupInstructions;
    private TextView mDrivingDirections;
    private TextView mDeliveryInfoText;
    private TextView mPhoneNumber;
    private TextView mTotalRating;
    private TextView mAddressLine1;
    private TextView mAddressLine2;
    private TextView mHourLine1;
    private TextView mHourLine2;
    private TextView mHourLine3;
    private TextView mEstTime;
    /**
     * Toolbar background color: first the argument value, then replaced by the retailer's color
     * unless the store is a mall store.
     */
    private @ColorInt int mColor;
    private @ColorInt int mTextColor;

    private LinearLayout mContainerDelivery;

    private RatingBar mRating;
    private GoogleMap map;
    private MapView mapView;
    /**
     * Holds one entry per inner list of the store's opening hours, in the store's order, with null
     * standing for a closed day.
     */
    private List<String> mOpeningHours;
    /**
     * Kept because initMapView runs later, from init, and must hand this same state to
     * MapView.onCreate.
     */
    private Bundle mSavedInstance;
    /**
     * Picasso holds its targets only weakly, so this field keeps the target reachable until the
     * icon loads; otherwise the marker might never be added.
     */
    private Target mMapIconTarget;

    @Override
    protected String getScreenName() {
        return "Store Info";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstance = savedInstanceState;
        setHasOptionsMenu(false);
        if (getArguments() != null) {
            if (mStoreId == null ) {
                this.mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
            }
            this.isFromMall = getArguments().getBoolean("com.elvetro.EXTRA_IS_MALL_STORE");
            this.mColor = getArguments().getInt("com.elvetro.EXTRA_COLOR");
            this.mTextColor = getArguments().getInt("com.elvetro.EXTRA_COLOR");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_store_info, null);

        // The cached store is looked up by the id from the arguments. On success it is stored and
        // its retailer is looked up for colors; either failure is only logged, and a failed store
        // lookup leaves mStore null so init fills nothing.
        mStoreCache.get(mStoreId).subscribe(new Action1<Store>() {
            @Override
            public void call(Store store) {
                setStore(store);
                mRetailerCache.get(store.getRetailer())
                        .subscribe(new Action1<Retailer>() {
                            @Override
                            public void call(Retailer retailer) {
                                // Mall stores keep the background color passed in the arguments;
                                // the text color always comes from the retailer.
                                if (!isFromMall) {
                                    setStoreColor(retailer.getColor(), retailer.textColor.getColor());
                                } else {
                                    setStoreColor(mColor, retailer.textColor.getColor());
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.e("StoreInfoFragment", "RADLOG ERROR subscribing to Retailer: " + throwable.toString());
                            }
                        });
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e("StoreInfoFragment", "ERROR subscribing to Store: " + throwable.toString());
            }
        });

        mRating = (RatingBar) mView.findViewById(R.id.rating);
        mTotalRating = (TextView) mView.findViewById(R.id.text_total_rating);
        mAddressLine1 = (TextView) mView.findViewById(R.id.text_address_line_one);
        mAddressLine2 = (TextView) mView.findViewById(R.id.text_address_line_two);
        mHourLine1 = (TextView) mView.findViewById(R.id.text_hour_line_one);
        mHourLine2 = (TextView) mView.findViewById(R.id.text_hour_line_two);
        mHourLine3 = (TextView) mView.findViewById(R.id.text_hour_line_three);
        mEstTime = (TextView) mView.findViewById(R.id.text_est_time);
        mPickupInstructions = (TextView) mView.findViewById(R.id.text_pickup_instructions);
        mDrivingDirections = (TextView) mView.findViewById(R.id.text_driving_directions);
        mDeliveryInfoText = (TextView) mView.findViewById(R.id.text_delivery);
        mPhoneNumber = (TextView) mView.findViewById(R.id.text_phone_number);

        mContainerDelivery = (LinearLayout) mView.findViewById(R.id.container_layout_delivery);

        // Tints the rating bar's stars; the cast below requires the progress drawable to be
        // layered with at least three layers, and all three get the same color.
        Drawable drawable = mRating.getProgressDrawable();
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.toast_warn), PorterDuff.Mode.SRC_ATOP);
        LayerDrawable layerDrawable = (LayerDrawable) mRating.getProgressDrawable();
        layerDrawable.getDrawable(2).setColorFilter(ContextCompat.getColor(getActivity(), R.color.toast_warn), PorterDuff.Mode.SRC_IN);
        layerDrawable.getDrawable(1).setColorFilter(ContextCompat.getColor(getActivity(), R.color.toast_warn), PorterDuff.Mode.SRC_IN);
        layerDrawable.getDrawable(0).setColorFilter(ContextCompat.getColor(getActivity(), R.color.toast_warn), PorterDuff.Mode.SRC_IN);

        // Fills the views only if the store was already set by the time this runs; otherwise the
        // loader path calls init later.
        init();
        return mView;
    }

    private void init() {

        if (mStore != null) {
            initMapView();

            Address address = mStore.getAddressObj();
            mOpeningHours = new ArrayList<>();

            // The title uses whatever mColor holds at this moment, so a retailer color arriving
            // afterwards does not recolor the toolbar.
            enableToolbar(true, mView, getStoreNameWithPlace(true), mColor);

            // INVISIBLE rather than GONE keeps the bar's space, so a store without ratings does
            // not shift the layout.
            if (mStore.getAvgRating() > 0) {
                mRating.setVisibility(View.VISIBLE);
                mRating.setRating(mStore.getAvgRating());
            } else {
                mRating.setVisibility(View.INVISIBLE);
            }

            mTotalRating.setText(getString(R.string.label_total_ratings, mStore.getRatingCount()));
            mAddressLine1.setText(mStore.getAddressObj().getLine1());
            mAddressLine2.setText(String.format("%s, %s %s", address.getCity(), address.getState(), address.getZip()));

            mEstTime.setText(mStore.getReadyInTime());

            mPhoneNumber.setText(mStore.getFormattedPhoneDisplay());
            //Split store Opening hours.
            for (List<OpeningHours> openingHoursList : mStore.getOpeningHours()) {
                // Times are parsed as 24-hour "kk:mm:ss" and printed as 12-hour text, e.g.
                // "09:00:00" and "17:30:00" become "9:00 AM - 5:30 PM"; toUpperCase keeps the
                // AM/PM marker in capitals.
                DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
                DateTimeFormatter formatter = DateTimeFormat.forPattern("kk:mm:ss");
                String openingHours = null;
                // Only the first entry of each inner list is used. An entry missing an open or
                // close time is a closed day and stays null, so each day keeps its index.
                if (null != openingHoursList.get(0).openTime && openingHoursList.get(0).closeTime != null) {
                    DateTime startTime = Store.parseResponseTime(openingHoursList.get(0).openTime, formatter);
                    DateTime endTime = Store.parseResponseTime(openingHoursList.get(0).closeTime, formatter);
                    openingHours = String.format("%s - %s", fmt.print(startTime), fmt.print(endTime)).toUpperCase();
                }
                mOpeningHours.add(openingHours);
            }

            // Line one shows Monday's entry, line two Saturday's and line three Sunday's; a closed
            // day's line stays empty.
            mHourLine1.setText(mOpeningHours.get(0));
            if (mOpeningHours.size() > 5 && mOpeningHours.get(5) != null) {
                mHourLine2.setText(mOpeningHours.get(5));
            }

            // The Sunday line is filled only when the list holds exactly seven days and that day
            // is open.
            if (mOpeningHours.size() == 7) {
                if (mOpeningHours.get(6) != null) {
                    mHourLine3.setText(mOpeningHours.get(6));
                }
            }

            Bundle bundle = new Bundle();
            if (isFromMall) {
                bundle.putString("com.elvetro.EXTRA_STORE_ID", mStore.getMallId());
            } else {
                bundle.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
            }
            bundle.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);

            mPickupInstructions.setOnClickListener(mButtonListener);
            mDrivingDirections.setOnClickListener(mButtonListener);

            // The delivery block shows only for stores offering delivery; an empty service list
            // still hides it.
            if(mStore.isDeliveryServiceAvailable()){
                mContainerDelivery.setVisibility(View.VISIBLE);
                if (mStore.getDeliveryServices().isEmpty()) {
                    mContainerDelivery.setVisibility(View.GONE);
                } else if (mStore.getDeliveryServices().size() > 1) {
                    mDeliveryInfoText.setText(getText(R.string.text_delivery_multiple));
                    mView.findViewById(R.id.text_service_uber).setVisibility(View.GONE);
                } else {
                    // With exactly one service its text decides the label: "uber" shows the badge
                    // view with a blank name, any other name is shown with its first letter
                    // capitalized, e.g. "courier" becomes "Courier".
                    Iterator iterator = mStore.getDeliveryServices().iterator();
                    String textOnTextView = iterator.next().toString();
                    mView.findViewById(R.id.text_service_uber).setVisibility(View.GONE);
                    if (textOnTextView.equalsIgnoreCase("uber")) {
                        mDeliveryInfoText.setText(getString(R.string.text_delivery_by, " "));
                        mView.findViewById(R.id.text_service_uber).setVisibility(View.VISIBLE);
                    } else {
                        //Capitalizing the first letter in string.
                        mDeliveryInfoText.setText(getString(R.string.text_delivery_by, Character.toUpperCase(textOnTextView.charAt(0)) + textOnTextView.substring(1)));
                    }
                }
            }else{
                mContainerDelivery.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        // The target fragment's menu is hidden both before and after super.onResume so this screen
        // shows none of its items; onDestroy makes it visible again.
        getTargetFragment().setMenuVisibility(false);
        // MapView needs each lifecycle call forwarded to it; this relies on initMapView having
        // assigned mapView during init.
        mapView.onResume();
        super.onResume();
        getTargetFragment().setMenuVisibility(false);
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        getTargetFragment().setMenuVisibility(true);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    private void initMapView() {
        mapView = (MapView) mView.findViewById(R.id.mapview);
        // MapView.onCreate must run before the map is read from it, with the fragment's saved
        // state.
        mapView.onCreate(mSavedInstance);
        map = mapView.getMap();
        map.getUiSettings().setMyLocationButtonEnabled(false);
        try {
            // Initializing the Maps SDK is needed before BitmapDescriptorFactory builds marker
            // icons; a failure is only printed and the method continues.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Location location = mStore.getLocation();
        // Without a store location no marker is placed and the camera is not moved.
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            final MarkerOptions markerOptions = new MarkerOptions().position(latLng);

            // The marker is added only once the icon request settles: with the downloaded bitmap
            // on success or the bundled store icon on failure.
            mMapIconTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    map.addMarker(markerOptions);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_store_black));
                    map.addMarker(markerOptions);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            Picasso.with(getActivity()).load(Uri.parse(mStore.getMapIcon())).into(mMapIconTarget);

            // Zoom 13 centers on the store, and with all gestures off the map works as a fixed
            // preview.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 13);
            map.animateCamera(cameraUpdate);
            map.getUiSettings().setAllGesturesEnabled(false);

            // Returning true consumes marker taps, so the map's default tap behaviour does not
            // run.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });
        }

    }

    /**
     * @param store if null, the store details are loaded through the loader instead
     */
    private void setStore(Store store) {
        Log.d("StoreInfoFragment", "setStore");
        mStore = store;
        // Records a view event carrying the store id and retailer.
        mAnalytics.segmentEvent("View Store", "store_id", mStoreId, "retailer", store.getRetailer());
        // Loader id 5 is used; its callbacks below fetch the full store detail by mStoreId.
        if (mStore == null) {
            getLoaderManager().initLoader(5 ,null, mStoreListCallbacks);
        }
    }

    /**
     * Fetches store detail in the background when the cache returned no store; the result replaces
     * mStore and reruns init to fill the screen.
     */
    private LoaderManager.LoaderCallbacks<StoreDetail> mStoreListCallbacks = new LoaderManager.LoaderCallbacks<StoreDetail>() {


        @Override
        public Loader<StoreDetail> onCreateLoader(int id, Bundle args) {
            // Builds the loader from mStoreId as set in onCreate.
            return new StoreDetail.StoreDetailLoader(getActivity(), mStoreId);
        }

        @Override
        public void onLoadFinished(Loader<StoreDetail> loader, StoreDetail data) {
            StoreInfoFragment.this.mStore = data.getStore();
            init();
        }

        @Override
        public void onLoaderReset(Loader<StoreDetail> loader) {
        }
    };

    /**
     * A retailer whose background and text colors are both white gets black text so the title
     * stays readable, e.g. white and white become white and cs_black; other equal pairs are only
     * logged.
     */
    public void setStoreColor(@ColorInt int color, @ColorInt int textColor) {
        if (color == textColor) {
            Log.e("StoreInfoFragment", "**ERROR** Store color and text color are same for " + mStoreId);
        }
        mColor = color;
        mTextColor = textColor;

        if(mColor == mTextColor && mColor == ContextCompat.getColor(getActivity(), R.color.white)){
            mTextColor = ContextCompat.getColor(getActivity(), R.color.cs_black);
        }
    }

    /**
     * For a non-mall store this returns the store name when isName is true. For a mall store,
     * "Shop" with address "12 Main St, Town" yields "Shop at Main St, Town " with a trailing
     * space; when isName is false the text before the first comma, "12 Main St", is returned
     * instead.
     */
    private String getStoreNameWithPlace(boolean isName) {
        String address = mStore.getAddress();
        final String[] split = address.split(",");
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mStore.getName());

        if (isFromMall) {
            stringBuilder.append(" at ");
            List<String> addressList = new LinkedList<>(Arrays.asList(mStore.getAddress().split(" ")));
            addressList.remove(0); // Drop the first word of the address.
            Stream.of(addressList).forEach(new com.annimon.stream.function.Consumer<String>() {
                @Override
                public void accept(String s) {
                    stringBuilder.append(s).append(" ");
                }
            });
        }
        return isName ? stringBuilder.toString() : split[0];
    }

    /**
     * @param isBackNeeded true if user wants backbutton on toolbar else false
     */
    @Override
    protected void enableToolbar(boolean isBackNeeded, View view, String toolbarName, @ColorInt int color) {
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The back arrow icon is tinted below and set as the action bar's up indicator.
        Drawable drawable= ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // With a back button the arrow takes the text color; otherwise it takes the background
        // color and so blends into the toolbar.
        if (isBackNeeded) {
            mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
            drawable.setColorFilter(mTextColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            drawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(drawable);

        // Background comes from the argument while the title uses mTextColor.
        mToolBar.setBackgroundColor(color);
        mToolBar.setTitle(toolbarName);
        mToolBar.setTitleTextColor(mTextColor);
    }

    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Fragment fragment;
            Bundle bundle;

            // Clicks do nothing until a store has been set.
            if (mStore == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.text_pickup_instructions:
                    bundle = new Bundle();
                    final ArrayList<String> directionList = new ArrayList<>();

                    // Uses only the first pickup location, taking the first string of each
                    // instruction entry as one direction line.
                    for(List<String> instruction : ((PickupLocation) mStore.getPickupLocations().get(0)).instructions){
                        directionList.add(instruction.get(0));
                    }

                    bundle.putStringArrayList("com.elvetro.EXTRA_PICKUP_DIRECTIONS", directionList);
                    bundle.putInt("com.elvetro.EXTRA_COLOR", mColor);
                    // The text color is passed under the title key for the instructions screen.
                    bundle.putInt("com.elvetro.EXTRA_TITLE", mTextColor);

                    fragment = Fragment.instantiate(getActivity(), StorePickupInstructionsFragment.class.getName(), bundle);
                    // Adding to the back stack lets back return to this store screen.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .addToBackStack(null)
                            .commit();
                    break;
                case R.id.text_driving_directions:
                    // Directions need the app's current location; without it the click does
                    // nothing.
                    Location mLocation = Elvetro.getApp().getLocation();
                    if (mLocation != null) {
                        Location sLocation = mStore.getLocation();
                        // Builds a driving route from the user's position to the store, each point
                        // labelled in parentheses; the store name is URI-encoded with spaces left
                        // as they are.
                        String stringBuilder = "http://maps.google.com/maps?" +
                                "saddr=" + mLocation.getLatitude() + "," + mLocation.getLongitude() +
                                "(" + getString(R.string.label_your_location) + ")" + "&daddr=" + sLocation.getLatitude() +
                                "," + sLocation.getLongitude() + "(" + Uri.encode(mStore.getName(), " ") + ")" + "&mode=driving";
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(stringBuilder));
                        // Restricts the intent to the Google Maps app rather than letting any map
                        // handler open it.
                        intent.setPackage("com.google.android.apps.maps");
                        startActivity(intent);
                    }
                    break;
            }
        }
    };
}
