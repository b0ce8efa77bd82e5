/*
 * Data shapes for item substitutions. Preview holds line items, each pairing an item id (csin)
 * with a substitute id (cpin) and a quantity. Patch holds one item id with a list of substitute
 * ids. The outer class holds the products map and in-store entries.
 */
package com.elvetro.nElvetro.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Substitution {
    public static class Preview {
        public String displayId;
        public List<Item> lineItems;

        /**
         * Starts with exactly one line item built from the arguments; addLineItem appends more
         * after it.
         */
        public Preview(String diplayId, String itemId, String substituteId, int qty) {
            this.displayId = diplayId;
            lineItems = new ArrayList<>();
            Item item = new Item();
            item.cpin = substituteId;
            item.csin = itemId;
            item.quantity = qty;
            lineItems.add(item);
        }

        public void addLineItem(List<Item> items) {
            lineItems.addAll(items);
        }
    }

    public static class Item {
        public int quantity;
        public String csin;
        public String cpin;
        /**
         * Every Item starts with source "subs".
         */
        private String source = "subs";
    }

    public static class Patch {
        public String displayId;
        public List<Substitute> substitute;

        public Patch(String diplayId, String itemId, List<String> substituteIDs) {
            this.displayId = diplayId;
            substitute = new ArrayList<>();
            substitute.add(new Substitute(itemId, substituteIDs));
        }
    }

    public static class Substitute {
        public String csin;
        public List<String> cpin;

        public Substitute(String itemId, List<String> substituteIDs) {
            this.csin = itemId;
            // The caller's list is kept by reference, so later changes to it show in this
            // Substitute.
            this.cpin = substituteIDs;
        }
    }

    public Map<String, Product> products;

    private List<InStore> instores;

    public Map<String, Product> getProducts() {
        return products;
    }

    public List<InStore> getInstores() {
        return instores;
    }
}
