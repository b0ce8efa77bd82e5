/*
 * Pulls the user's carts and pickups from the remote API and passes the results on. updateCarts
 * hands the cart list to the injected CartManager. updatePickups parses the raw pickup JSON itself
 * and calls startTripToSiteWithIdentifier for each active pickup that has no delivery. The shared
 * INSTANCE is built eagerly and injects its own dependencies from the application scope in its
 * constructor, so that scope must exist before the class is first used. The only mutable state is
 * fetchInFlight, which keeps updateCarts from overlapping itself; updatePickups has no such guard.
 */
package com.elvetro.nElvetro.content;

import android.util.Log;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.Pickup;
import com.elvetro.nElvetro.model.StoreCache;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.elvetro.sdk.CSUserSession;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class CartsPickupsLoader {

    /**
     * Created during class initialisation, so the constructor's injection runs as soon as this
     * class is loaded.
     */
    public static final  CartsPickupsLoader INSTANCE = new CartsPickupsLoader();

    /**
     * True from the moment a cart request is sent until its success or failure callback runs;
     * while it is set, further updateCarts calls are dropped, not queued.
     */
    private boolean fetchInFlight;

    @Inject protected CartManager mCartManager;
    @Inject transient StoreCache mStoreCache;

    public CartsPickupsLoader()
    {
        // Fills mCartManager and mStoreCache from the application's injection scope; both are read
        // later inside network callbacks.
        Elvetro.getApp().getScope().inject(this);
    }

    /**
     * Clears the guard by hand, so the next updateCarts call sends a request even if an earlier
     * one has not yet called back.
     */
    public void resetInFlightFlag()
    {
        fetchInFlight = false;
    }

    public void updateCarts()
    {
        // Example: two calls in quick succession send one request; the second call returns at once
        // because the flag is already set.
        if (!fetchInFlight) {
            fetchInFlight = true;
            ElvetroApi.getClient().getCarts(new Callback<List<Cart>>() {
                @Override
                public void success(List<Cart> carts, Response response) {
                    // The flag is cleared in both callbacks, so a failed request does not block
                    // every later refresh.
                    fetchInFlight = false;
                    mCartManager.setCarts(carts);
                }

                @Override
                public void failure(RetrofitError error) {
                    fetchInFlight = false;
                }
            });
        }
    }

    public void updatePickups()
    {
        // The callback takes the raw Response, not a typed list, so each element can be filtered
        // by status before Gson maps it.
        ElvetroApi.getClient().getCartsAndPickups(new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

                List<Pickup> pickups = new ArrayList<Pickup>();

                // Assumes the body is a TypedByteArray; the bytes are decoded with the platform
                // default charset.
                String bytesToString = new String(((TypedByteArray)response.getBody()).getBytes());

                try {
                    JSONArray array = new JSONArray(bytesToString);
                    // JSON keys in lower case with underscores map onto camelCase Java fields; for
                    // example, a key store_id would fill a field storeId.
                    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // getString throws if an element has no status key, which lands in the
                        // catch below and drops the whole batch.
                        String status = object.getString("status");
                        String jsonObject = object.toString();
                        // Elements whose status is building are skipped and never reach Gson.
                        if (status != null && !status.equals("building")) {
                            Pickup pickup = gson.fromJson(jsonObject, Pickup.class);
                            if (pickup != null) {
                                pickups.add(pickup);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    // Any parse failure logs and returns before any trip starts, so a partly
                    // parsed list is never acted on.
                    Log.e("CartsPickupsLoader", "Caught exception " + e);
                    return;
                }

                Log.d("CartsPickupsLoader", "RADLOG Fetched cartsAndPickups.Pickups : " + pickups.size());


                //download details about the stores

                CSUserSession sdkSession = CSUserSession.getInstance();



                // Groups pickup ids by store id, so each store is looked up once in mStoreCache
                // however many pickups it has.
                Map<String,List<String>> storeOrdersMap = new HashMap<String, List<String>>();

                for (Pickup pickup : pickups) {
                    Pickup.State pickupState = pickup.getStatus();
                    // Only pickups without delivery that are InProgress, Ready or NeedsReview lead
                    // to a trip.
                    if (!pickup.hasDelivery() && (pickupState == Pickup.State.InProgress || pickupState == Pickup.State.Ready || pickupState == Pickup.State.NeedsReview)) {
                        String storeId = pickup.getStoreId();
                        List<String> idsForStore = storeOrdersMap.get(storeId);
                        if (idsForStore == null) {
                            idsForStore = new ArrayList<>();
                            storeOrdersMap.put(storeId,idsForStore);
                        }
                        idsForStore.add(pickup.getId());
                    }
                }

                for (Map.Entry<String,List<String>> entry : storeOrdersMap.entrySet()) {
                    final String storeId = entry.getKey();
                    final List<String> idsForStore = entry.getValue();

                    // Both handlers capture storeId and idsForStore, which are final locals so the
                    // lambdas can use them whenever the lookup completes.
                    mStoreCache.get(storeId).subscribe(
                            store -> {
                                String trackingStoreID;
                                    // When the store has a mall id, trips are tracked against the
                                    // mall instead; e.g. store S in mall M with pickups p1 and p2
                                    // starts trips (M, p1) and (M, p2).
                                    if (store.haveMallId()) {
                                        trackingStoreID = store.getMallId();
                                    } else {
                                        trackingStoreID = storeId;
                                    }
                                Log.e("CartsPickupsLoader","RADLOG Track Resolved : " + storeId +" to "+trackingStoreID);
                                for (String id : idsForStore) {
                                    sdkSession.startTripToSiteWithIdentifier(trackingStoreID, id);
                                }
                            },
                            throwable -> {
                                // If the store lookup fails, the trips still start, using the
                                // plain store id.
                                for (String id : idsForStore) {
                                    sdkSession.startTripToSiteWithIdentifier(storeId, id);
                                }
                                Log.e("CartsPickupsLoader","RADLOG ERROR : " + throwable.toString());
                            }
                    );

                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }
}
