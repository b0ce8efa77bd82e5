/*
 * Lets the user choose, for one store, how an order is received and who collects it. onCreate
 * reads the store id from the arguments, then the cart and any existing delivery quote.
 * onCreateView wires two lists: services with pickup first, and handoff participants, which a
 * loader fills in. The shared quoteResponse drives which row is checked and which ViewSwitcher
 * child shows. It changes through delivery events, row taps and calls into the delivery manager.
 * Taps either toggle the quote in place or open ChooseAddressFragment, HandoffNoteFragment,
 * EditDeliveryInfoFragment or the system contact picker.
 */
package com.elvetro.nElvetro.app.cart;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Callback;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.view.ListViewCustom;
import com.elvetro.nElvetro.app.view.TooltipView;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.model.Address;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.HandoffParticipant;
import com.elvetro.nElvetro.model.QuoteResponse;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Screen for choosing how an order is received: the top list offers Elvetro pickup plus any
 * delivery services, and the pickup list chooses who collects it. A null quoteResponse means
 * pickup is the current choice.
 */
public class GettingMyOrderFragment extends CsFragment {

    /**
     * Rows of the main list. Index 0 is always the pickup label and the rest are service names
     * from the arguments, and MainAdapter treats position 0 as pickup, so this order must be kept.
     */
    private List<String> mDeliveryServices;

    private PickupAdapter mPickupAdapter;
    private MainAdapter mAdapter;
    private TextView mChangeAddress;

    private User user;

    private TextView mEditMobile;
    /**
     * HTML text for the pickup row's ready-time line, taken from the EXTRA_MESSAGE argument and
     * passed through Html.fromHtml when the row is bound.
     */
    private String mReadyInTime;
    private TooltipView mToolTipView;

    private TextView firstAddress;
    private TextView secondAddress;
    private TextView mobileNumber;
    private TextView note;

    private ViewSwitcher viewSwitcher;
    private LinearLayout someOneElseView;
    /**
     * Current delivery quote for the store, or null when there is none. A quote with isDisabled
     * set also counts as pickup chosen. It is replaced by whatever the enable and disable calls
     * return, and read by the adapter, the event observer and the click listeners.
     */
    private QuoteResponse quoteResponse;

    private ListViewCustom mListView;
    private ListViewCustom mPickUpListView;
    private List<Address> mAddressList;

    /**
     * Key for the cart, the delivery quote and the handoff loader, and the only value passed to
     * the screens this fragment opens.
     */
    private String mStoreId;
    /**
     * Fetched once in onCreate and read by PickupAdapter for handoff state. The click listener and
     * addNoteToHandoff fetch the cart again from mCartManager instead of using this field.
     */
    private Cart mCart;
    /**
     * Overwritten in onResume with the token of the attached view before the keyboard is hidden.
     */
    private IBinder mWindowToken;

    @Override
    protected String getScreenName() {
        return "GettingMyOrder Fragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Store id and the ready-time message come from the fragment arguments under these exact
        // keys.
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        mReadyInTime = getArguments().getString("com.elvetro.EXTRA_MESSAGE");

        mDeliveryServices = new ArrayList<>();
        // Added before any service so pickup sits at position 0, which bindView and showInfoDialog
        // depend on.
        mDeliveryServices.add(getResources().getString(R.string.label_elvetro_pickup));

        // The services extra is optional; without it the main list holds only the pickup row.
        if (getArguments() != null && getArguments().getStringArrayList("com.elvetro.EXTRA_SERVICES") != null) {
            mDeliveryServices.addAll(getArguments().getStringArrayList("com.elvetro.EXTRA_SERVICES"));
        }
        user = Elvetro.getApp().currentUser();
        mToolTipView = new TooltipView(getActivity());

        mAddressList = mCardList.getAddress();

        mCart = mCartManager.getCart(mStoreId);

        // The quote is only read when a delivery exists; otherwise quoteResponse stays null and
        // the pickup row shows as checked.
        if (mDeliveryManager.hasDelivery(mStoreId))
            quoteResponse = mDeliveryManager.getDeliveryQuote(mStoreId);
    }

    @Override
    protected void onSubscribe(List<Subscription> outList, EventBus eventBus) {
        // Only events passing the "delivery" filter reach mDeliveryObserver; a subscription error
        // is logged and not rethrown.
        outList.add(eventBus.filter("delivery").subscribe(mDeliveryObserver,
                throwable -> Log.e("GettingMyOrderFragment", "RADLOG ERROR subscribing to delivery: "
                        + throwable.toString())));
    }

    /**
     * Delete drops the quote and switches back to child 0. Handoff re-reads the quote if the store
     * still has a delivery and refills the delivery fields. Other event types are ignored. It
     * relies on viewSwitcher and mAdapter, which are created in onCreateView.
     */
    private Action1<Event> mDeliveryObserver = event -> {
        switch (event.type) {
            case Delete:
                quoteResponse = null;
                viewSwitcher.setDisplayedChild(0);
                mAdapter.notifyDataSetChanged();
                break;
            case Handoff:
                if (mDeliveryManager.hasDelivery(mStoreId)) {
                    quoteResponse = mDeliveryManager.getDeliveryQuote(mStoreId);
                    populateDeliveryViews();
                }
                // When a Handoff event arrives but the store no longer has a delivery, the old
                // quoteResponse is kept and only the rows are redrawn.
                mAdapter.notifyDataSetChanged();
                break;
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_getting_my_order, container, false);
        // The footer is inflated without a parent and attached to the pickup list below, so the
        // "someone else" view becomes that list's last row.
        View pickupFooterView = inflater.inflate(R.layout.view_pickup_by_footer, null);

        someOneElseView = (LinearLayout) pickupFooterView.findViewById(R.id.some_one_else_view);
        firstAddress = (TextView) view.findViewById(R.id.first_address);
        secondAddress = (TextView) view.findViewById(R.id.second_address);
        mobileNumber = (TextView) view.findViewById(R.id.mobile_number);
        note = (TextView) view.findViewById(R.id.note);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);

        mPickUpListView = (ListViewCustom) view.findViewById(R.id.pickup_list);
        mListView = (ListViewCustom) view.findViewById(R.id.main_list);

        mChangeAddress = (TextView) view.findViewById(R.id.text_change_address);
        mEditMobile = (TextView) view.findViewById(R.id.text_edit);

        mPickUpListView.setDivider(null);

        mPickupAdapter = new PickupAdapter(getContext());

        mAdapter = new MainAdapter(getContext());
        mListView.setAdapter(mAdapter);
        mAdapter.addAll(mDeliveryServices);
        mPickUpListView.setAdapter(mPickupAdapter);
        // Added with no data object, so the footer's position yields a null item in the click
        // listener below.
        mPickUpListView.addFooterView(pickupFooterView);

        mPickUpListView.setOnItemClickListener(pickupItemClickListener);

        mChangeAddress.setOnClickListener(mButtonListener);
        mEditMobile.setOnClickListener(mButtonListener);

        mWindowToken = view.getWindowToken();

        enableToolbar(true, view, getString(R.string.label_getting_my_order),
                ContextCompat.getColor(getActivity(), R.color.cs_white));

        return view;

    }

    /**
     * Rows are service names from mDeliveryServices. Position 0 is pickup and always free; the
     * check mark follows quoteResponse, so the pickup row is checked when there is no active quote
     * and a service row only when it matches the enabled quote.
     */
    class MainAdapter extends ArrayAdapter<String> {
        MainAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // View-holder reuse: Holder stores itself as the row's tag, so a recycled view gets
            // its cached child views back.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_pickup_delivery_list_item, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            bindView(holder, position);
            return convertView;
        }

        private void bindView(Holder holder, final int position) {

            final String serviceName = getItem(position);
            final Holder h = holder;

            if (position == 0) {
                holder.nameView.setText(serviceName);
                holder.readyTime.setText(Html.fromHtml(mReadyInTime));
                holder.price.setVisibility(View.VISIBLE);
                // Pickup check mark: no quote shows it, a disabled quote shows it, and an enabled
                // quote hides it.
                if (quoteResponse == null) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else if (quoteResponse.isDisabled) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
                holder.price.setText(getResources().getString(R.string.label_free));

            } else {

                // "uber" is shown upper-cased in bold through HTML. Three known names get only
                // their first letter capitalised, so "postmates" becomes "Postmates". Any other
                // name is shown as given.
                if (serviceName.equals("uber")) {
                    holder.nameView.setText(Html.fromHtml(getResources().
                            getString(R.string.deliver_by) + " <b>" + serviceName.toUpperCase() + "</b> "));
                } else if (serviceName.equals("postmates") || serviceName.equals("roadrunner") ||
                        serviceName.equals("deliv")) {
                    String newServiceName = Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
                    holder.nameView.setText(String.format("%s %s", getResources().getString(R.string.deliver_by), newServiceName));
                } else {
                    holder.nameView.setText(String.format("%s %s", getResources().getString(R.string.deliver_by), serviceName));
                }
                // Price and ready time appear only for the service of an enabled quote. The total
                // fee is divided by 100, so 1250 is formatted as 12.5. Binding this row also
                // switches the ViewSwitcher to child 1 as a side effect of drawing.
                if ((quoteResponse != null && quoteResponse.service.equals(serviceName) && !quoteResponse.isDisabled)) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.price.setVisibility(View.VISIBLE);
                    holder.price.setText(getString(R.string.text_currency, (quoteResponse.getTotalFee() / 100f)));
                    holder.readyTime.setText(getReadyInTime(quoteResponse.dropOffTime));
                    viewSwitcher.setDisplayedChild(1);
                } else {
                    holder.readyTime.setText(getResources().getString(R.string.select_to_get_quote));
                    holder.checkBox.setVisibility(View.INVISIBLE);
                    holder.price.setVisibility(View.INVISIBLE);
                }
            }
            // A pickup tap shows child 0 and disables any quote. A tap on the quote's own service
            // re-enables it if needed and shows child 1. Any other service opens
            // ChooseAddressFragment with the store id and the service name as type.
            // notifyDataSetChanged then rebinds every row so the check marks follow the new state.
            holder.container.setOnClickListener(view -> {
                if (position == 0) {
                    viewSwitcher.setDisplayedChild(0);
                    h.checkBox.setVisibility(View.VISIBLE);
                    if (quoteResponse != null) {
                        // The quote is disabled rather than cleared and the returned object
                        // replaces the field, so tapping its service row again re-enables it
                        // without a new quote.
                        quoteResponse = mDeliveryManager.disableDeliveryQuote(quoteResponse, mStoreId);
                    }
                } else if (quoteResponse != null && quoteResponse.service.equals(serviceName)) {
                    if (quoteResponse.isDisabled) {
                        quoteResponse = mDeliveryManager.enableDeliveryQuote(quoteResponse, mStoreId);
                    }
                    viewSwitcher.setDisplayedChild(1);
                } else {
                    Bundle args = new Bundle();
                    args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                    args.putString("com.elvetro.EXTRA_TYPE", serviceName);
                    Fragment fragment = Fragment.instantiate(GettingMyOrderFragment.this.getActivity(),
                            ChooseAddressFragment.class.getName(), args);
                    GettingMyOrderFragment.this.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                            .addToBackStack(null).commit();
                }
                notifyDataSetChanged();
            });

            // showInfoDialog uses the position to pick pickup text for row 0 and delivery text for
            // any other row.
            holder.infoButton.setOnClickListener(view -> showInfoDialog(position));
        }

        /**
         * Builds the delivery-time label: "tomorrow" for the next day, the weekday name for
         * later days, and otherwise a rounded-up hour count.
         */
        private String getReadyInTime(String dropOffTime) {
            DateTime deliveryTime;
            String readyOnMessage;

            DateTime now = DateTime.now();
            // Without a drop-off time, assume delivery two hours from now.
            if (dropOffTime == null) {
                deliveryTime = now.plusHours(2);
            } else {
                // The string is parsed with Joda's ISO parser and moved into the device's zone, so
                // the calendar-day comparisons below use the user's local dates.
                deliveryTime = DateTime.parse(dropOffTime).withZone(now.getZone());
            }

            // Only the hour and minute fields of this period are read. That is enough because this
            // branch is reached only when delivery is not on a later calendar day.
            Period timeUntilDelivery = new Period(now, deliveryTime);

            // Compares the user's calendar days, so Sunday to Monday is tomorrow too.
            if (deliveryTime.toLocalDate().equals(now.toLocalDate().plusDays(1))) {
                readyOnMessage = Elvetro.getApp().getString(R.string.ready_time_tomorrow);
            } else if (deliveryTime.toLocalDate().isAfter(now.toLocalDate().plusDays(1))) {
                // Any day after tomorrow shows only the weekday name, as text in the default
                // locale.
                readyOnMessage = "Ready on " + deliveryTime.dayOfWeek().getAsText();
            } else {
                // Round up for clearer display, e.g. "3h 29m" should be "Get it in 4 hours"
                int hoursUntilDelivery = Math.max(1, timeUntilDelivery.getHours() +
                        (int) Math.ceil(timeUntilDelivery.getMinutes() / 60.0));

                readyOnMessage = Elvetro.getApp().getResources().getQuantityString(
                        R.plurals.get_it_in_time_hours, hoursUntilDelivery, hoursUntilDelivery);
            }

            return readyOnMessage;
        }

        /**
         * Pickup help text is the default and is replaced by delivery help for any non-zero
         * position. The dialog has no title bar and a transparent window background, so only the
         * layout is visible, and the keyboard is kept hidden.
         */
        private void showInfoDialog(int position) {

            final Dialog dialog = new Dialog(GettingMyOrderFragment.this.getActivity());
            String header = getResources().getString(R.string.header_help_works_2);
            String info = getResources().getString(R.string.text_elvetro_pickup_info);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_info_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            ImageButton buttonCancel = (ImageButton) dialog.findViewById(R.id.button_cancel);
            TextView titleView = (TextView) dialog.findViewById(R.id.text_info_title);
            TextView infoView = (TextView) dialog.findViewById(R.id.text_info);

            if (position != 0) {
                header = getResources().getString(R.string.label_about_delivery);
                info = getResources().getString(R.string.text_delivery_pickup_info);
            }

            titleView.setText(header);
            infoView.setText(info);

            buttonCancel.setOnClickListener(view -> dialog.cancel());
            dialog.show();
        }

        /**
         * Cached child views of one service row, found once when the row is inflated.
         */
        class Holder {
            private TextView nameView;
            private ImageView checkBox;
            private TextView price;
            private ImageButton infoButton;
            private LinearLayout container;
            private TextView readyTime;

            Holder(View view) {
                view.setTag(this);
                nameView = (TextView) view.findViewById(R.id.name_view);
                readyTime = (TextView) view.findViewById(R.id.ready_time);
                price = (TextView) view.findViewById(R.id.price_view);
                checkBox = (ImageView) view.findViewById(R.id.checkbox);
                infoButton = (ImageButton) view.findViewById(R.id.button_info);
                container = (LinearLayout) view.findViewById(R.id.container_pickup_delivery_text);
            }
        }
    }

    /**
     * Requires a non-null quoteResponse with a drop-off address; it is called from onViewCreated
     * and on Handoff events. An empty note shows a fallback label instead.
     */
    public void populateDeliveryViews() {

        mobileNumber.setText(quoteResponse.getFormattedPhoneNumber());
        if (quoteResponse.getNote().equals("")) {
            note.setText(getString(R.string.label_no_card_selected));
        } else {
            note.setText(quoteResponse.getNote());
        }


        // Show only the first address line
        firstAddress.setText(quoteResponse.dropoffAddress.getLine1());

        // Show only city, state, and zip on second line
        secondAddress.setText(String.format("%s , %s %s", quoteResponse.dropoffAddress.getCity(), quoteResponse.dropoffAddress.getState(), quoteResponse.dropoffAddress.getZip()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Delivery fields are filled at creation only when a quote already exists; later changes
        // come through the Handoff event.
        if (quoteResponse != null) {
            populateDeliveryViews();
        }

        // Without READ_CONTACTS, permission is requested and the result comes back through
        // mRequestPermission. With it, the contact picker opens under request code 453, which
        // onActivityResult checks.
        someOneElseView.setOnClickListener(v -> {
            if (!Elvetro.getApp().checkPermission(Manifest.permission.READ_CONTACTS)) {
                requestPermission(mRequestPermission, Manifest.permission.READ_CONTACTS);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 453);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read here because a view has no window token until it is attached, and hiding the
        // keyboard needs the current one.
        mWindowToken = getView().getWindowToken();
        hideKeyboard(mWindowToken);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is bound to mHandoffCallbacks; initLoader reuses an existing loader with
        // that id rather than creating a new one.
        getLoaderManager().initLoader(0, null, mHandoffCallbacks);
    }

    /**
     * Rows are handoff participants, with the current user first, as built in onLoadFinished. The
     * Me row is checked when the cart has no handoff. A recipient row is checked only when the
     * cart's receiver is not a service and has the same id.
     */
    private class PickupAdapter extends ArrayAdapter<HandoffParticipant> {

        PickupAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PickupAdapter.Holder holder;

            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_getting_my_order_list_item, null);
                holder = new PickupAdapter.Holder(convertView);
            } else {
                holder = (PickupAdapter.Holder) convertView.getTag();
            }
            bindView(holder, position);
            return convertView;
        }

        private void bindView(PickupAdapter.Holder holder, final int position) {
            final HandoffParticipant participant = getItem(position);

            switch (participant.getType()) {

                case Me:
                    if (!mCart.hasHandoff())
                        holder.checkBox.setVisibility(View.VISIBLE);
                    else
                        holder.checkBox.setVisibility(View.INVISIBLE);

                    // An empty first name falls back to the email address as the display name.
                    if (participant.fname.equals(""))
                        holder.nameView.setText(participant.email);
                    else
                        holder.nameView.setText(String.format("%1$s %2$s", participant.fname, participant.lname));
                    holder.nameView.setVisibility(View.VISIBLE);

                    holder.phone.setText(participant.phone);
                    break;
                case AnotherRecipient:
                    // Name and phone from the cart branch are overwritten below, so the displayed
                    // text comes from the same name-or-email rule as the Me row.
                    if (mCart.hasHandoff() && !mCart.getHandoffReceiver().isService()) {

                        holder.nameView.setText(participant.fname);
                        holder.phone.setText(participant.phone);

                        if (mCart.getHandoffReceiver().id == participant.id)
                            holder.checkBox.setVisibility(View.VISIBLE);
                        else
                            holder.checkBox.setVisibility(View.INVISIBLE);
                    } else {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                    }
                    if (participant.fname.equals(""))
                        holder.nameView.setText(participant.email);
                    else
                        holder.nameView.setText(String.format("%1$s %2$s", participant.fname, participant.lname));
                    holder.nameView.setVisibility(View.VISIBLE);

                    holder.phone.setText(participant.phone);
                    break;

            }
        }

        class Holder {

            private TextView nameView;
            private ImageView checkBox;
            private TextView phone;

            Holder(View view) {
                view.setTag(this);
                nameView = (TextView) view.findViewById(R.id.text_view_service_name);
                phone = (TextView) view.findViewById(R.id.phone);
                checkBox = (ImageView) view.findViewById(R.id.checkbox);
            }
        }
    }

    /**
     * Loads the store's handoff participants, drops service participants, puts the current user
     * first, replaces the pickup rows and stores the list in TemporaryModelCache. For example,
     * [service S, contact C] becomes [current user, C]. Empty data leaves both the adapter and the
     * cache untouched.
     */
    private LoaderManager.LoaderCallbacks<List<HandoffParticipant>> mHandoffCallbacks =
            new LoaderManager.LoaderCallbacks<List<HandoffParticipant>>() {

                @Override
                public Loader<List<HandoffParticipant>> onCreateLoader(int id, Bundle args) {
                    return new Cart.HandOffLoader(GettingMyOrderFragment.this.getActivity(), mStoreId);
                }

                @Override
                public void onLoadFinished(Loader<List<HandoffParticipant>> loader, List<HandoffParticipant> data) {
                    Log.d("GettingMyOrderFragment", "onLoadFinished: " + data.size());

                    if (!data.isEmpty()) {

                        // Removal works on a copy, so the loader's own list is not changed.
                        List<HandoffParticipant> participants = new ArrayList<>(data);
                        // remove service participants
                        Iterator<HandoffParticipant> iterator = participants.iterator();
                        while (iterator.hasNext()) {
                            HandoffParticipant participant = iterator.next();
                            if (participant.isService()) {
                                iterator.remove();
                            }
                        }

                        List<HandoffParticipant> handoff = new ArrayList<>();

                        // The current user is always inserted first, even when no other
                        // participant remains after filtering.
                        handoff.add(new HandoffParticipant().getCurrentUserHandOffObject());

                        if (!participants.isEmpty())
                            handoff.addAll(participants);

                        // Clearing before adding replaces the rows instead of appending to those
                        // from an earlier load.
                        mPickupAdapter.clear();
                        mPickupAdapter.addAll(handoff);

                        TemporaryModelCache.INSTANCE.setHandoffParticipants(handoff);
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<HandoffParticipant>> loader) {

                }
            };

    /**
     * Me removes any receiver and pops back to before the "handoff" entry. Tapping the recipient
     * already chosen pops the same way. A recipient with an empty first name goes through the
     * contact picker. Any other recipient becomes the pending receiver and opens
     * HandoffNoteFragment under the "handoff" back-stack name.
     */
    private AdapterView.OnItemClickListener pickupItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            HandoffParticipant item = (HandoffParticipant) adapterView.getItemAtPosition(position);
            // The footer row yields a null item here, so it is skipped; its own listener is set in
            // onViewCreated.
            if (item != null) {
                switch (item.getType()) {

                    case Me:

                        if (mCart.hasHandoff()) {
                            mCart.deleteReceiver();
                        }

                        // POP_BACK_STACK_INCLUSIVE pops the entry named "handoff" together with
                        // everything above it.
                        getFragmentManager().popBackStack("handoff", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        break;
                    case AnotherRecipient:

                        if (mCart.hasHandoff() &&
                                !mCart.getHandoffReceiver().isService() &&
                                mCart.getHandoffReceiver().id == item.id) {

                            getFragmentManager().popBackStack("handoff", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        } else {
                            // A participant with an empty first name is sent to the contact picker
                            // rather than straight to the note screen, asking for READ_CONTACTS
                            // first if needed.
                            if (item.fname.equals("")) {
                                if (!Elvetro.getApp().checkPermission(Manifest.permission.READ_CONTACTS)) {
                                    requestPermission(mRequestPermission, Manifest.permission.READ_CONTACTS);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                    startActivityForResult(intent, 453);

                                }
                            } else {
                                Bundle args = new Bundle();
                                Cart currentCart = mCartManager.getCart(mStoreId);
                                // The pending receiver is set on the freshly fetched cart before
                                // navigation, because the note screen is given only the store id.
                                currentCart.setPendingReceiver(item);
                                args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                                Fragment fragment = Fragment.instantiate(GettingMyOrderFragment.this.getActivity(),
                                        HandoffNoteFragment.class.getName(), args);
                                GettingMyOrderFragment.this.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                                        .addToBackStack("handoff").commit();
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Permission callback shared by both contact-picker paths. Success opens the picker with the
     * same request code 453, and failure shows a short toast.
     */
    public Callback mRequestPermission = new Callback() {
        @Override
        public void success() {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 453);

        }

        @Override
        public void failure() {
            Toast.makeText(getActivity(), R.string.android_m_permission_error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Continues only for request 453 with RESULT_OK and a non-null contact URI; a cancelled pick
     * does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("GettingMyOrderFragment", "onActivityResult: " + requestCode + " " + resultCode);

        if (453 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                Log.d("GettingMyOrderFragment", "contact: " + data.getData());

                if (data.getData() != null) {
                    addNoteToHandoff(data.getData());
                }
            }
        }
    }

    /**
     * loadContactInfo fills a new participant from the picked contact. On success it becomes the
     * cart's pending receiver and the note screen is added on top of this one, under the "handoff"
     * name so the later pops return here. Failure does nothing.
     */
    private void addNoteToHandoff(Uri contactUri) {

        final HandoffParticipant handoffParticipant = new HandoffParticipant();
        handoffParticipant.loadContactInfo(contactUri, new Callback() {
            @Override
            public void success() {
                Cart currentCart = mCartManager.getCart(mStoreId);
                currentCart.setPendingReceiver(handoffParticipant);
                Bundle args = new Bundle();
                args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                Fragment fragment = Fragment.instantiate(GettingMyOrderFragment.this.getActivity(),
                        HandoffNoteFragment.class.getName(), args);
                GettingMyOrderFragment.this.getFragmentManager().beginTransaction().add(R.id.content_frame, fragment).addToBackStack("handoff").commit();
            }

            @Override
            public void failure() {
            }
        });
    }

    /**
     * Change address opens ChooseAddressFragment typed with the current quote's service, so it
     * needs a non-null quoteResponse. Edit opens EditDeliveryInfoFragment with the store id. Both
     * use unnamed back-stack entries, so back returns to this screen.
     */
    private View.OnClickListener mButtonListener = v -> {
        switch (v.getId()) {
            case R.id.text_change_address: {
                Bundle args = new Bundle();
                args.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                args.putString("com.elvetro.EXTRA_TYPE", quoteResponse.service);
                Fragment fragment = Fragment.instantiate(GettingMyOrderFragment.this.getActivity(),
                        ChooseAddressFragment.class.getName(), args);
                GettingMyOrderFragment.this.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                        .addToBackStack(null).commit();

                break;
            }

            case R.id.text_edit: {
                Bundle bundle = new Bundle();
                bundle.putString("com.elvetro.EXTRA_STORE_ID", mStoreId);
                Fragment fragment = Fragment.instantiate(GettingMyOrderFragment.this.getActivity(),
                        EditDeliveryInfoFragment.class.getName(), bundle);
                GettingMyOrderFragment.this.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                        .addToBackStack(null).commit();
                break;
            }
        }
    };


}
