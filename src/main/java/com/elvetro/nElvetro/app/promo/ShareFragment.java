/*
 * Shows the user's referral promotion, meaning the code to share, a title and an HTML subtitle, or
 * a two-line notice when no promotion exists. A ViewSwitcher starts on the notice page. It
 * switches to the promotion page only when loader 0 returns a non-empty list. The share button
 * checks that a referral was loaded before it logs an event and opens ShareSelectionActivity.
 */
package com.elvetro.nElvetro.app.promo;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.model.Referral;

import java.util.List;

public class ShareFragment extends CsFragment implements LoaderManager.LoaderCallbacks<List<Referral>>, View.OnClickListener {

    @Override
    protected String getScreenName() {
        return "Share";
    }

    private TextView mTitle, mSubtitle, mPromoCode, mPromoTextOne, mPromoTextTwo;
    private Button mShareButton;
    private Referral mReferral;
    private ScrollView mScrollView;
    private Drawable mShareBackground;
    private ViewSwitcher mViewSwitcher;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_share, null);

        enableToolbar(true, view, getString(R.string.label_share), ContextCompat.getColor(getContext(), R.color.cs_white));

        mViewSwitcher = (ViewSwitcher)view.findViewById(R.id.view_switcher);
        // Child 1 is the no-promotion page; it is shown while referrals load, so the promotion
        // page is not shown before data arrives.
        mViewSwitcher.setDisplayedChild(1);

        mScrollView = (ScrollView)view.findViewById(R.id.scroll_view);
        mTitle = (TextView)view.findViewById(R.id.text_title);
        mPromoCode = (TextView)view.findViewById(R.id.text_promo_code);
        mPromoTextOne = (TextView)view.findViewById(R.id.promo_text_one);
        mPromoTextTwo = (TextView)view.findViewById(R.id.promo_text_two);
        mSubtitle = (TextView)view.findViewById(R.id.text_subtitle);
        mShareButton = (Button)view.findViewById(R.id.button_share);
        mShareBackground = view.findViewById(R.id.background).getBackground();
        // Alpha 255 draws the background fully opaque.
        mShareBackground.setAlpha(255);
        mShareButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restarting rather than reusing loader 0 makes each activity creation fetch the referrals
        // again.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the share button is handled, and it does nothing until a
        // referral has loaded.
        switch (v.getId()) {
            case R.id.button_share: {
                if (mReferral != null) {
                    mAnalytics.segmentEvent("Shared Promotion");
                    Intent sendIntent = new Intent(getActivity(), ShareSelectionActivity.class);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            }
            break;
        }
    }

    // Loader Callbacks

    @Override
    public Loader<List<Referral>> onCreateLoader(int id, Bundle args) {
        return new Referral.Loader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Referral>> loader, List<Referral> data) {
        if (data.size() > 0) {
            // Child 0 is the promotion page; only the first referral in the list is used.
            mViewSwitcher.setDisplayedChild(0);
            mReferral = data.get(0);

            mPromoCode.setText(mReferral.getPromoCode());
            mTitle.setText(mReferral.getTitle());
            mSubtitle.setText(Html.fromHtml(mReferral.getSubtitle()));
        } else {
            // Show message explaining there is no promotion available.
            mViewSwitcher.setDisplayedChild(1);
            // getResources needs the fragment attached to an activity, so the notice texts are set
            // only while it is added; otherwise the page switches but keeps the layout's own
            // texts.
            if (isAdded()) {
                mPromoTextOne.setText(getResources().getString(R.string.promo_not_available_line_one));
                mPromoTextTwo.setText(getResources().getString(R.string.promo_not_available_line_two));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Referral>> loader) {
    }

}
