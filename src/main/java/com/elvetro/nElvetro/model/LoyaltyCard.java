/*
 * Represents a user's saved loyalty card as read from JSON, with its code, retailer and a short
 * last-four display. It loads a card icon through Picasso, either as a TextView's left drawable or
 * into an ImageView. CreateCard is a separate request shape for adding a card, with snake_case
 * JSON names.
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

import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class LoyaltyCard extends Model {

    private static final String TAG = "LoyaltyCard";
    private String createdAt;
    private String updatedAt;
    private String deletedAt;
    private String loyaltyCode;
    @SerializedName("last_4")
    private String last4;
    private boolean canEnroll;
    private int usersId;
    private int loyaltyProgramsId;
    private int id;
    private String retailer;
    private String cardIconUrl;
    /**
     * Picasso holds Targets only weakly, so these fields keep each pending callback reachable
     * until its load ends. Being transient, they are skipped by Gson.
     */
    private transient Target last4IconTarget;
    private transient Target thumbIconTarget;

    public String getLoyaltyCode() {
        return loyaltyCode;
    }

    public String getCardIconUrl() {
        return cardIconUrl;
    }

    public void setCardIconUrl(String cardIconUrl) {
        this.cardIconUrl = cardIconUrl;
    }

    public String getLast4() {
        if (last4 != null) {
            return last4;
        }
        if (loyaltyCode != null) {
            // Derived once and cached in last4: "ABC123456" gives "3456". A code shorter than four
            // characters is returned whole, because the start index is clamped to 0.
            last4 = loyaltyCode.substring(Math.max(0, loyaltyCode.length() - 4));
        }
        return last4;
    }

    public String getRetailer() {
        return retailer;
    }

    public void setRetailer(String retailer) {
        this.retailer = retailer;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static class CreateCard {

        @SerializedName("loyalty_programs_id")
        public int loyaltyProgramsId;
        @SerializedName("loyalty_code")
        public String loyaltyCode;
        @SerializedName("retailer")
        public String retailer;
    }

    public void loadIconInto(Context context, final TextView last4View, Uri cardIcon) {
        // Assigning the Target inline replaces any earlier one, so only the latest TextView load
        // for this card stays strongly held. The bitmap becomes the view's left compound drawable
        // at its own size.
        Picasso.with(context).load(cardIcon).into(last4IconTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    last4View.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), bitmap), null, null, null);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "loading icon", e);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.e(TAG, "error icon");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // This runs before the load starts, not on failure, yet it logs the same message
                // as onBitmapFailed.
                Log.e(TAG, "error icon");
            }
        });
    }

    public void loadIconInto(Context context, final ImageView cardThumb, Uri cardIcon) {
        Picasso.with(context).load(cardIcon).into(thumbIconTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    cardThumb.setImageBitmap(bitmap);

                } catch (IllegalStateException e) {
                    Log.e(TAG, "loading icon", e);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.e(TAG, "error icon");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.e(TAG, "error icon");
            }
        });
    }

    public String getLoyaltyProgramsId() {
        // Returned as text, so a card whose JSON lacked the field reports "0".
        return String.valueOf(loyaltyProgramsId);
    }
}
