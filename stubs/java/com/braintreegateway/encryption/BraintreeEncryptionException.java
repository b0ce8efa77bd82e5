package com.braintreegateway.encryption;

/**
 * Stand-in for Braintree client-side encryption's failure.
 */
public class BraintreeEncryptionException extends Exception {

    public BraintreeEncryptionException(String message) {
        super(message);
    }
}
