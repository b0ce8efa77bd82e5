/*
 * Injectable in-memory map of retailers by id, backed by a ConcurrentHashMap for concurrent
 * access, with lookups exposed as Observables and a flattened list of loyalty programs.
 */
package com.elvetro.nElvetro.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import rx.Observable;

public class RetailerCache {
    private Map<String, Retailer> retailers = new ConcurrentHashMap<>();

    @Inject
    public RetailerCache() {

    }

    public Observable<Retailer> get(final String id) {
        return Observable.create(subscriber -> {
            // Runs on each subscription; an absent id or an unsubscribed subscriber gets no
            // emission at all.
            if (retailers.containsKey(id) && !subscriber.isUnsubscribed()) {
                subscriber.onNext(retailers.get(id));
                subscriber.onCompleted();
            }

        });
    }

    public void put(String id, Retailer retailer) {
        // ConcurrentHashMap rejects null, so a null id or retailer throws NullPointerException.
        retailers.put(id, retailer);
    }

    public boolean has(String id) {
        return retailers.containsKey(id);
    }

    public int getCount() {
        return retailers.size();
    }

    public List<LoyaltyProgram> getLoyaltyPrograms() {
        List<LoyaltyProgram> programs = new ArrayList<>();
        // The result order follows map iteration and is not defined; retailers without programs
        // add nothing.
        for (Map.Entry<String, Retailer> entry : retailers.entrySet()) {
            Retailer retailer = entry.getValue();
            if (retailer.loyaltyPrograms != null && !retailer.loyaltyPrograms.isEmpty()) {
                programs.addAll(retailer.loyaltyPrograms);
            }
        }

        return programs;
    }
}
