/*
 * Shows the sign-in screen and turns taps into sign-in requests on the app's shared current user,
 * either with a typed email and password or through a Facebook login. The Facebook path has three
 * steps. The button starts a LoginManager login, the result comes back through onActivityResult
 * into the CallbackManager built in onCreateView, and the registered callback then asks the
 * current user to sign in with Facebook. Progress comes back as events on the "user" bus that
 * onSubscribe hooks up. These events enable or disable the sign-in button and close the screen
 * once sign-in is done.
 */
package com.elvetro.nElvetro.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.User;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The sign_in screen, where one can choose to authenticate via Facebook or Email.
 */
public class SignInFragment extends CsFragment{

    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mSignInButton;
    private Button mSignInWithEmailButton;
    private Button mSignInWithFbButton;
    private Button mHowItWorksButton;
    private Button mForgotPasswordButton;
    /**
     * Routes Facebook login results to mFBCallbackSignIn. It is created in onCreateView, which has
     * to run before onActivityResult uses it.
     */
    private CallbackManager callbackManager;
    /**
     * The email button hides this layout and shows mSignInEmailEditLayout, which reveals the email
     * and password fields.
     */
    private LinearLayout mSignInEmailButtonLayout;
    private LinearLayout mSignInEmailEditLayout;

    /**
     * The on click listener of SignIn fragment
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.button_sign_in:
                    signInUser();
                    break;
                case R.id.button_sign_in_fb:
                    // Any cached Facebook session is logged out first, so each tap starts a new
                    // login that asks for the profile and email permissions.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    LoginManager.getInstance().logInWithReadPermissions(
                            SignInFragment.this, Arrays.asList("public_profile", "email"));
                    break;
                case R.id.button_sign_in_email:
                    // The window is resized for the keyboard so the fields shown below stay
                    // reachable while typing. The email button and its layout are hidden and the
                    // edit fields are shown in their place.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    mSignInWithEmailButton.setVisibility(View.GONE);
                    mSignInEmailButtonLayout.setVisibility(View.GONE);
                    mSignInEmailEditLayout.setVisibility(View.VISIBLE);
                    break;
                // Both informational buttons pass their own view id to the host activity. The host
                // has to be a StoreListActivity, or the cast fails.
                case R.id.button_how_works:
                    ((StoreListActivity) getActivity()).loadFragmentFromChild(v.getId());
                    break;
                case R.id.button_forgot_password:
                    ((StoreListActivity) getActivity()).loadFragmentFromChild(v.getId());
                    break;
            }
        }
    };
    /**
     * The observer of user event bus, to observe the event related to user sign-in.
     */
    private Action1<Event> mUserObserver = new Action1<Event>() {

        @Override
        public void call(final Event event) {
            // Events pass through the "user" filter, and only UserSignedIn and SignIn are acted
            // on. Any other type is ignored.
            switch (event.type) {
                case UserSignedIn:
                    // A completed sign-in closes this screen by going back, while it is shown.
                    if (event.status == Status.True && isResumed()) {
                        getActivity().onBackPressed();
                    }
                    break;
                // The button stays disabled for any status other than Success or Failure, so a
                // sign-in already under way cannot be started again. Either outcome makes the
                // button tappable again.
                case SignIn:
                    if (event.status == Status.Success || event.status == Status.Failure) {
                        mSignInButton.setEnabled(true);
                    } else {
                        mSignInButton.setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The callback for Facebook success response, which signifies the facebook sign-in was successful.
     */
    private FacebookCallback mFBCallbackSignIn = new FacebookCallback<LoginResult>() {
        // Runs after the CallbackManager relays a successful login from onActivityResult. Cancel
        // and error do nothing and leave the screen as it was.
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
    protected String getScreenName() {
        return "Sign In";
    }

    @Override
    protected void onSubscribe(final List<Subscription> subscriptions, final EventBus eventBus) {
        // Only events that pass the "user" filter reach mUserObserver. An error on the stream is
        // only logged.
        subscriptions.add(eventBus.filter("user").subscribe(mUserObserver, new Action1<Throwable>() {
            @Override
            public void call(final Throwable throwable) {
                Log.e("SignInFragment", "RADLOG ERROR subscribing to user: " + throwable.toString());
            }
        }));
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        mSignInEmailButtonLayout = (LinearLayout) view.findViewById(R.id.view_sign_in_with_email_button);
        mSignInEmailEditLayout = (LinearLayout) view.findViewById(R.id.view_sign_in_with_email_edittext);
        mSignInWithEmailButton = (Button) view.findViewById(R.id.button_sign_in_email);
        mEmailView = (EditText) view.findViewById(R.id.edit_email);
        mPasswordView = (EditText) view.findViewById(R.id.edit_password);
        mSignInButton = (Button) view.findViewById(R.id.button_sign_in);
        mSignInWithFbButton = (Button) view.findViewById(R.id.button_sign_in_fb);
        mHowItWorksButton = (Button) view.findViewById(R.id.button_how_works);
        mForgotPasswordButton = (Button) view.findViewById(R.id.button_forgot_password);
        mForgotPasswordButton.setOnClickListener(mButtonClickListener);
        mSignInButton.setOnClickListener(mButtonClickListener);
        mSignInWithEmailButton.setOnClickListener(mButtonClickListener);
        mHowItWorksButton.setOnClickListener(mButtonClickListener);
        mSignInWithFbButton.setOnClickListener(mButtonClickListener);
        // A new CallbackManager is made each time the view is built. It is registered on the
        // process-wide LoginManager together with this fragment's callback.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, mFBCallbackSignIn);
        return view;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what lets a Facebook login result reach
        // mFBCallbackSignIn.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();
    }

    /**
     * Sign-in a user
     */
    private void signInUser() {

        // The keyboard is hidden before submitting. Nothing is validated in this method.
        final InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        final User user = Elvetro.getApp().currentUser();
        // Leading and trailing spaces are dropped from both values before they are stored on the
        // shared current user. The outcome arrives later as SignIn and UserSignedIn events.
        user.setEmail(mEmailView.getText().toString().trim());
        user.setPassword(mPasswordView.getText().toString().trim());
        user.signIn();
    }
}
