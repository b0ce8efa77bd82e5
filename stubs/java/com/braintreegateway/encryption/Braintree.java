package com.braintreegateway.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for Braintree client-side encryption, part of a payment service that is not here.
 * The result is marked as encrypted, "enc:" followed by the Base64 of the UTF-8 text, so the
 * replacement server can read the card data back.
 */
public class Braintree {

    private final String publicKey;

    public Braintree(String publicKey) {
        this.publicKey = publicKey;
    }

    public String encrypt(String data) throws BraintreeEncryptionException {
        if (publicKey == null) {
            throw new BraintreeEncryptionException("No public key");
        }
        if (data == null) {
            throw new BraintreeEncryptionException("No data to encrypt");
        }
        return "enc:" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }
}
