/*
 * Shows stores near a location as markers on a Google map inside a container layout with a
 * location toolbar and a "shop in this area" prompt. Each camera move restarts loader 0. Its
 * results, optionally filtered by retailer name, pass through resetMarkers to setMarker. setMarker
 * places a marker only once that store's icon has been fetched; otherwise it starts fetchIcon,
 * which calls resetMarkers again when done. mMarkerStoreMap, mStoreIdSet and mMapIcons tie
 * markers, placed store ids and downloaded icons together. Tapping an info window opens a mall
 * screen, or runs loader 1 for that retailer's nearby stores and then opens the store detail
 * screen.
 */
package com.elvetro.nElvetro.app.shop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.model.ElvetroGeo;
import com.elvetro.nElvetro.model.Place;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreCache;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.inject.Inject;

public class StoreMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
        OnMapReadyCallback {

    /**
     * Id of the store whose marker opens its info window and gets the camera zoomed to it once
     * placed.
     */
    String mFocusStoreId;
    List<Store> mStores;
    /**
     * Latitude,longitude string sent to both loaders; set by camera moves and by the location
     * observer.
     */
    String mLocation;
    /**
     * Store mode, read from the mall-store argument: the toolbar is hidden, gestures are disabled
     * and info windows are suppressed.
     */
    private boolean mIsStore;
    /**
     * Retailer of the last store passed to showStoreDetail, read by loader 1.
     */
    String mRetailer;
    /**
     * When set, only stores whose retailer equals this value are kept from loader 0 results.
     */
    String mRetailerName;
    private Map<Marker, Store> mMarkerStoreMap;
    /**
     * Set once the camera target differs from mLocation while a location override exists; after
     * that the location observer stops recentring the camera.
     */
    private boolean mMoved;
    private View mMap;
    /**
     * Icon URL to bitmap. A key with a null value means the download failed, and the default store
     * icon is used.
     */
    private Map<String, Bitmap> mMapIcons;
    /**
     * Icon URLs already requested; nothing removes them, so each URL is fetched at most once per
     * fragment instance.
     */
    private Set<String> mFetching;
    private FrameLayout mMapLayoutContainer;
    private TextView mShopInArea;
    /**
     * Marker currently shown with the highlighted icon; null when nothing is selected.
     */
    private Marker mPreviousMarker = null;
    private String mStoreId;
    /**
     * Store ids that already have a marker on the current map, which keeps repeated resetMarkers
     * calls from adding duplicates.
     */
    private Set<String> mStoreIdSet;
    /**
     * Fragment-wide bundle handed to StoreDetailFragment. It is filled over several calls, so keys
     * put by an earlier store stay in it.
     */
    Bundle args = new Bundle();
    private GoogleMap mGoogleMap;
    @Inject
    Analytics mAnalytics;
    @Inject
    protected StoreCache mStoreCache;
    @Inject
    protected RetailerCache mRetailerCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must run before mAnalytics is used below.
        Elvetro.getApp().getScope().inject(this);
        mMarkerStoreMap = new HashMap<>();
        mStoreIdSet = new HashSet<>();
        mMapIcons = new HashMap<>();
        mFetching = new HashSet<>();
        // This local shadows the args field; it holds the fragment arguments, not the detail
        // bundle.
        Bundle args = getArguments();
        if (args != null) {
            mFocusStoreId = args.getString("com.elvetro.EXTRA_STORE_ID", null);
            mRetailerName = args.getString("com.elvetro.EXTRA_RETAILER", null);
            mIsStore = args.getBoolean("com.elvetro.EXTRA_IS_MALL_STORE", false);
        }

        mAnalytics.segmentEvent("View Map");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMapLayoutContainer = (FrameLayout)inflater.inflate(R.layout.fragment_map, container, false);
        // The map view created by the superclass is kept and attached inside the container in
        // onViewCreated; the container itself is what gets returned.
        mMap = super.onCreateView(inflater, container, savedInstanceState);
        CardView mToolBar = (CardView) mMapLayoutContainer.findViewById(R.id.toolbar);

        ImageView imageView = (ImageView) mToolBar.findViewById(R.id.ic_room);
        imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_medium_gray), PorterDuff.Mode.SRC_ATOP);
        // Opens location selection with request code 0; the result is handled in onActivityResult.
        imageView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
            startActivityForResult(intent, 0);
        });
        if (mIsStore) {
            mToolBar.setVisibility(View.GONE);
        }
        mShopInArea = (TextView) mMapLayoutContainer.findViewById(R.id.text_shop_in_area);
        // Hidden until onCameraChange finds the camera outside the override circle with stores in
        // view.
        mShopInArea.setVisibility(View.GONE);
        mShopInArea.setOnClickListener(mButtonListener);

        return mMapLayoutContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout frameLayout = (FrameLayout) mMapLayoutContainer.findViewById(R.id.frame);
        frameLayout.addView(mMap);
        getMapAsync(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((StoreListActivity) getActivity()).setSelection(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroy, so the observer lives for the whole fragment
        // lifetime.
        Elvetro.getApp().addLocationObserver(mLocationObserver);
    }

    @Override
    public void onStart() {
        super.onStart();
        mAnalytics.screenView("Map");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMarkerStoreMap != null) {
            mMarkerStoreMap.clear();
        }
        if (mMapIcons != null) {
            mMapIcons.clear();
        }
        Elvetro.getApp().deleteLocationObserver(mLocationObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In store mode the bottom bar is left unchanged.
        if (!mIsStore) {
            ((StoreListActivity) getActivity()).selectBottomBarIcon(1);
        }
    }

    @Override
    public void onMapReady(GoogleMap mGoogleMap) {
        this.mGoogleMap = mGoogleMap;
        // Each new view brings a new map with no markers yet.
        mStoreIdSet.clear();

        // Every listener, including camera changes that trigger store loading, is attached only
        // when fine or coarse location permission is granted.
        if (this.mGoogleMap != null
                && ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            this.mGoogleMap.setMyLocationEnabled(true);
            this.mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
            this.mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            this.mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            this.mGoogleMap.setInfoWindowAdapter(new CsInfoWindowAdapter());
            this.mGoogleMap.setOnInfoWindowClickListener(mInfoWindowListener);
            this.mGoogleMap.setOnCameraChangeListener(this);
            this.mGoogleMap.setOnMapClickListener(this);

            // Store mode shows a fixed map: gestures are disabled and marker taps are consumed.
            if (mIsStore) {
                this.mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
                this.mGoogleMap.setOnMarkerClickListener(marker -> {
                    return true; // consume the event so the info window is not shown
                });
            }
        }
    }

    private LoaderManager.LoaderCallbacks<List<Store>> mStoresCallbacks =
            new LoaderManager.LoaderCallbacks<List<Store>>() {
        @Override
        public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
            Log.d("StoreMapFragment", "onCreateLoader");
            return new Store.NearbyLoader(getActivity(), mLocation, mFocusStoreId, true);
        }

        @Override
        public void onLoadFinished(Loader<List<Store>> loader, List<Store> data) {
            Log.d("StoreMapFragment", "onLoadFinished:" + data.size());
            if(mRetailerName != null) {
                mStores = Stream.of(data).filter(store -> store.getRetailer().equals(mRetailerName)).collect(Collectors.toList());
            } else {
                mStores = data;
            }
            resetMarkers();
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }

    };

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Formats the camera target with six decimals, for example "40.712800,-74.006000", in US
        // locale so the decimal separator is always a dot.
        String location = String.format(Locale.US, "%f,%f", cameraPosition.target.latitude, cameraPosition.target.longitude);

        // Everything up to the loader restart runs only when a location override exists: circle,
        // moved flag, prompt visibility and mLocation.
        Location shopLocation = Elvetro.getApp().getLocationOverride();
        if (shopLocation != null) {

            LatLng latLng = new LatLng(shopLocation.getLatitude(), shopLocation.getLongitude());
            CircleOptions circleOptions = new CircleOptions()
                    .center(latLng)
                    .radius(5000)
                    .strokeWidth(0.0f);

            // A new 5000 m circle around the override location is added on every camera change.
            Circle mCircle = mGoogleMap.addCircle(circleOptions);

            if (!location.equals(mLocation)) {
                mMoved = true;
            }

            // distanceBetween writes the distance in metres into index 0 and the initial bearing
            // into index 1.
            float[] distance = new float[2];

            Location.distanceBetween(cameraPosition.target.latitude, cameraPosition.target.longitude,
                    mCircle.getCenter().latitude, mCircle.getCenter().longitude, distance);

            // Example: a camera target 6 km from the override centre gives 6000 > 5000; outside
            // store mode, with at least one loaded store inside the visible region, the prompt is
            // shown.
            if (distance[0] > mCircle.getRadius() && !mIsStore && isStoresWithin()) {
                mShopInArea.setVisibility(View.VISIBLE);
            } else {
                mShopInArea.setVisibility(View.GONE);
            }
            mLocation = location;
        }
        if (isAdded()) {
            // Restarting drops any load in progress and reloads stores for the current mLocation.
            getLoaderManager().restartLoader(0, null, mStoresCallbacks);
        }
    }

    /**
     * True as soon as any loaded store's position lies inside the visible map bounds; false when
     * no stores are loaded.
     */
    private boolean isStoresWithin() {
        if (mStores != null) {
            for (Store store : mStores) {
                ElvetroGeo geo = store.getGeo();
                LatLng latLng = new LatLng(geo.getLat(), geo.getLng());
                LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
                if (bounds.contains(latLng)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returning null from getInfoWindow keeps the default window frame and fills it with
     * getInfoContents.
     */
    private class CsInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        /**
         * Building the contents also switches marker icons: the previous selection goes back to
         * its plain icon and the new marker gets the rounded one.
         */
        @Override
        public View getInfoContents(Marker marker) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.map_store_info_bubble, null);

            if (mIsStore) {
                // no info window in store mode
                v = null;
            } else {

                if (mPreviousMarker != null) {

                    // Every marker added in setMarker is mapped to its store, so this lookup
                    // relies on the marker coming from setMarker.
                    Store store = mMarkerStoreMap.get(mPreviousMarker);

                    Bitmap icon;
                    if (mMapIcons.get(store.getMapIcon()) != null) {

                        icon = mMapIcons.get(store.getMapIcon());
                    } else {
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_store_black);
                    }

                    mPreviousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                }

                // Record the new selection before styling it, so onMapClick and the next call know
                // which marker to restore.
                mPreviousMarker = marker;
                Store store = mMarkerStoreMap.get(mPreviousMarker);

                Bitmap iconM;
                if (mMapIcons.get(store.getMapIcon()) != null) {

                    iconM = Util.getRoundedCornerBitmap(mMapIcons.get(store.getMapIcon()), getActivity());
                } else {
                    iconM = BitmapFactory.decodeResource(getResources(), R.drawable.ic_store_black);
                }

                if (iconM != null) {
                    mPreviousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconM));
                }

                TextView storeTitle = (TextView) v.findViewById(R.id.text_store_title);
                TextView storeAddress = (TextView) v.findViewById(R.id.text_store_detail);
                TextView delivery = (TextView) v.findViewById(R.id.delivery_text);
                RatingBar rating = (RatingBar) v.findViewById(R.id.rating);
                storeTitle.setText(store.getRetailer());
                storeAddress.setText(store.getAddressObj().getLine1());
                // Layers 0, 1 and 2 of the rating drawable are the background, secondary progress
                // and progress; all three get the same tint.
                LayerDrawable layerDrawable = (LayerDrawable) rating.getProgressDrawable();
                layerDrawable.getDrawable(2).setColorFilter(ContextCompat.getColor(getActivity(),
                        R.color.toast_warn), PorterDuff.Mode.SRC_IN);
                layerDrawable.getDrawable(1).setColorFilter(ContextCompat.getColor(getActivity(),
                        R.color.toast_warn), PorterDuff.Mode.SRC_IN);

                layerDrawable.getDrawable(0).setColorFilter(ContextCompat.getColor(getActivity(),
                        R.color.toast_warn), PorterDuff.Mode.SRC_IN);
                rating.setStepSize(0.5f);
                rating.setIsIndicator(false);

                // The delivery text is replaced only when delivery is available; otherwise the
                // layout's own text stays.
                if (store.isDeliveryServiceAvailable()) {
                    delivery.setText(getResources().getString(R.string.text_delivery_available,
                            getResources().getString(R.string.text_pickup)));
                }

                // INVISIBLE keeps the rating's space in the bubble when the store has no average
                // rating.
                if (store.getAvgRating() > 0.0f) {
                    rating.setVisibility(View.VISIBLE);
                    rating.setRating(store.getAvgRating());
                } else {
                    rating.setVisibility(View.INVISIBLE);
                }
            }

            return v;
        }
    }

    /**
     * Downloads a store's map icon once per URL and then re-runs resetMarkers so the waiting
     * marker can be placed.
     */
    private void fetchIcon(final Store store) {
        if (!mFetching.contains(store.getMapIcon())) {
            mFetching.add(store.getMapIcon());
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    Bitmap bitmap = null;
                    try {
                        Uri uri = Uri.parse(store.getMapIcon());
                        // Picasso's get() loads synchronously, so it runs in doInBackground rather
                        // than on the main thread.
                        bitmap = Picasso.with(getActivity()).load(uri).get();
                    } catch (IOException e) {
                    }

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A failed download still stores its key with a null bitmap, so setMarker
                    // stops fetching and uses the default icon.
                    mMapIcons.put(store.getMapIcon(), bitmap);
                    resetMarkers();
                }
            }.execute();
        }
    }

    /**
     * Adds one marker per store id, only while resumed and only once the icon entry exists;
     * otherwise it starts the icon fetch and returns.
     */
    final void setMarker(final Store store) {
        if (!isResumed() || mStoreIdSet.contains(store.getStoreId())) {
            return;
        }

        if (mMapIcons.containsKey(store.getMapIcon())) {
            ElvetroGeo geo = store.getGeo();
            LatLng latLng = new LatLng(geo.getLat(), geo.getLng());

            MarkerOptions markerOptions = new MarkerOptions()
                    .title(store.getName())
                    .snippet(store.getAddress())
                    .position(latLng);

            BitmapDescriptor icon;

            if (mMapIcons.get(store.getMapIcon()) != null) {
                icon = BitmapDescriptorFactory.fromBitmap(mMapIcons.get(store.getMapIcon()));
            } else {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_store_black);
            }

            markerOptions.icon(icon);

            Marker marker = mGoogleMap.addMarker(markerOptions);
            // Anchor (0.5, 1.0) puts the bottom centre of the icon on the store position.
            marker.setAnchor(0.5f, 1.0f);
            mMarkerStoreMap.put(marker, store);
            mStoreIdSet.add(store.getStoreId());
            if (store.getStoreId().equals(mFocusStoreId)) {
                if (!mIsStore) {
                    marker.showInfoWindow();
                }

                // Zooms to level 13 on the focus store, in store mode too.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f));
            }
        } else {
            fetchIcon(store);
        }
    }

    private GoogleMap.OnInfoWindowClickListener mInfoWindowListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // Mall stores open a collection screen; others start the nearby-retailer load that
            // ends in the detail screen.
            Store store = mMarkerStoreMap.get(marker);
            if (store != null) {
                if (store.isMall()) {
                    showStoreCollection(store);
                } else {
                    showStoreDetail(store);
                }
            }
        }
    };

    private LoaderManager.LoaderCallbacks<List<Store>> mNearbyRetailerStoresCallbacks = new LoaderManager.LoaderCallbacks<List<Store>>() {
        @Override
        public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
            Log.d("StoreMapFragment", "onCreateLoader");
            return new Store.NearbySingleLoader(getActivity(), mLocation, true, mRetailer);
        }

        @Override
        public void onLoadFinished(Loader<List<Store>> loader, List<Store> data) {
            // Ids of the same retailer's nearby stores are sent to the detail screen in the shared
            // args bundle.
            List<String> mStoreIds = Stream.of(data).map(store -> store.getStoreId()).collect(Collectors.toList());

            args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", (ArrayList<String>) mStoreIds);
            final Fragment fragment =
                    Fragment.instantiate(getActivity(), StoreDetailFragment.class.getName(), args);
            Activity activity = getActivity();
            if(activity != null) {
                // The commit is posted from a separate thread through runOnUiThread, so it runs
                // after onLoadFinished returns, where fragment transactions are not allowed.
                // getActivity is checked again because the fragment may be detached by then.
                new Thread(() -> {
                    activity.runOnUiThread(() -> {
                        if(getActivity() != null) {
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.content_frame, fragment, "store_detail")
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }
                    });
                }).start();
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    };

    /**
     * Stores with a mall id get no marker of their own; already placed ids are skipped inside
     * setMarker.
     */
    final void resetMarkers() {
        if (mStores != null) {
            Stream.of(mStores)
                    .filter(store -> store.getMallId() == null)
                    .forEach(this::setMarker);
        }
    }

    /**
     * The order matters: mRetailer is set before loader 1 restarts because the loader is created
     * with it. For a mall store, the colour is added to args once the mall store and its retailer
     * resolve.
     */
    public void showStoreDetail(Store store) {
        mStoreId = store.getStoreId();
        mRetailer = store.getRetailer();
        args.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());

        if (store.haveMallId()) {
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
            mStoreCache.get(store.getMallId())
                    .subscribe(mallStore -> {
                        mRetailerCache.get(mallStore.getRetailer())
                                .subscribe(retailer -> {
                                            args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor());
                                        }, throwable -> Log.e("StoreMapFragment",
                                                "RADLOG ERROR subscribing to Retailer: " + throwable.toString()));
                    });
        }

        getLoaderManager().restartLoader(1, null, mNearbyRetailerStoresCallbacks);
    }

    /**
     * Builds a bundle with the store's id list, name and wide image URI. The screen is
     * MallFragment for mall stores and StoreCollectionFragment otherwise.
     */
    public void showStoreCollection(Store store) {
        Bundle args = new Bundle();
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", store.getCsinList());
        args.putString("com.elvetro.EXTRA_TITLE", store.getName());
        args.putParcelable("com.elvetro.EXTRA_URI", store.getImageUri("_wide"));
        String className = StoreCollectionFragment.class.getName();

        if (store.isMall()) {
            className = MallFragment.class.getName();
        }

        final Fragment fragment =
                Fragment.instantiate(getActivity(), className, args);
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (!mIsStore) {
            Store store = mMarkerStoreMap.get(mPreviousMarker);
            if (mPreviousMarker != null) {
                Bitmap icon;
                if (store.getMapIcon() != null && mMapIcons.get(store.getMapIcon()) != null) {
                    icon = mMapIcons.get(store.getMapIcon());
                } else {
                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_store_black);
                }
                mPreviousMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                mPreviousMarker = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Loader 1 is dropped on pause so a finished retailer load cannot open the detail screen
        // while the fragment is not showing.
        getLoaderManager().destroyLoader(1);
    }

    // makes the current map area the shopping location and opens the store list
    private View.OnClickListener mButtonListener = (v) -> {
        if (mGoogleMap != null) {
            // Formats the camera target with two decimals, for example 40.7128,-74.0060 becomes
            // "40.71,-74.01". The name is then replaced by the current-map-area label.
            String name = String.format("%.2f,%.2f", mGoogleMap.getCameraPosition().target.latitude,
                    mGoogleMap.getCameraPosition().target.longitude);
            Place place = new Place(name, mGoogleMap.getCameraPosition().target.latitude,
                    mGoogleMap.getCameraPosition().target.longitude, 2);
            place.name = getString(R.string.label_current_map_area);
            Elvetro.getApp().currentUser().addRecentPlace(place);
            // The map centre becomes the location override and the temporary store cache is
            // cleared before switching to the store list at bottom bar index 0.
            Elvetro.getApp().setLocationOverride(place.getLocation());
            TemporaryModelCache.INSTANCE.clearTemporaryStoreCache();
        }
        Fragment fragment = Fragment.instantiate(getActivity(), StoreListFragment.class.getName());
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
        ((StoreListActivity) getActivity()).selectBottomBarIcon(0);
    };

    private Observer mLocationObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Keeps mLocation in step with the override. The camera follows the override at zoom
            // 13 only until the camera has been moved away.
            mLocation = Elvetro.formatLocation(Elvetro.getApp().getLocationOverride());

            if (!mMoved) {
                Location location = Elvetro.getApp().getLocationOverride();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (mGoogleMap != null) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f));
                }
            }
        }
    };
}
