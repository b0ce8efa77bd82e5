package com.elvetro.nElvetro.app.cart;

import android.widget.CompoundButton;

import com.elvetro.nElvetro.model.PickupLocation;

import java.util.List;

/**
 * Captures the fragment, one PickupLocation and a raw List. It passes them to
 * CartFragment._lambda$updateStoreViews$23 with the button and its new checked state.
 */
final class CartUpdateStoreViews23Checked implements CompoundButton.OnCheckedChangeListener {
    private final CartFragment arg$1;
    private final PickupLocation arg$2;
    private final List arg$3;

    private CartUpdateStoreViews23Checked(CartFragment cartFragment, PickupLocation pickupLocation, List list) {
        this.arg$1 = cartFragment;
        this.arg$2 = pickupLocation;
        // The list is held by reference, not copied, so later changes to it are visible here.
        this.arg$3 = list;
    }

    public static CompoundButton.OnCheckedChangeListener lambdaFactory$(CartFragment cartFragment,
            PickupLocation pickupLocation, List list) {
        return new CartUpdateStoreViews23Checked(cartFragment, pickupLocation, list);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        CartFragment._lambda$updateStoreViews$23(this.arg$1, this.arg$2, this.arg$3, compoundButton, z);
    }
}
