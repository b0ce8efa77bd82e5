/*
 * Holds an order's line items, each with a name, quantity, total, tax rate, a price in cents and
 * image file names. Item also builds a thumbnail Uri and a dollar price string for display. The
 * thumbnail size is resolved once, when Item first loads, so every item shares it.
 */
package com.elvetro.nElvetro.model;

import android.net.Uri;

import com.elvetro.nElvetro.app.Elvetro;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineItems {

    List<Item> line_items;
    private String display_id;

    public List<Item> getLine_items() {
        return line_items;
    }

    public void setLine_items(List<Item> line_items) {
        this.line_items = line_items;
    }

    public static class Item {

        String name;
        String[] imageFiles;
        String imageUrlBase;
        int original_price;
        String quantity;
        String total;
        String tax_rate;

        public String getTax_rate() {
            return tax_rate;
        }

        public void setTax_rate(String tax_rate) {
            this.tax_rate = tax_rate;
        }
        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public String getQuantity() {
            return quantity;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        private static String sThumbSize;
        private static Map<String,String> sImageSizeMap = new HashMap<>();

        static {
            sImageSizeMap.put("@1x", "66x66");
            sImageSizeMap.put("@2x", "132x132");
            sImageSizeMap.put("@3x", "184x184");
            // Maps the app's density key to a pixel size, so "@2x" gives "132x132". The app
            // instance must exist by the time Item is first used.
            sThumbSize = sImageSizeMap.get(Elvetro.getApp().getDensity());
        }

        public Uri getImageThumb() {
            if (imageFiles == null || imageFiles.length <= 0) {
                return null;
            }
            // Only the first image file is used: density "@1x" and files ["a.png"] give
            // imageUrlBase + "thumbs/66x66/a.png". A null or empty array returns null.
            return Uri.parse(this.imageUrlBase + String.format("thumbs/%s/", sThumbSize) + this.imageFiles[0]);
        }

        public String getFormattedPrice() {
            // original_price is in cents, so 1299 becomes "$12.99" with two decimals.
            return String.format("$%1.02f", (original_price / 100f));
        }
    }
}
