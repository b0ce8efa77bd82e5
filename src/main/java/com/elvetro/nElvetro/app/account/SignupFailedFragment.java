package com.elvetro.nElvetro.app.account;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elvetro.nElvetro.R;

/**
 * Shown by the sign-up form when the server says the email already has an account.
 */
public class SignupFailedFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_signup_failed)
                .setMessage(R.string.text_signup_failed)
                .setPositiveButton(R.string.action_ok, null)
                .create();
    }
}
