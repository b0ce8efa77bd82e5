/*
 * Hosts a full-screen page where the user claims a promo code for the device rather than for a
 * store cart. The activity adds ClaimFragment only on first creation. The fragment sends the
 * trimmed code together with the device id. The reply either carries an error message, shown as a
 * toast, or a title and subtitle that are revealed above the field. The button and the keyboard
 * action both lead to the same claimCode call.
 */
package com.elvetro.nElvetro.app.promo;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.BaseActivity;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.PromoCode;
import com.elvetro.nElvetro.network.ElvetroApi;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClaimPromotionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_frame);

        // On recreation the fragment manager restores the existing ClaimFragment, so adding one
        // here again would put a second copy in content_frame.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            Fragment fragment = Fragment.instantiate(this, ClaimFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    public static class ClaimFragment extends CsFragment implements View.OnClickListener, TextView.OnEditorActionListener {

        @Override
        protected String getScreenName() {
            return "Claim Promotions";
        }

        private TextView mPromoTitleView, mPromoSubtitleView;
        private EditText mPromoCodeView;
        private Button mPromoButton;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflated with no parent, so the layout root's own layout parameters are not resolved
            // against the frame.
            View view = inflater.inflate(R.layout.fragment_claim_promotion, null);

            mPromoTitleView = (TextView)view.findViewById(R.id.title);
            mPromoSubtitleView = (TextView)view.findViewById(R.id.subtitle);
            mPromoCodeView = (EditText)view.findViewById(R.id.edit_promo_code);
            mPromoButton = (Button)view.findViewById(R.id.button_promo);

            mPromoButton.setOnClickListener(this);
            mPromoCodeView.setOnEditorActionListener(this);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Keep the soft keyboard hidden when the screen opens
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        private void claimCode() {
            final String code = mPromoCodeView.getText().toString().trim();
            // An empty or spaces-only field sends no request.
            if (!code.equals("")) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPromoCodeView.getWindowToken(), 0);
                // The claim is tied to the device id, not to a store or a cart.
                PromoCode promoCode = new PromoCode(Elvetro.DEVICE_ID);
                ElvetroApi.getClient().claimPromotion(code, promoCode, new Callback<PromoCode>() {
                    @Override
                    public void success(PromoCode promoCode, Response response) {
                        // Replies that arrive after the screen has left the resumed state are
                        // dropped, because the views and getActivity may no longer be usable.
                        if (isResumed()) {
                            // A successful HTTP reply can still reject the code; a non-null
                            // errorMessage marks that case and is shown as it is.
                            if (promoCode.errorMessage != null) {
                                Toast.makeText(getActivity(), promoCode.errorMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                // mAnalytics is inherited, not declared in this class; the event
                                // records both the code and the promotion type from the reply.
                                mAnalytics.segmentEvent("Claim Promotion", "promo-code", code, "type", promoCode.type);
                                // The title and subtitle are made visible only once a code is
                                // accepted.
                                mPromoTitleView.setVisibility(View.VISIBLE);
                                mPromoTitleView.setText(promoCode.title);
                                mPromoSubtitleView.setVisibility(View.VISIBLE);
                                mPromoSubtitleView.setText(promoCode.subtitle);
                                Toast.makeText(getActivity(), R.string.promo_code_accepted, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isResumed()) {
                            Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            claimCode();
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard action button delivers a null event, while a hardware Enter key
            // delivers a down and then an up event; claiming only on null or ACTION_DOWN sends one
            // request per press.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                claimCode();
            }
            // Returning true consumes every editor action, so default handling such as moving
            // focus never runs.
            return true;
        }
    }
}
