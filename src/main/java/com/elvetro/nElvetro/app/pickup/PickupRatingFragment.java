/*
 * Lets the user rate a pickup with five star images and an optional comment, and submits the
 * rating to the API. Tapping a star sets mRatingValue to that star's index plus one, and
 * updateRatingView repaints the stars and the label from that value. The value is saved under
 * "rating" and restored when the view is recreated. Submit posts the rating only when a star has
 * been chosen. After the request, success, failure and the toolbar's back arrow all leave the
 * screen the same way: two back-stack pops when the screen was opened from the link handler,
 * otherwise a pop back through the "pickup_detail" entry inclusive.
 */
package com.elvetro.nElvetro.app.pickup;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PickupRatingFragment extends CsFragment implements View.OnClickListener {
    private EditText mFeedbackView;
    private Button mSubmitButton;
    private TextView mRatingTextView;
    private ImageView mRatingImage1;
    private ImageView mRatingImage2;
    private ImageView mRatingImage3;
    private ImageView mRatingImage4;
    private ImageView mRatingImage5;
    private Toolbar mToolBar;
    /**
     * Holds the star count from 1 to 5; 0 means no star has been tapped yet, and submit ignores
     * that case.
     */
    private int mRatingValue;
    /**
     * Holds the five star views in order, so list index i is star i+1. updateRatingView relies on
     * this order.
     */
    List<ImageView> mRatingImages;
    private boolean isFromDelivery;
    private boolean isFromLinkHandler;
    private String mPickupId;

    @Override
    protected String getScreenName() {
        return "Pickup Rating";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the key is absent, isFromDelivery keeps its default of false and the pickup label
        // text is used.
        if (getArguments().containsKey("com.elvetro.EXTRA_IS_DELIVERY")) {
            isFromDelivery = getArguments().getBoolean("com.elvetro.EXTRA_IS_DELIVERY");
        }
        mPickupId = getArguments().getString("com.elvetro.EXTRA_PICKUP_ID");
        // This flag selects the double pop when leaving the screen; it defaults to false when the
        // argument is missing.
        isFromLinkHandler = getArguments().getBoolean("com.elvetro.EXTRA_ID", false);
        mRatingImages = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar is set up here because enableToolbar finds it inside this view.
        View view = inflater.inflate(R.layout.fragment_rate_pickup, null);
        enableToolbar(true, view, getString(R.string.label_rate_pickup), ContextCompat.getColor(getContext(), R.color.cs_white));
        mRatingTextView = (TextView) view.findViewById(R.id.rating_text_view);
        if (isFromDelivery) {
            mRatingTextView.setText(getResources().getString(R.string.label_tap_to_rate_delivery));
        }
        mSubmitButton = (Button) view.findViewById(R.id.button_submit);
        mFeedbackView = (EditText) view.findViewById(R.id.edit_feedback);
        mRatingImage1 = (ImageView) view.findViewById(R.id.rating_image_1);
        mRatingImage2 = (ImageView) view.findViewById(R.id.rating_image_2);
        mRatingImage3 = (ImageView) view.findViewById(R.id.rating_image_3);
        mRatingImage4 = (ImageView) view.findViewById(R.id.rating_image_4);
        mRatingImage5 = (ImageView) view.findViewById(R.id.rating_image_5);

        // The stars are added in visual order so that each star's list index matches the tag given
        // to it in onViewCreated.
        mRatingImages.add(mRatingImage1);
        mRatingImages.add(mRatingImage2);
        mRatingImages.add(mRatingImage3);
        mRatingImages.add(mRatingImage4);
        mRatingImages.add(mRatingImage5);

        // Adjust-pan keeps the focused feedback field visible above the keyboard. It is set on the
        // activity's window, so it affects the whole activity, not just this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSubmitButton.setOnClickListener(this);
        for (int i = 0; i < mRatingImages.size(); i++) {
            ImageView view1 = mRatingImages.get(i);
            // The tag stores the star's zero-based index; onClick reads it back to work out the
            // rating.
            view1.setTag(i);
            view1.setOnClickListener(this);
        }
        // The rating is restored after the listeners are set, so the restored stars repaint
        // through the same path a tap uses.
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey("rating")) {
                mRatingValue = savedInstanceState.getInt("rating");
                updateRatingView();
            }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("rating", mRatingValue);
    }

    @Override
    public void onClick(View v) {
        // Every other view with this listener is a star, so the else branch treats the view as
        // one.
        if (v.getId() == R.id.button_submit) {
            if (mRatingValue != 0) {
                // The button is disabled before the request so that a second tap cannot send a
                // duplicate rating.
                mSubmitButton.setEnabled(false);
                Pickup.Rating rating = new Pickup.Rating();
                rating.rating = mRatingValue;
                // The comment is trimmed, so feedback made only of spaces is sent as an empty
                // string.
                rating.comment = mFeedbackView.getText().toString().trim();
                mAnalytics.segmentEvent("Rate Pickup", "rating", mRatingValue,
                        "comments", rating.comment);
                ElvetroApi.getClient().ratePickup(mPickupId, rating, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response response2) {
                        // Success and failure leave the screen the same way, so the user is never
                        // held on this screen by a failed request. Once the user has left this
                        // screen it has no fragment manager, and nothing is popped.
                        if (!isAdded()) {
                            return;
                        }
                        if (isFromLinkHandler) {
                           getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();
                        } else
                            getFragmentManager().popBackStack("pickup_detail", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mSubmitButton.setEnabled(false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (!isAdded()) {
                            return;
                        }
                        if (isFromLinkHandler) {
                            getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();
                        } else
                            getFragmentManager().popBackStack("pickup_detail", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });
            }
        } else {
            // The tag is zero-based. For example, tapping the third star gives tag 2, and the
            // rating becomes 3.
            int rating = (Integer) v.getTag();
            mRatingValue = rating + 1;
            updateRatingView();
        }
    }

    /**
     * Sets the label for the chosen rating and then repaints every star. Stars with an index below
     * mRatingValue get the filled icon at full alpha; the rest get the outline icon. Both sets are
     * tinted gold. For example, a rating of 3 fills indices 0 to 2 and outlines 3 and 4. A rating
     * of 0 outlines all five stars and leaves the label as it was.
     */
    private void updateRatingView() {
        if (mRatingValue > 0) {
            mRatingTextView.setVisibility(View.VISIBLE);
        }
        // Values outside 1 to 5 match no case, so the label text is left as it was.
        switch (mRatingValue) {
            case 1:
                mRatingTextView.setText(R.string.rating_1);
                mRatingImage1.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_rating_gold), PorterDuff.Mode.SRC_ATOP);
                break;
            case 2:
                mRatingImage2.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_rating_gold), PorterDuff.Mode.SRC_ATOP);
                mRatingTextView.setText(R.string.rating_2);
                break;
            case 3:
                mRatingImage3.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_rating_gold), PorterDuff.Mode.SRC_ATOP);
                mRatingTextView.setText(R.string.rating_3);
                break;
            case 4:
                mRatingImage4.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_rating_gold), PorterDuff.Mode.SRC_ATOP);
                mRatingTextView.setText(R.string.rating_4);
                break;
            case 5:
                mRatingImage5.setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_rating_gold), PorterDuff.Mode.SRC_ATOP);
                mRatingTextView.setText(R.string.rating_5);
                break;
        }

        for (int i = 0; i < mRatingValue; i++) {
            mRatingImages.get(i).setAlpha(1.0f);
            mRatingImages.get(i).setImageResource(R.drawable.ic_action_important);
            mRatingImages.get(i).setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_rating_gold), PorterDuff.Mode.SRC_ATOP);
        }
        for (int i = mRatingValue; i < mRatingImages.size(); i++) {
            mRatingImages.get(i).setImageResource(R.drawable.ic_action_not_important);
            mRatingImages.get(i).setColorFilter(ContextCompat.getColor(getContext(), R.color.cs_rating_gold), PorterDuff.Mode.SRC_ATOP);
        }

    }

    /**
     * Installs this screen's toolbar as the activity's support action bar and sets its back arrow,
     * background colour and title. When back is needed, the arrow is tinted black and runs the
     * same back-stack pop as after submit. Otherwise the arrow takes the given colour, which here
     * is also the background colour.
     */
    @Override
    protected void enableToolbar(boolean isBackNeeded, View view, String title, @ColorInt int color) {
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        if (isBackNeeded) {
            mToolBar.setNavigationOnClickListener(v -> {
                if (isFromLinkHandler) {
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                } else
                    getFragmentManager().popBackStack("pickup_detail", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            });
            // The arrow is tinted black because the toolbar background passed in from onCreateView
            // is white.
            upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cs_black), PorterDuff.Mode.SRC_ATOP);
        } else
            upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mToolBar.setBackgroundColor(color);
        mToolBar.setTitle(title);
    }
}
