/*
 * Click listener for one cart product. The adapter and the CartProduct are captured when it is
 * made, and each click passes both, with the view, to adapter.onQuantityClicked.
 */
package com.elvetro.nElvetro.app.cart;

import android.view.View;

import com.elvetro.nElvetro.model.CartProduct;

final class CartQuantityClickListener implements View.OnClickListener {
    private final CartFragment.ProductAdapter adapter;
    private final CartProduct product;

    private CartQuantityClickListener(CartFragment.ProductAdapter productAdapter,
            CartProduct cartProduct) {
        this.adapter = productAdapter;
        // The product is fixed here. If the row is rebound to another product without a new
        // listener, its clicks still report this one.
        this.product = cartProduct;
    }

    public static View.OnClickListener create(CartFragment.ProductAdapter productAdapter,
            CartProduct cartProduct) {
        return new CartQuantityClickListener(productAdapter, cartProduct);
    }

    @Override
    public void onClick(View view) {
        this.adapter.onQuantityClicked(this.adapter, this.product, view);
    }
}
