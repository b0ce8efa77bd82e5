package com.elvetro.nElvetro.model;

import java.util.List;

/**
 * A product's own option values, one per option label, e.g. "Color": "Red" and "Size": "M".
 */
public class Variant {

    public List<ValuesEncoded> valuesEncoded;

    public static class ValuesEncoded {
        public String label;
        public String value;
        public String fullImageUrl;
    }
}
