package com.elvetro.nElvetro.app.cart;

import android.view.View;

/**
 * Captures the adapter and the ProdHolder at bind time. Every click passes both, plus the clicked
 * view, to ProductAdapter._lambda$bindProductView$0.
 */
final class CartFragment$ProductAdapter$$Lambda$1 implements View.OnClickListener {
    private final CartFragment.ProductAdapter arg$1;
    private final CartFragment.ProductAdapter.ProdHolder arg$2;

    private CartFragment$ProductAdapter$$Lambda$1(CartFragment.ProductAdapter productAdapter,
            CartFragment.ProductAdapter.ProdHolder prodHolder) {
        this.arg$1 = productAdapter;
        this.arg$2 = prodHolder;
    }

    public static View.OnClickListener lambdaFactory$(CartFragment.ProductAdapter productAdapter,
            CartFragment.ProductAdapter.ProdHolder prodHolder) {
        return new CartFragment$ProductAdapter$$Lambda$1(productAdapter, prodHolder);
    }

    @Override
    public void onClick(View view) {
        CartFragment.ProductAdapter._lambda$bindProductView$0(this.arg$1, this.arg$2, view);
    }
}
