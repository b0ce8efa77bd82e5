/*
 * Takes an email address and asks the current user object to send a password reset for it. The
 * outcome comes back as ForgotPassword events on the "user" event stream. Tapping the reset button
 * and pressing the keyboard action both go through resetPassword, which ignores a blank field. The
 * event handler then drives the button: it is disabled while the request is in progress. On
 * success it is faded and the instructions are shown. On failure or error it is restored and a
 * toast appears.
 */
package com.elvetro.nElvetro.app.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class ForgotPasswordFragment extends CsFragment implements View.OnClickListener, TextView.OnEditorActionListener, Action1<Event> {

    private TextView mInstructionsView;
    private EditText mEmailView;
    private Button mResetButton;

    @Override
    protected String getScreenName() {
        return "Forgot Password";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalytics.segmentEvent("View Forgot Password");
    }

    @Override
    protected void onSubscribe(List<Subscription> subs, EventBus events) {
        // This fragment is its own observer through call(). A stream error is only logged.
        subs.add(events.filter("user").subscribe(this, throwable -> Log.e("ForgotPasswordFragment", "RADLOG ERROR subscribing to user: " + throwable.toString())));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forgot_password, null);
        enableToolbar(true, v, getString(R.string.label_forgot_password), ContextCompat.getColor(getActivity(), R.color.cs_white));
        mEmailView = (EditText) v.findViewById(R.id.edit_text_email);
        mInstructionsView = (TextView) v.findViewById(R.id.instructions_view);
        mResetButton = (Button) v.findViewById(R.id.button_reset_password);
        mEmailView.setOnEditorActionListener(this);
        mResetButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_forgot_password);
    }

    @Override
    public void onClick(View v) {
        resetPassword();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event means an IME action such as Done. For a hardware Enter key only the
        // key-down triggers, so one press does not send twice.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            resetPassword();
        }
        // Always consumes the action, so the keyboard's default handling for it does not also run.
        return true;
    }

    private void resetPassword() {
        // Reset password
        String email = mEmailView.getText().toString().trim();
        // A blank or whitespace-only entry does nothing: no analytics event and no request.
        if (!TextUtils.isEmpty(email)) {
            mAnalytics.segmentEvent("Sent Forgot Password", "username", email);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
            Elvetro.getApp().currentUser().forgetPassword(email);
        }
    }

    @Override
    public void call(Event event) {
        // Other event types on the user stream are ignored.
        if (event.type == Type.ForgotPassword) {
            switch (event.status) {
                case Success:
                    mResetButton.setEnabled(true);
                    mInstructionsView.setVisibility(View.VISIBLE);
                    // On success the button is enabled again but left at half opacity, so it looks
                    // used while still allowing a resend.
                    mResetButton.setAlpha(0.50f);
                    break;
                case Failure:
                    mResetButton.setEnabled(true);
                    mResetButton.setAlpha(1.0f);
                    Toast.makeText(Elvetro.getApp(), R.string.error_forgetpassword, Toast.LENGTH_SHORT).show();
                    break;
                case Error:
                    mResetButton.setEnabled(true);
                    mResetButton.setAlpha(1.0f);
                    Toast.makeText(Elvetro.getApp(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                    break;
                case InProgress:
                    mResetButton.setEnabled(false);
                    break;
            }
        }
    }

}
