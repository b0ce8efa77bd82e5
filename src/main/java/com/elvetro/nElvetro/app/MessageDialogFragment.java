/*
 * Shows a simple alert whose title, message and buttons come from fragment arguments. onCreate
 * turns each argument, given either as a String or as a nonzero string resource id, into a field,
 * and onCreateDialog builds the dialog from those fields. When a type argument is present, the
 * resolved title text picks the buttons: a location-settings shortcut, an app-details shortcut or
 * a sign-out confirmation.
 */
package com.elvetro.nElvetro.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

public class MessageDialogFragment extends DialogFragment {
    /**
     * Stays null when the argument is missing, is 0, or is neither a String nor an Integer, and
     * then no message is set.
     */
    private String mMessage;
    private String mTitle;
    private String mType = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must return a Bundle, so the fragment has to be created with arguments.
        Object msg = getArguments().get("com.elvetro.EXTRA_MESSAGE");
        Object title = getArguments().get("com.elvetro.EXTRA_TITLE");
        Object type = getArguments().get("com.elvetro.EXTRA_TYPE");
        if (msg != null) {
            if (msg instanceof String) {
                mMessage = (String) msg;
            }
            else if (msg instanceof Integer && !msg.equals(0)) {
                mMessage = Elvetro.getApp().getString((Integer) msg);
            }
        }
        if (title != null) {
            if (title instanceof String) {
                mTitle = (String) title;
            }
            else if (title instanceof Integer && !title.equals(0)) {
                mTitle = Elvetro.getApp().getString((Integer) title);
            }
        }
        // The type is taken from the title argument whenever a type is given
        if (type != null) {
            if (title instanceof String) {
                mType = (String) title;
            }
            else if (title instanceof Integer && !title.equals(0)) {
                mType = Elvetro.getApp().getString((Integer) title);
            }
        }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (mTitle != null) {
			builder.setTitle(mTitle);
		}
		if (mMessage != null) {
			builder.setMessage(mMessage);
		}

        // With no type argument the dialog gets only a dismiss button that does nothing more.
        if (mType == null) {
            builder.setNeutralButton(R.string.action_got_it, (dialog, id) -> {
            });
        }
        else if (mType.equals(getString(R.string.error_location_services_title))) {
            builder.setPositiveButton(R.string.action_go_to_settings, (dialog, id) -> {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            });
        } else if (mType.equals(getString(R.string.error_location_services_permission_title))) {
            builder.setPositiveButton(R.string.action_go_to_app_settings, (dialog, id) -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            });
        } else {
            // Any other type, such as the title the account screen passes, gives a sign-out
            // confirmation; the host activity must be a StoreListActivity or the casts below
            // throw.
            builder.setPositiveButton(R.string.action_sign_out, (dialog, id) -> {
                Elvetro.getApp().currentUser().signOut();
                ((StoreListActivity)getActivity()).hideStatusBar();
                ((StoreListActivity)getActivity()).hideBadge();
                // A null name with the inclusive flag pops every entry off the back stack.
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }).setNegativeButton(R.string.label_keep_signin,
                    (dialog, id) -> {});
        }

		return builder.create();
	}
}
