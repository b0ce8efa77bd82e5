/*
 * Bridges the list widget's item click callback to the static
 * StoreDetailFragment.CategorySelector.handleCategoryClick. It forwards the parent, view, position
 * and id unchanged, together with the selector captured at creation.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.View;
import android.widget.AdapterView;

final class StoreDetailCategorySelectorItemClickListener implements AdapterView.OnItemClickListener {

    private final StoreDetailFragment.CategorySelector selector;

    private StoreDetailCategorySelectorItemClickListener(final StoreDetailFragment.CategorySelector selector) {
        this.selector = selector;
    }

    public static AdapterView.OnItemClickListener create(final StoreDetailFragment.CategorySelector selector) {
        return new StoreDetailCategorySelectorItemClickListener(selector);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The handler is static, so the selector goes in as the first argument to tell it which
        // selector received the click.
        StoreDetailFragment.CategorySelector.handleCategoryClick(this.selector, parent, view, position, id);
    }
}
