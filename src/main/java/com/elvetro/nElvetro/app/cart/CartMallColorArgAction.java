package com.elvetro.nElvetro.app.cart;

import android.os.Bundle;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

/**
 * Captures only a Bundle, not the fragment, and forwards each Retailer to the static
 * CartFragment.putMallColorArg.
 */
final class CartMallColorArgAction implements Action1 {
    private final Bundle args;

    private CartMallColorArgAction(Bundle bundle) {
        this.args = bundle;
    }

    public static Action1 create(Bundle bundle) {
        return new CartMallColorArgAction(bundle);
    }

    @Override
    public void call(Object obj) {
        CartFragment.putMallColorArg(this.args, (Retailer) obj);
    }
}
