/*
 * Two merchant kinds, each paired with a fixed integer code, 0 or 1.
 */
package com.elvetro.nElvetro.model;

public enum Merchant {

    STORE(0),
    RESTAURANT(1);

    public int type;

    Merchant(int type) {
        this.type = type;
    }

}
