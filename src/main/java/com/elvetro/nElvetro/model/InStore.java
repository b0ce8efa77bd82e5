/*
 * Describes one product as one store offers it: ids, product, price, availability, promotions and
 * the last purchase time. Prices are whole cents, and Price and Promos format them as dollars. A
 * promotion can also compute a sale price and say whether it is in effect now. The Store is
 * attached on the client through setStore and kept out of the JSON as a transient field. Most
 * getters read straight through to the nested price or availability objects, so those must be
 * present.
 */
package com.elvetro.nElvetro.model;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

public class InStore extends Model {

    /**
     * The constructor stores storeId here and productId in cpin. getStoreId and getCsin both
     * return csin.
     */
    private String csin;
    private String cpin;
    private Product product;
    private Price price;
    private Parent variants;
    private Availability availability;
    private List<Promos> promos;
    private String subs;
    private String lastPurchasedAt;
    private transient Store mStore;//클라이언트 쪽에서만 사용 (JSON 제외)

    /**
     * lastPurchasedAt is parsed as a date-time string and printed as month/day/two-digit year
     * after "Last bought ".
     */
    public String getLastBoughtFormattedDate(){
        DateTime lastPurchasedAtDate = new DateTime(lastPurchasedAt);
        return String.format("Last bought %1$s",lastPurchasedAtDate.toString("M/d/yy") );
    }
    public InStore(String storeId, String productId) {//생성자
        csin = storeId;
        cpin = productId;
    }

    public String getStoreId() {
        return csin;
    }

    public String getFormattedPrice() { return price.getPrice(); }

    public String getFormattedListPrice() {
        return price.getList();
    }

    public int getPrice() { return price.inStore; }

    public int getListPrice() {
        return price.list;
    }

    public int getPercentDiscount() {
        return price.getPercentDiscount();
    }

    public String getCpin() {
        return cpin;
    }

    public String getCsin() {
        return csin;
    }

    public int getOrderLimit() { return availability.getOrderLimit(); }

    public boolean isOnSale() { return price.isOnSale(); }

    /**
     * A missing variants object counts as not a collection.
     */
    public boolean isParent() { return variants == null ? false : variants.isCollection; }

    public Product getProduct() { return product; }

    public void setProduct(Product product) { this.product = product; }

    public Availability getAvailability() {
        return availability;
    }

    public Store getStore() { return mStore; }

    public String getSubs() {
        return subs;
    }

    public void setStore(Store store) {
        mStore = store;
    }

    /**
     * Only the first promotion is returned; a null or empty list gives null.
     */
    public Promos getPromo() {
        return ((promos == null || promos.size() == 0) ? null : promos.get(0));
    }

    public class Availability {

        private int quantity;
        private int orderLimit;

        public int getOrderLimit() {
            return orderLimit;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    //상품 가격 구성되는 class
    public class Price {

        /**
         * inStore is the price paid now and list is the reference price, both in cents.
         */
        private int inStore;
        private int list;
        private boolean onSale;
        // store에서 특정 제품에 대한 인상할인가 퍼센트률
        private int percentDiscount;

        /**
         * Cents become dollars with two decimals: 1299 gives "$12.99".
         */
        public String getList() {
            float listPrice = (float)list / 100;
            return String.format("$%1.02f", listPrice);
        }

        public String getPrice() { //내가 지금 구매하려는 가격
            float actualPrice = (float)inStore / 100;
            return String.format("$%1.02f", actualPrice);
        }

        public boolean isOnSale() {
            return onSale;
        }

        /**
         * The server's discount figure as received; it is not computed from inStore and list.
         */
        public int getPercentDiscount(){
            return percentDiscount;
        }
    }

    public class Promos implements Serializable {
        private String id;
        private String ts;
        private String code;
        private String badgeType; //badge 형태 종류
        private List<String> badgeDesc;
        private String source;
        private String type;
        private int valuePrice;
        private String activeAt;
        private String expireAt;
        private String desc;
        private double valueQuantity;
        private String valueGiftcard;
        private int valueAmount;
        private int valuePercent;
        private String minPurchaseValue;
        private double minPurchaseQuantity;
        private String retailer;

        public List<String> getBadgeDesc(){
            return badgeDesc;
        }
        /**
         * Joins badge lines with newlines and drops only the final one: ["Buy 1", "Get 1"] gives
         * "Buy 1\nGet 1", and an empty list gives "".
         */
        public String getBadgeDescString(){
            String badgeDesc = "";
            for(String badgeDescStr : getBadgeDesc()){
                badgeDesc = badgeDesc+badgeDescStr+"\n";
            }
            if(!badgeDesc.equals(""))
                badgeDesc = badgeDesc.substring(0,badgeDesc.length()-1);
            return  badgeDesc;
        }
        /**
         * Same as getBadgeDescString, but joins with single spaces.
         */
        public String getBadgeDescSingleLine(){
            String badgeDesc = "";
            for(String badgeDescStr : getBadgeDesc()){
                badgeDesc = badgeDesc+badgeDescStr+" ";
            }
            if(!badgeDesc.equals(""))
                badgeDesc = badgeDesc.substring(0,badgeDesc.length()-1); //마지막 space 안들어가도록 substring

            return  badgeDesc;
        }
        public String getDesc(){ //sale name
            return  desc;
        }
        public String getBadgeType(){
            return badgeType;
        }
        public String getType(){
            return type;
        }

        /**
         * Works in cents and returns a dollar string. For "product-price" the result is
         * valuePrice. For "instant" it is valuePrice minus valueAmount; productPrice is not used.
         * For "instant-percent" the percent comes off productPrice with integer division: 1999 at
         * 15 gives 1999*85/100 = 1699, shown as "$16.99". Any other type returns productPrice
         * unchanged.
         */
        public String salePriceForProductPrice(int productPrice){
            int newPrice = productPrice;
            switch (getType()){
                case "product-price":
                    newPrice = valuePrice;
                    break;
                case "instant":
                    newPrice = valuePrice-valueAmount;
                    break;
                case "instant-percent":
                    newPrice = productPrice * (100 - valuePercent) / 100;
                    break;
            }
            return String.format("$%1.02f",(float)newPrice / 100);
        }

        /**
         * True only strictly between activeAt and expireAt, both parsed as date-time strings.
         */
        public boolean promoValid(){ // 광고 유지일,실제 활성화시
            DateTime activeAtDate = new DateTime (activeAt);
            DateTime expireAtDate = new DateTime (expireAt);
            return activeAtDate.isBeforeNow() && expireAtDate.isAfterNow();
        }
    }//end promos class

    /**
     * Only the collection flag is read, through isParent.
     */
    public class Parent {
        public boolean isCollection;
    }
}
