/*
 * Collects a billing address from a form of text fields and a state spinner, checks it, and passes
 * it to the rest of the app as an event. Field checks run when a field loses focus and again on
 * save. Each check sets or clears one bit in mErrorFlags, so the form counts as valid only when no
 * bit is set. Saving also requires a state other than the spinner's first entry. It then packs the
 * trimmed values and the state abbreviation into a Bundle, pops this screen off the back stack and
 * posts a SaveAddress success event under the "address" key.
 */
package com.elvetro.nElvetro.app.card;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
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
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;

import java.util.Arrays;
import java.util.List;

public class AddNewAddressFragment extends CsFragment implements
    View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {
  /**
   * Argument keys. The card values read in onCreate arrive through the fragment's arguments, while
   * the address keys label the Bundle sent out with the save event.
   */
  private static final String EXTRA_CARD_TYPE = "com.elvetro.CARD_TYPE";
  private static final String EXTRA_CARD_NO = "com.elvetro.CARD_CARD_NO";
  private static final String EXTRA_CARD_CCV = "com.elvetro.CARD_CCV";
  private static final String EXTRA_CARD_EXP_MONTH = "com.elvetro.CARD_EXP_MONTH";
  private static final String EXTRA_CARD_EXP_YEAR = "com.elvetro.CARD_EXP_YEAR";
  private static final String EXTRA_CARD_ADDRESS_CITY = "com.elvetro.CARD_ADDRESS_CITY";
  private static final String EXTRA_CARD_ADDRESS_STREET = "com.elvetro.CARD_ADDRESS_STREET";
  private static final String EXTRA_CARD_ADDRESS_FIRST_NAME = "com.elvetro.CARD_ADDRESS_FIRST_NAME";
  private static final String EXTRA_CARD_ADDRESS_LAST_NAME = "com.elvetro.CARD_ADDRESS_LAST_NAME";
  /**
   * The apartment value uses a key string without the CARD_ADDRESS_ pattern of its neighbours, so
   * readers of the event must use exactly this string.
   */
  private static final String EXTRA_CARD_ADDRESS_APT = "com.elvetro.EXTRA_ADDRESS";
  private static final String EXTRA_CARD_ADDRESS_ZIPCODE = "com.elvetro.CARD_ADDRESS_ZIPCODE";
  private static final String EXTRA_CARD_ADDRESS_STATE = "com.elvetro.CARD_ADDRESS_STATE";
  private static final String EXTRA_FINISH_ON_DONE = "com.elvetro.EXTRA_FINISH_ON_DONE";
  private EditText mFirstNameView;
  private EditText mLastNameView;
  private EditText mStreetView;
  private EditText mAptOrSuite;
  private EditText mCityView;
  private Spinner mStateView;
  private EditText mZipView;
  private String mCardType;
  private String mCardNo;
  private String mCardCcv;
  private int mCardExpMonth;
  private int mCardExpYear;
  private boolean mFinishOnDone = false;
  /**
   * Display names shown in the spinner. mStateAbbrList holds the abbreviation at the same index,
   * and saveCardDetails looks the abbreviation up by the selected position.
   */
  private List<String> mStateList;
  private List<String> mStateAbbrList;
  /**
   * Bit set of the fields currently failing their check, one bit per ErrorFlags constant, where
   * zero means every checked field passed. The apartment field has no bit, so it is never
   * required.
   */
  private int mErrorFlags;

  @Override
  protected String getScreenName() {
    return "Add Address";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are optional. Without them the card fields keep their defaults (null strings, zero
    // month and year) and mFinishOnDone stays false.
    Bundle args = getArguments();
    if (args != null) {
      mFinishOnDone = args.getBoolean(EXTRA_FINISH_ON_DONE, false);
      mCardType = args.getString(EXTRA_CARD_TYPE);
      mCardNo = args.getString(EXTRA_CARD_NO);
      mCardCcv = args.getString(EXTRA_CARD_CCV);
      mCardExpMonth = args.getInt(EXTRA_CARD_EXP_MONTH);
      mCardExpYear = args.getInt(EXTRA_CARD_EXP_YEAR);
    }
    mStateList =
        Arrays.asList(getResources().getStringArray(R.array.states));
    mStateAbbrList =
        Arrays.asList(getResources().getStringArray(R.array.state_abbr));
    // Resizing the window when the soft keyboard opens shrinks the layout instead of letting the
    // keyboard cover the lower fields.
    getActivity().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.view_add_address, null);
    enableToolbar(true, view, getString(R.string.label_add_new_address),
        ContextCompat.getColor(getContext(), R.color.cs_white));
    // find the edit text views
    mFirstNameView = (EditText) view.findViewById(R.id.edit_first_name);
    mLastNameView = (EditText) view.findViewById(R.id.edit_last_name);
    mStreetView = (EditText) view.findViewById(R.id.edit_street);
    mCityView = (EditText) view.findViewById(R.id.edit_city);
    mStateView = (Spinner) view.findViewById(R.id.edit_state);
    mAptOrSuite = (EditText) view.findViewById(R.id.edit_apt);
    mZipView = (EditText) view.findViewById(R.id.edit_zip);
    // The adapter is filled from mStateList, so spinner position 0 is the first entry of
    // R.array.states, which isValidState and onItemSelected treat as the unselected placeholder.
    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
        getActivity(), R.layout.spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    adapter.addAll(mStateList);
    mStateView.setAdapter(adapter);
    mStateView.setOnItemSelectedListener(this);
    // Focus listeners are attached only after every field view has been found, since addListeners
    // dereferences each one.
    addListeners();
    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.save, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Any menu item starts the save, and returning false leaves the item unconsumed.
    saveCardDetails();
    return false;
  }

  /**
   * Runs every field check instead of trusting the current flags, so fields the user never focused
   * are checked too. For example, an untouched first name sets FIRST_NAME here and the save stops.
   */
  private boolean ensureValid() {
    validate(mCityView);
    validate(mStreetView);
    validate(mFirstNameView);
    validate(mLastNameView);
    validate(mZipView);
    return isValid();
  }

  private void saveCardDetails() {
    boolean saving = ensureValid();
    // The state is checked only when the text fields pass, because && short-circuits, so the state
    // toast appears only once the other fields are valid.
    saving = saving && isValidState(mStateView);
    if (saving) {
      Bundle output = new Bundle();
      output.putString(EXTRA_CARD_ADDRESS_CITY, mCityView
          .getText().toString().trim());
      output.putString(EXTRA_CARD_ADDRESS_STREET,
          mStreetView.getText().toString().trim());
      output.putString(EXTRA_CARD_ADDRESS_FIRST_NAME,
          mFirstNameView.getText().toString().trim());
      output.putString(EXTRA_CARD_ADDRESS_LAST_NAME,
          mLastNameView.getText().toString().trim());
      output.putString(EXTRA_CARD_ADDRESS_APT, mAptOrSuite.getText()
          .toString().trim());
      output.putString(EXTRA_CARD_ADDRESS_ZIPCODE, mZipView
          .getText().toString().trim());
      // Stores the abbreviation, not the display name. The selected position indexes
      // mStateAbbrList, which relies on both resource arrays having the same order and length.
      output.putString(EXTRA_CARD_ADDRESS_STATE,
          mStateAbbrList.get(mStateView.getSelectedItemPosition()));
      // The screen leaves the back stack before the event is posted. Subscribers to "address"
      // receive the Bundle with Type.SaveAddress and Status.Success.
      getFragmentManager().popBackStack();
      Event saveCard =
          new Event<>("address",
              Type.SaveAddress, Status.Success, output);
      Elvetro.getApp().getEventBus().event(saveCard);
    }
  }

  private void addListeners() {
    mAptOrSuite.setOnFocusChangeListener(this);
    mFirstNameView.setOnFocusChangeListener(this);
    mLastNameView.setOnFocusChangeListener(this);
    mStreetView.setOnFocusChangeListener(this);
    mCityView.setOnFocusChangeListener(this);
    mZipView.setOnFocusChangeListener(this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Checking on focus loss shows the error beside a field as soon as the user leaves it. Ids
    // absent from validate's switch, such as the apartment field, fall through and are ignored.
    if (!hasFocus)
      validate((TextView) v);
  }

  /**
   * Dispatches by view id to the matching check on the trimmed text, so input made only of spaces
   * counts as blank.
   */
  private void validate(TextView v) {
    String value = v.getText().toString().trim();
    switch (v.getId()) {
      case R.id.edit_zip:
        validateZip(v, value);
        break;
      case R.id.edit_first_name:
        validateFirstName(v, value);
        break;
      case R.id.edit_last_name:
        validateLastName(v, value);
        break;
      case R.id.edit_street:
        validateStreet(v, value);
        break;
      case R.id.edit_city:
        validateCity(v, value);
        break;
    }
  }

  private boolean isValidState(Spinner v) {
    int pos = v.getSelectedItemPosition();
    // Position 0 is the placeholder entry, so it counts as no state chosen.
    if (pos == 0) {
      Toast.makeText(getActivity(), getString(R.string.error_select_state),
          Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  private void validateCity(TextView v, String value) {
    if (value.equals("")) {
      mErrorFlags |= ErrorFlags.CITY;
      v.setError(getString(R.string.error_blank));
    } else {
      v.setError(null);
      mErrorFlags &= ~ErrorFlags.CITY;
    }
  }

  private void validateStreet(TextView v, String value) {
    if (value.equals("")) {
      mErrorFlags |= ErrorFlags.STREET;
      v.setError(getString(R.string.error_blank));
    } else {
      v.setError(null);
      mErrorFlags &= ~ErrorFlags.STREET;
    }

  }

  private void validateFirstName(TextView v, String value) {
    if (value.equals("")) {
      mErrorFlags |= ErrorFlags.FIRST_NAME;
      v.setError(getString(R.string.error_blank));
    } else {
      v.setError(null);
      mErrorFlags &= ~ErrorFlags.FIRST_NAME;
    }
  }

  private void validateLastName(TextView v, String value) {
    if (value.equals("")) {
      mErrorFlags |= ErrorFlags.LAST_NAME;
      v.setError(getString(R.string.error_blank));
    } else {
      v.setError(null);
      mErrorFlags &= ~ErrorFlags.LAST_NAME;
    }
  }

  /**
   * Only the length is checked. After trimming, "1234" fails with the too-short error, while
   * "12345" or "12345-6789" passes, and the characters themselves are not examined.
   */
  private void validateZip(TextView v, String value) {
    if (value.length() < 5) {
      mErrorFlags |= ErrorFlags.ZIP;
      v.setError(getString(R.string.error_zip_too_short));
    } else {
      v.setError(null);
      mErrorFlags &= ~ErrorFlags.ZIP;
    }
  }

  private boolean isValid() {
    return mErrorFlags == 0;
  }

  /**
   * Each constant is a distinct single bit, so a field's failure can be set with |= and cleared
   * with &= ~ without touching the others. For example, ZIP is 32 (1 << 5).
   */
  static class ErrorFlags {
    public static final int FIRST_NAME = 1;
    public static final int LAST_NAME = 1 << 1;
    public static final int STREET = 1 << 2;
    public static final int CITY = 1 << 3;
    public static final int ZIP = 1 << 5;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position,
                             long id) {
    // getChildAt(0) is the view the spinner currently displays. The placeholder at position 0 is
    // drawn in the hint colour, and any real state uses the normal label colour.
    if (position == 0)
      ((TextView) parent.getChildAt(0))
          .setTextColor(ContextCompat.getColor(getActivity(),
              R.color.cs_label_hint_color));
    else
      ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor
          (getActivity(), R.color.cs_label_color));
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }
}
