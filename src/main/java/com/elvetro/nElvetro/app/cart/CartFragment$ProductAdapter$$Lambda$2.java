package com.elvetro.nElvetro.app.cart;

import android.view.View;

import com.elvetro.nElvetro.model.CartProduct;

/**
 * Captures the CartProduct at bind time. If the row is rebound, this listener keeps referring to
 * its original product until it is replaced.
 */
final class CartFragment$ProductAdapter$$Lambda$2 implements View.OnClickListener {
    private final CartFragment.ProductAdapter arg$1;
    private final CartProduct arg$2;

    private CartFragment$ProductAdapter$$Lambda$2(CartFragment.ProductAdapter productAdapter,
            CartProduct cartProduct) {
        this.arg$1 = productAdapter;
        this.arg$2 = cartProduct;
    }

    public static View.OnClickListener lambdaFactory$(CartFragment.ProductAdapter productAdapter,
            CartProduct cartProduct) {
        return new CartFragment$ProductAdapter$$Lambda$2(productAdapter, cartProduct);
    }

    @Override
    public void onClick(View view) {
        CartFragment.ProductAdapter._lambda$bindProductView$1(this.arg$1, this.arg$2, view);
    }
}
