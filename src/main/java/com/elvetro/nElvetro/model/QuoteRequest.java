/*
 * Quote request body: the destination sits under key "address" in map to, with the service name
 * alongside.
 */
package com.elvetro.nElvetro.model;

import java.util.HashMap;
import java.util.Map;

public class QuoteRequest {
    public Map<String, AddressPlace> to = new HashMap<>();
    private String service;

    public QuoteRequest(String service, AddressPlace address) {
        to.put("address", address);
        this.service = service;
    }
}
