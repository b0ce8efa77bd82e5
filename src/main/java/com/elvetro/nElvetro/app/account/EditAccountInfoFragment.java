/*
 * Lets the signed-in user edit first name, last name, email, phone and, optionally, password, with
 * the fields prefilled from the app's current user. Each field is checked when it loses focus, and
 * every field is checked again on Save. Each result is kept as a bit in mErrorFlags, and only a
 * zero mask lets the trimmed values be copied onto the current user and saved. A successful Edit
 * event on the "user" event stream then closes the screen with a back press. While the screen is
 * shown, the host's bottom bar is hidden; the bottom and status bars come back on destroy, or on
 * Save when the activity is finishing.
 */
package com.elvetro.nElvetro.app.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.User;

import java.util.List;
import java.util.regex.Matcher;

import rx.Subscription;
import rx.functions.Action1;

public class EditAccountInfoFragment extends CsFragment implements View.OnFocusChangeListener {

    private EditText mEditFirstName;
    private EditText mEditLastName;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private EditText mEditPhone;
    private Toolbar mToolbar;
    /**
     * Bitmask of the fields that currently fail validation, one FLAG_ bit per field. For example,
     * a blank last name plus a bad phone gives 2 | 8 = 10. Each validate method sets or clears
     * only its own bit.
     */
    private int mErrorFlags;
    private MenuItem mActionSave;

    private static final int FLAG_FIRST_ERROR = 1 << 0;
    private static final int FLAG_LAST_ERROR = 1 << 1;
    private static final int FLAG_EMAIL_ERROR = 1 << 2;
    private static final int FLAG_PHONE_ERROR = 1 << 3;
    private static final int FLAG_PASSWORD_ERROR = 1 << 4;

    @Override
    protected String getScreenName() {
        return "EditAccountInfo";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps the soft keyboard hidden when the window first shows, even though onViewCreated
        // gives focus to the first-name field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Only the fullscreen bit is masked in; 2999 leaves it cleared
        getActivity().getWindow().setFlags(2999, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onSubscribe(List<Subscription> subs, EventBus events) {
        // Only user events reach mUserObserver. A stream error is only logged, and it ends this
        // subscription.
        subs.add(events.filter("user").subscribe(mUserObserver,
                throwable -> Log.e("EditAccountInfo", "RADLOG ERROR subscribing to user: " + throwable.toString())));
    }

    /**
     * Acts only on Edit events with Success status, closing the screen. Any other status,
     * including a failure, leaves the form open and shows no message here.
     */
    private Action1<Event> mUserObserver = event -> {
        switch (event.type) {
            case Edit:
                if (event.status == Status.Success) {
                    getActivity().onBackPressed();
                }
                break;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_account_info, null);

        enableToolbar(true, v, getString(R.string.label_account_info), ContextCompat.getColor(getContext(), R.color.cs_white));

        mEditFirstName = (EditText) v.findViewById(R.id.edit_first_name);
        mEditLastName = (EditText) v.findViewById(R.id.edit_last_name);
        mEditEmail = (EditText) v.findViewById(R.id.edit_email);
        mEditPhone = (EditText) v.findViewById(R.id.edit_text_phone_number);
        mEditPassword = (EditText) v.findViewById(R.id.edit_text_password);
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The password field is not prefilled. saveAccount treats an empty password as a request
        // to keep the existing one.
        final User user = Elvetro.getApp().currentUser();

        mEditFirstName.setText(user.getFirstName());
        mEditFirstName.requestFocus();
        mEditLastName.setText(user.getLastName());
        mEditEmail.setText(user.getEmail());
        mEditPhone.setText(user.getPhone());

        // Every field runs its own check through onFocusChange when it loses focus, so errors
        // appear before Save is tapped.
        mEditFirstName.setOnFocusChangeListener(this);
        mEditLastName.setOnFocusChangeListener(this);
        mEditPassword.setOnFocusChangeListener(this);
        mEditPhone.setOnFocusChangeListener(this);
        mEditEmail.setOnFocusChangeListener(this);


        Drawable closeButton = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(closeButton);
        // Makes the close icon on the toolbar act like the system back button.
        mToolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account_edit, menu);
        mActionSave = menu.findItem(R.id.action_save);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_save:
                saveAccount();
                // When the activity is already closing, the host bars are restored here. Otherwise
                // they stay hidden until onDestroy.
                if (getActivity().isFinishing()) {
                    ((StoreListActivity)getActivity()).showBottomBar();
                    ((StoreListActivity)getActivity()).showStatusBar();
                }
                break;
            default:
                break;
        }
        // Returning false lets normal menu handling continue after this fragment has acted on the
        // item.
        return false;
    }

    private void saveAccount() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view token from this window can hide the keyboard, so the password field's token is
        // used whichever field had focus.
        imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);
        // ensureValidated checks every field again, so a field that was never focused is still
        // judged on its current text.
        if (ensureValidated()) {
            final User user = Elvetro.getApp().currentUser();
            user.setFirstName(mEditFirstName.getText().toString().trim());
            user.setLastName(mEditLastName.getText().toString().trim());
            user.setPhone(mEditPhone.getText().toString().trim());
            user.setEmail(mEditEmail.getText().toString().trim());
            // A blank password field keeps the existing password; only non-empty trimmed input is
            // set.
            if (mEditPassword.getText().toString().trim().length() > 0) {
                user.setPassword(mEditPassword.getText().toString().trim());
            }
            user.saveAccount();
        }
    }

    private boolean ensureValidated() {
        validateFirstName();
        validateLastName();
        validateEmail();
        validatePhone();
        validatePassword();
        // True only when no bit is set. A single failure, such as FLAG_EMAIL_ERROR (4), blocks the
        // save.
        return mErrorFlags == 0;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Checks the view's own focus state, so validation runs only once a field has lost focus.
        if (!v.hasFocus()) {
            switch (v.getId()) {
                case R.id.edit_email:
                    validateEmail();
                    break;
                case R.id.edit_first_name:
                    validateFirstName();
                    break;
                case R.id.edit_last_name:
                    validateLastName();
                    break;
                case R.id.edit_text_phone_number:
                    validatePhone();
                    break;
                case R.id.edit_text_password:
                    // An empty password means keep the current one, so its error and flag are
                    // cleared instead of running the length rule.
                    if (mEditPassword.getText().toString().trim().length() > 0) {
                        validatePassword();
                    } else {
                        mEditPassword.setError(null);
                        mErrorFlags &= ~FLAG_PASSWORD_ERROR;
                    }
                    break;
            }
        }
    }

    private void validateFirstName() {
        if (mEditFirstName.getText().toString().trim().equals("")) {
            mErrorFlags |= FLAG_FIRST_ERROR;
            mEditFirstName.setError(getString(R.string.error_blank));
        } else {
            mEditFirstName.setError(null);
            mErrorFlags &= ~FLAG_FIRST_ERROR;
        }
    }

    private void validateLastName() {
        if (mEditLastName.getText().toString().trim().equals("")) {
            mErrorFlags |= FLAG_LAST_ERROR;
            mEditLastName.setError(getString(R.string.error_blank));
        } else {
            mEditLastName.setError(null);
            mErrorFlags &= ~FLAG_LAST_ERROR;
        }
    }

    private void validatePassword() {
        final String password = mEditPassword.getText().toString().trim();
        // Fails only for a non-empty password under 7 characters on an account where isFacebook()
        // is false. For example, "abc123" (6 characters) fails, while "" or any value of 7 or more
        // characters passes.
        if (password.length() < 7 && !Elvetro.getApp().currentUser().isFacebook() && password.length() != 0) {
            mEditPassword.setError(getString(R.string.error_password_too_short));
            mErrorFlags |= FLAG_PASSWORD_ERROR;
        } else {
            mEditPassword.setError(null);
            mErrorFlags &= ~FLAG_PASSWORD_ERROR;
        }
    }

    private void validateEmail() {
        final String email = mEditEmail.getText().toString().trim();
        // matches() requires the whole trimmed string to fit Patterns.EMAIL_ADDRESS, so an empty
        // field fails.
        final Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
        if (matcher.matches()) {
            mEditEmail.setError(null);
            mErrorFlags &= ~FLAG_EMAIL_ERROR;
        } else {
            mEditEmail.setError(getString(R.string.error_invalid_email));
            mErrorFlags |= FLAG_EMAIL_ERROR;
        }
    }

    private void validatePhone() {
        final String phone = mEditPhone.getText().toString().trim();
        // Only 10 or 11 characters after trimming can pass, and only those lengths go on to the
        // Patterns.PHONE check.
        if (phone.length() < 10 || phone.length() > 11) {
            mErrorFlags |= FLAG_PHONE_ERROR;
            mEditPhone.setError(getString(R.string.error_invalid_phone));
        } else {
            final Matcher matcher = Patterns.PHONE.matcher(phone);
            if (matcher.matches()) {
                // A valid 10-character number has a leading 1 written back into the field, so
                // 5551234567 becomes 15551234567, which saveAccount then reads. An 11-character
                // number is kept as typed.
                if (phone.length() == 10) {
                    String newPhone = "1" + phone;
                    mEditPhone.setText(newPhone);
                }
                mEditPhone.setError(null);
                mErrorFlags &= ~FLAG_PHONE_ERROR;
            } else {
                mErrorFlags |= FLAG_PHONE_ERROR;
                mEditPhone.setError(getString(R.string.error_invalid_phone));
            }
        }
    }

    @Override
    public void onResume() {
        // Keeps the host's bottom bar hidden for as long as this screen is resumed.
        super.onResume();
        ((StoreListActivity)getActivity()).hideBottomBar();
    }

    @Override
    public void onDestroy() {
        // Shows both host bars again as the fragment goes away, undoing the hide in onResume.
        super.onDestroy();
        ((StoreListActivity)getActivity()).showBottomBar();
        ((StoreListActivity)getActivity()).showStatusBar();
    }
}
