// Outside code's replacement (not part of the app): the stand-in server's trip tracking for the in-app SDK.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Trips of tracking ids to sites (stores or malls) for orders, with the locations the devices report. */
final class Tracking {
    private static final int TRIP_LIMIT = 5;

    static final class Traveller {
        JsonObject customer;
        final Map<String, Set<String>> trips = new LinkedHashMap<>();
        final Map<String, String> arrivals = new LinkedHashMap<>();
        double[] location;
        String locationAt;
    }

    private final StubServer server;
    final Map<String, Traveller> travellers = new LinkedHashMap<>();

    Tracking(StubServer server) {
        this.server = server;
    }

    private static StubServer.Fail error(int status, String code, String message) {
        return new StubServer.Fail(status, Json.obj("status", status, "message", message, "details", Json.obj("error", code)));
    }

    private void authorize(StubServer.Call c) {
        String token = c.headers.get("elvetro-usage-token");
        if (token == null || token.isEmpty()) {
            throw new StubServer.Fail(401, Json.obj("status", 401));
        }
    }

    /** POST /plt/ad/2017-05-31/notify: subscription, trip starts, locations and "I am here"; answers the tracking info. */
    JsonObject notify(StubServer.Call c) {
        authorize(c);
        JsonObject body = c.json();
        String tid = Json.s(body, "tid");
        if (tid == null || tid.isEmpty()) {
            return info(null);
        }
        if (tid.length() > 36) {
            throw error(400, "ad-invalid-tid-format", "The tracking id is too long");
        }
        JsonObject subscription = Json.o(body, "subscription");
        if (subscription != null && "false".equals(Json.s(subscription, "renew"))) {
            travellers.remove(tid);
            return info(null);
        }
        Traveller t = travellers.computeIfAbsent(tid, k -> new Traveller());
        if (Json.o(body, "customer") != null) {
            t.customer = Json.o(body, "customer");
        }
        for (JsonObject d : destinations(body.get("start_track"))) {
            String site = Json.s(d, "site_csin");
            String token = Json.s(d, "track_token");
            if (site == null || !server.catalog.stores.containsKey(site)) {
                throw error(400, "ad-unknown-site-id", "Unknown site " + site);
            }
            if (terminated(token)) {
                throw error(400, "ad-start-track-with-track-token-already-terminated", "The order " + token + " is finished");
            }
            prune(t);
            if (!t.trips.containsKey(site) && t.trips.size() >= TRIP_LIMIT) {
                throw error(400, "ad-trip-limit-exceeded", "Too many trips at once");
            }
            t.trips.computeIfAbsent(site, k -> new LinkedHashSet<>()).add(token);
        }
        List<JsonObject> locations = Json.objects(body, "locations");
        if (!locations.isEmpty()) {
            JsonObject last = locations.get(locations.size() - 1);
            t.location = new double[]{Json.d(last, "lat"), Json.d(last, "lng")};
            t.locationAt = Json.s(last, "timestamp") != null ? Json.s(last, "timestamp") : Json.now();
        }
        JsonObject here = Json.o(body, "i_am_here");
        if (here != null) {
            if (!t.trips.containsKey(Json.s(here, "site_csin"))) {
                throw error(400, "ad-unknown-site-id", "No trip to " + Json.s(here, "site_csin"));
            }
            t.arrivals.put(Json.s(here, "site_csin"), "i_am_here");
        }
        return info(t);
    }

    /** start_track holds the destinations, either as a list or as an object with a list in it. */
    private static List<JsonObject> destinations(JsonElement start) {
        List<JsonObject> list = new ArrayList<>();
        if (start == null || start.isJsonNull()) {
            return list;
        }
        if (start.isJsonArray()) {
            for (JsonElement e : start.getAsJsonArray()) {
                list.addAll(destinations(e));
            }
        } else if (start.isJsonObject() && start.getAsJsonObject().has("site_csin")) {
            list.add(start.getAsJsonObject());
        } else if (start.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : start.getAsJsonObject().entrySet()) {
                list.addAll(destinations(e.getValue()));
            }
        }
        return list;
    }

    /** A trip ends when its order is completed or cancelled. */
    private boolean terminated(String token) {
        Orders.Order o = token == null ? null : server.orders.byId(token);
        return o != null && (o.status.equals("completed") || o.status.equals("cancelled"));
    }

    private void prune(Traveller t) {
        for (Set<String> tokens : t.trips.values()) {
            tokens.removeIf(this::terminated);
        }
        t.trips.values().removeIf(Set::isEmpty);
        t.arrivals.keySet().retainAll(t.trips.keySet());
    }

    private JsonObject info(Traveller t) {
        JsonArray destinations = new JsonArray();
        JsonArray estimates = new JsonArray();
        Set<String> allTokens = new LinkedHashSet<>();
        if (t != null) {
            prune(t);
            for (Map.Entry<String, Set<String>> trip : t.trips.entrySet()) {
                JsonObject site = server.catalog.store(trip.getKey());
                JsonObject estimate = estimate(t, trip.getKey());
                boolean curbside = Json.b(site, "elvetro") && Json.b(site, "parking");
                destinations.add(Json.obj("site_csin", trip.getKey(), "inner_radius", curbside ? 200 : 0,
                        "track_tokens", trip.getValue(), "valid", true,
                        "beacon_ids", site.has("beacon_uuid") ? Collections.singletonList(Json.s(site, "beacon_uuid")) : new ArrayList<>(),
                        "i_am_here_permitted", curbside && estimate.has("distance") && Json.i(estimate, "distance", 0) <= 1600,
                        "geo", site.get("geo")));
                estimates.add(estimate);
                allTokens.addAll(trip.getValue());
            }
        }
        return Json.obj("track_tokens", allTokens, "destinations", destinations, "estimates", estimates);
    }

    /** Distance and time from the last reported location to the site. */
    private JsonObject estimate(Traveller t, String csin) {
        String tid = null;
        for (Map.Entry<String, Traveller> e : travellers.entrySet()) {
            tid = e.getValue() == t ? e.getKey() : tid;
        }
        JsonObject estimate = Json.obj("tid", tid, "site_csin", csin, "customer", t.customer, "status", "in_transit");
        String trigger = t.arrivals.get(csin);
        if (t.location != null) {
            double meters = Catalog.distance(t.location, server.catalog.store(csin));
            trigger = trigger == null && meters <= 100 ? "geofence" : trigger;
            Json.put(estimate, "distance", (int) Math.round(meters));
            Json.put(estimate, "eta", trigger != null ? 0 : (float) (meters / 11.1));
            Json.put(estimate, "lat", t.location[0]);
            Json.put(estimate, "lng", t.location[1]);
            Json.put(estimate, "received_at", t.locationAt);
            Json.put(estimate, "status", meters <= 1000 ? "approaching" : "in_transit");
        }
        if (trigger != null) {
            Json.put(estimate, "status", "arrived");
            Json.put(estimate, "arrived", Json.obj("trigger", trigger));
        }
        return estimate;
    }

    /** POST /plt/ad/2017-05-31/tell: named events; the request log keeps them. */
    JsonObject tell(StubServer.Call c) {
        authorize(c);
        return Json.obj("received", Json.objects(c.json(), "stories").size());
    }

    /** POST /plt/ad/2017-05-31/refresh?site_csin= : who is on the way to a site (the store's side). */
    JsonObject refresh(StubServer.Call c) {
        authorize(c);
        String csin = c.q("site_csin");
        if (csin == null || !server.catalog.stores.containsKey(csin)) {
            throw error(400, "ad-unknown-site-id", "Unknown site " + csin);
        }
        JsonArray trips = new JsonArray();
        JsonArray estimates = new JsonArray();
        for (Map.Entry<String, Traveller> e : travellers.entrySet()) {
            prune(e.getValue());
            Set<String> tokens = e.getValue().trips.get(csin);
            if (tokens != null) {
                trips.add(Json.obj("tid", e.getKey(), "customer", e.getValue().customer,
                        "trips", Collections.singletonList(Json.obj("site_csin", csin, "track_tokens", tokens))));
                estimates.add(estimate(e.getValue(), csin));
            }
        }
        return Json.obj("open_trips", trips, "estimates", estimates);
    }
}
