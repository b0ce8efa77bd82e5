/*
 * Shared base for the app's fragments: it injects app-wide models and analytics, manages event-bus
 * subscriptions and offers dialog, keyboard, permission and toolbar helpers. In onCreate the
 * fragment injects itself from the application scope, then posts onSubscribe to the main looper.
 * Subscriptions added there or through addSubscription are unsubscribed in onDestroy. onStart
 * reports a screen view under the name the subclass returns from getScreenName. Helpers that touch
 * the host cast it to BaseActivity or AppCompatActivity.
 */
package com.elvetro.nElvetro.app;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.DeliveryManager;
import com.elvetro.nElvetro.model.RetailerCache;
import com.elvetro.nElvetro.model.StoreCache;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Subscription;

/*
 * Base class for fragments
 *
 */
public abstract class CsFragment extends Fragment {
    /**
     * Set by CsFragment_MembersInjector during onCreate, so these fields are null until
     * super.onCreate has run.
     */
    @Inject
    protected Analytics mAnalytics;
    @Inject
    protected CardList mCardList;
    @Inject
    public CartManager mCartManager;
    @Inject
    public RetailerCache mRetailerCache;
    @Inject
    protected StoreCache mStoreCache;
    @Inject
    protected DeliveryManager mDeliveryManager;
    /**
     * Assigned only by enableToolbar; null until that is called.
     */
    private Toolbar mToolBar;

    /**
     * Holds every subscription from onSubscribe or addSubscription until onDestroy unsubscribes
     * them.
     */
    private List<Subscription> mSubscriptions = new ArrayList<>();

    @Override
    public void onStart() {
        super.onStart();
        // Relies on mAnalytics, which onCreate's injection sets before onStart in the fragment
        // lifecycle.
        mAnalytics.screenView(getScreenName());
    }

    /**
     * Allows you to subscribe to any event you want here. This will be called once the dependencies are injected.
     *
     * @param subscriptions The collection to which you add your subscriptions
     */
    protected void onSubscribe(final List<Subscription> subscriptions, final EventBus eventBus) {
    }

    /**
     * Add a Subscription that will be unsubscribed for you when the Fragment is destroyed
     */
    protected void addSubscription(@NonNull final Subscription subscription) {
        mSubscriptions.add(subscription);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede any use of the injected fields, so subclasses should call super.onCreate
        // before touching them.
        Elvetro.getApp().getScope().inject(this);

        // Posting defers onSubscribe to a later main-thread message, after this onCreate and the
        // subclass's own onCreate body have returned; the shared list is passed so whatever is
        // added is cleaned up in onDestroy.
        new Handler(Elvetro.getApp().getMainLooper()).post(() -> onSubscribe(mSubscriptions, Elvetro.getApp().getEventBus()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each subscription is unsubscribed once, then the list is cleared so the fragment drops
        // its references.
        final int count = mSubscriptions.size();
        for (int i = 0; i < count; i++) {
            mSubscriptions.get(i).unsubscribe();
        }
        mSubscriptions.clear();
    }

    public void showMessage(final Event event, final FragmentManager manager) {

        // The event's data Bundle becomes the dialog's arguments unchanged; both showMessage
        // variants show it under the tag frag_message.
        final DialogFragment frag = (DialogFragment) Fragment.instantiate(getActivity(), MessageDialogFragment.class.getName(), event.data);
        frag.show(manager, "frag_message");
    }

    public void showMessage(final String title, final String message, final FragmentManager manager) {

        // Title and message travel as fragment arguments under these two keys.
        final Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_TITLE", title);
        args.putString("com.elvetro.EXTRA_MESSAGE", message);
        final DialogFragment frag = (DialogFragment) Fragment.instantiate(getActivity(), MessageDialogFragment.class.getName(),
                args);
        frag.show(manager, "frag_message");
    }

    public void hideKeyboard() {
        try {
            // Uses the window of the currently focused view; if the fragment has no activity or
            // nothing has focus, the resulting NullPointerException is caught and only logged.
            final InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (final NullPointerException e) {
            Log.d("CsFragment", e.toString());
        }
    }

    /**
     * Hides the software keyboard
     *
     * @param windowToken Window token. Use activity.getCurrentFocus().getWindowToken() to retrieve.
     */
    public void hideKeyboard(final IBinder windowToken) {
        try {
            final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS keeps the keyboard up if it was forced open with SHOW_FORCED; the
            // no-argument variant passes 0 instead.
            inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (final NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a screen name to be used in analytics to identify where the user is if a screenView event occurs
     *
     * @return screen name to be used in analytics
     */
    protected abstract String getScreenName();

    public boolean isRunningOnEmulator() {
        // Matches substrings of the device model name only, so an emulator reporting another model
        // yields false.
        return Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK");
    }

    /**
     * Casts the host to BaseActivity, so calling this from a fragment in any other activity throws
     * ClassCastException.
     */
    public void requestPermission(Callback c, String... permission){
        ((BaseActivity) getActivity()).requestPermission(c, permission);
    }

    protected void enableToolbar(boolean isBackNeeded, View v, String title, @ColorInt int colorSet) {
        // Expects v to contain a Toolbar with id toolbar, which becomes the activity's support
        // action bar with the up indicator always shown.
        mToolBar =(Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable upArrow = ContextCompat.getDrawable(getActivity(),R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // With isBackNeeded, tapping navigation runs the activity's back handling and the arrow is
        // tinted cs_black; otherwise no listener is set here and the arrow takes colorSet, the
        // same color given to the toolbar background below.
        if (isBackNeeded) {
            mToolBar.setNavigationOnClickListener(v1 -> getActivity().onBackPressed());
            upArrow.setColorFilter(ContextCompat.getColor(getActivity(),R.color.cs_black), PorterDuff.Mode.SRC_ATOP);
        } else  {
            upArrow.setColorFilter(colorSet, PorterDuff.Mode.SRC_ATOP);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mToolBar.setBackgroundColor(colorSet);
        mToolBar.setTitle(title);
    }
}
