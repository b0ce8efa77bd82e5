/*
 * Shows the registration screen and collects an email, phone and password into the app's shared
 * current user before asking it to sign up. Pressing create account first asks the server whether
 * the email is already taken. Only if it is not does signUpUser run the three field validators,
 * whose results are kept as bits in mErrorFlags, and then submit. A Facebook login goes through
 * onActivityResult and the CallbackManager to signInFacebook. A later FacebookSignup in-progress
 * event that carries an access token reopens the form prefilled from Facebook, hides the password
 * and sets mFromFb so the token is kept.
 */
package com.elvetro.nElvetro.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.EmailExist;
import com.elvetro.nElvetro.model.User;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The sign_up fragment where one can register via Facebook or Email.
 */
public class SignUpFragment extends CsFragment implements
        View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Each error kind owns a distinct bit of mErrorFlags, so each validator can set and clear its
     * own bit without touching the others.
     */
    private static final int PASSWORD_ERROR = 0x0010;
    private static final int EMAIL_ERROR = 0x0004;
    private static final int PHONE_ERROR = 0x0008;
    private EditText mEmailView;
    private EditText mPhoneView;
    private EditText mPasswordView;
    private Button mSignUpButton;
    private Button mSignUpWithEmailButton;
    private Button mSignUpWithFbButton;
    private Button mHowItWorksButton;
    private CallbackManager callbackManager;
    /**
     * Holds the bits of the current field errors, and zero means every validated field passed. For
     * example, a bad email with a valid phone and password leaves 0x0004, so ensureValidated
     * returns false.
     */
    private int mErrorFlags;
    private LinearLayout mSignUpEmailButtonLayout;
    private LinearLayout mSignUpEmailEditLayout;
    /**
     * Set to true once a FacebookSignup in-progress event with an access token has shown the form.
     * onCreate resets it to false.
     */
    private boolean mFromFb;

    @Override
    protected String getScreenName() {
        return "Sign Up";
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromFb = false;
    }

    /**
     * The observer of user event bus, to observe the event related to user sign-up.
     */
    private Action1<Event> mUserObserver = new Action1<Event>() {
        @Override
        public void call(final Event event) {
            switch (event.type) {
                case FacebookSignup:
                    // The Facebook-prefilled form is shown only for the in-progress status, and
                    // only when the current user has a non-empty access token.
                    if (event.status == Status.InProgress) {
                        if (!TextUtils.isEmpty(Elvetro.getApp().currentUser().getAccessToken())) {
                            showSignUp(true);
                            mFromFb = true;
                        }
                    }
                    break;
                case SignUp:
                    // Any status other than Success or Failure disables the create button, so a
                    // sign-up already under way cannot be submitted again.
                    if (event.status == Status.Success || event.status == Status.Failure) {
                        mSignUpButton.setEnabled(true);
                    } else {
                        mSignUpButton.setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The callback for Facebook success response, which signifies the facebook sign-up was successful.
     */
    private FacebookCallback mFBCallbackSignUp = new FacebookCallback<LoginResult>() {
        // Reached through the CallbackManager after a successful Facebook login. It calls the same
        // signInFacebook as the sign-in screen, while cancel and error do nothing.
        @Override
        public void onSuccess(final LoginResult loginResult) {
            Elvetro.getApp().currentUser().signInFacebook();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(final FacebookException e) {
        }
    };

    @Override
    protected void onSubscribe(final List<Subscription> subscriptions, final EventBus eventBus) {
        subscriptions.add(eventBus.filter("user").subscribe(mUserObserver, new Action1<Throwable>() {
            @Override
            public void call(final Throwable throwable) {
                Log.e("SignUpFragment", "RADLOG ERROR subscribing to user: " + throwable.toString());
            }
        }));
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        // This event is recorded every time the view is built, before the user has chosen email
        // sign-up.
        mAnalytics.segmentEvent("View signup with email");

        final View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        mSignUpEmailButtonLayout = (LinearLayout) view.findViewById(R.id.view_sign_up_with_email_button);
        mSignUpEmailEditLayout = (LinearLayout) view.findViewById(R.id.view_sign_up_with_email_edittext);
        mSignUpWithFbButton = (Button) view.findViewById(R.id.button_sign_up_fb);
        mSignUpWithEmailButton = (Button) view.findViewById(R.id.button_sign_up_email);
        mHowItWorksButton = (Button) view.findViewById(R.id.button_how_works);
        mSignUpButton = (Button) view.findViewById(R.id.button_create_account_sign_up);
        mPhoneView = (EditText) view.findViewById(R.id.edit_phone_number_sign_up);
        mEmailView = (EditText) view.findViewById(R.id.edit_email_sign_up);
        mPasswordView = (EditText) view.findViewById(R.id.edit_password_sign_up);
        // onActivityResult has to forward to this manager for mFBCallbackSignUp to fire.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, mFBCallbackSignUp);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSignUpWithEmailButton.setOnClickListener(this);
        mSignUpWithFbButton.setOnClickListener(this);
        mHowItWorksButton.setOnClickListener(this);
        mSignUpButton.setOnClickListener(this);
        // The focus listeners validate each field as it loses focus, so errors appear before the
        // create button is pressed.
        mPasswordView.setOnFocusChangeListener(this);
        mPhoneView.setOnFocusChangeListener(this);
        mEmailView.setOnFocusChangeListener(this);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validate the user details
     *
     * @return true if the details are validated successfully.
     */
    private boolean ensureValidated() {
        // All three validators run on every call, so the error text and flag bit of every field
        // are refreshed, not only those of the first field that fails.
        validateEmail();
        validatePhone();
        validatePassword();
        return mErrorFlags == 0x0000;
    }

    /**
     * Validate if the email is already exist on our server or not.
     */
    private void emailValidation() {
        // Asks the server whether the trimmed email exists. The answer arrives asynchronously, so
        // success checks isAdded before it touches the fragment. An existing email opens
        // SignupFailedFragment as a dialog; otherwise signUpUser validates the fields and submits.
        ElvetroApi.getClient().emailValidation(mEmailView.getText().toString().trim(),
                new Callback<EmailExist>() {
                    @Override
                    public void success(final EmailExist emailExist, final Response response) {
                        if (isAdded()) {
                            if (emailExist.exists) {
                                final DialogFragment dialogFragment =
                                        (DialogFragment) Fragment.instantiate(getActivity(), SignupFailedFragment.class.getName());
                                dialogFragment.show(getFragmentManager(), null);
                            } else {
                                signUpUser();
                            }
                        }
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        // The toast uses the application context, which does not depend on this
                        // fragment still being attached.
                        Toast.makeText(Elvetro.getApp(), R.string.error_sign_up, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sign up a user by creating a new user object.
     */
    private void signUpUser() {
        // A null pointer thrown while hiding the keyboard is printed and ignored, so the
        // submission still goes ahead.
        try {
            final InputMethodManager imm = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        } catch (final NullPointerException e) {
            e.printStackTrace();
        }

        if (ensureValidated()) {
            final User user = Elvetro.getApp().currentUser();
            String phoneNumber = mPhoneView.getText().toString().trim();
            // A 10-character number gets a leading 1 and becomes 11 characters. validatePhone
            // accepts only 10 or 11 characters, so an 11-character entry is stored as typed.
            if (phoneNumber.length() == 10) { // If phone number is US number without country code ie +1
                phoneNumber = "1" + phoneNumber;
            }
            user.setPhone(phoneNumber);
            user.setEmail(mEmailView.getText().toString().trim());
            user.setPassword(mPasswordView.getText().toString().trim());
            // On the email path, any access token and provider left on the shared current user are
            // cleared. After a Facebook prefill they are kept.
            if (!mFromFb) {
                user.setAccessToken(null);
                user.setProvider(null);
            }
            user.signUp();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.button_how_works:
                ((StoreListActivity) getActivity()).loadFragmentFromChild(view.getId());
                break;
            case R.id.button_sign_up_fb:
                // Any cached Facebook session is logged out first, so each tap starts a new login.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                LoginManager.getInstance().logInWithReadPermissions(
                        this, Arrays.asList("public_profile", "email"));
                break;
            case R.id.button_sign_up_email:
                showSignUp(false);
                break;
            case R.id.button_create_account_sign_up:
                // Create account starts with the server email check rather than with local
                // validation.
                emailValidation();
                break;
            default:
                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();
    }

    /**
     * Show the sign up form.
     *
     * @param fromFaceBook if true, it means the user has logged in with Facebook
     */
    private void showSignUp(final boolean fromFaceBook) {
        // Swaps the email button layout for the edit fields and resizes the window for the
        // keyboard. On the Facebook path, the password field is hidden, which makes
        // validatePassword skip it. The email is also filled from the current user, and focus
        // moves to the phone field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mSignUpWithEmailButton.setVisibility(View.GONE);
        mSignUpEmailButtonLayout.setVisibility(View.GONE);
        mSignUpEmailEditLayout.setVisibility(View.VISIBLE);
        if (fromFaceBook) {
            mPasswordView.setVisibility(View.GONE);
            mEmailView.setText(Elvetro.getApp().currentUser().getEmail());
            mPhoneView.requestFocus();
        }
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if (!hasFocus) { // On focus out, validate the edit text.
            // Each field checks only itself here. ensureValidated reruns all three checks at
            // submit time.
            switch (view.getId()) {
                case R.id.edit_phone_number_sign_up:
                    validatePhone();
                    break;
                case R.id.edit_email_sign_up:
                    validateEmail();
                    break;
                case R.id.edit_password_sign_up:
                    validatePassword();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Validate the password input.
     */
    private void validatePassword() {
        // A hidden password field, as on the Facebook path, is not checked and its bit is left as
        // it was. Length is counted after trimming, so 7 characters is the shortest password
        // accepted.
        if (mPasswordView.getVisibility() != View.GONE) {
            final String password = mPasswordView.getText().toString().trim();
            if (password.length() < 7) {
                mPasswordView.setError(getString(R.string.error_password_too_short));
                mErrorFlags |= PASSWORD_ERROR;
            } else {
                mPasswordView.setError(null);
                mErrorFlags &= ~PASSWORD_ERROR;
                mAnalytics.segmentEvent("Signup Password Added");
            }
        }
    }

    /**
     * Validate email input.
     */
    private void validateEmail() {
        final String email = mEmailView.getText().toString().trim();

        // A match clears both the error text and the email bit. Anything else, including empty
        // text, sets both.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mAnalytics.segmentEvent("Signup Email Added");
            mEmailView.setError(null);
            mErrorFlags &= ~EMAIL_ERROR;
        } else {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mErrorFlags |= EMAIL_ERROR;
        }
    }

    /**
     * Validate the phone number input.
     */
    private void validatePhone() {
        final String phone = mPhoneView.getText().toString().trim();
        // The phone must match Patterns.PHONE and be 10 or 11 characters long after trimming, so a
        // 9-character number fails even when it matches the pattern. The analytics event fires on
        // every pass, including repeat passes from focus changes and from submit.
        if (Patterns.PHONE.matcher(phone).matches() && phone.length() > 9 && phone.length() < 12) {
            mAnalytics.segmentEvent("Signup Phone Number Added");
            mPhoneView.setError(null);
            mErrorFlags &= ~PHONE_ERROR;
        } else {
            mErrorFlags |= PHONE_ERROR;
            mPhoneView.setError(getString(R.string.error_invalid_phone));
        }
    }
}
