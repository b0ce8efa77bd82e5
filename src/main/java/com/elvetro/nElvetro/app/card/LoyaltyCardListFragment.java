/*
 * Shows the user's saved loyalty cards in a list, narrowed to one retailer when the arguments name
 * one, and opens the add-card screen from an empty-state button or a list footer. onCreate reads
 * the retailer and subscribes to "loyaltycard" events on the app event bus. Successful Add, Remove
 * and Fetch events call displayLoyaltyCards, which reloads the adapter from mCardList. Row removal
 * goes through mCardList, and the list is redrawn only from those bus events, not directly after
 * the click.
 */
package com.elvetro.nElvetro.app.card;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.LoyaltyCard;
import com.elvetro.nElvetro.model.LoyaltyProgram;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class LoyaltyCardListFragment extends CsFragment
{
    private ListView mListView;
    private ViewSwitcher mEmptyView;
    private CharSequence mTitle;
    private CardAdapter mAdapter;
    private TextView mButtonLoyaltyCard;
    /**
     * Retailer name from the arguments; null means no filtering, so all cards are listed and all
     * programs are offered on the add screen.
     */
    private String mRetailer;
    /**
     * Programs gathered by showAddFragment for the add screen; with a retailer set, matching
     * programs are appended to this list.
     */
    private List<LoyaltyProgram> mLoyaltyProgram = new ArrayList<>();

    @Override
    protected String getScreenName()
    {
        return "Loyalty Card List";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();

        if (args != null)
        {
            // A missing key yields null, which turns filtering off.
            mRetailer = args.getString("com.elvetro.EXTRA_RETAILER", null);
        }

        mAnalytics.segmentEvent("View Manage Loyalty Cards");

        // The error handler is empty, so bus errors are dropped without redrawing anything.
        addSubscription(
                Elvetro.getApp().getEventBus()
                    .filter("loyaltycard")
                    .subscribe(mLoyaltyCardObserver, e -> {}));
    }

    /**
     * Add and Remove have no break and carry on into the Fetch case, so a successful Add or Remove
     * runs displayLoyaltyCards from both branches. Other types, and any status other than Success,
     * leave the list as it is.
     */
    private Action1<Event> mLoyaltyCardObserver = event -> {
        switch (event.type) {
            case Add:
            case Remove:
                if (event.status == Status.Success)
                {
                    displayLoyaltyCards();
                }
            case Fetch:
                if (event.status == Status.Success)
                {
                    displayLoyaltyCards();
                }
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.list_view_card_with_empty, null);

        enableToolbar(true, view, getString(R.string.loyalty_cards),
                ContextCompat.getColor(getContext(), R.color.cs_white));

        // Closes any soft keyboard still open on this view's window.
        hideKeyboard(getActivity(), view);

        // The footer's add button sits below the cards, while the empty view has its own add
        // button; both call showAddFragment.
        View footerView =  inflater.inflate(R.layout.card_list_footer, null);
        mButtonLoyaltyCard = (TextView) footerView.findViewById(R.id.button_add_new_card);

        mListView = (ListView) view.findViewById(R.id.list);
        mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
        ImageView imageCardIcon = (ImageView) view.findViewById(R.id.image_empty_icon);
        TextView emptyMessage = ((TextView) view.findViewById(R.id.text_empty_message));
        TextView addCard = ((TextView) view.findViewById(R.id.button_add_card));

        emptyMessage.setText(getString(R.string.label_no_saved_loyalty_cards));
        imageCardIcon.setImageResource(R.drawable.ic_loyalty_black);

        addCard.setOnClickListener(v -> showAddFragment());

        // While the adapter holds no rows, the ListView shows mEmptyView in place of the list.
        mListView.setEmptyView(mEmptyView);
        mListView.addFooterView(footerView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here, after the views from onCreateView exist, and is filled by
        // displayLoyaltyCards below.
        mAdapter = new CardAdapter(getActivity());

        mListView.setAdapter(mAdapter);

        if (mListView != null) {
            mButtonLoyaltyCard.setVisibility(View.VISIBLE);
            mButtonLoyaltyCard.setText(R.string.action_add_loyaltycard);
        }

        // The activity title is saved so onResume can restore it, for example when Back returns
        // here from the add screen.
        mTitle = getActivity().getTitle();

        displayLoyaltyCards();

        mButtonLoyaltyCard.setOnClickListener(v -> showAddFragment());
    }

    /**
     * Reloads the adapter from mCardList. If there are no cards at all, the empty switcher shows
     * its second child and the footer button is hidden. Otherwise, when mRetailer is set, only
     * cards whose retailer equals it are kept; cards of retailers A, B, A with mRetailer A leave
     * two rows.
     */
    private void displayLoyaltyCards()
    {
        List<LoyaltyCard> data = mCardList.getLoyaltyCards();
        mButtonLoyaltyCard.setVisibility(View.VISIBLE);

        if (mEmptyView != null && data.size() == 0)
        {
            mEmptyView.setDisplayedChild(1);
            mButtonLoyaltyCard.setVisibility(View.GONE);
        }

        else if (mRetailer != null)
        {
            List<LoyaltyCard> filteredData = new ArrayList<>();

            for (LoyaltyCard loyaltyCard : data)
            {
                // An exact, case-sensitive match on the retailer string.
                if (loyaltyCard.getRetailer().equals(mRetailer))
                {
                    filteredData.add(loyaltyCard);
                }
            }
            data = filteredData;
        }

        if (mAdapter != null)
        {
            // Clearing before addAll replaces the rows instead of appending to the previous ones.
            mAdapter.clear();
            mAdapter.addAll(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(mTitle);

    }

    /**
     * Collects the programs for mRetailer, or all of them when it is null. It then replaces
     * content_frame with AddCardDialogFragment, with the credit card screen turned off and
     * mRetailer handed on, so the add screen offers only its programs. The transaction is on the
     * back stack, so Back returns to this list.
     */
    public void showAddFragment()
    {
        if (mRetailer != null)
        {
            for (LoyaltyProgram loyaltyProgram : mCardList.getLoyaltyPrograms())
            {
                if (loyaltyProgram.getRetailer().equals(mRetailer))
                {
                    mLoyaltyProgram.add(loyaltyProgram);
                }
            }
        }
        else
        {
            mLoyaltyProgram = mCardList.getLoyaltyPrograms();
        }

        if (mLoyaltyProgram != null) {

            Bundle args = new Bundle();
            args.putBoolean("com.elvetro.SHOW_CREDIT_CARD_SCREEN", false);
            args.putString("com.elvetro.EXTRA_RETAILER", mRetailer);

            Fragment fragment = Fragment.instantiate(getActivity(), AddCardDialogFragment.class.getName(), args);

            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * The adapter is also the click listener for every row's remove button and reads the row
     * position from that button's tag.
     */
    private class CardAdapter extends ArrayAdapter<LoyaltyCard> implements View.OnClickListener
    {

        CardAdapter(Context context)
        {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder;

            if (convertView == null)
            {
                convertView = View.inflate(getContext(),
                        R.layout.view_card_item, null);

                holder = new Holder(convertView);
            }

            else
            {
                holder = (Holder) convertView.getTag();
            }

            LoyaltyCard card = getItem(position);
            // The program is looked up by id only to get its thumbnail image.
            LoyaltyProgram loyaltyCards = mCardList.getLoyaltyProgram(card.getLoyaltyProgramsId());

            // The position is set on every bind because recycled rows move to new positions.
            holder.removeButton.setTag(position);
            holder.last4View.setText(getString(R.string.text_last_four_loyalty, card.getLast4()));
            holder.cardName.setText(card.getRetailer().toUpperCase());

            // The image is loaded only when the program was found and the fragment is still
            // attached to an activity.
            if(loyaltyCards != null && getActivity() != null) {
                Picasso.with(getActivity()).load(loyaltyCards.getImageThumb()).into(holder.cardIcon);
            }

            return convertView;
        }

        @Override
        public void onClick(View v)
        {
            // The tag was set in getView. The card is removed through mCardList, and the adapter
            // itself is not changed here.
            int position = (Integer) v.getTag();

            LoyaltyCard card = getItem(position);
            mCardList.removeLoyaltyCard(card.getId());
        }

        class Holder
        {
            TextView last4View;
            Button removeButton;
            TextView cardName;
            ImageView cardIcon;

            Holder(View view)
            {
                last4View = (TextView) view.findViewById(R.id.last_4_view);
                removeButton = (Button) view.findViewById(R.id.button_remove);
                cardName = (TextView) view.findViewById(R.id.card_name);
                cardIcon = (ImageView) view.findViewById(R.id.card_icon);

                removeButton.setOnClickListener(CardAdapter.this);

                // Storing the holder in the tag lets getView reuse it when the row is recycled.
                view.setTag(this);
            }
        }
    }

    /**
     * Hides the soft keyboard tied to the window of the given view, passing no flags.
     */
    public void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
