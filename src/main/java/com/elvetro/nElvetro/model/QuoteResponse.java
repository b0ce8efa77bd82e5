/*
 * Delivery quote returned by the server, with helpers that turn raw fields into display text:
 * phone, note, service name, an estimated ready time and the fee after discount.
 */
package com.elvetro.nElvetro.model;

import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class QuoteResponse {
    public String id;
    public String message;
    public String note;
    public String siteId;
    public String promoCode;
    public Address pickupAddress;
    public Address dropoffAddress;

    @SerializedName("dropoff_estimated_time")
    public String dropOffTime;

    private int fee;
    public int elvetroDiscount;

    public int duration;
    public QuoteRequest quoteRequest;
    public String expiresAt;
    public String service;
    @SerializedName("successful?")
    public boolean successful;
    public boolean isDisabled;
    public String phoneNumber;
    public String addressName;

    public String getFormattedPhoneNumber() {
        // Without a quote phone number, falls back to the current user's formatted phone.
        return phoneNumber == null ? Elvetro.getApp().currentUser().getFormattedPhone() : getFormattedPhone();
    }

    public String getNote() {
        return note == null ? "None" : note;
    }

    public String getService() {
        // Capitalizes only the first letter, e.g. "express" gives "Express".
        return service == null ? "" : Character.toUpperCase(service.charAt(0)) + service.substring(1);
    }

    private String getFormattedPhone() {
        String phone = null;
        // The else below pairs with the SDK check, so a null phoneNumber skips both branches and
        // returns null.
        if (phoneNumber != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                phone = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
                // Wraps the second to fourth characters in brackets, e.g. "1 222 333 4444" becomes
                // "1 (222) 333 4444".
                if (phone != null && phone.length() >= 8 && phone.matches("\\d[ -]\\d{3}[ -].*"))
                    phone = phone.substring(0, 1) + " (" + phone.substring(2, 5) + ")" + phone.substring(5);
            } else {
                phone = PhoneNumberUtils.formatNumber(phoneNumber);
            }

        return phone;
    }

    public String getReadyInTime() {
        DateTime now = DateTime.now();
        // Without a drop-off estimate, assumes two hours from now; a parsed time is shifted to the
        // local zone so that the date comparisons below use local days.
        DateTime then = dropOffTime == null ? now.plusHours(2) : DateTime.parse(dropOffTime).withZone(now.getZone());
        Period period = new Period(now, then);
        String time;
        // Compares the user's calendar days, so Sunday to Monday is tomorrow too.
        if (then.toLocalDate().equals(now.toLocalDate().plusDays(1))) {
            time = "ready tomorrow";
        } else if (then.toLocalDate().isAfter(now.toLocalDate().plusDays(1))) {
            time = "ready on " + then.dayOfWeek().getAsText();
        } else {
            // Rounds up to whole hours with a minimum of one, e.g. 1h20m gives 1 + ceil(20/60) =
            // 2, and a time already passed gives 1.
            int deliveryTime = Math.max(1, period.getHours() + (int) Math.ceil(period.getMinutes() / 60.0));
            time = Elvetro.getApp().getResources()
                    .getQuantityString(R.plurals.ready_time_delivery, deliveryTime, deliveryTime);
        }

        return time;
    }

    public int getTotalFee() {
        // The discount applies only when positive, e.g. fee 500 with discount 120 gives 380.
        return elvetroDiscount > 0 ? fee - elvetroDiscount : fee;
    }


}
