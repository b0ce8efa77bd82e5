/*
 * Each test signs in as its own address and handles loyalty cards either from the Loyalty list on
 * the Account tab or from the cart. It checks field errors, toasts, the cards listed and the JSON
 * the backend received. choose picks a programme by the hint its number field shows, since
 * programmes appear only as a row of logos. One test opens the loyalty list directly with a
 * retailer argument to check that only that retailer's programme is offered. Another follows the
 * cart's barcode scanner through an activity the test builds itself.
 */
package com.elvetro.nElvetro.app.card;

import static com.elvetro.nElvetro.app.cart.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.cart.CartFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Loyalty cards: kept on the account, and attached to a cart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LoyaltyTest {

    @BeforeClass
    public static void backend() {
        // Runs TestBackend.server() once before any test.
        TestBackend.server();
    }

    @Test
    public void addALoyaltyCardByItsNumberAndRemoveIt() {
        StoreListActivity app = open("loyalty-1@test.example");
        tab(app, "Account");
        click(app, "Loyalty");
        click(app, "Add");
        choose(app, "FreshRewards number");

        type(app, R.id.edit_card_number, "12345");
        shadowOf(app).clickMenuItem(R.id.action_save);
        // 12345 is refused with a message on the number field, and nothing is saved.
        assertEquals("Enter the 12-14 digit number from your card.", ((EditText) app.findViewById(R.id.edit_card_number)).getError().toString());
        type(app, R.id.edit_card_number, "1234567890");
        // The second number, 1234567890, is accepted and saved.
        shadowOf(app).clickMenuItem(R.id.action_save);

        until(() -> texts(app).containsAll(List.of("FRESHMART", "Card ending in 7890")));
        // The saved card's body is compared whole, so field order and programme id 1 are part of
        // the check.
        assertEquals("{\"loyalty_programs_id\":1,\"loyalty_code\":\"1234567890\",\"retailer\":\"freshmart\"}",
                lastBody("POST", "/api/v1/account/loyalty-cards"));
        click(app, "Remove");
        until(() -> texts(app).contains("You have no saved loyalty cards"));
        // One DELETE under the loyalty-cards path, for the removed card.
        assertEquals(1, sent("DELETE", "/api/v1/account/loyalty-cards/").size());
    }

    @Test
    public void theCardsOfOneRetailerOfferOnlyItsProgrammeToAdd() {
        StoreListActivity app = open("loyalty-4@test.example");
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_RETAILER", "bookworm");
        // Opens the list fragment directly with the retailer in its arguments instead of going
        // through the tabs.
        app.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                Fragment.instantiate(app, LoyaltyCardListFragment.class.getName(), args)).addToBackStack(null).commit();
        // The transaction is committed, not run at once, so settle lets it take effect before the
        // Add tap.
        settle();
        click(app, "Add");
        // The selector holds a single logo, and the number field's hint names that retailer's
        // programme.
        assertEquals(1, ((ViewGroup) app.findViewById(R.id.horizontal_list_card_selector)).getChildCount());
        assertEquals("Bookworm Club member id", String.valueOf(((TextView) app.findViewById(R.id.edit_card_number)).getHint()));
    }

    @Test
    public void enrollInAProgrammeOnce() {
        StoreListActivity app = open("loyalty-2@test.example");
        tab(app, "Account");
        click(app, "Loyalty");
        click(app, "Add");
        choose(app, "FreshRewards number");
        assertTrue(texts(app).contains("Join FreshRewards for member prices on hundreds of items."));

        // Ticking enroll and saving sends the enroll request for programme 1.
        tapId(app, R.id.check_box_enroll);
        shadowOf(app).clickMenuItem(R.id.action_save);
        until(() -> "You're enrolled in the loyalty program".equals(toast()));
        assertEquals(1, sent("POST", "/api/v1/account/loyalty-programs/1/enroll").size());

        click(app, "Add");
        choose(app, "FreshRewards number");
        tapId(app, R.id.check_box_enroll);
        shadowOf(app).clickMenuItem(R.id.action_save);
        // A second enrollment in the same programme is refused with a toast.
        until(() -> "Couldn't enroll you in the loyalty program".equals(toast()));
    }

    @Test
    public void scanACardFromTheCartAndAttachIt() {
        StoreListActivity app = open("loyalty-3@test.example");
        add(app, "fm-001", "fm-milk-1");
        tab(app, "Cart");
        // The cart's prompt is matched exactly, including its leading and trailing spaces.
        assertTrue(texts(app).contains(" Save more: add your FreshRewards card to get member prices. "));

        click(app, "Add Card");
        // Camera and storage permissions are granted before the scanner button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapId(app, R.id.button_scanner);
        // Robolectric records started activities instead of launching them, so the scanner is
        // built here from the recorded intent.
        Intent scan = shadowOf(app).getNextStartedActivity();
        LoyaltyBarcodeScannerActivity scanner = Robolectric.buildActivity(LoyaltyBarcodeScannerActivity.class, scan).setup().get();
        type(scanner, R.id.edit_bar_code, "4455667788");
        click(scanner, "Done");
        // The code typed in the scanner shows in the card form after Done.
        assertTrue(texts(app).contains("4455667788"));
        shadowOf(app).clickMenuItem(R.id.action_save);

        // Saving returns to the cart with the card attached and member prices applied, and the
        // attach request names the retailer.
        until(() -> screen(app) instanceof CartFragment && texts(app).containsAll(List.of("Ending in 7788", "FreshRewards prices applied")));
        String attached = lastBody("POST", "/api/v3/cart-pickups/fm-001/loyalty-cards");
        assertTrue(attached, attached.contains("\"retailer\":\"freshmart\""));
    }

    /** Taps the programme logos until the number field asks for this programme's number. */
    private static void choose(StoreListActivity app, String hint) {
        ViewGroup logos = app.findViewById(R.id.horizontal_list_card_selector);
        // Clicks each logo in order and reads the hint after each click, stopping at the first
        // match; any logos before it are clicked along the way.
        for (int i = 0; i < logos.getChildCount(); i++) {
            logos.getChildAt(i).findViewById(R.id.image_store_image).performClick();
            // String.valueOf turns a null hint into the text null, which simply fails to match.
            if (hint.equals(String.valueOf(((TextView) app.findViewById(R.id.edit_card_number)).getHint()))) {
                return;
            }
        }
        // Reaching this point means no logo produced the hint, so the test fails with this
        // message.
        throw new AssertionError("no programme asks for " + hint);
    }
}
