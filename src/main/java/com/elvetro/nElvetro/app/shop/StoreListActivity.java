/*
 * Hosts the shop screen: a bottom bar with shop, map, cart and account tabs swaps fragments into
 * R.id.content_frame, and the badges on the cart and account tabs follow cart and pickup events
 * from the app event bus. Incoming intents are routed in onCreate and onNewIntent through three
 * handlers: "crbs" extras go to LinkHandlerActivity, retailers links are kept for later lookup,
 * and other deep links choose a tab or fragment. In onStart, Branch referral parameters update the
 * user, and a magic token link signs the user out and then back in with the token. Pickup lists
 * passed to setPickupList pick one pickup, whose state and warnings drive the status bar above the
 * tabs.
 */
package com.elvetro.nElvetro.app.shop;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.BaseActivity;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.account.AccountInfoFragment;
import com.elvetro.nElvetro.app.account.ForgotPasswordFragment;
import com.elvetro.nElvetro.app.account.ResetPasswordFragment;
import com.elvetro.nElvetro.app.cart.MultiCartFragment;
import com.elvetro.nElvetro.app.help.HowElvetroWorksFragment;
import com.elvetro.nElvetro.app.linkhandler.LinkHandlerActivity;
import com.elvetro.nElvetro.app.pickup.NeedsReviewPickupFragment;
import com.elvetro.nElvetro.app.pickup.PickupDetailFragment;
import com.elvetro.nElvetro.app.pickup.PickupDetailFragmentDelivery;
import com.elvetro.nElvetro.app.pickup.PickupRatingFragment;
import com.elvetro.nElvetro.app.view.bottomnavigationbar.BottomBar;
import com.elvetro.nElvetro.app.view.bottomnavigationbar.BottomBarBadge;
import com.elvetro.nElvetro.app.view.bottomnavigationbar.BottomBarTab;
import com.elvetro.nElvetro.app.view.bottomnavigationbar.OnTabClickListener;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Store;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

public class StoreListActivity extends BaseActivity {
    //Bottom bar components
    private BottomBar mBottomNavigationBar;
    /**
     * Total cart item count from mCartManager, shown on the cart badge and used to hide it when
     * zero.
     */
    private int mCount;
    /**
     * Number of active pickups shown on the account badge; cancel and patch events move it by one,
     * and showAccountBadge replaces it.
     */
    private int mPickUpCount;
    /**
     * Badge on tab 2 (cart), made in initBottomBar, so it is null until that runs.
     */
    private BottomBarBadge mCartListItemCount;
    /**
     * Badge on tab 3 (account), made in initBottomBar.
     */
    private BottomBarBadge mPickUpItemCount;

    //Whether the activity is in the foreground
    boolean mVisible;

    //Subscriptions to the EventBus
    private Subscription mCartSubscription;
    /**
     * Subscriptions are kept so onDestroy can unsubscribe them; the magic token one exists only
     * after a valid token link arrives.
     */
    private Subscription mPickupSubscription;
    private Subscription mMagicTokenSubscription;

    /**
     * First pickup left after setPickupList drops ended pickups; it drives the status bar and
     * fixPickupIssue.
     */
    private Pickup mPickup;
    private List<Pickup> mPickupList;
    /**
     * Warning code of mPickup: -1 before any list is set, 0 for no mismatch, 1 to 3 for a single
     * problem, 4 for two or more.
     */
    private int mWarningType = -1;

    /**
     * Store details for mPickup, filled in asynchronously from the store cache and shown in the
     * in-progress or ready status bar.
     */
    private Uri imageUri;
    private String storeName;
    private String estTime;
    private String address;

    //pickup ID from a handled link
    String mHandlerPickupId;

    //retailers links
    private String mRetailerToOpen = null;

    //magic token
    private String mMagicToken = null;

    /**
     * Id of the pickup chosen by setPickupList.
     */
    private String mPickupId;
    /**
     * Link from a magic token referral, opened after the token sign-in succeeds.
     */
    private String mReferringLink = null;

    /**
     * Set at the start of onCreate and cleared in onDestroy; handleIntent and onNewIntent do
     * nothing while it is false.
     */
    private boolean mActive;
    /**
     * One-shot flags for the account tab: set by a manage-cc link or a link-handler launch, read
     * and cleared when the account fragment's arguments are built.
     */
    boolean openManageCard;
    boolean accountRequired;

    private Handler handler = new Handler();

    /**
     * Runs for every "cart/..." event: it reloads the cart map, recounts the items and shows or
     * hides the cart badge, and it only writes a new number when the count changed.
     */
    private Action1<Event> mCartObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            int lastCount = mCount;
            mCartManager.updateCartMap();
            mCount = mCartManager.getTotalItemCount();
            //update the view in case of the cart is modified
            updateBadgeView();
            if (lastCount != mCount) {
                mCartListItemCount.setCartItemCount(mCount);
            }
        }
    };

    /**
     * Handles "pickup/" events. The badge first shows the current count; Cancel then lowers it and
     * hides the badge at zero or below, and PatchPickup raises it by one. Other event types leave
     * the count as it is.
     */
    private Action1<Event> mPickupObserver = event ->{
        mPickUpItemCount.setCartItemCount(mPickUpCount);
            switch (event.type) {
                case Cancel:
                    mPickUpCount--;
                    if (mPickUpCount <= 0) {
                        mPickUpItemCount.hide();
                    } else {
                        mPickUpItemCount.setCartItemCount(mPickUpCount);
                    }
                    break;
                case PatchPickup:
                    mPickUpCount++;
                    mPickUpItemCount.setCartItemCount(mPickUpCount);
                    break;
            }
    };

    /**
     * Handles the "user" events of a magic token login. A successful SignOut is the signal to sign
     * in with the stored token. A successful SignIn ends the subscription, so later sign-ins don't
     * reopen the link, and then opens the referring link in LinkHandlerActivity.
     */
    private Action1<Event> mMagicTokenObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {
            switch (event.type) {
                case SignOut:
                    if(event.status == Status.Success && mMagicToken != null) {
                        //sign in with the magic token once the current user is signed out
                        Elvetro.getApp().currentUser().signInWithMagicToken(mMagicToken);
                    }
                    break;
                case SignIn:
                    if(event.status == Status.Success) {
                        if (mMagicTokenSubscription != null) {
                            mMagicTokenSubscription.unsubscribe();
                        }
                        if(mReferringLink != null) {
                            //After user signing in, we redirect them to the previous link they tap.
                            Intent intent = new Intent(StoreListActivity.this,LinkHandlerActivity.class);
                            intent.setData(Uri.parse("crbs://" + mReferringLink));
                            startActivity(intent);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Sets up the screen, subscribes to cart and pickup events, builds the bottom bar and routes
     * the launch intent. mActive is set before anything else because handleIntent checks it.
     * accountRequired must be read before initBottomBar, which opens the account tab when it is
     * set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActive = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_landing);

        // A new fragment is added only on first creation; on recreation the fragment manager
        // restores the one it had.
        if (savedInstanceState == null) {
            Fragment fragmentEx = Fragment.instantiate(this, StoreListFragment.class.getName());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentEx).commit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.cs_black));
        }

        mCartSubscription = Elvetro.getApp().getEventBus().filter("cart/.*").
                subscribe(mCartObserver,
                        throwable -> {
                            Log.e("StoreListActivity", "RADLOG ERROR subscribing to cart/.*: " + throwable.toString());
                        });
        mPickupSubscription = Elvetro.getApp().getEventBus().filter("pickup/").
                subscribe(mPickupObserver,
                        throwable -> {
                            Log.e("StoreListActivity", "RADLOG ERROR subscribing to pickup/: " + throwable.toString());
                        });
        // The cart count is read before initBottomBar because the cart badge is made with mCount.
        mCartManager.updateCartMap();
        mCount = mCartManager.getTotalItemCount();
        // Whether the activity was opened by the link handler and needs the account tab
        if (getIntent().getExtras() != null) {
            accountRequired = getIntent().getExtras().getBoolean("com.elvetro.EXTRA_FROM_LINK_HANDLER", false);
        }

        initBottomBar(savedInstanceState);
        // Handle the incoming links
        Intent intent = getIntent();
        // The three handlers run in this order on the same intent: crbs extra, then retailers
        // host, then the other deep links.
        handelLocalytics(intent);
        handleRetailersLink(intent);
        handleIntent(intent);

    }

    //Show the bottom bar
    public void showBottomBar() {
        if (mBottomNavigationBar != null) {
            mBottomNavigationBar.show();
        }
    }

    /**
     * Shows the pickup status bar again, but only once setPickupList has chosen a pickup and at
     * least one pickup is active.
     */
    public void showStatusBar() {
        if(mPickup != null && mPickUpCount > 0){
            checkPickUpChanges();
        }
    }

    //Hide the bottom bar
    public void hideBottomBar() {
        // Hiding the bar also hides the pickup status bar drawn with it.
        if (mBottomNavigationBar != null) {
            mBottomNavigationBar.hide();
            mBottomNavigationBar.hideStatusBar();
        }
    }

    /**
     * Requires initBottomBar to have run, since the bar is used without a null check.
     */
    public void hideStatusBar() {
       mBottomNavigationBar.hideStatusBar();
    }

    /**
     * Hides both badges; they come back through the count updates or through updateBadgeView.
     */
    public void hideBadge() {
        if (mPickUpItemCount.isShown())
            mPickUpItemCount.hide();
        if (mCartListItemCount.isShown()) {
            mCartListItemCount.hide();
        }
    }

    /**
     * Opens a child screen chosen by the id of the button that was pressed. The fragment is pushed
     * on the back stack, so Back returns to the screen the button was on. Other ids do nothing.
     */
    public void loadFragmentFromChild(int buttonID) {
        switch (buttonID) {
            case R.id.button_how_works:

                Fragment detailFrag = Fragment.instantiate(getApplicationContext(), HowElvetroWorksFragment.class.getName());
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, detailFrag).addToBackStack(null).commit();
                break;

            case R.id.button_forgot_password:

                detailFrag = Fragment.instantiate(getApplicationContext(), ForgotPasswordFragment.class.getName());
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, detailFrag).addToBackStack(null).commit();

                break;

        }
    }

    /**
     * Builds the four tabs (shop 0, map 1, cart 2, account 3), adds badges to the cart and account
     * tabs, and installs the tab listener. The tab positions here are the ones used by
     * setSelection, selectBottomBarIcon and the badge indexes.
     */
    private void initBottomBar(Bundle savedInstanceState) {
        mBottomNavigationBar = BottomBar.attach(this, savedInstanceState);
        mBottomNavigationBar.useFixedMode();
        BottomBarTab mShopBottomTab = new BottomBarTab(R.drawable.ic_shop_inactive, "Shop");
        BottomBarTab mMapBottomTab = new BottomBarTab(R.drawable.ic_map_inactive, "Map");
        BottomBarTab mCartBottomTab = new BottomBarTab(R.drawable.ic_cart_inactive, "Cart");
        BottomBarTab mAccountBottomTab = new BottomBarTab(R.drawable.ic_account_inactive, "Account");
        mBottomNavigationBar.setItems(mShopBottomTab, mMapBottomTab, mCartBottomTab, mAccountBottomTab);
        mBottomNavigationBar.setActiveTabColor(ContextCompat.getColor(this, R.color.cs_turquoise_blue));
        mBottomNavigationBar.init();

        mCartListItemCount = mBottomNavigationBar.makeBadgeForTabAt(2, R.color.cs_badge_color, mCount);
        mPickUpItemCount = mBottomNavigationBar.makeBadgeForTabAt(3,R.color.cs_badge_color,mPickUpCount);
        mCartListItemCount.init();
        mPickUpItemCount.init();

        mBottomNavigationBar.setOnTabClickListener(new OnTabClickListener() {
            @Override
            public void onTabSelected(int position) {
                // Tabs 0 and 1 clear the whole back stack and swap in a new fragment. The swap is
                // posted from a new thread to the UI thread, so it runs in a later UI message, and
                // it is skipped if the activity is no longer visible by then.
                // commitAllowingStateLoss lets it go through even after the state was saved.
                switch (position) {
                    case 0:
                        new Thread(() -> runOnUiThread(() -> {
                            if (mVisible) {
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                Fragment fragmentEx = Fragment.instantiate(StoreListActivity.this, StoreListFragment.class.getName());
                                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentEx).commitAllowingStateLoss();
                            }
                        })).start();
                        break;
                    case 1:
                        new Thread(() -> runOnUiThread(() -> {
                            if (mVisible) {
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                Fragment fragmentEx = Fragment.instantiate(StoreListActivity.this, StoreMapFragment.class.getName());
                                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentEx).commitAllowingStateLoss();
                            }
                        })).start();
                        break;
                    case 2:
                        if (mVisible) {
                            initCart();
                        }
                        break;
                    case 3:
                        // The account tab takes a link's launch arguments however it is selected.
                        onTabReSelected(position);
                        break;
                }
            }

            @Override
            public void onTabReSelected(int position) {
                switch (position) {
                    case 0:
                        new Thread(() -> runOnUiThread(() -> {
                            if (mVisible) {
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                Fragment fragmentEx = Fragment.instantiate(StoreListActivity.this, StoreListFragment.class.getName());
                                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentEx).commitAllowingStateLoss();
                            }
                        })).start();
                        break;
                    case 1:
                        new Thread(() -> runOnUiThread(() -> {
                            if (mVisible) {
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                Fragment fragmentEx = Fragment.instantiate(StoreListActivity.this, StoreMapFragment.class.getName());
                                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentEx).commitAllowingStateLoss();
                            }
                        })).start();
                        break;
                    case 2:
                        if (mVisible) {
                            initCart();
                        }
                        break;
                    case 3:
                        Bundle args = new Bundle();
                        if (openManageCard) {
                            args.putBoolean("com.elvetro.EXTRA_OPEN_MANAGE_CARD", true);
                            openManageCard = false;
                        }
                        if(mHandlerPickupId != null) {
                            args.putString("com.elvetro.EXTRA_PICKUP_ID",mHandlerPickupId);
                            mHandlerPickupId = null;
                        }
                        if(accountRequired){
                            accountRequired = false;
                            args.putBoolean("com.elvetro.EXTRA_FROM_LINK_HANDLER",true);
                        }
                        // args is built before the thread starts and captured by the lambda, so
                        // the flags are already cleared when the fragment is created.
                        new Thread(() -> runOnUiThread(() -> {
                            if (mVisible) {
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                Fragment fragmentEx = Fragment.instantiate(StoreListActivity.this, AccountInfoFragment.class.getName(),args);
                                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentEx).commitAllowingStateLoss();
                            }
                        })).start();
                        break;
                }
            }
        });

        // A launch from the link handler opens the account tab at once.
        if (accountRequired) {
            setSelection(3);
        }
    }

    /**
     * Selects a tab through selectTabAtPosition. For the cart and account tabs it first hides a
     * badge whose count is zero or less. Positions outside 0 to 3 are ignored.
     */
    public void setSelection(int position) {
        switch (position) {
            case 0:
                mBottomNavigationBar.selectTabAtPosition(0, true);
                break;
            case 1:
                mBottomNavigationBar.selectTabAtPosition(1, true);
                break;
            case 2:
                if (mCount == 0)
                    mCartListItemCount.hide();
                mBottomNavigationBar.selectTabAtPosition(2, true);
                break;
            case 3:
                if (mPickUpCount <= 0) {
                    mPickUpItemCount.hide();
                }
                mBottomNavigationBar.selectTabAtPosition(3, true);
                break;
        }
    }

    /**
     * Same badge checks as setSelection, but it selects through BottomBar.selectTab instead.
     */
    public void selectBottomBarIcon(int index) {
        switch (index) {
            case 0:
                mBottomNavigationBar.selectTab(0, true);
                break;
            case 1:
                mBottomNavigationBar.selectTab(1, true);
                break;
            case 2:
                if (mCount == 0)
                    mCartListItemCount.hide();
                mBottomNavigationBar.selectTab(2, true);
                break;
            case 3:
                if (mPickUpCount <= 0) {
                    mPickUpItemCount.hide();
                }
                mBottomNavigationBar.selectTab(3, true);
                break;
        }
    }


    /**
     * Negative counts are ignored, so the badge keeps its last value.
     */
    public void showAccountBadge(int count) {
        //show the number of active pickups on the account tab
        if(count >= 0){
            mPickUpCount = count;
            mPickUpItemCount.setCartItemCount(count);
        }
    }

    /**
     * Refreshes the cart badge and shows the multi-cart fragment without adding it to the back
     * stack.
     */
    final void initCart() {
        updateBadgeView();
        Fragment fragmentEx = Fragment.instantiate(this, MultiCartFragment.class.getName());
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentEx).commitAllowingStateLoss();
    }

    private void updateBadgeView() {
        if (mCount == 0) {
            mCartListItemCount.hide();
        } else {
            mCartListItemCount.show();
        }
    }

    /**
     * An intent with a "crbs" string extra is passed on as the data URI of a new
     * LinkHandlerActivity intent.
     */
    private void handelLocalytics(Intent intent) {
        if (intent.hasExtra("crbs")) {
            Intent localyticsIntent = new Intent(this, LinkHandlerActivity.class);
            localyticsIntent.setData(Uri.parse(intent.getStringExtra("crbs")));
            startActivity(localyticsIntent);
        }
    }

    /**
     * A URI whose host is "retailers" keeps its last path segment as the retailer to open and
     * resets the content to the store list. The value stays available through getRetailerToOpen
     * until resetRetailerToOpen clears it.
     */
    private void handleRetailersLink(Intent intent) {
        Uri data = intent.getData();
        if (data != null && data.getHost() != null && data.getHost().equals("retailers")) {
            mRetailerToOpen = data.getLastPathSegment();
            Fragment fragmentEx = Fragment.instantiate(this, StoreListFragment.class.getName());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentEx).commit();
            Log.e("StoreListActivity", "RETAILERS LINK");
        }
    }

    /**
     * setIntent runs first so that getIntent, which the handlers below and onStart's Branch
     * session use, returns the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.d("StoreListActivity","inside onNewIntent");
        if (mActive) {
            // Redirect a "crbs" extra link to the link handler
            handelLocalytics(getIntent());
            // A link that needs sign-in opens the account tab with the sign-in sheet
            if (intent.getBooleanExtra("com.elvetro.EXTRA_FROM_LINK_HANDLER", false)) {
                accountRequired = true;
                // The flag is set before the tab is selected so that onTabReSelected passes it on
                // to the account fragment.
                setSelection(3);
            }
            // We have to handling retailers link separately
            handleRetailersLink(getIntent());
            // Handle the deep link in the intent data
            handleIntent(getIntent());
        }
    }

    /**
     * After the state is saved, the fragment manager is told through reflection that it is not
     * saved, which is meant to let later commits, such as the tab swaps, go through.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        invokeFragmentManagerNoteStateNotSaved();
    }

    /**
     * Starts a Branch session on each start with the current intent's data. Any source and
     * campaign params are stored on the user and persisted once. A "link" param with a "token"
     * starts the magic token login if the token has not expired; a link without a token is handed
     * to LinkHandlerActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Branch branch = Branch.getInstance();
        Log.d("StoreListActivity","inside branch no error");

        //Pull in any advertizing params from the referal link
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    boolean updated = false;
                    try {
                        if (referringParams.has("source")) {
                            Elvetro.getApp().currentUser().setBranchSource(referringParams.getString("source"));
                            updated = true;
                        }
                        if (referringParams.has("campaign")) {
                            Elvetro.getApp().currentUser().setBranchCampaign(referringParams.getString("campaign"));
                            updated = true;
                        }
                        if (updated) {
                            Elvetro.getApp().persistUser();
                        }
                        // A link with a token is a magic token link.
                        // We only start log in when the token is valid
                        if(referringParams.has("link")) {
                          // A JSONException from any getString, for example when
                          // "token_expires_at" is missing, skips the rest of this block and is
                          // only printed.
                          Log.d("StoreListActivity","inside branch link" + referringParams.getString("link"));
                          if(referringParams.has("token")) {
                                if(verifyExpireDate(referringParams.getString("token_expires_at"))) {
                                    // Token and link are stored and the "user" subscription is
                                    // made before signOut, so the SignOut event reaches
                                    // mMagicTokenObserver, which then signs in with the token.
                                    mMagicToken = referringParams.getString("token");
                                    mReferringLink = referringParams.getString("link");
                                    mMagicTokenSubscription = Elvetro.getApp().getEventBus().filter("user").
                                            subscribe(mMagicTokenObserver,
                                                    throwable -> {
                                                        Log.e("StoreListActivity", "RADLOG ERROR subscribing to user while receiving magic token" + throwable.toString());
                                                    });
                                    //We will sign in with the magic token after the user signs out from the current account.
                                    Elvetro.getApp().currentUser().signOut();
                                } else {
                                    //the token is expired
                                    Log.e("StoreListActivity", "RADLOG ERROR invalid Token");
                                    Toast.makeText(StoreListActivity.this,"The link is no longer valid!",Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                //pass the link on to the link handler
                              Intent localyticsIntent = new Intent(StoreListActivity.this,LinkHandlerActivity.class);
                                localyticsIntent.setData(Uri.parse("crbs://" + referringParams.getString("link")));
                                startActivity(localyticsIntent);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onStop(){
       super.onStop();
    }

    /**
     * mActive is cleared before teardown so intent handling stops, and all event bus subscriptions
     * are ended so the observers no longer touch this activity.
     */
    @Override
    protected void onDestroy() {
        mActive = false;
        super.onDestroy();

        if (mCartSubscription != null) {
            mCartSubscription.unsubscribe();
        }

        if (mPickupSubscription != null) {
            mPickupSubscription.unsubscribe();
        }

        if (mMagicTokenSubscription != null) {
            mMagicTokenSubscription.unsubscribe();
        }
    }


    /**
     * mVisible gates the posted tab swaps and the cart tab, so fragment work is skipped while the
     * activity is paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVisible = false;
    }

    /**
     * Parses an ISO-8601 timestamp and returns true only if it is strictly later than now. The
     * zone conversion keeps the same instant, so an expiry equal to now counts as expired. A
     * string that can't be parsed throws from DateTime.parse.
     */
    public boolean verifyExpireDate(String expireDay) {
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTime expireDate = DateTime.parse(expireDay).toDateTime(zone);
        DateTime today = new DateTime();
        return expireDate.isAfter(today);
    }


    /**
     * Picks the pickup shown in the status bar. A null or empty list, or one in which every pickup
     * is cancelled or completed, changes nothing. Otherwise the first remaining pickup is chosen,
     * its warning code is worked out, InProgress, Ready and NeedsReview pickups are counted for
     * the badge, and the store is loaded to fill in the status bar.
     */
    public void setPickupList(List<Pickup> pickupList) {
        if (pickupList == null || pickupList.isEmpty())
            return;
        // Ended pickups are dropped from a copy: the list is the pickups loader's data, which the
        // recent stores read again when it is delivered again.
        pickupList = new ArrayList<>(pickupList);
        Iterator<Pickup> iter = pickupList.iterator();
        while (iter.hasNext()) {
            Pickup pickup = iter.next();
            if (pickup.getStatus() == Pickup.State.Cancelled || pickup.getStatus() == Pickup.State.Completed)
                iter.remove();
        }
        // The list is filtered on a copy, so the caller's list keeps its ended pickups.
        if (pickupList.isEmpty() != true) {
            mPickupList = pickupList;
            int count = 0;
            for (Iterator<Pickup> pickups = pickupList.iterator(); pickups.hasNext(); ) {
                Pickup tempPickup = pickups.next();
                if (tempPickup.getStatus() == Pickup.State.InProgress || tempPickup.getStatus() == Pickup.State.Ready || tempPickup.getStatus() == Pickup.State.NeedsReview) {
                    count++;
                }
            }

            // The loop body runs once and always takes the first element.
            for (Iterator<Pickup> pickup = pickupList.iterator(); pickup.hasNext(); ) {
                Pickup tempPickup = pickupList.get(0);
                // Example: a quantity mismatch alone gives 1, an invalid payment alone 2 and a
                // price mismatch alone 3. Any two flags, such as quantity and payment (1+2=3
                // before this check), are replaced by 4 on the next line, so the sum never decides
                // a multi-problem case.
                mWarningType = tempPickup.hasQuantityMismatch() ? 1 : 0;
                mWarningType += tempPickup.hasInvalidPayment() ? 2 : 0;
                mWarningType += tempPickup.hasPriceMismatch() ? 3 : 0;
                mWarningType = tempPickup.hasPriceMismatch() && tempPickup.hasInvalidPayment()
                        || tempPickup.hasQuantityMismatch() && tempPickup.hasPriceMismatch()
                        || tempPickup.hasQuantityMismatch() && tempPickup.hasInvalidPayment()
                        || tempPickup.hasInvalidPayment() && tempPickup.hasQuantityMismatch() && tempPickup.hasPriceMismatch() ? 4 : mWarningType;
                mPickup = tempPickup;
                break;
            }
            mPickupId = mPickup.getId();
            estTime = mPickup.getTimeDay();
            // count is copied to a final local so the store callback can use it.
            int finalCount = count;
            // The store lookup finishes asynchronously. The status bar is shown only when image,
            // name and address are all present; the badge is updated in both cases.
            mStoreCache.get(mPickup.getStoreId()).subscribe((Store store) ->{
                            StoreListActivity.this.imageUri = store.getRetailerImageUri("_sm");
                            StoreListActivity.this.storeName = store.getName();
                            address = store.getAddress();
                    if(imageUri != null && storeName != null && address != null){
                        checkPickUpChanges();
                        StoreListActivity.this.showAccountBadge(finalCount);
                    }else{
                        StoreListActivity.this.showAccountBadge(finalCount);
                    }
            });
        }
    }

    /**
     * Shows the status bar that fits mPickup's state. For NeedsReview, warning codes 1 to 4 become
     * the fourth argument 0 to 3 and the pickup itself is passed, while code 0 shows nothing.
     * InProgress and Ready pass the store image, name, time and address with 0 or 1 as the third
     * argument. Any other state shows nothing. Requires setPickupList to have set mPickup.
     */
    public void checkPickUpChanges() {
        if (mPickup.getStatus() == Pickup.State.NeedsReview) {
            switch (mWarningType) {
                case 1:
                    mBottomNavigationBar.showPickUpStatusBar(this, null, 2, 0, "", "", "", mPickup);
                    break;
                case 2:
                    mBottomNavigationBar.showPickUpStatusBar(this, null, 2, 1, "", "", "", mPickup);
                    break;
                case 3:
                    mBottomNavigationBar.showPickUpStatusBar(this, null, 2, 2, "", "", "", mPickup);
                    break;
                case 4:
                    mBottomNavigationBar.showPickUpStatusBar(this, null, 2, 3, "", "", "", mPickup);
                    break;
            }
        }
        // Show the in-progress or ready status bar with the retailer image, store name, pickup time and address
        if (mPickup.getStatus() == Pickup.State.InProgress) {
            mBottomNavigationBar.showPickUpStatusBar(this, imageUri, 0, 0, storeName, estTime, address, null);
        }
        if (mPickup.getStatus() == Pickup.State.Ready) {
            mBottomNavigationBar.showPickUpStatusBar(this, imageUri, 1, 0, storeName, estTime, address, null);
        }

    }

    public StoreListActivity getInstance() {
        return this;
    }

    /**
     * Opens the screen for mPickup on the back stack: the review screen for NeedsReview, or the
     * delivery or plain detail screen for InProgress and Ready, chosen by hasDelivery. Any other
     * state opens nothing.
     */
    public void fixPickupIssue() {
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_PICKUP_ID", mPickup.getId());
        args.putString("com.elvetro.EXTRA_STORE_ID", mPickup.getStoreId());
        Fragment frag;
        if (mPickup.getStatus() == Pickup.State.NeedsReview) {
            frag = Fragment.instantiate(this, NeedsReviewPickupFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null).commit();
        }
        if (mPickup.getStatus() == Pickup.State.InProgress || mPickup.getStatus() == Pickup.State.Ready) {
            if (mPickup.hasDelivery()) {
                frag = Fragment.instantiate(this, PickupDetailFragmentDelivery.class.getName(), args);
            } else {
                frag = Fragment.instantiate(this, PickupDetailFragment.class.getName(), args);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null).commit();
        }
    }

    public String getRetailerToOpen() {
        return mRetailerToOpen;
    }

    public void resetRetailerToOpen() {
        mRetailerToOpen = null;
    }

    // Handle deep links in the intent data
    private void handleIntent(Intent intent) {
       if(mActive) {
           Uri data = intent.getData();
           String method;
           String pickupId = null;
           if (data != null) {
               List<String> segments = data.getPathSegments();
               // A URI with neither host nor path carries no command.
               if (segments.isEmpty() && data.getHost() == null) {
                   return;
               }
               // A link such as crbs://register names its command in the host alone.
               if (segments.size() <= 1) {
                   method = data.getHost();
                   pickupId = segments.isEmpty() ? null : segments.get(0);
               } else {
                   method = segments.get(1);
                   if (segments.size() > 2) {
                       pickupId = segments.get(2);
                   }
               }
               Bundle args = new Bundle();
               args.putString("com.elvetro.EXTRA_PICKUP_ID", pickupId);
               Fragment frag;

               // Commands not listed here are ignored.
               switch (method) {
                   case "register":
                       setSelection(3);
                       break;
                   case "pickups":
                   case "review-pickup":
                   case "handoffs":
                           // The id is passed on to the account fragment when the account tab is
                           // selected next.
                           mHandlerPickupId = pickupId;
                       setSelection(3);
                       break;
                   case "rate-pickup":
                       args.putBoolean("com.elvetro.EXTRA_ID",true);
                       frag = Fragment.instantiate(StoreListActivity.this, PickupRatingFragment.class.getName(), args);
                       getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).addToBackStack(null).commit();
                       break;

                   case "reset-password":
                       // For reset-password the id slot holds the reset token. That screen
                       // replaces the content without a back stack entry.
                       args.putString("com.elvetro.EXTRA_PASSWORD_TOKEN", pickupId);
                       frag = Fragment.instantiate(StoreListActivity.this, ResetPasswordFragment.class.getName(), args);
                       getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commit();

                       break;
                   case "manage-cc":
                       openManageCard = true;
                       setSelection(3);
                       break;
                   default:
                       break;

               }
           }
       }
    }

    /**
     * Finds the nearest superclass named "Activity" through reflection, reads its "mFragments"
     * field and calls noteStateNotSaved on that object. Versions below API 11 are skipped. Any
     * exception, including a missing field or method, is logged and ignored.
     */
    private void invokeFragmentManagerNoteStateNotSaved() {
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }
        try {
            Class cls = getClass();
            do {
                cls = cls.getSuperclass();
            } while (!"Activity".equals(cls.getSimpleName()));
            Field fragmentMgrField = cls.getDeclaredField("mFragments");
            fragmentMgrField.setAccessible(true);

            Object fragmentMgr = fragmentMgrField.get(this);
            cls = fragmentMgr.getClass();

            Method noteStateNotSavedMethod = cls.getDeclaredMethod("noteStateNotSaved");
            noteStateNotSavedMethod.invoke(fragmentMgr);
            Log.d("DLOutState", "Successful call for noteStateNotSaved!!!");
        } catch (Exception ex) {
            Log.e("DLOutState", "Exception on worka FM.noteStateNotSaved", ex);
        }
    }
}
