/*
 * Keeps the user's payment cards, loyalty cards, billing addresses and loyalty programs in memory,
 * and runs the REST calls that change them, reporting progress as events through broadcast or the
 * app event bus. Adding a payment card is a chain of callbacks: an address check, an optional
 * server card check, a single-use token fetch, posting the card to the tokenizing endpoint, and
 * then saving the returned token on the server. mPendingCard carries the raw card through that
 * chain, so calling addNewCard again before the chain ends replaces the card that the later steps
 * read. Loyalty programs are loaded lazily from the injected RetailerCache.
 */
package com.elvetro.nElvetro.model;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.Card.BraintreeCard;
import com.elvetro.nElvetro.model.Card.Token;
import com.elvetro.nElvetro.model.Card.TokenexCard;
import com.elvetro.nElvetro.model.Card.TokenexRequest;
import com.elvetro.nElvetro.model.Card.TokenexResponse;
import com.elvetro.nElvetro.model.Card.ValidateResponse;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Built with analytics and the cart manager. mRetailerCache is set only afterwards, by member
 * injection, so loyalty program lookups depend on that step having run.
 */
public class CardList extends Model {

    public static Address mTemporaryAddress;
    /**
     * IDENTITY naming keeps JSON keys exactly equal to the Java field names, such as Data,
     * SingleUseAuthCode and Success on the tokenizing request and response.
     */
    private static final Gson sGson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
    private static final String TAG = "CardList";
    private final Analytics mAnalytics;
    private final CartManager mCartManager;
    private List<Card> mCards = new ArrayList<>();
    /**
     * The raw card being added. addNewCard sets it, each later step of the add chain reads it, and
     * it is cleared after the token is saved or by clear.
     */
    private Card mPendingCard;
    private List<LoyaltyProgram> mLoyaltyPrograms = new ArrayList<>();
    private List<LoyaltyCard> mLoyaltyCards = new ArrayList<>();
    private List<Address> mAddressList = new ArrayList<>();
    /**
     * Raw card text held by persistCardData until that method is called again; in this class only
     * the getters read these fields.
     */
    private String ccNumber;
    private String ccExpiry;
    private String ccCvv;

    // Injected by Dagger.
    @Inject
    transient RetailerCache mRetailerCache;

    public CardList(Analytics analytics, CartManager cartManager) {
        mAnalytics = analytics;
        mCartManager = cartManager;
    }

    /**
     * Resets only the payment cards and the pending card. Loyalty cards, addresses and the
     * persisted card text are kept, and the last event tells listeners the card list is no longer
     * loaded.
     */
    public void clear() {
        broadcast("card", Type.Clear, Status.InProgress);
        mCards.clear();
        mPendingCard = null;
        broadcast("card", Type.Clear, Status.Success);
        broadcast(null, Type.CardState, Status.NotLoaded, true);
    }

    public List<Card> getCards() {
        return mCards;
    }

    /**
     * Keeps the given list itself, not a copy, so expired cards are also removed from the caller's
     * list. The list must allow iterator.remove.
     */
    public void setCards(List<Card> cards) {
        mCards = cards;

        // Remove expired cards.
        Iterator<Card> iterator = mCards.iterator();

        while (iterator.hasNext()) {
            Card card = iterator.next();
            if (card.isExpired()) {
                iterator.remove();
            }
        }

        broadcast("card", Type.Fetch, Status.Success);
        broadcast(null, Type.CardState, Status.Loaded, true);
    }

    public List<Address> getAddress() {
        return mAddressList;
    }

    /**
     * Rebuilds the list in input order: first the valid addresses that are not delivery ones, then
     * the valid card billing addresses, with no duplicate removal. Because getBestAddress uses
     * entry 0, a saved non-delivery address wins over any card address.
     */
    public void setAddress(List<Address> addresses, List<Card> cards) {
        mAddressList = new ArrayList<>();
        Stream.of(addresses).forEach(a -> {
            if (validateAddress(a) && !a.isDelivery()) {
                mAddressList.add(a);
            }
        });
        Stream.of(cards).forEach(c -> {
            if (validateAddress(c.getAddress())) {
                mAddressList.add(c.getAddress());
            }
        });
        broadcast("address", Type.FetchAddress, Status.Success);
    }

    public List<LoyaltyCard> getLoyaltyCards() {
        return mLoyaltyCards;
    }

    /**
     * An address counts as complete when line1, city, state, zip and country are all non-null.
     * Empty strings pass, and line2 is not checked.
     */
    private boolean validateAddress(Address a) {
        return a != null && a.getCity() != null && a.getCountry() != null && a.getZip() != null && a.getState() != null && a.getLine1() != null;
    }

    /**
     * Stores the list as given, with no filtering or expiry check.
     */
    public void setLoyaltyCards(List<LoyaltyCard> loyaltyCards) {
        mLoyaltyCards = loyaltyCards;

        broadcast("loyaltycard", Type.Fetch, Status.Success);
        broadcast(null, Type.CardState, Status.Loaded, true);
    }

    /**
     * Starts the add chain. The argument's static type selects the private network overload of
     * validateAddress, not the boolean completeness check.
     */
    public void addNewCard(Card card) {
        mPendingCard = card;

        BraintreeCard braintreeCard = new BraintreeCard(card);
        validateAddress(braintreeCard);
    }

    /**
     * Formats entry 0 as line1,city,state,zip, joined by commas with no spaces; for example the
     * parts L, C, S and Z give "L,C,S,Z". Returns null when the list is empty.
     */
    public String getBestAddress() {
        String address = null;
        if (mAddressList.size() != 0) {
            Address a = mAddressList.get(0);
            address = String.format("%s,%s,%s,%s", a.getLine1(), a.getCity(), a.getState(), a.getZip());
        }
        return address;
    }

    /**
     * First network step of the chain. A verified address with no suggestion continues the chain.
     * Any suggested address sends an Error event that carries the suggestion. Otherwise a Failure
     * event is sent.
     */
    private void validateAddress(final BraintreeCard braintreeCard) {
        broadcast("card", Type.ValidateAddress, Status.InProgress);

        ElvetroApi.getClient().validateAddress(braintreeCard, new Callback<ValidateResponse>() {
            @Override
            public void success(ValidateResponse validateResponse, Response response) {
                Log.d(TAG, Elvetro.getApp().getGson().toJson(validateResponse));
                if (validateResponse.suggestedAddress == null && validateResponse.addressVerified) {
                    broadcast("card", Type.ValidateAddress, Status.Success);

                    // proceed with adding the card
                    addCardWithCurrentAddress(braintreeCard);
                } else if (validateResponse.suggestedAddress != null) {
                    // suggest an address to user
                    Event event = new Event<>("card", Type.ValidateAddress, Status.Error);
                    // This branch ends the chain but leaves mPendingCard set. The bundle copies
                    // the pending card's name, number, CVV and expiry, plus the type from
                    // braintreeCard, for whoever handles the event.
                    event.object = validateResponse.suggestedAddress;
                    event.data = new Bundle();
                    event.data.putBoolean("verified", validateResponse.addressVerified);
                    event.data.putString("firstName", mPendingCard.getFirstName());
                    event.data.putString("lastName", mPendingCard.getLastName());
                    event.data.putString("number", mPendingCard.getNumber());
                    event.data.putString("cvv", mPendingCard.getCvv());
                    event.data.putInt("expMonth", mPendingCard.getExpMonth());
                    event.data.putInt("expYear", mPendingCard.getExpYear());
                    event.data.putString("type", braintreeCard.type);
                    Elvetro.getApp().getEventBus().event(event);
                } else {
                    // error to user
                    Event event = new Event<>("card", Type.ValidateAddress, Status.Failure);
                    Elvetro.getApp().getEventBus().event(event);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("card", Type.ValidateAddress, Status.Failure);
            }
        });
    }

    /**
     * Card types whose CardValidation entry sets skipGatewayValidation skip the server card check.
     * For them the expiry becomes month 12 of 2099 ("12/99" in the request) and the CVV becomes
     * "123", on both the pending card and the request. A type for which getByType gives null takes
     * the server check.
     */
    private void addCardWithCurrentAddress(final BraintreeCard braintreeCard) {
        CardValidation cardValidation = CardValidation.getByType(braintreeCard.type);
        if (cardValidation != null && cardValidation.skipGatewayValidation) {
            mPendingCard.setExpMonth(12);
            mPendingCard.setExpYear(2099);
            mPendingCard.setCvv("123");
            braintreeCard.expirationDate = "12/99";
            braintreeCard.cvv = "123";
            getSingleUseToken(braintreeCard);
        } else {
            validateCardOnServer(braintreeCard);
        }
    }

    /**
     * On success the server's reported type overwrites braintreeCard.type, and that type is the
     * one sent on to the tokenizing endpoint. Field errors arrive as an Error event with the error
     * object attached; transport failures give Failure.
     */
    private void validateCardOnServer(final BraintreeCard braintreeCard) {
        mAnalytics.segmentEvent("Validate Credit Card", "type", braintreeCard.type);

        broadcast("card", Type.Validate, Status.InProgress);
        ElvetroApi.getClient().validateCard(braintreeCard, new Callback<ValidateResponse>() {
            @Override
            public void success(ValidateResponse cardResponse, Response response) {
                if (cardResponse.errors == null) {
                    broadcast("card", Type.Validate, Status.Success);
                    braintreeCard.type = cardResponse.type;
                    getSingleUseToken(braintreeCard);
                } else {
                    mAnalytics.segmentEvent("Error Save Credit Card", "type", braintreeCard.type);
                    Event event = new Event<>("card", Type.Validate, Status.Error);
                    event.object = cardResponse.errors;
                    Elvetro.getApp().getEventBus().event(event);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mAnalytics.segmentEvent("Error Save Credit Card", "type", braintreeCard.type);
                broadcast("card", Type.Validate, Status.Failure);
            }
        });
    }

    /**
     * The token reply holds both the single-use auth code and the URL of the tokenizing service,
     * and both are passed on unchanged.
     */
    private void getSingleUseToken(final BraintreeCard braintreeCard) {
        broadcast("card", Type.GetToken, Status.InProgress);
        ElvetroApi.getClient().singleUseToken(new Callback<Token>() {
            @Override
            public void success(Token token, Response response) {
                broadcast("card", Type.GetToken, Status.Success);
                sendToTokenex(braintreeCard, token.token, token.url);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("card", Type.GetToken, Status.Failure);
            }
        });
    }

    /**
     * Builds the payload from two sources. Name, street, city, state, zip and type come from
     * braintreeCard, while number, CVV, expiry and line2 come from mPendingCard.
     */
    private void sendToTokenex(final BraintreeCard braintreeCard, String authToken, String tokenUrl) {
        // Verify a card is pending
        if (mPendingCard == null) {
            broadcast("card", Type.Add, Status.Failure);
            return;
        }

        TokenexCard tokenexCard = new TokenexCard();
        tokenexCard.firstName = braintreeCard.firstName;
        tokenexCard.lastName = braintreeCard.lastName;
        tokenexCard.no = mPendingCard.getNumber();
        tokenexCard.verif = mPendingCard.getCvv();
        tokenexCard.type = braintreeCard.type;
        // Takes the last four characters; for example 4111111111111111 gives 1111. A number
        // shorter than four characters throws.
        tokenexCard.last4 = tokenexCard.no.substring(tokenexCard.no.length() - 4);
        tokenexCard.expMonth = mPendingCard.getExpMonth();
        tokenexCard.expYear = mPendingCard.getExpYear();
        tokenexCard.address = new Address();
        tokenexCard.address.setLine1(braintreeCard.street1);
        tokenexCard.address.setLine2(mPendingCard.getAddress().getLine2());
        tokenexCard.address.setCity(braintreeCard.city);
        tokenexCard.address.setState(braintreeCard.state);
        tokenexCard.address.setZip(braintreeCard.zipcode);
        // The billing address always goes out as US, with the apt or suite typed on the card.
        tokenexCard.address.setCountry("US");

        final TokenexCard tempCard = tokenexCard;

        TokenexRequest request = new TokenexRequest();
        // The card JSON is nested as a string inside Data, and the whole request is then
        // serialized again for sending.
        request.Data = sGson.toJson(tokenexCard);
        request.SingleUseAuthCode = authToken;
        broadcast("card", Type.SendToken, Status.InProgress);
        ElvetroApi.getTokenexClient(tokenUrl).saveCard(sGson.toJson(request), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                try {
                    // Lines are joined with no separator, so the regex below sees a single line
                    // even though its dot does not match newlines.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                    }
                    String jsonStr = out.toString();
                    // Keeps only the text inside the last parenthesized group, which unwraps a
                    // callback-wrapped reply; for example cb({"Success":true}) becomes
                    // {"Success":true}. If there are no parentheses, the text stays unchanged.
                    String json = jsonStr.replaceAll(".*\\(([^\\)]*)\\).*", "$1");

                    // An empty body makes Gson return null. Reading Success then throws
                    // NullPointerException, which the catch below turns into a SendToken Failure.
                    TokenexResponse tokenexResponse = sGson.fromJson(json, TokenexResponse.class);
                    if (tokenexResponse.Success) {
                        broadcast("card", Type.SendToken, Status.Success);
                        saveCardToken(tempCard, tokenexResponse);
                    } else {
                        broadcast("card", Type.SendToken, Status.Failure);
                    }
                } catch (IOException | NullPointerException e) {
                    broadcast("card", Type.SendToken, Status.Failure);
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("card", Type.SendToken, Status.Failure);
            }
        });
    }

    /**
     * Removes the raw number and CVV from the payload and puts the returned token in their place.
     * The payload is then sent with the signature and reference number from the same response.
     */
    private void saveCardToken(final TokenexCard tokenexCard, final TokenexResponse tokenexResponse) {
        tokenexCard.no = null;
        tokenexCard.verif = null;
        tokenexCard.token = tokenexResponse.Token;

        // Read now, because the success callback nulls mPendingCard.
        final String type = mPendingCard.getType();

        mAnalytics.segmentEvent("Save Credit Card", "type", type);
        broadcast("card", Type.Add, Status.InProgress);
        ElvetroApi.getClient().createCard(tokenexCard, tokenexResponse.Signature, tokenexResponse.ReferenceNumber, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // Checked because clear may have reset mPendingCard while the call was running.
                if (mPendingCard != null) {
                    // Null CC details for security.
                    mPendingCard.setNumber(null);
                    mPendingCard.setCvv(null);
                    mPendingCard = null;
                }

                mAnalytics.segmentEvent("Saved Credit Card", "type", type);
                // Update current user with name if still empty
                User currentUser = Elvetro.getApp().currentUser();
                // Only a null or empty first name is filled in. The last name is overwritten at
                // the same time, and saveAccount persists both.
                if (currentUser.getFirstName() == null || currentUser.getFirstName().equals("")) {
                    currentUser.setFirstName(tokenexCard.firstName);
                    currentUser.setLastName(tokenexCard.lastName);
                    currentUser.saveAccount();
                }

                broadcast("card", Type.Add, Status.Success);
                Elvetro.getApp().currentUser().fetchAccount();
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("card", Type.Add, Status.Failure);
            }
        });
    }

    /**
     * On success the new card is appended to the in-memory list. Its retailer and id go out in a
     * Bundle under the same keys that addLoyaltyCardToCart reads.
     */
    public void createLoyaltyCard(LoyaltyCard.CreateCard loyaltyCard) {
        broadcast("loyalty", Type.Add, Status.InProgress);

        ElvetroApi.getClient().createLoyaltyCard(loyaltyCard, new Callback<LoyaltyCard>() {
            @Override
            public void success(LoyaltyCard loyaltyCard, Response response) {
                getLoyaltyCards().add(loyaltyCard);
                Bundle b = new Bundle();
                b.putString("retailer", loyaltyCard.getRetailer());
                b.putInt("id", loyaltyCard.getId());
                broadcast("loyalty", Type.Add, Status.Success, b);
                Elvetro.getApp().currentUser().fetchAccount();
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("loyalty", Type.Add, Status.Failure);
            }
        });
    }

    /**
     * No InProgress event is sent here; only the outcome is broadcast.
     */
    public void enrollUser(String loyaltyProgramId) {
        ElvetroApi.getClient().enrollUserLoyaltyProgram(loyaltyProgramId, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                broadcast("loyalty", Type.EnrollLoyaltyProgram, Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("loyalty", Type.EnrollLoyaltyProgram, Status.Failure);
            }
        });
    }

    /**
     * The local list changes only after the server confirms, and every card with a matching id is
     * removed.
     */
    public void removeCard(final int cardId) {
        mAnalytics.segmentEvent("Remove Credit Card", "id", cardId);

        broadcast("card", Type.Remove, Status.InProgress);
        ElvetroApi.getClient().removeCard(cardId, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Iterator<Card> iterator = mCards.iterator();

                while (iterator.hasNext()) {
                    if (iterator.next().getId() == cardId) {
                        iterator.remove();
                    }
                }
                broadcast("card", Type.Remove, Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("card", Type.Remove, Status.Failure);

                // Only an HTTP 409 adds a toast after the Failure event. Network, conversion and
                // unexpected errors only broadcast Failure.
                switch (error.getKind()) {
                    case HTTP: {
                        if (error.getResponse().getStatus() == 409) {
                            Toast.makeText(Elvetro.getApp(), R.string.error_code_message_409, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                    case NETWORK:
                    case CONVERSION:
                    case UNEXPECTED:
                        break;
                }
            }
        });
    }

    /**
     * Follows the same pattern as removeCard, but for loyalty cards and without the 409 toast.
     */
    public void removeLoyaltyCard(final int cardId) {
        mAnalytics.segmentEvent("Remove Loyalty Card", "id", cardId);

        broadcast("loyaltycard", Type.Remove, Status.InProgress);
        ElvetroApi.getClient().removeLoyaltyCard(cardId, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Iterator<LoyaltyCard> iterator = mLoyaltyCards.iterator();

                while (iterator.hasNext()) {
                    if (iterator.next().getId() == cardId) {
                        iterator.remove();
                    }
                }
                broadcast("loyaltycard", Type.Remove, Status.Success);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("loyaltycard", Type.Remove, Status.Failure);
            }
        });
    }

    /**
     * Reads id and retailer from the Bundle, as created by createLoyaltyCard's success event, and
     * sends only those two fields. A missing id key reads as 0. On success the returned cart is
     * stored for this store.
     */
    public void addLoyaltyCardToCart(final String storeId, Bundle loyaltyCard) {
        LoyaltyCard lCard = new LoyaltyCard();
        lCard.setId(loyaltyCard.getInt("id"));
        lCard.setRetailer(loyaltyCard.getString("retailer"));
        broadcast("loyalty", Type.AddLoyaltyCardToCart, Status.InProgress);
        ElvetroApi.getClient().addLoyaltyCardToCart(storeId, lCard, new Callback<Cart>() {

            @Override
            public void success(Cart cart, Response response) {
                broadcast("loyalty", Type.AddLoyaltyCardToCart, Status.Success);
                mCartManager.updateCart(storeId, cart);
            }

            @Override
            public void failure(RetrofitError error) {
                broadcast("loyalty", Type.AddLoyaltyCardToCart, Status.Failure);
            }
        });
    }

    public void deleteLoyaltyCardFromCart(final String storeId, int id) {
        ElvetroApi.getClient().deleteLoyaltyCardFromCart(storeId, id, new Callback<Cart>() {

            @Override
            public void success(Cart curCart, Response response) {
                broadcast("loyalty", Type.DeleteLoyaltyCardFromCart, Status.Success);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                broadcast("loyalty", Type.DeleteLoyaltyCardFromCart, Status.Failure);
            }
        });
    }

    /**
     * Stores the returned cart for the store before broadcasting Success; deletePaymentCard does
     * these two steps in the reverse order.
     */
    public void addPaymentCard(final String storeId, Card card) {
        ElvetroApi.getClient().addPaymentCard(storeId, card, new Callback<Cart>() {
            @Override
            public void success(Cart cart, Response response) {
                mCartManager.updateCart(storeId, cart);
                broadcast("card", Type.AddPaymentCard, Status.Success);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                broadcast("card", Type.AddPaymentCard, Status.Failure);
            }
        });
    }

    public void deletePaymentCard(final String storeId, int id) {
        ElvetroApi.getClient().deletePaymentCard(storeId, id, new Callback<Cart>() {
            @Override
            public void success(Cart cart, Response response) {
                broadcast("card", Type.DeletePaymentCard, Status.Success);
                mCartManager.updateCart(storeId, cart);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                broadcast("card", Type.DeletePaymentCard, Status.Failure);
            }
        });
    }

    /**
     * Lazy load: an empty list triggers a reload from mRetailerCache, so an empty cache result is
     * fetched again on every call. This needs member injection to have set mRetailerCache.
     */
    public List<LoyaltyProgram> getLoyaltyPrograms() {
        if (mLoyaltyPrograms.isEmpty()) {
            mLoyaltyPrograms = mRetailerCache.getLoyaltyPrograms();
        }
        return mLoyaltyPrograms;
    }

    public LoyaltyProgram getLoyaltyProgram(String id) {
        if (mLoyaltyPrograms.isEmpty()) {
            mLoyaltyPrograms = mRetailerCache.getLoyaltyPrograms();
        }
        for (LoyaltyProgram p : mLoyaltyPrograms) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Only the argument is lowercased, so stored names match only if they are already lowercase;
     * for example "ABC" finds a program whose retailer is "abc". A null argument throws.
     */
    public LoyaltyProgram getLoyaltyProgramFromRetailer(String retailer) {
        if (mLoyaltyPrograms.isEmpty()) {
            mLoyaltyPrograms = mRetailerCache.getLoyaltyPrograms();
        }
        for (LoyaltyProgram p : mLoyaltyPrograms) {
            if (p.getRetailer().equals(retailer.toLowerCase())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match, unlike getLoyaltyProgramFromRetailer. The first match wins.
     */
    public LoyaltyCard getLoyaltyCard(String retailer) {
        for (LoyaltyCard card : mLoyaltyCards) {
            if (card.getRetailer().equals(retailer)) {
                return card;
            }
        }
        return null;
    }

    /**
     * An id of 0 returns null at once, without scanning the list.
     */
    public LoyaltyCard getLoyaltyCard(int id) {
        if (id != 0) {
            for (LoyaltyCard card : mLoyaltyCards) {
                if (card.getId() == id) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first card with a matching id, or null.
     */
    public Card getCard(int cardId) {
        for (Card card : mCards) {
            if (card.getId() == cardId) {
                return card;
            }
        }

        return null;
    }

    /**
     * Stores the three strings as given, with no checks.
     */
    public void persistCardData(String ccNumber, String ccExpiry, String ccCvv) {
        this.ccNumber = ccNumber;
        this.ccExpiry = ccExpiry;
        this.ccCvv = ccCvv;
    }

    public String getCcNumber() {
        return ccNumber;
    }

    public String getCcExpiry() {
        return ccExpiry;
    }

    public String getCcCvv() {
        return ccCvv;
    }

}
