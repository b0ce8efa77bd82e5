package com.elvetro.nElvetro.app.cart;

import android.os.Bundle;

import com.elvetro.nElvetro.model.Store;

import rx.functions.Action1;

/**
 * Captures the fragment and a Bundle, then forwards each emitted Store to
 * CartFragment._lambda$showStoreInfo$27.
 */
final class CartShowStoreInfo27Store implements Action1 {
    private final CartFragment arg$1;
    private final Bundle arg$2;

    private CartShowStoreInfo27Store(CartFragment cartFragment, Bundle bundle) {
        this.arg$1 = cartFragment;
        // The Bundle is held by reference, so edits made before the call are visible.
        this.arg$2 = bundle;
    }

    public static Action1 lambdaFactory$(CartFragment cartFragment, Bundle bundle) {
        return new CartShowStoreInfo27Store(cartFragment, bundle);
    }

    @Override
    public void call(Object obj) {
        CartFragment._lambda$showStoreInfo$27(this.arg$1, this.arg$2, (Store) obj);
    }
}
