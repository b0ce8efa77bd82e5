package com.elvetro.nElvetro.app.cart;

import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.annimon.stream.function.Predicate;

/**
 * Tests each RadioButton against the captured CompoundButton. Elements that are not RadioButtons
 * throw ClassCastException on the cast.
 */
final class CartNull21Predicate implements Predicate {
    private final CompoundButton arg$1;

    private CartNull21Predicate(CompoundButton compoundButton) {
        this.arg$1 = compoundButton;
    }

    public static Predicate lambdaFactory$(CompoundButton compoundButton) {
        return new CartNull21Predicate(compoundButton);
    }

    @Override
    public boolean test(Object obj) {
        return CartFragment._lambda$null$21(this.arg$1, (RadioButton) obj);
    }
}
