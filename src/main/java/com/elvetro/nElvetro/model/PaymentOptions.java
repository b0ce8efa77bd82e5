/*
 * Maps a payment-options response with hyphenated JSON keys into a gift-card count, claimed
 * promotions, payment type names and a message body.
 */
package com.elvetro.nElvetro.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PaymentOptions extends Model {

    @SerializedName("gift-cards")
    public int giftCards;

    @SerializedName("claimed-promotions")
    public List<PromoCode> claimedPromotions;

    @SerializedName("payment-types")
    public List<String> paymentTypes;

    @SerializedName("message-body")
    public String messageBody;
}
