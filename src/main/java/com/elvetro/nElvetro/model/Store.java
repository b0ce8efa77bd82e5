/*
 * Holds one store as the server describes it and turns its raw fields into display values: image
 * and map URIs, distance in miles, pickup-ready wording, today's opening hours and a formatted
 * phone number. After deserialization, init must run before the popular product lists are read,
 * because it links each InStore entry to its Product through the cpin key of the popularProducts
 * map. Ready-time text is derived from estPickupTime with Joda-Time, and formatSeconds does the
 * rounding for the delivery wording. The nested loaders return store lists, either from the
 * injected store cache by id or from the nearby-stores API, and NearbyLoader also fills the store
 * and retailer caches from each response.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Store extends Model {

  private static final String TYPE_MALL = "mall";
  /**
   * Base for retailer icons; getRetailerImageUri appends the store id for malls or the retailer
   * otherwise, then a size suffix, the app's image type and ".png".
   */
  private static final String IMAGE_URL_BASE = "http://cdn.pickup-media.example/retailericons/";

  /**
   * Size and shape suffixes, passed as the format argument of getImageUri and getRetailerImageUri.
   */
  public static final String IMAGE_LG = "_lg";
  public static final String IMAGE_MD = "_md";
  public static final String IMAGE_SM = "_sm";

  public static final String IMAGE_SQ = "_sq";
  public static final String IMAGE_WIDE = "_wide";
  public static final String IMAGE_HEADER = "_header";
  private static final String TAG = "Store";

  /**
   * getImageUri inserts the format and density between element 0 and element 1, so it needs at
   * least two entries.
   */
  private String[] imageUrl;
  /**
   * getStoreId prefers csin and falls back to storeId.
   */
  private String name, address, retailer, storeId, csin, mallId;
  private float taxRate;
  private float avgRating;
  private String phone;
  private String timezone;
  private boolean substitutions, giftWrapEnabled;
  private boolean elvetro, parking;
  private boolean recommendationsPostCheckout;
  private int ratingsCount;
  private int cartMaxItems;
  private int cartMaxProducts;
  private ElvetroGeo geo;
  private Address addressObj;
  private HashSet<String> deliveryServices;
  /**
   * Indexed by weekday with Monday at 0, from Joda's getDayOfWeek() minus one; only the first
   * entry of each day is read.
   */
  private List<List<OpeningHours>> openingHours;
  /**
   * Extra location ids, appended after csin by getCsinList.
   */
  private List<String> csinList;
  private String type;
  private List<PickupLocation> pickupLocations;
  /**
   * Read with DateTime.parse; when null, the three ready-in methods assume two hours from now, but
   * getReadyTime and getEstimatedPickupTime have no such default.
   */
  private String estPickupTime;
  private String iconUrlBase;
  private Map<String, Boolean> requirements;
  private ElvetroGeo elvetroGeo;

  private ProductData recentPurchasedItems;

  /**
   * Built once by getMapIcon; transient, so serialization skips it.
   */
  transient private String mMapIconUrl;
  /**
   * Built lazily from geo by getLocation and then reused.
   */
  private transient Location mLocation;

  // category and product data from the store response
  private List<Category> allCategories;
  private List<Category> popularCategories;
  private ProductType purchasedProducts;
  private ProductType popularProducts;
  /**
   * Starts empty and grows only through addMallProduct.
   */
  List<Product> mallProducts = new ArrayList<>();

  public ProductData getRecentPurchasedItems(){
    return recentPurchasedItems;
  }

  public List<Product> getMallProducts() {
    return mallProducts;
  }

  public void addMallProduct(Product product) {
    mallProducts.add(product);
  }

  /**
   * A group of product lists; each list names its products by cpin, and the products map resolves
   * those keys.
   */
  public class ProductType {

    /**
     * The type value that makes getProductList choose popularProducts.
     */
    public static final String Popular = "popular";

    private List<ProductList> productLists;
    private Map<String, Product> products;

    public List<ProductList> getProductLists() {
      return productLists;
    }

    public Map<String, Product> getProducts() {
      return products;
    }

    public class ProductList {

      private String title;
      private String label;
      private List<InStore> instores;

      public String getTitle() {
        return title;
      }

      public List<InStore> getInStores(){
        return instores;
      }

      public String getLabel() {
        return label;
      }
    }

  }



  public float getAvgRating() {
    return avgRating;
  }

  public String getName() {
    return name;
  }

  public int getRatingCount() {
    return ratingsCount;
  }

  public String getAddress() {
    return address;
  }

  public String getStoreId() {
    // Example: with csin "A" and storeId "B" this returns "A"; with csin null it returns "B".
    return csin != null ? csin : storeId;
  }

  /**
   * Sets each InStore's product by looking up its cpin in popularProducts' map; a cpin missing
   * from the map gives null. Only popularProducts is linked, and it must be present.
   */
  public void init(){
    for(ProductType.ProductList list : popularProducts.getProductLists()){
      for(InStore instore : list.getInStores()){
        instore.setProduct(popularProducts.getProducts().get(instore.getCpin()));
      }
    }
  }

  public String getMallId() {
    return mallId;
  }

  public boolean haveMallId() {
    return mallId != null;
  }

  /**
   * Example: with parts "p" and "q", format "_md" and density "d", the URI is "p_mddq". Returns
   * null when imageUrl is null.
   */
  public Uri getImageUri(String format) {
    return imageUrl != null ? Uri.parse(String.format("%s%s%s%s",
            imageUrl[0], format, Elvetro.getApp().getDensity(), imageUrl[1])) : null;
  }

  public Uri getRetailerImageUri(String format) {
    // Malls are keyed by store id, other stores by retailer.
    return Uri.parse(String.format("%s%s%s%s", IMAGE_URL_BASE, isMall() ? getStoreId() : getRetailer(), format, Elvetro.getApp().getImageType() + ".png"));
  }

  public Uri getMiniMapUri() {
    // Keyed by getStoreId, so by csin when one is present.
    return Uri.parse("http://cdn.pickup-media.example/minimaps/" + getStoreId() + ".png");
  }

  public boolean isPostmatesAvailable() {
    // Null-safe membership check on the delivery services set.
    return deliveryServices != null && deliveryServices.contains("postmates");
  }

    public boolean isDeliveryServiceAvailable() {
        return !deliveryServices.isEmpty();
    }

    public String getRetailer() {
    return retailer;
  }

  public ElvetroGeo getGeo() {
    return geo;
  }

  public Address getAddressObj() {
    return addressObj;
  }

  public boolean isSubstitutions() {
    return substitutions;
  }

  public HashSet<String> getDeliveryServices() {
    return deliveryServices;
  }
  /**
   * With no estimate, the ready time is taken as two hours from now. The day checks compare the
   * user's calendar days.
   */
  public String getReadyInTime() {
    DateTime now = DateTime.now();
    DateTime readyTime;

    if (estPickupTime == null) {
      readyTime = now.plusHours(2);
    } else {
      // Converted to the device zone so the calendar-day checks below compare local dates with
      // now.
      readyTime = DateTime.parse(estPickupTime).withZone(now.getZone());
    }

    Period difference = new Period(now, readyTime);
    String retval;

    // if the ready time is just after now (in the next evening or early morning)
    // then we will display 'tomorrow'
    if (readyTime.toLocalDate().equals(now.toLocalDate().plusDays(1))) {
      retval = Elvetro.getApp().getString(R.string.ready_time_tomorrow);
    } else if (readyTime.toLocalDate().isAfter(now.toLocalDate().plusDays(1))) {
      retval = "Ready on " + readyTime.dayOfWeek().getAsText();

    } else {
      // Partial hours round up. Example: 1 h 20 min gives 1 + ceil(20/60) = 2; 45 min gives 0 + 1
      // = 1.
      int hours = difference.getHours() + (int) Math.ceil(difference.getMinutes() / 60.0);
      // A ready time already past gives 0 or less, so the floor keeps the count at one hour.
      hours = Math.max(1, hours);
      retval = Elvetro.getApp().getResources().getQuantityString(R.plurals.ready_time_hours, hours, hours);
    }

    return retval;
  }

  /**
   * Same day logic and rounding as getReadyInTime; only the plural resource used for the hour
   * count differs.
   */
  public String getReadyInTimeHours() {
    DateTime now = DateTime.now();
    DateTime readyTime;

    if (estPickupTime == null) {
      readyTime = now.plusHours(2);
    } else {
      readyTime = DateTime.parse(estPickupTime).withZone(now.getZone());
    }

    Period difference = new Period(now, readyTime);
    String retval;

    // if the ready time is just after now (in the next evening or early morning)
    // then we will display 'tomorrow'
    if (readyTime.toLocalDate().equals(now.toLocalDate().plusDays(1))) {
      retval = Elvetro.getApp().getString(R.string.ready_time_tomorrow);
    } else if (readyTime.toLocalDate().isAfter(now.toLocalDate().plusDays(1))) {
      retval = "Ready on " + readyTime.dayOfWeek().getAsText();

    } else {
      int hours = difference.getHours() + (int) Math.ceil(difference.getMinutes() / 60.0);
      hours = Math.max(1, hours);
      retval = Elvetro.getApp().getResources().getQuantityString(R.plurals.time_hours, hours, hours);

    }

    return retval;
  }

  /**
   * Same day checks as getReadyInTime, but a same-day time is worded through formatSeconds.
   */
  public String getDeliveryReadyInTimeHours() {
    DateTime now = DateTime.now();
    DateTime readyTime;

    if (estPickupTime == null) {
      readyTime = now.plusHours(2);
    } else {
      readyTime = DateTime.parse(estPickupTime).withZone(now.getZone());
    }

    Period difference = new Period(now, readyTime);
    String retval;

    if (readyTime.toLocalDate().equals(now.toLocalDate().plusDays(1))) {
      retval = Elvetro.getApp().getString(R.string.ready_time_tomorrow);
    } else if (readyTime.toLocalDate().isAfter(now.toLocalDate().plusDays(1))) {
      retval = "Ready on " + readyTime.dayOfWeek().getAsText();
    } else {
      // Only the hours and minutes of the period count; its seconds are dropped. Example: 1 h 23
      // min gives 4980, which formatSeconds rounds to "1 hour 25 min".
      int seconds = (difference.getHours() * 60 * 60) + (difference.getMinutes() * 60);
      String formattedTime = formatSeconds(seconds, TimeRoundOff.TimeRoundOffModeNearest5Minutes, true, true);
      retval = "Free pickup in " + formattedTime;
    }

    return retval;
  }

  /**
   * Rounding rules applied by formatSeconds to the minutes before formatting.
   */
  public static enum TimeRoundOff {
    TimeRoundOffModeNone,
    TimeRoundOffModeNearest30Minutes,
    TimeRoundOffModeNearestHour,
    TimeRoundOffModeNearest5Minutes
  }

  /**
   * Drops the sign, splits the count into hours, minutes and seconds, optionally folds leftover
   * seconds into the next minute, rounds by roundMode and then formats. A non-zero hour part wins
   * over minutes, and minutes win over seconds.
   */
  public String formatSeconds(int secondsInput, TimeRoundOff roundMode, boolean hourStringFull, boolean displaySecInMinutes) {
    String timeFormatted;
    int seconds = Math.abs(secondsInput);

    // hours may become fractional (x.5) when rounding to the nearest 30 minutes
    double hours = Math.floor((double)(seconds / 3600));
    int minutes = (int) Math.floor((double) (seconds - (hours * 3600)) / 60);
    int remainingSeconds = (int) Math.floor(seconds % 60);

    // Rounds up only when there are already minutes. Example: 125 s gives 2 min 5 s, then 3 min;
    // 45 s stays as seconds.
    if (displaySecInMinutes && remainingSeconds > 0 && minutes > 0) {
      minutes ++;
      remainingSeconds = 0;
    }

    switch (roundMode) {
      case TimeRoundOffModeNone:
        break;

      // 1 to 34 minutes add half an hour (2 h 10 min gives 2.5 hours, 0 h 20 min gives 0.5 hours);
      // 35 or more roll to the next whole hour.
      case TimeRoundOffModeNearest30Minutes: {
        if (minutes > 0) {
          if (minutes < 35) {
            // Exactly one hour plus some minutes is shown as 90 min instead of 1.5 hours.
            if (hours == 1) {
              minutes = 90;
              hours = 0;
            } else {
              minutes = 0;
              hours += 0.5;
            }

          } else {
            minutes = 0;
            hours ++;
          }
        }
      }
      break;

      // Any leftover minutes round up to the next whole hour.
      case TimeRoundOffModeNearestHour: {
        if (minutes > 0) {
          minutes = 0;
          hours ++;
        }
      }
      break;

      // 58 or 59 minutes roll into the next hour; otherwise minutes go to the nearest multiple of
      // five, with remainders 0 to 2 down and 3 or 4 up, so 23 becomes 25 and 22 becomes 20.
      case TimeRoundOffModeNearest5Minutes: {
        if (minutes > 0) {
          if (minutes > 57) {
            hours ++;
            minutes = 0;
          } else {
            int mod = minutes / 5;
            int rem = minutes % 5;
            if (rem > 2) {
              mod++;
            }
            minutes = mod * 5;
          }
        }
      }
      break;

      default:
        break;
    }

    // The condition is true exactly when hours is positive.
    if ((hours > 0 && minutes > 0) || hours > 0 ) {
      // Only the half-hour step of the 30-minute mode leaves a fraction; "%1.1f" prints it as 2.5
      // and "%1.0f" prints whole hours as 2, with the default locale's decimal mark.
      boolean displayDecimals = ((int) hours) != (hours);
      String formatString = "";
      String hourInText = "";
      // Singular only for exactly one hour; 0.5 and 2 both take the plural.
      if (hours == 1) {
        hourInText = (hourStringFull) ? "hour" : "hr";
      } else {
        hourInText = (hourStringFull) ? "hours" : "hrs";
      }
      if (minutes > 0) {
        formatString =  (displayDecimals) ? "%1.1f %s %d min" : "%1.0f %s %d min";
        timeFormatted = String.format(formatString, hours, hourInText, minutes);
      } else {
        formatString = (displayDecimals) ? "%1.1f %s" : "%1.0f %s";
        timeFormatted = String.format(formatString, hours, hourInText);
      }
    } else if (minutes > 0) {
      timeFormatted = String.format("%d min", minutes);
    } else {
      // Reached when hours and minutes are both zero.
      timeFormatted = String.format("%d sec", remainingSeconds);
    }

    return timeFormatted;
  }

  /**
   * Unlike the ready-in methods, the parsed time is not moved to the device zone before "h:mm a"
   * is printed.
   */
  public String getReadyTime() {
    DateTime readyTime = DateTime.parse(estPickupTime);
    DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
    return fmt.print(readyTime);
  }

  /**
   * Elvetro counts only when parking is also offered.
   */
  public boolean hasElvetro() {
    return elvetro && parking;
  }

  public boolean hasParking() {
    return parking;
  }

  public Location getLocation() {
    // Built once, so later changes to geo are not reflected; geo must be set at first call.
    if (mLocation == null) {
      mLocation = new Location("elvetro");
      mLocation.setLatitude(geo.getLat());
      mLocation.setLongitude(geo.getLng());
    }
    return mLocation;
  }

  public String getDistanceString() {
    String result = "";
    Location location = Elvetro.getApp().getLocationOverride();
    // distanceTo gives meters and the factor converts to miles, so 1609 m prints "1.0 mi". With no
    // override location the result stays empty.
    if (location != null) {
      // meters to miles
      result = String.format("%.1f mi", location.distanceTo(getLocation()) * 0.000621371F);
    }
    return result;
  }

  /**
   * Picks the first pickup location whose id equals csin, or the first one when csin is null, and
   * returns the first line of each instruction group, skipping empty groups. Returns null when
   * there are no pickup locations.
   */
  public List<String> getPickupDirectionsList(String csin) {
    if(pickupLocations == null || pickupLocations.size() == 0) return null;

    List<List<String>> instructions = new ArrayList<>();

    for (PickupLocation pickup : pickupLocations) {
      if (pickup.location.equals(csin) || csin == null) {
        instructions = pickup.instructions;
        break;
      }
    }

    // No match, or a match with no instructions, falls back to the first pickup location.
    if (instructions.size() == 0) {
      instructions = pickupLocations.get(0).instructions;
    }

    List<String> text = new ArrayList<>();

    for (List<String> ins : instructions) {
      if (ins.size() > 0) {
        text.add(ins.get(0));
      }
    }
    return text;
  }

  /**
   * Chooses the location as getPickupDirectionsList does, but returns "" when there are none and
   * joins the lines with blank lines between them.
   */
  public String getPickupDirections(String csin) {
    if (pickupLocations == null || pickupLocations.size() == 0) return "";

    List<List<String>> instructions = new ArrayList<>();

    for (PickupLocation pickup : pickupLocations) {
      if (pickup.location.equals(csin) || csin == null) {
        instructions = pickup.instructions;
        break;
      }
    }

    if (instructions.size() == 0) {
      instructions = pickupLocations.get(0).instructions;
    }

    List<String> text = new ArrayList<>();
    for (List<String> ins : instructions) {
      if (ins.size() > 0) {
        text.add(ins.get(0));
      }
    }
    return TextUtils.join("\n\n", text);
  }

  /**
   * csin always comes first, even when null, followed by any extra location ids.
   */
  public ArrayList<String> getCsinList() {
    ArrayList<String> retval = new ArrayList<>();

    retval.add(csin);

    if (csinList != null && !csinList.isEmpty()) {
      retval.addAll(csinList);
    }

    return retval;
  }

  public boolean hasMoreLocations() {
    return csinList != null && csinList.size() > 0;
  }

  public float getTaxRate() {
    return taxRate;
  }

  public boolean isMall() {
    return TYPE_MALL.equals(type);
  }

  /**
   * Needs an entry for today's index with at least one element. Times come as "kk:mm:ss" and print
   * as "h:mm a", lowercased, so "09:00:00" and "21:30:00" give "9:00 am - 9:30 pm".
   */
  public String getOpenHoursString() {
    MutableDateTime today = MutableDateTime.now();
    int day = today.getDayOfWeek() - 1;
    String result = "";
    if (openingHours != null) {
      OpeningHours hours = openingHours.get(day).get(0);
      if (hours != null && hours.openTime != null && hours.closeTime != null) {
        DateTimeFormatter formatterPretty = DateTimeFormat.forPattern("h:mm a");
        // "kk" is the 1 to 24 clock hour, so an hour of 00 fails here and is handled by
        // parseResponseTime.
        DateTimeFormatter formatterResponse = DateTimeFormat.forPattern("kk:mm:ss");
        DateTime open = parseResponseTime(hours.openTime, formatterResponse);
        DateTime close = parseResponseTime(hours.closeTime, formatterResponse);
        result = String.format("%s - %s", formatterPretty.print(open), formatterPretty.print(close));
        result = result.toLowerCase();
      }
    }

    return result;
  }

  /**
   * Uses only today's close time; the whole string is lowercased, so "21:30:00" gives "open till
   * 9:30 pm".
   */
  public String getCloseHoursString() {
    MutableDateTime today = MutableDateTime.now();
    int day = today.getDayOfWeek() - 1;
    String result = "";
    if (openingHours != null) {
      OpeningHours hours = openingHours.get(day).get(0);
      if (hours != null && hours.openTime != null && hours.closeTime != null) {
        DateTimeFormatter formatterPretty = DateTimeFormat.forPattern("h:mm a");
        DateTimeFormatter formatterResponse = DateTimeFormat.forPattern("kk:mm:ss");
        DateTime close = parseResponseTime(hours.closeTime, formatterResponse);
        result = String.format("Open till %s", formatterPretty.print(close));
        result = result.toLowerCase();
      }
    }

    return result;
  }

  /**
   * The server writes midnight as hour 00, which the clock-hour pattern "kk" rejects; such a time
   * is read as 24-hour "HH".
   */
  public static DateTime parseResponseTime(String time, DateTimeFormatter formatter) {
    try {
      // An IllegalArgumentException, which Joda throws for unparseable text, triggers the retry; a
      // failure in the retry propagates.
      return DateTime.parse(time, formatter);
    } catch (IllegalArgumentException e) {
      return DateTime.parse(time, DateTimeFormat.forPattern("HH:mm:ss"));
    }
  }

  public List<List<OpeningHours>> getOpeningHours() {
    return openingHours;
  }

  public DateTime getEstimatedPickupTime() {
    // Moved to the device's default zone; estPickupTime must be non-null.
    return DateTime.parse(estPickupTime).withZone(DateTimeZone.getDefault());
  }

  public String getShortAddress() {
    // Strips a leading number and its space, so "123 Main St" becomes "Main St"; a null address
    // gives "".
    return address != null ? address.replaceFirst("^\\d+ ", "") : "";
  }

  public int getItemLimit() {
    return cartMaxItems;
  }

  public int getProductLimit() {
    return cartMaxProducts;
  }

  public boolean isGiftWrapEnabled() {
    return giftWrapEnabled;
  }

  public List<PickupLocation> getPickupLocations() {
    return pickupLocations;
  }

  public boolean requiresBluetooth(){
    // The two null checks come before the value is unboxed, so a missing map or key reads as
    // false.
    return (requirements != null && requirements.get("bluetooth") != null && requirements.get("bluetooth"));
  }


  public String getMapIcon() {
    if (mMapIconUrl == null) {
      // Density goes between "-mapIcon" and ".png"; the result is kept for later calls.
      mMapIconUrl = String.format("%s-mapIcon%s.png", iconUrlBase, Elvetro.getApp().getDensity());
    }
    return mMapIconUrl;
  }

  public boolean showRecos() {
    return recommendationsPostCheckout;
  }

  public List<Category> getAllCategories() {
    return allCategories;
  }

  public List<Category> getPopularCategories() {
    return popularCategories;
  }

  public ProductType getPurchasedProducts() {
    return purchasedProducts;
  }


  public ProductType getPopularProducts() {
    return popularProducts;
  }

  /**
   * The first count lists of the popular products (ProductType.Popular), else of the purchased ones.
   */
  public List<ProductType.ProductList> getProductList(int count, String type) {
    // subList returns a view backed by the original list; a count above the size is clamped, so
    // asking for 5 of 3 lists returns all 3.
    List<ProductType.ProductList> lists = (ProductType.Popular.equals(type) ? popularProducts : purchasedProducts).getProductLists();
    return lists.subList(0, Math.min(count, lists.size()));
  }

  public void setStoreId(String storeId) {
    this.storeId = storeId;
  }

  public void setCsinList(List<String> csinList) {
    this.csinList = csinList;
  }

  /**
   * 11 characters give "1 (555)-123-4567", 10 give "(555)-123-4567", other lengths are returned
   * unchanged and null returns null.
   */
  public String getFormattedPhoneDisplay() {
    if (phone == null) {
      return null;
    }
    String formattedPhoneDisplay = phone;

    if (phone.length() == 11) {
      formattedPhoneDisplay = formattedPhoneDisplay.substring(0, 1) + " (" + formattedPhoneDisplay.substring(1, 4) + ")-" + formattedPhoneDisplay.substring(4, 7) + "-" + formattedPhoneDisplay.substring(7);
    } else if (phone.length() == 10) {
      formattedPhoneDisplay = "(" + formattedPhoneDisplay.substring(0, 3) + ")-" + formattedPhoneDisplay.substring(3, 6) + "-" + formattedPhoneDisplay.substring(6);
    }

    return formattedPhoneDisplay;
  }


  /**
   * Returns stores for the given ids from the injected store cache, blocking until its first
   * emission.
   */
  public static class Loader extends ModelListLoader<Store> {
    private List<String> mIds;

    public Loader(Context context, String storeId) {
      super(context);
      mIds = new ArrayList<>();
      mIds.add(storeId);
      // Injection fills the cache fields that fetch reads.
      Elvetro.getApp().getScope().inject(this);
    }

    public Loader(Context context, List<String> ids) {
      super(context);
      mIds = ids;
      Elvetro.getApp().getScope().inject(this);
    }

    @Override
    public List<Store> fetch() {
      return (List) mStoreCache.get(mIds).toBlocking().first();
    }
  }

  public static class NearbyLoader extends ModelListLoader<Store> {
    private final boolean mExplode;
    private String mLocation;
    private String mStoreId;

    public NearbyLoader(Context context, String location, String storeId, boolean explode) {
      super(context);
      mLocation = location;
      mStoreId = storeId;
      mExplode = explode;
      Elvetro.getApp().getScope().inject(this);
    }

    /**
     * Explode off and no store id.
     */
    public NearbyLoader(Context context, String location) {
      this(context, location, false);
    }

    public NearbyLoader(Context context, String location, boolean explode) {
      super(context);
      mLocation = location;
      mExplode = explode;
      Elvetro.getApp().getScope().inject(this);
    }

    @Override
    public List<Store> fetch() {
      // Retailers are requested only while the retailer cache is empty, and experimental stores
      // only when the app enables them, joined as "retailers,experimental".
      String include = null;
      if (mRetailerCache.getCount() == 0) {
        include = "retailers";
      }

      if (Elvetro.getApp().showExperimentalStores()) {
        if (include == null) {
          include = "experimental";
        } else {
          include = include + ",experimental";
        }
      }

      // Explode is sent as "true" or as null, never as "false".
      NearBy response = ElvetroApi.getClient().nearbyStores(mLocation, include, mStoreId, mExplode ? "true" : null);
      for (Store store : response.getStores()) {
        // Keyed by getStoreId, so by csin when the store has one.
        mStoreCache.put(store.getStoreId(), store);
      }
      if (response.getRetailers() != null) {
        for (Retailer retailer : response.getRetailers()) {
          mRetailerCache.put(retailer.id, retailer);
        }
      }
      return response.getStores();
    }
  }

  /**
   * Nearby stores for one retailer with the same include rules as NearbyLoader; the results are
   * returned without being put in either cache.
   */
  public static class NearbySingleLoader extends ModelListLoader<Store> {
    private final boolean mExplode;
    private String mLocation;
    private String mRetailer;

    public NearbySingleLoader(Context context, String location, boolean explode, String retailer) {
      super(context);
      mLocation = location;
      mExplode = explode;
      mRetailer = retailer;
      Elvetro.getApp().getScope().inject(this);
    }

    @Override
    public List<Store> fetch() {
      String include = null;
      if (mRetailerCache.getCount() == 0) {
        include = "retailers";
      }

      if (Elvetro.getApp().showExperimentalStores()) {
        if (include == null) {
          include = "experimental";
        } else {
          include = include + ",experimental";
        }
      }

      NearBy response = ElvetroApi.getClient().nearbyStoresForSingleRetailer(mLocation, include,  mRetailer, mExplode ? "true" : null);
      return response.getStores();
    }
  }

  /**
   * Reads the cache when it has more than one id; otherwise asks for nearby stores of the given
   * store's retailer around its location, with explode always on.
   */
  public static class NearByStoreLoader extends ModelListLoader<Store> {
    private List<String> mIds;
    private String mLocation;
    private String mRetailer;
    private final boolean mExplode;

    /**
     * The id list must be non-null because fetch reads its size; a null store leaves location and
     * retailer null.
     */
    public NearByStoreLoader( Context context, List<String> storeId, Store store) {
      super(context);
      mIds = storeId;
      mExplode = true;
      if (store != null) {
        mLocation = Elvetro.formatLocation(store.getLocation());
        mRetailer = store.getRetailer();
      }
      Elvetro.getApp().getScope().inject(this);
    }

    @Override
    public List<Store> fetch() {
      List<Store> stores;
      if (mIds.size() > 1) {
        stores = (List) mStoreCache.get(mIds).toBlocking().first();
      } else {
        // The include value is "" here rather than null when experimental stores are off.
        String include = "";

        if (Elvetro.getApp().showExperimentalStores()) {
          include = "experimental";
        }

        NearBy response = ElvetroApi.getClient().nearbyRetailers(mLocation, include, mRetailer, mExplode ? "true" : null);
        stores = response.getStores();
      }

      return stores;
    }
  }
}
