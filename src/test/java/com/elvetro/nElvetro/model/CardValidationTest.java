/*
 * Loads the card validation table from the stub server and checks which card type a typed prefix
 * resolves to.
 */
package com.elvetro.nElvetro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvetro.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card type that the add-card screen tells from the digits typed, by the server's validation table. */
@RunWith(RobolectricTestRunner.class)
public class CardValidationTest {

    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    @Test
    public void theCardTypeComesFromTheFirstDigitsTyped() {
        CardValidation.fetchValidations();
        // fetchValidations returns before the table is in, so the test waits until a known type is
        // present.
        TestBackend.await(() -> CardValidation.getByType("visa") != null);
        assertEquals("visa", CardValidation.getByPrefix("4111111111111111").type);
        assertEquals("amex", CardValidation.getByPrefix("37").type);
        assertEquals("discover", CardValidation.getByPrefix("6011000").type);
        // Three digits resolve to no type, while the eight-digit number that starts with them
        // resolves to the gift type, which also skips the expiry fields.
        assertNull(CardValidation.getByPrefix("603"));
        CardValidation gift = CardValidation.getByPrefix("60351234");
        assertEquals("freshmart-gift", gift.type);
        assertEquals(true, gift.skipExpireFields);
    }
}
