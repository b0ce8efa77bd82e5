/*
 * Asks for a PIN in an alert dialog and reports the outcome through the CB callback, which must be
 * set before a button is pressed; with no callback nothing is reported. OK passes the typed text
 * to onOk, and Cancel, Back or an outside touch each lead to a single onCancel, with mOkClicked
 * keeping onDismiss from repeating a button's report.
 */
package com.elvetro.nElvetro.app.cart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.elvetro.nElvetro.R;

public class PinDialogFragment extends DialogFragment {

    public interface CB {
        void onOk(String pin);
        void onCancel();
    }

    /**
     * Stays null until setCallback is called; while null, neither the buttons nor onDismiss report
     * anything.
     */
    private CB mCallback;
    /**
     * True once either button has reported, so onDismiss does not report a second time.
     */
    private boolean mOkClicked = false;

    public void setCallback(CB callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = View.inflate(getActivity(), R.layout.view_pin_dialog, null);
        final EditText editText = (EditText) content.findViewById(R.id.edit_pin);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.cart_pin_required)
                .setView(content)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    if (mCallback != null) {
                        mOkClicked = true;
                        // Passes the text exactly as typed, which may be empty, with no check made
                        // here.
                        mCallback.onOk(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    if (mCallback != null) {
                        // The cancel is reported here, so the onDismiss which follows must not repeat it.
                        mOkClicked = true;
                        mCallback.onCancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Back presses and outside touches reach only this method, so a cancel is reported here
        // unless a button has already reported.
        if (mCallback != null && !mOkClicked) mCallback.onCancel();
    }
}
