/*
 * Opens a share page that loads the user's referrals and shows the first one's title and HTML
 * subtitle. ShareActivity adds ShareFragment only on first creation. The fragment restarts loader
 * 0 each time its activity is created. The share button does nothing until a referral has loaded;
 * after that it logs an analytics event and opens ShareSelectionActivity.
 */
package com.elvetro.nElvetro.app.promo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.BaseActivity;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.model.Referral;

import java.util.List;

public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_landing);

        // Skipped on recreation, because the fragment manager restores the fragment already in
        // content_frame.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, ShareFragment.class.getName());
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    public static class ShareFragment extends CsFragment implements LoaderManager.LoaderCallbacks<List<Referral>>, View.OnClickListener {

        @Override
        protected String getScreenName() {
            return "Share";
        }

        private TextView mTitle, mSubtitle;
        private Button mShareButton;
        /**
         * First referral from the last load; it stays null until a non-empty list arrives and
         * serves only as the check that enables sharing.
         */
        private Referral mReferral;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_share, null);

            enableToolbar(true, view, getString(R.string.action_share), ContextCompat.getColor(getActivity(), R.color.cs_white));

            mTitle = (TextView)view.findViewById(R.id.text_title);
            mSubtitle = (TextView)view.findViewById(R.id.text_subtitle);
            mShareButton = (Button)view.findViewById(R.id.button_share);

            mShareButton.setOnClickListener(this);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // restartLoader discards any earlier loader with id 0 and starts a fresh one, so
            // referrals are fetched again each time the activity is created instead of reusing
            // earlier results.
            getLoaderManager().restartLoader(0, null, this);
        }

        @Override
        public void onClick(View v) {
            if (mReferral != null) {
                mAnalytics.segmentEvent("Shared Promotion");
                // Only the referral's presence is checked; nothing from it goes on the intent,
                // which just opens the selection page.
                Intent sendIntent = new Intent(getActivity(), ShareSelectionActivity.class);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        }

        // Loader Callbacks

        @Override
        public Loader<List<Referral>> onCreateLoader(int id, Bundle args) {
            return new Referral.Loader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Referral>> loader, List<Referral> data) {
            // An empty result leaves the layout's default texts and mReferral unchanged, so the
            // button keeps doing nothing.
            if (data.size() > 0) {
                mReferral = data.get(0);
                mTitle.setText(mReferral.getTitle());
                // fromHtml renders markup in the subtitle, e.g. "<b>$10</b> off" shows as bold
                // text.
                mSubtitle.setText(Html.fromHtml(mReferral.getSubtitle()));
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Referral>> loader) {
        }
    }
}
