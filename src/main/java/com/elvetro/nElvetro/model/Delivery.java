/*
 * Describes one courier delivery as Gson parses it: pickup and drop-off addresses, timestamps kept
 * as strings, courier and vehicle details, a price quote and the fee. The getters turn these raw
 * values into display text, namely an estimated time with a relative day, a formatted phone
 * number, a bag count and the fee after discount.
 */
package com.elvetro.nElvetro.model;

import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Delivery extends Model {

  private String service;

  private Address pickupAddress;
  private Address dropoffAddress;

  public String scheduledAt;
  public String createdAt;
  public String updatedAt;

  public String pickupsId;

  public String status;
  public String extStatus;

  public String pickupInstructions;
  public String dropoffInstructions;

  public String config;

  @SerializedName("pickup_estimated_time") public String pickupTime;
  @SerializedName("dropoff_estimated_time") public String dropOffTime;

  /**
   * Filled lazily by getEstPickupTime. Because it is transient, Gson leaves it out.
   */
  private transient DateTime mEstPickupTime;
  private int bagsCount;

  @SerializedName("ext_tracking_url") private String trackingUrl;
  public String dropoffPhone;

  public Courier courier;

  private String siteId;
  private String id;

  private String retailer;
  
  public Quote quote;

  private int elvetroDiscount;

  private int fee;

  private String extId;

  public static class Quote {
    public String id;
    public int fee;
    private String service;
    @SerializedName("pickup_estimated_time") public String pickupTime;
    @SerializedName("dropoff_estimated_time") public String dropOffTime;
    public double distance;
    /**
     * The JSON key includes the question mark.
     */
    @SerializedName("successful?") public boolean successful;
    public String expiresAt;
    public String config;
    public String ext_id;
  }

  public static class Courier {
    public String firstName;
    public String lastName;
    public String phone;
    public String pictureUrl;
    public Vehicle vehicle;
    @SerializedName("last_latlng") public Location location;
  }

  public static class Location {
    public double lat;
    public double lng;
  }

  public static class Vehicle {
    public String make;
    public String model;
    public String licenseNumber;
  }

  public static class Address {
    @SerializedName("line_1") public String line1;
    @SerializedName("line_2") public String line2;
    public String city;
    public String state;
    @SerializedName("zipcode") public String zipCode;
    public String country;
    public String barcode;
    @SerializedName("plus4_code") public String plus4Code;
    public String utcOffset;
    public ElvetroGeo latlng;

    public String getLine1() {
      return line1;
    }
  }

  public String getVehicleInfo() {
    return courier != null && courier.vehicle != null
        ? String.format("%s %s", courier.vehicle.make, courier.vehicle.model)
        : "";
  }

  public String getService() {
    return this.service;
  }

  public Address getDropoffAddress() {
    return this.dropoffAddress;
  }

  /**
   * Estimated time customer will receive items.
   */
  public DateTime getEstPickupTime() {
    if (mEstPickupTime == null) {
      // Falls back to the creation time when there is no drop-off estimate. The string must be
      // ISO-parsable, and the result is converted to the device's default zone and cached, so
      // later changes to dropOffTime are ignored.
      String estPickupTime = dropOffTime != null ? dropOffTime : createdAt;
      DateTimeZone timezone = DateTimeZone.getDefault();
      mEstPickupTime = DateTime.parse(estPickupTime).toDateTime(timezone);
    }

    return mEstPickupTime;
  }

  public String getTimeDay() {
    LocalDate today = LocalDate.now();
    LocalDate pickupDate = new LocalDate(getEstPickupTime());
    // Counts whole calendar days from today to the estimated date. A count of 1 shows Tomorrow, a
    // larger count shows the weekday name, and zero or negative shows Today.
    Period period = new Period(today, pickupDate, PeriodType.days());
    DateTimeFormatter dtf = DateTimeFormat.forPattern("h:mm a");
    String time = dtf.print(getEstPickupTime());
    String day;
    if (period.getDays() == 1) {
      day = "Tomorrow";
    } else if (period.getDays() > 1) {
      dtf = DateTimeFormat.forPattern("EEEE");
      day = dtf.print(getEstPickupTime());
    } else {
      day = "Today";
    }
    // Normalizes locales that print a.m. or p.m.; for example, 9:05 a.m. on the next day becomes
    // 9:05 AM Tomorrow.
    return String.format("%s %s", time, day)
            .replace("a.m.", "AM")
            .replace("p.m.", "PM");
  }

  public String getFormattedPhone() {
    String phoneNumber;
    if (dropoffPhone == null) {
      phoneNumber = null;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      phoneNumber = PhoneNumberUtils.formatNumber(dropoffPhone, Locale.getDefault().getCountry());
      // When the formatted number has no parenthesis, characters 2 to 4 are wrapped as an area
      // code. Example: 1-415-555-0100 becomes 1 (415)-555-0100.
      if (phoneNumber != null && phoneNumber.length() >= 8 && phoneNumber.indexOf('(') < 0) {
        phoneNumber = phoneNumber.substring(0, 1) + " (" + phoneNumber.substring(2, 5) + ")" + phoneNumber.substring(5);
      }
    } else {
      phoneNumber = PhoneNumberUtils.formatNumber(dropoffPhone);
    }
    return phoneNumber;
  }

  public String getPacketCount() {
    // A count of 0, the default when the field is absent, is shown as 1.
    return String.valueOf(bagsCount == 0 ? 1 : bagsCount);
  }

  public int getDeliveryFee() {
    // Example: a fee of 599 with a discount of 200 gives 399. A zero or negative discount leaves
    // the fee unchanged.
    return elvetroDiscount > 0 ? (fee - elvetroDiscount) : fee;
  }
}
