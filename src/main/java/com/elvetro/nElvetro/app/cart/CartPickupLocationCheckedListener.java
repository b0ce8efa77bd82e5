/*
 * Turns a radio button's check-state callback into a call on a static CartFragment method. That
 * method also learns which pickup location the button stands for and which list was captured with
 * it.
 */
package com.elvetro.nElvetro.app.cart;

import android.widget.CompoundButton;

import com.elvetro.nElvetro.model.PickupLocation;

import java.util.List;

/**
 * Captures the fragment, one PickupLocation and a raw List. It passes them to
 * CartFragment.onPickupLocationChecked with the button and its new checked state.
 */
final class CartPickupLocationCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final CartFragment fragment;
    private final PickupLocation pickupLocation;
    /**
     * Kept as a raw List and passed on as it is; this class never reads its elements.
     */
    private final List radioButtons;

    private CartPickupLocationCheckedListener(CartFragment cartFragment, PickupLocation pickupLocation, List list) {
        this.fragment = cartFragment;
        this.pickupLocation = pickupLocation;
        this.radioButtons = list;
    }

    public static CompoundButton.OnCheckedChangeListener create(CartFragment cartFragment,
            PickupLocation pickupLocation, List list) {
        return new CartPickupLocationCheckedListener(cartFragment, pickupLocation, list);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // This runs both when the button is checked and when it is unchecked. z is the new state
        // and is forwarded unfiltered, so the static handler has to deal with the false case
        // itself.
        CartFragment.onPickupLocationChecked(this.fragment, this.pickupLocation, this.radioButtons, compoundButton, z);
    }
}
