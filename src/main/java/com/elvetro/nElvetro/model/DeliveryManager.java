/*
 * Keeps one delivery quote per store in the app's shared preferences, stored as Gson JSON under
 * DELIVERY_QUOTE plus the store id, and keeps the list of delivery addresses fetched from the API.
 * Reads go through getDeliveryQuote, which also calls refreshDelivery to re-request the quote in
 * the background once its expiry time has passed. updateDelivery sends the same request without
 * the expiry check and broadcasts an update. Saving, disabling and enabling all rewrite the same
 * key, and both request callbacks check hasDelivery again before saving, so a quote deleted in the
 * meantime is not written back.
 */
package com.elvetro.nElvetro.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeliveryManager extends Model {

    private static final String TAG = "DeliveryManager";

    /**
     * Key prefix for saved quotes: store "42" is saved under "delivery_quote_42". flush removes
     * every key that contains this text anywhere, not only at the start.
     */
    public static final String DELIVERY_QUOTE = "delivery_quote_";

    //Delivery List를 GET 할 때 사용
    private List<AddressPlace> mAddressList = new ArrayList<>();

    @Inject
    CardList cardList;

    public DeliveryManager() {
        // Injection runs inside the constructor, so cardList is already filled when construction
        // ends.
        Elvetro.getApp().getScope().inject(this);//의존성 주입
    }

    /**
     * Each successful fetch replaces the list with a new object and never edits it in place, so a
     * list obtained earlier keeps its old contents.
     */
    public List<AddressPlace> getAddressList() {
        return mAddressList;
    }

    //내부 preference에 encoding하여 저장한다.
    public void saveDeliveryQuote(QuoteResponse quoteResponse, String storeId) {
        // Overwrites any quote already saved for this store. apply() writes to disk
        // asynchronously, but later reads from the same preferences see the new value at once.
        String quoteResponseJson = Elvetro.getApp().getGson().toJson(quoteResponse);

        SharedPreferences prefs = Elvetro.getApp().getPreference();//shared preference에서 받아옴
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.format("%s%s", DELIVERY_QUOTE, storeId), quoteResponseJson);
        editor.apply();
    }

    //저장된 견적을 불러오고 만료되었으면 갱신을 요청한다
    public QuoteResponse getDeliveryQuote(String storeId) {
        SharedPreferences prefs = Elvetro.getApp().getPreference();
        // A missing key falls back to "{}", which Gson turns into a QuoteResponse with every field
        // at its default. A quote is therefore returned even when none was saved, and only
        // hasDelivery tells the two cases apart.
        String quoteResponseJson = prefs.getString(String.format("%s%s", DELIVERY_QUOTE, storeId), "{}");//없다면 비어있는 걸로

        Type type = new TypeToken<QuoteResponse>() {
        }.getType();
        QuoteResponse quoteResponse = Elvetro.getApp().getGson().fromJson(quoteResponseJson, type);//string 형태의 것을 quoteresponse object로 바꾼다
        // The refresh is asynchronous, so this returns the stored quote even when it has expired;
        // the renewed quote shows up only on a later read.
        refreshDelivery(storeId, quoteResponse);
        return quoteResponse;
    }

    //쉐어드 프리퍼런스에 있는 퀵리스폰스 데이터 삭제
    public boolean deleteDeliveryQuote(String storeId) {
        SharedPreferences prefs = Elvetro.getApp().getPreference();

        // Returns true only when a quote was actually removed; false means nothing was saved for
        // this store.
        if (prefs.contains(String.format("%s%s", DELIVERY_QUOTE, storeId))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(String.format("%s%s", DELIVERY_QUOTE, storeId));
            editor.apply();
            return true;
        }

        return false;
    }

    //비활성화 시킬 때 사용
    public QuoteResponse disableDeliveryQuote(QuoteResponse quoteResponse, String storeId) {
        // Changes the caller's object as well as the stored copy, and returns that same instance.
        quoteResponse.isDisabled = true;

        String quoteResponseJson = Elvetro.getApp().getGson().toJson(quoteResponse);
        SharedPreferences prefs = Elvetro.getApp().getPreference();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.format("%s%s", DELIVERY_QUOTE, storeId), quoteResponseJson);
        editor.apply();

        return quoteResponse;
    }

    //활성화 시킬 때 사용
    public QuoteResponse enableDeliveryQuote(QuoteResponse quoteResponse, String storeId) {
        // Mirror of disableDeliveryQuote: the passed object is changed, saved under the same key
        // and returned.
        quoteResponse.isDisabled = false;

        String quoteResponseJson = Elvetro.getApp().getGson().toJson(quoteResponse);
        SharedPreferences prefs = Elvetro.getApp().getPreference();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.format("%s%s", DELIVERY_QUOTE, storeId), quoteResponseJson);
        editor.apply();

        return quoteResponse;
    }

    //delivery info 여부 알려줌 (get)
    public boolean hasDelivery(String storeId) {
        SharedPreferences prefs = Elvetro.getApp().getPreference();
        return prefs.contains(String.format("%s%s", DELIVERY_QUOTE, storeId));
    }

    /**
     * Removes the saved quotes of all stores and leaves every other preference in place.
     */
    public void flush() {
        SharedPreferences prefs = Elvetro.getApp().getPreference();

        //Modification to the returned Map will not affect the Preferences,
        //and vice-versa.
        Map<String, ?> keys = Elvetro.getApp().getPreference().getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            // Each matching key is removed and applied through its own editor.
            if (entry.getKey().contains(DELIVERY_QUOTE)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(entry.getKey());
                editor.apply();
            }
        }
    }

    //delivery address Get함수(주소지 리스트)
    public void fetchAddress() {
        ElvetroApi.getClient().getAddress(new Callback<List<AddressPlace>>() {
            @Override
            public void success(List<AddressPlace> addressList, Response response) {
                // The list is cleared before the null check, so a null body leaves an empty list
                // and sends no broadcast. A failed request keeps the old list.
                mAddressList = new ArrayList<>();
                if (addressList != null) {
                    // Only addresses whose isDelivery() is true are kept.
                    mAddressList = Stream.of(addressList)
                            .filter(value -> value.isDelivery())
                            .collect(Collectors.toList());

                    broadcast("address", com.elvetro.nElvetro.event.Type.Fetch, Status.Success);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    //저장된 주소 삭제
    public void removeSavedAddress(AddressPlace address, String storeId) {
        ElvetroApi.getClient().removeAddress(address.getAddressId(), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.d("Address", "Deleted");

                //Remove delivery functionality if current delivery address is deleted
                if (hasDelivery(storeId)) {
                    // The deleted address's name is compared with the addressName saved on this
                    // store's quote, and only a match drops the quote and broadcasts a delivery
                    // Delete. Reading the quote through getDeliveryQuote can also start a refresh
                    // request if the quote has expired.
                    String addressName = getDeliveryQuote(storeId).addressName;
                    if (addressName != null && address.getName().equals(addressName)) {
                        deleteDeliveryQuote(storeId);
                        broadcast("delivery", com.elvetro.nElvetro.event.Type.Delete, Status.Success);
                    }
                }

                // The list is fetched again after every successful delete, so address listeners
                // get a Fetch broadcast once a non-null list arrives.
                fetchAddress();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Address", "Deletion Failed");
            }
        });
    }

    //현재 날짜 기준이다 이전의 것 -> refresh
    public void refreshDelivery(String storeId, QuoteResponse OldQuoteResponse) {
        // expiresAt is parsed and shifted into the device's zone. isBeforeNow compares instants,
        // so an unexpired quote makes no network call at all.
        DateTimeZone timeZone = DateTimeZone.getDefault();
        DateTime expiry = DateTime.parse(OldQuoteResponse.expiresAt).toDateTime(timeZone);
        if (expiry.isBeforeNow()) {
            // The stored request is sent again unchanged to the same siteId.
            final QuoteRequest quoteRequest = OldQuoteResponse.quoteRequest;
            ElvetroApi.getClient().deliveryQuote(OldQuoteResponse.siteId, quoteRequest, new Callback<QuoteResponse>() {
                @Override
                public void success(QuoteResponse quoteResponse, Response response) {
                    // The request, address name, phone, note and disabled flag are copied from the
                    // old quote, so the saved quote keeps them whatever the server returns. Unlike
                    // updateDelivery, no broadcast is sent.
                    if (!hasDelivery(storeId)) return;
                    quoteResponse.quoteRequest = quoteRequest;
                    quoteResponse.addressName = OldQuoteResponse.addressName;
                    quoteResponse.phoneNumber = OldQuoteResponse.phoneNumber;
                    quoteResponse.note = OldQuoteResponse.note;
                    quoteResponse.isDisabled = OldQuoteResponse.isDisabled;

                    saveDeliveryQuote(quoteResponse, storeId);
                }
                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    //구조가 SharedPref에 유무를 확인후에 퀵리스폰스 객체를 채워주는구조
    //api client로 delivery quote를 다시 요청한다
    public void updateDelivery(String storeId) {
        // With no saved quote, nothing is requested and no broadcast is sent.
        if (hasDelivery(storeId)) {
            SharedPreferences prefs = Elvetro.getApp().getPreference();
            String quoteResponseJson = prefs.getString(String.format("%s%s", DELIVERY_QUOTE, storeId), "{}");

            Type type = new TypeToken<QuoteResponse>() {
            }.getType();
            // Unlike refreshDelivery, the quote is requested again whatever its expiry time.
            final QuoteResponse OldQuoteResponse = Elvetro.getApp().getGson().fromJson(quoteResponseJson, type);
            final QuoteRequest quoteRequest = OldQuoteResponse.quoteRequest;
            ElvetroApi.getClient().deliveryQuote(OldQuoteResponse.siteId, quoteRequest, new Callback<QuoteResponse>() {
                @Override
                public void success(QuoteResponse quoteResponse, Response response) {
                    //이전 견적의 요청, 주소, 연락처, 메모를 유지한다
                    if (!hasDelivery(storeId)) return;
                    quoteResponse.quoteRequest = quoteRequest;
                    quoteResponse.addressName = OldQuoteResponse.addressName;
                    quoteResponse.phoneNumber = OldQuoteResponse.phoneNumber;
                    quoteResponse.note = OldQuoteResponse.note;
                    quoteResponse.isDisabled = OldQuoteResponse.isDisabled;

                    saveDeliveryQuote(quoteResponse, storeId);
                    // The broadcast follows the save, so listeners that read the quote get the new
                    // one.
                    broadcast("delivery", com.elvetro.nElvetro.event.Type.Update, Status.Success);
                }

                // A failed request leaves the stored quote as it was and sends no broadcast.
                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }
}
