/*
 * Lets the user pick a loyalty program from a horizontal strip of program images, then either
 * enter or scan a card number or tick an enrollment box, and submits the choice from the options
 * menu. onCreate reads the retailer and store id arguments and looks up the cart, and onCreateView
 * builds the program list and applies the program at mPosition through selectRetailer, which
 * configures the number field and enrollment views and records loyaltyId and mSelectedRetailer.
 * Saving calls mCardList.enrollUser or createLoyaltyCard, and the results come back asynchronously
 * as "loyalty" bus events handled by mAddLoyaltyCardObserver. A successful add can chain into
 * attaching the card to the cart before the fragment is popped. mPosition is shared between the
 * fragment, the adapter's highlight and saved instance state.
 */
package com.elvetro.nElvetro.app.card;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Callback;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.view.HorizontalLinearListView;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.LoyaltyCard;
import com.elvetro.nElvetro.model.LoyaltyProgram;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class AddLoyaltyCardFragment extends CsFragment {
    private LoyaltyCardRetailerViewAdapter loyaltyCardRetailerViewAdapter;
    private HorizontalLinearListView mProgramsListView;
    private EditText mCardNo;
    private RelativeLayout mEnrollLayout;
    private ImageButton mButtonScanner;
    /**
     * Holds either a new list filtered by retailer or, with no retailer, whatever
     * mCardList.getLoyaltyPrograms returns; the adapter and all validation index into it with
     * mPosition.
     */
    private List<LoyaltyProgram> mLoyaltyProgram = new ArrayList<>();
    /**
     * Index of the selected program in mLoyaltyProgram, also read by the adapter to highlight that
     * image and restored from saved state.
     */
    private int mPosition = 0;
    private CheckBox mEnrollCheckBox;
    private TextView mEnrollMessage;
    /**
     * When non-null, this narrows the program list to one retailer and enables the path that
     * attaches a newly added card to the cart.
     */
    private String retailer;
    private String mStoreId;
    /**
     * Parsed from the selected program's id in selectRetailer and sent by both the enroll and the
     * create-card requests.
     */
    private int loyaltyId;
    private Toolbar mToolBar;
    private Cart mCart;
    /**
     * Stays null until a program is selected, and card creation on save is skipped while it is
     * null.
     */
    private String mSelectedRetailer;
    /**
     * Looked up when an Add succeeds and set on the cart once AddLoyaltyCardToCart succeeds.
     */
    private LoyaltyCard mSelectedLoyaltyCard;


    @Override
    protected String getScreenName() {
        return "Add Loyalty Card";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            retailer = args.getString("com.elvetro.EXTRA_RETAILER");
            mStoreId = args.getString("com.elvetro.EXTRA_STORE_ID");
            // Without arguments, mCart stays null, so a successful add just navigates back instead
            // of attaching to a cart.
            mCart = mCartManager.getCart(mStoreId);
        }
    }

    @Override
    protected void onSubscribe(List<Subscription> subscriptions, EventBus eventBus) {
        // Only events filtered to the "loyalty" path reach the observer, and the empty error
        // lambda means stream errors show nothing to the user.
        subscriptions.add(eventBus
                .filter(
                        "loyalty")
                .subscribe(mAddLoyaltyCardObserver, throwable -> {
                }));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_loyalty_card, null);
        enableToolbar(true, view, getString(R.string.label_add_loyalty_card), ContextCompat.getColor(getContext(), R.color.cs_white));
        mProgramsListView = (HorizontalLinearListView) view.findViewById(R.id.horizontal_list_card_selector);
        mCardNo = (EditText) view.findViewById(R.id.edit_card_number);
        mButtonScanner = (ImageButton) view.findViewById(R.id.button_scanner);
        mEnrollMessage = (TextView) view.findViewById(R.id.text_enroll_message);
        mEnrollCheckBox = (CheckBox) view.findViewById(R.id.check_box_enroll);
        mEnrollLayout = (RelativeLayout) view.findViewById(R.id.container_relative_layout_enroll_field);
        // The position is restored before the selection below runs, so the same program is applied
        // again after recreation.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("POSITION");
        }

        mButtonScanner.setOnClickListener(v -> startEmbeddedScanner());

        // Matching uses equals on each program's retailer, so only exact matches are kept.
        if (retailer != null) {
            for (LoyaltyProgram loyaltyProgram : mCardList.getLoyaltyPrograms()) {
                if (loyaltyProgram.getRetailer().equals(retailer)) {
                    mLoyaltyProgram.add(loyaltyProgram);
                }
            }
        } else {
            mLoyaltyProgram = mCardList.getLoyaltyPrograms();
        }

        // With an empty list nothing is selected, mSelectedRetailer stays null, and saving never
        // creates a card.
        if (mLoyaltyProgram.size() > 0) {
            selectRetailer(mLoyaltyProgram.get(mPosition));
        }

        // The adapter gets the same list instance and reads mPosition from this fragment when it
        // binds images.
        loyaltyCardRetailerViewAdapter = new LoyaltyCardRetailerViewAdapter(getActivity(), R.layout.list_image, mLoyaltyProgram, AddLoyaltyCardFragment.this);
        mProgramsListView.setAdapter(loyaltyCardRetailerViewAdapter);


        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void enableToolbar(boolean isBackNeeded, View view, String title, @ColorInt int color) {
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // onCreateView passes true, so navigation taps call the activity's back handling.
        if (isBackNeeded) {
            mToolBar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
            upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_black), PorterDuff.Mode.SRC_ATOP);
        } else {
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
        mToolBar.setBackgroundColor(color);
        mToolBar.setTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A visible, checked enroll box wins over any typed card number, and only the enroll
        // request is sent.
        if (mEnrollCheckBox.getVisibility() == View.VISIBLE && mEnrollCheckBox.isChecked()) {
            mCardList.enrollUser(Integer.toString(loyaltyId));
        } else if (mCardNo.getText().toString().length() != 0 && mSelectedRetailer != null) {
            // Rules come from the program at mPosition. minAndMax()[0] is the minimum length and
            // [1] the maximum, and a zero in either slot disables that bound. For example, bounds
            // {12, 14} reject "12345" because 12 > 5. Any failure shows the same fixed message and
            // returns false, and nothing is sent.
            if (mLoyaltyProgram.get(mPosition).isValidationAvailable()) {
                if (mLoyaltyProgram.get(mPosition)
                        .isNumericValidation() && !mCardNo.getText().toString().matches("\\d+")) {
                    mCardNo.setError("Enter the 12-14 digit number from your card.");
                    return false;
                }
                if (mLoyaltyProgram.get(mPosition).minAndMax()[0] != 0) {
                    if (mLoyaltyProgram.get(mPosition).minAndMax()[0] > mCardNo.getText().toString().length()) {
                        mCardNo.setError("Enter the 12-14 digit number from your card.");
                        return false;
                    }
                }
                if (mLoyaltyProgram.get(mPosition).minAndMax()[1] != 0) {
                    if (mLoyaltyProgram.get(mPosition).minAndMax()[1] < mCardNo.getText().toString().length()) {
                        mCardNo.setError("Enter the 12-14 digit number from your card.");
                        return false;
                    }
                }
            }
            // Building the request uses the raw field text and the id and retailer recorded by the
            // last selectRetailer call. The method returns true even when neither branch sent
            // anything.
            LoyaltyCard.CreateCard loyaltyCard = new LoyaltyCard.CreateCard();
            loyaltyCard.loyaltyCode = mCardNo.getText().toString();
            loyaltyCard.loyaltyProgramsId = loyaltyId;
            loyaltyCard.retailer = mSelectedRetailer;
            mCardList.createLoyaltyCard(loyaltyCard);
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Receives the outcome of requestPermission. The getActivity checks stop it from starting an
     * activity or showing a toast once the fragment is detached.
     */
    public Callback mRequestPermission = new Callback() {
        @Override
        public void success() {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), LoyaltyBarcodeScannerActivity.class);
                startActivity(intent);
            }
        }

        @Override
        public void failure() {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.android_m_permission_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void startEmbeddedScanner() {
        // Both camera and external-storage write permissions must already be granted to open the
        // scanner directly, otherwise both are requested and mRequestPermission continues. A
        // scanned value is handled later as a BarCodeData event.
        if (Elvetro.getApp().checkPermission(Manifest.permission.CAMERA) &&
                Elvetro.getApp().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(getActivity(), LoyaltyBarcodeScannerActivity.class);
            startActivity(intent);
        } else {
            requestPermission(mRequestPermission, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Renders one image per program. Selection state lives in the enclosing fragment's mPosition,
     * so this adapter holds no selection of its own.
     */
    class LoyaltyCardRetailerViewAdapter extends ArrayAdapter<LoyaltyProgram> {

        Context context;
        AddLoyaltyCardFragment addLoyaltyCardFragment;

        public LoyaltyCardRetailerViewAdapter(Context context, int resourceId, List<LoyaltyProgram> items, AddLoyaltyCardFragment addLoyaltyCardFragment) {
            super(context, resourceId, items);
            this.context = context;
            this.addLoyaltyCardFragment = addLoyaltyCardFragment;
        }

        /* private view holder class */
        private class ViewHolder {
            ImageView imageView;

            /**
             * The holder stores itself as the view's tag, which is how getView finds it again on a
             * recycled view.
             */
            public ViewHolder(View convertView) {
                imageView = (ImageView) convertView.findViewById(R.id.image_store_image);
                convertView.setTag(this);
            }
        }

        private void bindProductView(ViewHolder holder, final int position) {
            LoyaltyProgram rowItem = getItem(position);
            Picasso.with(context).load(rowItem.getImageThumb()).into(holder.imageView);
            // The selected image ends up with the rounded-corner drawable, and every other image
            // gets a transparent background, which clears the highlight from recycled views.
            if (mPosition == position) {
                holder.imageView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.cs_error));
                holder.imageView.setBackgroundResource(R.drawable.rounded_corner_with_blue_background);
            } else {
                holder.imageView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.cs_transparent));
            }
            // The listener is reattached on each bind because a recycled view can show a different
            // position.
            holder.imageView.setOnClickListener(v -> onImageSelected(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddLoyaltyCardFragment.LoyaltyCardRetailerViewAdapter.ViewHolder holder = null;
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A view is inflated only when none can be reused, and a reused view keeps the holder
            // from its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_image, null);
                holder = new AddLoyaltyCardFragment.LoyaltyCardRetailerViewAdapter.ViewHolder(convertView);
            } else {
                holder = (AddLoyaltyCardFragment.LoyaltyCardRetailerViewAdapter.ViewHolder) convertView.getTag();
            }

            bindProductView(holder, position);
            return convertView;
        }


        /**
         * Clears any leftover validation error, reapplies the field settings for the new program
         * and redraws the list so the highlight moves.
         */
        private void onImageSelected(final int position) {
            mCardNo.setError(null);
            mPosition = position;
            selectRetailer(getItem(position));
            loyaltyCardRetailerViewAdapter.notifyDataSetChanged();

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("AddLoyaltyCardFragment", "FragmentOne.onSaveInstanceState");
        // Only the position is saved, and onCreateView reads it back under the same "POSITION"
        // key.
        outState.putInt("POSITION", mPosition);
    }

    public void selectRetailer(LoyaltyProgram rowItem) {
        // The field is numeric-only when validation is available and numeric, and plain text
        // otherwise.
        if (rowItem.isValidationAvailable()) {
            if (rowItem.isNumericValidation()) {
                mCardNo.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                mCardNo.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        } else {
            mCardNo.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // The enrollment views are shown only when the program allows enrollment and has a
        // message, since setEnrollLoyaltyText needs that message. Otherwise they are made
        // INVISIBLE, which also skips the enroll branch on save.
        if (rowItem.canEnroll() && rowItem.getEnrollMessage() != null) {
            mEnrollLayout.setVisibility(View.VISIBLE);
            mEnrollCheckBox.setVisibility(View.VISIBLE);
            mEnrollMessage.setVisibility(View.VISIBLE);
            setEnrollLoyaltyText(rowItem);
        } else {
            mEnrollLayout.setVisibility(View.INVISIBLE);
            mEnrollCheckBox.setVisibility(View.INVISIBLE);
            mEnrollMessage.setVisibility(View.INVISIBLE);
        }
        mCardNo.setHint(rowItem.getLoyaltyText());
        // The id must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException otherwise.
        loyaltyId = Integer.parseInt(rowItem.getId());
        mSelectedRetailer = rowItem.getRetailer();


    }

    public void setEnrollLoyaltyText(LoyaltyProgram loyaltyProgram) {
        String mEnrollText = loyaltyProgram.getEnrollMessage();
        // The message must contain both <link> and </link>, or substring fails on an index of -1.
        // The +6 skips the six-character opening tag. For example, "Join now <link>here</link>
        // today" yields link "here", prefix "Join now " and suffix " today".
        String mLink = mEnrollText.substring(mEnrollText.indexOf("<link>") + 6, mEnrollText.indexOf("</link>"));
        String[] mPreParts = mEnrollText.split("<link>");
        String[] mPostParts = mEnrollText.split("</link>");
        SpannableString mEnrollTextSpannable;

        // split drops trailing empty strings, so a message ending in </link> gives a single part
        // and no suffix is appended.
        if (mPostParts.length == 1) {
            mEnrollTextSpannable = new SpannableString(mPreParts[0] + mLink);
        } else {
            mEnrollTextSpannable = new SpannableString(mPreParts[0] + mLink + mPostParts[1]);
        }


        ClickableSpan clickableSpanTermsOfUse = new ClickableSpan() {

            @Override
            public void onClick(View widget) {

                // Tapping the linked words opens the program's enroll link in whatever app handles
                // ACTION_VIEW for that URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loyaltyProgram.getEnrollLink()));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint textPaint) {

                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.cs_primary));
                textPaint.setUnderlineText(false);
            }
        };

        // The span covers exactly the link text. In the example above it runs from 9 to 13, just
        // after the prefix.
        mEnrollTextSpannable.setSpan(clickableSpanTermsOfUse, mPreParts[0].length(), mPreParts[0].length() + mLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, the TextView would not pass taps on to the clickable span.
        mEnrollMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mEnrollMessage.setText(mEnrollTextSpannable, TextView.BufferType.SPANNABLE);
    }

    private Action1<Event> mAddLoyaltyCardObserver = event -> {
        switch (event.type) {

            case Add:
                if (event.status == Status.Success) {
                    // A success that is not tied to a cart, or that carries no data, simply
                    // navigates back.
                    if (retailer == null || mCart == null || event.data == null) {
                        getActivity().onBackPressed();
                    } else {

                        Bundle bundle = event.data;
                        // The created card's id from the event bundle is used to look it up
                        // locally, and the same bundle is passed on to attach the card to the
                        // store's cart.
                        int loyaltyCardId = event.data.getInt("id");
                        mSelectedLoyaltyCard = mCardList.getLoyaltyCard(loyaltyCardId);
                        mCardList.addLoyaltyCardToCart(mStoreId, bundle);
                    }
                } else if (event.status == Status.Failure) {
                    Toast.makeText(getActivity(), R.string.loyalty_card_error_text, Toast.LENGTH_SHORT).show();
                }
                break;
            case EnrollLoyaltyProgram: {
                // On success, the toast is shown before navigating back, and the back navigation
                // is skipped if the fragment is detached.
                if (event.status == Status.Success) {
                    Toast.makeText(getActivity(), R.string.loyalty_card_enroll_success_text, Toast.LENGTH_SHORT).show();
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                } else if (event.status == Status.Failure) {
                    Toast.makeText(getActivity(), R.string.loyalty_card_enroll_error_text, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case BarCodeData: {
                if (event.status == Status.Success) {
                    // The scanned text replaces the field's contents, and the user still has to
                    // save from the menu.
                    mCardNo.setText(event.data.getString("com.elvetro.BAR_CODE_SCANNED_DATA"));
                }
            }
            break;
            case AddLoyaltyCardToCart: {
                // InProgress is posted before the request is sent; only the result is acted on.
                if (event.status == Status.InProgress) {
                    break;
                }
                // The card stored during the Add success is set on the cart, and a
                // SelectLoyaltyCard success is posted on the cart's own event path.
                if (event.status == Status.Success && retailer != null && mCart != null) {
                    mCart.setLoyaltyCard(mSelectedLoyaltyCard);
                    Elvetro.getApp().getEventBus().event(new Event<>(mCart.getEventPath(), Type.SelectLoyaltyCard, Status.Success));
                }
                // The back stack is popped whatever the result, even when no cart was updated.
                getFragmentManager().popBackStack();
            }
            break;
            default:
                break;
        }

    };

}
