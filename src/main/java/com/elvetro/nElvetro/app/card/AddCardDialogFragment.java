/*
 * Dialog that hosts one child screen for adding a card. It shows the card-details screen when the
 * arguments ask for the credit card screen, and otherwise the loyalty card screen, which also
 * receives those arguments. The host's bottom bar is hidden while the dialog exists and shown
 * again in onDestroy, so the host activity must be a StoreListActivity.
 */
package com.elvetro.nElvetro.app.card;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

public class AddCardDialogFragment extends DialogFragment {

    private Fragment mSelectedFragment;
    private boolean mCreditCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((StoreListActivity)getActivity()).hideBottomBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_content_frame, container, false);

        // Only the fullscreen bit is in the mask, and it is not set in the flags, so this clears it
        getActivity().getWindow().setFlags(2999, 1024);

        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments leave mCreditCard false, which leads to the loyalty card screen.
            mCreditCard =  args.getBoolean("com.elvetro.SHOW_CREDIT_CARD_SCREEN");
        }

        FragmentManager childFragmentManager = getChildFragmentManager();

        // The child is added only on a fresh start; after recreation the child fragment manager
        // restores the previous child itself, and adding it again would stack a second one.
        if (savedInstanceState == null && mCreditCard) {
            mSelectedFragment = Fragment.instantiate(getActivity(), AddCardDetailsFragment.class.getName());
            childFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .replace(R.id.content_frame, mSelectedFragment)
                    .addToBackStack(null)
                    .commit();
        } else if (savedInstanceState == null) {
            // Unlike the details screen, this one is given the dialog's arguments.
            mSelectedFragment = Fragment.instantiate(getActivity(), AddLoyaltyCardFragment.class.getName(), args);
            childFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .replace(R.id.content_frame, mSelectedFragment)
                    .addToBackStack(null)
                    .commit();
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((StoreListActivity)getActivity()).showBottomBar();
    }
}
