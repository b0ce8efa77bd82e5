/*
 * Stream filter bound to one CompoundButton. Each element is cast to RadioButton and judged by
 * CartFragment.isOtherRadioButton against that captured button.
 */
package com.elvetro.nElvetro.app.cart;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.annimon.stream.function.Predicate;

final class CartOtherRadioButtonPredicate implements Predicate {
    /**
     * Fixed at creation, so every test in one filtering pass compares against the same button.
     */
    private final CompoundButton checkedButton;

    private CartOtherRadioButtonPredicate(CompoundButton compoundButton) {
        this.checkedButton = compoundButton;
    }

    public static Predicate create(CompoundButton compoundButton) {
        return new CartOtherRadioButtonPredicate(compoundButton);
    }

    @Override
    public boolean test(Object obj) {
        return CartFragment.isOtherRadioButton(this.checkedButton, (RadioButton) obj);
    }
}
