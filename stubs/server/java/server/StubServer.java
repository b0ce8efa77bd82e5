// Outside code's replacement (not part of the app): one in-memory server for the app's backend, the SDK's tracking server, the card tokeniser and the geocoder.
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app API (/api/...), the tracking API (/plt/ad/...), the tokenising call
 * (/InPageServices.svc/...) and the geocoder (/maps/api/geocode/json) on one loopback port. Every
 * reply is computed from catalog.json and from what earlier requests changed.
 */
public class StubServer {

    /** One request as it reached the server. Header names are lower-cased. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final Map<String, String> headers;

        Recorded(String method, String path, Map<String, String> query, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " " + body;
        }
    }

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** Thrown by handlers to answer with an error status. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, String message) {
            this(status, Json.obj("status", status, "error", message, "message", message));
        }

        Fail(int status, JsonObject body) {
            super(Json.s(body, "message"));
            this.status = status;
            this.body = body;
        }
    }

    /** A reply that is not plain JSON with status 200. */
    static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class Session {
        final String id;
        final String csrf;
        int userId;

        Session(String id, String csrf) {
            this.id = id;
            this.csrf = csrf;
        }
    }

    /** The request being served, with its session and the headers to send back. */
    final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final String body;
        final Map<String, String> headers;
        final List<String[]> replyHeaders = new ArrayList<>();
        Matcher match;
        Session session;

        Call(String method, String path, Map<String, String> query, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        String p(int group) {
            return match.group(group);
        }

        String q(String name) {
            return query.get(name);
        }

        int qi(String name, int def) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        JsonObject json() {
            return Json.parse(body);
        }

        String host() {
            String host = headers.get("host");
            return host != null ? host : "127.0.0.1:" + port();
        }

        /** The signed-in user, or 401. */
        Accounts.User user() {
            Accounts.User user = session == null ? null : accounts.byId(session.userId);
            if (user == null) {
                throw new Fail(401, "Sign in required");
            }
            return user;
        }

        Accounts.User userOrNull() {
            return session == null ? null : accounts.byId(session.userId);
        }

        /** Carts belong to the signed-in user, or to the session before sign-in. */
        String owner() {
            return session.userId != 0 ? "u" + session.userId : "s" + session.id;
        }

        void flash(String content, String severity) {
            replyHeaders.add(new String[]{"Flash-Message", "content=\"" + content + "\"; severity=" + severity});
        }
    }

    private final HttpServer http;
    private final List<Object[]> routes = new ArrayList<>();
    private final List<Recorded> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    final Map<String, Session> sessions = new HashMap<>();
    Catalog catalog;
    Accounts accounts;
    Orders orders;
    Tracking tracking;

    private StubServer(int port) throws IOException {
        reset();
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on the loopback port; 0 takes a free one. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        // The geocoder is served here over plain HTTP on the loopback address, unlike Google's
        // public Geocoding API, which is reached over HTTPS.
        return "http://127.0.0.1:" + port();
    }

    int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println(server.url());
    }

    // ---------------------------------------------------------------- what tests see and do

    /** Forgets every user, session, cart, pickup, trip and logged request, and reloads the catalogue. */
    public synchronized void reset() {
        catalog = new Catalog(Paths.get(System.getProperty("stubserver.catalog", "stubs/server/catalog.json")), this);
        accounts = new Accounts(this);
        orders = new Orders(this);
        tracking = new Tracking(this);
        sessions.clear();
        log.clear();
    }

    public synchronized List<Recorded> requests() {
        return new ArrayList<>(log);
    }

    /** The latest request with this method whose path starts with the prefix, or null. */
    public synchronized Recorded last(String method, String pathPrefix) {
        for (int i = log.size() - 1; i >= 0; i--) {
            Recorded r = log.get(i);
            if (r.method.equalsIgnoreCase(method) && r.path.startsWith(pathPrefix)) {
                return r;
            }
        }
        return null;
    }

    /** An account that exists before the app starts; returns its id. */
    public synchronized int addUser(String email, String password, String firstName, String lastName) {
        return accounts.create(email, password, firstName, lastName, null).id;
    }

    /** The token of the latest password reset asked for this e-mail (what the e-mail would carry), or null. */
    public synchronized String resetToken(String email) {
        return accounts.resetTokens.get(email.toLowerCase());
    }

    /** A one-time sign-in token for this account, as a magic link would carry it. */
    public synchronized String magicToken(String email) {
        return accounts.magicToken(email);
    }

    /**
     * The store moves a pickup (by id) on: "in-progress", "ready", "completed", "cancelled" (reasons
     * become its status_reasons) or "needs-review" with reasons among "price-change",
     * "missing-quantity", "payment" and "substitutions".
     */
    public synchronized void setPickupStatus(String pickupId, String status, String... reasons) {
        orders.setStatus(pickupId, status, reasons);
    }

    /**
     * Another user (fromEmail, an existing account) orders these products at the store and hands
     * the pickup to toEmail. Returns the pickup's id.
     */
    public synchronized String requestHandoff(String fromEmail, String toEmail, String storeId, String... cpins) {
        return orders.handoffFrom(fromEmail, toEmail, storeId, cpins);
    }

    /** The receiver of a handoff that the app's user asked for accepts or turns it down. */
    public synchronized void answerHandoff(String pickupId, boolean accept) {
        orders.answer(orders.byId(pickupId), accept);
    }

    /**
     * The courier of a delivery pickup reports a position; status "in-progress" (picked up, on the
     * way) or "completed" (delivered).
     */
    public synchronized void advanceDelivery(String pickupId, double lat, double lng, String status) {
        orders.advanceDelivery(pickupId, lat, lng, status);
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        // sessions and accounts
        on("GET", "/api/v1/session-status", c -> Json.obj("logged-in", c.userOrNull() != null));
        on("POST", "/api/v1/account", c -> accounts.signUp(c));
        on("PUT", "/api/v1/account", c -> accounts.edit(c));
        on("GET", "/api/v2/account", c -> accounts.accountData(c));
        on("POST", "/api/v1/login", c -> accounts.signIn(c));
        on("POST", "/api/v1/login/facebook", c -> accounts.signInFacebook(c));
        on("POST", "/api/v1/magic-login", c -> accounts.signInMagic(c));
        on("POST", "/api/v1/logout", c -> accounts.signOut(c));
        on("POST", "/api/v1/check-email", c -> Json.obj("exists", accounts.byEmail(c.q("email")) != null));
        on("POST", "/api/v1/reset-password", c -> accounts.forgotPassword(c));
        on("POST", "/api/v1/reset-password/{token}", c -> accounts.resetPassword(c));
        // cards, the tokeniser, loyalty, addresses, promotions, feedback
        on("GET", "/api/v1/payments/validation-table", c -> catalog.data.get("card_validation"));
        on("POST", "/api/v1/payment/cc/validate-address", c -> accounts.validateAddress(c));
        on("POST", "/api/v1/payment/cc/validate", c -> accounts.validateCard(c));
        on("POST", "/api/v1/tokens/single-use", c -> accounts.singleUseToken(c));
        on("GET", "/InPageServices.svc/REST/TokenizeFromInPage", c -> accounts.tokenize(c));
        on("POST", "/api/v1/account/cards", c -> accounts.createCard(c));
        on("DELETE", "/api/v1/account/cards/{card_id}", c -> accounts.removeCard(c));
        on("POST", "/api/v1/account/loyalty-cards", c -> accounts.createLoyaltyCard(c));
        on("DELETE", "/api/v1/account/loyalty-cards/{id}", c -> accounts.removeLoyaltyCard(c));
        on("POST", "/api/v1/account/loyalty-programs/{id}/enroll", c -> accounts.enroll(c));
        on("POST", "/api/v1/account/addresses", c -> accounts.saveAddress(c));
        on("GET", "/api/v1/account/addresses", c -> c.user().addresses);
        on("DELETE", "/api/v1/account/addresses/{id}", c -> accounts.removeAddress(c));
        on("POST", "/api/v1/account/claim-promotion/{code}", c -> accounts.claimPromotion(c));
        on("GET", "/api/v2/promotions/referrals", c -> accounts.referrals(c));
        on("POST", "/api/v1/feedback", c -> accounts.feedback(c));
        on("POST", "/api/v1/check-location", c -> catalog.checkLocation(c.json()));
        // retailers, stores, malls, places
        on("GET", "/api/v1/retailers", c -> catalog.retailers(true));
        on("GET", "/api/v3/stores", c -> catalog.storesById(c));
        on("GET", "/api/v4/stores", c -> catalog.storesV4(c));
        on("GET", "/api/v1/stores/geo/cities", c -> catalog.cities(c));
        on("GET", "/maps/api/geocode/json", c -> catalog.geocode(c));
        // products
        on("GET", "/api/v5/instores", c -> catalog.instores(c));
        on("POST", "/api/v5/instores", c -> catalog.instores(c));
        on("GET", "/api/v5/instores/count", c -> catalog.count(c));
        on("GET", "/api/v5/instores/also-bought", c -> catalog.alsoBought(c));
        on("POST", "/api/v5/instores/substitute", c -> orders.substitutes(c));
        on("GET", "/api/v4/instores/store/{store_id}/category-tree/{type}", c -> catalog.categoryTree(c, c.p(2)));
        on("GET", "/api/v4/instores/store/{store_id}/category-tree", c -> catalog.categoryTree(c, null));
        on("GET", "/api/v2/instores/store/{store_id}/suggest", c -> catalog.suggest(c.q("q"), catalog.expand(c.p(1)), c.q("path")));
        on("GET", "/api/v2/instores/suggest",
                c -> catalog.suggest(c.q("q"), catalog.storesNear(Catalog.loc(c.q("loc")), null, false), null));
        on("GET", "/api/v1/bundles/{retailer}-deals", c -> catalog.deals(c.p(1)));
        // carts
        on("GET", "/api/v3/cart-pickups", c -> orders.carts(c));
        on("DELETE", "/api/v3/cart-pickups/{store_id}", c -> orders.deleteCart(c));
        on("POST", "/api/v3/cart-pickups/{store_id}/items", c -> orders.addItem(c));
        on("DELETE", "/api/v3/cart-pickups/{store_id}/items/{cpin}", c -> orders.removeItem(c));
        on("POST", "/api/v1/cart-pickups/{store_id}/gift-wrap", c -> orders.giftWrap(c));
        on("POST", "/api/v3/cart-pickups/{store_id}/keep", c -> orders.keepCart(c));
        on("POST", "/api/v3/cart-pickups/{store_id}/payment-sources", c -> orders.addPaymentCard(c));
        on("DELETE", "/api/v3/cart-pickups/{store_id}/payment-sources/card/{card_id}", c -> orders.deletePaymentCard(c));
        on("POST", "/api/v3/cart-pickups/{store_id}/loyalty-cards", c -> orders.addLoyaltyCard(c));
        on("DELETE", "/api/v3/cart-pickups/{store_id}/loyalty-cards/{id}", c -> orders.deleteLoyaltyCard(c));
        on("POST", "/api/v3/cart-pickups/{store_id}/promo", c -> orders.promo(c));
        on("PUT", "/api/v1/cart-pickups/{store_id}/handoff", c -> orders.handoff(c));
        on("DELETE", "/api/v1/cart-pickups/{store_id}/handoff", c -> orders.deleteHandoff(c));
        on("GET", "/api/v1/handoffs/receivers", c -> orders.receivers(c));
        on("POST", "/api/v3/cart-pickups/{store_id}/quote", c -> orders.quote(c));
        on("POST", "/api/v3/cart-pickups/{store_id}/delivery", c -> orders.addDelivery(c));
        on("POST", "/api/v3/cart-pickups/{store_id}/checkout", c -> orders.checkout(c));
        // pickups
        on("GET", "/api/v2/pickups", c -> orders.cartsAndPickups(c));
        on("GET", "/api/v1/pickups", c -> orders.pickups(c));
        on("GET", "/api/v1/pickups/{id}", c -> orders.pickup(c));
        on("GET", "/api/v1/pickups/{id}/receipts", c -> orders.receipts(c));
        on("GET", "/receipts/{id}", c -> orders.receiptPage(c));
        on("POST", "/api/v1/pickups/{id}/keep", c -> orders.keep(c));
        on("POST", "/api/v1/pickups/{id}/cancel", c -> orders.cancel(c));
        on("POST", "/api/v1/pickups/{id}/clone", c -> orders.clonePickup(c));
        on("POST", "/api/v1/pickups/{id}/update", c -> orders.update(c));
        on("POST", "/api/v1/pickups/{id}/preview", c -> orders.preview(c));
        on("PUT", "/api/v1/pickups/{id}/rating", c -> orders.rate(c));
        on("GET", "/api/v2/pickups/{id}/delivery", c -> orders.delivery(c));
        on("POST", "/api/v1/handoffs/{id}/accept", c -> orders.answerHandoff(c, true));
        on("POST", "/api/v1/handoffs/{id}/reject", c -> orders.answerHandoff(c, false));
        on("GET", "/api/v1/retailers/{retailer}/payment-options", c -> orders.paymentOptions(c));
        // the SDK's tracking server
        on("POST", "/plt/ad/2017-05-31/notify", c -> tracking.notify(c));
        on("POST", "/plt/ad/2017-05-31/tell", c -> tracking.tell(c));
        on("POST", "/plt/ad/2017-05-31/refresh", c -> tracking.refresh(c));
    }

    private void on(String method, String pattern, Handler handler) {
        Pattern p = Pattern.compile(pattern.replaceAll("\\{[a-z_]+}", "([^/]+)"));
        routes.add(new Object[]{method, p, handler});
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        List<String[]> headers = new ArrayList<>();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> requestHeaders = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                requestHeaders.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            Call c = new Call(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getPath(),
                    query(ex.getRequestURI().getRawQuery()), body, requestHeaders);
            synchronized (this) {
                reply = dispatch(c);
            }
            headers = c.replyHeaders;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json", Json.obj("status", 500, "error", String.valueOf(e)).toString());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        for (String[] h : headers) {
            ex.getResponseHeaders().add(h[0], h[1]);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply dispatch(Call c) {
        log.add(new Recorded(c.method, c.path, Collections.unmodifiableMap(c.query), c.body,
                Collections.unmodifiableMap(c.headers)));
        try {
            if (c.path.startsWith("/api/")) {
                openSession(c);
            }
            boolean pathKnown = false;
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(c.path);
                if (m.matches()) {
                    pathKnown = true;
                    if (route[0].equals(c.method)) {
                        c.match = m;
                        Object result = ((Handler) route[2]).handle(c);
                        return result instanceof Reply ? (Reply) result
                                : new Reply(200, "application/json", Json.GSON.toJson(Json.tree(result)));
                    }
                }
            }
            throw new Fail(pathKnown ? 405 : 404, "No route for " + c.method + " " + c.path);
        } catch (Fail f) {
            return new Reply(f.status, "application/json", f.body.toString());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every app call gets a session: the one its Cs-Api-Session names, or a new one. A changing call
     * that carries another session's X-Csrf-Token is refused.
     */
    private void openSession(Call c) {
        Session s = sessions.get(c.headers.get("cs-api-session"));
        if (s == null) {
            s = new Session(token(), token());
            sessions.put(s.id, s);
        } else {
            String csrf = c.headers.get("x-csrf-token");
            if (!c.method.equals("GET") && csrf != null && !csrf.isEmpty() && !csrf.equals(s.csrf)) {
                throw new Fail(403, "Invalid CSRF token");
            }
        }
        c.session = s;
        c.replyHeaders.add(new String[]{"Cs-Api-Session", s.id});
        c.replyHeaders.add(new String[]{"X-Csrf-Token", s.csrf});
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
