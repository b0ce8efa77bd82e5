/*
 * Models one store's shopping cart and keeps its local product state in step with the server.
 * During init, the inherited lineItems list is indexed by product id into mProducts, and the store
 * is fetched asynchronously into mStore so that per-store limits can replace the DEFAULT_ values.
 * Most mutating calls (delete, addProduct, removeProduct, updateQuantity, toggleGiftWrap,
 * checkout, handoff and keepCart) broadcast InProgress on the cart's event path, send a request
 * through ElvetroApi's client, and broadcast Success or Failure from the callback. Requests still
 * in flight are recorded in mPendingProducts and mQuantityPending so getProductStatus can report
 * Pending. Payment and loyalty cards are resolved lazily against the shared card list, and that
 * resolution can attach or detach cards on it as a side effect.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.cart.PinDialogFragment;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.elvetro.sdk.CSUserSession;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Cart extends com.elvetro.nElvetro.model.Pickup {

    private static final String TAG = "Cart";

    /**
     * Fallback returned by getItemLimit while mStore is still null, for example before the store
     * cache has emitted or after it failed.
     */
    public static final int DEFAULT_ITEM_LIMIT = 99;

    /**
     * Fallback returned by getProductLimit while mStore is still null; isOverProductLimits
     * compares the count of distinct products against it.
     */
    public static final int DEFAULT_PRODUCT_LIMIT = 20;

    public static final float ESTIMATED_TAX_RATE = 0.0900F;

    public String promoCode;
    public String deliveryPromoCode;
    /**
     * getMessage returns this one only when it carries a messageBody; otherwise it returns
     * deliveryMessage, which may itself be null.
     */
    private Pickup.Message message;
    private Pickup.Message deliveryMessage;
    /**
     * When null, getReceiverCount reports 0, but getPickup and getDelivery return null rather than
     * an empty list.
     */
    private List<HandoffParticipant> receivers;
    /**
     * Assigned only from the fetchStore subscription, so it is null until the store cache emits.
     * Every limit getter must therefore fall back when it is null.
     */
    private Store mStore;

    /**
     * Transient, so Gson neither reads nor writes it. It maps a product id to its CartProduct and
     * is rebuilt from lineItems in init. hasProduct, getProduct and updateQuantity consult it
     * rather than lineItems.
     */
    private transient Map<String, CartProduct> mProducts;
    /**
     * Products whose add request is in flight, keyed by id. An entry is put before the request and
     * removed in both callbacks, so getProductStatus can report Pending for a product that is not
     * yet in mProducts.
     */
    private transient Map<String, CartProduct> mPendingProducts;
    /**
     * Ids of products whose quantity change is in flight. updateQuantity adds the id, and both of
     * its callbacks remove it.
     */
    private transient Set<String> mQuantityPending;
    /**
     * Built lazily by getEventPath from storeId and not rebuilt afterwards, so it reflects the
     * storeId as it was on the first call.
     */
    private transient String mEventPath;
    /**
     * Cache for getCard. It is filled from getCreditCard on first use and replaced only through
     * setCard.
     */
    private Card mCreditCard;
    /**
     * Cache for getLoyaltyCard. Being transient, it is not serialized and is recomputed after
     * deserialization.
     */
    protected transient LoyaltyCard loyaltyCard;
    /**
     * Loyalty cards attached to the cart as received. Only the first entry is consulted by
     * getCurrentLoyaltyCard.
     */
    private List<LoyaltyCard> loyaltyCards;

    /**
     * Receiver chosen by the user but not yet sent. setHandoff's success moves it into
     * handoff.receiver and clears it; commitReceiver dereferences it, so it must be set before
     * that call.
     */
    private HandoffParticipant mPendingReceiver;

    private int mLastPaymentOptionsCartTotal;

    /**
     * The fields are assigned before init so that fetchStore inside init sees the storeId and can
     * load the store's limits.
     */
    public Cart(String retailer, String storeId) {
        this.retailer = retailer;
        this.storeId = storeId;
        init();
    }

    // Default constructor for Gson
    public Cart() {
        // When Gson uses this constructor, init runs before any field is filled in. At that point
        // lineItems is null and storeId is unset, so mProducts starts empty and no store fetch is
        // made.
        init();
    }

    /**
     * Replaces the three maps and sets with fresh empty ones, which discards any pending state. If
     * two line items share an id, the later one wins in mProducts.
     */
    protected void init() {
        mProducts = new HashMap<>();
        mPendingProducts = new HashMap<>();
        mQuantityPending = new HashSet<>();

        if (lineItems == null) {
            lineItems = new ArrayList<>();
        }

        for (CartProduct product : lineItems) {
            mProducts.put(product.getId(), product);
        }

        fetchStore();
    }

    /**
     * Replaces only the id index; lineItems is left untouched, so isEmpty and getProducts can
     * disagree with mProducts afterwards.
     */
    public void setProducts(Map<String, CartProduct> products) {
        mProducts = products;
        fetchStore();
    }

    @Override
    public List<String> getPaymentTypes() {
        return paymentTypes;
    }

    public List<PaymentSource> getPaymentSource() {
        return mPaymentSource;
    }

    public Message getMessage() {
        // Example: if message exists but has a null messageBody, deliveryMessage is returned even
        // if it is null.
        return message != null && message.messageBody != null ? message : deliveryMessage;
    }

    @Override
    public Card getCard() {
        // Runs the resolution in getCreditCard, with its card-list side effects, only on the first
        // call. Later calls return the cached card, including a card set through setCard.
        if (mCreditCard == null) {
            mCreditCard = getCreditCard();
        }
        return mCreditCard;
    }

    @Override
    public void setCard(Card card) {
        mCreditCard = card;
    }

    public Card getCreditCard() {
        Card creditCard = null;

        // Step one: the first attached payment source is looked up in the wallet. A card found
        // there is dropped again if the cart's paymentTypes does not list its type.
        if (paymentTypes != null && mPaymentSource != null && mPaymentSource.size() > 0) { // if we have a source registered in this cart
            creditCard = mCardList.getCard(mPaymentSource.get(0).id); // look up the card
            if (creditCard != null && !paymentTypes.contains(creditCard.getType())) { // if we have a card in the wallet
                // but paymentType isn't supported
                creditCard = null;
            }
        }
        // Step two: if a source is attached but no usable card resulted, that source is detached
        // from this store on the card list.
        if (creditCard == null && mPaymentSource != null && mPaymentSource.size() > 0) {
            // if we don't have a card where we should,
            // but we have one tethered
            // clean that up before we do anything
            mCardList.deletePaymentCard(storeId, mPaymentSource.get(0).id);
        }
        // Step three: the first wallet card whose type is accepted is chosen and attached. This
        // follows wallet order, not the paymentTypes priority used by bestCardFromCardList. When
        // paymentTypes is null, no card is chosen at all.
        if (paymentTypes != null && creditCard == null && mCardList.getCards().size() > 0) {
            // if no payment is assigned in the cart, assign one if any are in wallet
            for (Card card : mCardList.getCards()) {
                if (paymentTypes.contains(card.getType())) {
                    creditCard = card;
                    mCardList.addPaymentCard(storeId, creditCard);
                    break;
                }
            }
        }
        return creditCard;
    }

    /**
     * Returns 0 when no payment source is attached.
     */
    public int getCurrentCardId() {
        // Only the first payment source is considered, matching getCreditCard.
        int id = 0;
        if (mPaymentSource != null && mPaymentSource.size() > 0) {
            id = mPaymentSource.get(0).id;
        }
        return id;
    }

    public void setLoyaltyCard(LoyaltyCard card) {
        loyaltyCard = card;
    }

    public LoyaltyCard getLoyaltyCard() {
        // Cached after the first resolution; setLoyaltyCard overrides the cache directly without
        // touching the card list.
        if (loyaltyCard == null) {
            loyaltyCard = getCurrentLoyaltyCard();
        }
        return loyaltyCard;
    }

    public LoyaltyCard getCurrentLoyaltyCard() {
        // This is the function that is actually going to populate the
        // loyaltyCard variable.
        LoyaltyCard loyaltyCard = null;
        // First if loyalty cards attached (from backend) pull that from our
        // internal list
        if (loyaltyCards != null && loyaltyCards.size() > 0) {
            // The attached card is trusted only if the local card list still holds a card with the
            // same id.
            loyaltyCard = mCardList.getLoyaltyCard(loyaltyCards.get(0).getId());
        }

        // If we have a set loyalty card in the cart, but not in our list
        // Remove from cart
        if (loyaltyCard == null && loyaltyCards != null && loyaltyCards.size() > 0) {
            mCardList.deleteLoyaltyCardFromCart(storeId, loyaltyCards.get(0).getId());
        }

        // If we have no loyalty card set as yet, but our list has items for
        // this retailer in it
        // Set loyalty card
        if (loyaltyCard == null && mCardList.getLoyaltyCards().size() > 0) {
            // The fallback lookup is keyed by this cart's retailer rather than by id. The
            // loop-free path picks whatever card the list returns for that retailer.
            loyaltyCard = mCardList.getLoyaltyCard(getRetailer());
            if (loyaltyCard != null) {
                // The card list receives the association as a Bundle carrying the keys retailer
                // and id.
                Bundle data = new Bundle();
                data.putString("retailer", loyaltyCard.getRetailer());
                data.putInt("id", loyaltyCard.getId());
                mCardList.addLoyaltyCardToCart(storeId, data);
            }
        }

        return loyaltyCard;
    }

    private void fetchStore() {
        // Without a storeId nothing is requested, so the DEFAULT_ limits stay in force. A
        // subscription error is only logged and likewise leaves mStore null.
        if (getStoreId() !=null) {
            mStoreCache.get(getStoreId())
                    .subscribe(
                            store -> {
                                mStore = store;
                            },
                            throwable ->
                                    Log.e(TAG, "RADLOG ERROR subscribing to store: " + throwable.toString())
                    );
        }
    }

    public void delete() {
        broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Delete, com.elvetro.nElvetro.event.Status.InProgress);

        ElvetroApi.getClient().deleteCart(getStoreId(), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // Local products are cleared only after the server confirms. On failure the cart
                // keeps its contents and only the Failure event is sent.
                clear();

                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Delete, com.elvetro.nElvetro.event.Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Delete, com.elvetro.nElvetro.event.Status.Failure);
            }
        });
    }

    /**
     * Every path returns null; results are reported only through broadcasts. The item limit is
     * checked first, with a null product so the whole requested quantity counts: with 97 items, a
     * limit of 99 and a quantity of 3, 97 + 3 = 100 exceeds 99 and Failure is sent with a
     * formatted message.
     */
    public DialogFragment addProduct(final CartProduct product) {
        String storeIdToLookup = product.getStoreId();
        Log.d(TAG, String.format("addProduct %s : %s", storeIdToLookup, getStoreId()));

        if (isOverItemLimits(null, product.getQuantity())) {
            Bundle data = new Bundle();
            data.putString("com.elvetro.EXTRA_MESSAGE",
                    Elvetro.getApp().getString(R.string.error_cart_max_items, getItemLimit()));

            broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Add, com.elvetro.nElvetro.event.Status.Failure, data);
        } else if (isOverProductLimits(product)) {
            Bundle data = new Bundle();
            data.putString("com.elvetro.EXTRA_MESSAGE",
                    Elvetro.getApp().getString(R.string.error_cart_max_products, getProductLimit()));

            broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Add, com.elvetro.nElvetro.event.Status.Failure, data);
        } else {
            // An empty cart created without identity takes its store and retailer from the first
            // product added. Values that are already set are kept.
            if (storeId == null) {
                storeId = product.getStoreId();
                Log.d(TAG, "setting storeId: " + storeId);
            }

            if (retailer == null) {
                retailer = product.getRetailer();
                Log.d(TAG, "setting retailer: " + retailer);
            }

            mAnalytics.segmentEvent("Added Product", "id", product.getId(), "name", product.getName(), "price", product.getPrice());
            mAnalytics.userEvent("last_basket_created", new Date());

            // Marks the product Pending for getProductStatus once the limit checks pass and before
            // the request runs. Both network callbacks remove it.
            mPendingProducts.put(product.getId(), product);

            broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Add, com.elvetro.nElvetro.event.Status.InProgress);

            // Carries the product id and its requested quantity.
            AddRequest request = new AddRequest();
            request.quantity = product.getQuantity();
            request.cpin = product.getId();

            ElvetroApi.getClient().addToCart(product.getStoreId(), request, new Callback<Cart>() {
                @Override
                public void success(final Cart fullCart, Response response) {
                    // The server's createdAt replaces the local value, while the rest of fullCart
                    // is handed to the cart manager below.
                    createdAt = fullCart.createdAt; // Update local createdAt to match server.
                    mPendingProducts.remove(product.getId());

                    // The server may grant fewer units than requested. The product is overwritten
                    // with the server's count before it is indexed: a request for 5 that the
                    // server fills with 3 stores quantity 3 and sends Success with the
                    // quantity-unavailable message.
                    final int correctQuantity = fullCart.getLineItemQuantity(product.getId());
                    final int requestedQuantity = product.getQuantity();
                    product.setQuantity(correctQuantity);

                    mProducts.put(product.getId(), product);
                    lineItems.add(product);

                    // Payment options are copied from the server's cart, so getCreditCard and
                    // acceptsCard see the server's current values.
                    paymentTypes = fullCart.getPaymentTypes();
                    mPaymentSource = fullCart.getPaymentSource();
                    mCartManager.updateCart(product.getStoreId(), fullCart);

                    if (correctQuantity != requestedQuantity) {
                        Bundle data = new Bundle();
                        mAnalytics.segmentEvent("Add to cart quantity not available", "product_id", product.getId(), "store_id", product.getStoreId());

                        // The message here is a string resource id stored with putInt, while limit
                        // failures store a formatted string with putString under the same key.
                        // Receivers must handle both forms.
                        data.putInt("com.elvetro.EXTRA_MESSAGE", R.string.message_quantity_unavailable);

                        broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Add, com.elvetro.nElvetro.event.Status.Success, data);
                    } else {
                        //FACEBOOK ANALYTICS EVENT
                        mAnalytics.facebookProductEvent("fb_mobile_add_to_cart", product.getPrice() / 100f, "fb_currency", "USD",
                                "fb_content_type", "product",
                                "fb_content_id", product.getId());
                        broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Add, com.elvetro.nElvetro.event.Status.Success);
                    }

                    mDeliveryManager.updateDelivery(product.getStoreId());
                }

                @Override
                public void failure(RetrofitError error) {
                    Bundle data = new Bundle();
                    // Every failure, whatever its cause, is reported as quantity unavailable.
                    mAnalytics.segmentEvent("Add to cart quantity not available", "product_id", product.getId(), "store_id", product.getStoreId());

                    data.putInt("com.elvetro.EXTRA_MESSAGE", R.string.message_quantity_unavailable);
                    // Removing the pending mark clears the Pending status, so getProductStatus
                    // reports NotInCart again.
                    mPendingProducts.remove(product.getId());

                    broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Add, com.elvetro.nElvetro.event.Status.Failure, data);
                }
            });
        }
        return null;
    }

    /**
     * The check always assumes exactly one new distinct product. Example: 20 products in the cart
     * and a limit of 20 gives 21 > 20, so the add is refused.
     */
    private boolean isOverProductLimits(CartProduct product) {
        // the store limit may be missing if we haven't loaded the store yet
        return getProductCount() + 1 > getProductLimit();
    }

    /**
     * Lowering the quantity is never over the limit. Otherwise the change is the full
     * proposedQuantity when product is null, or the difference from the current quantity. Example:
     * 95 items with the product at 2; proposing 6 gives 95 + 4 = 99, which is allowed against a
     * limit of 99, while proposing 7 gives 100 and is refused.
     */
    private boolean isOverItemLimits(CartProduct product, int proposedQuantity) {
        boolean maxQuantityAlreadyInCart = false;
        if (product != null && product.getQuantity() > proposedQuantity) {
            // decreasing quantity
        } else {
            int quantityChange = product == null ?
                    proposedQuantity : (proposedQuantity - product.getQuantity());
            maxQuantityAlreadyInCart = getItemCount() + quantityChange > getItemLimit();
        }
        return maxQuantityAlreadyInCart;
    }

    /**
     * An unknown cpin is ignored silently, with no broadcast. Local maps are not edited here; on
     * success, the server's cart is passed to the cart manager instead.
     */
    public void removeProduct(String cpin) {
        final CartProduct product = getProduct(cpin);
        if (product != null) {
            mAnalytics.segmentEvent("Remove product from cart", "product_id", cpin);
            mAnalytics.segmentEvent("Removed Product", "id", product.getId(), "name", product.getName(), "price", product.getPrice());
            mAnalytics.userEvent("last_basket_created", new Date());

            broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Remove, com.elvetro.nElvetro.event.Status.InProgress);

            ElvetroApi.getClient().removeFromCart(product.getStoreId(), cpin, new Callback<Cart>() {
                @Override
                public void success(Cart cart, Response response) {
                    mCartManager.updateCart(product.getStoreId(), cart);

                    broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Remove, com.elvetro.nElvetro.event.Status.Success);

                    mDeliveryManager.updateDelivery(product.getStoreId());
                }

                @Override
                public void failure(RetrofitError error) {
                    broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Remove, com.elvetro.nElvetro.event.Status.Failure);
                }
            });
        }
    }

    // Returns the appropriate card from the provided card list based on the priority of payment
    // types from the paymentTypes list.
    public Card bestCardFromCardList(List<Card> cardsList) {
        // A lower index in paymentTypes means a higher priority, and ties keep the earlier card.
        // Example: with types ["x", "y"] and cards [yCard, xCard], yCard is taken at index 1, then
        // xCard replaces it at index 0. A card whose type is unlisted (index -1) is never chosen.
        Card card = null;
        if (cardsList != null && cardsList.size() != 0 && getPaymentTypes() != null
                && getPaymentTypes().size() != 0) {
            int priorityIndex = Integer.MAX_VALUE;
            List<String> types = getPaymentTypes();
            for (Card cardToCheck : cardsList) {
                int priorityIndexCurrent = types.indexOf(cardToCheck.getType());
                if (priorityIndexCurrent >= 0 && priorityIndexCurrent < priorityIndex) {
                    priorityIndex = priorityIndexCurrent;
                    card = cardToCheck;
                }
            }
        }
        return card;
    }


    /**
     * The analytics events are sent before any check, even when no card is available. Integer
     * amounts are divided by 100 for reporting.
     */
    public void checkout(FragmentManager fragmentManager) {
        JSONObject branchData = new JSONObject();
        try {
            branchData.put("amount", getTotal());
        } catch (JSONException e) {
        }
        mAnalytics.branchEvent("order", branchData);
        List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
        for (CartProduct product : mProducts.values()) {
            Map<String, Object> productEvent = new HashMap<String, Object>();
            productEvent.put("id", product.getId());
            productEvent.put("sku", product.getId());
            productEvent.put("name", product.getName());
            productEvent.put("price", product.getPrice() / 100f);
            productEvent.put("quantity", product.getQuantity());
            products.add(productEvent);
        }
        mAnalytics.segmentEvent(
                          "Completed Order"
                        , "order_id", getId()
                        , "revenue", getTotal() / 100f
                        , "total", getTotalWithTaxAndDiscount() / 100f
                        , "products", products
        );

        mAnalytics.facebookProductEvent("fb_mobile_purchase", getTotalWithTaxAndDiscount() / 100f, "fb_currency", "USD",
                "fb_content_type", "product",
                "fb_content_id", getId());

        mAnalytics.userEvent("last_order", new Date());

        broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Checkout, com.elvetro.nElvetro.event.Status.InProgress);

        // Both the card and the loyalty card are resolved through their lazy getters, which may
        // attach cards on the card list.
        if (getCard() != null) {
            final Checkout checkout = new Checkout();
            checkout.creditCardsId = getCard().getId();
            checkout.pickupLocation = getPickupLocation();
            LoyaltyCard loyalty = getLoyaltyCard();
            if (loyalty != null) {
                checkout.loyaltyCardsId = loyalty.getId();
            }

            // When a PIN is required, the request is deferred until the dialog's OK callback
            // supplies it. Cancel sends nothing further.
            if (getCard().requiresPin()) {
                PinDialogFragment dialog = new PinDialogFragment();
                dialog.setCallback(new PinDialogFragment.CB() {
                    @Override
                    public void onOk(String pin) {
                        checkout.creditCardsPin = pin;
                        sendCheckout(checkout);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show(fragmentManager, "pin");
            } else {
                sendCheckout(checkout);
            }
        }
    }

    private void sendCheckout(final Checkout checkout) {
        // The request also carries the app's test-checkout flag and its formatted current
        // location.
        ElvetroApi.getClient().checkoutCart(getStoreId(), checkout, Elvetro.getApp().isTestCheckout(), Elvetro.formatLocation(Elvetro.getApp().getLocation()), new Callback<Cart>() {
            @Override
            public void success(Cart cart, Response response) {
                // On success the shared TemporaryModelCache is emptied, and a PatchPickup success
                // is broadcast on the generic pickup/ path as well as this cart's path.
                TemporaryModelCache.INSTANCE.clearCache();
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Checkout, com.elvetro.nElvetro.event.Status.Success);
                broadcast("pickup/", com.elvetro.nElvetro.event.Type.PatchPickup, com.elvetro.nElvetro.event.Status.Success);

                // This holds the store id despite its name. A trip is started only for carts
                // without delivery, and only at stores with Elvetro. For a store inside a mall,
                // the mall id is used as the site identifier.
                String retailerId = getStoreId();
                if (!cart.hasDelivery()) {
                    // The store is fetched asynchronously, so the trip starts only after the store
                    // cache emits. Errors are only logged.
                    mStoreCache.get(retailerId)
                            .subscribe(
                                    store -> {
                                        String locationId = retailerId;
                                        if (store.haveMallId()) {
                                            // Set location ID to mall ID for store within a mall
                                            locationId = store.getMallId();
                                        }
                                        if (store.hasElvetro()) {
                                            CSUserSession.getInstance().startTripToSiteWithIdentifier(locationId, getId());
                                        }
                                    },
                                    throwable ->
                                            Log.e(TAG, "RADLOG ERROR : " + throwable.toString())
                            );
                }
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Checkout, com.elvetro.nElvetro.event.Status.Failure);
            }
        });
    }

    /**
     * Three states reported to the UI for a product relative to this cart.
     */
    public enum ProductStatus {
        InCart,
        Pending,
        NotInCart
    }

    /**
     * A product already in the cart reports Pending while its quantity change is in flight. A
     * product not in the cart reports Pending while its add request is in flight, and NotInCart
     * otherwise.
     */
    public ProductStatus getProductStatus(InStore product) {
        if (hasProduct(product)) {
            return mQuantityPending.contains(product.getProduct().getId())
                    ? ProductStatus.Pending : ProductStatus.InCart;
        }

        return mPendingProducts.containsKey(product.getProduct().getId())
                ? ProductStatus.Pending : ProductStatus.NotInCart;
    }

    /**
     * A matching id alone is not enough: the product must also belong to this cart's store.
     */
    public boolean hasProduct(InStore product) {
        return mProducts.containsKey(product.getProduct().getId())
                && product.getStoreId().equals(getStoreId());
    }

    public boolean hasProduct(CartProduct product) {
        return mProducts.containsKey(product.getId())
                && product.getStoreId().equals(getStoreId());
    }

    @Override
    public String getStoreId() {
        return storeId;
    }

    /**
     * Based on lineItems, not on mProducts.
     */
    public boolean isEmpty() {
        return lineItems.isEmpty();
    }

    public List<CartProduct> getProducts() {
        return lineItems;
    }

    /**
     * The pending add and quantity sets are left as they are, so in-flight requests still show as
     * Pending.
     */
    public void clear() {
        mProducts.clear();
        lineItems.clear();
    }


    /**
     * Sends the new absolute quantity through addToCart. An unknown cpin, or a quantity equal to
     * the current one, produces a Failure broadcast without any request; a quantity of 0 is
     * delegated to removeProduct.
     */
    public void updateQuantity(final String cpin, final int quantity) {
        Log.d(TAG, "updateQuantity: " + cpin + " " + quantity);
        final CartProduct currentProduct = mProducts.get(cpin);
        if (currentProduct != null && currentProduct.getQuantity() != quantity) {
            if (quantity == 0) {
                removeProduct(cpin);
            } else {
                if (isOverItemLimits(currentProduct, quantity)) {
                    Bundle data = new Bundle();
                    data.putString("com.elvetro.EXTRA_MESSAGE",
                            Elvetro.getApp().getString(R.string.error_cart_max_items, getItemLimit()));

                    broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Quantity, com.elvetro.nElvetro.event.Status.Failure, data);
                } else {
                    Log.d(TAG, "updateQuantity: no limit");
                    mAnalytics.segmentEvent("Change cart quantity", "product_id", cpin, "old_quantity",
                            currentProduct.getQuantity(), "new_quantity", quantity);

                    AddRequest request = new AddRequest();
                    request.quantity = quantity;
                    request.cpin = currentProduct.getId();

                    mQuantityPending.add(cpin);

                    broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Quantity, com.elvetro.nElvetro.event.Status.InProgress);

                    ElvetroApi.getClient().addToCart(storeId, request, new Callback<Cart>() {
                        @Override
                        public void success(Cart cart, Response response) {
                            // The server's cart is handed to the cart manager before the granted
                            // count is compared.
                            mCartManager.updateCart(storeId, cart);

                            mQuantityPending.remove(cpin);

                            final int correctQuantity = cart.getLineItemQuantity(cpin);
                            // If the server granted a different count, a follow-up update is
                            // issued only when the local quantity is below it, and Failure is
                            // broadcast with the quantity-unavailable message. Example: local 2,
                            // requested 6, granted 4 gives 2 < 4, so updateQuantity(cpin, 4) runs.
                            if (correctQuantity != quantity) {
                                final CartProduct product = getProduct(cpin);
                                if (product.getQuantity() < correctQuantity) {
                                    updateQuantity(cpin, correctQuantity);
                                }

                                Bundle data = new Bundle();
                                data.putInt("com.elvetro.EXTRA_MESSAGE", R.string.message_quantity_unavailable);

                                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Quantity, com.elvetro.nElvetro.event.Status.Failure, data);
                            } else {
                                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Quantity, com.elvetro.nElvetro.event.Status.Success);
                            }

                            // Delivery is refreshed only on success.
                            mDeliveryManager.updateDelivery(storeId);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            mQuantityPending.remove(cpin);

                            broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Quantity, com.elvetro.nElvetro.event.Status.Failure);
                        }
                    });
                }
            }
        } else {
            broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Quantity, com.elvetro.nElvetro.event.Status.Failure);
        }
    }

    // gets just the price without tax and without discounts
    public int getLineItemsTotal() {
        int total = 0;
        for (CartProduct cartProduct : lineItems) {
            total += cartProduct.getPrice();
        }
        return total;
    }

    public int getTotalWithTaxAndDiscount() {
        // Floored at zero. Example: total 500, tax 45 and discount 600 give -55, which is reported
        // as 0.
        return Math.max(0, getTotal() + getTax() - getDiscount());
    }

    @Override
    public float getTotalWithTaxAndDiscount(float taxRate) {
        // Same as the no-argument form, but tax is computed from the supplied rate and the result
        // is a float.
        return Math.max(0, getTotal() + getTax(taxRate) - getDiscount());
    }

    @Override
    public int getDiscount() {
        // Elvetro and retailer discounts are additive.
        return elvetroDiscount + retailerDiscount;
    }

    public CartProduct getProduct(String cpin) {
        return mProducts.get(cpin);
    }

    public Map<String, Object> getAnalyticsData() {
        Map<String, Object> data = new HashMap<>();
        // itemCount comes from getItemCount, while size is the number of distinct products indexed
        // in mProducts.
        data.put("itemCount", getItemCount());
        data.put("size", mProducts.size());
        data.put("total", getTotal() / 100f);
        data.put("store_id", storeId);
        data.put("retailer", retailer);

        return data;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    @Override
    public String getEventPath() {
        // A cart that reaches this point with a null storeId gets the path cart/null.
        if (mEventPath == null) {
            mEventPath = "cart/" + storeId;
        }

        return mEventPath;
    }

    public void toggleGiftWrap(final String cpin) {
        // The local flag is flipped only after the server confirms, so a failure leaves the
        // product unchanged.
        broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.GiftWrap, com.elvetro.nElvetro.event.Status.InProgress);

        ElvetroApi.getClient().toggleGiftWrap(storeId, cpin, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                getProduct(cpin).toggleGiftWrap();

                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.GiftWrap, com.elvetro.nElvetro.event.Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.GiftWrap, com.elvetro.nElvetro.event.Status.Failure);
            }
        });
    }

    private void setHandoff(HandoffRequest request) {
        broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Handoff, com.elvetro.nElvetro.event.Status.InProgress);

        ElvetroApi.getClient().handoff(getStoreId(), request, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // The staged receiver becomes the handoff receiver only on success; on failure it
                // stays staged for another attempt.
                handoff.receiver = mPendingReceiver;
                mPendingReceiver = null;

                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Handoff, com.elvetro.nElvetro.event.Status.Success);

                CartsPickupsLoader.INSTANCE.resetInFlightFlag();

                mCartManager.refreshCart(getStoreId());
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Handoff, com.elvetro.nElvetro.event.Status.Failure);
            }
        });
    }

    public void setPendingReceiver(HandoffParticipant participant) {
        mPendingReceiver = participant;
    }

    public HandoffParticipant getPendingReceiver() {
        return mPendingReceiver;
    }

    public void commitReceiver(String note) {
        // Without a contact URI, the request is built directly from the participant. With one, the
        // contact is read asynchronously first, and the handoff is sent only if that read
        // succeeds; a failed read sends nothing and broadcasts nothing.
        if (mPendingReceiver.mUri == null) {
            final HandoffRequest request = new HandoffRequest(mPendingReceiver, note, getStoreId());

            setHandoff(request);
        } else {
            final HandoffRequest request = new HandoffRequest(getStoreId());

            request.readContact(mPendingReceiver.mUri, note, new com.elvetro.nElvetro.app.Callback() {
                @Override
                public void success() {
                    setHandoff(request);
                }

                @Override
                public void failure() {

                }
            });
        }
    }

    /**
     * Acts on the cart manager's cart for this store, which may be a different instance from this
     * one. No request is sent.
     */
    public void saveHandoffReceiver(){
        mCartManager.getCart(getStoreId()).handoff.receiver = mPendingReceiver;
        mCartManager.getCart(getStoreId()).mPendingReceiver = null;
    }

    /**
     * Clears the receiver locally on the cart manager's cart only; unlike deleteReceiver, it sends
     * no request.
     */
    public void removeHandoffReceiver(){
        mCartManager.getCart(getStoreId()).handoff.receiver = null;
    }

    public void commitReceiver(QuoteResponse quote) {
        Delivery delivery = new Delivery();
        delivery.quoteId = quote.id;
        delivery.dropoffInstructions = quote.getNote();
        // If the quote has no phone number, the current user's phone is used as the drop-off
        // number.
        if (quote.phoneNumber == null) {
            delivery.phone = Elvetro.getApp().currentUser().getPhone();
        } else {
            delivery.phone = quote.phoneNumber;
        }
        addDelivery(getStoreId(), delivery);
    }

    public void deleteReceiver() {
        broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Handoff, com.elvetro.nElvetro.event.Status.InProgress);

        ElvetroApi.getClient().deleteHandoff(getStoreId(), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                handoff.receiver = null;

                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Handoff, com.elvetro.nElvetro.event.Status.Success);

                mCartManager.refreshCart(getStoreId());
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Handoff, com.elvetro.nElvetro.event.Status.Failure);
            }
        });
    }

    /**
     * Only the outcome is broadcast, with no InProgress event first, and the returned cart is not
     * applied locally.
     */
    private void addDelivery(String storeId, Delivery delivery) {
        ElvetroApi.getClient().addDelivery(storeId, delivery, new Callback<Cart>() {
            @Override
            public void success(Cart cart, Response response) {
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Delivery, com.elvetro.nElvetro.event.Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Delivery, com.elvetro.nElvetro.event.Status.Failure);
            }
        });
    }

    /**
     * Uses the store's own limit once mStore has loaded, and DEFAULT_ITEM_LIMIT until then.
     */
    public int getItemLimit() {
        return mStore == null ? DEFAULT_ITEM_LIMIT : mStore.getItemLimit();
    }

    public boolean isPostmatesAvailable() {
        return mStore != null && mStore.isPostmatesAvailable();
    }

    public int getProductLimit() {
        return mStore == null ? DEFAULT_PRODUCT_LIMIT : mStore.getProductLimit();
    }

    /**
     * The request is keyed by the retailerId argument rather than this cart's storeId, while the
     * events still go to this cart's event path.
     */
    public void keepCart(final String retailerId) {
        broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Keep, com.elvetro.nElvetro.event.Status.InProgress);

        ElvetroApi.getClient().keepCart(retailerId, new Callback<Response>() {

            @Override
            public void success(Response response, Response response2) {
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Keep, com.elvetro.nElvetro.event.Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast(getEventPath(), com.elvetro.nElvetro.event.Type.Keep, com.elvetro.nElvetro.event.Status.Failure);
            }
        });
    }

    public boolean acceptsCard(String type) {
        // Returns false for a null type and for a null or empty paymentTypes list.
        return getPaymentTypes() != null && type != null && getPaymentTypes().size() != 0
                && getPaymentTypes().contains(type);
    }

    public int getReceiverCount() {
        return receivers == null ? 0 : receivers.size();
    }

    /**
     * Receivers that are not services. A null receiver list yields null rather than an empty list.
     */
    public List<HandoffParticipant> getPickup() {
        return receivers == null ? null : Stream.of(receivers)
                .filter(receiver -> !receiver.isService())
                .collect(Collectors.toList());
    }

    /**
     * Receivers that are services; the complement of getPickup.
     */
    public List<HandoffParticipant> getDelivery() {
        return receivers == null ? null : Stream.of(receivers)
                .filter(HandoffParticipant::isService)
                .collect(Collectors.toList());
    }

    public void setReceivers(List<HandoffParticipant> receivers) {
        this.receivers = receivers;
    }

    /**
     * fetch returns the handoff receivers of the given store directly from the client, so the call
     * runs on whichever thread invokes fetch.
     */
    public static class HandOffLoader extends ModelListLoader<HandoffParticipant> {
        private static final String TAG = "Store.HandOffLoader";

        private final String mStoreId;

        public HandOffLoader(Context context, String cartRetailerId) {
            super(context);

            mStoreId = cartRetailerId;
        }

        @Override
        public List<HandoffParticipant> fetch() {
            return ElvetroApi.getClient().handoffReceivers(mStoreId);
        }
    }

    /**
     * Body shared by addProduct and updateQuantity. updateQuantity puts the line's new total in
     * quantity rather than a difference.
     */
    public static class AddRequest {
        public String cpin;
        public int quantity;
    }

    /**
     * This is the object that will be sent to the server on checkout
     */
    public static class Checkout {
        /**
         * Both ids are plain ints, so 0 is sent when no loyalty card is attached.
         */
        public int creditCardsId;
        /**
         * Taken from getPickupLocation at checkout time.
         */
        public String pickupLocation;
        /**
         * Set only after the PIN dialog's OK, so it is null for cards that do not require a PIN.
         */
        public String creditCardsPin;
        public int loyaltyCardsId;
    }

    /**
     * Body for addDelivery. Each field is sent under its serialized name, and
     * commitReceiver(QuoteResponse) leaves signature at its default of false.
     */
    public static class Delivery {

        @SerializedName("quote_id")
        public String quoteId;

        @SerializedName("dropoff_instructions")
        public String dropoffInstructions;

        @SerializedName("dropoff_phone")
        public String phone;

        @SerializedName("signature_required")
        public boolean signature;
    }
}
