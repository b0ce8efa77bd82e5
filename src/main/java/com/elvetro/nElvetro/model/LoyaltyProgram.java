/*
 * Describes a retailer's loyalty program as read from JSON: enrollment text and link, messages for
 * missing or valid cards, barcode settings, and typed validation rules for card numbers. Callers
 * read those rules through isNumericValidation and minAndMax. They can split the missing-card
 * message around its single link and build image Uris from the density key, which is read once
 * when the class loads.
 */
package com.elvetro.nElvetro.model;

import android.net.Uri;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.app.Elvetro;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoyaltyProgram {

    private static final String CARD_IMAGE_URL_BASE = "https://s3-us-west-2.amazonaws.com/cdn-s.shopcurbside.com/partner/";
    private static final String TAG = "Card";
    private String id;
    private String imageUrl;
    private String name;
    private String enrollMessage;
    private String enrollLink;
    private String retailer;
    private boolean canEnroll;
    private boolean barcodeSupported;
    private String barcodeType;
    private String loyaltyTextMessage;
    private String loyaltyMissingMessage;
    private String loyaltyMissingShortMessage;
    private String loyaltyValidCartMessage;
    private List<ValidationRule> validationRules;
    private String cardImageUrl;


    public String[] splitLoyaltyMissingMessage(String loyaltyMessage) {
        // The message must contain one <a>...</a> pair; without it, matcher.group or the index
        // into the split result throws.
        String[] returnValue = new String[3];
        // Padding keeps split from dropping an empty tail: " x <a>y</a> " splits on "</a>" into
        // two parts, while "x <a>y</a>" would give only one. For example, "Tap <a>here</a> now"
        // returns [" Tap ", "here", " now "].
        loyaltyMessage = " " + loyaltyMessage + " ";
        returnValue[0] = loyaltyMessage.split("<a>")[0];
        Pattern pattern = Pattern.compile("<a>(.+?)</a>");
        Matcher matcher = pattern.matcher(loyaltyMessage);
        matcher.find();
        returnValue[1] = matcher.group(1);
        returnValue[2] = loyaltyMessage.split("</a>")[1];
        return returnValue;
    }

    public boolean isNumericValidation() {
        // Only the first rule of type "numeric" counts, and its val must be a Boolean. A program
        // with no such rule reports false.
        List<ValidationRule> check = Stream.of(validationRules).filter(validationRule -> validationRule.getType().equals("numeric")).collect(Collectors.toList());

        if (check.size() > 0) {
            return (Boolean) check.get(0).getVal();
        }
        return false;
    }

    public boolean isValidationAvailable() {
        return !validationRules.isEmpty();
    }

    //index 0 min, index 1 max
    public int[] minAndMax() {
        final int[] arr = new int[2];

        // Gson reads untyped JSON numbers as Double, hence the casts. A missing min_length or
        // max_length leaves 0, and a repeated one keeps its last value, so min_length 8 with
        // max_length 16 gives [8, 16].
        Stream.of(validationRules).filter(validationRule -> !validationRule.getType().equals("numeric")).forEach(validationRule -> {
            if (validationRule.getType().equals("min_length")) {
                arr[0] = ((Double) validationRule.getVal()).intValue();
            }
            if (validationRule.getType().equals("max_length")) {
                arr[1] = ((Double) validationRule.getVal()).intValue();
            }
        });
        return arr;
    }

    public String getEnrollLink() {
        return enrollLink;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoyaltyText() {
        return loyaltyTextMessage;
    }

    public String getEnrollMessage() {
        return enrollMessage;
    }

    private static String sThumbSize;
    private static Map<String, String> sImageSizeMap = new HashMap<>();

    static {
        sImageSizeMap.put("@1x", "66x66");
        sImageSizeMap.put("@2x", "132x132");
        sImageSizeMap.put("@3x", "184x184");
        // sThumbSize holds the density key itself, such as "@2x", and that key is what the image
        // Uris append.
        sThumbSize = Elvetro.getApp().getDensity();
    }

    public Uri getImage() {
        return Uri.parse(imageUrl + String.format(sThumbSize) + ".png");
    }

    public Uri getImageThumb() {
        return Uri.parse(CARD_IMAGE_URL_BASE + name.replaceAll("\\s+", "").toLowerCase() + "_lg" + String.format(sThumbSize) + ".png");
    }

    public String getRetailer() {
        return retailer;
    }

    public void setRetailer(String retailer) {
        this.retailer = retailer;
    }

    public boolean canEnroll() {
        return canEnroll;
    }

    public String getName() {
        return name;
    }

    public String getLoyaltyMissingMessage() {
        return loyaltyMissingMessage;
    }

    public String getLoyaltyMissingShortMessage() {
        return loyaltyMissingShortMessage;
    }

    public String getLoyaltyValidCartMessage() {
        return loyaltyValidCartMessage;
    }

    public class ValidationRule {
        private String type;
        private Object val;

        public Object getVal() {
            return val;
        }

        public String getType() {
            return type;
        }
    }
}
