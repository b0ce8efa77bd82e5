/*
 * Represents one cart line built from an InStore listing and its Product, with prices in integer
 * cents and both requested and actual quantity. The constructors copy catalogue data, while the
 * expected total, reduced price and quantity are set later through setters. needsReview, the
 * mismatch checks and compareTo compare total with expectedTotal and quantity with
 * requestedQuantity, so changed or substituted lines can be flagged and sorted. Equality and
 * hashing use only the id taken from the listing's cpin.
 */
package com.elvetro.nElvetro.model;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.elvetro.nElvetro.app.Elvetro;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CartProduct extends Model implements Serializable, Comparable<CartProduct> {

  private String id;
  private String storeId;
  private String name;
  private String url;
  private int price;
  private int quantity;
  private String retailer;
  private String imageUrlBase;
  private List<String> imageFiles;
  /**
   * Java serialization skips transient fields, so after deserialization they are null and
   * getQuantityList rebuilds its list from the fallback limit.
   */
  private transient List<String> mQuantityList;
  private transient InStore mInStore;
  private transient List<InStore> mSubProducts;
  private int total;
  private int reducedPrice;
  private int expectedTotal;
  private boolean giftWrap;
  private int originalPrice;
  private List<InStore.Promos> promos;
  private int requestedQuantity;
  public transient Uri substitutedImageUri;
  public boolean isSubstitutedProduct;
  private CartProduct substitutedProduct;
  public boolean isNotSubstitutable;
  public int minAge;

  private static String sThumbSize;
  private static Map<String, String> sImageSizeMap = new HashMap<>();

  static {
    sImageSizeMap.put("@1x", "66x66");
    sImageSizeMap.put("@2x", "132x132");
    sImageSizeMap.put("@3x", "184x184");
    // Resolved once when the class loads. If the density matches none of the three keys,
    // sThumbSize is null and thumbnail paths contain the text null.
    sThumbSize = sImageSizeMap.get(Elvetro.getApp().getDensity());
  }

  public CartProduct(InStore instore) {
    this(instore, 1);
  }

  public CartProduct(
      InStore instore,
      int quantity
  ) {
    // If the listing has no product, only id is set and every other field keeps its default,
    // including quantity 0, which isUnavailable reports as unavailable.
    id = instore.getCpin();
    Product product = instore.getProduct();
    if (product != null) {
      name = product.getName();
      price = instore.getPrice();
      imageFiles = product.getImageFiles();
      url = instore.getProduct().getUrl();
      storeId = instore.getStoreId();
      retailer = instore.getProduct().getRetailer();
      imageUrlBase = product.getImageUrlBase();
      this.quantity = quantity;
      requestedQuantity = quantity;
      mInStore = instore;
    }
  }

  public CartProduct(
      InStore instore,
      Product product,
      int quantity
  ) {
    id = instore.getCpin();
    name = product.getName();
    price = instore.getPrice();
    imageFiles = product.getImageFiles();
    url = product.getUrl();
    // Unlike the two-argument constructor, storeId here comes from getCsin.
    storeId = instore.getCsin();
    retailer = product.getRetailer();
    imageUrlBase = product.getImageUrlBase();
    this.quantity = quantity;
    requestedQuantity = quantity;
    mInStore = instore;
  }

  public String getId() { return id; }
  public String getStoreId() {
    return storeId;
  }

  public void setSubProducts(InStore instore) {
    // Appends to the list and creates it on first use, so getSubProducts returns null until this
    // has been called.
    if (mSubProducts == null) {
      mSubProducts = new ArrayList<>();
    }
    mSubProducts.add(instore);
  }
  public void setName(String name) { this.name = name; }

  public List<String> getQuantityList() {
   // Built once and cached, so later changes to quantity or the order limit do not change it.
   if (mQuantityList == null) {
      int maxQuant = 10;
      // A positive order limit caps the list; otherwise it runs to 10, or to the quantity if that
      // is larger. Example: no limit and quantity 12 give 13 entries, a blank followed by 1
      // through 12, so each position equals its quantity.
      if (getInStore() != null && getInStore().getOrderLimit() > 0) {
        maxQuant = getInStore().getOrderLimit();
      } else {
        maxQuant = Math.max(maxQuant, quantity);
      }
      mQuantityList = new ArrayList<String>();
      for (int i = 0; i <= maxQuant; i++) {
        if(i == 0){
          mQuantityList.add("");
        } else {
          mQuantityList.add(String.valueOf(i));
        }
      }
    }
    return mQuantityList;
  }

  public Uri getImageThumb() {
    String img = null;
    if (imageFiles != null && imageFiles.size() > 0) {
      // Uses only the first image file and joins imageUrlBase directly. Example: size 132x132
      // gives base + thumbs/132x132/ + file name.
      img = imageUrlBase + String.format("thumbs/%s/", sThumbSize) + imageFiles.get(0);
    }
    return img == null ? null : Uri.parse(img);
  }

  public String getName() {
    return name;
  }

  public String getFormattedOldPrice() {
    // Example in cents: originalPrice 250 with quantity 3 gives 750, printed as $7.50.
    int newPrice = originalPrice * getQuantity();
    return String.format("$%1.02f", newPrice / 100f);
  }

  public String getFormattedPrice() {
    int newPrice = getItemPrice() * getQuantity();
    return String.format("$%1.02f", newPrice / 100f);
  }

  public String getSingleItemFormattedPrice() {
    return String.format("$%1.02f", originalPrice / 100f);
  }

  public String getFormattedEA() {
    // Divides the expected total by the quantity, so 900 with quantity 3 prints $3.00. With
    // quantity 0 the float division gives Infinity or NaN instead of throwing.
    return String.format("$%1.02f", getPrice() / (100f * getQuantity()));
  }

  public int getQuantity() {
    return quantity;
  }

  public InStore getInStore() {
    return mInStore;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  public int getItemPrice() {
    // A reduced price of 0 means none is set, so the list price is used.
    return reducedPrice != 0 ? reducedPrice : price;
  }

  public int getPrice() { return getExpectedTotal(); }

  public String getRetailer() {
    return retailer;
  }

  public int getOriginalPrice() {
    return originalPrice;
  }

  public int getRequestedQuantity() {
    return requestedQuantity;
  }

  public int getTotal() {
    return total;
  }

  public int getReducedPrice() {
    return reducedPrice;
  }

  public void setReducedPrice(int reducedPrice) {
    this.reducedPrice = reducedPrice;
  }

  public int getExpectedTotal() {
    return expectedTotal;
  }

  public boolean getGiftWrap() {
    return giftWrap;
  }

  public void toggleGiftWrap() {
    giftWrap = !giftWrap;
  }

  public boolean isPostmates() {
    return getId().equals("postmates");
  }

  public boolean needsReview() { return total != expectedTotal || quantity != requestedQuantity; }

  public boolean hasPriceMismatch() {
    // Counts a price mismatch only when the quantity is unchanged, so a total that moved because
    // of a quantity change is reported as a quantity mismatch.
    return this.getTotal() != this.getExpectedTotal() && this.getQuantity() == this.getRequestedQuantity();
  }

  public void setPriceAfterSubstitution() {
  }

  public boolean hasQuantityMismatch() {
    return this.getQuantity() != this.getRequestedQuantity();
  }

  public boolean hasSubstitution() {
    return isSubstitutedProduct || isNotSubstitutable || getQuantity() != getRequestedQuantity();
  }

  public boolean isUnavailable() { return getQuantity() == 0; }

  public void setRequestedQuantity(int requestedQuantity) {
    this.requestedQuantity = requestedQuantity;
  }

  public void setSubstitutedImageUri(Uri substitutedImageUri) {
    this.substitutedImageUri = substitutedImageUri;
  }

  public Uri getSubstitutedImageUri() {
    return substitutedImageUri;
  }

  @Override
  public boolean equals(Object o) {
    // Compares only id, so two lines with the same cpin are equal whatever their store, quantity
    // or price, which keeps equals consistent with hashCode.
    return o != null &&
        (o == this || o instanceof CartProduct &&
            id.equals(((CartProduct) o).id));
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

  /**
   * Ranks a line for sorting: 0 if it has a substitute or no mismatch, 1 for a price mismatch and
   * 2 for a quantity mismatch. Ascending order therefore puts clean lines first.
   */
  private int getMismatch(CartProduct product) {
    if (product.substitutedProduct == null) {
      if (product.hasPriceMismatch()) {
        return 1;
      }
      if (product.hasQuantityMismatch()) {
        return 2;
      }
    }
    return 0;
  }

  @Override
  public int compareTo(@NonNull CartProduct another) {
    // Ranks range from 0 to 2, so the subtraction cannot overflow. Example: a price mismatch
    // against a clean line gives 1 - 0 = 1, which places this line after it.
    return getMismatch(this) - getMismatch(another);
  }

  public List<InStore> getSubProducts() {
    return mSubProducts;
  }

  public CartProduct getSubstitutedProduct() {
    return substitutedProduct;
  }

  public void setSubstitutedProduct(CartProduct substitutedProduct) {
    this.substitutedProduct = substitutedProduct;
  }

  public List<InStore.Promos> getPromos() {
    return promos;
  }

  public void setExpectedTotal(int expectedTotal) {
    this.expectedTotal = expectedTotal;
  }
}
