/*
 * Shows the details of one delivery order: a static map with store, drop-off and courier markers,
 * a status header, the product list, and a footer with subtotal, delivery fee, tax, discount and
 * total. Loading runs as a chain. onActivityCreated starts the pickup loader, whose result fills
 * the product list and starts the store loader. The store result calls fetchDelivery on the
 * pickup, and a FetchDelivery success event on the pickup's event-bus channel then runs initViews
 * followed by bindPickupViews. Both read mPickup, mStore, mCount and mTotal, so they depend on
 * both loaders having finished first. For completed orders, reorder results come back as
 * ClonePickup and cart events, and a cart Refresh event replaces this screen with the cart.
 */
package com.elvetro.nElvetro.app.pickup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.cart.MultiCartFragment;
import com.elvetro.nElvetro.app.promo.ShareSelectionActivity;
import com.elvetro.nElvetro.app.shop.StoreInfoFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.app.view.PickupStatusViewDelivery;
import com.elvetro.nElvetro.app.view.RoundedImageView;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Card;
import com.elvetro.nElvetro.model.CartProduct;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Every header, footer and dialog button that this screen registers with setOnClickListener(this)
 * is routed through onClick by its view id.
 */
public class PickupDetailFragmentDelivery extends CsFragment implements View.OnClickListener {

    /**
     * Number of products shown in the list after delivery-service line items are filtered out; it
     * is used for the item-count plurals in the header and footer.
     */
    private int mCount;

    private View mView;

    private PickupStatusViewDelivery mPickupStatusView;
    private ListView mListView;

    private ViewSwitcher mEmptyView;

    private LinearLayout mContainerPackageInfo;
    private LinearLayout mContainerEtaInfo;

    private LinearLayout mStoreInfoView;

    /**
     * Stays null until the store loader delivers a result; initViews, bindPickupViews and the map
     * markers read it.
     */
    private Store mStore;

    private ProductAdapter mProductAdapter;
    /**
     * Taken from the fragment arguments; the pickup loader and the pickup event channel are both
     * keyed on it.
     */
    public String mPickupId;
    public Pickup mPickup;
    /**
     * Comes from the arguments when present; otherwise the pickup loader copies it from the loaded
     * pickup before it starts the store loader.
     */
    public String mStoreId;

    private TextView mTaxView;
    private TextView mPromoView;
    private TextView mItemLabel;
    private TextView mLast4View;
    private TextView mTotalView;

    private TextView mPackageCount;


    private ImageButton mCardIcon;
    private TextView mCancelPickupView;

    private TextView mTotalText;
    private TextView mTotalPrice;
    private TextView mDeliveryPrice;
    private TextView mETAView;

    private TextView mItemCountView;
    private TextView mAgeLimit;

    private TextView mOrderInfo;
    private TextView mInProgressHeadingView;
    private TextView mInProgressBannerTextView;
    private LinearLayout mAgeLimitView;
    private LinearLayout mPaymentCardView;

    private TextView mVehicleDetail;
    private TextView mDeliveryPerson;
    private RoundedImageView mDeliveryPersonImage;
    private ImageView mServiceImageView;
    private TextView mServiceTextView;

    /**
     * Read from the EXTRA_BLE argument; when true, onResume also hides the host activity's status
     * bar.
     */
    private boolean mIsPickUpCancelled;

    private LinearLayout deliveryPersonView;


    private LinearLayout deliveryInfo;
    private TextView mStoreInfo;

    private View headerView;
    private boolean mShowShare;


    // Subscription to cart events for the pickup's store.
    Subscription mSubscription;

    private TextView mDeliveryAddress;

    /**
     * Holds the most recently constructed fragment of this class; it is shared across all
     * instances because it is static.
     */
    private static PickupDetailFragmentDelivery instance = null;
    private TextView mDeliveryText;

    /**
     * Each new instance overwrites the static reference, so after this runs it points at the
     * newest fragment.
     */
    public PickupDetailFragmentDelivery() {
        instance = this;
    }


    @Override
    protected String getScreenName() {
        return "Pickup Detail";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle; missing string extras stay null
        // and missing boolean extras read as false.
        mPickupId = getArguments().getString("com.elvetro.EXTRA_PICKUP_ID");
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        mShowShare = getArguments().getBoolean("com.elvetro.EXTRA_SHOW_SHARE");
        mIsPickUpCancelled = getArguments().getBoolean("com.elvetro.EXTRA_BLE");
        // Records the screen view. The subscription registered just below feeds every event on the
        // pickup's channel to mCloneObserver, which handles clone, keep and delivery-fetch results
        // for as long as the subscription lives.
        mAnalytics.segmentEvent("View Pickup Details", "pickup_id", mPickupId);

        // Subscribe to events related to the current pickup.
        addSubscription(Elvetro.getApp().getEventBus().filter("pickup/" + mPickupId).subscribe(mCloneObserver,
                throwable -> Log.e("PickupDetailFragment", "RADLOG ERROR subscribing to pickup/: " + throwable.toString()
                )));

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters are not resolved against
        // the container; the root is returned as-is and Android attaches it.
        mView = inflater.inflate(R.layout.fragment_pickup_detail, null);
        mListView = (ListView) mView.findViewById(R.id.list);
        mEmptyView = (ViewSwitcher) mView.findViewById(R.id.empty);
        // While the adapter is empty, the list hides itself and shows the switcher instead, so the
        // loading or empty state is visible before products arrive.
        mListView.setEmptyView(mEmptyView);
        // This delivery header is built once here, but it is added to the list only later, by
        // initViews. The Completed case replaces it with a separate completed-order layout.
        headerView = getActivity().getLayoutInflater().
                inflate(R.layout.view_pickup_detail_header_delivery, null);

        View footerView = getActivity().getLayoutInflater().
                inflate(R.layout.view_pickup_detail_footer, null);

        // MapView needs its host's lifecycle forwarded to it. It gets onCreate here, and onResume,
        // onDestroy and onLowMemory in the matching callbacks below.
        mapView = (MapView) headerView.findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);

        // These footer views are looked up once. bindPickupViews fills them later with the price
        // breakdown, the payment card and the order info.
        mTaxView = (TextView) footerView.findViewById(R.id.text_estimated_tax);
        mPromoLayout = (LinearLayout) footerView.findViewById(R.id.promo_discount_layout);
        mItemLabel = (TextView) footerView.findViewById(R.id.text_item_label);
        mTotalText = (TextView) footerView.findViewById(R.id.label_total);
        mDeliveryPrice = (TextView) footerView.findViewById(R.id.price_delivery);
        mDeliveryView = (LinearLayout) footerView.findViewById(R.id.delivery_view);
        mTotalView = (TextView) footerView.findViewById(R.id.text_estimated_total);
        mPromoView = (TextView) footerView.findViewById(R.id.text_promo_discount);
        mTotalPrice = (TextView) footerView.findViewById(R.id.text_total_price);
        mLast4View = (TextView) footerView.findViewById(R.id.text_payment_mode);
        mCardIcon = (ImageButton) footerView.findViewById(R.id.image_card_icon);
        mCancelPickupView = (TextView) footerView.findViewById(R.id.view_cancel_Pickup);
        mOrderInfo = (TextView) footerView.findViewById(R.id.order_info);
        mPaymentCardView = (LinearLayout) footerView.findViewById(R.id.container_payment_card);

        /**
         * hide cancel_pickup and order_id bar
         */
        mCancelPickupView.setVisibility(View.GONE);
        mOrderInfo.setVisibility(View.GONE);
        // The false flag makes the footer rows non-selectable, so list item clicks never fire for
        // them; the footer is added before the adapter is set in onActivityCreated.
        mListView.addFooterView(footerView, null, false);
        // The map arrives asynchronously, so the map field stays null until this callback runs.
        // Disabling all gestures keeps the map static. Returning true from the marker listener
        // consumes the click, which stops the default camera move and info window.
        mapView.getMapAsync(googleMap -> {
            map = googleMap;
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            map.setOnMarkerClickListener(marker -> true);

            try {
                // Initializing the maps library lets BitmapDescriptorFactory be used when
                // setMarker builds the marker icons; any failure is only printed.
                MapsInitializer.initialize(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }

        });


        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cancel link is hidden at this point; initViews makes it visible and re-registers
        // this listener for the InProgress status.
        mCancelPickupView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        // The MapView is resumed before the fragment's own resume work. The casts below require
        // the host activity to be a StoreListActivity.
        mapView.onResume();

        super.onResume();

        if (mIsPickUpCancelled) {
            ((StoreListActivity) getActivity()).hideStatusBar();
        }
        ((StoreListActivity) getActivity()).hideBottomBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so destroying an older
        // fragment does not clear a newer one.
        if (instance == this) {
            instance = null;
        }
        // Only the cart-channel subscription lives in this field. The pickup-channel subscription
        // was handed to addSubscription in onCreate and is not released here.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // The MapView is destroyed here, and the host's bottom bar, which onResume hid, is shown
        // again.
        mapView.onDestroy();
        ((StoreListActivity) this.getActivity()).showBottomBar();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the low-memory signal so the MapView can release its caches.
        mapView.onLowMemory();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter has to exist before the pickup loader, with id 0, starts, because that
        // loader's callback clears and fills the adapter.
        mProductAdapter = new ProductAdapter(getActivity());
        mListView.setAdapter(mProductAdapter);
        getLoaderManager().initLoader(0, null, mPickupCallbacks);

    }


    @Override
    public void onClick(View v) {

        // Share, add-again, rate, receipt, store-info and cancel clicks each open another screen
        // or start an action; any other id is ignored.
        switch (v.getId()) {


            case R.id.button_share: {
                // Opens the share picker with its title shown and a plain-text type.
                Intent intent = new Intent(getActivity(), ShareSelectionActivity.class);
                intent.putExtra("com.elvetro.EXTRA_SHOW_SHARE_TITLE", true);
                intent.setType("text/plain");
                startActivity(intent);

                break;
            }

            case R.id.text_add_again: {

                // clonePickup may return a dialog for the user to confirm the reorder, or null
                // when no confirmation is needed.
                DialogFragment dialog = mCartManager.clonePickup(mPickup);

                // The button stays disabled and half-transparent until mCloneObserver sees a
                // ClonePickup failure or error, or a Keep success, which restore it.
                mOrderAgain.setEnabled(false);
                mOrderAgain.setAlpha((float) 0.5);
                if (dialog != null) {
                    dialog.show(getFragmentManager(), "clone");

                } else {
                    // No clone dialog: reset the loader flag and refresh the cart directly.
                    CartsPickupsLoader.INSTANCE.resetInFlightFlag();
                    // Whichever branch ran, the cart subscription created next overwrites
                    // mSubscription; mCartObserver then opens the cart screen when a Refresh event
                    // arrives for this store.
                    mCartManager.refreshCart(mPickup.getStoreId());
                }
                // Subscribe to cart events for the pickup's store.
                mSubscription = Elvetro.getApp().getEventBus().filter("cart/" +
                        mPickup.getStoreId()).subscribe(mCartObserver,
                        throwable -> Log.e("PickupDetailFragment",
                                "RADLOG ERROR subscribing to cart/: " + throwable.toString()));

                break;

            }
            case R.id.text_rate_app: {
                // Opens the rating screen for this pickup on top of this one and flags it as a
                // delivery. It is added rather than replaced, so back returns here.
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.elvetro.EXTRA_IS_DELIVERY", true);
                bundle.putString("com.elvetro.EXTRA_PICKUP_ID", mPickupId);
                Fragment fragment = Fragment.instantiate(getContext(),
                        PickupRatingFragment.class.getName(), bundle);
                getFragmentManager().beginTransaction().add(R.id.content_frame,
                        fragment).addToBackStack(null).commit();

                break;
            }

            case R.id.store_info_view: {

                // The store-info row does nothing until the store loader has set mStore.
                if (mStore != null) {
                    showStoreDetail(mStore);
                }

                break;
            }

            case R.id.text_view_receipt:

                Fragment fragment;

                // When the receipt callback has collected receipt URLs, they are shown directly;
                // otherwise an info screen is built from the order ids and the retailer.
                if (!mReceiptUrl.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("com.elvetro.EXTRA_URL", mReceiptUrl);
                    fragment = Fragment.instantiate(getActivity(), ReceiptFragment.class.getName(), bundle);
                } else {
                    Bundle bundle = new Bundle();
                    // This cast succeeds only if getOrderIds returns an ArrayList instance.
                    bundle.putStringArrayList("com.elvetro.EXTRA_ITEMS", (ArrayList<String>) mPickup.getOrderIds());
                    bundle.putString("com.elvetro.EXTRA_RETAILER", mPickup.getRetailer());
                    fragment = Fragment.instantiate(getActivity(), PickupReceiptInfoFragment.class.getName(), bundle);
                }

                getFragmentManager().beginTransaction().add(R.id.content_frame,
                        fragment).addToBackStack(null).commit();


                break;

            case R.id.view_cancel_Pickup: {

                // The cancel-reason screen receives the pickup and store ids under plain keys. It
                // is added under the tag fragment_screen with the back-stack name fragment_reason.
                CancelReasonFragment fr = new CancelReasonFragment();
                Bundle bundle = new Bundle();
                bundle.putString("pickupId", mPickupId);
                bundle.putString("storeId", mStoreId);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                fr.setArguments(bundle);
                ft.add(R.id.content_frame, fr, "fragment_screen");
                ft.addToBackStack("fragment_reason");
                ft.commit();

                break;
            }


            default:
                break;
        }
    }


    /**
     * Builds the argument bundle for the store info screen and pushes that screen with this
     * fragment as its target, using request code 1.
     */
    public void showStoreDetail(Store s) {
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_STORE_ID", s.getStoreId());
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", s.getCsinList());
        // For a store inside a mall, the mall store is looked up and then its retailer, each
        // through a cache subscription. The retailer's color is written into the same args bundle
        // that is handed to the store fragment below.
        if (s.haveMallId()) {
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
            mStoreCache.get(s.getMallId()).subscribe(mallStore -> {
                        mRetailerCache.get(mallStore.getRetailer()).subscribe(retailer -> {
                                    args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor());
                                },
                                throwable -> Log.e("PickupDetailFragment",
                                        "RADLOG ERROR subscribing to Retailer: " + throwable.toString()));
                    });
        }

        StoreInfoFragment storeInfoFragment = (StoreInfoFragment) StoreInfoFragment.instantiate(getActivity(),
                StoreInfoFragment.class.getName(), args);

        storeInfoFragment.setTargetFragment(PickupDetailFragmentDelivery.this, 1);

        // The fragment is added through the activity's fragment manager with the tag store_detail
        // and put on the back stack, so back returns to this screen.
        this.getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                storeInfoFragment, "store_detail").addToBackStack(null).commit();

    }


    /**
     * Does nothing when the pickup has no delivery object. Otherwise it shows the drop-off
     * address, phone and instructions in a borderless custom dialog.
     */
    private void showDeliveryDialog() {

        if (mPickup.mDeliveryObject != null) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_delivery_info_dialog);
            // Transparent background for the dialog window
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            ImageButton buttonCancel = (ImageButton) dialog.findViewById(R.id.button_cancel);
            TextView firstAddress = (TextView) dialog.findViewById(R.id.first_address);
            TextView secondAddress = (TextView) dialog.findViewById(R.id.second_address);
            TextView mobileNumber = (TextView) dialog.findViewById(R.id.mobile_number);
            TextView note = (TextView) dialog.findViewById(R.id.note);
            firstAddress.setText(mPickup.mDeliveryObject.getDropoffAddress().getLine1());
            // The second address line joins the fields in the fixed order city, state, zip code,
            // separated by commas.
            secondAddress.setText(String.format("%s, %s, %s", mPickup.mDeliveryObject.getDropoffAddress().city,
                    mPickup.mDeliveryObject.getDropoffAddress().state, mPickup.mDeliveryObject.getDropoffAddress().zipCode));

            // A missing phone number or missing drop-off instructions shows as an empty field
            // rather than the text null.
            String number = "";
            if (mPickup.mDeliveryObject.getFormattedPhone() != null) {
                number = mPickup.mDeliveryObject.getFormattedPhone();
            }

            String noteText = "";
            if (mPickup.mDeliveryObject.dropoffInstructions != null) {
                noteText = mPickup.mDeliveryObject.dropoffInstructions;
            }

            mobileNumber.setText(number);
            note.setText(noteText);

            buttonCancel.setOnClickListener(view -> dialog.cancel());

            dialog.show();
        }
    }


    /**
     * Builds the list header for the pickup's delivery status. It must run after both loaders have
     * finished, because it reads mPickup.mDeliveryObject, mStore and mCount. Any status other than
     * the four handled here leaves the views untouched.
     */
    public void initViews() {
        if (mPickup != null) switch (mPickup.getDeliveryStatus()) {
            case InProgress: {
                enableToolbar(mView, getString(R.string.label_oreder_in_progress),
                        ContextCompat.getColor(getActivity(), R.color.white));
                // InProgress hides the package and ETA rows and the courier row, but shows the
                // estimated delivery banner and the cancel link.
                mContainerPackageInfo = (LinearLayout) headerView.findViewById(R.id.container_package_info);
                mContainerEtaInfo = (LinearLayout) headerView.findViewById(R.id.container_eta_info);
                mStoreInfoView = (LinearLayout) headerView.findViewById(R.id.store_info_view);
                deliveryPersonView = (LinearLayout) headerView.findViewById(R.id.delivery_person_view);
                deliveryPersonView.setVisibility(View.GONE);
                mPickupStatusView = (PickupStatusViewDelivery) headerView.findViewById(R.id.pickup_status_view);
                // display cancel option
                mCancelPickupView.setVisibility(View.VISIBLE);
                mCancelPickupView.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));

                mOrderInfo.setVisibility(View.VISIBLE);
                mItemCountView = (TextView) headerView.findViewById(R.id.item_count_view);
                mInProgressHeadingView =
                        (TextView) headerView.findViewById(R.id.pickup_in_progress_heading);
                mInProgressBannerTextView =
                        (TextView) headerView.findViewById(R.id.pickup_ready_time);
                mServiceImageView = (ImageView)headerView.findViewById(R.id.delivery_service_image);
                mServiceTextView = (TextView) headerView.findViewById(R.id.delivery_service_text);
               mDeliveryText = (TextView) headerView.findViewById(R.id.delivery_text);
                mDeliveryAddress = (TextView) headerView.findViewById(R.id.text_delivery_info);
                mStoreInfo = (TextView) headerView.findViewById(R.id.text_store_info);
                mAgeLimit = (TextView) headerView.findViewById(R.id.age_limit);
                mAgeLimitView = (LinearLayout) headerView.findViewById(R.id.container_age_limit);

                // getQuantityString picks the plural form for mCount and also substitutes mCount
                // into the text. For example, a count of 1 selects the singular item string.
                mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count,
                        mCount, mCount));
                mContainerPackageInfo.setVisibility(View.GONE);
                mContainerEtaInfo.setVisibility(View.GONE);
                mInProgressHeadingView.setText(getResources().getString(R.string.text_in_progress));
                // The estimated delivery text is a string resource rendered as HTML, so markup
                // inside it, such as bold, is kept.
                mInProgressBannerTextView.setText(Html.fromHtml(getString(R.string.label_estimated_delivery
                       , mPickup.mDeliveryObject.getTimeDay())));

                // Only uber and postmates have logo drawables. Any other service name is shown as
                // bold upper-case text with the image hidden, so a service named roadrunner shows
                // as ROADRUNNER.
                if(mPickup.mDeliveryObject.getService().equals("uber")){
                    mServiceImageView.setImageResource(R.drawable.uber);

                }else if(mPickup.mDeliveryObject.getService().equals("postmates")){
                    mServiceImageView.setImageResource(R.drawable.postmates);
                }
                else {
                    mServiceTextView.setVisibility(View.VISIBLE);
                    mServiceTextView.setText(Html.fromHtml(" <b>"+
                            mPickup.mDeliveryObject.getService().toUpperCase() +"</b> "));
                    mServiceImageView.setVisibility(View.GONE);
                }


                // The address row reads as the To label, a colon, then the first line of the
                // drop-off address.
                mDeliveryAddress.setText(String.format("%s: %s", getResources().getString(R.string.label_to)
                        , mPickup.mDeliveryObject.getDropoffAddress().getLine1()));
                // Only the text before the first comma of the store address is shown. For example,
                // 12 Main St, Springfield, IL becomes 12 Main St.
                mStoreInfo.setText(mStore.getAddress().split(",")[0]);

                deliveryInfo = (LinearLayout) headerView.findViewById(R.id.delivery_info_layout);
                // Tapping the delivery info row opens the full drop-off details dialog.
                deliveryInfo.setOnClickListener(view -> {
                    showDeliveryDialog();
                });

                // The header is added as non-selectable, so tapping it does not count as a list
                // item click; its inner views handle their own clicks.
                mListView.addHeaderView(headerView, null, false);

                mCancelPickupView.setOnClickListener(this);
                mStoreInfoView.setOnClickListener(this);

                // Markers need mStore because the store marker and the Ready order marker both use
                // its location.
                if (mStore != null) {
                    setMarker();
                }

                }
                break;
            case Ready: {

                // Ready hides the cancel link, the estimated banner and the courier row. It shows
                // the pickup time and package count in the ETA row instead.
                enableToolbar(mView, getString(R.string.label_oreder_in_progress),
                        ContextCompat.getColor(getActivity(), R.color.white));

                mPickupStatusView = (PickupStatusViewDelivery) headerView.findViewById(R.id.pickup_status_view);
                mCancelPickupView.setVisibility(View.GONE);
                deliveryPersonView = (LinearLayout) headerView.findViewById(R.id.delivery_person_view);
                deliveryPersonView.setVisibility(View.GONE);

                mContainerEtaInfo = (LinearLayout) headerView.findViewById(R.id.container_eta_info);
                mStoreInfoView = (LinearLayout) headerView.findViewById(R.id.store_info_view);

                mItemCountView = (TextView) headerView.findViewById(R.id.item_count_view);
                mInProgressHeadingView = (TextView) headerView.findViewById(R.id.pickup_in_progress_heading);
                mInProgressBannerTextView = (TextView) headerView.findViewById(R.id.pickup_ready_time);
                mServiceImageView = (ImageView)headerView.findViewById(R.id.delivery_service_image);
                mServiceTextView = (TextView) headerView.findViewById(R.id.delivery_service_text);
                mDeliveryText = (TextView) headerView.findViewById(R.id.delivery_text);
                mServiceImageView = (ImageView)headerView.findViewById(R.id.delivery_service_image);
                mDeliveryAddress = (TextView) headerView.findViewById(R.id.text_delivery_info);
                mStoreInfo = (TextView) headerView.findViewById(R.id.text_store_info);
                mAgeLimit = (TextView)headerView.findViewById(R.id.age_limit);
                mAgeLimitView = (LinearLayout)headerView.findViewById(R.id.container_age_limit);
                mETAView = (TextView)headerView.findViewById(R.id.text_package_eta);
                mPackageCount = (TextView)headerView.findViewById(R.id.text_package_count);



                mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count,
                        mCount, mCount));
                mInProgressHeadingView.setText(getResources().getString(R.string.text_ready));
                mInProgressBannerTextView.setVisibility(View.GONE);

                // For Ready and OnTheWay, the ETA row shows the pickup's time and the delivery's
                // packet count.
                mETAView.setText(mPickup.getTime());
                mPackageCount.setText(mPickup.mDeliveryObject.getPacketCount());
                mDeliveryText.setVisibility(View.GONE);

                if(mPickup.mDeliveryObject.getService().equals("uber")){
                    mServiceImageView.setImageResource(R.drawable.uber);

                }else if(mPickup.mDeliveryObject.getService().equals("postmates")){
                    mServiceImageView.setImageResource(R.drawable.postmates);
                }
                else {
                    mServiceTextView.setVisibility(View.VISIBLE);
                    mServiceTextView.setText(Html.fromHtml(" <b>"+
                            mPickup.mDeliveryObject.getService().toUpperCase() +"</b> "));
                    mServiceImageView.setVisibility(View.GONE);
                }

                mDeliveryAddress.setText(String.format("%s: %s", getResources().getString(R.string.label_to)
                        , mPickup.mDeliveryObject.getDropoffAddress().getLine1()));
                mStoreInfo.setText(mStore.getAddress().split(",")[0]);

                mListView.addHeaderView(headerView, null, false);

                deliveryInfo = (LinearLayout) headerView.findViewById(R.id.delivery_info_layout);
                deliveryInfo.setOnClickListener(view -> {
                    showDeliveryDialog();
                });

                mStoreInfoView.setOnClickListener(this);

                if (mStore != null) {
                    setMarker();
                }

            }
                break;

            case OnTheWay: {

                // OnTheWay adds the courier's name, photo and vehicle to the header. The courier
                // row is hidden only when the delivery has no courier.
                enableToolbar(mView, getString(R.string.label_oreder_in_progress),
                        ContextCompat.getColor(getActivity(), R.color.white));

                mPickupStatusView = (PickupStatusViewDelivery) headerView.findViewById(R.id.pickup_status_view);
                mCancelPickupView.setVisibility(View.GONE);
                mContainerEtaInfo = (LinearLayout) headerView.findViewById(R.id.container_eta_info);
                mStoreInfoView = (LinearLayout) headerView.findViewById(R.id.store_info_view);
                deliveryPersonView = (LinearLayout) headerView.findViewById(R.id.delivery_person_view);

                mItemCountView = (TextView) headerView.findViewById(R.id.item_count_view);
                mVehicleDetail =
                        (TextView) headerView.findViewById(R.id.text_vehicle_details);
                mDeliveryPerson =
                        (TextView) headerView.findViewById(R.id.text_delivery_person);

                mDeliveryPersonImage =
                        (RoundedImageView) headerView.findViewById(R.id.delivery_person_image);

                mInProgressHeadingView = (TextView) headerView.findViewById(R.id.pickup_in_progress_heading);
                mInProgressBannerTextView = (TextView) headerView.findViewById(R.id.pickup_ready_time);
                mServiceImageView = (ImageView)headerView.findViewById(R.id.delivery_service_image);
                mServiceTextView = (TextView) headerView.findViewById(R.id.delivery_service_text);
                mDeliveryText = (TextView) headerView.findViewById(R.id.delivery_text);
                mDeliveryAddress = (TextView) headerView.findViewById(R.id.text_delivery_info);
                mStoreInfo = (TextView) headerView.findViewById(R.id.text_store_info);
                mAgeLimit = (TextView)headerView.findViewById(R.id.age_limit);
                mAgeLimitView = (LinearLayout)headerView.findViewById(R.id.container_age_limit);
                mETAView = (TextView)headerView.findViewById(R.id.text_package_eta);
                mPackageCount = (TextView)headerView.findViewById(R.id.text_package_count);

                mVehicleDetail.setText(mPickup.mDeliveryObject.getVehicleInfo());

                if (mPickup.mDeliveryObject.courier != null && mPickup.mDeliveryObject.courier.firstName != null) {
                    mDeliveryPerson.setText(mPickup.mDeliveryObject.courier.firstName);
                }

                if (mPickup.mDeliveryObject.courier != null && mPickup.mDeliveryObject.courier.pictureUrl != null) {
                    // Picasso fetches the courier photo in the background and sets it into the
                    // rounded image view when it arrives.
                    Picasso.with(getContext())
                            .load(mPickup.mDeliveryObject.courier.pictureUrl)
                            .into(mDeliveryPersonImage);
                }

                // With no courier, the name and photo steps above are skipped and the whole
                // courier row is hidden.
                if(mPickup.mDeliveryObject.courier == null){
                    deliveryPersonView.setVisibility(View.GONE);
                }

                mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count,
                        mCount, mCount));
                mInProgressHeadingView.setText(getResources().getString(R.string.text_on_the_Way));
                mInProgressBannerTextView.setVisibility(View.GONE);

                mETAView.setText(mPickup.getTime());
                mPackageCount.setText(mPickup.mDeliveryObject.getPacketCount());
                mDeliveryText.setVisibility(View.GONE);

                if(mPickup.mDeliveryObject.getService().equals("uber")){
                    mServiceImageView.setImageResource(R.drawable.uber);

                }else if(mPickup.mDeliveryObject.getService().equals("postmates")){
                    mServiceImageView.setImageResource(R.drawable.postmates);
                }
                else {
                    mServiceTextView.setVisibility(View.VISIBLE);
                    mServiceTextView.setText(Html.fromHtml(" <b>"+
                            mPickup.mDeliveryObject.getService().toUpperCase() +"</b> "));
                    mServiceImageView.setVisibility(View.GONE);
                }

                mDeliveryAddress.setText(String.format("%s: %s", getResources().getString(R.string.label_to)
                        , mPickup.mDeliveryObject.getDropoffAddress().getLine1()));
                mStoreInfo.setText(mStore.getAddress().split(",")[0]);

                mListView.addHeaderView(headerView, null, false);

                deliveryInfo = (LinearLayout) headerView.findViewById(R.id.delivery_info_layout);
                deliveryInfo.setOnClickListener(view -> {
                    showDeliveryDialog();
                });

                mStoreInfoView.setOnClickListener(this);

                if (mStore != null) {
                    setMarker();
                }

            }
            break;

            case Completed:
                // Completed drops the map header and builds a separate completed-order header. No
                // map markers are placed in this case.
                enableToolbar(mView, getString(R.string.label_order_complete),
                        ContextCompat.getColor(getActivity(), R.color.white));
                mCancelPickupView.setVisibility(View.GONE);

                // Reassigning headerView means the delivery header inflated in onCreateView is
                // never added to the list for completed orders.
                headerView = (getActivity()
                        .getLayoutInflater().inflate(
                                R.layout.view_pickup_completed_header_delivery, null));
                mPickupStatusView = (PickupStatusViewDelivery) headerView.findViewById
                        (R.id.pickup_status_view);
                mItemCountView = (TextView) headerView.findViewById(R.id.item_count_view);
                // The field mOrderAgain is set here because onClick and mCloneObserver use it
                // later. The local of the same name declared below points to the same view.
                mOrderAgain = (TextView)headerView.findViewById(R.id.text_add_again);
                mViewReceipt = (TextView)headerView.findViewById(R.id.text_view_receipt);

                TextView mStoreTitle = (TextView) headerView.findViewById(R.id.text_store_title);
                TextView mRecipient = (TextView) headerView.findViewById(R.id.text_recipient);
                TextView mPlacedOn = (TextView) headerView.findViewById(R.id.text_placed_on);
                TextView mDeliveryBy = (TextView) headerView.findViewById(R.id.text_store_method);
                TextView mPayment = (TextView) headerView.findViewById(R.id.text_payment);
                TextView mOrderId = (TextView) headerView.findViewById(R.id.text_order_id);
                TextView mOrderAgain = (TextView) headerView.findViewById(R.id.text_add_again);
                TextView mRateApp = (TextView) headerView.findViewById(R.id.text_rate_app);

                mListView.addHeaderView(headerView, null, false);
                // productCount counts every line item, including delivery-service items, whereas
                // mCount excludes them.
                int productCount = mPickup.getLineItems().size();
                // show add again button only if products are available
                if (productCount > 0) {
                    mOrderAgain.setVisibility(View.VISIBLE);
                }

                mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count,
                        mCount, mCount));

                mStoreTitle.setText(mStore.getName() + "\n" + mStore.getAddressObj().getLine1());
                // The tax rate is set here because the payment line below needs it before
                // bindPickupViews runs.
                mTaxRate = mStore.getTaxRate();
                // Uber is shown as the delivery label followed by the bold upper-case name; other
                // services use the text_delivery_by format with the name as given.
                if(mPickup.mDeliveryObject.getService().equals("uber")){
                    mDeliveryBy.setText(Html.fromHtml(getResources().getString(R.string.deliver_by) +
                            " <b>" + mPickup.mDeliveryObject.getService().toUpperCase() +"</b> "));
                }else{
                    mDeliveryBy.setText(getString(R.string.text_delivery_by, mPickup.mDeliveryObject.getService()));
                }


                String recipient = null;

                // With a handoff receiver, the recipient block is the receiver's name over the
                // drop-off line. Otherwise it is the current user's first and last name over that
                // line, which requires a logged-in user.
                if (mPickup.getHandoffReceiver() != null) {
                    recipient = String.format("%s\n%s", mPickup.getHandoffReceiver().name,mPickup.mDeliveryObject.getDropoffAddress().getLine1());
                } else {
                    User user = Elvetro.getApp().currentUser();
                    recipient = user.getFirstName() + " " + user.getLastName() + "\n";
                    recipient += mPickup.mDeliveryObject.getDropoffAddress().getLine1();
                }
                // A recipient text that is null, empty or the literal string null falls back to
                // the name-not-available label.
                if (recipient != null && !recipient.equals("null") && !recipient.equals("")) {
                    mRecipient.setText(recipient);
                } else {
                    mRecipient.setText(getResources().getString(R.string.name_not_available));
                }

                // The placed-on line combines the short date, the word at, and the scheduled time.
                mPlacedOn.setText(mPickup.getShortDate() + " at " + mPickup.getTimeDayScheduled());
                // Amounts are divided by 100 for display, so 2599 shows as 25.99. When the card is
                // known, the line ends with the card type and its last four digits in parentheses;
                // otherwise it uses the generic charged text.
                if (mCardList.getCard(mPickup.getCreditCardsId()) != null) {
                    mPayment.setText(getString(R.string.text_currency, mPickup.getTotalWithDiscountAndTax(mTaxRate) / 100f) +
                            getString(R.string.text_charged_to) +
                            mCardList.getCard(mPickup.getCreditCardsId()).getType() + " " +
                            "(" + mCardList.getCard(mPickup.getCreditCardsId()).getLast4() + ")");
                } else {
                    mPayment.setText(getString(R.string.text_currency, mPickup.getTotalWithDiscountAndTax(mTaxRate) / 100f) +
                            getString(R.string.text_charged));
                }

                mOrderId.setText(mPickup.getId());

                // These three header links are handled in onClick by their view ids.
                mOrderAgain.setOnClickListener(this);
                mViewReceipt.setOnClickListener(this);
                mRateApp.setOnClickListener(this);

                break;
        }
    }

    /**
     * Places the store marker, the drop-off pin, and for Ready or OnTheWay an order marker. The
     * drop-off pin's anchor of (0.5, 1) puts the pin's bottom centre on the coordinate.
     */
    private  void setMarker() {
        setStoreMarker();

        if(mPickup.mDeliveryObject != null) {
            LatLng latLng = new LatLng(mPickup.mDeliveryObject.getDropoffAddress().latlng.getLat(),
                    mPickup.mDeliveryObject.getDropoffAddress().latlng.getLng());
            MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_destination);
            markerOptions.icon(icon);
            dropOffLocation = map.addMarker(markerOptions);
            dropOffLocation.setAnchor(0.5f, 1);

            // While the order is Ready it is still at the store, so the order marker sits on the
            // store's location.
            if (mPickup.getDeliveryStatus() == Pickup.State.Ready) {
                LatLng yourOrderLatLng = new LatLng(mStore.getLocation().getLatitude(), mStore.getLocation().getLongitude());
                MarkerOptions yourOrder = new MarkerOptions().position(yourOrderLatLng);
                yourOrder.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_your_order));
                Marker yourOrderMarker = map.addMarker(yourOrder);
                yourOrderMarker.setAnchor(0.5f, 1);
            } else if (mPickup.getDeliveryStatus() == Pickup.State.OnTheWay) {
                if (mPickup.mDeliveryObject.courier != null) {
                    LatLng yourOrderLatLng = new LatLng(mPickup.mDeliveryObject.courier.location.lat, mPickup.mDeliveryObject.courier.location.lng);
                    MarkerOptions yourOrder = new MarkerOptions().position(yourOrderLatLng);
                    yourOrder.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_your_order));
                    Marker yourOrderMarker = map.addMarker(yourOrder);
                    yourOrderMarker.setAnchor(0.5f, 1);

                    // A second marker at the same courier position uses a different icon, anchored
                    // at 0.8 of its height.
                    MarkerOptions trackPoint = new MarkerOptions().position(yourOrderLatLng);
                    BitmapDescriptor trackPointIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_destination_copy);
                    trackPoint.icon(trackPointIcon);
                    trackPointLocation = map.addMarker(trackPoint);
                    trackPointLocation.setAnchor(0.5f, 0.8f);
                }

            }
        }
    }
    /**
     * Runs in two passes. The first call has no icon yet, so it starts fetchIcon; when the fetch
     * completes, fetchIcon sets mMapIcon and calls this method again, which adds the marker and
     * frames the map.
     */
    private  void setStoreMarker() {
        if (mMapIcon != null) {
            Location location = mStore.getLocation();
            if (location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(mMapIcon);
                markerOptions.icon(icon);
                storeLocation = map.addMarker(markerOptions);
                storeLocation.setAnchor(0.5f, 0.5f);
                map.getUiSettings().setAllGesturesEnabled(false);
                map.setOnMarkerClickListener(marker -> true);
                // Framing needs both the store and drop-off markers. On the first pass, the icon
                // fetch finishes on the main thread after setMarker has already added the drop-off
                // pin.
                setUpMapZoomAndCenter();
            }
        } else {
            fetchIcon(mStore);
        }
    }


    /**
     * Assigned in the getMapAsync callback and stays null until that callback runs.
     */
    private GoogleMap map;

    private Marker dropOffLocation;
    private Marker storeLocation;
    private Marker trackPointLocation;

    /**
     * Fits the camera to the smallest box that holds both the store and the drop-off markers.
     */
    private void setUpMapZoomAndCenter() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(storeLocation.getPosition());
        builder.include(dropOffLocation.getPosition());
        LatLngBounds bounds = builder.build();

        try {
            // Uses 160 pixels of padding. If that move throws, it is retried with 110 pixels; an
            // exception from the retry is not caught.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 160));
        } catch (Exception e) {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 110));
        }
    }

    private LinearLayout mPromoLayout;
    private LinearLayout mDeliveryView;
    TextView mOrderAgain;
    TextView mViewReceipt;
    /**
     * The store's tax rate, copied in initViews and bindPickupViews and used to compute the total
     * with discount and tax.
     */
    private float mTaxRate;


    private Toolbar mToolBar;
    private MapView mapView;
    /**
     * The store's rounded map icon. It is null until fetchIcon completes, and setStoreMarker uses
     * that null to decide whether to fetch.
     */
    private Bitmap mMapIcon;
    /**
     * Receipt URLs collected by mReceiptCallback. While the list is empty, the receipt link opens
     * the order-info screen, and a Completed bind requests the receipts again.
     */
    ArrayList<String> mReceiptUrl = new ArrayList<>();

    /**
     * Picasso's get() loads synchronously and cannot run on the main thread, so the icon download
     * happens in an AsyncTask. Using the application context means the download does not hold the
     * activity.
     */
    private void fetchIcon(Store store) {

        final Context appContext = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap icon = null;
                try {
                    Uri uri = Uri.parse(store.getMapIcon());
                    // An IOException leaves the icon null; onPostExecute then substitutes the
                    // bundled store drawable.
                    icon = Picasso.with(appContext).load(uri).get();
                } catch (IOException e) {
                    // not a problem, we'll use the default icon
                }
                return icon;
            }

            @Override
            protected void onPostExecute(Bitmap icon) {
                // If the fragment has left its activity by the time the download ends, no marker
                // is placed.
                if (getActivity() == null) {
                    return;
                }
                if (icon == null && getActivity() != null) {
                    icon = BitmapFactory.decodeResource(getActivity().getResources(),
                            R.drawable.ic_store_black);
                }
                // The icon is rounded before being stored, and setStoreMarker is called again;
                // this time mMapIcon is set, so the marker is added.
                mMapIcon = Util.getRoundedCornerBitmap(icon, getActivity());
                setStoreMarker();
            }
        }.execute();
    }


    /**
     * Perform any initialization actions for handling the toolbar, if present.
     */
    protected void enableToolbar(View v, String screenTitle, @ColorInt int colorId) {

        // Installs the toolbar from the given view as the action bar. The up button calls the
        // activity's back handling.
        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);
        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        TextView titleToolbar = (TextView) v.findViewById(R.id.text_title);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolBar.setNavigationOnClickListener(v1 -> getActivity().onBackPressed());

        upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_black),
                PorterDuff.Mode.SRC_ATOP);
        // The background colour comes from the argument; every call in this class passes white.
        mToolBar.setBackgroundColor(colorId);
        titleToolbar.setText(screenTitle);

    }


    /**
     * Fills the footer's price breakdown and sets the status indicator. It must run after
     * initViews, because it uses views that initViews looks up, such as the status view and the
     * age-limit row.
     */
    final void bindPickupViews() {

        Pickup.State status = mPickup.getDeliveryStatus();
        // The activity title is set to the pickup's status string.
        getActivity().setTitle(mPickup.getStatusString());
        // The total below needs the store's tax rate, which the status cases also set.
        if (mStore != null) {
            mTaxRate = mStore.getTaxRate();
        }

        if (mPickupId != null) {

            // A zero discount hides the promo row. A non-zero discount is written below with a
            // minus sign.
            if (mPickup.getDiscount() == 0) {
                mPromoLayout.setVisibility(View.GONE);
            } else {
                mPromoView.setText(getString(R.string.text_currency, mPickup.getDiscount() / 100f));
            }
            mTaxView.setText(getString(R.string.text_currency, mPickup.getTax() / 100f));
            mTotalText.setText(getResources().getText(R.string.label_total));

            mItemLabel.setText(getResources().getQuantityString(R.plurals.label_item_with_number,
                    mCount, mCount));

            mDeliveryView.setVisibility(View.VISIBLE);

            // The delivery fee comes from the delivery object and is shown on its own row, divided
            // by 100 like the other amounts.
            mDeliveryPrice.setText(getString(R.string.text_currency, (mPickup.mDeliveryObject.getDeliveryFee() / 100f)));

            // The subtotal is mTotal, which sums only the displayed products. For example, items
            // of 500 and 300 with a 799 delivery item show 8.00.
            mTotalPrice.setText(getString(R.string.text_currency, (mTotal / 100f)));

            // The grand total comes from the pickup itself, using the store's tax rate when it is
            // known.
            mTotalView.setText(getString(R.string.text_currency, mPickup.getTotalWithDiscountAndTax(mTaxRate) / 100f));
            mPromoView.setText(getString(R.string.text_currency_with_minus, mPickup.getDiscount() / 100f));
        }


        // Update the layout elements depending on the pickup's current status.
        switch (status) {
            case InProgress:
                mPickupStatusView.setStatus(1);
                mPickupStatusView.setVisibility(View.VISIBLE);

                // Builds the order line from the order-id label, the id, the placed-on label in
                // lower case, the creation date, and at followed by the time.
                mOrderInfo.setText(String.format("%s %s, %s %s at %s",
                        getString(R.string.label_order_id), mPickup.getId(),
                        getString(R.string.label_placed_on).toLowerCase(),
                        mPickup.getDateCreated(), mPickup.getTimeDayCreated()));

                // The age-limit row is shown only for a pickup with line items and a minimum age
                // above zero.
                if (mPickup.getLineItems().size() > 0 && mPickup.getMinAge() > 0){
                    mAgeLimit.setText(getString(R.string.age_limit, mPickup.getMinAge()));
                    mAgeLimitView.setVisibility(View.VISIBLE);
                }
                // The cancel link is shown unless the pickup has a handoff in which the user is
                // the receiver.
                if((!mPickup.hasHandoff()) || !mPickup.getHandoff().isReceiver()) {
                    mCancelPickupView.setVisibility(View.VISIBLE);
                }
                if(mStore != null){
                    mTaxRate = mStore.getTaxRate();
                }

                // The payment card row is shown only when the card id matches a saved card; it
                // shows the card's last four digits and its icon.
                Card card = mCardList.getCard(mPickup.getCreditCardsId());
                if (card != null) {
                    mPaymentCardView.setVisibility(View.VISIBLE);
                    mLast4View.setText(getString(R.string.text_payment_card, card.getLast4()));
                    Picasso.with(getActivity()).load(card.getIconUri()).into(mCardIcon);
                }

                break;
            case Ready:
                mPickupStatusView.setStatus(2);
                mPickupStatusView.setVisibility(View.VISIBLE);
                if(mStore != null){
                    mTaxRate = mStore.getTaxRate();
                }
                // This analytics event fires on every bind while the status is Ready.
                mAnalytics.segmentEvent("View Pickup Confirmation", "order_id", mPickup.getId());
              break;

            case OnTheWay:
                mPickupStatusView.setVisibility(View.VISIBLE);
                mPickupStatusView.setStatus(3);
                if(mStore != null){
                    mTaxRate = mStore.getTaxRate();
                }

                break;

            // Completed hides the payment row and sets the indicator to step 4. Receipts are
            // requested only while no URLs have been collected.
            case Completed:
                mPaymentCardView.setVisibility(View.GONE);
                mPickupStatusView.setVisibility(View.VISIBLE);
                mPickupStatusView.setStatus(4);
                if (mReceiptUrl.isEmpty())
                    ElvetroApi.getClient().receipts(mPickupId, mReceiptCallback);

                break;
            default:
                break;
        }
    }

    /**
     * Receives the receipt list for this pickup. It sets the receipt link's label and stores the
     * URLs that onClick later opens.
     */
    private Callback<List<Pickup.Receipt>> mReceiptCallback = new Callback<List<Pickup.Receipt>>() {
        @Override
        public void success(List<Pickup.Receipt> receipts, Response response) {
            // The response can arrive after the fragment has left its activity, when getString
            // would throw, so the result is dropped.
            if (isDetached() || !isAdded()) {
                return;
            }
            // Any receipt switches the link to the view-receipt label; an empty list switches it
            // to the receipt-info label.
            if (receipts.size() > 0) {
                mViewReceipt.setText(getString(R.string.label_view_receipt));
                // Only each receipt's url is kept; addAll appends to whatever the list already
                // holds.
                mReceiptUrl.addAll(Stream.of(receipts).map(receipt -> receipt.url).collect(Collectors.toList()));
            } else {
                mViewReceipt.setText(getString(R.string.label_view_receipt_info));
            }
            if (mReceiptUrl.isEmpty()) {
            }
        }

        // A failure leaves both the label and the URL list unchanged, so a receipt tap falls back
        // to the info screen.
        @Override
        public void failure(RetrofitError error) {

        }
    };


    /**
     * Sum of getTotal over the displayed products. It is reset and recomputed each time the pickup
     * loader delivers.
     */
    private int mTotal;
    /**
     * Handles events on the pickup's channel. ClonePickup results drive the reorder flow, Keep
     * success re-enables the reorder button, and FetchDelivery success builds and binds the
     * header.
     */
    private Action1<Event> mCloneObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {


            if (event.type == Type.ClonePickup) {
                switch (event.status) {
                    case Success:
                        // On a successful clone, the temporary model cache is cleared, the cart is
                        // refreshed, and a fresh cart subscription waits for the Refresh that
                        // opens the cart.
                        TemporaryModelCache.INSTANCE.clearCache();


                        if (mSubscription != null) { // unsubscribe old listener
                            mSubscription.unsubscribe();
                        }
                        // Reset flag to ensure we clobber the cart on these clone cart creation.
                        CartsPickupsLoader.INSTANCE.resetInFlightFlag();
                        mCartManager.refreshCart(mPickup.getStoreId());

                        // Subscribe to cart events for the pickup's store.

                        mSubscription = Elvetro.getApp().getEventBus().filter("cart/" +
                                mPickup.getStoreId()).subscribe(mCartObserver,
                                throwable -> Log.e("PickupDetailFragment",
                                        "RADLOG ERROR subscribing to cart/: " + throwable.toString()));
                        break;
                    case Failure:
                        // On failure, the reorder button is restored to enabled and fully opaque,
                        // and an alert explains that the items are unavailable.
                        mOrderAgain.setEnabled(true);
                        mOrderAgain.setAlpha(1);
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                        builder.setTitle("Sorry");
                        builder.setMessage(R.string.text_error_message_item_not_Available);
                        builder.setPositiveButton(R.string.action_ok,
                                (dialog, id) -> dialog.dismiss());
                        builder.create();
                        builder.show();
                        break;
                    // On error, only the button is restored; no message is shown.
                    case Error:
                        mOrderAgain.setEnabled(true);
                        mOrderAgain.setAlpha(1);
                        break;
                }
            }

            // A Keep success also restores the reorder button.
            if (event.type == Type.Keep && event.status == Status.Success) {
                mOrderAgain.setEnabled(true);
                mOrderAgain.setAlpha(1);

            }

            // Header construction waits for this event because initViews needs the delivery
            // object. Each success event adds the header to the list again.
            if (event.type == Type.FetchDelivery && event.status == Status.Success) {
                // init UI views
                initViews();
                // bind Data
                bindPickupViews();
            }
        }
    };

    /**
     * Watches the store's cart channel after a reorder. A Refresh event ends the subscription and
     * swaps this screen for the cart screen.
     */
    Action1<Event> mCartObserver = new Action1<Event>() {

        @Override
        public void call(Event event) {
            switch (event.type) {
                case Refresh:
                    if (mSubscription != null) {
                        mSubscription.unsubscribe();
                    }
                    Fragment fragment = Fragment.instantiate(getActivity(),
                            MultiCartFragment.class.getName());
                    // The event can arrive after the activity has saved its state, when a plain
                    // commit would throw; committing with allowed state loss avoids that.
                    getFragmentManager().beginTransaction().replace(R.id.content_frame,
                            fragment).commitAllowingStateLoss();

                    break;

            }
        }
    };


    /**
     * The store loader, id 1, runs only after the pickup is known, because it needs mStoreId and
     * then calls fetchDelivery on the pickup.
     */
    private LoaderManager.LoaderCallbacks<List<Store>> mStoreCallbacks = new
            LoaderManager.LoaderCallbacks<List<Store>>() {

                @Override
                public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
                    return new Store.Loader(getActivity(), mStoreId);
                }

                @Override
                public void onLoadFinished(Loader<List<Store>> loader, List<Store> storeList) {
                    // An empty store list leaves mStore null and skips fetchDelivery, so the
                    // status header is never built.
                    if (storeList.size() != 0) {
                        mStore = storeList.get(0);
                        // Only after the store is loaded is the delivery requested. The resulting
                        // FetchDelivery event is what triggers initViews and bindPickupViews.
                        mPickup.fetchDelivery();
                    }

                }

                @Override
                public void onLoaderReset(Loader<List<Store>> loader) {

                }
            };


    /**
     * Loads the pickup by id. It fills the product list, computes mCount and mTotal, and starts
     * the store loader.
     */
    private LoaderManager.LoaderCallbacks<List<Pickup>> mPickupCallbacks = new
            LoaderManager.LoaderCallbacks<List<Pickup>>() {
                @Override
                public Loader<List<Pickup>> onCreateLoader(int id, Bundle args) {
                    return new Pickup.Loader(getActivity(), mPickupId);
                }

                @Override
                public void onLoadFinished(Loader<List<Pickup>> loader, List<Pickup> pickupList) {
                    if (pickupList.size() > 0) {
                        mPickup = pickupList.get(0);

                        // initLoader with an id that already has a loader reuses it, so when both
                        // blocks run the store load is started only once.
                        if (mStoreId == null) {
                            mStoreId = mPickup.getStoreId();
                            getLoaderManager().initLoader(1, null, mStoreCallbacks);
                        }
                        if (mStoreId != null) {
                            getLoaderManager().initLoader(1, null, mStoreCallbacks);

                        }

                        // The adapter is cleared first so a reload does not append the products a
                        // second time.
                        mProductAdapter.clear();


                        // Only display products in the list.
                        List<CartProduct> products = new ArrayList<>();
                        // mTotal is reset before the loop so that repeated loads do not add onto
                        // an earlier sum.
                        mTotal = 0;
                        // Line items whose id contains uber, postmates, deliv or roadrunner are
                        // left out of both the list and mTotal. The test is case-sensitive and
                        // matches substrings, so an id like delivery_fee is excluded.
                        for (CartProduct product : mPickup.getLineItems()) {
                            // delivery service items are not shown as line items
                            if (!product.getId().contains("uber") &&
                                    !product.getId().contains("postmates") &&
                                    !product.getId().contains("deliv") &&
                                    !product.getId().contains("roadrunner")) {
                                products.add(product);
                                mTotal = mTotal + product.getTotal();
                            }
                        }
                        mCount = products.size();
                        mProductAdapter.addAll(products);

                        // When every line item was filtered out, the adapter's empty override is
                        // switched on.
                        if(products.size() == 0) {
                            mProductAdapter.setEmptyOverride(true);
                        }


                    } else {
                        // With no pickup found, the empty switcher advances to its next child.
                        mEmptyView.showNext();
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<Pickup>> loader) {

                }
            };

}
