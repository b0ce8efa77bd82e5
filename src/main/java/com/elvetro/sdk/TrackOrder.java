package com.elvetro.sdk;

import java.util.List;

/**
 * The destinations that a start, stop or cancel of tracking applies to.
 */
@SuppressWarnings("unused")
class TrackOrder {
    private List<Destination> destinations;

    TrackOrder(List<Destination> destinations) {
        this.destinations = destinations;
    }
}
