package com.elvetro.nElvetro.app.cart;

import android.os.Bundle;

import com.elvetro.nElvetro.model.Retailer;

import rx.functions.Action1;

/**
 * Captures only a Bundle, not the fragment, and forwards each Retailer to the static
 * CartFragment._lambda$null$25.
 */
final class CartNull25Retailer implements Action1 {
    private final Bundle arg$1;

    private CartNull25Retailer(Bundle bundle) {
        this.arg$1 = bundle;
    }

    public static Action1 lambdaFactory$(Bundle bundle) {
        return new CartNull25Retailer(bundle);
    }

    @Override
    public void call(Object obj) {
        CartFragment._lambda$null$25(this.arg$1, (Retailer) obj);
    }
}
