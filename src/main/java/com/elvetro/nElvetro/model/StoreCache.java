/*
 * Keeps stores in an in-memory map keyed by id and serves them as RxJava observables, answering
 * from the map where it can and asking the server for the rest. The list lookup splits the
 * requested ids into cached and uncached, builds the result from the map, then appends whatever
 * the server returns and stores each of those under its own id. The single lookup returns the
 * mapped store, or fetches by id and caches the first result under the requested id. Nothing
 * happens until subscription, and each subscription checks the map again.
 */
package com.elvetro.nElvetro.model;

import android.text.TextUtils;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.FU;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;

public class StoreCache {
    /**
     * A concurrent map because server callbacks write to it while other callers may read it; it
     * rejects null keys and values, so a put with either throws.
     */
    Map<String, Store> stores = new ConcurrentHashMap<>();

    public Observable<List<Store>> get(final List<String> storeIds) {
        return Observable.create(new Observable.OnSubscribe<List<Store>>() {
            @Override
            public void call(final Subscriber<? super List<Store>> subscriber) {

                // Build list of stores for result

                final List<Store> allStores = new ArrayList<>();
                // The predicate is the map membership test, and the code below takes index 0 as
                // the ids present in the map and index 1 as the ones that are not.
                List<List<String>> partitions = FU.partition(storeIds, new FU.Predicate1<String>() {
                    @Override
                    public boolean call(String o) {
                        return has(o);
                    }
                });

                List<String> cached = partitions.get(0);
                List<String> unCached = partitions.get(1);

                allStores.addAll(FU.map(cached, new FU.Map<String, Store>() {
                    @Override
                    public Store call(String o) {
                        return stores.get(o);
                    }
                }));

                // Are there any stores not in cache? If so, fetch from server.
                if (unCached.size() > 0) {
                    // The server takes the missing ids as one comma-separated value, so ids "12"
                    // and "40" are sent as "12,40".
                    String fetchStores = TextUtils.join(",", unCached);
                    // The empty string is sent when experimental stores are off, so the flag
                    // reaches the server only when they are on.
                    String experimentalParam = "";
                    if (Elvetro.getApp().showExperimentalStores()) {
                        experimentalParam = "experimental";
                    }
                    ElvetroApi.getClient().stores(fetchStores, experimentalParam, new Callback<List<Store>>() {
                        @Override
                        public void success(List<Store> storeList, Response response) {
                            // Cached stores were added first in request order, and fetched ones
                            // follow in server order, so the combined list need not match the
                            // order of storeIds.
                            for (Store store : storeList) {
                                allStores.add(store);
                                StoreCache.this.stores.put(store.getStoreId(), store);
                            }

                            // Fetched stores are cached even if the subscriber has already gone;
                            // only the emission is skipped.
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(allStores);
                                subscriber.onCompleted();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(error);
                            }
                        }
                    });
                } else {
                    // all stores are in cache
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(allStores);
                        subscriber.onCompleted();
                    }
                }

            }
        });
    }

    public Observable<Store> get(final String storeId) {
        return Observable.create(new Observable.OnSubscribe<Store>() {
            @Override
            public void call(final Subscriber<? super Store> subscriber) {
                if (stores.containsKey(storeId)) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(stores.get(storeId));
                        subscriber.onCompleted();
                    }
                } else {
                    String experimentalParam = "";
                    if (Elvetro.getApp().showExperimentalStores()) {
                        experimentalParam = "experimental";
                    }
                    ElvetroApi.getClient().stores(storeId, experimentalParam, new Callback<List<Store>>() {
                        @Override
                        public void success(List<Store> storesResult, Response response) {
                            if ((storesResult != null) && (storesResult.size() > 0)) {
                                Store store = storesResult.get(0);
                                // Keyed by the requested id rather than by the returned store's
                                // own id, unlike the list lookup.
                                StoreCache.this.stores.put(storeId, store);

                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(storesResult.get(0));
                                    subscriber.onCompleted();
                                }
                            } else if (!subscriber.isUnsubscribed()) {
                                // An empty or null result completes with no item, so subscribers
                                // get an empty stream instead of an error.
                                subscriber.onCompleted();
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(error);
                            }
                        }
                    });

                }
            }
        });
    }

    public void put(String id, Store store) {
        stores.put(id, store);
    }

    /**
     * Used by the list lookup to split ids into cached and uncached.
     */
    public boolean has(String id) {
        return stores.containsKey(id);
    }

}
