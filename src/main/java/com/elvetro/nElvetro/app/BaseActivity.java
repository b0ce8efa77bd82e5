/*
 * A base activity for the app's screens. onCreate injects dependencies, shows warning dialogs when
 * Play services, location or the network are unavailable, and posts an event named in the
 * launching intent onto the app event bus. The activity registers itself with the app as the
 * current activity in onResume and removes that in onPause and onDestroy. Subclasses add event-bus
 * subscriptions through onSubscribe, which runs in onPostCreate, and onDestroy unsubscribes them
 * all. checkAndshowPickupPass reloads pickups. checkPickupsForPass then waits, if needed, for the
 * SDK to report arrival sites, and preparePickupPass shows a pass dialog for ready pickups at the
 * first site.
 */
package com.elvetro.nElvetro.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.pickup.PickupPassDialogFragment;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.sdk.CSUserSession;
import com.elvetro.sdk.event.Path;
import com.elvetro.sdk.event.Status;
import com.elvetro.sdk.event.Type;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.functions.Action1;

abstract public class BaseActivity extends AppCompatActivity
{
    private boolean mResumed;
    private CharSequence mTitle;
    /**
     * Filled by subclasses in onSubscribe. Each entry is unsubscribed and the list is cleared in
     * onDestroy.
     */
    private List<Subscription> mSubscriptions = new ArrayList<>();

    /**
     * Protected for subclasses. Nothing in this class assigns them except the component's
     * inject(this) call in onCreate.
     */
    protected CartManager mCartManager;
    protected Analytics mAnalytics;
    protected StoreCache mStoreCache;
    protected RetailerCache mRetailerCache;
    protected CardList mCardList;

    /**
     * Callback from the latest requestPermission call. A later call replaces it before an earlier
     * result arrives.
     */
    private com.elvetro.nElvetro.app.Callback mRequestPermissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so these come ahead of
        // super.onCreate and the subclass's setContentView.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Injecting right after super.onCreate means subclass code that runs after its own
        // super.onCreate call already sees the injected fields.
        Elvetro.getApp().getScope().inject(this);
        checkGoogleServices();
        checkLocationServices();
        checkNetwork();
        // The launching intent is handled here. Later intents delivered to this instance go
        // through onNewIntent.
        handleIntent(getIntent());

        makeActionOverflowMenuShown();
    }

    public void requestPermission(com.elvetro.nElvetro.app.Callback callback, String... permission){
        mRequestPermissionCallback = callback;
        // Request code 123 is matched in onRequestPermissionsResult to pick the callback path.
        ActivityCompat.requestPermissions(this, permission, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // Sorting lets binarySearch find any denial. For example, {GRANTED, DENIED} = {0,
                // -1} sorts to {-1, 0}, the search finds -1, and failure is reported. An empty
                // array, which the platform gives for an interrupted request, is also reported as
                // failure.
                Arrays.sort(grantResults);
                if (mRequestPermissionCallback != null) {
                    if (grantResults.length == 0 || Arrays.binarySearch(grantResults, PackageManager.PERMISSION_DENIED) >= 0) {
                        mRequestPermissionCallback.failure();
                    } else {
                        mRequestPermissionCallback.success();
                    }
                }
                return;
            }
            default:
            {
                // Any other request code also reports failure when a callback is pending.
                if (mRequestPermissionCallback != null){
                    mRequestPermissionCallback.failure();
                }
                return;
            }
        }
    }


    /**
     * Uses reflection to set ViewConfiguration's private static sHasPermanentMenuKey to false. Any
     * exception, such as a missing field, is only logged at debug level.
     */
    private void makeActionOverflowMenuShown() {
        // force the action overflow menu on devices that have a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.d("BaseActivity", e.getLocalizedMessage());
        }
    }

    /**
     * Loader callbacks for pickups. Each finished load is passed to checkPickupsForPass.
     */
    private LoaderManager.LoaderCallbacks<List<Pickup>> mPickupCallbacks = new LoaderManager.LoaderCallbacks<List<Pickup>>() {

        @Override
        public Loader<List<Pickup>> onCreateLoader(int id, Bundle args) {
            return new Pickup.Loader(BaseActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<List<Pickup>> loader, List<Pickup> data) {
            checkPickupsForPass(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Pickup>> loader) {
        }
    };

    public void checkAndshowPickupPass(){
        // restartLoader discards any earlier loader with id 554, so every call runs a new
        // Pickup.Loader.
        getSupportLoaderManager().restartLoader(554, null, mPickupCallbacks);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((Elvetro) getApplicationContext()).activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((Elvetro) getApplicationContext()).activityStopped();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent){
        // The extra's string is passed to the Event constructor, and this activity is attached as
        // the event's object. Bus listeners therefore receive the activity that was started with
        // that extra.
        if (intent.hasExtra("com.elvetro.EXTRA_ON_CREATE_EVENT")){
            final Event<AppCompatActivity> event = new Event<>(intent.getStringExtra("com.elvetro.EXTRA_ON_CREATE_EVENT"));
            event.object = this;
            Elvetro.getApp().getEventBus().event(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Facebook app activation, paired with deactivateApp in onPause.
        AppEventsLogger.activateApp(this);
        mResumed = true;
        // Dismisses any pickup pass dialog this activity has shown before. The field is not reset
        // afterwards.
        if (dialogFragment != null){
            dialogFragment.dismiss();
        }
        ((Elvetro)getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the app's current-activity reference before teardown. Subscriptions are released
        // after super.onDestroy.
        clearReferences();
        super.onDestroy();
        int count = mSubscriptions.size();
        for ( int i = 0; i < count; i++ ) {
            mSubscriptions.get(i).unsubscribe();
        }
        mSubscriptions.clear();
        // The arrival-event subscription is ended separately because it is not kept in
        // mSubscriptions.
        if (trackingInfoSubscription != null)
            trackingInfoSubscription.unsubscribe();
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        mResumed = false;
    }

    /**
     * Clears the reference only when it still points at this activity. When A is paused, B resumes
     * and sets itself, and A is then destroyed, B stays registered.
     */
    private void clearReferences(){
        Elvetro app = (Elvetro) getApplicationContext();
        BaseActivity currActivity = app.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            app.setCurrentActivity(null);
    }

    private Toolbar mToolBar;
    /**
     * Requires a layout with R.id.toolbar, so call it after setContentView. The navigation icon
     * calls onBackPressed.
     */
    protected void enableToolbar( boolean isBackNeeded ) {
        mToolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        if ( isBackNeeded ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolBar.setNavigationOnClickListener(view -> onBackPressed());
        }
    }


    /**
     * Has no effect until enableToolbar has set mToolBar.
     */
    public void setToolBarColor(@ColorInt int color){
        if (mToolBar != null){
            mToolBar.setBackgroundColor(color);
        }
    }

    public void setToolBarTextColor(@ColorInt int color){
        if (mToolBar != null){
            mToolBar.setTitleTextColor(color);
            // Tints the back arrow to the title color. SRC_ATOP recolors only the arrow's opaque
            // pixels.
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
    }

    /**
     * Hook for subclasses. The default adds nothing. Subscriptions added to the list are
     * unsubscribed in onDestroy.
     */
    protected void onSubscribe( List<Subscription> subscriptions, EventBus eventBus ) {
        return;
    }

    @Override
    public void setTitle( CharSequence title )
    {
        // Only stores the title. super.setTitle is not called.
        mTitle = title;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has finished, so views and injected fields are ready
        // when subscriptions start.
        onSubscribe(mSubscriptions, Elvetro.getApp().getEventBus());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The last pickup pass dialog shown, which onResume dismisses.
     */
    PickupPassDialogFragment dialogFragment;
    private Subscription trackingInfoSubscription;
    /**
     * The pickups from the latest checkPickupsForPass call, read when a later arrival event fires.
     */
    private List<Pickup> mPendingPickups;



    /**
     * Acts only while the SDK is tracking with a known location. If no arrival sites are known
     * yet, it subscribes for CAN_NOTIFY_MONITORING_USER_AT_SITE. The first TRUE event with sites
     * builds the pass from the latest call's data and then unsubscribes. A new subscription is made only
     * when none is live.
     */
    public void checkPickupsForPass( List<Pickup> data ) {
        if (CSUserSession.getInstance().isTracking() && CSUserSession.getInstance().getCurrentLocation() != null) {
            if (CSUserSession.getInstance().getSitesToNotifyMonitoringSessionUserOfArrival().size() == 0) {
                mPendingPickups = data;
                // The observer reads mPendingPickups when the event fires, not when it is created.
                // A newer call's list is therefore used even if an older subscription is still
                // live.
                Action1<com.elvetro.sdk.event.Event> trackingInfoEventObserver = event -> {
                    if (event.status == Status.TRUE) {
                        Set<String> selectStores = CSUserSession.getInstance().getSitesToNotifyMonitoringSessionUserOfArrival();
                        if (selectStores.size() > 0) {
                            preparePickupPass(selectStores, mPendingPickups);
                            if (trackingInfoSubscription != null)
                                trackingInfoSubscription.unsubscribe();
                        }
                    }
                };
                if (trackingInfoSubscription == null || trackingInfoSubscription.isUnsubscribed())
                    trackingInfoSubscription = CSUserSession.getInstance().getEventBus().getObservable(Path.USER, Type.CAN_NOTIFY_MONITORING_USER_AT_SITE).subscribe(trackingInfoEventObserver);
            }else preparePickupPass(CSUserSession.getInstance().getSitesToNotifyMonitoringSessionUserOfArrival(),data);
        }
    }

    /**
     * Every site is stored in TemporaryModelCache, but only the first site the Set's iterator
     * returns is used. For example, with pickups A (Ready, that site), B (Ready, another store)
     * and C (Ready, that site, with delivery), only A is listed. When nothing matches, no dialog
     * is shown.
     */
    private void preparePickupPass( Set<String> selectStores, List<Pickup> data ) {
        TemporaryModelCache.INSTANCE.setCurrentlyNearCSIN(selectStores);
        String csin = selectStores.iterator().next();
        ArrayList<String> list = new ArrayList<>();

        for (Pickup pickup : data) {
            if (pickup.getStatus() == Pickup.State.Ready && pickup.getStoreId().equals(csin) && !pickup.hasDelivery()) {
                list.add(pickup.getId());
            }
        }
        if (list.size() > 0) {
            showDialogFragment(list, csin);
        }
    }

    /**
     * The dialog receives the pickup ids, the store id, a null command and the notification
     * "IAMHERE".
     */
    public void showDialogFragment( ArrayList<String> list, String csin ) {
        Bundle args = new Bundle();
        args.putStringArrayList("com.elvetro.EXTRA_PICKUP_ID", list);
        args.putString("com.elvetro.EXTRA_STORE_ID", csin);
        args.putString("com.elvetro.EXTRA_COMMAND", null);
        args.putString("com.elvetro.EXTRA_NOTIFICATION", "IAMHERE");

        try {
            // The field is assigned before show, so onResume can still dismiss it. Exceptions from
            // show, such as an IllegalStateException after state has been saved, are only printed.
            dialogFragment = new PickupPassDialogFragment();
            dialogFragment.setArguments(args);
            dialogFragment.show(getFragmentManager(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 9000 is the request code passed to getErrorDialog. On RESULT_OK the check runs
            // again, which shows the dialog again if services are still unavailable.
            case 9000:
                switch (resultCode) {
                    case RESULT_OK:
                        checkGoogleServices();
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Returns true only for SUCCESS. Any other code shows the resolution dialog, if one exists,
     * and returns false.
     */
    private boolean checkGoogleServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if ( resultCode == ConnectionResult.SUCCESS ) {
            return true;
        } else {
            final ConnectionResult connectionResult = new ConnectionResult(resultCode, null);
            final int errorCode = connectionResult.getErrorCode();

            showErrorDialog(errorCode);
            return false;
        }
    }

    public void checkLocationServices() {
        // Runs from onCreate, so each new activity shows this dialog while location is off.
        if ( ! Elvetro.getApp().isLocationEnabled() ) {
            Bundle args = new Bundle();
            args.putInt("com.elvetro.EXTRA_TITLE", R.string.error_location_services_title);
            args.putInt("com.elvetro.EXTRA_MESSAGE", R.string.error_location_services_message);
            args.putString("com.elvetro.EXTRA_TYPE", this.getString(R.string.error_location_services_title));
            DialogFragment dialogFragment = (DialogFragment) Fragment.instantiate(this, MessageDialogFragment.class.getName(), args);
            dialogFragment.show(getSupportFragmentManager(), "location_services");
        }
    }

    public void showAndroidPermissionSettings() {
        Bundle args = new Bundle();
        args.putInt("com.elvetro.EXTRA_TITLE", R.string.error_location_services_permission_title);
        args.putInt("com.elvetro.EXTRA_MESSAGE", R.string.error_location_services_permission_message);
        args.putString("com.elvetro.EXTRA_TYPE", this.getString(R.string.error_location_services_permission_title));
        DialogFragment dialogFragment = (DialogFragment) Fragment.instantiate(this, MessageDialogFragment.class.getName(), args);
        // commit even if the activity state has already been saved
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, "location_services_permission");
        ft.commitAllowingStateLoss();
    }



    /**
     * The same message dialog as for location, but without the type extra, tagged "network".
     */
    private void checkNetwork() {
        final boolean connected = Elvetro.getApp().isNetworkConnected();
        if ( !connected ) {
            Bundle args = new Bundle();
            args.putInt("com.elvetro.EXTRA_TITLE", R.string.error_network_title);
            args.putInt("com.elvetro.EXTRA_MESSAGE", R.string.error_network_message);
            DialogFragment dialogFragment = (DialogFragment) Fragment.instantiate(this, MessageDialogFragment.class.getName(), args);
            dialogFragment.show(getSupportFragmentManager(), "network");
        }
    }

    private void showErrorDialog(int errorCode) {
        // getErrorDialog returns null when it has no dialog for the error. Nothing is shown then.
        final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 9000);
        if (dialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(dialog);
            errorFragment.show(getSupportFragmentManager(), "Location Updates");
        }
    }

    public void hideSoftKeyboard(){
        // With no focused view there is no window token to pass, so nothing is done.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Define a DialogFragment to display the error dialog generated in
     * showErrorDialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        // Field to contain the error dialog
        private Dialog mDialog = null;

        /**
         * Set the dialog to display
         *
         * @param dialog An error dialog
         */
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        /*
         * This method must return a Dialog to the DialogFragment.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns whatever setDialog stored, or null if it was never called.
            return mDialog;
        }
    }
}
