package com.elvetro.nElvetro.app.card;

import static com.elvetro.nElvetro.app.cart.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import server.StubServer;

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
        TestBackend.server();
    }

    @Test
    public void addAPaymentCardWithItsBillingAddress() {
        StoreListActivity app = open("card-1@test.example");

        saveCard(app, "4111111111111111", "1230", "123");

        until(() -> texts(app).contains("Ending in 1111, Expires 12/2030"));
        assertTrue(texts(app).contains("visa"));
        StubServer.Recorded address = TestBackend.server().last("POST", "/api/v1/payment/cc/validate-address");
        assertTrue(address.body, address.body.contains("\"street1\":\"120 Main St\",\"city\":\"Maple Falls\",\"state\":\"WA\",\"zipcode\":\"98701\""));
        assertTrue(TestBackend.server().last("GET", "/InPageServices.svc/REST/TokenizeFromInPage").query.get("json").contains("4111 1111 1111 1111"));
        String saved = TestBackend.server().last("POST", "/api/v1/account/cards").body;
        assertTrue(saved, saved.contains("\"last_4\":\"1111\"") && !saved.contains("4111"));
    }

    @Test
    public void removeASavedCard() {
        StoreListActivity app = open("card-2@test.example");
        saveCard(app, "5555555555554444", "0631", "321");
        tab(app, "Account");
        click(app, "Payments");
        click(app, "Remove");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove");
        until(() -> texts(app).contains("You have no saved cards"));
        assertTrue(TestBackend.server().last("DELETE", "/api/v1/account/cards/") != null);
    }
}
