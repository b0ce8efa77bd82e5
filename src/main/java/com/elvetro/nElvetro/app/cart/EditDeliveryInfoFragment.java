/*
 * Lets the user edit the phone number and delivery note stored on one store's delivery quote.
 * onCreate reads the store id from the arguments and loads the quote from mDeliveryManager when a
 * delivery exists. onViewCreated fills the fields from that quote, falling back to the current
 * user's phone. The save action checks the phone length, adds a leading "1" to 10-character
 * numbers, writes the quote back, posts a Handoff success event and pops the back stack. The
 * hosting StoreListActivity's bottom bar is hidden in onCreate and shown again in onDestroy.
 */
package com.elvetro.nElvetro.app.cart;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.QuoteResponse;

/**
 * Fragment that allows the user to edit the delivery phone number
 * and delivery instructions
 */

public class EditDeliveryInfoFragment extends CsFragment {
    private Toolbar mToolBar;
    /**
     * Store id taken from the fragment arguments; it is the key both for loading the quote and for
     * saving it back.
     */
    private String mStoreId;
    private EditText mPhoneNumber;
    private EditText mDeliveryinstructions;
    /**
     * Stays null when the store has no delivery, in which case the fields are not prefilled and
     * the save action does nothing.
     */
    private QuoteResponse quoteResponse;

    @Override
    protected String getScreenName() {
        return "Edit Delivery Info";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments carrying the store id; getArguments() returning null would throw
        // here.
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        ((StoreListActivity) getActivity()).hideBottomBar();

        // The quote is fetched only when a delivery exists for this store.
        if (mDeliveryManager.hasDelivery(mStoreId)) {
            quoteResponse = mDeliveryManager.getDeliveryQuote(mStoreId);
        }

        // Needed for onCreateOptionsMenu to be called and the save item to appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_edit_delivery_info, null);
        enableToolbar(true, view, getString(R.string.action_edit_delivery_info), ContextCompat.getColor(getContext(), R.color.cs_white));

        mPhoneNumber = (EditText) view.findViewById(R.id.edit_phone);
        mDeliveryinstructions = (EditText) view.findViewById(R.id.edit_delivery_instructions);
        // Returning true only for a release over the right drawable consumes that touch; any other
        // touch returns false so the EditText still handles typing and cursor moves. Index 2 of
        // getCompoundDrawables() is the right drawable, which the layout has to supply.
        mDeliveryinstructions.setOnTouchListener((v, event) -> {
            boolean touched = false;
            //open dialog when user clicks on the right compound drawable
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The hit zone is the drawable's width measured back from the view's right edge:
                // with a right of 1000 and a drawable width of 60, any raw x of 940 or more opens
                // the dialog.
                if (event.getRawX() >= (mDeliveryinstructions.getRight() - mDeliveryinstructions.getCompoundDrawables()[2].getBounds().width())) {
                    touched = true;
                    showInfoDialog();
                }
            }
            return touched;
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //set up view fields from stored information
        if (quoteResponse != null) {
            // A phone already on the quote wins over the profile phone; if both are null the field
            // keeps its layout default.
            if (quoteResponse.phoneNumber != null) {
                mPhoneNumber.setText(quoteResponse.phoneNumber);
            } else if (Elvetro.getApp().currentUser().getPhone() != null) {
                mPhoneNumber.setText(Elvetro.getApp().currentUser().getPhone());
            }
            if (quoteResponse.note != null) {
                mDeliveryinstructions.setText(quoteResponse.note);
            }

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                 //add country code number to phone number if needed
                if (quoteResponse != null && validatePhone()) {
                    // A 10-character entry such as "2125550000" is stored as "12125550000"; an
                    // 11-character entry is stored exactly as typed.
                    quoteResponse.phoneNumber = (mPhoneNumber.getText().toString().length() == 10 ? "1" + mPhoneNumber.getText().toString() : mPhoneNumber.getText().toString());
                    // The note is trimmed before saving; the phone number is not.
                    quoteResponse.note = mDeliveryinstructions.getText().toString().trim();
                    mDeliveryManager.saveDeliveryQuote(quoteResponse, mStoreId);
                    // The event goes out only after the quote is saved, so subscribers that react
                    // to it read the updated quote.
                    Elvetro.getApp().getEventBus().event(new Event<>("delivery", Type.Handoff, Status.Success));
                    getFragmentManager().popBackStack();
                }
                break;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((StoreListActivity) getActivity()).showBottomBar();
    }

    /**
     * Checks only the length, 10 to 11 characters, not whether they are digits; a 9-character
     * entry fails, moves focus to the field and shows the error text on it.
     */
    private boolean validatePhone() {
        String phone = mPhoneNumber.getText().toString();
        if (phone.length() >= 10 && phone.length() <= 11) {
            return true;
        } else {
            mPhoneNumber.requestFocus();
            mPhoneNumber.setError(getString(R.string.error_invalid_phone));
            return false;
        }
    }

    private void showInfoDialog() {
        // The keyboard is hidden first so it does not cover the dialog; the soft-input mode below
        // keeps it hidden while the dialog is open.
        hideKeyboard();
        final Dialog mDialog = new Dialog(getActivity());
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.view_info_dialog);
        // A transparent window background lets the dialog layout's own shape show instead of the
        // default frame.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ImageButton buttonCancel = (ImageButton) mDialog.findViewById(R.id.button_cancel);
        TextView infoTitle = (TextView) mDialog.findViewById(R.id.text_info_title);
        TextView info = (TextView) mDialog.findViewById(R.id.text_info);
        infoTitle.setText(getResources().getString(R.string.text_delivery_instructions));
        info.setText(getResources().getString(R.string.text_delivery_instructions_info));
        // The close button cancels the dialog, which also dismisses it.
        buttonCancel.setOnClickListener(v -> mDialog.cancel());
        mDialog.show();
    }


    @Override
    protected void enableToolbar(boolean isBackNeeded, View view,
                                 String title, @ColorInt int color) {
        // Installs this fragment's toolbar as the activity's support action bar, so this
        // fragment's menu items and up indicator appear on it.
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // With a back button, tapping navigation runs the activity's back handling and the arrow
        // is tinted black; otherwise the arrow takes the passed toolbar color.
        if (isBackNeeded) {
            mToolBar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
            upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_black),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        mToolBar.setBackgroundColor(color);
        mToolBar.setTitle(title);
    }
}
