package com.elvetro.nElvetro.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class represents a single row of the card validation table,
 * which establishes the user-displayable information and the rules
 * for input on the credit card (or gift card) info fields.
 */
public class CardValidation {

    private static final String TAG = "CardValidation";

    // Public members are mostly used by Retrofit for
    // GSON deserialization, but sometimes handy to
    // consume.

    public String type;                 // such as AMEX, VISA, MC, Gift
    public String[] prefixStr;          // during fetch builds prefixStr[] from prefix[]
    public int[] prefix;                // as fetched is actually an array of integers
    public int len;
    public int ccv;
    @SerializedName("skipExpireFields")
    public boolean skipExpireFields;
    @SerializedName("wsIndices")
    public int[] wsIndices;             // whitespace injection offsets
    @SerializedName("skipGatewayValidation")
    public boolean skipGatewayValidation;
    @SerializedName("cardIconURL")
    public String cardIconURL;


    private static Map<String, CardValidation> sMapByType = new HashMap<>();
    private static Map<String, CardValidation> sMapByPrefix = new HashMap<>();
    // Picasso keeps only weak references to targets, so pending ones are held here.
    private static final Set<Target> sIconTargets = new HashSet<>();

    /**
     * Fetch the validation info asynchronously.
     * Just sends the request; the work is done when the fetch is successful.
     */
    public static void fetchValidations() {
        // Fresh maps replace the old ones before the request, so every lookup returns null until
        // the fetch succeeds. On failure they stay empty until the next fetch.
        sMapByType = new HashMap<>();
        sMapByPrefix = new HashMap<>();
        ElvetroApi.getClient().validationTable(new Callback<List<CardValidation>>() {
            @Override
            public void success(List<CardValidation> cardValidations, Response response) {
                if (cardValidations != null) {
                    Log.d(TAG, "fetch size: " + cardValidations.size());
                    for (CardValidation card : cardValidations) {
                        // Backend sends us an array of prefix integers. We want a String
                        // so we can do smarter matching in the view.
                        // This actually builds this invisible field and caches it for
                        // comparison in the view during entry of the account/card number.
                        card.prefixStr = new String[card.prefix.length];
                        // Each prefix maps to its card. If two cards share a prefix, the card that
                        // comes later in the response wins.
                        for (int i = 0 ; i < card.prefix.length ; i++) {
                            card.prefixStr[i] = String.valueOf(card.prefix[i]);
                            sMapByPrefix.put(card.prefixStr[i], card);
                        }
                        // A later card with the same type replaces an earlier one.
                        sMapByType.put(card.type, card);
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d(TAG, "failure");
            }
        });
    }



    public static CardValidation getByType(String type) {
        return sMapByType.get(type);
    }

    /**
     * Matches the shortest leading substring that is a known prefix, not the longest. For "4111"
     * it tries "4", then "41", "411", "4111" and stops at the first hit. An empty input returns
     * null.
     */
    public static CardValidation getByPrefix(String prefix) {
        CardValidation card = null;
        for (int i = 1 ; i <= prefix.length() ; i++) {
            String substring = prefix.substring(0, i);
            if (sMapByPrefix.containsKey(substring)) {
                card = sMapByPrefix.get(substring);
                break;
            }
        }
        return card;
    }


    public Uri getIconUri() {
        return Uri.parse(String.format(Locale.US, "%s%s%s", cardIconURL,
                Elvetro.getApp().getDensity(), ".png"));
    }


    /**
     * The icon URL is the card's cardIconURL with the app density and ".png" appended. The type
     * must already be in the fetched table.
     */
    public static Uri getIconUri(String type) {
        return Uri.parse(String.format(Locale.US, "%s%s%s", getByType(type).cardIconURL,
                Elvetro.getApp().getDensity(), ".png"));
    }

    /**
     * The icon is set as the right-hand compound drawable of the view. If the load fails, the view
     * is left as it is.
     */
    public void loadIconInto(final Context context, final TextView last4View) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                sIconTargets.remove(this);
                try {
                    last4View.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            new BitmapDrawable(context.getResources(), bitmap), null);

                } catch (IllegalStateException e) {
                    // avoid a crash if the view no longer exists when the image loads
                    Log.e(TAG, "loading icon", e);
                }
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                sIconTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        };

        sIconTargets.add(target);
        Picasso.with(context).load(getIconUri()).into(target);
    }

}
