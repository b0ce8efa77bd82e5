package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Captures the adapter and the ProdHolder at bind time. Every click passes both, plus the clicked
 * view, to ProductAdapter.onGiftLayoutClicked.
 */
final class CartGiftWrapClickListener implements View.OnClickListener {
    private final CartFragment.ProductAdapter adapter;
    private final CartFragment.ProductAdapter.ProdHolder holder;

    private CartGiftWrapClickListener(CartFragment.ProductAdapter productAdapter,
            CartFragment.ProductAdapter.ProdHolder prodHolder) {
        this.adapter = productAdapter;
        this.holder = prodHolder;
    }

    public static View.OnClickListener create(CartFragment.ProductAdapter productAdapter,
            CartFragment.ProductAdapter.ProdHolder prodHolder) {
        return new CartGiftWrapClickListener(productAdapter, prodHolder);
    }

    @Override
    public void onClick(View view) {
        this.adapter.onGiftLayoutClicked(this.adapter, this.holder, view);
    }
}
