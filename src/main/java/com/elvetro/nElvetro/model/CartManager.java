/*
 * Keeps the user's carts keyed by store id in mCarts, and builds mCartMap from them, which groups
 * each cart under its store or, when the store has a mall id, under the mall's Store. Carts reach
 * it from the loader through setCarts, from product edits through addProduct(s) and removeProduct,
 * and from the event bus, where cart events are handled in call() and a successful pickup clone
 * reloads every cart. Store and mall lookups go through mStoreCache and fill mCartMap inside
 * subscriptions, so item counts and per-store totals reflect only the lookups that have already
 * emitted. mStoreCache is not set here, so it has to be assigned before any method that resolves
 * stores runs.
 */
package com.elvetro.nElvetro.model;

import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

/**
 * Model centralizing carts, products, and cloned pickups data.
 */
public class CartManager extends Model implements Action1<Event> {

    /**
     * Source of truth for carts, keyed by store id; mCartMap is derived from it and must be
     * rebuilt after each change here.
     */
    private Map<String, Cart> mCarts;
    private static final String TAG = "CartWatcher";

    // LinkedHashMap used here to preserve order of insertion (FIFO), i.e. Retailers/Stores
    private Map<Store, LinkedHashMap<String, Cart>> mCartMap;
    /**
     * Emptied by clear(); no other method shown here reads or writes it.
     */
    private Map<String, CartProduct> mPendingProducts;

    // Cache used to resolve the stores (and their malls) of the carts.
    transient StoreCache mStoreCache;


    public CartManager() {
        Log.d(TAG, "constructor");
        mCarts = new HashMap<>();
        mCartMap = new LinkedHashMap<>();
        mPendingProducts = new HashMap<>();
        // Every event whose path matches cart/.* is passed to call(Event) below.
        Elvetro.getApp().getEventBus().filter("cart/.*").subscribe(this, e -> Log.e(TAG, "RADLOG ERROR subscribing to cart/.*: " + e.toString()));
        // Listen to clone successes via pickups and update the carts when they happen
        Elvetro.getApp().getEventBus().filter("pickup/.*").subscribe(event -> {
            // A clone creates a cart on the back end, so the full cart list is loaded again to
            // pick it up.
            if (event.type == Type.ClonePickup && event.status == Status.Success) {
                fetchCarts();
            }
        }, e -> Log.e(TAG, "RADLOG ERROR subscribing to pickup/.*: " + e.toString()));
    }

    public Cart getCart(String storeId) {
        return storeId == null ? null : mCarts.get(storeId);
    }

    /**
     * Sets the new cart at storeId - key of map to a new cart object.
     * If cart has 0 items, it will be removed from the map instead.
     * @param storeId key to lookup and set the cart
     * @param cart - cart object
     */
    public void updateCart(String storeId, Cart cart) {
        // An empty cart is dropped instead of stored, so getCart returns null for that store
        // afterwards.
        if (cart.lineItems.size() == 0)  {
            mCarts.remove(storeId);
            updateCartMap();
        } else {
            mCarts.put(storeId, cart);
            // Indexes the line items by product id, so a duplicate id keeps only the last item.
            Map<String, CartProduct> mProducts = new HashMap<>();
            for (CartProduct item : cart.lineItems) {
                mProducts.put(item.getId(), item);
            }
            getCart(storeId).setProducts(mProducts);
            updateCartMap();
        }
    }


    /**
     * Also used for existing carts, so callers get a cart and a fresh updateCartMap in either
     * case.
     */
    private Cart getOrCreateCart(String storeId) {
        Cart cart = getCart(storeId);
        if (cart == null) {
            cart = new Cart();
            cart.setStoreId(storeId);
            mCarts.put(storeId, cart);
            // Loads the store and then its mall into the cache, so updateCartMap can later group
            // this cart under the mall.
            mStoreCache.get(storeId).subscribe((store) -> {
                String mallID = store.getMallId();
                if (mallID != null && !mStoreCache.has(mallID)) {
                    mStoreCache.get(mallID).subscribe((m) -> {
                    }, (e)-> Log.e(TAG, "RADLOG ERROR subscribing to store: " + e.toString()));
                }
            }, (e)-> Log.e(TAG, "RADLOG ERROR : " + e.toString()));
        }
        updateCartMap();
        return cart;
    }

    public Map<Store, LinkedHashMap<String, Cart>> getCartMap() {
        return mCartMap;
    }

    public void updateCartMap() {
        // Rebuilt from scratch; entries appear as each store lookup emits, not necessarily before
        // this method returns.
        mCartMap.clear();

        for (final String storeId : mCarts.keySet()) {
            mStoreCache.get(storeId).subscribe((store) -> {
                // Example: stores s1 and s2 in mall M and store s3 with no mall give {M: {s1, s2},
                // s3: {s3}}.
                if (store.haveMallId()) {
                    mStoreCache.get(store.getMallId()).subscribe((mall) -> {
                        // Carts of the same mall share one inner map, so a later store of that
                        // mall is appended to it.
                        LinkedHashMap<String, Cart> originalMap = mCartMap.get(mall);
                        if (originalMap != null) {
                            originalMap.put(storeId, mCarts.get(storeId));
                        }
                        else {
                            originalMap = new LinkedHashMap<>();
                            originalMap.put(storeId, mCarts.get(storeId));
                        }
                        mCartMap.put(mall, originalMap);
                    }, (e)-> Log.e(TAG, "RADLOG ERROR : " + e.toString()));
                } else {
                    // A store without a mall gets its own one-entry map, keyed by the store
                    // itself.
                    LinkedHashMap<String, Cart> map = new LinkedHashMap<>();
                    map.put(storeId, mCarts.get(storeId));
                    mCartMap.put(store, map);
                }
            }, (e)-> Log.e(TAG, "RADLOG ERROR : " + e.toString()));
        }
    }

    /**
     * Adds, updates or removes the given products in the cart of the first product's store.
     * Products from other stores are skipped. Always returns null.
     */
    public DialogFragment addProducts(List<InStore> products, List<Integer> quantities) {
        // Walks products and quantities in step, so the two lists must be the same length and in
        // the same order.
        int productIndex = 0;
        CartProduct cartProduct;
        int quantity;
        Cart cart = null;

        // Built only to read the first product's store id; an empty products list throws here.
        cartProduct = new CartProduct(products.get(0), quantities.get(0));
        String storeID = cartProduct.getStoreId();

        for (InStore product : products) {
            // The index moves on for every product, including skipped ones, so quantities stay
            // aligned with products.
            quantity = quantities.get(productIndex++);
            if (product.getStoreId().equals(storeID)) {
                cartProduct = new CartProduct(product, quantity);
                cart = getOrCreateCart(cartProduct.getStoreId());
                // A quantity of zero removes a product already in the cart; a product not yet in
                // the cart is added whatever the quantity.
                if (cart.hasProduct(cartProduct)) {
                    if (quantity == 0) {
                        cart.removeProduct(cartProduct.getId());
                    } else {
                        cart.updateQuantity(cartProduct.getId(), quantity);
                    }
                } else {
                    cart.addProduct(cartProduct);
                }
            }
        }
        return null;
    }


    /**
     * Add a product to the appropriate cart, or update/remove it when it is already
     * in the cart. Always returns null.
     */
    public DialogFragment addProduct(InStore product, int quantity) {
        CartProduct cartProduct = new CartProduct(product, quantity);
        Cart cart = getOrCreateCart(cartProduct.getStoreId());
        if (cart.hasProduct(cartProduct)) {
            if (quantity == 0) {
                cart.removeProduct(cartProduct.getId());
            } else {
                cart.updateQuantity(cartProduct.getId(), quantity);
            }
        } else {
            cart.addProduct(cartProduct);
        }
        return null;
    }

    /**
     * The quantity is only used to build the CartProduct; if no cart exists yet, an empty one is
     * created first.
     */
    public void removeProduct(InStore product, int quantity) {
        CartProduct cartProduct = new CartProduct(product, quantity);
        Cart cart = getOrCreateCart(cartProduct.getStoreId());
        cart.removeProduct(cartProduct.getId());
    }

    /**
     * Clone a (dormant) pickup. The result is a cart being created that we get
     * when refreshing the cart list.
     */
    public DialogFragment clonePickup(Pickup pickup) {
        // The cart itself arrives later, when the pickup event triggers fetchCarts.
        pickup.clonePickup();
        return null;
    }



    /**
     * Stores the loaded carts. Empty carts are removed from the list and deleted.
     */
    public void setCarts(List<Cart> cartResponse) {
        if (cartResponse != null) {
            // Uses the iterator so empty carts can be removed from the caller's list during the
            // walk, leaving it with only non-empty carts.
            Iterator<Cart> iterator = cartResponse.iterator();
            while (iterator.hasNext()) {
                Cart cart = iterator.next();

                // Runs before getItemCount, which the empty check below relies on.
                cart.init();

                Log.d(TAG, "fetchCarts storeId: " + cart.getStoreId() + " items: " + cart.getItemCount());
                if (cart.getItemCount() == 0) {
                    iterator.remove();
                    // An empty cart is also deleted on the back end, not just left out locally.
                    cart.delete();
                } else {
                    String storeId = cart.getStoreId();
                    mCarts.put(storeId, cart);
                    mStoreCache.get(storeId).subscribe((store) -> {
                        String mallID = store.getMallId();
                        if (mallID != null && !mStoreCache.has(mallID)) {
                            mStoreCache.get(mallID).subscribe((m) -> {
                            }, (e)-> Log.e(TAG, "RADLOG ERROR subscribing to store: " + e.toString()));
                        }
                }, (e)-> Log.e(TAG, "RADLOG ERROR : " + e.toString()));
                    // Sent for each non-empty cart loaded, along with a per-store Refresh event on
                    // the bus.
                    broadcast("clone/" + cart.getStoreId(), Type.ClonePickup, Status.Success, true);
                    Event event = new Event<>("cart/" + cart.getStoreId(), Type.Refresh, Status.Success);
                    Elvetro.getApp().getEventBus().event(event);
                }
                // Runs once per loaded cart, so mCartMap is rebuilt several times in one load.
                updateCartMap();
            }
        }
        // Sent even when cartResponse is null, so listeners always learn that loading finished.
        broadcast("CartState", Type.CartState, Status.Loaded, true);
    }

    public void fetchCarts() {
        CartsPickupsLoader.INSTANCE.updateCarts();
    }

    public void fetchPickups() {
        CartsPickupsLoader.INSTANCE.updatePickups();
    }

    /**
     * storeId is not used; all carts are reloaded.
     */
    public void refreshCart(String storeId) {
        CartsPickupsLoader.INSTANCE.updateCarts();
    }


    /**
     * Counts through mCartMap rather than mCarts, so carts whose store lookup has not emitted yet
     * are left out.
     */
    public int getTotalItemCount() {
        int totalCount = 0;

        Collection<Cart> carts = new ArrayList<>();

        for (LinkedHashMap<String,Cart> cartHashMap : mCartMap.values()) {
            carts.addAll(cartHashMap.values());
        }

        for (Cart cart : carts) {
            totalCount += cart.getItemCount();
        }

        return totalCount;
    }

    public int getItemCount(Store store) {
        int itemCount = 0;

        // Returns zero for a store with no group, including a store whose carts sit under a mall
        // key.
        if (mCartMap.get(store) != null) {
            for (Cart cart : mCartMap.get(store).values()) {
                itemCount += cart.getItemCount();
            }
        }

        return itemCount;
    }

    /**
     * Gauge display utilities of CartManager as a whole.
     */
    public boolean isEmpty() {
        // Rebuilds the grouping first so the count works from the current mCarts.
        updateCartMap();
        return getTotalItemCount() == 0;
    }

    public boolean isEmpty(Store store) {
        return getItemCount(store) == 0;
    }


    @SuppressWarnings("unused")
    public int getCartCount() {
        return mCarts.size();
    }

    @SuppressWarnings("unused")
    public Map<String, Cart> getCarts() {
        return mCarts;
    }


    public Cart getFirstCart() {
        // mCarts is a HashMap, so which cart counts as first is not defined by insertion order.
        Collection<Cart> carts = mCarts.values();
        Iterator<Cart> it = carts.iterator();
        return it.hasNext() ? it.next() : null;
    }


    /**
     * Handles cart-related events.
     */
    @Override
    public void call(Event event) {
        // The store id is the second path segment, e.g. cart/123 gives 123; a path without a slash
        // throws here.
        String[] pair = event.path.split("/");
        Cart cart = getCart(pair[1]);
        switch (event.type) {
            case Add:
                // If we added a cart but the API call fails, and this was an empty
                // cart, delete the cart as though we had never tried to create it.
                if (event.status == Status.Failure && cart != null) {
                    // Only a cart that is still empty is dropped, so a failed add to a cart with
                    // items keeps it.
                    if (cart.getItemCount() == 0) {
                        mCarts.remove(cart.getStoreId());
                        updateCartMap();
                    }
                }
                break;

            case Quantity:
                if (event.status == Status.Success) {
                    if (cart != null) {
                        // Check for special case - we just deleted the last item from
                        // this cart. We should now delete the cart from the back-end as well.
                        if (cart.getItemCount() == 0) {
                            // The last item was removed, so the cart is deleted on the back end
                            // too; its Delete event then removes it locally.
                            cart.delete();
                        } else if (cart.getId() == null) {
                            // A cart without an id reloads all carts from the loader.
                            refreshCart(cart.getStoreId());
                        }
                    }
                }
                break;
            case Checkout:
                if (event.status == Status.Success) {
                    mCarts.remove(cart.getStoreId());
                    updateCartMap();
                }
                break;

            case Delete:
                if (event.status == Status.Success && cart != null) {
                    mCarts.remove(cart.getStoreId());
                    updateCartMap();
                }
                break;

            default:
                break;
        }
    }


    public boolean hasCart(String storeId) {
        return mCarts.containsKey(storeId);
    }


    public Cart.ProductStatus getProductStatus(InStore product) {
        // Products of a store without a cart are reported as NotInCart without touching any cart.
        return hasCart(product.getStoreId())
                ? getCart(product.getStoreId()).getProductStatus(product)
                : Cart.ProductStatus.NotInCart;
    }


    // TODO: handle currency
    public int getTotalPrice() {

        int sum = 0;
        for (Cart cart : mCarts.values()) {
            // Sums totals with tax and discount, while the per-store version below sums plain
            // totals.
            sum += cart.getTotalWithTaxAndDiscount();
        }
        return sum;
    }

    // TODO: handle currency
    public int getTotalPrice(Store store) {
        int sum = 0;
        // Needs a group for the store in mCartMap; a store without one throws here.
        for (Cart cart : mCartMap.get(store).values()) {
            sum += cart.getTotal();
        }
        return sum;
    }

    public void clear() {
        mCarts.clear();
        mCartMap.clear();
        mPendingProducts.clear();
        // A null path tells listeners the carts are no longer loaded.
        broadcast(null, Type.CartState, Status.NotLoaded, true);
    }

    public int getProductQuantity(InStore product) {
        // Needs both a cart for the product's store and the product inside it; a missing one
        // throws here.
        return getCart(product.getStoreId()).getProduct(product.getProduct().getId()).getQuantity();
    }
}
