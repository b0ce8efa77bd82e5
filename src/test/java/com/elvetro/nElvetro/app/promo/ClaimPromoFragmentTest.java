/*
 * Tests the cart's promo code dialog against a shared backend, using static helpers from the cart
 * tests. A helper adds an apple at fm-001, opens the Cart tab, scrolls to the footer and opens the
 * dialog. One test checks that a rejected code is reported by toast while the dialog stays open.
 * The other test recreates the activity while a claim is in flight, then claims again through the
 * dialog that comes back.
 */
package com.elvetro.nElvetro.app.promo;

import static com.elvetro.nElvetro.app.cart.Shopper.add;
import static com.elvetro.nElvetro.app.cart.Shopper.click;
import static com.elvetro.nElvetro.app.cart.Shopper.open;
import static com.elvetro.nElvetro.app.cart.Shopper.sent;
import static com.elvetro.nElvetro.app.cart.Shopper.tab;
import static com.elvetro.nElvetro.app.cart.Shopper.texts;
import static com.elvetro.nElvetro.app.cart.Shopper.toast;
import static com.elvetro.nElvetro.app.cart.Shopper.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.account.AppUser;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A code the cart can't take, typed in the cart's promo dialog (CartTest applies one that it
 * takes): the server's reason is told and the dialog stays for another code.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaimPromoFragmentTest {

    /**
     * Starts the shared stub backend once for the class.
     */
    @BeforeClass
    public static void backend() {
        AppUser.server();
    }

    /** An apple in the cart at fm-001, and the promo dialog opened from the cart's footer. */
    private static Dialog openPromo(StoreListActivity app) {
        // One apple at fm-001 is in the cart, which is the store the promo requests later name.
        add(app, "fm-001", "fm-apple-1");
        tab(app, "Cart");
        ListView lines = (ListView) app.findViewById(R.id.list);
        lines.setSelection(lines.getCount() - 1); // the footer, below the loyalty prompt
        // Waits for the footer row to be laid out before clicking it.
        until(() -> texts(app).contains("Add promo code"));
        click(app, "Add promo code");
        // The dialog that just opened is the most recently shown dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aCodeTheCartCantTakeIsToldAndTheDialogStays() {
        StoreListActivity app = open("promo-2@test.example");
        Dialog promo = openPromo(app);

        ((EditText) promo.findViewById(R.id.edit_promo_code)).setText("WELCOME10");
        promo.findViewById(R.id.text_save).performClick();
        until(() -> toast() != null);
        // The server's reason for refusing the code is shown as a toast.
        assertEquals("Add $24.01 more to use WELCOME10", toast());
        // After the refusal the dialog is still showing, so another code can be typed.
        assertTrue(promo.isShowing());
    }

    @Test
    public void turningTheDeviceWhileACodeIsOnItsWayIsSafeAndTheDialogItBringsBackClaimsAtTheSameStore() {
        StoreListActivity app = open("promo-3@test.example");
        Dialog promo = openPromo(app);
        ((EditText) promo.findViewById(R.id.edit_promo_code)).setText("FRESH15");
        promo.findViewById(R.id.text_save).performClick();
        // The activity is rebuilt while the claim request may still be on its way.
        app.recreate();
        // The claim that began before the rebuild still reports its result.
        until(() -> "Promo code accepted".equals(toast()));

        // The latest dialog is the one that came back after the rebuild.
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.edit_promo_code)).setText("FRESH15");
        again.findViewById(R.id.text_save).performClick();
        // Two POSTs to fm-001's promo path mean the second claim went to the same store as the
        // first.
        until(() -> sent("POST", "/api/v3/cart-pickups/fm-001/promo").size() == 2);
    }
}
