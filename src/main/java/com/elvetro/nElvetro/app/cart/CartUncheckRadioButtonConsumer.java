package com.elvetro.nElvetro.app.cart;

import android.widget.RadioButton;

import com.annimon.stream.function.Consumer;

/**
 * Shared and stateless. Each element is cast to RadioButton before CartFragment.uncheckRadioButton
 * runs.
 */
final class CartUncheckRadioButtonConsumer implements Consumer {
    private static final CartUncheckRadioButtonConsumer instance = new CartUncheckRadioButtonConsumer();

    private CartUncheckRadioButtonConsumer() {
    }

    public static Consumer create() {
        return instance;
    }

    @Override
    public void accept(Object obj) {
        CartFragment.uncheckRadioButton((RadioButton) obj);
    }
}
