/*
 * Displays the signed-in user's name, email and phone, and offers sign-out and an edit action.
 * onCreateView inflates the layout, finds the fields and installs the toolbar as the support
 * action bar; onViewCreated then wires the sign-out listener and fills the fields from the current
 * user. Sign-out runs at once unless the model cache reports pending pickups, in which case
 * MessageDialogFragment is shown and its confirm button repeats the same sign-out steps. The edit
 * menu item swaps in EditAccountInfoFragment on the back stack.
 */
package com.elvetro.nElvetro.app.account;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.MessageDialogFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;

public class AccountEditFragment extends CsFragment {
	private MenuItem mActionEdit;
	private TextView mEmailView;
	private TextView mPhoneView;
	private TextView mFirstNameView;
	private TextView mLastNameView;
    private Button mSignOutButton;
    private Toolbar mToolbar;

	@Override protected String getScreenName() {
		return "Account Edit";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the framework would not call onCreateOptionsMenu or route menu clicks here.
		setHasOptionsMenu(true);

		// Keeps the soft keyboard hidden, since this screen only displays text.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so layout params from the container are not applied to the
		// root view.
		View v = inflater.inflate(R.layout.fragment_edit_account, null);
        enableToolbar(true, v, getString(R.string.label_account_info),
                ContextCompat.getColor(getContext(), R.color.cs_white));
		mFirstNameView = (TextView)v.findViewById(R.id.text_first_name);
		mLastNameView = (TextView)v.findViewById(R.id.text_last_name);
		mEmailView = (TextView)v.findViewById(R.id.text_email);
		mPhoneView = (TextView)v.findViewById(R.id.text_phone_number);
        mSignOutButton = (Button)v.findViewById(R.id.button_sign_out);
        mToolbar = (Toolbar)v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow behaves like the system back button.
        mToolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
		return v;
	}

    /**
     * Only the sign-out button id is handled; clicks from any other view fall through the switch
     * and do nothing.
     */
    private View.OnClickListener mButtonListener = v -> {
        switch (v.getId()) {
            case R.id.button_sign_out:
                // With pickups pending, sign-out waits for the dialog, which lets the user sign
                // out or keep the session.
                if (TemporaryModelCache.INSTANCE.hasPendingPickups()) {
                    Bundle args = new Bundle();
                    args.putInt("com.elvetro.EXTRA_TITLE", R.string.alert_title);
                    args.putInt("com.elvetro.EXTRA_MESSAGE", R.string.alert_message);
                    // Because a type is present, the dialog takes its type from the title text
                    // and, unless that matches one of its location titles, shows sign-out and
                    // keep-signed-in buttons.
                    args.putInt("com.elvetro.EXTRA_TYPE", R.string.alert);
                    DialogFragment f = (DialogFragment) Fragment.instantiate(getActivity(),
                            MessageDialogFragment.class.getName(), args);
                    f.show(getFragmentManager(), "network");
                } else {
                    // Signs out, clears the status bar and badge on the host, which must be a
                    // StoreListActivity, then pops the whole back stack to leave the account
                    // screens.
                    Elvetro.getApp().currentUser().signOut();
                    ((StoreListActivity)getActivity()).hideStatusBar();
                    ((StoreListActivity)getActivity()).hideBadge();
                    getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                break;
        }
    };

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        mSignOutButton.setOnClickListener(mButtonListener);
        // populateViews uses the view fields set in onCreateView, which runs before this method.
        populateViews();
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.account_info, menu);
		mActionEdit = menu.findItem(R.id.action_edit);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_edit:
			Fragment f = Fragment.instantiate(getActivity(), EditAccountInfoFragment.class.getName());
			// Adding to the back stack lets back return to this screen after editing.
			getFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
				.replace(R.id.content_frame, f)
				.addToBackStack(null)
				.commit();
			break;
		}
		// The superclass result is returned even when the edit item was handled here.
		return super.onOptionsItemSelected(item);
	}

	private void populateViews() {
		User user = Elvetro.getApp().currentUser();
		mFirstNameView.setText(user.getFirstName());
		mLastNameView.setText(user.getLastName());
		mEmailView.setText(user.getEmail());
		// Shows the phone number in the form User formats for display, not its stored value.
		mPhoneView.setText(user.getFormattedPhoneDisplay());
	}
}
