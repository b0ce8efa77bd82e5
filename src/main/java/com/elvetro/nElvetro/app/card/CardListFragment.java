/*
 * Shows the user's saved payment cards in a list with an add-card footer and an empty-state panel,
 * and lets the user delete a card or open the add-card screen. Cards come from mCardList.
 * displayUserCards refills the adapter from it when the activity is created and again whenever a
 * "card" event of type Add, Remove or Fetch succeeds. Deleting goes through a confirmation dialog
 * that calls removeCard. Adding replaces the content frame with AddCardDialogFragment on the back
 * stack.
 */
package com.elvetro.nElvetro.app.card;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.model.Card;
import com.elvetro.nElvetro.model.CardList;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class CardListFragment extends CsFragment {
  private ListView mListView;
  private ViewSwitcher mEmptyView;
  private TextView mBtnPaymentCard;
  private CardAdapter mAdapter;
  private CharSequence mTitle;
  private boolean mDidBounceToAdd;
  /**
   * Receives the events filtered by "card" in onSubscribe. Add, Remove and Fetch share one branch
   * that redraws only on success, while failures and other types are ignored.
   */
  private Action1<Event> mCardObserver = event -> {
    switch (event.type) {
      case Add:
      case Remove:
      case Fetch: {
        if (event.status == Status.Success) {
          displayUserCards();
        }
      }
      break;
      default:
        break;
    }
  };

  @Override
  protected String getScreenName() {
    return "Credit Card List";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    ((StoreListActivity) getActivity()).showBottomBar();
    mAnalytics.segmentEvent("View Manage Credit Cards");
  }

  @Override
  protected void onSubscribe(List<Subscription> subscriptions, EventBus bus) {
    subscriptions.add(bus
        .filter("card")
        .subscribe(mCardObserver, throwable -> {
          // Errors on the card subscription are only logged; the list is not redrawn.
          Log.e(CardListFragment.class.getSimpleName(),
              "RADLOG ERROR subscribing to card: " + throwable.toString());
        }));
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.list_view_card_with_empty, null);
    enableToolbar(true, view, getString(R.string.payment_info),
        ContextCompat.getColor(getContext(), R.color.cs_white));

    hideKeyboard(getActivity(), view);
    mListView = ((ListView) view.findViewById(R.id.list));
    // The footer is inflated on its own and added to the list, so its add button scrolls below the
    // cards. It is hidden when there are no cards, and the empty panel's button takes over.
    View v = inflater.inflate(R.layout.card_list_footer, null);
    mBtnPaymentCard = (TextView) v.findViewById(R.id.button_add_new_card);
    mEmptyView = (ViewSwitcher) view.findViewById(R.id.empty);
    ImageView mImageCardIcon = (ImageView) view.findViewById(R.id.image_empty_icon);
    TextView mTextEmptyMessage = (TextView) view.findViewById(R.id.text_empty_message);
    TextView btnAddCard = (TextView) view.findViewById(R.id.button_add_card);
    mTextEmptyMessage.setText(getString(R.string.label_no_saved_cards));
    mImageCardIcon.setImageResource(R.drawable.ic_credit_card);
    btnAddCard.setOnClickListener(view1 -> showAddFragment());
    mListView.addFooterView(v);
    // While the adapter holds no items, the ListView shows mEmptyView in place of the rows.
    mListView.setEmptyView(mEmptyView);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The adapter is only created here, so a card event handled before this point skips the refill
    // because mAdapter is still null.
    mAdapter = new CardAdapter(getActivity());
    mListView.setAdapter(mAdapter);
    if (mListView != null) {
      mBtnPaymentCard.setVisibility(View.VISIBLE);
      mBtnPaymentCard.setText(R.string.action_add_paymentcard);
    }
    // The title is kept so onResume can restore it when the user returns from the add screen.
    mTitle = getActivity().getTitle();
    displayUserCards();
    mBtnPaymentCard.setOnClickListener(view -> showAddFragment());
  }

  /**
   * With zero cards, the empty ViewSwitcher switches to child 1 and the footer button is hidden;
   * otherwise the footer button stays visible. The adapter is cleared before refilling, so removed
   * cards disappear.
   */
  private void displayUserCards() {
    List<Card> list = mCardList.getCards();
    mBtnPaymentCard.setVisibility(View.VISIBLE);
    if (mEmptyView != null && list.size() == 0) {
      mEmptyView.setDisplayedChild(1);
      mBtnPaymentCard.setVisibility(View.GONE);
      if (!isDetached()) {
        if (!mDidBounceToAdd) {
          mDidBounceToAdd = true;
        }
      }
    }
    if (mAdapter != null) {
      mAdapter.clear();
      mAdapter.addAll(list);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    getActivity().setTitle(mTitle);
    hideKeyboard();
  }

  public void showAddFragment() {
    // Resets the shared static temporary address to null before the add screen opens.
    CardList.mTemporaryAddress = null;
    Bundle args = new Bundle();
    args.putBoolean("com.elvetro.SHOW_CREDIT_CARD_SCREEN", true);
    Fragment f = Fragment.instantiate(getActivity(),
        AddCardDialogFragment.class.getName(), args);
    getFragmentManager().beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        .replace(R.id.content_frame, f)
        .addToBackStack(null).commit();
  }

  public void hideKeyboard(Context context, View view) {
    InputMethodManager inputMethodManager = (InputMethodManager)
        context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(
        view.getWindowToken(), 0);
  }

  class CardAdapter extends ArrayAdapter<Card> implements View.OnClickListener {

    public CardAdapter(Context context) {
      super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Holder holder;
      if (convertView == null) {
        convertView =
            View.inflate(getContext(), R.layout.view_card_item, null);
        holder = new Holder(convertView);
      } else {
        holder = (Holder) convertView.getTag();
      }
      Card card = getItem(position);
      // The row position goes on the remove button's tag for the shared onClick. It is reset on
      // every bind because recycled rows carry a stale position.
      holder.removeButton.setTag(position);
      // Month and year are joined with "/" without padding, so a single-digit month stays one
      // digit inside the text_expires string.
      String l = card.getLast4() + ", "
          + getString(R.string.text_expires,
                      card.getExpMonth() + "/" + card.getExpYear());
      holder.last4View.setText(getString(R.string.text_last_four, l));
      holder.cardName.setText(card.getType());
      Picasso.with(getActivity()).load(card.getIconUri()).into
          (holder.cardIcon);
      return convertView;
    }

    @Override
    public void onClick(View v) {
      // Relies on the Integer tag set in getView to find which card's button was tapped.
      int position = (Integer) v.getTag();
      final Card card = getItem(position);
      // Alertdialog appears on clicking delete button
      final Dialog dialog = new Dialog(getActivity());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.view_alert_dialog);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      Button buttonPositive = (Button) dialog.findViewById(R.id.button_save);
      Button buttonNegative = (Button) dialog.findViewById(R.id.button_cancel);
      buttonPositive.setOnClickListener(v1 -> {
        // The card is removed only on confirm. The list redraw comes from the card event observer,
        // not from this handler.
        mCardList.removeCard(card.getId());
        dialog.dismiss();
      });
      buttonNegative.setOnClickListener(v2 -> dialog.cancel());
      dialog.show();
    }

    /**
     * Created once per inflated row and stored as the row's tag, so recycled rows skip
     * findViewById. It also wires the remove button to the adapter a single time.
     */
    class Holder {
      TextView last4View;
      Button removeButton;
      TextView cardName;
      ImageView cardIcon;

      Holder(View view) {
        last4View = (TextView) view.findViewById(R.id.last_4_view);
        removeButton = (Button) view.findViewById(R.id.button_remove);
        cardName = (TextView) view.findViewById(R.id.card_name);
        cardIcon = (ImageView) view.findViewById(R.id.card_icon);
        removeButton.setOnClickListener(CardAdapter.this);
        view.setTag(this);
      }
    }
  }
}
