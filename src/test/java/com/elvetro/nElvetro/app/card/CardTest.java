/*
 * Each test signs in as its own address with open and works with cards through saveCard, fillCard,
 * tab, click and the save menu item. It then checks the screens, the toasts and the requests
 * TestBackend recorded. Saving a card makes three server calls seen here: an address check, a
 * tokenize call with the number, and the card save, whose body holds only the last four digits.
 * Expiry is typed as MMYY and shown as month/year, so 1230 becomes 12/2030 and 0631 becomes
 * 6/2031. Form checks stop a save before any request, while server refusals come back as toasts
 * and field errors.
 */
package com.elvetro.nElvetro.app.card;

import static com.elvetro.nElvetro.app.cart.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Payment cards kept on the account, from the Account tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CardTest {

    @BeforeClass
    public static void backend() {
        // Runs TestBackend.server() once before any test.
        TestBackend.server();
    }

    @Test
    public void addAPaymentCardWithItsBillingAddress() {
        StoreListActivity app = open("card-1@test.example");

        // The fourth argument, Unit 4, is the apartment line and is expected back in the saved
        // card as line_2.
        saveCard(app, "4111111111111111", "1230", "123", "Unit 4");

        until(() -> texts(app).contains("Ending in 1111, Expires 12/2030"));
        assertTrue(texts(app).contains("visa"));
        String address = lastBody("POST", "/api/v1/payment/cc/validate-address");
        // The address check carries street, city, state and zip as one run of JSON fields in
        // exactly this order.
        assertTrue(address, address.contains("\"street1\":\"120 Main St\",\"city\":\"Maple Falls\",\"state\":\"WA\",\"zipcode\":\"98701\""));
        // The number reaches the tokenizer in groups of four inside the json query parameter.
        assertTrue(sent("GET", "/InPageServices.svc/REST/TokenizeFromInPage").get(0).query.get("json").contains("4111 1111 1111 1111"));
        String saved = lastBody("POST", "/api/v1/account/cards");
        // The saved card keeps last_4 and none of the number's leading digits.
        assertTrue(saved, saved.contains("\"last_4\":\"1111\"") && !saved.contains("4111"));
        assertTrue(saved, saved.contains("\"line_2\":\"Unit 4\""));
    }

    @Test
    public void removeASavedCard() {
        StoreListActivity app = open("card-2@test.example");
        saveCard(app, "5555555555554444", "0631", "321");
        tab(app, "Account");
        click(app, "Payments");
        click(app, "Remove");
        // The confirmation is a dialog with its own window, so its Remove button is found through
        // the dialog's decor view, not the activity.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove");
        until(() -> texts(app).contains("You have no saved cards"));
        // Exactly one DELETE under the cards path, for the one saved card.
        assertEquals(1, sent("DELETE", "/api/v1/account/cards/").size());
    }

    @Test
    public void aCardThatPaysForAnOrderInProgressStays() {
        StoreListActivity app = open("card-6@test.example");
        saveCard(app, "4111111111111111", "1230", "123");
        add(app, "fm-001", "fm-nuts-1");
        add(app, "fm-001", "fm-oj-1");
        tab(app, "Cart");
        click(app, "Place order: ");
        // The order must have reached checkout once before the removal is tried.
        until(() -> sent("POST", "/api/v3/cart-pickups/fm-001/checkout").size() == 1);
        tab(app, "Account");
        click(app, "Payments");

        click(app, "Remove");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove");

        // The server refuses to remove a card tied to an order in progress, and the list still
        // shows the card.
        until(() -> "This card is used by an order in progress and can't be removed".equals(toast()));
        assertTrue(texts(app).contains("Ending in 1111, Expires 12/2030"));
    }

    @Test
    public void cardFormKnowsTheCardTypeAndRefusesABadExpiry() {
        StoreListActivity app = open("card-3@test.example");
        tab(app, "Account");
        click(app, "Payments");
        click(app, "Add");

        type(app, R.id.edit_card_number, "6035000000001236");
        // With this number typed, expiry and CCV stay disabled; they open only once an accepted
        // number is in.
        assertFalse(app.findViewById(R.id.edit_expiration).isEnabled());
        assertFalse(app.findViewById(R.id.edit_ccv).isEnabled());
        // The number field is emptied before fillCard types the next number.
        type(app, R.id.edit_card_number, "");
        fillCard(app, "4111111111111111", "0120", "123", "Maple Falls", "98701");
        assertTrue(app.findViewById(R.id.edit_expiration).isEnabled());
        shadowOf(app).clickMenuItem(R.id.action_save);
        // In 0120 the year part 20 is refused as an invalid year; the next value, 1330, has month
        // 13 and is refused as a date.
        assertEquals("Invalid year", error(app, R.id.edit_expiration));
        type(app, R.id.edit_expiration, "1330");
        shadowOf(app).clickMenuItem(R.id.action_save);
        assertEquals("Invalid expiration date", error(app, R.id.edit_expiration));
        type(app, R.id.edit_ccv, "12");
        shadowOf(app).clickMenuItem(R.id.action_save);
        // Two digits are too few for this card's security code.
        assertEquals("The security code must have 3 digits", error(app, R.id.edit_ccv));

        // No form error let a request through: no address check was sent.
        assertTrue(sent("POST", "/api/v1/payment/cc/validate-address").isEmpty());
    }

    @Test
    public void serverRefusesABadNumberAndCorrectsTheCityOfTheZip() {
        StoreListActivity app = open("card-4@test.example");
        tab(app, "Account");
        click(app, "Payments");
        click(app, "Add");

        fillCard(app, "4111111111111112", "1230", "123", "Maple Falls", "98701");
        shadowOf(app).clickMenuItem(R.id.action_save);
        // 4111111111111112 differs from the accepted number only in its last digit, and the server
        // refuses it with a toast and an error on the number field.
        until(() -> "Credit card validation failed".equals(toast()));
        assertEquals("The card number is not valid", error(app, R.id.edit_card_number));

        type(app, R.id.edit_card_number, "");
        // Maple Falls with zip 98702 makes the server replace the city with Riverton and ask for a
        // resubmit.
        fillCard(app, "4111111111111111", "1230", "123", "Maple Falls", "98702");
        shadowOf(app).clickMenuItem(R.id.action_save);
        until(() -> "Address has been updated, please verify and resubmit.".equals(toast()));
        assertEquals("Riverton", ((TextView) app.findViewById(R.id.edit_city)).getText().toString());

        // Saving again without edits succeeds, and the corrected city is in the card body.
        shadowOf(app).clickMenuItem(R.id.action_save);
        until(() -> texts(app).contains("Ending in 1111, Expires 12/2030"));
        assertTrue(lastBody("POST", "/api/v1/account/cards").contains("\"city\":\"Riverton\""));
    }

    @Test
    public void billingAddressIsPickedFromTheListOrEnteredNew() {
        StoreListActivity app = open("card-5@test.example");
        // Two cards are saved before the picker is used, so the next card save is the third
        // request and the one after it is the fourth.
        saveCard(app, "4111111111111111", "1230", "123");
        click(app, "Add payment card");
        fillCard(app, "5555555555554444", "0631", "321", "Riverton", "98702");
        shadowOf(app).clickMenuItem(R.id.action_save);
        until(() -> texts(app).contains("Ending in 4444, Expires 6/2031"));
        add(app, "fm-001", "fm-milk-1");
        tab(app, "Cart");
        click(app, "Payment method");
        click(app, "Add payment card");
        // The picker lists each billing address already on the account plus an entry for a new
        // one.
        assertTrue(texts(app).containsAll(List.of("Maple Falls, WA 98701", "Riverton, WA 98702", "Add new address")));

        click(app, "Riverton, WA 98702");
        type(app, R.id.edit_card_number, "6011111111111117");
        type(app, R.id.edit_expiration, "0932");
        type(app, R.id.edit_ccv, "456");
        shadowOf(app).clickMenuItem(R.id.action_save);
        until(() -> sent("POST", "/api/v1/account/cards").size() == 3);
        // Choosing the Riverton address reuses its street, 120 Main St, together with its city.
        assertTrue(lastBody("POST", "/api/v1/account/cards").contains("\"line_1\":\"120 Main St\",\"city\":\"Riverton\""));

        tab(app, "Cart");
        click(app, "Payment method");
        click(app, "Add payment card");
        click(app, "Add new address");
        type(app, R.id.edit_first_name, "Pat");
        type(app, R.id.edit_last_name, "Shopper");
        type(app, R.id.edit_street, "9 Harbor Ave");
        type(app, R.id.edit_apt, "Apt 4");
        type(app, R.id.edit_city, "Cedar Bay");
        type(app, R.id.edit_zip, "98703");
        ((Spinner) app.findViewById(R.id.edit_state)).setSelection(48);
        shadowOf(app).clickMenuItem(R.id.action_save);
        // Saving the new address goes back to the card details form with that address filled in.
        until(() -> screen(app) instanceof AddCardDetailsFragment);
        assertTrue(texts(app).containsAll(List.of("9 Harbor Ave", "Apt 4", "Cedar Bay", "Washington", "98703")));
        type(app, R.id.edit_card_number, "378282246310005");
        type(app, R.id.edit_expiration, "0933");
        // Here a four-digit security code is accepted for the 15-digit number.
        type(app, R.id.edit_ccv, "7890");
        shadowOf(app).clickMenuItem(R.id.action_save);
        until(() -> sent("POST", "/api/v1/account/cards").size() == 4);
        assertTrue(lastBody("POST", "/api/v1/account/cards").contains("\"line_1\":\"9 Harbor Ave\",\"city\":\"Cedar Bay\""));
        tab(app, "Account");
        click(app, "Payments");
        // Expiry 0933 is listed as 9/2033.
        assertTrue(texts(app).contains("Ending in 0005, Expires 9/2033"));
    }

    /**
     * Returns the field's error as a String, or null when it has none, so assertEquals can compare
     * it to a literal.
     */
    private static String error(StoreListActivity app, int field) {
        CharSequence error = ((TextView) app.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }
}
