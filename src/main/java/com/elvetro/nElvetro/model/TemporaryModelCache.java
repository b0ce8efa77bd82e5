/*
 * Process-wide singleton holding lists that callers set: pickups, nearby CSINs, store lists and
 * handoff participants. Nothing refreshes them: clearCache drops pickups and nearby CSINs,
 * clearTemporaryStoreCache empties the two store lists in place, and handoff participants change
 * only through their setter. Pickup and participant queries return false or null while their list
 * is unset.
 */
package com.elvetro.nElvetro.model;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A singleton class that holds temporary model caches.
 * These caches are not updated automatically and should be cleared manually.
 *
 **/

public class TemporaryModelCache {

    @SuppressWarnings("unused")
    private static final String TAG = TemporaryModelCache.class.getSimpleName();

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    public static final TemporaryModelCache INSTANCE = new TemporaryModelCache();

    // Cached Pickups
    private List<Pickup> pickups;

    // A set of all CSINs currently near customer
    private Set<String> currentlyNearCSIN;

    // Cached Stores list
    private List<Store> stores;

    // Cached Single Store
    private List<Store> singleStore;

    private List<HandoffParticipant> handoffParticipants;

    private TemporaryModelCache() {

    }

    public void clearCache() {
        pickups = null;
        currentlyNearCSIN = null;
    }

    public List<Pickup> getPickups() {
        return pickups;
    }

    /**
     * Does nothing until setPickups has supplied a list, and then appends to that same list
     * object.
     */
    public void addPickup(Pickup pickup) {
        if (pickups != null) pickups.add(pickup);
    }


    public void setPickups(List<Pickup> pickups) {
        this.pickups = pickups;
    }

    /**
     * Returns the first pickup whose id equals pickupId, or null when there is no list, no id or
     * no match.
     */
    public Pickup getPickupWithID(String pickupId){
        if (pickups == null || pickupId == null) return null;
        Pickup pickup = null;
        for (Pickup aPickup : pickups){
            if (aPickup.getId().equals(pickupId)) {
                pickup = aPickup;
                break;
            }
        }
        return pickup;
    }

    /**
     * True when any pickup is in the Ready state; the loop keeps going after a match, but the
     * result is the same.
     */
    public boolean isPickupReady(){
        boolean isPickupReady = false;
        if (pickups == null) return false;
        for (Pickup aPickup : pickups){
            Pickup.State status = aPickup.getStatus();
            if (status == Pickup.State.Ready){
                isPickupReady = true;
            }
        }
        return isPickupReady;
    }

    public boolean hasPendingPickups() {
        if (pickups == null) {
            return false;
        }

        for (Pickup aPickup : pickups) {
            String status = aPickup.getStatusString();

            // The match is on exact, case-sensitive status strings, and the method returns true at
            // the first pickup whose status is in this set.
            if (status.equals("In Progress")
                    || status.equals("Building")
                    || status.equals("Needs Review")
                    || status.equals("Pickup Ready")
                    || status.equals("Pending Handoff")) {
                return true;
            }
        }

        return false;
    }

    public void setCurrentlyNearCSIN(Set<String> currentlyNearCSIN) {
        this.currentlyNearCSIN = currentlyNearCSIN;
    }

    public Set<String> getCurrentlyNearCSIN() {
        return currentlyNearCSIN;
    }

    public List<Store> getStores() {
        return stores;
    }

    public void setStores(List<Store> Stores) {
        this.stores = Stores;
    }

    public List<Store> getSingleStore() {
        return singleStore;
    }

    public void setSingleStore(List<Store> singleStore) {
        this.singleStore = singleStore;
    }

    /**
     * Clears the lists in place instead of dropping them, so any caller holding the lists passed
     * to the setters also sees them empty.
     */
    public void clearTemporaryStoreCache() {
        if (stores != null) stores.clear();
        if (singleStore != null) singleStore.clear();
    }

    public List<HandoffParticipant> getHandoffParticipants() {
        return handoffParticipants;
    }

    /**
     * The loop never breaks, so with duplicate names the last match wins; participants with a null
     * name never match.
     */
    public HandoffParticipant getHandoffParticipant(String participantName) {
        HandoffParticipant match = null;

        if (handoffParticipants != null) {
            for (HandoffParticipant participant : handoffParticipants) {
                if (participant.name != null && participant.name.equals(participantName)) {
                    match = participant;
                }
            }
        }

        return match;
    }

    public void setHandoffParticipants(List<HandoffParticipant> handoffParticipants) {
        this.handoffParticipants = handoffParticipants;
    }
}
