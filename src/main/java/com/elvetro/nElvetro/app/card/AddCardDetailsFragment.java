/*
 * Collects a new payment card and its billing address, checks the entries, and passes a built Card
 * to mCardList.addNewCard. Each validator sets or clears one bit in mErrorFlags when a field loses
 * focus, and a save goes ahead only when the mask is zero. The address comes from one of three
 * places: a pending CardList.mTemporaryAddress, the only known address, or a child
 * AddCardAddressListFragment when there are several. Replies arrive as event-bus "address" and
 * "card" events, and these refill the form, lock or unlock the inputs, drive the activity progress
 * bar and open the card list after a successful Add. The card number, expiry and CVV text is saved
 * in onDestroyView and restored in onResume, and it is cleared in onCreate and onDestroy.
 */
package com.elvetro.nElvetro.app.card;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.view.Util;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Address;
import com.elvetro.nElvetro.model.Card;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CardValidation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import rx.functions.Action1;

public class AddCardDetailsFragment extends CsFragment implements View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Matches MM/YY with the month limited to 01 through 12 and exactly two year digits. So 12/34
     * matches, while 13/34 and 1/34 do not.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("(?:(?:0[1-9])|(?:1[012]))/\\d{2}");

    /**
     * Bit flags for invalid fields
     */
    private static final int ADDRESS_FIRST_NAME_INVALID = 1;
    private static final int ADDRESS_LAST_NAME_INVALID = 2;
    private static final int ADDRESS_STREET_INVALID = 4;
    private static final int ADDRESS_CITY_INVALID = 8;
    /**
     * Each mask is a single bit, so flags combine with OR and clear with AND-NOT. For example, an
     * invalid zip and an invalid CVV give 32 | 256 = 288, and isValid stays false until both bits
     * are cleared.
     */
    private static final int ADDRESS_ZIP_INVALID = 32;
    private static final int DETAIL_NUMBER_INVALID = 64;
    private static final int DETAIL_DATE_INVALID = 128;
    private static final int DETAIL_CVV_INVALID = 256;

    /**
     * Flags of items that are invalid
     */
    private int mErrorFlags;
    /**
     * This card validation.
     */
    private CardValidation mCardValidation;
    /**
     * Addresses known for the card list.
     */
    private List<Address> mAddressList;
    /**
     * This is used to hold selected address
     */
    private Address mSelectedAddress;
    /**
     * Editable components.
     */
    private EditText mExpirationView;
    /**
     * These views are set in onCreateView and used by every later lifecycle method, watcher and
     * observer, so none of those may run before the view exists.
     */
    private EditText mCardNumberView;
    private EditText mCvvView;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mStreetView;
    private EditText mCityView;
    private EditText mZipView;
    private EditText mAptOrSuite;
    private Spinner mStateView;
    private Toolbar mToolBar;
    /**
     * mStateList and mStateAbbrList are parallel lists. The spinner shows the full names, and the
     * same position indexes the abbreviation that is saved or matched.
     */
    private List<String> mStateList;
    private List<String> mStateAbbrList;

    @Override
    protected String getScreenName() {
        return "Add Card";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run first, because mCardList and mAnalytics are used on the next lines.
        Elvetro.getApp().getScope().inject(this);
        setHasOptionsMenu(true);
        // Clears any stored card text. A new instance therefore starts blank, and only a view
        // recreated while this instance lives gets its text back from onDestroyView.
        mCardList.persistCardData("", "", "");
        // Can be null; onActivityCreated replaces null with an empty list before anything reads
        // it.
        mAddressList = mCardList.getAddress();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mStateList = Arrays.asList(getResources().getStringArray(R.array.states));
        mStateAbbrList = Arrays.asList(getResources().getStringArray(R.array.state_abbr));
        mAnalytics.segmentEvent("View Add Credit Card");

        // The observer fields are set by field initializers during construction, so they are
        // already non-null when they are subscribed here.
        addSubscription(Elvetro.getApp().getEventBus().filter("address")
                        .subscribe(mAddressObserver,
                                throwable -> Log.e("AddCardFragment", "ACMELOG ERROR subscribing to cart/: " + throwable.toString())
                        )
        );
        addSubscription(Elvetro.getApp().getEventBus().filter("card")
                        .subscribe(mCardObserver,
                                throwable -> Log.e("AddCardFragment", "ACMELOG ERROR subscribing to cart/: " + throwable.toString())
                        )
        );
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card_details, null);
        // Sets up this layout's toolbar as the activity's support action bar before the input
        // views are looked up.
        enableToolbar(true, view, getString(R.string.label_add_credit_card), ContextCompat.getColor(getContext(), R.color.cs_white));
        mCardNumberView = (EditText) view.findViewById(R.id.edit_card_number);
        mExpirationView = (EditText) view.findViewById(R.id.edit_expiration);
        mFirstNameView = (EditText) view.findViewById(R.id.edit_first_name);
        mLastNameView = (EditText) view.findViewById(R.id.edit_last_name);
        mStreetView = (EditText) view.findViewById(R.id.edit_street);
        mCityView = (EditText) view.findViewById(R.id.edit_city);
        mStateView = (Spinner) view.findViewById(R.id.edit_state);
        mZipView = (EditText) view.findViewById(R.id.edit_zip);
        mCvvView = (EditText) view.findViewById(R.id.edit_ccv);
        mAptOrSuite = (EditText) view.findViewById(R.id.edit_apt);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mAddressList == null) {
            mAddressList = new ArrayList<>();
        }

        // The adapter holds mStateList in order, so spinner position i matches mStateAbbrList
        // index i. Both saveCardDetails and updateAddressUI depend on that match.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.addAll(mStateList);
        mStateView.setAdapter(adapter);
        mStateView.setOnItemSelectedListener(this);

        // Copies the card list's addresses only when no temporary address is pending. Otherwise
        // the one-element list built by the SaveAddress event is kept.
        if (mCardList != null && mCardList.getAddress() != null && !mCardList.getAddress().isEmpty() && CardList.mTemporaryAddress == null) {
            mAddressList = new ArrayList<>();
            mAddressList.addAll(mCardList.getAddress());
        }
        // Filling the form before addListeners means these setText calls don't run the zip watcher
        // or trigger focus validation.
        populateAddressUI();
        addListeners();
    }

    /**
     * Picks the address source in priority order. A pending temporary address wins, then a single
     * known address is written into the fields, then two or more addresses get the list fragment
     * in container_frame_address. With no addresses the fields stay empty for manual entry.
     */
    private void populateAddressUI() {
        if (CardList.mTemporaryAddress != null) {
            updateAddressUI(CardList.mTemporaryAddress);
        } else if (mAddressList.size() == 1) {
            updateAddressUI(mAddressList.get(0));
        } else if (mAddressList.size() > 1) {
            Fragment addressFragment = Fragment.instantiate(getActivity(), AddCardAddressListFragment.class.getName(), null);
            getChildFragmentManager().beginTransaction().add(R.id.container_frame_address, addressFragment).commit();
        }
    }

    /**
     * Address Observer, This will get executed when someone subscribed to 'address' from event bus.
     */
    private Action1<Event> mAddressObserver = event ->  {
        // On a successful SaveAddress, the address list is replaced by one Address built from
        // event.data, which is also stored as CardList.mTemporaryAddress. The form isn't refilled
        // here; onResume writes it in. On a successful FetchAddress, the list is reloaded from
        // mCardList and the source is chosen again. Other statuses are ignored.
        switch (event.type) {
            case SaveAddress:
                if (event.status == Status.Success) {
                    mAddressList.clear();
                    CardList.mTemporaryAddress = new Address(event.data);
                    mAddressList.add(CardList.mTemporaryAddress);
                }
                break;
            case FetchAddress:
                if (event.status == Status.Success) {
                    mAddressList.clear();
                    mAddressList.addAll(mCardList.getAddress());
                    populateAddressUI();
                }
                break;
            default:
                break;
        }
    };

    /**
     * Card Observer, This will get executed when someone subscribed to 'card' from event bus.
     */
    private Action1<Event> mCardObserver = new Action1<Event>() {
        // Progress counter used with Activity.setProgress, whose scale runs 0 to 10000. A Validate
        // InProgress resets it to 1200 and each Success adds 2500, so Validate followed by two
        // successes gives 1200 + 2500 + 2500 = 6200.
        private int mAddProgress;

        @Override
        public void call(Event event) {
            // The first switch updates the form and messages, and the second drives the progress
            // bar only while the fragment is still attached.
            switch (event.status) {
                case Success:
                    mAnalytics.segmentEvent("Address Validation: Successful");
                    break;
                case InProgress:
                    // Locks every input while validation or token work is running, so the sent
                    // values can't be edited. Error and Failure unlock them again.
                    if (event.type == Type.Validate || event.type == Type.ValidateAddress || event.type == Type.GetToken) {
                        setViewsEnabled(false);
                    }
                    break;
                case Error:
                    setViewsEnabled(true);
                    // For ValidateAddress, event.object carries the suggested address as a
                    // BraintreeCard and event.data carries the values that were sent. The form is
                    // refilled from both so the user can check the suggestion and submit again.
                    if (event.type == Type.ValidateAddress) {
                        Address address = new Address();
                        Card card = new Card();
                        Card.BraintreeCard btCard = (Card.BraintreeCard) event.object;

                        address.setStreet1(btCard.street1);
                        address.setCity(btCard.city);
                        address.setZip(btCard.zipcode);
                        address.setState(btCard.state);
                        address.setFirstName(event.data.getString("firstName"));
                        address.setLastName(event.data.getString("lastName"));

                        updateAddressUI(address);

                        mCardNumberView.setText(event.data.getString("number"));
                        // For any type other than "RED", the CVV text is put back. For "RED",
                        // expiry and CVV are handled as changeCardType does for card types that
                        // skip those fields: their flags and errors are cleared and both views are
                        // disabled.
                        if (!event.data.getString("type").equalsIgnoreCase("RED")) {
                            card.setExpMonth(event.data.getInt("expMonth"));
                            card.setExpYear(event.data.getInt("expYear"));
                            mCvvView.setText(event.data.getString("cvv"));
                        } else {
                            // Clear error for expire date.
                            mErrorFlags &= ~DETAIL_DATE_INVALID;
                            mExpirationView.setError(null);
                            // Clear error for CVV.
                            mErrorFlags &= ~DETAIL_CVV_INVALID;
                            mCvvView.setError(null);

                            mExpirationView.setEnabled(false);
                            mCvvView.setEnabled(false);
                        }

                        mAnalytics.segmentEvent("Address Validation: Suggested Correction");
                        Toast.makeText(Elvetro.getApp(), "Address has been updated, please verify and resubmit.", Toast.LENGTH_LONG).show();
                    } else if (event.type == Type.Validate) {
                        Toast.makeText(Elvetro.getApp(), "Credit card validation failed", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(Elvetro.getApp(), "Please fix errors", Toast.LENGTH_LONG).show();
                    }
                    // Runs for every Error event and expects event.object to be a BraintreeCard.
                    // Server messages are shown on the fields, but mErrorFlags is not changed.
                    setErrors((Card.BraintreeCard) event.object);
                    break;
                case Failure:
                    setViewsEnabled(true);
                    mAnalytics.segmentEvent("Address Validation: Failed");
                    Toast.makeText(Elvetro.getApp(), R.string.error_try_again,Toast.LENGTH_LONG).show();
                    break;
            }

            // The subscription can deliver events after the fragment is detached, and then
            // getActivity() is null, so the progress updates are skipped.
            Activity activity = getActivity();
            if (activity != null) {
                switch (event.status) {
                    case Success:
                        mAddProgress += 2500;
                        activity.setProgress(mAddProgress);
                        // Only a successful Add leaves this screen. It replaces content_frame with
                        // CardListFragment and puts the transaction on the back stack.
                        if (event.type == Type.Add) {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment prev = Fragment.instantiate(getActivity(), CardListFragment.class.getName(), null);
                            ft.replace(R.id.content_frame, prev);
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                        break;
                    case InProgress:
                        if (event.type == Type.Validate) {
                            activity.setProgressBarVisibility(true);
                            mAddProgress = 1200;
                            activity.setProgress(mAddProgress);
                        } else if (event.type == Type.Remove) {
                            activity.setProgress(5000);
                            activity.setProgressBarVisibility(true);
                        }
                        break;
                    case Error:
                        activity.setProgressBarVisibility(false);
                        break;
                    case Failure:
                        activity.setProgressBarVisibility(false);
                        break;
                }
            }
        }
    };

    /**
     * Losing focus runs validate. The apt/suite and state views have no case there, so blurring
     * them does nothing. The text watchers cap the zip length and format the card number and
     * expiry as the user types.
     */
    private void addListeners() {
        mCardNumberView.setOnFocusChangeListener(this);
        mExpirationView.setOnFocusChangeListener(this);
        mCvvView.setOnFocusChangeListener(this);
        mAptOrSuite.setOnFocusChangeListener(this);

        mFirstNameView.setOnFocusChangeListener(this);
        mLastNameView.setOnFocusChangeListener(this);
        mStreetView.setOnFocusChangeListener(this);
        mCityView.setOnFocusChangeListener(this);
        mZipView.setOnFocusChangeListener(this);
        mStateView.setOnFocusChangeListener(this);
        mZipView.addTextChangedListener(mZipWatcher);

        mCardNumberView.addTextChangedListener(mCardNumberWatcher);
        mExpirationView.addTextChangedListener(mExpirationWatcher);
    }

    private void updateAddressUI(Address address) {
        mFirstNameView.setText(address.getFirstName());
        mLastNameView.setText(address.getLastName());
        // Prefers street1 and falls back to line1. The server suggestion built in the card
        // observer sets street1, while other addresses may carry only line1.
        mStreetView.setText(address.getStreet1() == null ? address.getLine1() : address.getStreet1());
        mCityView.setText(address.getCity());
        mZipView.setText(address.getZip());
        mAptOrSuite.setText(address.getLine2());

        String compareValue = address.getState();
        if (compareValue != null) {
            // Finds the abbreviation's index in mStateAbbrList so the spinner selects the full
            // name at the same position.
            int spinnerPosition = mStateAbbrList.indexOf(compareValue);
            mStateView.setSelection(spinnerPosition);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.label_add_card);
        // Restores text saved by onDestroyView. These setText calls run the watchers, so the
        // number is grouped again and the expiry is reformatted.
        mCardNumberView.setText(mCardList.getCcNumber());
        mExpirationView.setText(mCardList.getCcExpiry());
        mCvvView.setText(mCardList.getCcCvv());
        // Back from AddNewAddressFragment, the restored view state has emptied the form that
        // populateAddressUI filled, so the new address is put in again.
        if (CardList.mTemporaryAddress != null) {
            updateAddressUI(CardList.mTemporaryAddress);
        }
        // Re-applies the enabled state and the icon for the current mCardValidation after the
        // restored text.
        changeCardType();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears stored card text so a later instance does not pick it up.
        mCardList.persistCardData("", "", "");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Spinners are not TextViews, so the state picker is never validated here.
        if (!hasFocus && v instanceof TextView) {
            validate((TextView) v);
        }
    }

    @Override
    protected void enableToolbar(boolean isBackNeeded, View view, String title, @ColorInt int color) {
        // Looks the toolbar up in the given layout view, so it must be called with the inflated
        // fragment view.
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        if (isBackNeeded) {
            // When isBackNeeded is true, the navigation icon behaves like the system back button.
            mToolBar.setNavigationOnClickListener(v -> {
                getActivity().onBackPressed();
            });
            upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_black), PorterDuff.Mode.SRC_ATOP);
        } else {
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        mToolBar.setBackgroundColor(color);
        mToolBar.setTitle(title);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every menu item starts a save. Returning false leaves the event unconsumed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        saveCardDetails();
        return false;
    }

    /**
     * Validate based on field type.
     * @param view
     */
    private void validate(TextView view) {
        // The value is trimmed first, so a field with only spaces counts as blank. The card number
        // keeps its inner grouping spaces, but only emptiness is checked for it.
        String value = view.getText().toString().trim();
        switch (view.getId()) {
            case R.id.edit_zip:
                validateZip(view, value);
                break;
            case R.id.edit_card_number:
                validateCardNumber(view, value);
                break;
            case R.id.edit_expiration:
                validateExpiration(view, value);
                break;
            case R.id.edit_ccv:
                validateCVV(view, value);
                break;
            case R.id.edit_first_name:
                validateFirstName(view, value);
                break;
            case R.id.edit_last_name:
                validateLastName(view, value);
                break;
            case R.id.edit_street:
                validateStreet(view, value);
                break;
            case R.id.edit_city:
                validateCity(view, value);
                break;
        }
    }

    /**
     * Validate CVV
     *
     * @param view
     * @param value
     */
    private void validateCVV(TextView view, String value) {
        // A disabled CVV field always passes. The length rule applies only when a card type is
        // known with a non-zero ccv; for example, ccv 4 with "123" fails and the message shows 4.
        if (view.isEnabled() && value.equals("")) {
            mErrorFlags |= DETAIL_CVV_INVALID;
            view.setError(getString(R.string.error_blank));
        } else if (view.isEnabled() && mCardValidation != null && mCardValidation.ccv != 0 && value.length() != mCardValidation.ccv) {
            mErrorFlags |= DETAIL_CVV_INVALID;
            view.setError(getString(R.string.error_cvv_length, mCardValidation.ccv));
        } else {
            view.setError(null);
            mErrorFlags &= ~DETAIL_CVV_INVALID;
        }
    }

    /**
     * Validate expiration format
     *
     * @param view
     * @param value
     */
    private void validateExpiration(TextView view, String value) {
        // Checks run in order: blank, then format, then year and month. The year is parsed only
        // after the pattern matched, so getExpYear can't fail here. A disabled view falls to the
        // last branch and is cleared.
        if (view.isEnabled() && value.equals("")) {
            mErrorFlags |= DETAIL_DATE_INVALID;
            view.setError(getString(R.string.error_blank));
        } else if (view.isEnabled() && !DATE_PATTERN.matcher(value).matches()) {
            mErrorFlags |= DETAIL_DATE_INVALID;
            view.setError(getString(R.string.error_invalid_date));
        } else if (view.isEnabled() && getExpYear() <= Calendar.getInstance().get(Calendar.YEAR)) {
            if (getExpYear() == Calendar.getInstance().get(Calendar.YEAR)) {
                // Calendar.MONTH is zero-based, hence the +1. When that value is 6, months 06
                // through 12 of the current year pass and 01 through 05 fail.
                if (getExpMonth() >= Calendar.getInstance().get(Calendar.MONTH) + 1) {
                    view.setError(null);
                    mErrorFlags &= ~DETAIL_DATE_INVALID;
                } else {
                    mErrorFlags |= DETAIL_DATE_INVALID;
                    view.setError(getString(R.string.error_invalid_month));
                }
            } else {
                mErrorFlags |= DETAIL_DATE_INVALID;
                view.setError(getString(R.string.error_invalid_year));
            }
        } else {
            view.setError(null);
            mErrorFlags &= ~DETAIL_DATE_INVALID;
        }
    }

    /**
     * Validate Card Number
     *
     * @param view
     * @param value
     */
    private void validateCardNumber(TextView view, String value) {
        // Only emptiness is checked here; the watcher limits the length to what the detected card
        // type allows.
        if (value.equals("")) {
            mErrorFlags |= DETAIL_NUMBER_INVALID;
            view.setError(getString(R.string.error_card_number));
        } else {
            view.setError(null);
            mErrorFlags &= ~DETAIL_NUMBER_INVALID;
        }
    }

    /**
     * Validate Zipcode
     *
     * @param view
     * @param value
     */
    private void validateZip(TextView view, String value) {
        // The watcher caps the zip at 5 characters, so a valid zip has exactly 5 characters. The
        // content itself is not checked.
        if (value.length() < 5) {
            mErrorFlags |= ADDRESS_ZIP_INVALID;
            view.setError(getString(R.string.error_zip_too_short));
        } else {
            view.setError(null);
            mErrorFlags &= ~ADDRESS_ZIP_INVALID;
        }
    }

    /**
     * Validate City
     *
     * @param view
     * @param value
     */
    private void validateCity(TextView view, String value) {
        if (value.equals("")) {
            mErrorFlags |= ADDRESS_CITY_INVALID;
            view.setError(getString(R.string.error_blank));
        } else {
            view.setError(null);
            mErrorFlags &= ~ADDRESS_CITY_INVALID;
        }

    }

    /**
     * Validate Street
     *
     * @param view
     * @param value
     */
    private void validateStreet(TextView view, String value) {
        if (value.equals("")) {
            mErrorFlags |= ADDRESS_STREET_INVALID;
            view.setError(getString(R.string.error_blank));
        } else {
            view.setError(null);
            mErrorFlags &= ~ADDRESS_STREET_INVALID;
        }

    }

    /**
     * Validate First Name
     *
     * @param view
     * @param value
     */
    private void validateFirstName(TextView view, String value) {
        if (value.equals("")) {
            mErrorFlags |= ADDRESS_FIRST_NAME_INVALID;
            view.setError(getString(R.string.error_blank));
        } else {
            view.setError(null);
            mErrorFlags &= ~ADDRESS_FIRST_NAME_INVALID;
        }

    }

    /**
     * Validate Last Name
     *
     * @param view
     * @param value
     */
    private void validateLastName(TextView view, String value) {
        if (value.equals("")) {
            mErrorFlags |= ADDRESS_LAST_NAME_INVALID;
            view.setError(getString(R.string.error_blank));
        } else {
            view.setError(null);
            mErrorFlags &= ~ADDRESS_LAST_NAME_INVALID;
        }
    }

    /**
     * This method will return true if valid, else false
     *
     * @return
     */
    private boolean isValid() {
        // True only when no bit is set. Bits from fields that the calling method didn't validate
        // again still count.
        return mErrorFlags == 0;
    }

    /**
     * Called when user tries to save
     *
     * @return
     */
    private boolean ensureValid() {
        // Used when an address is picked from the list, so only the card fields are checked again.
        // Address bits left set from earlier blurs still block the save.
        validate(mCardNumberView);
        validate(mExpirationView);
        validate(mCvvView);
        return isValid();
    }

    /**
     * This will execute only if selected list not present
     *
     * @return
     */
    private boolean ensureValidWithAddress() {
        // Used when the address is typed into the form; all card and address fields are checked
        // again before the mask is read.
        validate(mCardNumberView);
        validate(mExpirationView);
        validate(mCvvView);

        validate(mFirstNameView);
        validate(mLastNameView);
        validate(mStreetView);
        validate(mCityView);
        validate(mZipView);
        return isValid();
    }

    public void saveCardDetails() {
        // Finds the address list fragment that populateAddressUI may have added as a child.
        AddCardAddressListFragment addCardAddressListFragment = (AddCardAddressListFragment) getChildFragmentManager()
                .findFragmentById(R.id.container_frame_address);
        // Without the address list, or with a new address (which populateAddressUI puts first),
        // the address is entered in the form fields
        int addressCount = addCardAddressListFragment == null || CardList.mTemporaryAddress != null ? 1 : mCardList.getAddress().size();

        if (addressCount > 1) {
            if (!ensureValid()) {
                return;
            }
            // The picked address is read again on every save and stamped with the current user's
            // name.
            // Get user selected one, if not selected will return NULL
            mSelectedAddress = addCardAddressListFragment.getSelectedAddress();
            // No address picked: a message is shown and nothing is sent.
            if (mSelectedAddress == null) {
                Toast.makeText(getActivity(), getString(R.string.text_error_message), Toast.LENGTH_SHORT).show();
                return;
            }
            // This sets the names on the Address object returned by the list fragment itself, not
            // on a new one.
            mSelectedAddress.setFirstName(Elvetro.getApp().currentUser().getFirstName());
            mSelectedAddress.setLastName(Elvetro.getApp().currentUser().getLastName());
        } else {
            // Cleared so that the form-field path below is used.
            mSelectedAddress = null;
            if (!ensureValidWithAddress()) {
                return;
            }
        }

        Card card = new Card();
        Address address = new Address();
        // Type and expiry are sent only when a card type was detected. With no detected type,
        // neither is set.
        if (mCardValidation != null) {
            card.setType(mCardValidation.type);
        }
        // Card types that skip the expire fields send no exp_year and exp_month
        if (mCardValidation != null && !mCardValidation.skipExpireFields) {
            card.setExpMonth(getExpMonth());
            card.setExpYear(getExpYear());
        }
        if (mSelectedAddress != null) {
            if (mSelectedAddress.getLine1() == null) {
                address.setLine1(mSelectedAddress.getStreet1());
            } else {
                address.setLine1(mSelectedAddress.getLine1());
            }
            address.setCity(mSelectedAddress.getCity());
            address.setState(mSelectedAddress.getState());
            address.setZip(mSelectedAddress.getZip());
            card.setFirstName(mSelectedAddress.getFirstName());
            card.setLastName(mSelectedAddress.getLastName());
        } else {
            address.setLine1(mStreetView.getText().toString().trim());
            address.setLine2(mAptOrSuite.getText().toString().trim());
            address.setCity(mCityView.getText().toString().trim());
            address.setZip(mZipView.getText().toString().trim());
            // Saves the abbreviation at the spinner's position, not the displayed name.
            address.setState(mStateAbbrList.get(mStateView.getSelectedItemPosition()));
            card.setFirstName(mFirstNameView.getText().toString().trim());
            card.setLastName(mLastNameView.getText().toString().trim());
        }
        card.setAddress(address);
        card.setNumber(getCardNumber());
        card.setCvv(getCvv());

        card.setType(card.getType());
        card.setExpMonth(card.getExpMonth());
        card.setExpYear(card.getExpYear());
        card.setNumber(card.getNumber());
        card.setCvv(card.getCvv());
        // Hands the card off; progress and the result come back as "card" events to mCardObserver.
        mCardList.addNewCard(card);

    }

    /**
     * Get month out of the year.
     *
     * @return
     */
    private int getExpMonth() {
        // Expects MM/YY text, so 12/34 gives 12. It throws if the text has no slash or non-numeric
        // parts, so callers use it only after the pattern check.
        return Integer.parseInt(mExpirationView.getText().toString().split("/")[0]);
    }

    /**
     * Get the users expire year.
     *
     * @return
     */
    private int getExpYear() {
        // Turns the two-digit year into a full year, for example 34 + 2000 = 2034.
        return Integer.parseInt(mExpirationView.getText().toString().split("/")[1]) + 2000;
    }

    /**
     * Get Users Entered Cvv Code.
     *
     * @return
     */
    private String getCvv() {
        return mCvvView.getText().toString().trim();
    }

    /**
     * Get Users Entered Card Number.
     *
     * @return
     */
    private String getCardNumber() {
        return mCardNumberView.getText().toString().trim();
    }

    /**
     * Set the error for the field depending upon the returned error
     * from back-end.
     */
    private void setErrors(Card.BraintreeCard errors) {
        // Only non-null messages are shown. Fields without a server message keep whatever error
        // they already had.
        if (errors.expirationDate != null) {
            mExpirationView.setError(errors.expirationDate);
        }
        if (errors.number != null) {
            mCardNumberView.setError(errors.number);
        }
        if (errors.cvv != null) {
            mCvvView.setError(errors.cvv);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves the raw text, including grouping spaces and the slash. onResume puts it back, and
        // the watchers strip and regroup it.
        mCardList.persistCardData(mCardNumberView.getText().toString(), mExpirationView.getText().toString(), mCvvView.getText().toString());
        Log.d("AddCardFragment", "onDestroyView");
    }

    /**
     * Formats the expiration date as MM/YY.
     */
    private TextWatcher mExpirationWatcher = new TextWatcher() {
        // mFormatting blocks re-entry, because edits made in afterTextChanged fire this watcher
        // again. mDeleting records whether the change removed more characters than it inserted.
        private boolean mFormatting, mDeleting;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!mFormatting) {
                mDeleting = count > after;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public synchronized void afterTextChanged(Editable editable) {
            if (!mFormatting) {
                mFormatting = true;
                // Removes every slash. The i-- step checks again the character that moved into the
                // deleted position.
                for (int i = 0; i >= 0 && i < editable.length(); i++) {
                    if (editable.charAt(i) == '/') {
                        editable.delete(i, i + 1);
                        i--;
                    }
                }
                // When deleting, the slash comes back only if there are more than 2 digits, so
                // backspacing "12/" leaves "12". When typing, it is added at 2 characters: typing
                // 1 then 2 gives "12/", and typing 3 after that gives "123" then "12/3".
                if (mDeleting && editable.length() > 2) {
                    editable.insert(2, "/");
                } else if (!mDeleting && editable.length() >= 2) {
                    editable.insert(2, "/");
                }
                // Caps the text at 5 characters, the MM/YY length.
                if (editable.length() > 5) {
                    editable.delete(5, editable.length());
                }
                mFormatting = false;
            }
        }
    };

    /**
     * Groups the card number and detects the card type, see changeCardType()
     */
    private TextWatcher mCardNumberWatcher = new TextWatcher() {
        // mFormatting and mDeleting work as in the expiration watcher, guarding re-entry and
        // recording deletions.
        private boolean mFormatting, mDeleting;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!mFormatting) {
                mDeleting = count > after;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public synchronized void afterTextChanged(Editable editable) {
            if (!mFormatting) {
                mFormatting = true;
                // Strips all grouping spaces before detection and regrouping.
                for (int i = 0; i >= 0 && i < editable.length(); i++) {
                    if (editable.charAt(i) == ' ') {
                        editable.delete(i, i + 1);
                        i--;
                    }
                }
                // The type is detected from the prefix only while no type is known or when text
                // was deleted. Once a type is found, typing more digits keeps it.
                if (mDeleting || (mCardValidation == null)) {
                    String cardNumber = editable.toString();
                    mCardValidation = CardValidation.getByPrefix(cardNumber);
                    changeCardType();
                }
                if (mCardValidation != null) {
                    // Spaces are inserted in array order, each on text that already holds the
                    // earlier spaces. With indices {4, 9} and "12345678", the first insert gives
                    // "1234 5678", whose length of 9 is not above 9, so no second space is added.
                    for (int i : mCardValidation.wsIndices) {
                        if (editable.length() > i) {
                            editable.insert(i, " ");
                        }
                    }
                    // The limit is the digits plus the spaces; for example, len 16 with 3 spaces
                    // gives 19.
                    int totalLength = mCardValidation.len + mCardValidation.wsIndices.length;
                    if (editable.length() > totalLength) {
                        editable.delete(totalLength, editable.length());
                    }
                }
                mFormatting = false;
            }
        }
    };

    /**
     * Listeners, zip
     */
    private TextWatcher mZipWatcher = new TextWatcher() {
        private boolean mFormatting;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public synchronized void afterTextChanged(Editable editable) {
            if (!mFormatting) {
                mFormatting = true;
                // Deleting the tail fires afterTextChanged again, and mFormatting stops that from
                // recursing.
                if (editable.length() > 5) {
                    editable.delete(5, editable.length());
                }

                mFormatting = false;
            }
        }

    };

    /**
     * Enables or disables all input fields.
     *
     * @param enable
     */
    private void setViewsEnabled(boolean enable) {
        // Toggled by the card observer around server calls. Passing true also enables expiry and
        // CVV regardless of the card type.
        mCardNumberView.setEnabled(enable);
        mExpirationView.setEnabled(enable);
        mCvvView.setEnabled(enable);
        mAptOrSuite.setEnabled(enable);
        mFirstNameView.setEnabled(enable);
        mLastNameView.setEnabled(enable);
        mStreetView.setEnabled(enable);
        mCityView.setEnabled(enable);
        mStateView.setEnabled(enable);
        mZipView.setEnabled(enable);
    }

    /**
     * Updates the fields and the card icon for the current card type.
     */
    private void changeCardType() {
        // For types without expiry or CVV, their bits and errors are cleared and the views
        // disabled. The validators pass disabled views, so these fields cannot block a save.
        if (mCardValidation != null && mCardValidation.skipExpireFields) {
            /**
             * If we are changing to a card type that doesn't have an
             * expire date or cvv, remove any errors for those
             * fields.
             */
            mErrorFlags &= ~DETAIL_DATE_INVALID;
            mExpirationView.setError(null);
            mErrorFlags &= ~DETAIL_CVV_INVALID;
            mCvvView.setError(null);
            mExpirationView.setEnabled(false);
            mCvvView.setEnabled(false);
        } else {
            mExpirationView.setEnabled(true);
            mCvvView.setEnabled(true);
        }
        if (mCardValidation != null) {
            // A detected type shows its own icon; with no type, a tinted blank card icon is shown
            // instead.
            mCardValidation.loadIconInto(getActivity(), mCardNumberView);
        } else {
            // Show the blank card icon
            Drawable drawable = Util.getCustomDrawableColor(getActivity(), R.drawable.ic_credit_blank
                    , R.color.cs_label_color_secondary, PorterDuff.Mode.DST_IN);
            mCardNumberView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The child at 0 is the spinner's displayed item and may not exist before layout. Position
        // 0 is shown in the hint color and every other position in the normal label color.
        if (parent.getChildAt(0) != null) {
            if (position == 0) {
                ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_label_hint_color));
            } else {
                ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(getActivity(), R.color.cs_label_color));
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
