/*
 * Shows one or more receipt pages in a WebView, one page at a time, from the URL list passed in
 * the fragment arguments. onCreate reads the list and its size, onResume picks a singular or
 * plural title from that size, and onCreateView loads the first URL and wires the next and
 * previous arrows. Each arrow moves the current index by one, refreshes arrow visibility through
 * UpdateView, then loads the URL at the new index.
 */
package com.elvetro.nElvetro.app.pickup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.CsFragment;

import java.util.ArrayList;

public class ReceiptFragment extends CsFragment {

    private ArrayList<String> mUrl;
    private ImageView mNext;
    private ImageView mPrevious;
    /**
     * Count of URLs received; it stays 0 when the argument list is absent.
     */
    private int mReceipts = 0;
    /**
     * Index into mUrl of the receipt on screen, starting at the first entry that onCreateView
     * loads.
     */
    private int mCurrentReceipts = 0;

    @Override
    protected String getScreenName() {
        return "Receipt";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mUrl = getArguments().getStringArrayList("com.elvetro.EXTRA_URL");
        if (mUrl != null) {
            mReceipts = mUrl.size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReceipts > 1) {
            getActivity().setTitle(R.string.title_receipts);
        } else {
            getActivity().setTitle(R.string.title_receipt);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.web_view, null);

        mNext = (ImageView) view.findViewById(R.id.next);
        mPrevious = (ImageView) view.findViewById(R.id.previous);

        final WebView webView = (WebView) view.findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Overview mode with a wide viewport scales the page out to fit the screen width, and
        // pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.loadUrl(mUrl.get(0));


        // This call must come after mNext and mPrevious are assigned, since UpdateView
        // dereferences both.
        UpdateView();

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCurrentReceipts++;
                UpdateView();

                webView.loadUrl(mUrl.get(mCurrentReceipts));
            }
        });

        mPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCurrentReceipts--;
                UpdateView();

                webView.loadUrl(mUrl.get(mCurrentReceipts));
            }
        });


        return view;
    }

    private void UpdateView() {

        // One receipt hides both arrows; otherwise the first index hides previous, the last hides
        // next, and any middle index shows both. With 3 receipts, index 0 shows only next, index 1
        // shows both, and index 2 shows only previous.
        if (mReceipts == 1) {
            mPrevious.setVisibility(View.INVISIBLE);
            mNext.setVisibility(View.INVISIBLE);
        } else {
            if (mCurrentReceipts == 0) {
                mPrevious.setVisibility(View.INVISIBLE);
                mNext.setVisibility(View.VISIBLE);
            } else if ((mCurrentReceipts + 1) < mReceipts) {
                mPrevious.setVisibility(View.VISIBLE);
                mNext.setVisibility(View.VISIBLE);
            } else {
                mPrevious.setVisibility(View.VISIBLE);
                mNext.setVisibility(View.INVISIBLE);
            }

        }
    }
}
