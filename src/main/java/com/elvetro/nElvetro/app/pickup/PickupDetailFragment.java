/*
 * Shows the detail screen for one pickup order, as a list of its line items with a state-specific
 * header above and a footer below for totals, payment, cancel and handoff rows. onCreate reads the
 * pickup and store ids from the arguments and subscribes to this pickup's event-bus topic.
 * onActivityCreated attaches the product adapter and starts the pickup loader (id 0), whose result
 * starts the store loader (id 1). The store result runs initViews, bindStoreViews and
 * bindPickupViews in that order, because the bind methods write into header views that initViews
 * inflates. Header and footer clicks all go to onClick, and order-again results come back through
 * mCloneObserver and mCartObserver on the event bus.
 */
package com.elvetro.nElvetro.app.pickup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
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
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.FU;
import com.elvetro.nElvetro.app.cart.MultiCartFragment;
import com.elvetro.nElvetro.app.promo.ShareSelectionActivity;
import com.elvetro.nElvetro.app.shop.StoreInfoFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.app.view.PickupStatusView;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.CartProduct;
import com.elvetro.nElvetro.model.Card;
import com.elvetro.nElvetro.model.HandoffParticipant;
import com.elvetro.nElvetro.model.InStore;
import com.elvetro.nElvetro.model.Merchant;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Product;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Implements View.OnClickListener so that a single onClick serves every clickable header and
 * footer view; it dispatches on the view id.
 */
public class PickupDetailFragment extends CsFragment implements View.OnClickListener {

    private TextView mInProgressHeadingView;
    private TextView mInProgressBannerTextView;
    private ProductAdapter mProductAdapter;
    private TextView mTotalPrice;
    private TextView mEstimatedTax;
    private TextView mLast4View;
    private TextView mOrderInfo;
    private LinearLayout mPaymentCardView;
    private ImageButton mCardIcon;
    private TextView mTaxView;
    private TextView mTotalView;
    private TextView mPickupInstructions;
    private TextView mStoreInfo;
    private PickupStatusView mPickupStatusView;
    private ListView mListView;
    private LinearLayout mAgeLimitView;
    private TextView mAgeLimit;
    private TextView mDrivingDirections;
    private ViewSwitcher mEmptyView;
    /**
     * Sales tax rate copied from mStore before any total is computed; it stays 0 until the store
     * has loaded.
     */
    private float mTaxRate;
    private TextView mPromoView;
    private CardView mPickupPass;
    /**
     * Rebuilt on each doQRcode call as a list holding only the current pickup id.
     */
    private ArrayList<String> mPickupIds;
    private TextView mCancelPickupView;
    private Toolbar mToolBar;
    /**
     * Set only by the Completed and Cancelled headers in initViews; the order-again click and
     * mCloneObserver dim and restore it.
     */
    TextView mOrderAgain;
    TextView mViewReceipt;
    /**
     * Filled by mReceiptCallback. When it is empty, bindPickupViews requests receipts and the
     * receipt click opens the receipt-info screen instead of the URLs.
     */
    ArrayList<String> mReceiptUrl = new ArrayList<String>();
    /**
     * Most recently constructed fragment, returned by getInstance; the constructor overwrites it
     * and it is null before any construction.
     */
    private static PickupDetailFragment instance = null;
    private TextView mItemCountView;
    private TextView mStoreAddress;
    private View mView;
    private Retailer storeRetailer;
    private View mHandoffLayout;
    private TextView mHandoffHeadingView;
    private ImageView mHandoffImageView;
    private TextView mHandoffNameView;
    private TextView mHandoffStatusView;

    public PickupDetailFragment() {
        // Each new fragment replaces the static reference, so getInstance returns the latest one.
        instance = this;
    }

    public synchronized static PickupDetailFragment getInstance() {
        return instance;
    }

    private MapView mapView;
    private GoogleMap map;
    private Target mMapIconTarget;
    private View mHeaderView;
    /**
     * Kept for mapView.onCreate, which runs only later, once the store has loaded and initViews
     * calls initMapView.
     */
    private Bundle mSavedInstance;
    /**
     * Set by the store loader; null until then, and every map, address and tax step checks or
     * relies on it.
     */
    private Store mStore;
    public String mPickupId;
    /**
     * May be absent from the arguments; the pickup loader then fills it from the loaded pickup
     * before starting the store loader.
     */
    public String mStoreId;
    /**
     * Null until the pickup loader delivers; onActivityCreated uses it to decide between building
     * the views at once and loading.
     */
    public Pickup mPickup;
    /**
     * Gates the recommendations loader, which starts only when this is true and the store allows
     * recommendations.
     */
    private boolean mShowShare;
    /**
     * Read from the boolean stored under the BLE extra key; when true, onResume also hides the
     * activity's status bar.
     */
    private boolean mIsPickUpCancelled;

    @Override
    protected String getScreenName() {
        return "Pickup Detail";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstance = savedInstanceState;
        // getArguments() must be non-null here; missing string keys yield null and missing boolean
        // keys yield false.
        mPickupId = getArguments().getString("com.elvetro.EXTRA_PICKUP_ID");
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        mShowShare = getArguments().getBoolean("com.elvetro.EXTRA_SHOW_SHARE");
        mIsPickUpCancelled = getArguments().getBoolean("com.elvetro.EXTRA_BLE");
        mAnalytics.segmentEvent("View Pickup Details", "pickup_id", mPickupId);

        // Listens on the "pickup/<id>" topic so that clone results for this pickup reach
        // mCloneObserver; the subscription is handed to the base class through addSubscription.
        addSubscription(
                Elvetro.getApp().getEventBus()
                        .filter("pickup/" + mPickupId)
                        .subscribe(mCloneObserver, throwable -> Log.e("PickupDetailFragment", "RADLOG ERROR subscribing to pickup/: " + throwable.toString()))
        );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout params from the XML are not applied; the
        // fragment returns this view itself.
        mView = inflater.inflate(R.layout.fragment_pickup_detail, null);
        mListView = (ListView) mView.findViewById(R.id.list);
        mEmptyView = (ViewSwitcher) mView.findViewById(R.id.empty);
        // The ListView shows the ViewSwitcher while the adapter is empty; the pickup loader calls
        // showNext on it when no pickup is found.
        mListView.setEmptyView(mEmptyView);

        View footerView = getActivity().getLayoutInflater().inflate(R.layout.view_pickup_detail_footer, null);

        mTaxView = (TextView) footerView.findViewById(R.id.text_estimated_tax);
        mTotalView = (TextView) footerView.findViewById(R.id.text_estimated_total);
        mEstimatedTax = (TextView) footerView.findViewById(R.id.text_estimated_tax);
        mPromoView = (TextView) footerView.findViewById(R.id.text_promo_discount);
        mTotalPrice = (TextView) footerView.findViewById(R.id.text_total_price);
        mLast4View = (TextView) footerView.findViewById(R.id.text_payment_mode);
        mCardIcon = (ImageButton) footerView.findViewById(R.id.image_card_icon);
        mCancelPickupView = (TextView) footerView.findViewById(R.id.view_cancel_Pickup);
        mOrderInfo = (TextView) footerView.findViewById(R.id.order_info);
        mPaymentCardView = (LinearLayout) footerView.findViewById(R.id.container_payment_card);
        mHandoffLayout = footerView.findViewById(R.id.handoff_layout);
        mHandoffHeadingView = (TextView) footerView.findViewById(R.id.heading_handoff);
        mHandoffImageView = (ImageView) footerView.findViewById(R.id.handoff_image_view);
        mHandoffNameView = (TextView) footerView.findViewById(R.id.handoff_name_view);
        mHandoffStatusView = (TextView) footerView.findViewById(R.id.handoff_status_view);

        // Cancel and order-info rows start hidden; only the InProgress and Ready paths in
        // initViews and bindPickupViews reveal them.
        mCancelPickupView.setVisibility(View.GONE);
        mOrderInfo.setVisibility(View.GONE);
        // Passing false for isSelectable keeps the footer from reacting to list item clicks.
        mListView.addFooterView(footerView, null, false);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCancelPickupView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be a StoreListActivity, or these casts throw ClassCastException.
        if (mIsPickUpCancelled) {
            ((StoreListActivity) getActivity()).hideStatusBar();
        }
        ((StoreListActivity) getActivity()).hideBottomBar();
        // mapView exists only after initMapView has run, so lifecycle calls are forwarded only
        // when it is set.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here because it needs the activity, which is attached by this
        // callback.
        mProductAdapter = new ProductAdapter(getActivity());
        mListView.setAdapter(mProductAdapter);

        // When the instance already holds a pickup, for example after its view was recreated, the
        // header is rebuilt directly without reloading.
        if (mPickup != null) {
            initViews();
        } else {
            // Loader ids used here: 0 for the pickup, 1 for the store and 2 for recommendations.
            getLoaderManager().initLoader(0, null, mPickupCallbacks);
        }
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // Nulling the field after destroy stops onResume and onPause from forwarding to a
            // destroyed MapView.
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the cart-topic subscription opened by order again; the pickup-topic one is held
        // by addSubscription.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        ((StoreListActivity) getActivity()).showBottomBar();
    }

    /**
     * Click listener
     */
    @Override
    public void onClick(View v) {
        Fragment fragment;
        // Ids that are not listed fall through and nothing happens.
        switch (v.getId()) {
            case R.id.button_share: {
                // Opens share selection with its title flag set and a text/plain type.
                Intent intent = new Intent(getActivity(), ShareSelectionActivity.class);
                intent.putExtra("com.elvetro.EXTRA_SHOW_SHARE_TITLE", true);
                intent.setType("text/plain");
                startActivity(intent);
                break;
            }
            case R.id.text_pickup_instructions:
                if (mStore != null) {
                    Bundle args = new Bundle();
                    // The cast requires getPickupDirectionsList to return an ArrayList; any other
                    // List type throws ClassCastException here.
                    args.putStringArrayList("com.elvetro.EXTRA_PICKUP_DIRECTIONS", (ArrayList<String>) mStore.getPickupDirectionsList(null));
                    // Added rather than replaced, and put on the back stack, so Back returns to
                    // this detail screen.
                    getFragmentManager().beginTransaction()
                            .add(R.id.content_frame, Fragment.instantiate(getContext(), PickupInstructionsFragment.class.getName(), args))
                            .addToBackStack(null)
                            .commit();

                }
                break;
            case R.id.text_store_info:
                if (mStore != null) {
                    showStoreDetail(mStore);
                }
                break;
            case R.id.text_driving_instructions: {
                Location location = Elvetro.getApp().getLocation();
                // Needs both a current device location and the loaded store; if either is missing,
                // only an error toast is shown.
                if (location != null && mStore != null) {
                    // Builds a directions URL from here to the store. For a location of 40.1,-74.2
                    // the start part reads saddr=40.1,-74.2(label). Encoding the store name with a
                    // space as an allowed character leaves its spaces unescaped.
                    final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps" +
                                    "?saddr=" + location.getLatitude() + "," + location.getLongitude() + "(" + getString(R.string.label_your_location) + ")" +
                                    "&daddr=" + mStore.getGeo().getLat() + "," + mStore.getGeo().getLng() + "(" + Uri.encode(mStore.getName(), " ") + ")" +
                                    "&mode=driving"));
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.error_location, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.text_add_again:
                // clonePickup returns either a dialog to show or null. The button is disabled and
                // dimmed to 50% until mCloneObserver or a Keep success event restores it.
                DialogFragment dialogFragment = mCartManager.clonePickup(mPickup);
                mOrderAgain.setEnabled(false);
                mOrderAgain.setAlpha(0.5f);
                if (dialogFragment != null) {
                    dialogFragment.show(getFragmentManager(), "clone");
                } else {
                    // With no dialog, the loader's in-flight flag is reset before refreshing the
                    // cart for the pickup's store.
                    CartsPickupsLoader.INSTANCE.resetInFlightFlag();
                    mCartManager.refreshCart(mPickup.getStoreId());
                }
                // Watches the "cart/<storeId>" topic; a Refresh event there makes mCartObserver
                // replace this screen with the multi-cart screen.
                mSubscription = Elvetro.getApp().getEventBus()
                        .filter("cart/" + mPickup.getStoreId())
                        .subscribe(mCartObserver, throwable -> Log.e("PickupDetailFragment", "RADLOG ERROR subscribing to cart/: " + throwable.toString())
                        );
                break;
            case R.id.text_rate_app: {
                // The rating screen receives the pickup id under the same extra key that this
                // fragment itself reads.
                Bundle args = new Bundle();
                args.putString("com.elvetro.EXTRA_PICKUP_ID", mPickupId);
                Fragment rateFragment = Fragment.instantiate(getContext(), PickupRatingFragment.class.getName(), args);
                getFragmentManager().beginTransaction()
                        .add(R.id.content_frame, rateFragment)
                        .addToBackStack(null)
                        .commit();
                break;
            }
            case R.id.text_view_receipt: {
                // When receipt URLs have been fetched, the receipt viewer gets them. Otherwise the
                // receipt-info screen gets the order ids and retailer, and the cast requires
                // getOrderIds to return an ArrayList.
                if (!mReceiptUrl.isEmpty()) {
                    Bundle args = new Bundle();
                    args.putStringArrayList("com.elvetro.EXTRA_URL", mReceiptUrl);
                    fragment = Fragment.instantiate(getActivity(), ReceiptFragment.class.getName(), args);
                } else {
                    Bundle args = new Bundle();
                    args.putStringArrayList("com.elvetro.EXTRA_ITEMS", (ArrayList<String>) mPickup.getOrderIds());
                    args.putString("com.elvetro.EXTRA_RETAILER", mPickup.getRetailer());
                    fragment = Fragment.instantiate(getActivity(), PickupReceiptInfoFragment.class.getName(), args);
                }
                getFragmentManager().beginTransaction()
                        .add(R.id.content_frame, fragment)
                        .addToBackStack(null)
                        .commit();
                break;
            }
            case R.id.view_cancel_Pickup: {
                // The cancel-reason screen receives its ids under the plain keys "pickupId" and
                // "storeId", not the extra-style keys.
                Fragment fr = new CancelReasonFragment();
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
            // The pickup pass card is made visible and clickable only in the Ready header.
            case R.id.card_pickup_pass:
                doQRcode();
                break;
        }
    }

    /**
     * Opens the pickup pass dialog for this pickup. It passes a one-element id list and the
     * pickup's passphrase under the command key, and mPickup must already be loaded.
     */
    public void doQRcode() {
        mPickupIds = new ArrayList<String>();
        mPickupIds.add(mPickupId);
        Bundle args = new Bundle();
        args.putStringArrayList("com.elvetro.EXTRA_PICKUP_ID", mPickupIds);
        args.putString("com.elvetro.EXTRA_COMMAND", mPickup.getPassphrase());

        Set<String> currentlyNearCSIN = TemporaryModelCache.INSTANCE.getCurrentlyNearCSIN();
        // The "IAMHERE" notification and the store id are added only when the cached set is
        // non-null and contains this store id; otherwise the notification key is set to null.
        if ((currentlyNearCSIN !=null) && currentlyNearCSIN.contains(mStoreId)){
            args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
            args.putString("com.elvetro.EXTRA_NOTIFICATION", "IAMHERE");
        } else {
            args.putString("com.elvetro.EXTRA_NOTIFICATION", null);
        }

        PickupPassDialogFragment fragment = new PickupPassDialogFragment();
        fragment.setArguments(args);
        // Shown through the activity's framework FragmentManager, unlike the other screens here,
        // which use the support managers.
        fragment.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Shows the StoreInfoFragment for the given store.
     */
    public void showStoreDetail(Store store) {
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_STORE_ID", store.getStoreId());
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", store.getCsinList());
        // For a store inside a mall, it looks up the mall store and then that store's retailer,
        // and puts the retailer's color into the same argument bundle.
        if (store.haveMallId()) {
            args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);

            mStoreCache.get(store.getMallId())
                    .subscribe(mallStore -> {
                        mRetailerCache.get(mallStore.getRetailer())
                                .subscribe(retailer -> args.putInt("com.elvetro.EXTRA_COLOR", retailer.getColor()),
                                        throwable -> Log.e("PickupDetailFragment", "RADLOG ERROR subscribing to Retailer: " + throwable.toString())
                                );
                    });

        }
        StoreInfoFragment storeInfoFragment = (StoreInfoFragment) Fragment.instantiate(getActivity(), StoreInfoFragment.class.getName(),
                args);
        // Request code 1 lets StoreInfoFragment return a result to this fragment.
        storeInfoFragment.setTargetFragment(this, 1);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, storeInfoFragment, "store_detail")
                .addToBackStack(null)
                .commit();
    }


    /**
     * Builds the header for the pickup's current state and sets the header fields that
     * bindStoreViews and bindPickupViews write to later. The Completed and Cancelled cases read
     * mStore without a null check, so they need the store loaded first.
     */
    public void initViews() {

        if (mPickup != null) {
            Pickup.State state = mPickup.getStatus();
            // States without a case leave the list header and toolbar unchanged.
            switch (state) {
                case InProgress:{
                    enableToolbar(mView, getString(R.string.label_oreder_in_progress),
                            ContextCompat.getColor(getActivity(), R.color.white));
                    View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_pickup_detail_header, null);
                    mPickupStatusView = (PickupStatusView) headerView.findViewById(R.id.pickup_status_view);
                    // Only the InProgress header reveals the order-info footer row; Ready leaves
                    // it hidden.
                    mCancelPickupView.setVisibility(View.VISIBLE);
                    mCancelPickupView.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_turquoise_blue));
                    mOrderInfo.setVisibility(View.VISIBLE);
                    mInProgressHeadingView = (TextView) headerView.findViewById(R.id.pickup_in_progress_heading);
                    mInProgressBannerTextView = (TextView) headerView.findViewById(R.id.pickup_ready_time);
                    mAgeLimit = (TextView) headerView.findViewById(R.id.age_limit);
                    mAgeLimitView = (LinearLayout) headerView.findViewById(R.id.container_age_limit);
                    mPickupInstructions = (TextView) headerView.findViewById(R.id.text_pickup_instructions);
                    mDrivingDirections = (TextView) headerView.findViewById(R.id.text_driving_instructions);
                    mStoreInfo = (TextView) headerView.findViewById(R.id.text_store_info);
                    mItemCountView = (TextView) headerView.findViewById(R.id.item_count_view);
                    mStoreAddress = (TextView) headerView.findViewById(R.id.text_store_address);
                    // Swaps this header in place of any earlier one, so repeated calls do not
                    // stack headers.
                    addStatusHeader(headerView);
                    mCancelPickupView.setOnClickListener(this);
                    mDrivingDirections.setOnClickListener(this);
                    mPickupInstructions.setOnClickListener(this);
                    mStoreInfo.setOnClickListener(this);
                    Bundle args = new Bundle();
                    args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                    args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                    // initMapView reads the store's location, so the map is set up only once the
                    // store is known.
                    if (mStore != null) {
                        initMapView();
                    }
                    break;
                }
                case Ready:{
                    enableToolbar(mView, getString(R.string.label_oreder_ready),
                            ContextCompat.getColor(getActivity(), R.color.white));
                    View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_pickup_detail_header, null);
                    mPickupStatusView = (PickupStatusView) headerView.findViewById(R.id.pickup_status_view);
                    mCancelPickupView.setVisibility(View.VISIBLE);
                    mInProgressHeadingView = (TextView) headerView.findViewById(R.id.pickup_in_progress_heading);
                    mInProgressBannerTextView = (TextView) headerView.findViewById(R.id.pickup_ready_time);
                    mAgeLimit = (TextView) headerView.findViewById(R.id.age_limit);
                    mPickupInstructions = (TextView) headerView.findViewById(R.id.text_pickup_instructions);
                    mDrivingDirections = (TextView) headerView.findViewById(R.id.text_driving_instructions);
                    mStoreInfo = (TextView) headerView.findViewById(R.id.text_store_info);
                    mItemCountView = (TextView) headerView.findViewById(R.id.item_count_view);
                    mStoreAddress = (TextView) headerView.findViewById(R.id.text_store_address);
                    // The pickup pass card exists only in this header layout path; clicking it
                    // leads to doQRcode.
                    mPickupPass = (CardView) headerView.findViewById(R.id.card_pickup_pass);
                    mPickupPass.setVisibility(View.VISIBLE);
                    addStatusHeader(headerView);
                    mCancelPickupView.setOnClickListener(this);
                    mDrivingDirections.setOnClickListener(this);
                    mPickupInstructions.setOnClickListener(this);
                    mPickupPass.setOnClickListener(this);
                    mStoreInfo.setOnClickListener(this);
                    Bundle args = new Bundle();
                    args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                    args.putBoolean("com.elvetro.EXTRA_IS_MALL_STORE", true);
                    if (mStore != null) {
                        initMapView();
                    }
                    break;
                }
                case Completed:{
                    enableToolbar(mView, getString(R.string.action_order_complete),
                            ContextCompat.getColor(getActivity(), R.color.white));
                    mCancelPickupView.setVisibility(View.GONE);
                    // Completed uses its own header layout, which has no map, directions or
                    // store-info rows.
                    View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_pickup_completed_header, null);
                    mPickupStatusView = (PickupStatusView) headerView.findViewById(R.id.pickup_status_view);
                    mItemCountView = (TextView) headerView.findViewById(R.id.item_count_view);
                    mOrderAgain = (TextView) headerView.findViewById(R.id.text_add_again);
                    mViewReceipt = (TextView) headerView.findViewById(R.id.text_view_receipt);
                    final TextView storeName = (TextView) headerView.findViewById(R.id.text_store_title);
                    TextView recipient = (TextView) headerView.findViewById(R.id.text_recipient);
                    TextView placedOn = (TextView) headerView.findViewById(R.id.text_placed_on);
                    TextView payment = (TextView) headerView.findViewById(R.id.text_payment);
                    TextView orderId = (TextView) headerView.findViewById(R.id.text_order_id);
                    TextView view = (TextView) headerView.findViewById(R.id.label_order_id);
                    TextView orderAgain = (TextView) headerView.findViewById(R.id.text_add_again);
                    TextView rateApp = (TextView) headerView.findViewById(R.id.text_rate_app);
                    addStatusHeader(headerView);
                    // Order again is shown only when the pickup has line items; otherwise it keeps
                    // its layout visibility.
                    int productCount = mPickup.getLineItems().size();
                    if(productCount > 0){
                        mOrderAgain.setVisibility(View.VISIBLE);
                    }
                    // The product-only count both chooses the plural form and fills the number, so
                    // a count of 1 picks the singular form.
                    mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count, mPickup.getProductOnlyItemCount(), mPickup.getProductOnlyItemCount()));
                    storeName.setText(mStore.getName() + "\n" + mStore.getAddressObj().getLine1() + "(" + mStore.getDistanceString() + ")");
                    // Tax rate is taken from the store before the payment total below is computed
                    // with it.
                    mTaxRate = mStore.getTaxRate();
                    String recipientString = null;
                    // A handoff receiver's name and phone are shown when present; otherwise the
                    // current user's full name and a newline are used, with the phone appended
                    // only when it is not null.
                    if (mPickup.getHandoffReceiver() != null) {
                        recipientString = String.format("%s\n%s", mPickup.getHandoffReceiver().name, mPickup.getHandoffReceiver().phone);
                    } else {
                        User user = Elvetro.getApp().currentUser();
                        recipientString = user.getFirstName() + " " + user.getLastName()+"\n";
                        if (user.getPhone() != null) {
                            recipientString = recipientString + user.getPhone();
                        }
                    }
                    // Falls back to the "not available" text only for null, the literal "null", or
                    // an empty string.
                    if(recipientString!= null && !recipientString.equals("null") && !recipientString.equals("")) {
                        recipient.setText(recipientString);
                    }
                    else {
                        recipient.setText(getResources().getString(R.string.name_not_available));
                    }
                    placedOn.setText(mPickup.getShortDate() + " at " + mPickup.getTimeDayScheduled());
                    if (mPickup.getCard() != null) {
                        // Totals are in cents and are divided by 100 for display, so 1234 shows as
                        // 12.34 in the currency format, followed by the card type and last four
                        // digits.
                        payment.setText(getString(R.string.text_currency, (mPickup.getTotalWithDiscountAndTax(mTaxRate) / 100f)) + getString(R.string.text_charged_to) + mPickup.getCard().getType() + " (" + mPickup.getCard().getLast4() + ")");
                    } else {
                        payment.setText(getString(R.string.text_currency, (mPickup.getTotalWithDiscountAndTax(mTaxRate) / 100f)) + getString(R.string.text_charged));
                    }
                    orderId.setText(mPickup.getId());
                    orderAgain.setOnClickListener(this);
                    mViewReceipt.setOnClickListener(this);
                    rateApp.setOnClickListener(this);
                    break;
                }
                case Cancelled:{
                    enableToolbar(mView, getString(R.string.action_cancelled_order),
                            ContextCompat.getColor(getActivity(), R.color.white));
                    mCancelPickupView.setVisibility(View.GONE);
                    View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_pickup_cancelled_header, null);
                    mItemCountView = (TextView) headerView.findViewById(R.id.item_count_view);
                    mOrderAgain = (TextView) headerView.findViewById(R.id.text_add_again);
                    final TextView reason = (TextView) headerView.findViewById(R.id.text_cancellation_reason);
                    TextView orderId = (TextView) headerView.findViewById(R.id.text_order_id);
                    TextView view = (TextView) headerView.findViewById(R.id.label_order_id);
                    final TextView storeName = (TextView) headerView.findViewById(R.id.text_store_title);
                    TextView recipient = (TextView) headerView.findViewById(R.id.text_recipient);
                    TextView placedOn = (TextView) headerView.findViewById(R.id.text_placed_on);
                    TextView payment = (TextView) headerView.findViewById(R.id.text_payment);
                    TextView pickupId = (TextView) headerView.findViewById(R.id.text_pickup_id);
                    TextView view1 = (TextView) headerView.findViewById(R.id.text_add_again);
                    // The Cancelled header is added directly rather than through addStatusHeader,
                    // and only when the list has no header yet, so mHeaderView is not updated
                    // here.
                    if (mListView.getHeaderViewsCount() == 0) {
                        mListView.addHeaderView(headerView, null, false);
                    }
                    int productCount = mPickup.getLineItems().size();
                    // Starts with the "unavailable" plural wording; a manual cancellation reason
                    // below switches it back to the normal item count.
                    mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count_unavailable, mPickup.getProductOnlyItemCount(), mPickup.getProductOnlyItemCount()));
                        String date = "";
                        // Date suffix is "on" plus the cancellation time, or empty when the server
                        // gave none.
                        if (mPickup.getCancelledAt() != null) {
                            date = getString(R.string.text_on) + mPickup.getCancelledAt();
                        }
                    // Each reason rewrites the reason text, so the last one decides it. With
                    // [manual, unavailable], the manual pass shows order again and the unavailable
                    // pass hides it and sets the unavailable text.
                    if (mPickup.getStatus_reasons().size() != 0) {
                        for (String reasonForCancellation : mPickup.getStatus_reasons()) {
                            boolean isManual = false;
                                // A reason counts as manual only when it exactly equals one of the
                                // entries in the cancel_reasons array.
                                String[] manualReasons = getResources().getStringArray(R.array.cancel_reasons);
                            for (String manual : manualReasons) {
                                if (reasonForCancellation.equals(manual)) {
                                    isManual = true;
                                    break;
                                }
                            }
                            if (isManual) {
                                reason.setText(getString(R.string.label_reason_two, date));
                                mOrderAgain.setVisibility(View.VISIBLE);
                                mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count, mPickup.getProductOnlyItemCount(), mPickup.getProductOnlyItemCount()));
                            } else if (reasonForCancellation.equals(getString(R.string.text_reason_unavailable))) {
                                mOrderAgain.setVisibility(View.GONE);
                                reason.setText(getString(R.string.label_reason_one, date) + getString(R.string.label_reason_three, getString(R.string.label_reason_unavailable)));
                            } else {
                                reason.setText(getString(R.string.label_reason_one, date) + getString(R.string.label_reason_three, getString(R.string.label_reason_not_picked)));
                            }
                        }
                    } else {
                        // With no reasons, the manual wording is used, but order again keeps its
                        // layout visibility.
                        reason.setText(getString(R.string.label_reason_two, date));
                    }
                    storeName.setText(mStore.getName() + "\n" + mStore.getAddressObj().getLine1() + "(" + mStore.getDistanceString() + ")");
                    mTaxRate = mStore.getTaxRate();
                    String recipientString = null;
                    if (mPickup.getHandoffReceiver() != null) {
                        recipientString = String.format("%s\n%s", mPickup.getHandoffReceiver().name, mPickup.getHandoffReceiver().phone);
                    } else {
                        User user = Elvetro.getApp().currentUser();
                        recipientString = user.getFirstName() + " " + user.getLastName()+"\n";
                        if (user.getPhone() != null) {
                            recipientString = recipientString + user.getPhone();
                        }
                    }
                    // Unlike Completed, this case checks only for null, so the user-name fallback
                    // always produces text.
                    if(recipientString!= null) {
                        recipient.setText(recipientString);
                    }
                    else {
                        recipient.setText(getResources().getString(R.string.name_not_available));
                    }
                    placedOn.setText(mPickup.getShortDate() + " at " + mPickup.getTimeDayScheduled());
                    if (mPickup.getCard() != null) {
                        payment.setText(getString(R.string.text_currency, (mPickup.getTotalWithDiscountAndTax(mTaxRate) / 100f)) + getString(R.string.text_charged_to) + mPickup.getCard().getType() + " (" + mPickup.getCard().getLast4() + ")");
                    } else {
                        payment.setText(getString(R.string.text_currency, (mPickup.getTotalWithDiscountAndTax(mTaxRate) / 100f)) + getString(R.string.text_charged));
                    }
                    // The pickup id is written to both the pickup-id and the order-id rows.
                    pickupId.setText(mPickup.getId());
                    orderId.setText(mPickup.getId());
                    mOrderAgain.setOnClickListener(this);
                    break;
                }
            }
        }
    }

    /**
     * Keeps exactly one tracked status header in the list by removing the previous one before
     * adding the new one.
     */
    private void addStatusHeader(View headerView) {
        if (mHeaderView != null) {
            mListView.removeHeaderView(mHeaderView);
        }
        mHeaderView = headerView;
        mListView.addHeaderView(headerView, null, false);
    }

    /**
     * Requires mStore to be non-null and mView to contain the map view. It sets up a static,
     * non-interactive map centered on the store.
     */
    private void initMapView() {
        mapView = (MapView) mView.findViewById(R.id.mapview);
        // Restores map state from the bundle kept in onCreate, since this runs after the
        // fragment's own onCreate.
        mapView.onCreate(mSavedInstance);
        map = mapView.getMap();
        map.getUiSettings().setMyLocationButtonEnabled(false);
        try {
            // Initializes the Maps library before BitmapDescriptorFactory is used in the marker
            // callbacks; failures are only printed.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Location location = mStore.getLocation();
        // Without a store location, no marker or camera move is made, but the map is still resumed
        // below.
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            final MarkerOptions markerOptions = new MarkerOptions().position(latLng);
            // Picasso keeps only a weak reference to a Target, so storing it in mMapIconTarget
            // keeps the marker callback from being garbage collected.
            Picasso.with(getActivity()).load(Uri.parse(mStore.getMapIcon())).into(mMapIconTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    map.addMarker(markerOptions);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // If the icon fails to load, the marker falls back to the built-in store
                    // drawable, so a marker is placed either way.
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_store_black));
                    map.addMarker(markerOptions);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            // Centers the view on the store at zoom level 13.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 13);
            map.animateCamera(cameraUpdate);
            map.getUiSettings().setAllGesturesEnabled(false);
            // Returning true consumes marker taps, so the default camera move and info window do
            // not happen.
            map.setOnMarkerClickListener(marker -> true);
        }

        // The map is created after the fragment's onResume may already have run, so it is resumed
        // here directly.
        mapView.onResume();
    }

    /**
     * Installs the layout's toolbar as the support action bar, with Up sending a back press and
     * the title shown in a separate text view.
     */
    protected void enableToolbar(View view, String title, @ColorInt int color) {
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        Drawable upArrow= ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        TextView titleToolbar = (TextView) view.findViewById(R.id.text_title);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolBar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_black), PorterDuff.Mode.SRC_ATOP);
        mToolBar.setBackgroundColor(color);
        titleToolbar.setText(title);
    }


    /**
     * Fills the address and banner rows for InProgress and Ready. It needs mStore and the header
     * fields from initViews, and the HTML string resources are parsed through Html.fromHtml.
     */
    private void bindStoreViews(){
        if(mPickup != null) {
            switch (mPickup.getStatus()) {
                case InProgress:
                    mStoreAddress.setText(mStore.getAddressObj().getLine1());
                    mStoreAddress.setVisibility(View.VISIBLE);
                    mInProgressBannerTextView.setText(Html.fromHtml(getString(R.string.label_estimated_delivery, mPickup.getTimeDay())));
                    mInProgressHeadingView.setText(getString(R.string.text_pickup_notification));
                    break;
                case Ready:
                    mStoreAddress.setText(mStore.getAddressObj().getLine1());
                    mStoreAddress.setVisibility(View.VISIBLE);
                    mInProgressBannerTextView.setText(Html.fromHtml(getString(R.string.text_pickup_by, mPickup.getPickupBy())));
                    mInProgressHeadingView.setText(getString(R.string.label_pickup_ready));
                    break;
            }
        }
    }

    /**
     * Fills the footer totals and the state-specific header rows. It requires mPickup and, for
     * InProgress and Ready, the header fields that initViews set.
     */
    private void bindPickupViews() {
        Pickup.State state = mPickup.getStatus();
        getActivity().setTitle(mPickup.getStatusString());
        // The totals below need the store's tax rate, which the status cases also set.
        if (mStore != null) {
            mTaxRate = mStore.getTaxRate();
        }

        // Amounts are in cents and shown divided by 100; a discount of 250 becomes 2.50 in the
        // currency format.
        if (mPickupId != null) {
            if(mPickup.getDiscount()!= 0) {
                mPromoView.setText(getString(R.string.text_currency, (mPickup.getDiscount()) / 100f));
            }
            mTaxView.setText(getString(R.string.text_currency, (mPickup.getTax()) / 100f));
            mTotalPrice.setText(getString(R.string.text_currency, (mPickup.getSubtotal()) / 100f));
            mTotalView.setText(getString(R.string.text_currency, (mPickup.getTotalWithDiscountAndTax(mTaxRate)) / 100f));
            // The promo row always ends up with the minus-format text, even for a zero discount.
            mPromoView.setText(getString(R.string.text_currency_with_minus, (mPickup.getDiscount()) / 100f));
        }

        switch (state) {
            case InProgress:
                mPickupStatusView.setStatus(state);
                int c = mPickup.getItemCount();
                mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count, mPickup.getProductOnlyItemCount(), mPickup.getProductOnlyItemCount()));
                mPickupStatusView.setVisibility(View.VISIBLE);

                // storeRetailer is read just after this lookup, so the restaurant wording applies
                // only if the retailer has been delivered by then.
                mRetailerCache.get(mStore.getRetailer())
                        .subscribe(retailer -> {
                                        storeRetailer = retailer;
                                    },
                                throwable -> Log.e("PickupDetailFragment", "RADLOG ERROR subscribing to Retailer: " + throwable.toString())
                            );

                String text_pickup_notification;
                // Restaurants get a heading with the ready-at time and no banner; every other
                // merchant type gets the standard heading with the banner.
                if(storeRetailer!= null && storeRetailer.getMerchantType() == Merchant.RESTAURANT.type)
                {
                    text_pickup_notification = getString(R.string.order_should_be_ready_at,mPickup.getTimeDay());
                    mInProgressBannerTextView.setVisibility(View.GONE);
                }
                else
                {
                    text_pickup_notification = getString(R.string.text_pickup_notification);
                    mInProgressBannerTextView.setVisibility(View.VISIBLE);
                }

                mInProgressHeadingView.setText(text_pickup_notification);
                // Builds a line of the form "<order label> <id>, <placed on, lower-cased> <date>
                // at <time>".
                mOrderInfo.setText(String.format("%s %s, %s %s at %s", getString(R.string.label_order_id), mPickup.getId(), getString(R.string.label_placed_on).toLowerCase(), mPickup.getDateCreated(), mPickup.getTimeDayCreated()));
                // The age row is shown only when there are line items and a minimum age above
                // zero.
                if (mPickup.getLineItems().size() > 0 && mPickup.getMinAge() > 0) {
                    mAgeLimit.setText(getString(R.string.age_limit, mPickup.getMinAge()));
                    mAgeLimitView.setVisibility(View.VISIBLE);
                }

                // Cancel stays available unless this pickup is a handoff in which the current user
                // is the receiver.
                if(!mPickup.hasHandoff() || !mPickup.getHandoff().isReceiver()){
                    mCancelPickupView.setVisibility(View.VISIBLE);
                }

                if(mStore != null) {
                    mStoreAddress.setText(mStore.getAddressObj().getLine1());
                    mStoreAddress.setVisibility(View.VISIBLE);
                    // Overwrites the banner text that bindStoreViews set, using the same
                    // estimated-delivery string.
                    mInProgressBannerTextView.setText(Html.fromHtml(getString(R.string.label_estimated_delivery, mPickup.getTimeDay())));
                    mTaxRate = mStore.getTaxRate();
                }

                // The payment row is shown only when mCardList has a card for the pickup's card
                // id, and the card icon is loaded into the footer button.
                Card card = mCardList.getCard(mPickup.getCreditCardsId());
                if (card != null) {
                    mPaymentCardView.setVisibility(View.VISIBLE);
                    mLast4View.setText(getString(R.string.text_payment_card, card.getLast4()));
                    Picasso.with(getActivity()).load(card.getIconUri()).into(mCardIcon);
                }
                break;

            case Ready:

                mPickupStatusView.setStatus(state);
                mPickupStatusView.setStatus(state);
                c = mPickup.getItemCount();
                mItemCountView.setText(getResources().getQuantityString(R.plurals.label_item_count, mPickup.getProductOnlyItemCount(), mPickup.getProductOnlyItemCount()));
                mPickupStatusView.setVisibility(View.VISIBLE);
                mInProgressHeadingView.setText(getString(R.string.label_pickup_ready));
                mPickupStatusView.setStatus(state);

                if(!mPickup.hasHandoff() || !mPickup.getHandoff().isReceiver()){
                    mCancelPickupView.setVisibility(View.VISIBLE);
                }
                if(mStore != null) {
                    mStoreAddress.setText(mStore.getAddressObj().getLine1());
                    mStoreAddress.setVisibility(View.VISIBLE);
                    mInProgressBannerTextView.setText(Html.fromHtml(getString(R.string.text_pickup_by, mPickup.getPickupBy())));
                    mTaxRate = mStore.getTaxRate();
                }
                mAnalytics.segmentEvent("View Pickup Confirmation", "order_id", mPickup.getId());
                break;
            case Completed:
                mPaymentCardView.setVisibility(View.GONE);
                mPickupStatusView.setVisibility(View.VISIBLE);
                mPickupStatusView.setStatus(state);
                // Receipts are requested only while no URLs are stored; a response with no
                // receipts leaves the list empty, so a later bind requests them again.
                if (mReceiptUrl.isEmpty()) {
                    ElvetroApi.getClient().receipts(mPickupId, mReceiptCallback);
                }
                break;
        }

        // Handoff rows are refreshed for every state, including states without a case above.
        updateHandoffViews();
    }

    /**
     * Shows the other party of a handoff: the requester when the current user is the receiver,
     * otherwise the receiver. A status of exactly "rejected" is colored as an error.
     */
    private void updateHandoffViews() {

        if (mPickup.hasHandoff()) {
            mHandoffLayout.setVisibility(View.VISIBLE);
            HandoffParticipant participant = null;
            if(mPickup.getHandoff().isReceiver()){
                mHandoffHeadingView.setText(R.string.label_handoff_for);
                participant = mPickup.getHandoff().requester;
            }else{
                mHandoffHeadingView.setText(R.string.label_handoff);
                participant = mPickup.getHandoff().receiver;
            }
            mHandoffNameView.setText(participant.getParticipantName());
            mHandoffStatusView.setText(mPickup.getHandoff().status);
            if(mPickup.getHandoff().status.equals("rejected")) {
                mHandoffStatusView.setTextColor(ContextCompat.getColor(getContext(), R.color.cs_error));
            }else {
                mHandoffStatusView.setTextColor(ContextCompat.getColor(getContext(), R.color.cs_dark_gray));
            }
        }else {
            mHandoffLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles only Refresh events on the cart topic. It drops the subscription, then replaces the
     * content frame with the multi-cart screen.
     */
    Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            switch (event.type) {
                case Refresh: {
                    if (mSubscription != null) {
                        mSubscription.unsubscribe();
                    }
                    Fragment fragment = Fragment.instantiate(getActivity(), MultiCartFragment.class.getName());
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .commitAllowingStateLoss();
                    break;
                }
            }
        }
    };

    /**
     * Reacts to order-again results on this pickup's topic. A clone success clears the model cache
     * and refreshes the cart, while Failure, Error and a Keep success restore the dimmed button.
     */
    private Action1<Event> mCloneObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            if (event.type == Type.ClonePickup) {
                switch (event.status) {
                    case Success:
                        TemporaryModelCache.INSTANCE.clearCache();
                        // Drops any earlier cart subscription so that only one is active before
                        // subscribing again.
                        if (mSubscription != null) {
                            mSubscription.unsubscribe();
                        }
                        CartsPickupsLoader.INSTANCE.resetInFlightFlag();
                        mCartManager.refreshCart(mPickup.getStoreId());
                        mSubscription = Elvetro.getApp().getEventBus()
                                .filter("cart/" + mPickup.getStoreId())
                                .subscribe(mCartObserver, throwable -> Log.e("PickupDetailFragment", "RADLOG ERROR subscribing to cart/: " + throwable.toString()));
                        break;

                    case Failure:
                        // On failure, the button is restored to full opacity before the "item not
                        // available" dialog is shown.
                        mOrderAgain.setEnabled(true);
                        mOrderAgain.setAlpha(1.0f);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Sorry");
                        builder.setMessage(R.string.text_error_message_item_not_Available);
                        builder.setPositiveButton(R.string.action_ok, (dialog, id) -> dialog.dismiss());
                        builder.create();
                        builder.show();
                        break;

                    case Error:
                        mOrderAgain.setEnabled(true);
                        mOrderAgain.setAlpha(1.0f);
                        break;
                }
            }
            // A successful Keep event also re-enables order again, independently of the clone
            // result.
            if (event.type == Type.Keep && event.status == Status.Success) {
                mOrderAgain.setEnabled(true);
                mOrderAgain.setAlpha(1.0f);
            }
        }
    };

    /**
     * Holds the cart-topic subscription. It is replaced by each order-again tap or clone success
     * and released on Refresh and in onDestroy.
     */
    Subscription mSubscription;

    /**
     * Started as loader 2 only from the store result, when sharing is on and the store shows
     * recommendations.
     */
    private LoaderManager.LoaderCallbacks<List<InStore>> mRecoCallbacks = new RecommendationsLoaderCallbacks();

    class RecommendationsLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<InStore>> {
        private final StyleSpan mBoldSpan = new StyleSpan(Typeface.BOLD);
        private final StrikethroughSpan mStrikeSpan = new StrikethroughSpan();

        public RecommendationsLoaderCallbacks() {
        }

        @Override
        public Loader<List<InStore>> onCreateLoader(int id, Bundle args) {
            // The lambda casts every line item to CartProduct to get its id, so every line item
            // must be a CartProduct.
            return new Product.RecoLoader(getActivity(), mStoreId,
                    FU.map(mPickup.getLineItems(), lineItem -> ((CartProduct) lineItem).getId())
            );
        }

        @Override
        public void onLoadFinished(Loader<List<InStore>> loader, List<InStore> data) {
            if (data.size() == 0) {
            }
        }

        @Override
        public void onLoaderReset(Loader<List<InStore>> loader) {
        }
    }

    private Callback<List<Pickup.Receipt>> mReceiptCallback = new Callback<List<Pickup.Receipt>>() {

        @Override
        public void success(List<Pickup.Receipt> receipts, Response response) {
            // Retrofit may deliver after the fragment has left its activity; touching resources
            // then would fail, so late results are dropped.
            if (isDetached() || !isAdded()) {
                return;
            }
            // With receipts, the label switches to "view receipt" and their URLs are stored; with
            // none, the label switches to the receipt-info wording. Failures leave both unchanged.
            if (receipts.size() > 0) {
                mViewReceipt.setText(getResources().getString(R.string.label_view_receipt));
                mReceiptUrl.addAll(Stream.of(receipts).map(receipt -> receipt.url).collect(Collectors.toList()));
            } else {
                mViewReceipt.setText(getResources().getString(R.string.label_view_receipt_info));
            }
        }

        @Override
        public void failure(RetrofitError error) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<Store>> mStoreCallbacks = new LoaderManager.LoaderCallbacks<List<Store>>() {
        @Override
        public Loader<List<Store>> onCreateLoader(int id, Bundle args) {
            return new Store.Loader(getActivity(), mStoreId);
        }

        @Override
        public void onLoadFinished(Loader<List<Store>> loader, List<Store> data) {
            // An empty store result leaves the header unbuilt and the totals unbound.
            if (data.size() == 0) {
                return;
            }
            // The first store is used, then the views are built and bound in the order the bind
            // methods need.
            mStore = data.get(0);
            initViews();
            bindStoreViews();
            bindPickupViews();
            if (mShowShare) {
                if (mStore.showRecos()) {
                    getLoaderManager().initLoader(2, null, mRecoCallbacks);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Store>> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<Pickup>> mPickupCallbacks = new LoaderManager.LoaderCallbacks<List<Pickup>>() {
        @Override
        public Loader<List<Pickup>> onCreateLoader(int id, Bundle args) {
            // The loaded pickup becomes mPickup. Its line items repopulate the adapter, and the
            // store loader then drives header building.
            return new Pickup.Loader(getActivity(), mPickupId);
        }

        @Override
        public void onLoadFinished(Loader<List<Pickup>> loader, List<Pickup> data) {
            if (data.size() > 0) {
                mPickup = data.get(0);
                // When the arguments carried no store id, it is taken from the pickup so that the
                // store loader can run.
                if (mStoreId == null) {
                    mStoreId = mPickup.getStoreId();
                    getLoaderManager().initLoader(1, null, mStoreCallbacks);
                }
                // Sets the adapter's empty override when the pickup has no line items.
                if (mPickup.getLineItems().size() == 0) {
                    mProductAdapter.setEmptyOverride(true);
                }
                // The direct build in the else branch runs only when neither the arguments nor the
                // pickup supply a store id.
                if (mStoreId != null) {
                    getLoaderManager().initLoader(1, null, mStoreCallbacks);
                } else {
                    initViews();
                    bindPickupViews();
                }
                // Clearing the adapter first makes a reload replace the items rather than append
                // to them.
                mProductAdapter.clear();
                mProductAdapter.addAll(mPickup.getLineItems());
            } else {
                // No pickup found: the empty ViewSwitcher moves on to its next child.
                mEmptyView.showNext();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Pickup>> loader) {
        }
    };

}
