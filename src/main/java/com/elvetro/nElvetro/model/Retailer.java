/*
 * Retailer details read by Gson, plus a static id-to-retailer registry filled from the API.
 * fetchRetailers resets the registry and a blank fallback retailer, fills the registry
 * asynchronously and reports through the optional callback; get reads from the registry
 * afterwards. Colors are hex strings of six color digits followed by optional alpha digits, turned
 * into Android color ints.
 */
package com.elvetro.nElvetro.model;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.util.Log;

import com.elvetro.nElvetro.app.Callback;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Retailer {

    private final static String TAG = "Retailer";

    public String id;
    public String name;
    public boolean active;
    @SerializedName("textcolor")
    public TextColor textColor;
    public List<Integer> giftCardDenominations;

    private String color;

    private static final String DEFAULT_STORE_COLOR = "FFFFFFFF";
    private static final String DEFAULT_TEXT_COLOR = "000000FF";

    /**
     * Replaced on every fetchRetailers call, so entries from an earlier fetch vanish even if the
     * new request fails.
     */
    private static Map<String, Retailer> sRetailers;
    /**
     * Blank retailer returned for unknown ids; it is null until fetchRetailers has run, so get
     * returns null before then.
     */
    private static Retailer sUnknown;
    public boolean hasWeeklyDeals;
    public boolean handoff;
    public boolean supportsCancellation;

    public boolean experimental;
    public int minPurchaseAmount;
    public List<LoyaltyProgram> loyaltyPrograms;

    private String merchantType;
    private String agingPickupWindow;


    public static void fetchRetailers(final Callback callback) {
        sRetailers = new HashMap<>();
        sUnknown = new Retailer();
        ElvetroApi.getClient().retailers(new retrofit.Callback<List<Retailer>>() {
            @Override
            public void success(List<Retailer> retailers, Response response) {
                if (retailers != null) {
                    Log.d(TAG, "fetch size: " + retailers.size());
                    for (Retailer retailer : retailers) {
                        // A duplicate id overwrites the earlier entry.
                        sRetailers.put(retailer.id, retailer);
                    }
                }

                // Success is reported even when the response list was null.
                if (callback != null) {
                    callback.success();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "failure");

                if (callback != null) {
                    callback.failure();
                }
            }
        });
    }


    public static Retailer get(String id) {
        if (sRetailers != null && sRetailers.containsKey(id)) {
            Retailer retailer = sRetailers.get(id);
            // An id mapped to null also falls back to the blank retailer.
            return retailer != null ? retailer : sUnknown;
        }

        return sUnknown;
    }

    public int getMinPurchaseAmount() {
        return minPurchaseAmount;
    }

    public String getName() {
        return name;
    }

    @ColorInt
    public int getColor() {
        // Shorter strings are replaced with an opaque-white default, and the field itself is
        // overwritten.
        if (color.length() < 6) {
            color = "FFFFFFFF";
        }
        String colorCode = color.substring(0, 6);

        String colorAlpha = color.substring(6);
        if(colorAlpha.length() == 0){
            colorAlpha = "FF";
        }
        // E.g. "FF000080" gives red FF0000 with alpha 0x80 = 128; a six-digit "00FF00" gets alpha
        // FF, fully opaque.
        int c = Integer.parseInt(colorCode, 16);
        int alpha = Integer.parseInt(colorAlpha, 16);

        return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c));
    }

    public int getMerchantType() {

        // Any value other than "restaurant" maps to the store type.
        return merchantType.equals("restaurant") ? Merchant.RESTAURANT.type : Merchant.STORE.type;
    }

    public static class TextColor {
        public String ios;
        public String android_2;

        @ColorInt
        public int getColor(){
            // Short values fall back to opaque black and overwrite android_2; parsing then follows
            // the outer getColor.
            if (android_2.length() < 6) {
                android_2 = "000000FF";
            }
            String colorCode = android_2.substring(0, 6);
            String colorAlpha = android_2.substring(6);
            if(colorAlpha.length() == 0){
                colorAlpha = "FF";
            }

            int c = Integer.parseInt(colorCode, 16);
            int alpha = Integer.parseInt(colorAlpha, 16);

            return Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c));
        }
    }

}
