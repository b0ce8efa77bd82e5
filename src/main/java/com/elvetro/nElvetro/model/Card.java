/*
 * Models a payment card as the client sees it, plus the request and response shapes used to submit
 * and tokenize cards. The number and CVV are transient, so Gson leaves them out when serializing a
 * Card. They go out through BraintreeCard, which encrypts both with the app's Braintree key and
 * flattens the card's Address into street, city, state and zip. The icon methods build a CDN URL
 * from the card type and screen density and load it with Picasso into a view. isExpired compares
 * the current time against the start of the expiry month unless the type's validation rules say to
 * skip the expiry fields.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;
import com.braintreegateway.encryption.BraintreeEncryptionException;
import com.elvetro.nElvetro.app.Elvetro;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Locale;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class Card extends Model {
    private static final String TAG = "Card";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String CARD_BASE_URL = "https://cdn.example/art/cc/";

    private String firstName;
    private String lastName;

    private int expMonth;
    private int expYear;

    /**
     * Filled from the JSON key last_4.
     */
    @SerializedName("last_4")
    private String last4;

    @SuppressWarnings("GetterOnlyUsedInTests")
    public String getLast4() {
        return last4;
    }

    // Data members that are not universal
    private transient String cvv;
    private transient String number;

    /**
     * Read through requiresPin, and with no setter it is only filled by Gson.
     */
    private boolean pinRequired;

    private String cardIconUrl;
    private String type;

    private Address address;
    private int id;
    private String createdAt;

    private String usersId;



    /**
     * Builds the base, then getType, then the density string, then ".png". A card with a null type
     * therefore uses "cc-unknown" as the image name.
     */
    public Uri getIconUri() {
        return Uri.parse(String.format(Locale.US, "%s%s%s%s", CARD_BASE_URL, getType(),
                Elvetro.getApp().getDensity(), ".png"));
    }

    public int getId() {
        return id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    public Address getAddress() {
        return address;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Never returns null: a missing type becomes "cc-unknown", which getIconUri uses as the image
     * name.
     */
    public String getType() {
        return type == null ? "cc-unknown" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isExpired() {
        boolean isExpired = false;
        // Passes the raw type, not getType, so a null type reaches getByType. A null result means
        // no rules, and expiry is then checked.
        CardValidation validation = CardValidation.getByType(type);
        if (validation == null || !validation.skipExpireFields) {
            // The card counts as expired once the current time passes midnight in the default time
            // zone on the 1st of expMonth in expYear, e.g. month 3 expires at the start of that
            // March. A month outside 1 to 12, such as an unset 0, makes Joda-Time throw.
            DateTime expirationDate = new DateTime(expYear,
                    expMonth, 1, 0, 0);
            isExpired = DateTime.now().isAfter(expirationDate);
        }
        return isExpired;
    }

    /**
     * Puts the loaded icon on the left side of the text view at its intrinsic size. A failed load
     * leaves the view as it was.
     */
    public void loadIconInto(Context context, final TextView last4View) {
        Picasso.with(context).load(getIconUri()).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    last4View.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(
                            context.getResources(), bitmap), null, null, null);
                } catch (IllegalStateException e) {
                    // An IllegalStateException thrown by the view while it is updated is logged
                    // and skipped.
                    Log.e(TAG, "error o nBitmapLoaded", e);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // nop
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // nop
            }
        });
    }

    /**
     * Same load as the TextView variant, but the bitmap replaces the image view's content.
     */
    public void loadIconInto(Context context, final ImageView cardIcon) {
        Picasso.with(context).load(getIconUri()).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    cardIcon.setImageBitmap(bitmap);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "error o nBitmapLoaded", e);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // nop
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // nop
            }
        });
    }

    public boolean requiresPin() {
        return pinRequired;
    }

    /**
     * Builds a flat request body from a Card. card.address must be non-null, or the constructor
     * throws NullPointerException.
     */
    public static class BraintreeCard {
        // Used to send card data to the API, with number and cvv encrypted
        public String firstName;
        public String lastName;
        public String expirationDate;

        @SerializedName("street1")
        public String street1;
        public String city;
        public String state;
        public String zipcode;
        public String number;
        public String type;
        public String cvv;
        public BraintreeCard(Card card) {
            firstName = card.getFirstName();
            lastName = card.getLastName();
            // Gives a two-digit month and year, e.g. month 7 of year 2031 gives "07/31". Years
            // before 2000 produce a negative value.
            expirationDate = String.format("%02d/%02d",
                    card.getExpMonth(), card.getExpYear() - 2000);
            // street1 takes the address's line1, not its street1 field.
            street1 = card.address.getLine1();
            city = card.address.getCity();
            state = card.address.getState();
            zipcode = card.address.getZip();
            // Uses the raw type field, so a null type stays null here rather than becoming
            // "cc-unknown".
            type = card.type;
            try {
                // If encryption fails, the exception is printed and number and cvv stay null,
                // while the other fields are already set.
                Braintree braintree = new Braintree(Elvetro.getApp().getBraintreeKey());
                number = braintree.encrypt(card.getNumber());
                cvv = braintree.encrypt(card.getCvv());
            } catch (BraintreeEncryptionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The validation reply. suggestedAddress and errors reuse the BraintreeCard field layout.
     */
    public static class ValidateResponse {
        public String type;
        public boolean addressVerified;
        public BraintreeCard suggestedAddress;
        public BraintreeCard errors;
    }
    public static class Token {
        public String token;
        public String url;
    }
    /**
     * Field names are capitalized and have no SerializedName, so Gson uses exactly these keys.
     */
    public static class TokenexRequest {
        //auth info; encryptedData
        public String TokenScheme;
        public String Data;
        public String SingleUseAuthCode;
        public TokenexRequest(){
            // TokenScheme defaults to "GUID", and Data and SingleUseAuthCode are left null for the
            // caller to set.
            TokenScheme = "GUID";
        }
    }
    public static class TokenexResponse {
        public String Token;
        public String ReferenceNumber;
        public boolean Success;
        public String Error;
        public String Signature;
    }
    /**
     * SerializedName maps the snake-case JSON keys onto the camel-case fields. token, no, type and
     * verif use their own names.
     */
    public static class TokenexCard {
        public String token;
        public String no;
        public String type;

        @SerializedName("exp_month")
        public int expMonth;

        @SerializedName("exp_year")
        public int expYear;

        @SerializedName("last_4")
        public String last4;

        @SerializedName("first_name")
        public String firstName;

        @SerializedName("last_name")
        public String lastName;
        public String verif;

        public Address address;

    }
}
