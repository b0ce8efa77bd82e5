package com.elvetro.nElvetro.app.cart;

import android.widget.RadioButton;

import com.annimon.stream.function.Consumer;

/**
 * Shared and stateless. Each element is cast to RadioButton before CartFragment._lambda$null$22
 * runs.
 */
final class CartNull22Consumer implements Consumer {
    private static final CartNull22Consumer instance = new CartNull22Consumer();

    private CartNull22Consumer() {
    }

    public static Consumer lambdaFactory$() {
        return instance;
    }

    @Override
    public void accept(Object obj) {
        CartFragment._lambda$null$22((RadioButton) obj);
    }
}
