/*
 * Lets the user write a note for the pending handoff receiver of one store's cart. onCreate reads
 * the store id and takes the pending receiver from that cart. Saving hides the keyboard and hands
 * the note to the cart's commitReceiver. The result arrives later as an event on the "cart/" plus
 * store id channel subscribed in onSubscribe: on success call pops the back stack through the
 * "handoff" entry, and on failure it shows a message dialog naming the receiver.
 */
package com.elvetro.nElvetro.app.cart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.MessageDialogFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.HandoffParticipant;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Fragment used to attach a handoff note to be sent with a cart
 */

public class HandoffNoteFragment extends CsFragment implements Action1<Event> {
    /**
     * The cart's pending receiver, read once in onCreate; it stays null when there is no cart.
     */
    private HandoffParticipant mHandoffParticipant;

    private TextView mNameView;
    private EditText mNoteView;

    private String mStoreId;


    @Override
    protected String getScreenName() {
        return "Add Handoff Note";
    }

    /**
     * The channel name is built from mStoreId, so the subscription depends on onCreate having set
     * it; a null id would produce "cart/null". Errors on the stream are only logged.
     */
    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        subscriptions.add(
                eventBus.filter("cart/" + mStoreId)
                        .subscribe(this, throwable -> Log.e("HandoffNoteFragment", "RADLOG ERROR subscribing to cart/: " + throwable.toString()))
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        // The save menu is enabled only when a cart exists, so the save action cannot run without
        // a cart.
        if (mCartManager != null && mCartManager.getCart(mStoreId) != null) {
            mHandoffParticipant = mCartManager.getCart(mStoreId).getPendingReceiver();

            setHasOptionsMenu(true);
        }
    }

    @Override
    public void call(Event event) {
        // Only Handoff events are handled; other event types and statuses on this channel are
        // ignored.
        if (event.type == Type.Handoff) {
            if (event.status == Status.Success) {
                // POP_BACK_STACK_INCLUSIVE removes the "handoff" entry as well as everything above
                // it, returning to the screen from before the handoff flow started.
                getFragmentManager().popBackStack("handoff", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if (event.status == Status.Failure) {
                Bundle b = new Bundle();
                // The receiver's display name fills both the title and the message, so the failure
                // path needs mHandoffParticipant to be non-null.
                b.putString("com.elvetro.EXTRA_TITLE", getString(R.string.invalid_handoff_title, mHandoffParticipant.getDisplayName()));
                b.putString("com.elvetro.EXTRA_MESSAGE", getString(R.string.invalid_handoff, mHandoffParticipant.getDisplayName()));
                // The dialog is created by class name with the title and message in its arguments
                // bundle.
                DialogFragment dlg = (DialogFragment) Fragment.instantiate(getActivity(), MessageDialogFragment.class.getName(), b);
                dlg.show(getFragmentManager(), "message_frag");
            }
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_handoff_note, null);
        enableToolbar(true, view, getString(R.string.label_invitation_message), ContextCompat.getColor(getActivity(), R.color.cs_white));

        mNameView = (TextView) view.findViewById(R.id.text_name_view);
        mNoteView = (EditText) view.findViewById(R.id.note_view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNameText();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setNameText(){
        // "To: " is 4 characters, so the span starting at index 4 grays only the name: for "To:
        // Sam" characters 4 to 7 are colored. With no receiver the name is empty and the span has
        // zero length.
        Spannable sText = new SpannableString("To: " + (mHandoffParticipant == null ? "" : mHandoffParticipant.getParticipantName()));
        ForegroundColorSpan span = new ForegroundColorSpan (ContextCompat.getColor(getContext(), R.color.cs_gray_transparent));
        sText.setSpan(span, 4, sText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        mNameView.setText(sText);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                //hide the keyboard
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before committing so it does not stay open over the next
                // screen.
                imm.hideSoftInputFromWindow(mNoteView.getWindowToken(), 0);
                String note = mNoteView.getText().toString();
                // The note goes in untrimmed. The fragment does not leave here; it closes only
                // when a Handoff success event reaches call.
                mCartManager.getCart(mStoreId).commitReceiver(note);
                break;
        }
        // Returns true for every item, so the selection is treated as handled here.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The close icon is reapplied on every resume, after enableToolbar has set up the action
        // bar in onCreateView.
        Drawable closeButton = ContextCompat.getDrawable(getActivity(), R.drawable.ic_clear);
        ((StoreListActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(closeButton);

    }

}
