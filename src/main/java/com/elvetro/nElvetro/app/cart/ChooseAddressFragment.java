/*
 * Lets the user pick a delivery address for one store's cart, either by tapping a saved address or
 * by searching with the Places autocomplete widget. Either choice sends a delivery quote request
 * for the store and the service type passed in the arguments, and stores a successful quote
 * through the delivery manager. A searched address is then saved, and the screen closes when the
 * "address" event bus reports the save; a saved address closes the screen at once. The isFired
 * flag is shared between the quote callbacks and the event observer. The selectedAddress and
 * isSameService fields decide which list row shows a check mark.
 */
package com.elvetro.nElvetro.app.cart;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.AddressPlace;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.QuoteRequest;
import com.elvetro.nElvetro.model.QuoteResponse;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Subscription;
import rx.functions.Action1;

public class ChooseAddressFragment extends CsFragment {

    private final static String TAG = "ChooseAddressFragment";

    /**
     * Saved addresses read from the delivery manager; replaced and re-fed to the adapter whenever
     * a Fetch success event arrives.
     */
    private List<AddressPlace> mAddressList;
    private AddressAdapter mAdapter;
    private PlaceAutocompleteFragment autocompleteFragment;
    private Dialog mAddressVerifyDialog;
    /**
     * Name of the address in this store's existing delivery quote, or null when the store has no
     * quote.
     */
    private String selectedAddress;
    private String mStoreId;
    private List<String> mStoreIds;
    private String mServiceName;
    private Cart mCart;

    private ListView mListView;
    /**
     * Set only when the existing quote's service equals the service type from the arguments; a
     * quote made for another service marks no row.
     */
    private boolean isSameService;
    private boolean isFired;

    @Override
    protected String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            mAddressVerifyDialog = new Dialog(getActivity());
        }
        mAddressList = mDeliveryManager.getAddressList();
        // The fragment needs an arguments Bundle with the store id and service type; without one,
        // getArguments() returns null and this line throws.
        mStoreId = getArguments().getString("com.elvetro.EXTRA_STORE_ID");
        mServiceName = getArguments().getString("com.elvetro.EXTRA_TYPE");
        mStoreIds = new ArrayList<>();
        mStoreIds.add(mStoreId);
        // This store's cart; its handoff receiver is deleted whenever a new quote succeeds.
        mCart = mCartManager.getCart(mStoreId);
        // Example: an existing quote with addressName "Home" and a service equal to mServiceName
        // sets selectedAddress to "Home" and isSameService to true, so the "Home" row gets the
        // check mark.
        if (mDeliveryManager.hasDelivery(mStoreId)) {
            selectedAddress = mDeliveryManager.getDeliveryQuote(mStoreId).addressName;
            String selectedService = mDeliveryManager.getDeliveryQuote(mStoreId).service;
            if (selectedService != null && selectedService.equals(mServiceName)) {
                isSameService = true;
            }
        }
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        // Every event on the "address" channel goes to mAddressObserver; errors in the stream are
        // only logged.
        subscriptions.add(eventBus.filter("address")
                .subscribe(mAddressObserver, (throwable) -> Log.e(TAG, "RADLOG ERROR subscribing to user: " + throwable.toString())));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_choose_address, container, false);
        final View footerView = inflater.inflate(R.layout.delivery_address_list_footer, null);
        enableToolbar(true, view, getString(R.string.label_choose_address), ContextCompat.getColor(getActivity(), R.color.cs_white));
        mListView = (ListView) view.findViewById(R.id.address_list);

        // The footer is added here, before onActivityCreated sets the adapter, which older
        // ListView versions require.
        mListView.addFooterView(footerView);
        mListView.setOnItemClickListener(itemClickListener);

        // Retrieve the PlaceAutocompleteFragment.
        autocompleteFragment = (PlaceAutocompleteFragment)
                getActivity().getFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        // Restricts suggestions to street addresses rather than businesses or regions.
        AutocompleteFilter address_filter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS)
                .build();
        autocompleteFragment.setFilter(address_filter);

        // Register a listener to receive callbacks when a place has been selected or an error has occurred.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i(TAG, "Place: " + place.getName());
                Log.i(TAG, "Place Selected: " + place.getName() + "  " + place.getLatLng());
                // The empty instance only receives the getAddressFromLatLng call, which builds the
                // real address from the place's coordinates.
                AddressPlace address = new AddressPlace();
                double lat = place.getLatLng().latitude;
                double lng = place.getLatLng().longitude;
                if (getActivity() != null) {
                    address = address.getAddressFromLatLng(getActivity(), lat, lng);
                    // A fresh Dialog is made for each selection, so getOrCreateDialog finds it
                    // non-null and only sets its layout, background and keyboard mode.
                    mAddressVerifyDialog = new Dialog(getActivity());
                    if (getOrCreateDialog() != null) {
                        getOrCreateDialog().show();
                    }
                    // A searched place is saved after a successful quote. The screen closes only
                    // when the SavePlace event reports success.
                    getQuote(address, true);
                }
            }

            @Override
            public void onError(com.google.android.gms.common.api.Status status) {
                // Autocomplete errors are only logged; the user sees nothing.
                Log.i(TAG, "An error occurred: " + status);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Tapped rows are already saved, so the quote is requested with saveAddress false and the
     * screen closes straight after success.
     */
    private AdapterView.OnItemClickListener itemClickListener = (adapterView, view, position, id) -> {
        final AddressPlace address = (AddressPlace) adapterView.getItemAtPosition(position);
        if (getOrCreateDialog() != null) {
            getOrCreateDialog().show();
        }
        getQuote(address, false);
    };

    /**
     * Returns null while detached. Otherwise it reuses the field and re-applies the verify layout,
     * transparent background and hidden keyboard on every call.
     */
    private Dialog getOrCreateDialog() {
        if (getActivity() == null) {
            return null;
        }
        if (mAddressVerifyDialog == null) {
            mAddressVerifyDialog = new Dialog(getActivity());
            mAddressVerifyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        mAddressVerifyDialog.setContentView(R.layout.view_address_verify_dialog);
        mAddressVerifyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mAddressVerifyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return mAddressVerifyDialog;
    }

    /**
     * Shared by both quote callbacks; does nothing if no dialog was ever created.
     */
    private void dismissVerifyDialog() {
        if (mAddressVerifyDialog != null) {
            mAddressVerifyDialog.dismiss();
        }
    }

    private void getQuote(AddressPlace address, boolean saveAddress) {
        // isFired lets only one quote request run at a time. Taps and selections made while it is
        // set are dropped. It is cleared on failure, on the non-saving success path, or by the
        // SavePlace event's success or failure.
        if (!isFired) {
            isFired = true;
            // The request pairs the service type from the arguments with the chosen address, and
            // is kept so the response can carry it.
            final QuoteRequest quoteRequest = new QuoteRequest(mServiceName, address);
            ElvetroApi.getClient().deliveryQuote(mStoreId, quoteRequest, new Callback<QuoteResponse>() {
                @Override
                public void success(QuoteResponse quoteResponse, Response response) {
                    dismissVerifyDialog();
                    // The request and address name are stored on the response before it is saved,
                    // so onCreate can later read addressName back to mark the chosen row.
                    quoteResponse.quoteRequest = quoteRequest;
                    quoteResponse.addressName = address.getName();
                    mDeliveryManager.saveDeliveryQuote(quoteResponse, mStoreId);
                    // Changing the address drops any receiver already set on the cart's handoff.
                    if (mCart.hasHandoff()) {
                        mCart.deleteReceiver();
                    }
                    // On the saving path isFired stays set; the SavePlace case in mAddressObserver
                    // clears it and closes the screen.
                    if (saveAddress) {
                        address.saveAddress();
                    } else {
                        // The callback can arrive after the fragment is detached, when
                        // getFragmentManager() is null; the screen is then not popped, but the
                        // quote is still saved and the event still sent.
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                        isFired = false;
                        // Tells "delivery" listeners that a handoff address is chosen; the
                        // SavePlace success case sends the same event, so both paths end alike.
                        Elvetro.getApp().getEventBus().event(new Event<>("delivery", Type.Handoff, Status.Success));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    isFired = false;
                    dismissVerifyDialog();
                    // getContext() is null after detach, so the error dialog is shown only while
                    // attached.
                    if (getContext() != null) {
                        showErrorDialog();
                    }
                }
            });
        }
    }

    /**
     * A new dialog is built for each failure; its OK button only dismisses it.
     */
    private void showErrorDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_quote_error_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Button buttonOk = (Button) dialog.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mListView exists; the list starts from the addresses read in
        // onCreate.
        mAdapter = new AddressAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        mAdapter.addAll(mAddressList);
    }

    /**
     * Handles "address" channel events. Fetch refreshes the list, and SavePlace finishes the
     * searched-address path begun in getQuote.
     */
    private Action1<Event> mAddressObserver = event -> {
        switch (event.type) {
            case Fetch:
                // The adapter is cleared before refilling, so rows are replaced, not appended.
                if (Status.Success == event.status) {
                    mAddressList = mDeliveryManager.getAddressList();
                    mAdapter.clear();
                    mAdapter.addAll(mAddressList);
                }
                break;
            case SavePlace:
                if (Status.Success == event.status) {
                    isFired = false;
                    // Re-fetching the addresses leads to a Fetch event, which refreshes the list
                    // through the case above.
                    mDeliveryManager.fetchAddress();
                    getFragmentManager().popBackStack();
                    Elvetro.getApp().getEventBus().event(new Event<>("delivery", Type.Handoff, Status.Success));
                } else if (Status.Failure == event.status) {
                    // The address was not saved: the screen stays open for another pick.
                    isFired = false;
                }
                break;
        }
    };


    /**
     * Passes resource 0 because getView inflates its own row layout and never uses ArrayAdapter's
     * default view.
     */
    class AddressAdapter extends ArrayAdapter<AddressPlace> {

        AddressAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            // New rows get a Holder; recycled rows reuse the Holder that its constructor stored as
            // the view tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.view_choose_address_list_item, null);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            bindView(holder, position);
            return convertView;
        }

        private void bindView(Holder holder, int position) {
            final AddressPlace address = getItem(position);
            final String address1 = address.getLine1();
            holder.address.setText(address1);
            // Example: city "Austin", state "TX" and zip "78701" give "Austin , TX 78701".
            holder.city.setText(String.format("%s , %s %s", address
                    .getCity(), address.getState(), address.getZip()));

            // The check mark needs both a name match and the same service. INVISIBLE keeps the
            // icon's space, so rows stay aligned.
            if (selectedAddress != null && address.getName().equals(selectedAddress) && isSameService) {
                holder.Checkbox.setVisibility(View.VISIBLE);
            } else {
                holder.Checkbox.setVisibility(View.INVISIBLE);
            }
            // The listener is replaced on every bind, so a recycled row deletes the address it
            // currently shows, not the one it showed before.
            holder.deleteButton.setOnClickListener(view -> {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.view_alert_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                TextView textTitle = (TextView) dialog.findViewById(R.id.text_title);
                Button buttonPositive = (Button) dialog.findViewById(R.id.button_save);
                Button buttonNegative = (Button) dialog.findViewById(R.id.button_cancel);
                textTitle.setText(R.string.label_remove_alert_address);
                // Confirming removes the address for this store through the delivery manager;
                // cancelling only closes the dialog.
                buttonPositive.setOnClickListener(v -> {
                    mDeliveryManager.removeSavedAddress(address, mStoreId);
                    dialog.dismiss();
                });
                buttonNegative.setOnClickListener(v -> dialog.cancel());
                dialog.show();
            });
        }


        /**
         * Caches a row's child views so recycled rows skip repeated findViewById calls.
         */
        class Holder {
            TextView address;
            TextView city;
            ImageView Checkbox;
            Button deleteButton;

            Holder(View view) {
                view.setTag(this);
                address = (TextView) view.findViewById(R.id.text_view_address);
                city = (TextView) view.findViewById(R.id.text_view_street);
                Checkbox = (ImageView) view.findViewById(R.id.checkbox);
                deleteButton = (Button) view.findViewById(R.id.button_delete);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            Fragment fragment = (fragmentManager.findFragmentById(R.id.autocomplete_fragment));
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        Log.i(TAG, "onDestroyView: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        ((StoreListActivity) getActivity()).hideBottomBar();
    }

    @Override
    public void onDestroy() {
        // Shows the bottom bar again only when the fragment is destroyed, not when it is paused.
        super.onDestroy();
        ((StoreListActivity) getActivity()).showBottomBar();
    }
}
