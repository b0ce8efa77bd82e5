/*
 * Shows a dialog where the user types a promo code and applies it to the cart of one store. The
 * host must call setStoreId before showing it, and the id survives recreation through the saved
 * state under the key "storeId". Save sends the trimmed code to the cart claim call, and the
 * returned cart decides success. On success it refreshes delivery for that store, posts a promo
 * success event on the app event bus and closes the dialog. A mismatch or a network failure only
 * shows a toast.
 */
package com.elvetro.nElvetro.app.promo;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.DeliveryManager;
import com.elvetro.nElvetro.model.PromoCode;
import com.elvetro.nElvetro.network.ElvetroApi;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment for claiming promo code.  Show as modal window.
 */
public class ClaimPromoFragment extends DialogFragment {

    @Inject
    protected Analytics mAnalytics;
    @Inject
    protected DeliveryManager mDeliveryManager;

    private EditText mPromoCodeView;
    private TextView mSave, mCancel;
    /**
     * Store whose cart the code is claimed against; it is null until setStoreId is called or it is
     * read back from saved state.
     */
    private String storeId;

    /**
     * Injection runs in the constructor, so instances that the system rebuilds through the
     * no-argument constructor also get mAnalytics and mDeliveryManager.
     */
    public ClaimPromoFragment() {
        Elvetro.getApp().getScope().inject(this);
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_claim_promotion, container, false);

        mPromoCodeView = (EditText)v.findViewById(R.id.edit_promo_code);
        mSave = (TextView)v.findViewById(R.id.text_save);
        mCancel = (TextView)v.findViewById(R.id.text_cancel);

        mSave.setOnClickListener(mSaveListener);
        mCancel.setOnClickListener(mCancelListener);

        // Removes the dialog title bar; window features must be requested before the dialog's
        // content is set, which is why this happens while the view is being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // After recreation the value passed to setStoreId is gone, so it is read back from the
        // bundle written by onSaveInstanceState under the same key.
        if (savedInstanceState != null) {
            storeId = savedInstanceState.getString("storeId");
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("storeId", storeId);
    }

    OnClickListener mSaveListener = v -> {
        claimCode();
    };

    OnClickListener mCancelListener = v -> {
        dismissAllowingStateLoss();
    };

    private void claimCode() {
        // Surrounding spaces are dropped, so "  SAVE10 " is sent as "SAVE10", and a field of only
        // spaces sends nothing.
        final String code = mPromoCodeView.getText().toString().trim();
        final Activity activity = getActivity();
        // The activity is captured once so the callback can still show toasts with it; nothing is
        // sent when the code is empty or the fragment is detached.
        if (!code.equals("") && activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPromoCodeView.getWindowToken(), 0);
            PromoCode.Request promoCode = new PromoCode.Request();
            promoCode.promoCode = code;
            ElvetroApi.getClient().claimPromotionFromCart(storeId, code, promoCode, new Callback<Cart>() {
                @Override
                public void success(Cart cart, Response response) {
                    // A successful reply is not enough: the code counts as applied only if the
                    // returned cart carries it as its promo code or its delivery promo code, e.g.
                    // "FREESHIP" matching deliveryPromoCode.
                    if ((cart.promoCode != null && cart.promoCode.equals(code)) ||
                            (cart.deliveryPromoCode != null && cart.deliveryPromoCode.equals(code))) {
                        mAnalytics.segmentEvent("Claim Promotion", "promo-code", code);
                        mDeliveryManager.updateDelivery(storeId);
                        Toast.makeText(activity, R.string.promo_code_accepted, Toast.LENGTH_SHORT).show();
                        Elvetro.getApp().getEventBus().event(new Event<>("promo", Type.Promo, Status.Success));
                        // The reply can arrive after the dialog was closed, so dismissing is
                        // skipped when the fragment is no longer added.
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    } else {
                        // Uses the server's message body when the cart has one, and a fixed text
                        // otherwise.
                        String message = cart.getMessage() != null && cart.getMessage().messageBody != null ? cart.getMessage().messageBody : "Promotion Code Not Found";
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (isResumed()) {
                        Toast.makeText(activity, R.string.promo_code_not_found, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
