/*
 * Lists the user's saved payment cards so one can be picked for a store's cart or, when there is
 * no cart, checked against a list of accepted types passed in. The fragment reads its options from
 * the fragment arguments and subscribes to card events. It refills the list from mCardList
 * whenever a fetch, add or remove succeeds. Picking a card on a cart starts a chain of card
 * events: with no current card the pick is added straight away, otherwise the current card is
 * deleted and the delete's success triggers the add. The add's success sets the card on the cart,
 * posts a SelectCard event on the cart's path and closes the screen.
 */
package com.elvetro.nElvetro.app.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.card.AddCardDetailsFragment;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Card;
import com.elvetro.nElvetro.model.Cart;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class SelectCardFragment extends CsFragment {
    private String mRetailer;
    private String mStoreId;
    /**
     * When true, a finished selection closes the whole activity; otherwise only this fragment is
     * popped off the back stack.
     */
    private boolean mFinishOnDone;
    private Cart mCart;
    private ListView mListView;
    private ViewSwitcher mEmptyView;
    private CardAdapter mAdapter;
    private boolean mIsFromCart;
    private TextView mBtnPaymentCard;

    /**
     * Card types accepted here when passed in the arguments; when null, acceptance is asked of the
     * cart instead.
     */
    private List<String> supportedPaymentTypes;
    /**
     * Set once the empty list has sent the user to the add screen, so later refreshes with no
     * cards don't open it again.
     */
    private boolean mDidBounceToAdd;
    /**
     * Set on the first pick that starts an add or delete request on a cart; this class only ever
     * sets it to true.
     */
    private boolean isCardSelected = false;
    /**
     * The card picked on a cart, kept until the delete and add events come back so the observer
     * can add it and put it on the cart.
     */
    private Card newCard;

    @Override
    protected String getScreenName() {
        return "Select Card";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments every option keeps its default and mCart stays null, which sends item
        // clicks down the no-cart branch.
        Bundle args = getArguments();
        if (args != null) {
            mFinishOnDone = args.getBoolean("com.elvetro.EXTRA_FINISH_ON_DONE", false);
            mRetailer = args.getString("com.elvetro.EXTRA_RETAILER");
            mStoreId = args.getString("com.elvetro.EXTRA_STORE_ID");
            mIsFromCart = args.getBoolean("com.elvetro.EXTRA_IS_FROM_CART", false);
            supportedPaymentTypes = args.getStringArrayList("com.elvetro.EXTRA_PAYMENT_OPTIONS_LIST");
            mCart = mCartManager.getCart(mStoreId);
        }
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        // Only events on the card path reach mCardObserver; subscription errors are just logged.
        subscriptions.add(
                eventBus.filter("card")
                        .subscribe(mCardObserver, throwable -> {
                            Log.e("SelectCardFragment", "RADLOG ERROR subscribing to card: " + throwable.toString());
                        }));
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.list_view_card_with_empty, null);
        enableToolbar(true, layout, getString(R.string.label_payment_method), ContextCompat.getColor(getContext(), R.color.cs_white));
        hideKeyboard(getActivity(), layout);

        mListView = (ListView) layout.findViewById(R.id.list);
        View footerView = inflater.inflate(R.layout.card_list_footer, null);
        mBtnPaymentCard = (TextView) footerView.findViewById(R.id.button_add_new_card);

        mEmptyView = (ViewSwitcher) layout.findViewById(R.id.empty);
        ImageView imageCardIcon = (ImageView) layout.findViewById(R.id.image_empty_icon);
        TextView emptyMessage = (TextView) layout.findViewById(R.id.text_empty_message);
        TextView addCard = (TextView) layout.findViewById(R.id.button_add_card);
        emptyMessage.setText(getString(R.string.label_no_saved_cards));
        imageCardIcon.setImageResource(R.drawable.ic_credit_card);
        addCard.setOnClickListener(v -> showAddFragment());

        // The footer is added before onActivityCreated sets the adapter, an order older ListView
        // versions require; it takes the position just after the last card, which onItemClick
        // skips.
        mListView.addFooterView(footerView);

        // The ViewSwitcher is shown in place of the list whenever the adapter holds no cards.
        mListView.setEmptyView(mEmptyView);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mListView != null) {
            mBtnPaymentCard.setVisibility(View.VISIBLE);
            mBtnPaymentCard.setText(R.string.action_add_paymentcard);
        }

        mBtnPaymentCard.setOnClickListener(view -> showAddFragment());

        mAdapter = new CardAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        // The adapter also handles row clicks, so row display and selection share the same cart
        // state.
        mListView.setOnItemClickListener(mAdapter);

        // Fills the list right away from what mCardList already holds; the observer refreshes it
        // later.
        displayUserCards();
    }

    private void displayUserCards() {
        List<Card> data = mCardList.getCards();

        Log.d("SelectCardFragment", "displayUserCards: " + data.size());

        // With no cards the switcher shows its second child, and only the first time the user is
        // sent to the add screen.
        if (data.size() == 0 && mEmptyView != null) {
            mEmptyView.setDisplayedChild(1);
            if (!isDetached() && !mDidBounceToAdd) {
                mDidBounceToAdd = true;
                showAddFragment();
            }
        }

        // The adapter is null until onActivityCreated, so an earlier event only updates the empty
        // view.
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_select_a_card);
    }

    private void showAddFragment() {
        // The add screen gets the same arguments and so the same store and options; the named back
        // stack entry lets a pop return here.
        Fragment fragment = Fragment.instantiate(getActivity(), AddCardDetailsFragment.class.getName(), getArguments());
        getFragmentManager().beginTransaction().replace( R.id.content_frame, fragment)
                .addToBackStack("select_card").commit();
    }

    private Action1<Event> mCardObserver = new Action1<Event>() {
        @Override
        public void call(final Event event) {
            switch (event.type) {
                case Fetch:
                case Remove:
                case Add:
                    // Any successful fetch, add or remove reloads the whole list from mCardList.
                    if (event.status == Status.Success) {
                        displayUserCards();
                    }
                    break;

                case AddPaymentCard:
                    // A screen without a cart starts no attach, so the event is not its own.
                    if (event.status == Status.Success && mCart != null) {
                        // newCard stays null when only the current card was tapped; the cart then
                        // keeps its card but the screen still closes.
                        if (mCart != null && newCard != null) {
                            mCart.setCard(newCard);
                        }
                        // The SelectCard event goes out on the cart's own event path, so listeners
                        // for that cart learn of the change.
                        Elvetro.getApp().getEventBus().event(
                                new Event<>(mCart.getEventPath(), Type.SelectCard, Status.Success));

                        if (mFinishOnDone) {
                            getActivity().finish();
                        } else {
                            getFragmentManager().popBackStack();
                        }
                    }
                    break;

                case DeletePaymentCard:
                    // The previous card is gone; now attach the newly chosen one
                    if (event.status == Status.Success && mCart != null) {
                        mCardList.addPaymentCard(mStoreId, newCard);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Closes the soft keyboard for the view's window; a null context or a null service ends in the
     * caught NullPointerException and a log line.
     */
    public void hideKeyboard(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (NullPointerException ex) {
            Log.d("SelectCardFragment", "Keyboard not visible: leaving the exception");
        }
    }

    /**
     * Binds each card row and handles its taps; refused cards are greyed and disabled, and the
     * cart's current card shows the select marker.
     */
    class CardAdapter extends ArrayAdapter<Card> implements AdapterView.OnItemClickListener {

        public CardAdapter(final Context context) {
            super(context, 0);
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            final CardAdapter.Holder holder;
            // Rows are recycled: a new row gets a Holder stored as its tag, and a reused row gets
            // it back from the tag.
            if (view == null) {
                view = View.inflate(getContext(), R.layout.view_choose_card_item, null);
                holder = new CardAdapter.Holder(view);
            } else {
                holder = (CardAdapter.Holder) view.getTag();
            }

            final Card card = getItem(position);
            holder.selectButton.setTag(position);
            holder.last4View.setText(card.getType());
            // The color is reset on every bind because a recycled row may still carry the refused
            // color from another card.
            holder.cardExpiryView.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_medium_gray));
            Picasso.with(getActivity()).load(card.getIconUri()).into(holder.cardIcon);

            // A card is refused when there is neither a type list nor a cart, when a given list
            // lacks its type, or else when the cart won't accept it; for example, a list holding
            // only type A greys out a type B card even if the cart would take it.
            if ((supportedPaymentTypes == null && mCart == null) || (supportedPaymentTypes != null? !supportedPaymentTypes.contains(card.getType()) : !mCart.acceptsCard(card.getType()))) {
                holder.last4View.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_medium_gray));
                holder.cardExpiryView.setText(getString(R.string.text_card_not_accepted));
                holder.cardExpiryView.setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_badge_color));
                holder.view.setEnabled(false);
            } else {
                holder.view.setEnabled(true);
                holder.cardExpiryView.setText(getString(R.string.text_last_four_card_list, card.getLast4())+","+getString(R.string.label_expires, card.getExpMonth() + "/" + card.getExpYear()));
            }

            // Only the card whose id matches the cart's current card shows the marker; INVISIBLE
            // keeps the row layout the same size either way.
            if (mCart != null && mCart.getCurrentCardId() == card.getId()) {
                holder.selectButton.setVisibility(View.VISIBLE);
            } else {
                holder.selectButton.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The footer sits at position getCount(), so its clicks are ignored here and handled
            // by its own button.
            if (position >= getCount()) {
                return;
            }
            final Card card = getItem(position);
            Bundle data;

            if (mCart != null) {
                if (supportedPaymentTypes != null? !supportedPaymentTypes.contains(card.getType()) : !mCart.acceptsCard(card.getType())) {
                    Toast.makeText(getActivity(), getString(R.string.error_card_not_accepted), Toast.LENGTH_SHORT).show();
                    return;
                }

                // For a different card, a current id of 0 means no card is set, so the pick is
                // added at once; otherwise the current card is deleted first.
                if (card.getId() != mCart.getCurrentCardId()) {
                    // Only the first such pick starts a request, so two add or delete chains can't
                    // run at once.
                    if (!isCardSelected) {
                        isCardSelected = true;
                        if (mCart.getCurrentCardId() == 0) {
                            newCard = card;
                            mCardList.addPaymentCard(mStoreId, card);
                        } else {
                            // Replace the current card: delete it first, the add follows on success
                            newCard = card;
                            mCardList.deletePaymentCard(mStoreId, mCart.getCurrentCardId());
                        }
                    }
                } else if ((supportedPaymentTypes != null || mCart != null) && (supportedPaymentTypes != null? supportedPaymentTypes.contains(card.getType()) : mCart.acceptsCard(card.getType()))) {
                    // Tapping the current card posts a successful AddPaymentCard on the card path,
                    // which mCardObserver handles like a real add and so closes the screen.
                    Elvetro.getApp().getEventBus().event(new Event<Card>("card", Type.AddPaymentCard, Status.Success));
                }

            } else {
                // Without a cart only the type list can accept a card, so a null list refuses
                // every card.
                if (supportedPaymentTypes != null && supportedPaymentTypes.contains(card.getType())) {
                    data = new Bundle();
                    data.putInt("com.elvetro.EXTRA_CARD_ID", card.getId());
                    // The chosen id travels in the event's bundle on the store-id path, for
                    // listeners of that store.
                    Elvetro.getApp().getEventBus().event(new Event<>(mStoreId, Type.SelectCard, Status.Success, data));
                    if (mFinishOnDone) {
                        getActivity().finish();
                    } else {
                        getFragmentManager().popBackStack();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_card_not_accepted), Toast.LENGTH_SHORT).show();
                }
            }


        }

        /**
         * Caches the row's child views; the constructor stores itself as the row's tag so getView
         * can reuse it.
         */
        class Holder {
            View view;
            TextView last4View;
            ImageView selectButton;
            TextView cardExpiryView;
            ImageView cardIcon;

            Holder(View view) {
                this.view = view;
                last4View = (TextView) view.findViewById(R.id.last_4_view);
                selectButton = (ImageButton) view.findViewById(R.id.button_change_card);
                cardExpiryView = (TextView) view.findViewById(R.id.card_expiry_view);
                cardIcon = (ImageView) view.findViewById(R.id.card_icon);
                view.setTag(this);
            }
        }
    }
}
