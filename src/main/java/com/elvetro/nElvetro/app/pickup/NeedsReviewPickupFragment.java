/*
 * Shows a pickup that needs review and lets the user settle it. Loader 0 loads the pickup into the
 * static mPickup. processPickup sets the error flags, and loader 1 then loads the store. The store
 * callback fills the header, footer and map, and groups the product rows by kind of change. Row
 * buttons remove an item or open a substitute list. Proceed either confirms the pickup's
 * substitution patch or sends a checkout with the chosen card. The event-bus observers apply card
 * choices, checkout status and finished substitutions.
 */
package com.elvetro.nElvetro.app.pickup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.cart.PinDialogFragment;
import com.elvetro.nElvetro.app.cart.SelectCardFragment;
import com.elvetro.nElvetro.app.shop.StoreInfoFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Card;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.CartProduct;
import com.elvetro.nElvetro.model.HandoffParticipant;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.Substitution;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.network.ElvetroApi;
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
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscription;
import rx.functions.Action1;

/**
 * One onClick serves the toolbar proceed button, the header links and the cancel link, and it
 * tells them apart by view id. Product rows use the adapter's own listener.
 */
public class NeedsReviewPickupFragment extends CsFragment implements View.OnClickListener {

    /**
     * Card sent with the checkout. It is set by updateCard, or filled lazily on proceed from the
     * pickup's stored card id.
     */
    private Card selectedCard;
    private Store mStore;
    private LinearLayout mPromoLayout;
    /**
     * Static, so setPickup and getPickup share one pickup across instances. The pickup loader
     * overwrites it each time it delivers a result.
     */
    private static Pickup mPickup;
    private TextView mPromoView;
    /**
     * Taken from the arguments in onCreate. mStoreId may be filled in later from the pickup when
     * the arguments carry no store id.
     */
    private String mPickupId;
    private String mStoreId;
    private ViewSwitcher mEmptyView;
    private TextView mStoreTitle;
    private TextView mStoreAddress;
    private TextView mDrivingDirections;
    private TextView mPickupInstructions;
    private TextView mStoreInfo;
    private NeedsReviewPickupAdapter mProductAdapter;
    private ListView mListView;
    private TextView mTaxView;
    private TextView mDeliveryPrice;
    private TextView mTotalView;
    private Button mChangePaymentButton;
    /**
     * Store tax rate, passed to getTotalWithTaxAndDiscount. It stays 0 until the store has loaded.
     */
    private float mTaxRate;
    private LinearLayout mDeliveryView;
    private TextView mLast4View;
    private ImageButton mCardIcon;
    private LinearLayout mPaymentCardView;
    private TextView mTotalPrice;
    private TextView mTotalLabel;
    /**
     * Bundle kept from onCreate, because the MapView is created only after the store arrives.
     */
    private Bundle mSavedInstance;
    private TextView mHeaderMessageView;
    private View mHeaderView;
    private View footerView;
    private TextView mItemCountView;
    private ImageButton mExpandButton;
    private LinearLayout mStoreInfoContainer;
    /**
     * Whether the store info section under the header is open; the expand row flips it.
     */
    private boolean isExpanded;
    private RelativeLayout mViewExpand;
    private ImageButton mStatusIcon;
    private TextView mStatusTitle;
    private TextView mItemLabel;
    private TextView mCancelPickupView;
    /**
     * Set by processPickup. updateHeaderView checks payment first, then price, then substitution,
     * and shows only the first flag that is true.
     */
    private boolean isPaymentError;
    private boolean isPriceMismatchError;
    private boolean isSubstitutionError;
    private View mView;
    private GoogleMap map;
    private MapView mapView;
    /**
     * priceChangedItems, unAvailableItems and availableItems are recounted by updateItemCount. The
     * adapter reads the first two for its group header plurals.
     */
    private int priceChangedItems;
    private Toolbar mToolBar;
    /**
     * The proceed button lives in the toolbar and is bound by enableToolbar, so onCreateView must
     * run before onViewCreated adds its listener.
     */
    private TextView mButtonProceed;
    private int unAvailableItems;
    private int availableItems;
    private View mHandoffLayout;
    private TextView mHandoffHeadingView;
    private ImageView mHandoffImageView;
    private TextView mHandoffNameView;
    private TextView mHandoffStatusView;

    @Override protected String getScreenName() {
        return "Pickup Detail";
    }
    /**
     * Lets another screen hand over or read the pickup being reviewed through the static field.
     */
    public static void setPickup(Pickup pickup){
        mPickup = pickup;
    }
    public static Pickup getPickup(){
        return mPickup;
    }

    /**
     * mPickupId is already set by onCreate here. The "pickup/<id>" key is the same string
     * showCardSelector passes as EXTRA_STORE_ID. Errors on either stream are only logged.
     */
    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        subscriptions.add(eventBus.filter("pickup/"+mPickupId).subscribe(mPickupObserver, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e("NeedsReviewPickup","RADLOG ERROR subscribing to pickup/: " + throwable.toString());
            }
        }));
        // Every event on the "substitution" channel reaches mSubstitutionObserver, which acts only
        // on successful Substitution events.
        subscriptions.add(eventBus.filter("substitution").subscribe(mSubstitutionObserver, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e("NeedsReviewPickup","RADLOG ERROR subscribing to substitution: " + throwable.toString());
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstance = savedInstanceState;
        // The arguments must be present, or this call throws a NullPointerException. The store id
        // may be absent and is filled in later by updatePickupViews.
        mPickupId = getArguments().getString("com.elvetro.EXTRA_PICKUP_ID");
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_needs_review_pickup, null);
        // Sets the title and binds mButtonProceed as a side effect. Later code that touches the
        // proceed button depends on this call.
        enableToolbar(mView, getString(R.string.pickup_status_needs_review), ContextCompat.getColor(getActivity(), R.color.white));

        mListView = (ListView) mView.findViewById(R.id.list);
        mEmptyView = (ViewSwitcher) mView.findViewById(R.id.empty);

        // The ViewSwitcher shows whenever the adapter reports empty. The adapter's override can
        // stop that for a pickup with no line items.
        mListView.setEmptyView(mEmptyView);
        initHeaderView();
        // The header and footer are added as rows that cannot be selected. They scroll with the
        // product list.
        mListView.addHeaderView(mHeaderView,null,false);
        initFooterView();
        mListView.addFooterView(footerView,null,false);
        return mView;
    }
    /**
     * Binds the header views and hides the whole header. updateStoreInfoView shows it once the
     * pickup and store data are present.
     */
    private void initHeaderView() {
        mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.pickup_needs_review_header, null);
        mChangePaymentButton = (Button) mHeaderView.findViewById(R.id.button_change_card);
        mStoreInfoContainer = (LinearLayout) mHeaderView.findViewById(R.id.container_store_info);
        mStatusIcon = (ImageButton) mHeaderView.findViewById(R.id.image_warning_icon);
        mStatusTitle = (TextView) mHeaderView.findViewById(R.id.text_warning_title);
        mExpandButton = (ImageButton) mHeaderView.findViewById(R.id.button_expand);
        mViewExpand = (RelativeLayout) mHeaderView.findViewById(R.id.view_expand);
        mHeaderMessageView = (TextView) mHeaderView.findViewById(R.id.text_warning);
        mStoreTitle = (TextView) mHeaderView.findViewById(R.id.text_store);
        mPickupInstructions = (TextView) mHeaderView.findViewById(R.id.text_pickup_instructions);
        mDrivingDirections = (TextView) mHeaderView.findViewById(R.id.text_driving_instructions);
        mStoreInfo = (TextView) mHeaderView.findViewById(R.id.text_store_info);
        mItemCountView = (TextView) mHeaderView.findViewById(R.id.item_count_view);
        mStoreAddress = (TextView) mHeaderView.findViewById(R.id.text_store_address);
        mStoreInfoContainer.setVisibility(View.GONE);
        mStoreAddress = (TextView) mHeaderView.findViewById(R.id.text_store_address);
        mStoreInfoContainer.setVisibility(View.GONE);
        // Stays hidden until updateStoreInfoView runs, which happens only after the store loader
        // delivers a store.
        mHeaderView.setVisibility(View.GONE);
    }
    /**
     * Binds the price summary, payment card, cancel link and handoff views in the list footer.
     */
    private void initFooterView() {
        footerView = getActivity().getLayoutInflater().inflate(R.layout.view_pickup_needs_review_footer,null);

        mTaxView = (TextView) footerView.findViewById(R.id.text_estimated_tax);
        mTotalView = (TextView) footerView.findViewById(R.id.text_estimated_total);
        mDeliveryPrice = (TextView) footerView.findViewById(R.id.price_delivery);
        mPromoView = (TextView) footerView.findViewById(R.id.text_promo_discount);
        mPromoLayout = (LinearLayout) footerView.findViewById(R.id.promo_discount_layout);
        mTotalPrice = (TextView) footerView.findViewById(R.id.text_total_price);
        mTotalLabel = (TextView) footerView.findViewById(R.id.label_total);
        mDeliveryView = (LinearLayout) footerView.findViewById(R.id.delivery_view);
        mLast4View = (TextView) footerView.findViewById(R.id.text_payment_mode);
        mCardIcon = (ImageButton) footerView.findViewById(R.id.image_card_icon);
        mItemLabel = (TextView) footerView.findViewById(R.id.text_item_label);
        mPaymentCardView = (LinearLayout) footerView.findViewById(R.id.container_payment_card);
        mCancelPickupView = (TextView) footerView.findViewById(R.id.view_cancel_Pickup);

        mHandoffLayout = footerView.findViewById(R.id.handoff_layout);
        mHandoffHeadingView = (TextView) footerView.findViewById(R.id.heading_handoff);
        mHandoffImageView = (ImageView) footerView.findViewById(R.id.handoff_image_view);
        mHandoffNameView = (TextView) footerView.findViewById(R.id.handoff_name_view);
        mHandoffStatusView = (TextView) footerView.findViewById(R.id.handoff_status_view);
    }


    /**
     * Only these two listeners are set here. The header links get theirs in updateStoreInfoView,
     * once the data is known.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCancelPickupView.setOnClickListener(this);
        mButtonProceed.setOnClickListener(this);
    }

    /**
     * The host activity is cast to StoreListActivity, so any other host throws a
     * ClassCastException. The map is resumed only if it was already created.
     */
    @Override public void onResume() {
        super.onResume();
        ((StoreListActivity)getActivity()).hideBottomBar();
        ((StoreListActivity)getActivity()).hideStatusBar();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    /**
     * The adapter is created before the pickup loader starts, because the loader callbacks write
     * into it.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProductAdapter = new NeedsReviewPickupAdapter(getContext());
        mListView.setAdapter(mProductAdapter);
        // Loader id 0 holds the pickup; the store loader uses id 1 so the two do not collide.
        getLoaderManager().initLoader(0, null, mPickupCallbacks);
    }

    /**
     * The MapView is destroyed and set to null, so onResume and onPause skip it until the store
     * callback creates a new one.
     */
    @Override public void onDestroyView() {
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        ((StoreListActivity)getActivity()).showBottomBar();
    }

    @Override public void onClick(View v) {
        switch (v.getId()){
            case R.id.menu_proceed:
                    // A pending substitution patch makes proceed confirm the substitutions.
                    // Without one, proceed runs a checkout with a card.
                    if(mPickup.getSubstitutionPatch()!= null){
                        substituteItems();
                    } else {
                        // Falls back to the card stored on the pickup when none was chosen on this
                        // screen.
                        if(selectedCard == null){
                            selectedCard = mCardList.getCard(mPickup.getCreditCardsId());
                        }
                        if (selectedCard == null) {
                            // No usable card opens the selector. The choice comes back as a
                            // SelectCard event to mPickupObserver.
                            showCardSelector();
                        } else {
                            final Cart.Checkout checkout = new Cart.Checkout();
                            checkout.creditCardsId = selectedCard.getId();
                            // A card that needs a PIN sends the checkout only from onOk.
                            // Cancelling the dialog leaves the pickup unchanged.
                            if (selectedCard.requiresPin()) {
                                PinDialogFragment fragment = new PinDialogFragment();
                                fragment.setCallback(new PinDialogFragment.CB() {
                                    @Override
                                    public void onOk(String pin) {
                                        checkout.creditCardsPin = pin;
                                        mPickup.update(checkout);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                                fragment.show(getFragmentManager(), "pin");
                            } else {
                                mPickup.update(checkout);
                            }
                        }
                    }
                break;
            case R.id.text_pickup_instructions:
                if(mStore != null) {
                    Bundle args = new Bundle();
                    // The raw cast needs getPickupDirectionsList to return an ArrayList; any other
                    // List type throws a ClassCastException here.
                    args.putStringArrayList("com.elvetro.EXTRA_PICKUP_DIRECTIONS", (ArrayList) mStore.getPickupDirectionsList(null));
                    getFragmentManager().beginTransaction().add(R.id.content_frame, Fragment.instantiate(getContext(), PickupInstructionsFragment.class.getName(), args)).addToBackStack(null).commit();
                }
                break;
            case R.id.button_change_card:
                showCardSelector();
                break;
            case R.id.text_store_info:
                if(mStore != null) showStoreDetail(mStore);
                break;
            case R.id.text_driving_instructions:
                Location location = Elvetro.getApp().getLocation();
                // The directions need both the device location and the store. If either is
                // missing, a location error toast is shown, even when only the store is missing.
                if(location != null && mStore != null) {
                    // The URL looks like saddr=lat,lng(label)&daddr=lat,lng(name). The store name
                    // is URI-encoded, except that spaces are left as they are.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(String.format("http://maps.google.com/maps?saddr=%s,%s(%s)&daddr=%s,%s(%s)&mode=driving", location.getLatitude(), location.getLongitude(),getString(R.string.label_your_location),
                                    mStore.getGeo().getLat(), mStore.getGeo().getLng(), Uri.encode(mStore.getName(), " "))));
                    startActivity(intent);
                }else Toast.makeText(getActivity(),R.string.error_location,Toast.LENGTH_SHORT).show();
                break;
            case R.id.view_cancel_Pickup:
                // The cancel screen is added on top with a back-stack entry, so Back returns to
                // this review. It gets the pickup and store ids under plain keys.
                Fragment fr = new CancelReasonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("pickupId", mPickupId);
                bundle.putString("storeId", mStoreId);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                fr.setArguments(bundle);
                ft.add(R.id.content_frame, fr, "fragment_screen");
                ft.addToBackStack(null);
                ft.commit();
                break;
        }
    }
    /**
     * Sends the substitution patch to the API. On success the model cache is cleared and the
     * pickup list replaces this screen without a back-stack entry. A failure is only logged.
     */
    private void substituteItems(){
        ElvetroApi.getClient().confirmPickup(mPickup.getId(), mPickup.getSubstitutionPatch(), new Callback<Response>() {
            @Override public void success(Response result, Response response) {
                TemporaryModelCache.INSTANCE.clearCache();
                FragmentManager fm = getFragmentManager();
                // The callback can arrive after the fragment has left its manager, and then no
                // transaction is started.
                if (fm != null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.content_frame, new PickupListFragment(), "fragment_screen");
                    ft.commit();
                }
            }

            @Override public void failure(RetrofitError error) {
                Log.e("error lineItems", error + "");
            }
        });
    }

    /**
     * Opens the store info screen with the store id and its id list. For a mall store, EXTRA_COLOR
     * is put into the same args bundle from inside the nested store and retailer cache callbacks.
     */
    public void showStoreDetail(Store store){
        final Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", store.getCsinList());
        if(store.haveMallId()) {
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
            mStoreCache.get(store.getMallId())
                    .subscribe(new Action1<Store>() {
                        @Override public void call(Store mallStore) {
                            mRetailerCache.get(mallStore.getRetailer()).subscribe(new Action1<Retailer>() {
                                @Override public void call(Retailer retailer) {
                                    args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor());
                                }
                            }, new Action1<Throwable>() {
                                @Override public void call(Throwable throwable) {
                                    Log.e("NeedsReviewPickup","RADLOG ERROR subscribing to Retailer: " + throwable.toString());
                                }
                            });
                        }
                    });
        }
        // Target fragment request code 1 lets the store info screen report back to this fragment.
        StoreInfoFragment storeInfoFragment = (StoreInfoFragment) Fragment.instantiate(getActivity(), StoreInfoFragment.class.getName(),args);
        storeInfoFragment.setTargetFragment(this, 1);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame, storeInfoFragment).addToBackStack(null).commit();
    }

    /**
     * The map is display-only, with gestures off, and it centres on the store at zoom 13. The
     * marker is added only once its icon loads, or with ic_store_black if loading fails.
     * mSavedInstance is the bundle kept from onCreate. The map view is resumed here and then
     * follows this fragment's resume, pause and view destruction.
     */
    private void initMapView() {
        mapView = (MapView) mView.findViewById(R.id.mapview);
        // The MapView lifecycle starts here, with the bundle saved from onCreate, rather than in
        // onCreateView.
        mapView.onCreate(mSavedInstance);
        map = mapView.getMap();
        map.getUiSettings().setMyLocationButtonEnabled(false);
        try {
            // An initialization failure only prints a stack trace, and the setup goes on.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Location location = mStore.getLocation();
        // A store without a location gets no marker or camera move, but the map view is still
        // resumed below.
        if (location != null) {
            final LatLng latLng = new LatLng(
                    location.getLatitude(),
                    location.getLongitude()
            );
            final MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            Picasso.with(getActivity()).load(Uri.parse(mStore.getMapIcon())).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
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
            });

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 13);
            map.animateCamera(cameraUpdate);
            map.getUiSettings().setAllGesturesEnabled(false);
            // Returning true consumes marker taps, so the map does not run its default tap
            // behaviour.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });
        }
        mapView.onResume();
    }

    /**
     * Only the first store in the result is used. An empty list leaves the header hidden and the
     * product list unfilled.
     */
    private LoaderManager.LoaderCallbacks<List<Store>> mStoreCallbacks =  new LoaderManager.LoaderCallbacks<List<Store>>() {
        @Override
        public Loader<List<Store>> onCreateLoader(int i, Bundle bundle) {
            return new Store.Loader(getActivity(), mStoreId);
        }

        @Override
        public void onLoadFinished(Loader<List<Store>> loader, List<Store> stores) {
                if(stores.size() != 0) {
                    mStore = stores.get(0);
                    // The header and footer are filled before the rows, and updateLineItems relies
                    // on mStore being set here.
                    updateStoreInfoView();
                    updateLineItems();
                }
        }

        @Override
        public void onLoaderReset(Loader<List<Store>> loader) {
        }
    };

    /**
     * Fills the header and footer from mPickup and the store. It runs only when a pickup is
     * present, and parts that need mStore are skipped while it is null. Amounts are in cents and
     * divided by 100 for display.
     */
    public void updateStoreInfoView(){
        if(mPickup != null) {
            // The total below needs the store's tax rate.
            if(mStore != null) mTaxRate = mStore.getTaxRate();
            updateHeaderView();
            mHeaderView.setVisibility(View.VISIBLE);
            mHeaderView.setVisibility(View.VISIBLE);
            final Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
            // For example, a discount of 250 shows as a minus 2.50 amount. A zero discount hides
            // the whole promo row.
            if(mPickup.getDiscount() != 0) mPromoView.setText(getString(R.string.text_currency_with_minus, (float) mPickup.getDiscount() / 100));
            else mPromoLayout.setVisibility(View.GONE);
            String tax = getString(R.string.text_currency, (float) mPickup.getTax() / 100);
            // The total comes from the pickup's own calculation with the store tax rate, for
            // example 1058 cents shown as 10.58.
            String total = getString(R.string.text_currency, (float)mPickup.getTotalWithTaxAndDiscount(mTaxRate) / 100);
            mTaxView.setText(tax);
            mItemLabel.setText(getResources().getQuantityString(R.plurals.label_item_with_number,mPickup.getItemCount(),mPickup.getItemCount()));
            mTotalPrice.setText(getString(R.string.text_currency,(float)mPickup.getItemPriceWithoutDelivery() / 100));
            mTotalView.setText(total);
            if(mPickup.hasDelivery()) {
                mDeliveryView.setVisibility(View.VISIBLE);
                mDeliveryPrice.setText(getString(R.string.text_currency,(float)mPickup.getDeliveryPrice() / 100));
            }else{
                mDeliveryView.setVisibility(View.GONE);
            }
            mTotalLabel.setText(getResources().getText(R.string.label_total));
            // When the stored card id is not in mCardList, the payment card row keeps its layout
            // state.
            final Card card = mCardList.getCard(mPickup.getCreditCardsId());
            if (card != null) {
                mPaymentCardView.setVisibility(View.VISIBLE);
                mLast4View.setText(getString(R.string.text_payment_card, card.getLast4()));
                Picasso.with(getActivity()).load(card.getIconUri()).into(mCardIcon);
            }
            if(mStore != null) {
                // initMapView reads mStore's location and map icon, so it may only run inside this
                // null check.
                initMapView();
                // Builds label_pickup, then ": ", then the retailer in upper case, then text_on,
                // then the store's city.
                mStoreTitle.setText(getString(R.string.label_pickup) + ": " + mPickup.getRetailer().toUpperCase() + getString(R.string.text_on) + mStore.getAddressObj().getCity());
                mStoreAddress.setText(mStore.getAddressObj().getLine1());
                mStoreAddress.setVisibility(View.VISIBLE);
                mTaxRate = mStore.getTaxRate();
                // Setting the same adapter again makes the list rebuild its rows after the header
                // and footer changed.
                mListView.setAdapter(mProductAdapter);
            }
            mChangePaymentButton.setOnClickListener(this);
            mDrivingDirections.setOnClickListener(this);
            mPickupInstructions.setOnClickListener(this);
            mStoreInfo.setOnClickListener(this);
            // Both arrows are tinted once. The expand listener below swaps between them.
            final Drawable arrowDown = Util.getCustomDrawableColor(getActivity(),R.drawable.ic_arrow_down,R.color.cs_label_color_secondary, PorterDuff.Mode.DST_IN);
            final Drawable arrowUp = Util.getCustomDrawableColor(getActivity(),R.drawable.ic_arrow_up,R.color.cs_label_color_secondary, PorterDuff.Mode.DST_IN);
            mExpandButton.setImageDrawable(arrowDown);
            mChangePaymentButton.setOnClickListener(this);
            mDrivingDirections.setOnClickListener(this);
            mPickupInstructions.setOnClickListener(this);
            mStoreInfo.setOnClickListener(this);
            // Each tap flips isExpanded and shows or hides the store info container to match.
            mViewExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isExpanded){
                        mExpandButton.setImageDrawable(arrowDown);
                        mStoreInfoContainer.setVisibility(View.GONE);
                        isExpanded = false;
                    }
                    else{
                        mExpandButton.setImageDrawable(arrowUp);
                        mStoreInfoContainer.setVisibility(View.VISIBLE);
                        isExpanded = true;
                    }
                }
            });
            // The handoff block in the footer is refreshed on every header and footer update.
            updateHandoffViews();
        }
    }

    /**
     * noSubs counts items short on quantity that have no substitute options. numPinQuantity counts
     * all items short on quantity. Equal counts mean no short item is waiting on a substitute, so
     * proceed is enabled. For example, 3 short items with 1 holding options give 2 and 3, and the
     * button stays as it was. Zero short items give 0 and 0, which enables it. This method only
     * enables the button and never disables it.
     */
    private void recheckSubstitutionAvailability(){
        int noSubs = 0;
        int numPinQuantity = 0;
        for(CartProduct product: mPickup.getLineItems()){
            if(product.getSubProducts() == null){
                if(product.hasQuantityMismatch()){
                    noSubs++;
                }
            }
            if(product.hasQuantityMismatch()){
                numPinQuantity++;
            }
        }
        if( noSubs == numPinQuantity){
            mButtonProceed.setEnabled(true);
            mButtonProceed.setClickable(true);
            mButtonProceed.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));
        }
    }

    /**
     * Recomputes the footer after the list changes. sub_total adds item price times quantity in
     * cents over the filtered line items. It also counts items that have options but no chosen
     * substitute.
     */
    private void updateCartPrice(){
        int sub_total = 0;
        int nonSubstitutedProducts = 0;
        for (CartProduct product : mPickup.getFilteredLineItems()){
            int quantity = product.getQuantity();
            sub_total = sub_total + (product.getItemPrice() * quantity);
            if (product.getSubProducts() != null ){
                if(product.getSubstitutedProduct() == null){
                    nonSubstitutedProducts++;
                }
            }
        }
        // For example, two items at 499 cents, tax 80 and discount 100 give 998 + 80 - 100 = 1058,
        // shown as 10.58. The delivery price is not part of this figure.
        int estimatedTotal = sub_total + mPickup.getTax() - mPickup.getDiscount();
        mTaxView.setText(getString(R.string.text_currency, (float)mPickup.getTax() / 100));

        mItemLabel.setText(getResources().getQuantityString(R.plurals.label_item_with_number,mPickup.getItemCount(),mPickup.getItemCount()));
        mTotalPrice.setText(getString(R.string.text_currency,(float)mPickup.getItemPriceWithoutDelivery() / 100));
        mTotalView.setText(getString(R.string.text_currency, (float)estimatedTotal / 100));
        // Only shows the delivery row; nothing here hides it again.
        if(mPickup.hasDelivery()) {
            mDeliveryView.setVisibility(View.VISIBLE);
            mDeliveryPrice.setText(getString(R.string.text_currency,(float)mPickup.getDeliveryPrice() / 100));
        }
        if(mPickup.getDiscount() != 0) mPromoView.setText(getString(R.string.text_currency_with_minus, (float) mPickup.getDiscount() / 100));
        else mPromoLayout.setVisibility(View.GONE);
        mTotalLabel.setText(getString(R.string.label_total));

        // Once every item with options has a substitute, the substitution flag is cleared and the
        // header falls through to its next state.
        if(nonSubstitutedProducts == 0){
            isSubstitutionError = false;
            updateHeaderView();
        }
    }

    /**
     * Does nothing until the store has loaded. The "pickup/<id>" value is the key mPickupObserver
     * listens on.
     */
    private void showCardSelector(){
        if(mStore != null) {
            final Bundle args = new Bundle();
            args.putString("com.elvetro.EXTRA_RETAILER", mStore.getRetailer());
            args.putString("com.elvetro.EXTRA_STORE_ID", "pickup/" + mPickupId);

            List<String> paymentTypes = mPickup.getPaymentTypes();

            if (paymentTypes != null){
                // putStringArrayList requires an ArrayList, so the payment types are copied into
                // one.
                ArrayList<String> supportedPaymentTypes = new ArrayList<>();
                supportedPaymentTypes.addAll(paymentTypes);
                args.putStringArrayList("com.elvetro.EXTRA_PAYMENT_OPTIONS_LIST", supportedPaymentTypes);
            }

            Fragment fragment = Fragment.instantiate(getActivity(), SelectCardFragment.class.getName(), args);
            getFragmentManager().beginTransaction().add(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
    }
    /**
     * Ignored once the fragment is detached. A SelectCard event stores the chosen card on the
     * pickup, which may be null if the id is not in mCardList, and updateCard then handles both
     * cases. Other events follow their status: in progress disables proceed, success clears the
     * cache and returns to the list, and failure re-enables proceed and shows a toast.
     */
    private Action1<Event> mPickupObserver = new Action1<Event>() {
        @Override public void call(Event event) {
            if(!isDetached()) {
                if (event.type == Type.SelectCard) {
                    int cardId = event.data.getInt("com.elvetro.EXTRA_CARD_ID");
                    mPickup.setCard(mCardList.getCard(cardId));
                    updateCard();
                } else {
                    switch (event.status) {
                        case InProgress:
                            mButtonProceed.setEnabled(false);
                            break;
                        case Success:
                            TemporaryModelCache.INSTANCE.clearCache();
                            goBackToPickups();
                            break;
                        case Failure:
                            mButtonProceed.setEnabled(true);
                            mButtonProceed.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));
                            Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * On a successful substitution the rows are rebuilt from the pickup's product map. The counts
     * are refreshed first, because bindProductView reads them for the group headers.
     */
    private Action1<Event> mSubstitutionObserver = new Action1<Event>() {
        @Override public void call(Event event) {
            switch (event.type){
                case Substitution:
                    if(event.status == Status.Success){
                        mProductAdapter.clear();
                        updateItemCount();
                        mProductAdapter.addAll(mPickup.getProductMap());
                        updateCartPrice();
                    }
                    break;
                default:
                    break;
            }
        }
    };



    /**
     * The handoff block is shown only when the pickup has a handoff and is not itself in the
     * Handoff state. A receiver sees the requester, and the other side sees the receiver. The
     * status text turns red only when it equals "rejected".
     */
    private void updateHandoffViews() {

        if( this.mPickup.hasHandoff() &&  this.mPickup.getStatus() != Pickup.State.Handoff) {
            mHandoffLayout.setVisibility(View.VISIBLE);

            HandoffParticipant participant;

            if( this.mPickup.getHandoff().isReceiver() ) {
                mHandoffHeadingView.setText(R.string.label_handoff_for);
                participant = this.mPickup.getHandoff().requester;
            } else {
                mHandoffHeadingView.setText(R.string.label_handoff);
                participant = this.mPickup.getHandoff().receiver;
            }

            mHandoffNameView.setText(participant.getParticipantName());
            mHandoffStatusView.setText(this.mPickup.getHandoff().status);
            if( this.mPickup.getHandoff().status.equals("rejected") ){
                mHandoffStatusView.setTextColor(getResources().getColor(R.color.cs_error));
            } else {
                mHandoffStatusView.setTextColor(getResources().getColor(R.color.cs_dark_gray));
            }
        } else {
            // don't show anything if there isn't a handoff present
            mHandoffLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Starts from the warning icon and then applies the first true flag: payment, then price, then
     * substitution. Only the final branch, with no flags set, switches to the success icon.
     */
    private void updateHeaderView() {
        mStatusIcon.setImageResource(R.drawable.warning_red_small);
        mCancelPickupView.setVisibility(View.VISIBLE);
        if(isPaymentError){
            mChangePaymentButton.setVisibility(View.VISIBLE);
            mStatusTitle.setText(getString(R.string.label_payment_issue));
            mButtonProceed.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_label_hint_color));
            mButtonProceed.setClickable(false);
            // The payment message uses the card type when the pickup's card is in mCardList, and
            // an empty string otherwise.
            if(mCardList.getCard(mPickup.getCreditCardsId()) != null) {
                mHeaderMessageView.setText(getString(R.string.pickup_invalid_payment, mCardList.getCard(mPickup.getCreditCardsId()).getType()));
            }
            else{
                mHeaderMessageView.setText(getString(R.string.pickup_invalid_payment, ""));
            }
        }
        else if(isPriceMismatchError){
            mChangePaymentButton.setVisibility(View.GONE);
            mStatusTitle.setText(getString(R.string.label_price_and_quantity_change));
            mHeaderMessageView.setText(getString(R.string.text_change_in_pricing_and_availability));
            mButtonProceed.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));
            mButtonProceed.setClickable(true);
        }
        else if(isSubstitutionError){
            mHeaderMessageView.setText(getString(R.string.text_change_in_items_availability));
            mChangePaymentButton.setVisibility(View.GONE);
            mStatusTitle.setText(getResources().getString(R.string.label_Items_no_longer_available));
            mButtonProceed.setClickable(false);
        }
        else{
            mChangePaymentButton.setVisibility(View.GONE);
            mButtonProceed.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));
            mButtonProceed.setClickable(true);
            mStatusTitle.setText(getString(R.string.label_order_up_to_date));
            mHeaderMessageView.setText(getString(R.string.label_tap_to_proceed));
            mStatusIcon.setImageResource(R.drawable.check_success_small);
        }
    }

    /**
     * Besides setting the title and colour, this makes the toolbar the action bar with a close
     * icon that acts as Back. It also binds mButtonProceed, which other methods use.
     */
    protected void enableToolbar(View view,String title,@ColorInt int color) {
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        mButtonProceed = (Button) view.findViewById(R.id.menu_proceed);
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleToolbar = (TextView) view.findViewById(R.id.text_title);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        mToolBar.setBackgroundColor(color);
        titleToolbar.setText(title);
    }

    private LoaderManager.LoaderCallbacks<Pickup> mPickupCallbacks = new LoaderManager.LoaderCallbacks<Pickup>() {
        @Override
        public Loader<Pickup> onCreateLoader(int i, Bundle bundle) {
            return new Pickup.NeedsReviewLoader(getActivity(), mPickupId);
        }

        // A null pickup switches the empty ViewSwitcher to its next child and stops there, so the
        // store loader never starts.
        @Override public void onLoadFinished(Loader<Pickup> loader, Pickup pickup) {
            if (pickup != null) {
                mPickup = pickup;
                mPickup.initProductMap();
                // Sets the error flags that updateHeaderView, updateCartPrice and updateLineItems
                // read. A store loader that holds its store already calls them inside
                // updatePickupViews, so the flags are set first.
                processPickup();
                updatePickupViews();
            } else {
                mEmptyView.showNext();
            }
        }

        @Override public void onLoaderReset(Loader<Pickup> loader) {
        }
    };

    /**
     * Uses the pickup's store id when the arguments had none. The store loader starts only when
     * some store id is known. Without one, the header stays hidden and no rows are added.
     */
    private void updatePickupViews(){
        if ( mStoreId == null){
            mStoreId = mPickup.getStoreId();
        }
        if ( mPickup.getLineItems().size() == 0){
            // A pickup with no line items makes the adapter report non-empty, so the list keeps
            // its header and footer instead of showing the empty view.
            mProductAdapter.setEmptyOverride(true);
        }
        if (mStoreId != null){
            getLoaderManager().initLoader(1, null, mStoreCallbacks);
        }
    }

    /**
     * Called after the store has loaded, so mStore is set. When items are short and the store
     * allows substitutions, the ids of the short items are sent to fetch substitutes, and the rows
     * are added once the reply arrives. Otherwise the rows are added at once.
     */
    private void updateLineItems(){
        if(isSubstitutionError && mStore.isSubstitutions()) {
            ArrayList<String> cpin = new ArrayList<>();
            for(CartProduct cartProduct: mPickup.getLineItems()) {
                if(cartProduct.hasQuantityMismatch()){
                    cpin.add(cartProduct.getId());
                }
            }
            Substitution.Patch patch = new Substitution.Patch(mPickupId, mStoreId, cpin);
            updateSubstitutionItems(patch);
        } else {
        mProductAdapter.addAll(mPickup.getProductMap());
        recheckSubstitutionAvailability();
        }
    }

    /**
     * An item with both a price and a quantity change counts in priceChangedItems and in
     * unAvailableItems. availableItems counts only items with neither. For example, items A with
     * price only, B with both and C with neither give 2, 1 and 1.
     */
    private void updateItemCount(){
        unAvailableItems = availableItems = priceChangedItems = 0;
        for (CartProduct product: mPickup.getLineItems()) {
            if(product.hasPriceMismatch()) priceChangedItems++;
            if(product.hasQuantityMismatch()) unAvailableItems++;
            if(!(product.hasPriceMismatch()) && !(product.hasQuantityMismatch())) availableItems++;
        }
    }

    /**
     * Must run before any header or price update, because those read the flags and counts set
     * here.
     */
    private void processPickup() {
        isPaymentError = mPickup.hasInvalidPayment();
        isPriceMismatchError = mPickup.hasPriceMismatch();
        isSubstitutionError = mPickup.hasQuantityMismatch();
        updateItemCount();
    }

    /**
     * Each row is a map whose first key gives its product. With more than one entry, which product
     * is read depends on HashMap key order, and an empty map makes Optional.get throw.
     */
    class NeedsReviewPickupAdapter extends ArrayAdapter<HashMap<String,CartProduct>> implements View.OnClickListener {

        private boolean mEmptyOverride;
        NeedsReviewPickupAdapter(Context context) {
            super(context, 0);
        }
        private int getMismatch(int position) {
            return getMismatch(getItem(position));
        }
        // 0: unchanged, 1: price changed, 2: quantity unavailable
        private int getMismatch(HashMap<String,CartProduct> cartProductHashMap) {
            int mismatch = 0;
            Optional<String> pairMap = Stream.of(cartProductHashMap.keySet()).findFirst();
            final CartProduct product = cartProductHashMap.get(pairMap.get());
            if(product.getSubstitutedProduct() == null) {
                if (product.hasQuantityMismatch()) mismatch = 2;
                else if (product.hasPriceMismatch()) mismatch = 1;
            }
            return mismatch;
        }

        @NonNull @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if(convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_needs_review_product, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            bindProductView(holder, position);
            return convertView;
        }

        private class Holder {
            ImageView imageView;
            TextView quantity;
            TextView nameView;
            TextView priceView;
            TextView oldPriceView;
            View headerLayout;
            TextView headerView;
            TextView singleItemPrice;
            LinearLayout layoutSubstitutions;
            TextView changedQuantity;
            TextView replacementView;
            Button replaceButton;
            Button removeButton;
            public Holder(View view) {
                imageView = (ImageView) view.findViewById(R.id.imageView);
                quantity = (TextView) view.findViewById(R.id.btn_cart_item_qty);
                nameView = (TextView) view.findViewById(R.id.product_name);
                priceView = (TextView) view.findViewById(R.id.priceView);
                oldPriceView = (TextView)view.findViewById(R.id.old_price);
                headerLayout = view.findViewById(R.id.heading_layout);
                headerView = (TextView) view.findViewById(R.id.heading_text);
                singleItemPrice = (TextView) view.findViewById(R.id.text_cart_single_item_price);
                layoutSubstitutions = (LinearLayout) view.findViewById(R.id.container_replace_remove);
                changedQuantity = (TextView)view.findViewById(R.id.text_changed_quantity);
                replacementView = (TextView)view.findViewById(R.id.text_replacement);
                replaceButton = (Button)view.findViewById(R.id.button_replace);
                removeButton = (Button)view.findViewById(R.id.button_remove);
                view.setTag(this);
            }
        }
        /**
         * Sets each row's fields by its mismatch kind. A group header string is built for every
         * row, but it is shown only on the first row of each group.
         */
        private void bindProductView(Holder holder, int position) {
            final HashMap<String,CartProduct> cartProductHashMap = getItem(position);
            Optional<String> pairMap = Stream.of(cartProductHashMap.keySet()).findFirst();
            final CartProduct product = cartProductHashMap.get(pairMap.get());
            String header = "";
            switch(getMismatch(position)){
                case  1:
                    header = NeedsReviewPickupFragment.this.getResources().getQuantityString(R.plurals.label_item_count_price_change,priceChangedItems,priceChangedItems);
                    holder.changedQuantity.setVisibility(View.INVISIBLE);
                    holder.replacementView.setVisibility(View.VISIBLE);
                    holder.layoutSubstitutions.setVisibility(View.GONE);
                    holder.oldPriceView.setVisibility(View.VISIBLE);
                    holder.replacementView.setText(String.format("New Price: %s", product.getFormattedPrice()));
                    holder.oldPriceView.setText(product.getFormattedOldPrice());
                    holder.oldPriceView.setPaintFlags(holder.changedQuantity.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    break;
                case 2:
                    // The replace and remove buttons appear only when substitute options are
                    // attached. Otherwise the row states that there is no replacement.
                    if(product.getSubProducts() != null){
                        holder.layoutSubstitutions.setVisibility(View.VISIBLE);
                        holder.replacementView.setText(String.format("New Quantity: %d",product.getQuantity()));
                    }else {
                        holder.layoutSubstitutions.setVisibility(View.GONE);
                        holder.replacementView.setText(NeedsReviewPickupFragment.this.getResources().getString(R.string.text_no_replacement));
                    }
                    holder.changedQuantity.setVisibility(View.VISIBLE);
                    holder.replacementView.setVisibility(View.VISIBLE);
                    holder.oldPriceView.setVisibility(View.GONE);
                    // The requested quantity is struck through, and the new quantity is shown
                    // beside it.
                    holder.changedQuantity.setText(String.valueOf(product.getRequestedQuantity()));
                    holder.quantity.setTextColor(ContextCompat.getColor(getContext(), R.color.cs_label_color_secondary));
                    holder.quantity.setTag(product);
                    holder.changedQuantity.setPaintFlags(holder.changedQuantity.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // The plural form depends on unAvailableItems, and no format arguments are
                    // passed.
                    header = NeedsReviewPickupFragment.this.getResources().getQuantityString(R.plurals.label_quantity_unavailable, unAvailableItems);
                    break;
                case 0:
                    header = NeedsReviewPickupFragment.this.getResources().getQuantityString(R.plurals.label_item_available,mPickup.getItemCount(),mPickup.getItemCount());
                    holder.changedQuantity.setVisibility(View.INVISIBLE);
                    holder.replacementView.setVisibility(View.INVISIBLE);
                    holder.layoutSubstitutions.setVisibility(View.GONE);
                    holder.oldPriceView.setVisibility(View.GONE);
                    break;
            }
            // The per-unit price is shown only when more than one unit was requested.
            if(product.getRequestedQuantity() > 1) {
                holder.singleItemPrice.setVisibility(View.VISIBLE);
                holder.singleItemPrice.setText(String.format("%s %s", product.getSingleItemFormattedPrice(), getContext().getResources().getString(R.string.ea)));
            }else {
                holder.singleItemPrice.setVisibility(View.GONE);
            }
            holder.nameView.setText(product.getName());
            // Cents to dollars, for example 499 × 2 = 998, shown as "$9.98".
            holder.priceView.setText(String.format("$%1.02f", (product.getItemPrice() * product.getQuantity()) / 100f));
            holder.quantity.setText(String.valueOf(product.getQuantity()));
            holder.imageView.setAlpha(1f);
            holder.nameView.setAlpha(1f);
            holder.priceView.setAlpha(1f);
            holder.quantity.setAlpha(1f);
            // The row position is stored on both buttons, and onClick uses it to find the product
            // map.
            holder.removeButton.setTag(position);
            holder.replaceButton.setTag(position);
            holder.removeButton.setOnClickListener(this);
            holder.replaceButton.setOnClickListener(this);
            Picasso.with(getContext()).load(product.getImageThumb()).into(holder.imageView);
            if(isHeader(position)) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.headerView.setText(header);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
            }
        }
        /**
         * A header appears at the top and wherever the mismatch kind changes from the row above.
         * Rows of one kind share a single header only when they are next to each other.
         */
        public boolean isHeader(int position) {
            return position == 0 || getMismatch(position) != getMismatch(position - 1);
        }
        void setEmptyOverride(boolean override) {
            mEmptyOverride = override;
        }
        /**
         * The override wins, so a list with the override set is never reported empty.
         */
        @Override public boolean isEmpty() {
            return !mEmptyOverride && super.isEmpty();
        }

        @Override
        public void onClick(View v) {
            // Remove drops the row from the adapter and from the product map at the same index,
            // which needs both lists in the same order. The line items are rebuilt from the
            // remaining maps, and entries with the same key collapse into one.
            int position = (int) v.getTag();
            final HashMap<String,CartProduct> cartProductHashMap = getItem(position);
            String cpin = Stream.of(cartProductHashMap.keySet()).findFirst().get();
            switch (v.getId()){
                case R.id.button_remove:
                    remove(getItem(position));
                    List<CartProduct> removedItems = new ArrayList<>();
                    if(position < mPickup.getProductMap().size()) {
                        HashMap<String, CartProduct> cartProduct = mPickup.getProductMap().remove(position);
                        removedItems =  new ArrayList<>(cartProduct.values());
                    }
                    final HashMap<String,CartProduct> itemMap = new HashMap<>();
                    Stream.of(mPickup.getProductMap()).forEach(new Consumer<HashMap<String, CartProduct>>() {
                        @Override
                        public void accept(HashMap<String, CartProduct> productMap) {
                            itemMap.putAll(productMap);
                        }
                    });
                    List<CartProduct> lineItems = new ArrayList<>(itemMap.values());
                    // A removed item that was short on quantity but still has stock is added back
                    // at the available quantity. For example, 3 requested with 1 available is
                    // re-added as 1, with its expected total reset to match.
                    if(removedItems.size() > 0 && (removedItems.get(0).hasQuantityMismatch() )) {
                        if(removedItems.get(0).getQuantity() > 0) {
                            removedItems.get(0).setRequestedQuantity(removedItems.get(0).getQuantity());
                            removedItems.get(0).setExpectedTotal(removedItems.get(0).getTotal());
                            lineItems.add(removedItems.get(0));
                        }
                    }
                    // After the line items change, the product map, proceed state, rows, counts
                    // and totals are rebuilt in that order.
                    mPickup.setLineItems(lineItems);
                    mPickup.initProductMap();
                    recheckSubstitutionAvailability();
                    mProductAdapter.clear();
                    updateItemCount();
                    mProductAdapter.addAll(mPickup.getProductMap());
                    updateCartPrice();

                    break;
                case R.id.button_replace:
                    // Opens the substitute list for this product's key and row position.
                    showSubstitutionList(cpin,position);
                    break;
            }
        }
    }

    /**
     * Uses the card on the pickup, or looks it up by the stored id when that id is not 0. A found
     * card enables proceed, clears the payment flag, becomes selectedCard and refreshes the
     * header. With no card, the footer shows a blank card icon.
     */
    private void updateCard() {
        if(!isDetached() && mPickup != null) {
            Card card = mPickup.getCard();
            if (card == null) {
                if(mPickup.getCreditCardsId() != 0){
                    card = mCardList.getCard(mPickup.getCreditCardsId());
                    if(card != null) mPickup.setCard(card);
                }
            }
            if (card != null) {
                mButtonProceed.setEnabled(true);
                mButtonProceed.setClickable(true);
                mButtonProceed.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));
                mStatusIcon.setImageResource(R.drawable.check_success_small);
                mChangePaymentButton.setVisibility(View.GONE);
                mPaymentCardView.setVisibility(View.VISIBLE);
                if(mPickup.getCreditCardsId() == card.getId()) {
                    mLast4View.setText(getString(R.string.text_payment_card, card.getLast4()));
                    Picasso.with(getActivity()).load(card.getIconUri()).into(mCardIcon);
                }
                mLast4View.setText(getString(R.string.text_payment_card, card.getLast4()));
                Picasso.with(getActivity()).load(card.getIconUri()).into(mCardIcon);
                isPaymentError = false;
                selectedCard = card;
                updateHeaderView();
            } else {
                mLast4View.setText(getString(R.string.label_no_card_selected));
                mLast4View.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_credit_blank, 0, 0, 0);
            }
        }
    }
    /**
     * Does nothing without a pickup. Unlike substituteItems, this replacement adds a back-stack
     * entry.
     */
    public void goBackToPickups(){
        if(mPickup != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, new PickupListFragment(), "fragment_screen");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * The substitute screen gets the row position and the product key, and it is added on top so
     * Back returns here.
     */
    public void showSubstitutionList(String cpin, int position) {
        Bundle args = new Bundle();
        args.putInt("com.elvetro.EXTRA_ID",position);
        args.putString("com.elvetro.EXTRA_PRODUCT_ID", cpin);
        SubstitutionFragment substitutionFragment = new SubstitutionFragment();
        substitutionFragment.setArguments(args);
        getFragmentManager().beginTransaction().add(R.id.content_frame, substitutionFragment, "fragment_screen").addToBackStack(null).commit();
    }

    /**
     * Merges all row maps into one map keyed by product id. Each returned in-store entry names in
     * getSubs the line item it replaces and gets its product from getCpin. It is then attached to
     * that line item as substitute options, and entries with unknown keys are skipped. The
     * pickup's line items and product map are rebuilt before the rows are added.
     */
    private void updateSubstitutionItems(final Substitution.Patch patch) {
        ElvetroApi.getClient().fetchSubstitution(patch, new Callback<Substitution>(){
            @Override
            public void success(Substitution substitution, Response response) {
                final HashMap<String,CartProduct> cartProductHashMap = new HashMap<>();
                Stream.of(mPickup.getProductMap()).forEach(new Consumer<HashMap<String, CartProduct>>() {
                    @Override
                    public void accept(HashMap<String, CartProduct> products) {
                        cartProductHashMap.putAll(products);
                    }
                });
                for(InStore inStore: substitution.getInstores()){
                    final CartProduct cartProduct = cartProductHashMap.get(inStore.getSubs());
                    if(cartProduct != null) {
                        inStore.setProduct(substitution.getProducts().get(inStore.getCpin()));
                        cartProduct.setSubProducts(inStore);
                        cartProductHashMap.put(inStore.getSubs(),cartProduct);
                    }
                }
                List<CartProduct> lineItems = new ArrayList<>(cartProductHashMap.values());
                mPickup.setLineItems(lineItems);
                mPickup.initProductMap();
                recheckSubstitutionAvailability();
                mProductAdapter.addAll(mPickup.getProductMap());
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the rows are still shown, without substitute options, and a retry
                // toast appears.
                mProductAdapter.addAll(mPickup.getProductMap());
                Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
