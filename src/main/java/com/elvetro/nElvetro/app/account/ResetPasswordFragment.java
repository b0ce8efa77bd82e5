/*
 * Lets a user choose a new password using a reset token passed in the fragment arguments.
 * ResetButton compares the two fields on every edit. It fades the button and makes it unclickable
 * until both fields match and are at least 7 characters once spaces are removed. resetPassword
 * repeats those checks before sending the token and password through the current user.
 * ResetPassword and SignIn events from the "user" stream then decide the next screen. A successful
 * reset signs in when an email is known, or opens sign-in otherwise; a successful sign-in swaps in
 * the account info screen.
 */
package com.elvetro.nElvetro.app.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Type;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ResetPasswordFragment extends CsFragment implements TextWatcher, View.OnClickListener, Action1<Event> {

    private EditText mPasswordView;
    private EditText mPassword2View;
    private Button mResetButton;
    /**
     * Read once in onCreate, which needs the arguments to be set. If the key is absent this stays
     * null and is passed on as is.
     */
    private String mPasswordToken;

    @Override
    protected String getScreenName() {
        return "Reset Password";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPasswordToken = getArguments().getString("com.elvetro.EXTRA_PASSWORD_TOKEN");
        mAnalytics.segmentEvent("View Password Reset");
    }

    @Override
    protected void onSubscribe(List<Subscription> subs, EventBus events) {
        subs.add(events.filter("user").subscribe(this, throwable -> Log.e("ResetPasswordFragment", "RADLOG ERROR subscribing to user: " + throwable.toString())));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reset_password, null);

        enableToolbar(true, v, getString(R.string.label_reset_password), ContextCompat.getColor(getActivity(), R.color.cs_white));
        mPasswordView = (EditText) v.findViewById(R.id.edit_password);
        mPassword2View = (EditText) v.findViewById(R.id.edit_password_2);
        mResetButton = (Button) v.findViewById(R.id.button_reset_password);
        mPassword2View.addTextChangedListener(this);
        mPasswordView.addTextChangedListener(this);
        mResetButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        Log.d("ResetPasswordFragment", "onClick");
        resetPassword();
    }

    // TextWatcher callbacks for both password fields
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both onTextChanged and afterTextChanged recompute the button state. The result depends
        // only on the current text, so running it twice per edit changes nothing.
        ResetButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
        ResetButton();
    }

    private void resetPassword() {
        // Make sure the passwords match
        if (mResetButton.isEnabled()) {
            // Every space is removed, not just those at the ends. For example, "abc 1234" becomes
            // "abc1234" (7 characters) and passes the length rule; ResetButton strips spaces the
            // same way, so the two agree.
            String password = mPasswordView.getText().toString().replaceAll(" ", "").trim();
            String password2 = mPassword2View.getText().toString().replaceAll(" ", "").trim();
            // Length is checked before matching, so a short password shows its error only on the
            // first field, even if the second one differs.
            if (password.length() < 7) {
                mPasswordView.setError(getString(R.string.error_password_too_short));
            } else if (!password.equals(password2)) {
                mAnalytics.segmentEvent("Password Reset Typo");
                mPassword2View.setError(getString(R.string.error_password_match));
            } else {

                // Reset the password
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPassword2View.getWindowToken(), 0);
                Elvetro.getApp().currentUser().resetPassword(mPasswordToken, password);
            }
        }

    }

    private void ResetButton() {
        String password = mPasswordView.getText().toString().replaceAll(" ", "").trim();
        String password2 = mPassword2View.getText().toString().replaceAll(" ", "").trim();
        // The button stays faded unless both stripped values are equal and at least 7 long.
        // "secret1" in both fields enables it, while "secret1"/"secret2" or "abc"/"abc" do not.
        if(password.length() < 7 || !password.equals(password2)){
            mResetButton.setAlpha(.5f);
            mResetButton.setClickable(false);
        }else{
            mResetButton.setAlpha(1f);
            mResetButton.setClickable(true);
        }
    }


    @Override
    public void call(Event event) {
        if (event.type == Type.ResetPassword) {
            switch (event.status) {
                case Success:
                    // If email exists, sign in.
                    // Otherwise, bounce to Sign In fragment
                    Toast.makeText(Elvetro.getApp(), R.string.success_password_change, Toast.LENGTH_SHORT).show();
                    // With a known email the user is signed in directly. Otherwise the sign-in
                    // screen is opened on top of this one.
                    if (Elvetro.getApp().currentUser().getEmail() != null) {
                        Elvetro.getApp().currentUser().signIn();
                    } else {
                        bounceToSignIn();
                    }
                    mResetButton.setEnabled(true);
                    break;
                case Failure:
                    mResetButton.setEnabled(true);
                    Toast.makeText(Elvetro.getApp(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                    break;
            }
        } else if (event.type == Type.SignIn) {
            switch (event.status) {
                case Success:
                    // commitAllowingStateLoss lets the swap go through even if the event arrives
                    // after the activity saved its state, where commit() would throw. The change
                    // may then be lost on restore.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, Fragment.instantiate(getContext(), AccountInfoFragment.class.getName()))
                            .commitAllowingStateLoss();
                    break;
            }
        }
    }

    /**
     * Slides SignUpInFragment up over content_frame with EXTRA_TYPE set to 1. It is added to the
     * back stack, so pressing back returns to this screen.
     */
    public void bounceToSignIn() {
        final Bundle args = new Bundle();
        args.putInt("com.elvetro.EXTRA_TYPE", 1);
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_up, 0, 0, 0)
                .add(R.id.content_frame, Fragment.instantiate(getContext(), SignUpInFragment.class.getName(), args))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This screen adds no options menu items.
        setHasOptionsMenu(false);
    }
}
