/*
 * Click listener that forwards each click and its view to the static
 * StoreDetailFragment.handleResumeClick, passing along the fragment stored when create was called.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.View;

final class StoreDetailResumeClickListener implements View.OnClickListener {

    private final StoreDetailFragment fragment;

    private StoreDetailResumeClickListener(final StoreDetailFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final StoreDetailFragment fragment) {
        return new StoreDetailResumeClickListener(fragment);
    }

    @Override
    public void onClick(View v) {
        StoreDetailFragment.handleResumeClick(this.fragment, v);
    }
}
