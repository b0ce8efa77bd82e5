/*
 * Shows the addresses from mCardList as a list in which the user picks one billing address, with a
 * footer button that opens AddNewAddressFragment in place of this screen. onCreate reads card
 * details and a finish flag from the arguments, and onCreateView builds the list and its adapter.
 * Each row's tap listener updates mSelectedAddress, which getSelectedAddress returns to callers.
 * The adapter and the fragment share mSelectedAddress: rows compare themselves against it when
 * drawn, and a tap redraws every row so only the chosen one shows a check mark.
 */
package com.elvetro.nElvetro.app.card;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.view.ListViewCustom;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.model.Address;

import java.util.List;

public class AddCardAddressListFragment extends CsFragment {

    public List<Address> mAddressList;

    public CardAddressAdapter cardAddressAdapter;
    private ListViewCustom mListView;
    private TextView mButtonAddNewAddress;
    /**
     * Null until a row is tapped, and set back to null when the selected row is tapped again.
     */
    private Address mSelectedAddress;

    private String mCardCcv;
    private int mCardExpMonth;
    private int mCardExpYear;
    private String mCardNo;
    private String mCardType;

    private boolean mFinishOnDone = false;

    @Override
    protected String getScreenName() {
        return "Add Card";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list, null);
        mListView = (ListViewCustom) rootView.findViewById(R.id.list);

        View footer = inflater.inflate(R.layout.address_list_footer, null);
        mButtonAddNewAddress = (TextView) footer.findViewById(R.id.button_add_new_address);
        mListView.addFooterView(footer);

        // The list is filled only when the view is created, so an address added in
        // AddNewAddressFragment shows up only after this view is built again, for example when
        // Back returns here.
        mAddressList = mCardList.getAddress();

        cardAddressAdapter = new CardAddressAdapter(getActivity());
        cardAddressAdapter.addAll(mAddressList);
        mListView.setAdapter(cardAddressAdapter);

        mButtonAddNewAddress.setOnClickListener(mButtonClickListener);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments every card field keeps its default: null strings, zero month and
            // year, and false for the finish flag.
            mFinishOnDone = args.getBoolean("com.elvetro.EXTRA_FINISH_ON_DONE", false);
            mCardType = args.getString("com.elvetro.CARD_TYPE");
            mCardNo = args.getString("com.elvetro.CARD_CARD_NO");
            mCardCcv = args.getString("com.elvetro.CARD_CCV");
            mCardExpMonth = args.getInt("com.elvetro.CARD_EXP_MONTH");
            mCardExpYear = args.getInt("com.elvetro.CARD_EXP_YEAR");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title comes back after returning from the add-address screen.
        getActivity().setTitle(R.string.label_select_billing_address);
    }

    public Address getSelectedAddress() {
        return mSelectedAddress;
    }

    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Replaces the whole content_frame of the host activity and goes on the back stack, so
            // Back returns to this list.
            Fragment mSelectedFragment = Fragment.instantiate(getActivity(), AddNewAddressFragment.class.getName());
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, mSelectedFragment)
                    .addToBackStack(null)
                    .commit();

        }
    };


    private class CardAddressAdapter extends ArrayAdapter<Address> {

        /**
         * Row most recently returned by getView; bindView reads it to hide or show that row, so
         * getView must assign it before calling bindView.
         */
        View itemView;

        CardAddressAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // New rows get a Holder, which stores itself as the view's tag; recycled rows reuse
            // that tag instead of looking up their child views again.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_card_address_list, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            itemView = convertView;
            bindView(holder, position);

            return convertView;
        }

        class Holder {
            TextView name;
            TextView street;
            TextView city;
            TextView addressView;
            RelativeLayout container;

            Holder(View view) {
                name = (TextView) view.findViewById(R.id.name);
                street = (TextView) view.findViewById(R.id.street);
                city = (TextView) view.findViewById(R.id.city);
                addressView = (TextView) view.findViewById(R.id.check_box);
                container = (RelativeLayout) view.findViewById(R.id.container_address);
                view.setTag(this);
            }
        }

        private void bindView(final Holder holder, int position) {
            final Address addressCard = getItem(position);
            holder.name.setText(addressCard.getFullName());

            // Addresses without a city stay in the adapter, but their row is set to GONE; the else
            // branch sets VISIBLE again because a recycled row may have been hidden.
            if (addressCard.getCity() == null) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                // Reset for the same reason. line1 is preferred over street1: with line1 null and
                // street1 "12 Main St" the row shows "12 Main St", and with both null the street
                // line is hidden.
                holder.street.setVisibility(View.VISIBLE);
                if (addressCard.getLine1() == null) {
                    if (addressCard.getStreet1() == null) {
                        holder.street.setVisibility(View.GONE);
                    } else {
                        holder.street.setText(addressCard.getStreet1());
                    }
                } else {
                    holder.street.setText(addressCard.getLine1());
                }
                // For city "Austin", state "TX" and zip "78701" this reads "Austin, TX 78701".
                holder.city.setText(addressCard.getCity() + ", " + addressCard.getState() + " " + addressCard.getZip());
                Drawable select = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_done_black, R.color.cs_turquoise_blue, PorterDuff.Mode.SRC_ATOP);

                // Matching uses Address.equals, so the check mark follows an equal address, not
                // only the same instance.
                if (mSelectedAddress != null && mSelectedAddress.equals(addressCard)) {
                    holder.addressView.setBackground(select);
                } else {
                    holder.addressView.setBackground(null);
                }
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping the selected row clears the choice, and tapping another row
                        // moves the choice there; notifyDataSetChanged redraws all rows so the old
                        // check mark disappears.
                        if (mSelectedAddress != null && mSelectedAddress.equals(addressCard)) {
                            holder.addressView.setBackground(null);
                            mSelectedAddress = null;
                        } else {
                            mSelectedAddress = addressCard;
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
