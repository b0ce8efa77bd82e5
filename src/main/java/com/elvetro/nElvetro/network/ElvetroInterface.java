/*
 * Declares the app's REST endpoints for Retrofit, which builds an implementation from the
 * annotations so that each method becomes one HTTP call. Methods that take a Callback return void
 * and run asynchronously, handing the parsed body or a failure to the callback. Methods that
 * return a model run synchronously on the calling thread, so they must be called off the Android
 * main thread. Callback<Response> returns the raw response without parsing it. Many cart calls
 * return the updated Cart so the caller can redraw from it.
 */
package com.elvetro.nElvetro.network;

import com.elvetro.nElvetro.model.Address;
import com.elvetro.nElvetro.model.AddressPlace;
import com.elvetro.nElvetro.model.Card;
import com.elvetro.nElvetro.model.CardValidation;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.Category;
import com.elvetro.nElvetro.model.Deals;
import com.elvetro.nElvetro.model.Delivery;
import com.elvetro.nElvetro.model.EmailExist;
import com.elvetro.nElvetro.model.Feedback;
import com.elvetro.nElvetro.model.Filter;
import com.elvetro.nElvetro.model.HandoffParticipant;
import com.elvetro.nElvetro.model.HandoffRequest;
import com.elvetro.nElvetro.model.LocationCheck;
import com.elvetro.nElvetro.model.LoyaltyCard;
import com.elvetro.nElvetro.model.MagicToken;
import com.elvetro.nElvetro.model.Mall;
import com.elvetro.nElvetro.model.NearBy;
import com.elvetro.nElvetro.model.PaymentOptions;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.Place;
import com.elvetro.nElvetro.model.ProductData;
import com.elvetro.nElvetro.model.PromoCode;
import com.elvetro.nElvetro.model.QuoteRequest;
import com.elvetro.nElvetro.model.QuoteResponse;
import com.elvetro.nElvetro.model.Reasons;
import com.elvetro.nElvetro.model.Referral;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.SearchResponse;
import com.elvetro.nElvetro.model.ServiceHandoffRequest;
import com.elvetro.nElvetro.model.SessionStatus;
import com.elvetro.nElvetro.model.SignIn;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.StoreDetail;
import com.elvetro.nElvetro.model.Substitution;
import com.elvetro.nElvetro.model.Suggestion;
import com.elvetro.nElvetro.model.User;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface ElvetroInterface {

	// account

	@GET("/api/v1/session-status")
	public void sessionStatus(Callback<SessionStatus> cb);

	/**
	 * Finishes a reset. The reset id fills the path, and the User body carries the new password
	 * data. forgetPassword posts to the same path without an id to start the reset.
	 */
	@POST("/api/v1/reset-password/{reset_id}")
	public void resetPassword(@Path("reset_id") String resetId, @Body User body, Callback<Response> cb);

	@POST("/api/v1/reset-password")
	public void forgetPassword(@Body User body, Callback<Response> cb);

	@POST("/api/v1/check-location")
	public void checkLocation(@Body LocationCheck body, Callback<LocationCheck.Response> cb);

	/**
	 * Sends the email as a query parameter and declares no body.
	 */
	@POST("/api/v1/check-email")
	public void emailValidation(@Query("email") String email, Callback<EmailExist> cb);

	@POST("/api/v1/magic-login")
	public void signInWithMagicToken(@Body MagicToken body, Callback<User> cb);

	@POST("/api/v1/account")
	public void createAccount(@Body User body, Callback<Response> cb);

	@PUT("/api/v1/account")
	public void editAccount(@Body User body, Callback<Response> cb);

	/**
	 * Sends the tokenized card as the body, with signature and refnum as query parameters.
	 */
	@POST("/api/v1/account/cards")
	public void createCard(@Body Card.TokenexCard card, @Query("signature") String signature, @Query("refnum") String refnum, Callback<Response> cb);

	/**
	 * The creditCardActionType value is fixed in the path, so every removal sends it.
	 */
	@DELETE("/api/v1/account/cards/{card_id}?creditCardActionType=2")
	public void removeCard(@Path("card_id") int cardId, Callback<Response> cb);

	@POST("/api/v1/account/loyalty-cards")
	public void createLoyaltyCard(@Body LoyaltyCard.CreateCard card, Callback<LoyaltyCard> cb);

	@DELETE("/api/v1/account/loyalty-cards/{loyalty_cards_id}")
	public void removeLoyaltyCard(@Path("loyalty_cards_id") int loyaltyCardId, Callback<Response> cb);

	// address

	@POST("/api/v1/account/addresses")
	public void saveAddress(@Body AddressPlace address, Callback<Response> cb);

	/**
	 * Returns the saved addresses as the same AddressPlace type that saveAddress posts.
	 */
	@GET("/api/v1/account/addresses")
	public void getAddress(Callback<List<AddressPlace>> cb);

	@DELETE("/api/v1/account/addresses/{id}")
	public void removeAddress(@Path("id") int addressId, Callback<Response> cb);

	// login

	@POST("/api/v1/login")
	public void signIn(@Body SignIn body, Callback<User> cb);

	/**
	 * Uses the same SignIn body as the plain login but posts to the facebook sub-path.
	 */
	@POST("/api/v1/login/facebook")
	public void signInFacebook(@Body SignIn body, Callback<User> cb);

	/**
	 * Posts with no body and only needs the session headers.
	 */
	@POST("/api/v1/logout")
	public void signOut(Callback<Response> cb);

	// pickups

	@GET("/api/v2/pickups")
	public void getCartsAndPickups(Callback<Response> cb);

	/**
	 * Synchronous single-pickup fetch; a failure is thrown to the caller instead of reaching a
	 * callback.
	 */
	@GET("/api/v1/pickups/{pickup_id}")
	public Pickup getPickup(@Path("pickup_id") String pickupId);

	/**
	 * Synchronous list of pickups on v1, while getCartsAndPickups reads v2 asynchronously as a raw
	 * Response.
	 */
	@GET("/api/v1/pickups")
	public List<Pickup> getPickups();

	@GET("/api/v1/pickups/{pickup_id}/receipts")
	public void receipts(@Path("pickup_id") String pickupId, Callback<List<Pickup.Receipt>> cb);

	/**
	 * Posts to the same update path as patchPickup and updatePickup, but src is fixed to subs in
	 * the URL. The body type matches the one posted to preview.
	 */
	@POST("/api/v1/pickups/{pickup_id}/update?src=subs")
	public void confirmPickup(@Path("pickup_id") String pickupId, @Body Substitution.Preview body, Callback<Response> cb);

	/**
	 * The caller chooses src; for example, src "subs" makes this request match confirmPickup's
	 * URL.
	 */
	@POST("/api/v1/pickups/{pickup_id}/update")
	public void patchPickup(@Path("pickup_id") String pickupId, @Query("src") String src, @Body Pickup.Patch body,
			Callback<Response> cb);

	/**
	 * Sends no src parameter and uses the checkout body type that checkoutCart also uses.
	 */
	@POST("/api/v1/pickups/{pickup_id}/update")
	public void updatePickup(@Path("pickup_id") String pickupId, @Body Cart.Checkout body, Callback<Response> cb);

	/**
	 * Uses PUT to replace the pickup's rating instead of posting an update.
	 */
	@PUT("/api/v1/pickups/{pickup_id}/rating")
	public void ratePickup(@Path("pickup_id") String pickupId, @Body Pickup.Rating body, Callback<Response> cb);

	@POST("/api/v1/pickups/{pickup_id}/keep")
	public void keepPickup(@Path("pickup_id") String pickupId, Callback<Response> cb);

	/**
	 * Synchronous; it reads v2 promotions while sitting beside the v1 pickup calls.
	 */
	@GET("/api/v2/promotions/referrals")
	public List<Referral> referrals();

	@POST("/api/v1/pickups/{pickup_id}/cancel")
	public void cancelPickup(@Path("pickup_id") String pickupId, Callback<Response> cb);

	/**
	 * Same cancel path as cancelPickup, with the chosen reasons sent as the body.
	 */
	@POST("/api/v1/pickups/{pickup_id}/cancel")
	public void cancelReasonPickup(@Path("pickup_id") String pickupId, @Body Reasons body, Callback<Response> cb);

	@POST("/api/v1/pickups/{id}/clone")
	public void clonePickup(@Path("id") String pickupId, Callback<Response> cb);

	/**
	 * Returns a Pickup showing the substitutions, which confirmPickup can then send with the same
	 * Preview body.
	 */
	@POST("/api/v1/pickups/{pickup_id}/preview")
	public void substitutionPreview(@Path("pickup_id") String pickupId, @Body Substitution.Preview body,
			Callback<Pickup> cb);

	// cart pickup

	@GET("/api/v3/cart-pickups?promos=true")
	public void getCarts(Callback<List<Cart>> cb);

	/**
	 * Reads one cart by store id on v1, while the other cart calls use v3 with promos=true.
	 */
	@GET("/api/v1/cart-pickups/{store_id}")
	public void getCart(@Path("store_id") String storeId, Callback<Cart> cb);

	/**
	 * Deletes the whole cart for the store. The product-scoped path below removes a single item.
	 */
	@DELETE("/api/v3/cart-pickups/{store_id}?promos=true")
	public void deleteCart(@Path("store_id") String storeId, Callback<Response> cb);

	/**
	 * The response is the updated Cart, including promotions because of promos=true.
	 */
	@POST("/api/v3/cart-pickups/{store_id}/items?promos=true")
	public void addToCart(@Path("store_id") String storeId, @Body Cart.AddRequest body, Callback<Cart> cb);

	@DELETE("/api/v3/cart-pickups/{store_id}/items/{product_id}?promos=true")
	public void removeFromCart(@Path("store_id") String storeId, @Path("product_id") String productId,
			Callback<Cart> cb);

	/**
	 * Attaches a payment card to this store's cart and returns the updated Cart.
	 */
	@POST("/api/v3/cart-pickups/{store_id}/payment-sources")
	public void addPaymentCard(@Path("store_id") String storeId, @Body Card body, Callback<Cart> cb);

	/**
	 * The card id fills the path as an int, the same as removeCard.
	 */
	@DELETE("/api/v3/cart-pickups/{store_id}/payment-sources/card/{card_id}")
	public void deletePaymentCard(@Path("store_id") String storeId, @Path("card_id") int cardId, Callback<Cart> cb);

	/**
	 * Posts the full LoyaltyCard, while the account-level createLoyaltyCard posts a CreateCard
	 * body.
	 */
	@POST("/api/v3/cart-pickups/{store_id}/loyalty-cards")
	public void addLoyaltyCardToCart(@Path("store_id") String storeId, @Body LoyaltyCard body, Callback<Cart> cb);

	@DELETE("/api/v3/cart-pickups/{store_id}/loyalty-cards/{loyalty_card_id}?promos=true")
	public void deleteLoyaltyCardFromCart(@Path("store_id") String storeId, @Path("loyalty_card_id") int loyaltyCardId,
			Callback<Cart> cb);

	/**
	 * The cpins query names the items whose gift wrap is toggled.
	 */
	@POST("/api/v1/cart-pickups/{store_id}/gift-wrap")
	public void toggleGiftWrap(@Path("store_id") String storeId, @Query("cpins") String cpins, Callback<Response> cb);

	/**
	 * Both handoff overloads send a PUT to one path. Java picks the overload by the body's static
	 * type, so HandoffRequest and ServiceHandoffRequest produce the same request shape with
	 * different JSON.
	 */
	@PUT("/api/v1/cart-pickups/{store_id}/handoff")
	public void handoff(@Path("store_id") String storeId, @Body HandoffRequest body, Callback<Response> cb);

	@PUT("/api/v1/cart-pickups/{store_id}/handoff")
	public void handoff(@Path("store_id") String storeId, @Body ServiceHandoffRequest body, Callback<Response> cb);

	/**
	 * Clears the cart's handoff; no body is needed.
	 */
	@DELETE("/api/v1/cart-pickups/{store_id}/handoff")
	public void deleteHandoff(@Path("store_id") String storeId, Callback<Response> cb);
	

	/**
	 * Keeps the cart, mirroring keepPickup for an existing pickup.
	 */
	@POST("/api/v3/cart-pickups/{store_id}/keep?promos=true")
	public void keepCart(@Path("store_id") String storeId, Callback<Response> cb);

	/**
	 * test and loc travel as query parameters beside the checkout body, and the response is the
	 * Cart after checkout.
	 */
	@POST("/api/v3/cart-pickups/{store_id}/checkout?promos=true")
	public void checkoutCart(@Path("store_id") String storeId, @Body Cart.Checkout body, @Query("test") boolean test,
			@Query("loc") String loc, Callback<Cart> cb);

	// Promotions
	@POST("/api/v1/account/claim-promotion/{promotion_code}")
	public void claimPromotion(@Path("promotion_code") String promotionCode, @Body PromoCode body,
			Callback<PromoCode> cb);

	/**
	 * Balances arrive as a JSON object, parsed into a map from string keys to integers.
	 */
	@GET("/api/v1/account/claimed-promotions/balances")
	public void promotionBalances(Callback<Map<String, Integer>> cb);

	/**
	 * The promo code is sent both in the path-scoped cart request as promo-code and alongside a
	 * Request body.
	 */
	@POST("/api/v3/cart-pickups/{csin}/promo?promos=true")
	public void claimPromotionFromCart(@Path("csin") String cartStoreId, @Query("promo-code") String promotionCode,
			@Body PromoCode.Request body, Callback<Cart> cb);

	// delivery

	@GET("/api/v2/pickups/{display_id}/delivery")
	public void fetchDeliveryForPickup(@Path("display_id") String pickupDisplayId, Callback<Delivery> cb);

	/**
	 * Adds delivery details to the cart and returns the updated Cart. deleteDelivery takes it off
	 * again.
	 */
	@POST("/api/v3/cart-pickups/{store_id}/delivery")
	public void addDelivery(@Path("store_id") String storeId, @Body Cart.Delivery body, Callback<Cart> cb);

	@DELETE("/api/v3/cart-pickups/{store_id}/delivery")
	public void deleteDelivery(@Path("store_id") String storeId, Callback<Cart> cb);

	/**
	 * Asks for a delivery quote for the cart identified by csin without changing the cart.
	 */
	@POST("/api/v3/cart-pickups/{csin}/quote")
	public void deliveryQuote(@Path("csin") String csin, @Body QuoteRequest body, Callback<QuoteResponse> cb);

	// payment
	@GET("/api/v1/retailers/{retailer}/payment-options")
	public void paymentOptionsForPickup(@Path("retailer") String retailer, @Query("pickup_id") String pickupId,
			Callback<PaymentOptions> cb);
	
	// payment

	@POST("/api/v1/payment/cc/valid-addresses")
	public void validAddresses(Callback<List<Address>> cb);

	/**
	 * Shares its body type with validateCard but hits the address-only endpoint. Both return a
	 * ValidateResponse.
	 */
	@POST("/api/v1/payment/cc/validate-address")
	public void validateAddress(@Body Card.BraintreeCard card, Callback<Card.ValidateResponse> cb);

	@POST("/api/v1/payment/cc/validate")
	public void validateCard(@Body Card.BraintreeCard card, Callback<Card.ValidateResponse> cb);

	/**
	 * Posts with no body and returns a Card.Token.
	 */
	@POST("/api/v1/tokens/single-use")
	public void singleUseToken(Callback<Card.Token> cb);

	/**
	 * Posts the Feedback body and returns only the raw response.
	 */
	@POST("/api/v1/feedback")
	public void feedback(@Body Feedback feedback, Callback<Response> cb);

	// handoff
	@POST("/api/v1/handoffs/{handoff_id}/reject")
	public void rejectHandoff(@Path("handoff_id") int handId, Callback<Response> cb);

	/**
	 * Accepts by int id on the same path pattern as rejectHandoff.
	 */
	@POST("/api/v1/handoffs/{handoff_id}/accept")
	public void acceptHandoff(@Path("handoff_id") int handId, Callback<Response> cb);

	/**
	 * Synchronous list of people a cart for csin can be handed to.
	 */
	@GET("/api/v1/handoffs/receivers")
	public List<HandoffParticipant> handoffReceivers(@Query("csin") String csin);

	// miscs

	@GET("/api/support/v1/client-test")
	public void testFlashMessage(Callback<Response> cb);

	/**
	 * Reads account data on v2 into the nested UserData type, not into User.
	 */
	@GET("/api/v2/account")
	public void getUserData(Callback<User.UserData> cb);

	/**
	 * Fetches the card validation table as a list.
	 */
	@GET("/api/v1/payments/validation-table")
	public void validationTable(Callback<List<CardValidation>> cb);
	
	/**
	 * The program id fills the path, and no body is sent.
	 */
	@POST("/api/v1/account/loyalty-programs/{programs_id}/enroll")
	public void enrollUserLoyaltyProgram(@Path("programs_id") String programsId, Callback<Response> cb);
	
	// retailers

	@GET("/api/v1/retailers")
	public void retailers(Callback<List<Retailer>> cb);

	/**
	 * Synchronous. The search text is sent as the loc parameter.
	 */
	@GET("/api/v1/stores/geo/cities")
	public List<Place> getCities(@Query("loc") String search);

	// stores

	@GET("/api/v3/stores")
	public void stores(@Query("csin") String csin, @Query("include") String include, Callback<List<Store>> cb);

	/**
	 * Synchronous overload of stores that sends only csin, without include.
	 */
	@GET("/api/v3/stores")
	public List<Store> stores(@Query("csin") String csin);

	// store list

	@GET("/api/v4/stores?include=popular")
	public void storeList(@Query("csin") String csin, Callback<StoreDetail> cb);

	/**
	 * Synchronous form of storeList where the caller sets include. The asynchronous one fixes
	 * include=popular.
	 */
	@GET("/api/v4/stores")
	public StoreDetail storeList(@Query("csin") String csin, @Query("include") String include);

	/**
	 * Sends the same four parameters to the same URL as nearbyStoresForSingleRetailer, so both
	 * produce identical requests.
	 */
	@GET("/api/v4/stores")
	public NearBy nearbyRetailers(@Query("loc") String loc, @Query("include") String include,
			@Query("retailer") String retailer, @Query("explode") String explode);

	/**
	 * Filters by csin instead of by retailer.
	 */
	@GET("/api/v4/stores")
	public NearBy nearbyStores(@Query("loc") String loc, @Query("include") String include, @Query("csin") String csin,
			@Query("explode") String explode);

	@GET("/api/v4/stores")
	public NearBy nearbyStoresForSingleRetailer(@Query("loc") String loc, @Query("include") String include,
			@Query("retailer") String retailer, @Query("explode") String explode);

	// instores
	@GET("/api/v1/bundles/{retailer}-deals")
	public Deals fetchDeals(@Query("fmt") String fmt, @Path("retailer") String retailerId);

	/**
	 * from and size are sent as strings here, while the search calls send them as ints.
	 */
	@GET("/api/v5/instores")
	public ProductData fetchDealsProducts(@Query("csin") String csin, @Query("from") String from,
			@Query("size") String size, @Query("cpin") String cpin, @Query("include") String include);

	/**
	 * The QueryMap adds any extra query pairs next to csin and the fixed include.
	 */
	@GET("/api/v5/instores?include=products,stores")
	public ProductData productDetails(@Query("csin") String storeId, @QueryMap Map<String, String> options);

	/**
	 * Synchronous count of matches for q near loc.
	 */
	@GET("/api/v5/instores/count")
	public SearchResponse getCount(@Query("loc") String loc, @Query("q") String q);

	/**
	 * The facet variants all POST to instores with include=facets. They differ only in scoping: by
	 * loc, by retailer, by store csin, or by category path. The Filter is sent as the body.
	 */
	@POST("/api/v5/instores?include=facets")
	public ProductData facets(@Query("from") int from, @Query("size") int size, @Query("q") String searchTerm,
			@Query("loc") String loc, @Body Filter filter);

	@POST("/api/v5/instores?include=facets")
	public ProductData facetsInRetailer(@Query("retailer") String retailer, @Query("from") int from,
			@Query("size") int size, @Query("q") String q, @Query("cpin") String cpin, @Query("loc") String loc,
			@Body Filter filter);

	@POST("/api/v5/instores?include=facets")
	public ProductData facetsInStore(@Query("csin") String csin, @Query("from") int from, @Query("size") int size,
			@Query("q") String q, @Query("cpin") String cpin, @Query("loc") String loc, @Body Filter filter);

	@POST("/api/v5/instores?include=facets")
	public ProductData facetsByCategory(@Query("csin") String csin, @Query("path") String path, @Query("q") String q,
			@Query("from") int from, @Query("size") int size, @Body Filter filter);

	/**
	 * Synchronous page of a mall's stores and products, from from with size entries.
	 */
	@GET("/api/v5/instores?include=stores,products,meta,others")
	public Mall mallStoreList(@Query("csin") String csin, @Query("from") int from, @Query("size") int size);

	/**
	 * Popular and purchased products both read v3 store paths with the same include set.
	 */
	@GET("/api/v3/instores/store/{store_id}/popular?include=products,stores")
	public ProductData popularProducts(@Path("store_id") String storeId);

	@GET("/api/v3/instores/store/{store_id}/user/purchased?include=products,stores")
	public ProductData purchasedProducts(@Path("store_id") String storeId);

	/**
	 * Pages items bought together with cpin in store csin.
	 */
	@GET("/api/v5/instores/also-bought?include=stores,products,meta")
	public ProductData alsoBought(@Query("csin") String csin, @Query("from") int from, @Query("size") int size, @Query("cpin") String cpin);

	/**
	 * The second argument fills the {type} path segment, and retailer is sent as a query
	 * parameter.
	 */
	@GET("/api/v4/instores/store/{store_id}/category-tree/{type}")
	public List<Category> categories(@Path("store_id") String csin, @Path("type") String from,
			@Query("retailer") String retailer);

	/**
	 * Without a {type} segment; the branch is chosen by the path query parameter.
	 */
	@GET("/api/v4/instores/store/{store_id}/category-tree")
	public List<Category> subcategories(@Path("store_id") String csin, @Query("path") String path,
			@Query("retailer") String retailer);

	/**
	 * Page size is fixed at 10 in the URL.
	 */
	@POST("/api/v5/instores/substitute?size=10&include=stores,products")
	public void fetchSubstitution(@Body Substitution.Patch body, Callback<Substitution> cb);

	// instores suggestion
	@GET("/api/v2/instores/store/{store_id}/suggest")
	public void suggest(@Path("store_id") String storeId, @Query("q") String q, @Query("path") String parentPath, Callback<List<Suggestion>> cb);

	/**
	 * Overload without a store. The second argument is sent as loc.
	 */
	@GET("/api/v2/instores/suggest")
	public void suggest(@Query("q") String q, @Query("loc") String searchTerm, Callback<List<Suggestion>> cb);
	
	/**
	 * The search variants POST to instores, and the caller sets include. They mirror the facet
	 * calls' scoping.
	 */
	@POST("/api/v5/instores")
	public ProductData searchProducts(@Query("from") int from, @Query("size") int size, @Query("q") String searchTerm,
			@Query("loc") String loc, @Query("include") String include, @Body Filter filter);

	@POST("/api/v5/instores")
	public ProductData searchProductsInRetailer(@Query("retailer") String retailer, @Query("from") int from,
			@Query("size") int size, @Query("q") String q, @Query("cpin") String cpin, @Query("loc") String loc,
			@Query("include") String include, @Body Filter filter);

	@POST("/api/v5/instores")
	public ProductData searchProductsInStore(@Query("csin") String csin, @Query("from") int from,
			@Query("size") int size, @Query("q") String q, @Query("cpin") String cpin, @Query("loc") String loc,
			@Query("include") String include, @Body Filter filter);

	@POST("/api/v5/instores")
	public ProductData searchProductsByFacets(@Query("csin") String csin, @Query("q") String q,
			@Query("from") int from, @Query("size") int size, @Query("include") String include, @Body Filter filter);

	/**
	 * Declares no body, unlike the other search variants.
	 */
	@POST("/api/v5/instores")
	public ProductData searchCategoryProducts(@Query("csin") String csin, @Query("path") String path,
			@Query("from") int from, @Query("size") int size, @Query("include") String includeOpt);

	@POST("/api/v5/instores")
	public ProductData searchProductsByCategory(@Query("csin") String csin, @Query("path") String path,
			@Query("q") String q, @Query("from") int from, @Query("size") int size, @Query("include") String includeOpt,
			@Body Filter filter);
}
