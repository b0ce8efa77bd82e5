/*
 * Robolectric tests of how an order reaches the shopper: collected by the shopper, handed to a
 * contact with a note, or delivered to an address with a fee, phone and instructions. Each test
 * opens the app as a new shopper and drives the cart's handoff button into the receiving screens.
 * It then checks the shown texts and the recorded request bodies. Two nested classes replace
 * device services: a contacts provider with one contact, registered only in the handoff test, and
 * a Geocoder shadow, installed for the whole class by the Config annotation, that resolves only
 * names mentioning Oak. deliverToOakAve holds the address-search steps that three tests share.
 */
package com.elvetro.nElvetro.app.cart;

import static com.elvetro.nElvetro.app.cart.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** How an order is received: by the shopper, by someone else, or delivered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ReceivingTest.DeviceGeocoder.class)
public class ReceivingTest {

    @BeforeClass
    public static void backend() {
        TestBackend.server();
    }

    @Test
    public void someoneElseCollectsWithANoteThenTheShopperAgain() {
        StoreListActivity app = open("receive-1@test.example");
        add(app, "fm-001", "fm-apple-1");
        tab(app, "Cart");
        // Registers the Contacts provider below under the contacts authority, so the app's contact
        // queries read its rows; granting READ_CONTACTS lets the app make them.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        tapId(app, R.id.button_handoff);
        // The receiving screen starts with the shopper as the one collecting, by pickup.
        assertTrue(texts(app).containsAll(List.of("Getting my order", "Elvetro pickup", "Pat Shopper (Me) ")));
        click(app, "Someone else");
        // Choosing someone else starts a contact picker for a result, which the test answers
        // itself.
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The answer is contact 7: its URI has the two path segments contacts and 7, so the
        // provider returns the name Sam Friend.
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        until(() -> screen(app) instanceof HandoffNoteFragment);
        assertTrue(texts(app).contains("To: Sam Friend "));
        type(app, R.id.note_view, "Ask for the bag at the desk");
        shadowOf(app).clickMenuItem(R.id.action_save);

        until(() -> screen(app) instanceof CartFragment);
        // The body joins the provider's phone row and e-mail row with the typed note.
        assertEquals("{\"phones\":[\"5035550199\"],\"emails\":[\"sam.friend@test.example\"],\"note\":\"Ask for the bag at the desk\"}",
                lastBody("PUT", "/api/v1/cart-pickups/fm-001/handoff"));

        tapId(app, R.id.button_handoff);
        // Reopened, the screen shows the contact's e-mail as the current receiver.
        until(() -> texts(app).contains("sam.friend@test.example "));
        // Choosing the shopper again clears the handoff with one DELETE.
        click(app, "Pat Shopper (Me) ");
        until(() -> screen(app) instanceof CartFragment);
        assertEquals(1, sent("DELETE", "/api/v1/cart-pickups/fm-001/handoff").size());
    }

    @Test
    public void deliveredToAnAddressWithAQuotePhoneAndInstructions() {
        StoreListActivity app = open("receive-2@test.example");
        saveCard(app, "4111111111111111", "1230", "123");
        add(app, "fm-001", "fm-apple-1");
        add(app, "fm-001", "fm-nuts-1");
        tab(app, "Cart");
        tapId(app, R.id.button_handoff);

        click(app, "Delivery by Postmates");
        assertTrue(screen(app) instanceof ChooseAddressFragment);
        EditText search = (EditText) app.getFragmentManager().findFragmentById(R.id.autocomplete_fragment).getView();
        // The text contains Oak, so DeviceGeocoder returns its one address and the quote screen
        // follows.
        search.setText("75 Oak Ave, Maple Falls");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> screen(app) instanceof GettingMyOrderFragment);
        assertTrue(texts(app).toString(), texts(app).containsAll(List.of("Delivery by Postmates", "$5.59", "75 Oak Ave", "Maple Falls , WA 98701")));
        // The found address is also saved to the account, street line first.
        assertTrue(lastBody("POST", "/api/v1/account/addresses").contains("\"line_1\":\"75 Oak Ave\""));

        click(app, "Edit");
        // Nine digits: saving is refused and the field shows an error.
        type(app, R.id.edit_phone, "503555012");
        shadowOf(app).clickMenuItem(R.id.action_save);
        assertEquals("Invalid phone number", ((EditText) app.findViewById(R.id.edit_phone)).getError().toString());
        // Ten digits pass and are shown as 1 (503)-555-0123.
        type(app, R.id.edit_phone, "5035550123");
        type(app, R.id.edit_delivery_instructions, "Leave it with the doorman");
        shadowOf(app).clickMenuItem(R.id.action_save);
        until(() -> screen(app) instanceof GettingMyOrderFragment);
        assertTrue(texts(app).containsAll(List.of("1 (503)-555-0123", "Leave it with the doorman")));
        app.onBackPressed();
        until(() -> screen(app) instanceof CartFragment);
        // The cart now carries the delivery choice, with the $5.59 fee inside the $20.72 total.
        assertTrue(texts(app).toString(), texts(app).containsAll(List.of("Delivery by Postmates", "To: 75 Oak Ave", "Delivery fee", "$5.59", "Place order: $20.72")));

        click(app, "Place order: $20.72");

        until(() -> screen(app) instanceof OrderPlacedFragment);
        assertTrue(texts(app).contains("Order in progress"));
        String delivery = lastBody("POST", "/api/v3/cart-pickups/fm-001/delivery");
        // The phone goes out with a leading 1, and the instructions come right before it.
        assertTrue(delivery, delivery.contains("\"dropoff_instructions\":\"Leave it with the doorman\",\"dropoff_phone\":\"15035550123\""));
        // A delivered order is still placed through one checkout request.
        assertTrue(sent("POST", "/api/v3/cart-pickups/fm-001/checkout").size() == 1);
    }

    /** Pickup chosen over a delivery quote stays chosen when the cart changes and the quote is renewed. */
    @Test
    public void pickupChosenOverADeliveryQuoteStaysWhenTheCartChanges() {
        StoreListActivity app = open("receive-3@test.example");
        saveCard(app, "4111111111111111", "1230", "123");
        add(app, "fm-001", "fm-apple-1");
        tab(app, "Cart");
        deliverToOakAve(app);
        // A quote for the address is already fetched; pickup is chosen over it.
        click(app, "Elvetro pickup");
        app.onBackPressed();
        until(() -> screen(app) instanceof CartFragment);
        assertFalse(texts(app).contains("Delivery fee"));

        add(app, "fm-001", "fm-nuts-1");
        // Adding a product makes the cart ask for a second quote; the pickup choice must survive
        // it.
        until(() -> sent("POST", "/api/v3/cart-pickups/fm-001/quote").size() == 2);
        tab(app, "Cart");
        tapId(app, R.id.button_purchase);
        until(() -> screen(app) instanceof OrderPlacedFragment);
        assertEquals(1, sent("POST", "/api/v3/cart-pickups/fm-001/checkout").size());
        // Placing the order sends a checkout but no delivery request, so pickup held.
        assertEquals(0, sent("POST", "/api/v3/cart-pickups/fm-001/delivery").size());
    }

    /** A restaurant's delivered order tells when it will be ready. */
    @Test
    public void restaurantDeliveryTellsWhenTheOrderIsReady() {
        StoreListActivity app = open("receive-5@test.example");
        saveCard(app, "4111111111111111", "1230", "123");
        add(app, "pz-001", "pz-margherita-1");
        tab(app, "Cart");
        deliverToOakAve(app);
        app.onBackPressed();
        until(() -> screen(app) instanceof CartFragment);

        click(app, "Place order: ");
        // For a restaurant, the confirmation waits for a ready-at time, and one delivery request
        // goes out.
        until(() -> screen(app) instanceof OrderPlacedFragment && find(screen(app).getView(), "Your order should be ready at ") != null);
        assertEquals(1, sent("POST", "/api/v3/cart-pickups/pz-001/delivery").size());
    }

    /** The address screen, left before its quote arrives and then turned with the phone. */
    @Test
    public void addressScreenLeftBeforeItsQuoteArrivesThenTurned() {
        // No card is saved here, as this test never places the order.
        StoreListActivity app = open("receive-4@test.example");
        add(app, "fm-001", "fm-apple-1");
        tab(app, "Cart");
        deliverToOakAve(app);

        click(app, "Change address");
        ListView saved = screen(app).getView().findViewById(R.id.address_list);
        // Picks the first saved address again, which sends a new quote request.
        saved.performItemClick(saved.getChildAt(0), 0, saved.getItemIdAtPosition(0));
        // Back is pressed before that quote arrives; the reply must still land with the
        // getting-my-order screen shown.
        app.onBackPressed();
        until(() -> sent("POST", "/api/v3/cart-pickups/fm-001/quote").size() == 2);
        settle();
        assertTrue(screen(app) instanceof GettingMyOrderFragment);

        click(app, "Change address");
        assertTrue(screen(app) instanceof ChooseAddressFragment);
        // recreate rebuilds the activity as a rotation does, while the address screen is shown;
        // the test passes if nothing throws.
        app.recreate();
        settle();
    }

    /** From the Cart tab: delivery chosen, and 75 Oak Ave searched and quoted. */
    private static void deliverToOakAve(StoreListActivity app) {
        tapId(app, R.id.button_handoff);
        click(app, "Delivery by Postmates");
        // The search field is the autocomplete fragment's own view, found through the platform
        // fragment manager rather than the support one.
        EditText search = (EditText) app.getFragmentManager().findFragmentById(R.id.autocomplete_fragment).getView();
        search.setText("75 Oak Ave, Maple Falls");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for both the screen and the address text before the caller goes on.
        until(() -> screen(app) instanceof GettingMyOrderFragment && texts(app).contains("75 Oak Ave"));
    }

    /** The phone's address book: one contact with a phone number and an e-mail address. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor takes the caller's projection, so each row below must have exactly as
            // many values as the projection has columns, two here, or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Data rows pair a MIME type with its value: one phone row and one e-mail row.
            if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
                cursor.addRow(new Object[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5035550199"});
                cursor.addRow(new Object[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "sam.friend@test.example"});
            } else if (uri.getPathSegments().size() == 2) {
                cursor.addRow(new Object[]{"Sam Friend", null});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's geocoder: knows one street in Maple Falls. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static Address place() {
            // Builds a new Address on each call, with the street, town, state, postcode and
            // coordinates the screens show.
            Address a = new Address(Locale.US);
            a.setAddressLine(0, "75 Oak Ave");
            a.setLocality("Maple Falls");
            a.setAdminArea("WA");
            a.setPostalCode("98701");
            a.setLatitude(45.499);
            a.setLongitude(-122.604);
            return a;
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Any coordinates map to the same one address.
            return Collections.singletonList(place());
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // Answers on the caller's thread before returning: names containing Oak give the one
            // address, any other name an empty list, so 75 Oak Ave, Maple Falls resolves.
            listener.onGeocode(name.contains("Oak") ? Collections.singletonList(place()) : Collections.emptyList());
        }
    }
}
