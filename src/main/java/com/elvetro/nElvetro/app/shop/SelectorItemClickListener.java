/*
 * Holds the selector given at creation and forwards each list item click, with all its arguments,
 * to StoreSelector's static handleItemClick.
 */
package com.elvetro.nElvetro.app.shop;

import android.view.View;
import android.widget.AdapterView;

final class SelectorItemClickListener implements AdapterView.OnItemClickListener {
    private final StoreDetailFragment.StoreSelector selector;

    private SelectorItemClickListener(StoreDetailFragment.StoreSelector selector) {
        this.selector = selector;
    }

    public static AdapterView.OnItemClickListener create(StoreDetailFragment.StoreSelector selector) {
        return new SelectorItemClickListener(selector);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The handler is static, so the selector must be passed explicitly as its first argument.
        StoreDetailFragment.StoreSelector.handleItemClick(selector, parent, view, position, id);
    }
}
