// Outside code's replacement (not part of the app): the stand-in server's carts, checkout, pickups, handoffs and deliveries.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A cart is an order in status "building"; checkout turns it into a pickup with the same id. */
final class Orders {

    static final class Line {
        String cpin;
        int quantity;
        int requested;
        /** Unit price the customer agreed to, and the store's unit price now. */
        int agreed;
        int actual;
        boolean giftWrap;
        boolean substitute;
        boolean notSubstitutable;
        String substitutedBy;

        Line copy() {
            Line l = new Line();
            l.cpin = cpin;
            l.quantity = quantity;
            l.requested = requested;
            l.agreed = agreed;
            l.actual = actual;
            l.giftWrap = giftWrap;
            l.substitute = substitute;
            l.notSubstitutable = notSubstitutable;
            l.substitutedBy = substitutedBy;
            return l;
        }
    }

    static final class Order {
        String id;
        String owner;
        String storeId;
        String status = "building";
        List<Line> lines = new ArrayList<>();
        String promoCode;
        String message;
        int cardId;
        int loyaltyCardId;
        String location;
        JsonObject handoff;
        JsonObject quote;
        JsonObject dropoff;
        JsonObject courier;
        String deliveryStatus = "pending";
        boolean invalidPayment;
        List<String> reasons = new ArrayList<>();
        String createdAt = Json.now();
        String scheduledAt;
        String estPickupTime;
        String pickupBy;
        String readyAt;
        String completedAt;
        String cancelledAt;
        String passphrase;
        JsonObject rating;
        List<String> orderIds = new ArrayList<>();
        Map<String, String> offers = new HashMap<>();
        int amountPaid;

        int ownerId() {
            return owner.startsWith("u") ? Integer.parseInt(owner.substring(1)) : 0;
        }

        Line line(String cpin) {
            for (Line l : lines) {
                if (l.cpin.equals(cpin)) {
                    return l;
                }
            }
            return null;
        }

        boolean open() {
            return status.equals("in-progress") || status.equals("ready") || status.equals("needs-review");
        }

        Order copy() {
            Order o = new Order();
            o.id = id;
            o.owner = owner;
            o.storeId = storeId;
            o.status = status;
            for (Line l : lines) {
                o.lines.add(l.copy());
            }
            o.promoCode = promoCode;
            o.cardId = cardId;
            o.loyaltyCardId = loyaltyCardId;
            o.location = location;
            o.handoff = handoff;
            o.quote = quote;
            o.invalidPayment = invalidPayment;
            o.reasons = reasons;
            o.createdAt = createdAt;
            o.scheduledAt = scheduledAt;
            o.estPickupTime = estPickupTime;
            o.pickupBy = pickupBy;
            o.passphrase = passphrase;
            o.orderIds = orderIds;
            o.offers = offers;
            return o;
        }
    }

    private final StubServer server;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> quotes = new HashMap<>();
    /** Everyone each user has handed an order to, by e-mail and phone. */
    private final Map<Integer, Map<String, JsonObject>> receivers = new HashMap<>();
    private int nextOrder = 10001;
    private int nextHandoff = 1;

    Orders(StubServer server) {
        this.server = server;
    }

    private Catalog catalog() {
        return server.catalog;
    }

    Order byId(String id) {
        return orders.get(id);
    }

    // ---------------------------------------------------------------- JSON

    /** An order as the app's Cart/Pickup models read it, with totals computed in cents. */
    JsonObject json(Order o) {
        JsonObject store = catalog().store(o.storeId);
        String retailer = Json.s(store, "retailer");
        Accounts.User owner = server.accounts.byId(o.ownerId());
        JsonObject loyalty = owner == null ? null : server.accounts.loyaltyCard(owner, o.loyaltyCardId);
        JsonObject card = owner == null ? null : server.accounts.card(owner, o.cardId);
        int subtotal = 0;
        int retailerDiscount = 0;
        List<JsonObject> items = new ArrayList<>();
        for (Line l : o.lines) {
            JsonObject item = lineJson(o, l, loyalty != null);
            for (Line other : o.lines) {
                if (other.cpin.equals(l.substitutedBy)) {
                    item.add("substituted_product", lineJson(o, other, loyalty != null));
                }
            }
            items.add(item);
            subtotal += l.actual * l.quantity;
            int reduced = Json.i(item, "reduced_price", 0);
            retailerDiscount += reduced > 0 ? (l.actual - reduced) * l.quantity : 0;
        }
        int fee = 0;
        if (o.quote != null) {
            fee = Json.i(o.quote, "fee", 0);
            String service = Json.s(o.quote, "service");
            items.add(Json.obj("id", service, "store_id", o.storeId, "name", "Delivery by " + service, "price", fee,
                    "quantity", 1, "requested_quantity", 1, "original_price", fee, "total", fee, "expected_total", fee,
                    "image_files", new JsonArray()));
        }
        String code = promoCode(o, owner);
        JsonObject promo = server.accounts.promotion(code);
        int discount = 0;
        String message = o.message;
        if (promo != null) {
            String promoRetailer = Json.s(promo, "retailer");
            if (promoRetailer != null && !promoRetailer.equals(retailer)) {
                message = message != null ? message : "Promotion code " + code + " is not for " + Json.s(catalog().retailers.get(retailer), "name");
            } else if (subtotal < Json.i(promo, "min_purchase", 0)) {
                message = message != null ? message : String.format("Add $%.2f more to use %s", (Json.i(promo, "min_purchase", 0) - subtotal) / 100f, code);
            } else if ("delivery".equals(Json.s(promo, "type"))) {
                discount = Math.min(fee, Json.i(promo, "amount", 0));
            } else if ("percent".equals(Json.s(promo, "type"))) {
                discount = (subtotal - retailerDiscount) * Json.i(promo, "percent", 0) / 100;
            } else {
                discount = Math.min(subtotal - retailerDiscount, Json.i(promo, "amount", 0));
            }
        }
        boolean deliveryPromo = promo != null && "delivery".equals(Json.s(promo, "type"));
        int itemDiscount = deliveryPromo ? 0 : discount;
        int tax = Math.round(Math.max(0, subtotal - retailerDiscount - itemDiscount) * (float) Json.d(store, "tax_rate"));
        int total = subtotal + fee;
        JsonObject out = Json.obj("id", o.id, "store_id", o.storeId, "retailer", retailer, "status", o.status,
                "type", o.quote != null ? "delivery" : "pickup", "delivery", o.quote != null,
                "line_items", items, "subtotal", subtotal, "tax", tax, "total", total,
                "retailer_discount", retailerDiscount, "elvetro_discount", discount,
                "promo_code", deliveryPromo ? null : code, "delivery_promo_code", deliveryPromo ? code : null,
                "payment_types", Json.strings(catalog().retailers.get(retailer), "payment_types"),
                "payment_sources", card == null ? new JsonArray() : Json.tree(Arrays.asList(Json.obj("type", "card", "id", o.cardId))),
                "credit_cards_id", card == null ? 0 : o.cardId,
                "loyalty_cards", loyalty == null ? new JsonArray() : Json.tree(Arrays.asList(loyalty)),
                "handoff", o.handoff == null ? new JsonObject() : o.handoff,
                "location", o.location, "created_at", o.createdAt, "scheduled_at", o.scheduledAt,
                "est_pickup_time", o.estPickupTime != null ? o.estPickupTime : Json.s(catalog().storeJson(o.storeId), "est_pickup_time"),
                "pickup_by", o.pickupBy, "ready_at", o.readyAt, "completed_at", o.completedAt, "cancelled_at", o.cancelledAt,
                "passphrase", o.passphrase, "retailer_order_ids", o.orderIds, "status_reasons", o.reasons,
                "invalid_payment", o.invalidPayment,
                "amount_paid", o.status.equals("building") ? Math.max(0, total + tax - retailerDiscount - discount) : o.amountPaid,
                "owners_id", o.ownerId(), "creators_id", o.ownerId(),
                "collectors_id", o.handoff != null && "accepted".equals(Json.s(o.handoff, "status"))
                        ? Json.i(Json.o(o.handoff, "receiver"), "id", 0) : o.ownerId());
        if (message != null) {
            Json.put(out, "message", Json.obj("message-body", message, "message-id", Math.abs(message.hashCode()),
                    "message-title", "Promotion"));
        }
        return out;
    }

    private JsonObject lineJson(Order o, Line l, boolean loyal) {
        JsonObject p = catalog().products.get(l.cpin);
        JsonObject product = catalog().productJson(p);
        int percent = loyal ? Json.i(p, "loyalty_percent", 0) : 0;
        return Json.obj("id", l.cpin, "store_id", o.storeId, "name", Json.s(p, "name"), "url", Json.s(product, "url"),
                "retailer", Json.s(p, "retailer"), "image_url_base", Json.s(Json.o(product, "images"), "url_base"),
                "image_files", Json.o(product, "images").get("files"), "price", l.actual, "quantity", l.quantity,
                "requested_quantity", l.requested, "original_price", Json.i(p, "list_price", l.actual),
                "reduced_price", percent > 0 ? l.actual * (100 - percent) / 100 : 0,
                "total", l.actual * l.quantity, "expected_total", l.agreed * l.requested, "gift_wrap", l.giftWrap,
                "promos", catalog().promos(p), "min_age", Json.i(p, "min_age", 0),
                "is_substituted_product", l.substitute, "is_not_substitutable", l.notSubstitutable);
    }

    /** The cart's own code, else (for a cart) the first claimed promotion the owner can use here. */
    private String promoCode(Order o, Accounts.User owner) {
        if (o.promoCode != null || owner == null || !o.status.equals("building")) {
            return o.promoCode;
        }
        for (String code : owner.claimed) {
            JsonObject p = server.accounts.promotion(code);
            String retailer = Json.s(p, "retailer");
            if (p != null && (retailer == null || retailer.equals(Json.s(catalog().store(o.storeId), "retailer")))) {
                return code;
            }
        }
        return null;
    }

    private int amountDue(Order o) {
        JsonObject j = json(o);
        return Math.max(0, Json.i(j, "total", 0) + Json.i(j, "tax", 0) - Json.i(j, "retailer_discount", 0) - Json.i(j, "elvetro_discount", 0));
    }

    private JsonArray list(List<Order> list) {
        JsonArray out = new JsonArray();
        for (Order o : list) {
            out.add(json(o));
        }
        return out;
    }

    // ---------------------------------------------------------------- reading carts and pickups

    private List<Order> cartsOf(String owner) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.owner.equals(owner) && o.status.equals("building")) {
                list.add(o);
            }
        }
        return list;
    }

    /** Pickups a user placed, and those handed to the user and not rejected; newest first. */
    private List<Order> pickupsOf(int userId) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            boolean receiver = o.handoff != null && Json.i(Json.o(o.handoff, "receiver"), "id", -1) == userId
                    && !"rejected".equals(Json.s(o.handoff, "status"));
            if (!o.status.equals("building") && (o.ownerId() == userId || receiver)) {
                list.add(0, o);
            }
        }
        return list;
    }

    /** Cart quantities follow the shelf: what is left, within the product's order limit. */
    private void refresh(Order cart) {
        for (Line l : cart.lines) {
            l.quantity = Math.min(l.requested, limit(cart.storeId, l.cpin));
            l.actual = catalog().price(catalog().products.get(l.cpin));
        }
    }

    private int limit(String csin, String cpin) {
        int limit = Json.i(catalog().products.get(cpin), "order_limit", 0);
        int available = catalog().available(csin, cpin);
        return limit > 0 ? Math.min(limit, available) : available;
    }

    JsonArray carts(StubServer.Call c) {
        List<Order> carts = cartsOf(c.owner());
        carts.forEach(this::refresh);
        return list(carts);
    }

    /** GET /api/v2/pickups: carts and pickups together, raw. */
    JsonArray cartsAndPickups(StubServer.Call c) {
        List<Order> all = cartsOf(c.owner());
        all.forEach(this::refresh);
        if (c.session.userId != 0) {
            all.addAll(pickupsOf(c.session.userId));
        }
        return list(all);
    }

    JsonArray pickups(StubServer.Call c) {
        return list(pickupsOf(c.user().id));
    }

    private Order visible(StubServer.Call c) {
        int userId = c.user().id;
        for (Order o : pickupsOf(userId)) {
            if (o.id.equals(c.p(1))) {
                return o;
            }
        }
        throw new StubServer.Fail(404, "No pickup " + c.p(1));
    }

    JsonObject pickup(StubServer.Call c) {
        return json(visible(c));
    }

    /** Carts made before sign-in join the account's carts. */
    void adopt(String from, String to) {
        for (Order cart : cartsOf(from)) {
            Order mine = null;
            for (Order o : cartsOf(to)) {
                mine = o.storeId.equals(cart.storeId) ? o : mine;
            }
            if (mine == null) {
                cart.owner = to;
            } else {
                for (Line l : cart.lines) {
                    Line existing = mine.line(l.cpin);
                    if (existing == null) {
                        mine.lines.add(l);
                    } else {
                        existing.requested = Math.max(existing.requested, l.requested);
                    }
                }
                orders.remove(cart.id);
            }
        }
    }

    // ---------------------------------------------------------------- changing a cart

    private Order cart(StubServer.Call c, boolean create) {
        String storeId = c.p(1);
        for (Order o : cartsOf(c.owner())) {
            if (o.storeId.equals(storeId)) {
                refresh(o);
                return o;
            }
        }
        if (!create) {
            throw new StubServer.Fail(404, "No cart at store " + storeId);
        }
        if (Catalog.isMall(catalog().store(storeId))) {
            throw new StubServer.Fail(422, "Choose a store inside the mall");
        }
        Order o = new Order();
        o.id = "EL" + nextOrder++;
        o.owner = c.owner();
        o.storeId = storeId;
        orders.put(o.id, o);
        return o;
    }

    /** POST .../items: sets the quantity of a product; the shelf and the store's limits decide what is granted. */
    JsonObject addItem(StubServer.Call c) {
        JsonObject body = c.json();
        String cpin = Json.s(body, "cpin");
        int wanted = Json.i(body, "quantity", 1);
        if (!catalog().carries(c.p(1), cpin)) {
            throw new StubServer.Fail(404, "This store has no product " + cpin);
        }
        Order o = cart(c, wanted > 0);
        Line l = o.line(cpin);
        if (wanted <= 0) {
            o.lines.remove(l);
            return json(o);
        }
        int granted = Math.min(wanted, limit(o.storeId, cpin));
        if (granted <= 0) {
            throw new StubServer.Fail(409, "This product is out of stock");
        }
        JsonObject store = catalog().store(o.storeId);
        int items = granted;
        for (Line other : o.lines) {
            items += other == l ? 0 : other.requested;
        }
        if (l == null && o.lines.size() + 1 > Json.i(store, "cart_max_products", 20)) {
            throw new StubServer.Fail(422, "A cart holds at most " + Json.i(store, "cart_max_products", 20) + " products");
        }
        if (items > Json.i(store, "cart_max_items", 99)) {
            throw new StubServer.Fail(422, "A cart holds at most " + Json.i(store, "cart_max_items", 99) + " items");
        }
        if (l == null) {
            l = new Line();
            l.cpin = cpin;
            o.lines.add(l);
        }
        l.quantity = granted;
        l.requested = granted;
        l.actual = catalog().price(catalog().products.get(cpin));
        l.agreed = l.actual;
        return json(o);
    }

    JsonObject removeItem(StubServer.Call c) {
        Order o = cart(c, false);
        if (!o.lines.remove(o.line(c.p(2)))) {
            throw new StubServer.Fail(404, "No " + c.p(2) + " in this cart");
        }
        return json(o);
    }

    JsonObject deleteCart(StubServer.Call c) {
        orders.remove(cart(c, false).id);
        return new JsonObject();
    }

    /** POST .../gift-wrap?cpins= : a mall's service, for the carts of the stores in it. */
    JsonObject giftWrap(StubServer.Call c) {
        Order o = cart(c, false);
        String mallId = Json.s(catalog().store(o.storeId), "mall_id");
        if (mallId == null || !Json.b(catalog().store(mallId), "gift_wrap_enabled")) {
            throw new StubServer.Fail(422, "This store's mall does not gift wrap");
        }
        for (String cpin : String.valueOf(c.q("cpins")).split(",")) {
            Line l = o.line(cpin);
            if (l == null) {
                throw new StubServer.Fail(404, "No " + cpin + " in this cart");
            }
            l.giftWrap = !l.giftWrap;
        }
        return json(o);
    }

    /** POST .../keep: the customer accepts what the store can give now. */
    JsonObject keepCart(StubServer.Call c) {
        Order o = cart(c, false);
        acceptChanges(o);
        return json(o);
    }

    private void acceptChanges(Order o) {
        o.lines.removeIf(l -> l.quantity == 0 && l.substitutedBy == null);
        for (Line l : o.lines) {
            l.requested = l.quantity;
            l.agreed = l.actual;
        }
    }

    JsonObject addPaymentCard(StubServer.Call c) {
        Accounts.User u = c.user();
        Order o = cart(c, false);
        o.cardId = payableCard(u, o, Json.i(c.json(), "id", 0), null);
        return json(o);
    }

    /** The card must be the user's, unexpired and of a type the retailer takes; returns its id. */
    private int payableCard(Accounts.User u, Order o, int cardId, String pin) {
        JsonObject card = server.accounts.card(u, cardId);
        if (card == null) {
            throw new StubServer.Fail(404, "Choose one of your cards");
        }
        String retailer = Json.s(catalog().store(o.storeId), "retailer");
        if (!Json.strings(catalog().retailers.get(retailer), "payment_types").contains(Json.s(card, "type"))) {
            throw new StubServer.Fail(422, Json.s(catalog().retailers.get(retailer), "name") + " does not take this card");
        }
        boolean skipExpiry = false;
        for (JsonObject r : Json.objects(catalog().data, "card_validation")) {
            skipExpiry |= Json.s(r, "type").equals(Json.s(card, "type")) && Json.b(r, "skipExpireFields");
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        int year = Json.i(card, "exp_year", 0);
        if (!skipExpiry && (year < now.getYear() || year == now.getYear() && Json.i(card, "exp_month", 0) < now.getMonthValue())) {
            throw new StubServer.Fail(422, "This card has expired");
        }
        if (pin != null && Json.b(card, "pin_required") && pin.trim().isEmpty()) {
            throw new StubServer.Fail(422, "Enter the card's PIN");
        }
        return cardId;
    }

    JsonObject deletePaymentCard(StubServer.Call c) {
        Order o = cart(c, false);
        o.cardId = o.cardId == Integer.parseInt(c.p(2)) ? 0 : o.cardId;
        return json(o);
    }

    JsonObject addLoyaltyCard(StubServer.Call c) {
        Accounts.User u = c.user();
        Order o = cart(c, false);
        JsonObject card = server.accounts.loyaltyCard(u, Json.i(c.json(), "id", 0));
        if (card == null) {
            throw new StubServer.Fail(404, "Choose one of your loyalty cards");
        }
        if (!Json.s(card, "retailer").equals(Json.s(catalog().store(o.storeId), "retailer"))) {
            throw new StubServer.Fail(422, "This loyalty card is for another retailer");
        }
        o.loyaltyCardId = Json.i(card, "id", 0);
        return json(o);
    }

    JsonObject deleteLoyaltyCard(StubServer.Call c) {
        Order o = cart(c, false);
        o.loyaltyCardId = o.loyaltyCardId == Integer.parseInt(c.p(2)) ? 0 : o.loyaltyCardId;
        return json(o);
    }

    /** POST .../promo?promo-code= : an unknown or unusable code comes back as the cart's message. */
    JsonObject promo(StubServer.Call c) {
        Order o = cart(c, false);
        String code = c.q("promo-code") != null ? c.q("promo-code") : Json.s(c.json(), "promo_code");
        String error = server.accounts.promotionError(c.userOrNull(), code);
        JsonObject p = server.accounts.promotion(code);
        String retailer = p == null ? null : Json.s(p, "retailer");
        if (error == null && retailer != null && !retailer.equals(Json.s(catalog().store(o.storeId), "retailer"))) {
            error = "Promotion code " + code + " is not for this store";
        }
        int subtotal = Json.i(json(o), "subtotal", 0);
        if (error == null && subtotal < Json.i(p, "min_purchase", 0)) {
            error = String.format("Add $%.2f more to use %s", (Json.i(p, "min_purchase", 0) - subtotal) / 100f, code);
        }
        if (error != null) {
            o.message = error;
            JsonObject out = json(o);
            o.message = null;
            return out;
        }
        o.promoCode = Json.s(p, "code");
        return json(o);
    }

    /** PUT .../handoff: someone else will collect the order. */
    JsonObject handoff(StubServer.Call c) {
        Accounts.User u = c.user();
        Order o = cart(c, false);
        if (!Json.b(catalog().retailers.get(Json.s(catalog().store(o.storeId), "retailer")), "handoff")) {
            throw new StubServer.Fail(422, "This retailer does not allow another person to collect");
        }
        JsonObject body = c.json();
        List<String> emails = Json.strings(body, "emails");
        List<String> phones = Json.strings(body, "phones");
        String email = emails.isEmpty() ? null : emails.get(0);
        String phone = phones.isEmpty() ? null : phones.get(0);
        Accounts.User other = email != null && server.accounts.byEmail(email) != null ? server.accounts.byEmail(email)
                : server.accounts.byPhone(phone);
        if (other == u) {
            throw new StubServer.Fail(422, "Choose someone other than yourself");
        }
        if (other == null && email == null && phone == null) {
            throw new StubServer.Fail(422, "Give the receiver's e-mail or phone");
        }
        JsonObject receiver = other != null ? server.accounts.participant(other, "user")
                : Json.obj("id", 0, "fname", email != null ? email : phone, "lname", "", "email", email, "phone", phone, "type", "user");
        receiver.addProperty("note", Json.s(body, "note"));
        receivers.computeIfAbsent(u.id, k -> new LinkedHashMap<>()).put(email + " " + phone, receiver);
        o.handoff = Json.obj("id", nextHandoff++, "status", "requested", "requester", server.accounts.participant(u, "user"),
                "receiver", receiver);
        return json(o);
    }

    JsonObject deleteHandoff(StubServer.Call c) {
        cart(c, false).handoff = null;
        return new JsonObject();
    }

    /** GET /api/v1/handoffs/receivers?csin= : people this user handed orders to, and delivery services. */
    JsonArray receivers(StubServer.Call c) {
        Accounts.User u = c.user();
        JsonArray out = (JsonArray) Json.tree(new ArrayList<>(receivers.getOrDefault(u.id, new HashMap<>()).values()));
        if (c.q("csin") != null && catalog().stores.containsKey(c.q("csin"))) {
            for (String service : Json.strings(catalog().store(c.q("csin")), "delivery_services")) {
                out.add(Json.obj("id", 0, "type", "service", "name", service, "fname", service.substring(0, 1).toUpperCase() + service.substring(1)));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- delivery

    /** POST /api/v3/cart-pickups/{csin}/quote: a courier's price and time to the address. */
    JsonObject quote(StubServer.Call c) {
        JsonObject store = catalog().store(c.p(1));
        JsonObject body = c.json();
        JsonObject address = Json.o(Json.o(body, "to"), "address");
        List<String> services = Json.strings(store, "delivery_services");
        String service = Json.s(body, "service") != null && !Json.s(body, "service").isEmpty() ? Json.s(body, "service")
                : services.isEmpty() ? "postmates" : services.get(0);
        JsonObject settings = Json.o(Json.o(Json.o(catalog().data, "settings"), "delivery"), service);
        double lat = Json.d(address, "lat");
        double lng = Json.d(address, "lng");
        if (lat == 0 && lng == 0 && address != null) {
            List<JsonObject> found = catalog().places(Json.s(address, "line_1") + " " + Json.s(address, "zipcode"));
            found = found.isEmpty() ? catalog().places(String.valueOf(Json.s(address, "zipcode"))) : found;
            if (!found.isEmpty()) {
                lat = Json.d(found.get(0), "lat");
                lng = Json.d(found.get(0), "lng");
            }
        }
        JsonObject geo = Json.o(store, "geo");
        double km = Catalog.meters(Json.d(geo, "lat"), Json.d(geo, "lng"), lat, lng) / 1000;
        String problem = !services.contains(service) || settings == null ? "This store does not deliver"
                : lat == 0 && lng == 0 ? "The address could not be found"
                : km > Json.i(settings, "max_km", 10) ? "The address is too far for delivery" : null;
        int whole = (int) Math.ceil(km);
        int fee = settings == null ? 0 : Json.i(settings, "base_fee", 0) + Json.i(settings, "per_km", 0) * whole;
        int minutes = settings == null ? 0 : Json.i(settings, "minutes_base", 0) + Json.i(settings, "minutes_per_km", 0) * whole;
        ZonedDateTime ready = catalog().readyTime(store, ZonedDateTime.now(ZoneOffset.UTC));
        JsonObject dropoff = address == null ? new JsonObject() : Json.obj("line_1", Json.s(address, "line_1"),
                "line_2", Json.s(address, "line_2"), "city", Json.s(address, "city"), "state", Json.s(address, "state"),
                "zipcode", Json.s(address, "zipcode"), "country", "US", "latlng", Json.obj("lat", lat, "lng", lng));
        JsonObject quote = Json.obj("id", "Q" + server.token().substring(0, 10), "site_id", c.p(1), "service", service,
                "fee", problem == null ? fee : 0, "elvetro_discount", 0, "duration", minutes, "distance", km,
                "pickup_address", addressOf(store), "dropoff_address", dropoff,
                "pickup_estimated_time", Json.iso(ready), "dropoff_estimated_time", Json.iso(ready.plusMinutes(minutes)),
                "expires_at", Json.iso(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(15)),
                "successful?", problem == null, "message", problem);
        quotes.put(Json.s(quote, "id"), quote);
        return quote;
    }

    private static JsonObject addressOf(JsonObject store) {
        JsonObject a = Json.o(store, "address_obj").deepCopy();
        a.add("latlng", Json.o(store, "geo"));
        return a;
    }

    /** POST .../delivery: the cart will be delivered on a quote that is still good. */
    JsonObject addDelivery(StubServer.Call c) {
        Order o = cart(c, false);
        JsonObject body = c.json();
        JsonObject quote = quotes.get(Json.s(body, "quote_id"));
        if (quote == null || !o.storeId.equals(Json.s(quote, "site_id")) || !Json.b(quote, "successful?")) {
            throw new StubServer.Fail(422, "Ask for a delivery quote first");
        }
        if (ZonedDateTime.parse(Json.s(quote, "expires_at")).isBefore(ZonedDateTime.now(ZoneOffset.UTC))) {
            throw new StubServer.Fail(422, "The delivery quote has expired");
        }
        o.quote = quote;
        o.dropoff = body;
        return json(o);
    }

    /** GET /api/v2/pickups/{id}/delivery */
    JsonObject delivery(StubServer.Call c) {
        Order o = visible(c);
        if (o.quote == null) {
            throw new StubServer.Fail(404, "Pickup " + o.id + " is not delivered");
        }
        JsonObject store = catalog().store(o.storeId);
        return Json.obj("id", "D" + o.id, "pickups_id", o.id, "site_id", o.storeId, "retailer", Json.s(store, "retailer"),
                "service", Json.s(o.quote, "service"), "status", o.deliveryStatus, "ext_status", o.deliveryStatus,
                "pickup_address", addressOf(store), "dropoff_address", o.quote.get("dropoff_address"),
                "created_at", o.scheduledAt, "updated_at", Json.now(), "scheduled_at", o.scheduledAt,
                "pickup_instructions", Json.s(Json.objects(store, "pickup_locations").get(0), "description"),
                "dropoff_instructions", Json.s(o.dropoff, "dropoff_instructions"), "dropoff_phone", Json.s(o.dropoff, "dropoff_phone"),
                "pickup_estimated_time", o.estPickupTime, "dropoff_estimated_time",
                Json.iso(ZonedDateTime.parse(o.estPickupTime).plusMinutes(Json.i(o.quote, "duration", 30))),
                "fee", Json.i(o.quote, "fee", 0), "elvetro_discount", Json.i(json(o), "elvetro_discount", 0),
                "bags_count", 1 + o.lines.size() / 5, "ext_tracking_url", "http://track.pickup-media.example/" + o.id,
                "courier", o.courier, "quote", o.quote);
    }

    // ---------------------------------------------------------------- checkout

    /** POST .../checkout: the cart becomes a pickup in progress, paid with one of the user's cards. */
    JsonObject checkout(StubServer.Call c) {
        Accounts.User u = c.user();
        Order o = cart(c, false);
        JsonObject body = c.json();
        if (o.lines.isEmpty()) {
            throw new StubServer.Fail(422, "The cart is empty");
        }
        for (Line l : o.lines) {
            if (l.quantity < l.requested) {
                throw new StubServer.Fail(409, "Some items changed; review the cart");
            }
        }
        // 0 stands for the card already attached to the cart through payment-sources.
        int cardId = Json.i(body, "credit_cards_id", 0);
        o.cardId = payableCard(u, o, cardId != 0 ? cardId : o.cardId, String.valueOf(Json.s(body, "credit_cards_pin")));
        JsonObject retailer = catalog().retailers.get(Json.s(catalog().store(o.storeId), "retailer"));
        int subtotal = Json.i(json(o), "subtotal", 0);
        if (subtotal < Json.i(retailer, "min_purchase_amount", 0)) {
            throw new StubServer.Fail(422, String.format("The smallest order at %s is $%.2f", Json.s(retailer, "name"),
                    Json.i(retailer, "min_purchase_amount", 0) / 100f));
        }
        int loyaltyId = Json.i(body, "loyalty_cards_id", 0);
        JsonObject loyalty = server.accounts.loyaltyCard(u, loyaltyId);
        if (loyalty != null && Json.s(loyalty, "retailer").equals(Json.s(retailer, "id"))) {
            o.loyaltyCardId = loyaltyId;
        }
        o.location = Json.s(body, "pickup_location");
        o.promoCode = promoCode(o, u);
        place(o, u);
        String code = o.promoCode;
        if (code != null && Json.i(json(o), "elvetro_discount", 0) > 0) {
            u.claimed.remove(code);
            u.spent.add(code);
        }
        return json(o);
    }

    private void place(Order o, Accounts.User u) {
        JsonObject store = catalog().store(o.storeId);
        JsonObject retailer = catalog().retailers.get(Json.s(store, "retailer"));
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime ready = catalog().readyTime(store, now);
        String window = String.valueOf(Json.s(retailer, "aging_pickup_window"));
        o.status = "in-progress";
        o.owner = "u" + u.id;
        o.scheduledAt = Json.iso(now);
        o.estPickupTime = Json.iso(ready);
        o.pickupBy = Json.iso(ready.plusHours(window.matches("\\d+h") ? Integer.parseInt(window.replace("h", "")) : 48));
        o.passphrase = String.valueOf(1000 + Math.abs(o.id.hashCode() * 7919) % 9000);
        o.orderIds.add(Json.s(retailer, "id").substring(0, 3).toUpperCase() + "-" + o.id.substring(2));
        for (Line l : o.lines) {
            catalog().take(o.storeId, l.cpin, l.quantity);
        }
        o.amountPaid = amountDue(o);
    }

    // ---------------------------------------------------------------- what customers do to pickups

    JsonArray receipts(StubServer.Call c) {
        Order o = visible(c);
        JsonArray out = new JsonArray();
        if (o.status.equals("completed")) {
            for (String orderId : o.orderIds) {
                out.add(Json.obj("url", "http://" + c.host() + "/receipts/" + o.id, "retailer_order_id", orderId));
            }
        }
        return out;
    }

    /** GET /receipts/{id}: a printable receipt of a completed pickup. */
    StubServer.Reply receiptPage(StubServer.Call c) {
        Order o = orders.get(c.p(1));
        if (o == null || !o.status.equals("completed")) {
            throw new StubServer.Fail(404, "No receipt " + c.p(1));
        }
        JsonObject j = json(o);
        StringBuilder html = new StringBuilder("<html><body><h1>" + Json.s(catalog().store(o.storeId), "name") + "</h1><table>");
        for (JsonObject item : Json.objects(j, "line_items")) {
            html.append(String.format("<tr><td>%d</td><td>%s</td><td>$%.2f</td></tr>", Json.i(item, "quantity", 0),
                    Json.s(item, "name"), Json.i(item, "total", 0) / 100f));
        }
        html.append(String.format("</table><p>Tax $%.2f</p><p>Discounts $%.2f</p><p>Paid $%.2f</p></body></html>",
                Json.i(j, "tax", 0) / 100f, (Json.i(j, "retailer_discount", 0) + Json.i(j, "elvetro_discount", 0)) / 100f, o.amountPaid / 100f));
        return new StubServer.Reply(200, "text/html", html.toString());
    }

    /** POST /api/v1/pickups/{id}/keep: the owner keeps an order whose handoff was turned down. */
    JsonObject keep(StubServer.Call c) {
        Order o = visible(c);
        if (o.ownerId() != c.user().id) {
            throw new StubServer.Fail(403, "Only the customer who ordered can keep it");
        }
        if (o.handoff != null && !"accepted".equals(Json.s(o.handoff, "status"))) {
            o.handoff = null;
        }
        return json(o);
    }

    /** POST /api/v1/pickups/{id}/cancel, with or without reasons. */
    JsonObject cancel(StubServer.Call c) {
        Order o = visible(c);
        if (o.ownerId() != c.user().id) {
            throw new StubServer.Fail(403, "Only the customer who ordered can cancel it");
        }
        JsonObject retailer = catalog().retailers.get(Json.s(catalog().store(o.storeId), "retailer"));
        if (!o.open() || !Json.b(retailer, "supports_cancellation")) {
            throw new StubServer.Fail(409, "This pickup can no longer be cancelled");
        }
        cancelled(o, Json.strings(c.json(), "status_reasons"));
        return json(o);
    }

    private void cancelled(Order o, List<String> reasons) {
        o.status = "cancelled";
        o.cancelledAt = Json.now();
        o.reasons = new ArrayList<>(reasons);
        for (Line l : o.lines) {
            catalog().take(o.storeId, l.cpin, -l.quantity);
        }
    }

    /** POST /api/v1/pickups/{id}/clone: the pickup's products go back into a cart; 404 when none is left. */
    JsonObject clonePickup(StubServer.Call c) {
        Order source = visible(c);
        List<Line> wanted = new ArrayList<>();
        for (Line l : source.lines) {
            if (limit(source.storeId, l.cpin) > 0 && Math.max(l.requested, l.quantity) > 0) {
                wanted.add(l);
            }
        }
        if (wanted.isEmpty()) {
            throw new StubServer.Fail(404, "None of these products is available now");
        }
        Order cart = null;
        for (Order o : cartsOf(c.owner())) {
            cart = o.storeId.equals(source.storeId) ? o : cart;
        }
        if (cart == null) {
            cart = new Order();
            cart.id = "EL" + nextOrder++;
            cart.owner = c.owner();
            cart.storeId = source.storeId;
            orders.put(cart.id, cart);
        }
        for (Line l : wanted) {
            Line line = cart.line(l.cpin) != null ? cart.line(l.cpin) : new Line();
            if (line.cpin == null) {
                line.cpin = l.cpin;
                cart.lines.add(line);
            }
            line.requested = Math.min(Math.max(l.requested, l.quantity), limit(source.storeId, l.cpin));
            line.quantity = line.requested;
            line.actual = catalog().price(catalog().products.get(l.cpin));
            line.agreed = line.actual;
        }
        return json(cart);
    }

    /**
     * POST /api/v1/pickups/{id}/update: a new card, pickup spot or loyalty card (Checkout body), line
     * changes and payment sources (Patch body) or substitutes (items with source "subs"). The
     * customer accepts the store's changes; the pickup goes back in progress once payment is good.
     */
    JsonObject update(StubServer.Call c) {
        Accounts.User u = c.user();
        Order o = visible(c);
        if (!o.open()) {
            throw new StubServer.Fail(409, "This pickup can no longer change");
        }
        JsonObject body = c.json();
        apply(o, body, "subs".equals(c.q("src")), true);
        int cardId = Json.i(body, "credit_cards_id", 0);
        for (JsonObject source : Json.objects(body, "payment_sources")) {
            cardId = Json.i(source, "id", cardId);
        }
        if (cardId != 0) {
            o.cardId = payableCard(u, o, cardId, String.valueOf(Json.s(body, "credit_cards_pin")));
            o.invalidPayment = false;
        }
        if (body.has("pickup_location")) {
            o.location = Json.s(body, "pickup_location");
        }
        if (server.accounts.loyaltyCard(u, Json.i(body, "loyalty_cards_id", 0)) != null) {
            o.loyaltyCardId = Json.i(body, "loyalty_cards_id", 0);
        }
        acceptChanges(o);
        if (o.status.equals("needs-review") && !o.invalidPayment) {
            o.status = "in-progress";
        }
        o.amountPaid = amountDue(o);
        return json(o);
    }

    /** Line changes and substitutes of an update or preview body; only a commit moves stock. */
    private void apply(Order o, JsonObject body, boolean substitutes, boolean commit) {
        for (JsonObject item : Json.objects(body, "line_items")) {
            String cpin = Json.s(item, "cpin");
            if (substitutes || "subs".equals(Json.s(item, "source"))) {
                substitute(o, cpin, Json.i(item, "quantity", 1), commit);
                continue;
            }
            Line l = o.line(cpin);
            if (l == null) {
                throw new StubServer.Fail(404, "No " + cpin + " in this pickup");
            }
            if (Json.b(item, "_delete")) {
                o.lines.remove(l);
                catalog().take(o.storeId, cpin, commit ? -l.quantity : 0);
            } else if (item.has("quantity")) {
                int quantity = Math.min(Json.i(item, "quantity", l.quantity), l.quantity + limit(o.storeId, cpin));
                catalog().take(o.storeId, cpin, commit ? quantity - l.quantity : 0);
                l.quantity = quantity;
            }
        }
    }

    private void substitute(Order o, String cpin, int quantity, boolean commit) {
        if (!catalog().carries(o.storeId, cpin)) {
            throw new StubServer.Fail(422, "This store has no product " + cpin);
        }
        Line original = o.line(o.offers.get(cpin));
        for (Line l : o.lines) {
            original = original == null && l.quantity < l.requested ? l : original;
        }
        int granted = Math.min(quantity, limit(o.storeId, cpin));
        if (original == null || granted <= 0) {
            throw new StubServer.Fail(422, "Nothing to substitute with " + cpin);
        }
        Line sub = o.line(cpin);
        if (sub == null) {
            sub = new Line();
            sub.cpin = cpin;
            sub.substitute = true;
            o.lines.add(sub);
        }
        sub.quantity += granted;
        sub.requested = sub.quantity;
        sub.actual = catalog().price(catalog().products.get(cpin));
        sub.agreed = sub.actual;
        original.requested = Math.max(original.quantity, original.requested - granted);
        original.substitutedBy = cpin;
        catalog().take(o.storeId, cpin, commit ? granted : 0);
    }

    /** POST /api/v1/pickups/{id}/preview: the pickup as it would be with these substitutes; nothing changes. */
    JsonObject preview(StubServer.Call c) {
        Order o = visible(c);
        Order copy = o.copy();
        apply(copy, c.json(), true, false);
        return json(copy);
    }

    /** POST /api/v5/instores/substitute: products like each missing one, at the same store. */
    JsonObject substitutes(StubServer.Call c) {
        JsonObject body = c.json();
        Order o = orders.get(Json.s(body, "display_id"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject s : Json.objects(body, "substitute")) {
            String csin = Json.s(s, "csin");
            List<String> missing = Json.strings(s, "cpin");
            for (String cpin : missing) {
                JsonObject p = catalog().products.get(cpin);
                if (p == null || !catalog().stores.containsKey(csin)) {
                    continue;
                }
                String category = Json.s(p, "category");
                List<JsonObject> alike = new ArrayList<>();
                for (JsonObject other : catalog().productsAt(csin)) {
                    String otherCategory = Json.s(other, "category");
                    if (!missing.contains(Json.s(other, "cpin")) && catalog().available(csin, Json.s(other, "cpin")) > 0
                            && otherCategory.split("/")[0].equals(category.split("/")[0])) {
                        alike.add(Json.obj("csin", csin, "p", other, "subs", cpin,
                                "score", (otherCategory.equals(category) ? 0 : 100000) + Math.abs(catalog().price(other) - catalog().price(p))));
                    }
                }
                alike.sort(Comparator.comparingInt(h -> Json.i(h, "score", 0)));
                for (JsonObject h : alike.subList(0, Math.min(alike.size(), c.qi("size", 10)))) {
                    hits.add(h);
                    if (o != null) {
                        o.offers.put(Json.s(h.getAsJsonObject("p"), "cpin"), cpin);
                    }
                }
            }
        }
        return catalog().page(hits, 0, hits.size());
    }

    /** PUT /api/v1/pickups/{id}/rating: once, for a completed pickup; it moves the store's rating. */
    JsonObject rate(StubServer.Call c) {
        Order o = visible(c);
        JsonObject body = c.json();
        int rating = Json.i(body, "rating", 0);
        if (!o.status.equals("completed") || o.rating != null) {
            throw new StubServer.Fail(409, "Only a completed pickup can be rated, once");
        }
        if (rating < 1 || rating > 5) {
            throw new StubServer.Fail(422, "A rating is 1 to 5 stars");
        }
        o.rating = body;
        JsonObject store = catalog().store(o.storeId);
        int count = Json.i(store, "ratings_count", 0);
        store.addProperty("avg_rating", Math.round((Json.d(store, "avg_rating") * count + rating) / (count + 1) * 100) / 100.0);
        store.addProperty("ratings_count", count + 1);
        return new JsonObject();
    }

    /** POST /api/v1/handoffs/{id}/accept or /reject, by the receiver of a requested handoff. */
    JsonObject answerHandoff(StubServer.Call c, boolean accept) {
        Accounts.User u = c.user();
        for (Order o : orders.values()) {
            if (o.handoff != null && Json.i(o.handoff, "id", 0) == Integer.parseInt(c.p(1))) {
                if (Json.i(Json.o(o.handoff, "receiver"), "id", 0) != u.id) {
                    throw new StubServer.Fail(403, "This handoff is for someone else");
                }
                answer(o, accept);
                return json(o);
            }
        }
        throw new StubServer.Fail(404, "No handoff " + c.p(1));
    }

    void answer(Order o, boolean accept) {
        if (o == null || o.handoff == null || !"requested".equals(Json.s(o.handoff, "status")) || !o.open()) {
            throw new StubServer.Fail(409, "There is no handoff waiting for an answer");
        }
        o.handoff.addProperty("status", accept ? "accepted" : "rejected");
    }

    /** GET /api/v1/retailers/{retailer}/payment-options?pickup_id= */
    JsonObject paymentOptions(StubServer.Call c) {
        Accounts.User u = c.user();
        JsonObject retailer = catalog().retailers.get(c.p(1));
        if (retailer == null) {
            throw new StubServer.Fail(404, "No retailer " + c.p(1));
        }
        List<JsonObject> claimed = new ArrayList<>();
        for (String code : u.claimed) {
            JsonObject p = server.accounts.promotion(code);
            if (p != null && (Json.s(p, "retailer") == null || Json.s(p, "retailer").equals(c.p(1)))) {
                claimed.add(Json.obj("code", code, "title", Json.s(p, "title"), "subtitle", Json.s(p, "subtitle"),
                        "type", Json.s(p, "type"), "amount", Json.i(p, "amount", 0)));
            }
        }
        Order o = orders.get(c.q("pickup_id"));
        return Json.obj("gift-cards", 0, "claimed-promotions", claimed, "payment-types", Json.strings(retailer, "payment_types"),
                "message-body", o != null && o.invalidPayment ? Json.s(retailer, "name") + " could not charge your card for "
                        + o.id + "; choose another card" : null);
    }

    // ---------------------------------------------------------------- what the store and others do

    void setStatus(String id, String status, String... reasons) {
        Order o = orders.get(id);
        if (o == null || o.status.equals("building")) {
            throw new IllegalArgumentException("No pickup " + id);
        }
        switch (status) {
            case "in-progress":
                break;
            case "ready":
                o.readyAt = Json.now();
                break;
            case "completed":
                o.completedAt = Json.now();
                break;
            case "cancelled":
                cancelled(o, Arrays.asList(reasons));
                return;
            case "needs-review":
                review(o, Arrays.asList(reasons));
                break;
            default:
                throw new IllegalArgumentException("Unknown status " + status);
        }
        o.status = status;
    }

    /** The store found a higher price, missing units, a failed payment or an unavailable product. */
    private void review(Order o, List<String> reasons) {
        List<Line> items = o.lines;
        for (String reason : reasons) {
            Line first = items.get(0);
            Line last = items.get(items.size() - 1);
            switch (reason) {
                case "price-change":
                    first.actual = first.actual + Math.max(1, first.actual / 10);
                    break;
                case "missing-quantity":
                    catalog().take(o.storeId, last.cpin, -1);
                    last.quantity = Math.max(0, last.requested - 1);
                    last.notSubstitutable = true;
                    break;
                case "payment":
                    o.invalidPayment = true;
                    break;
                case "substitutions":
                    catalog().take(o.storeId, first.cpin, -first.quantity);
                    first.quantity = 0;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown review reason " + reason);
            }
        }
    }

    String handoffFrom(String fromEmail, String toEmail, String storeId, String... cpins) {
        Accounts.User from = server.accounts.byEmail(fromEmail);
        Accounts.User to = server.accounts.byEmail(toEmail);
        if (from == null || to == null || !catalog().stores.containsKey(storeId)) {
            throw new IllegalArgumentException("Unknown user or store");
        }
        Order o = new Order();
        o.id = "EL" + nextOrder++;
        o.owner = "u" + from.id;
        o.storeId = storeId;
        for (String cpin : cpins) {
            if (!catalog().carries(storeId, cpin)) {
                throw new IllegalArgumentException(storeId + " has no " + cpin);
            }
            Line l = new Line();
            l.cpin = cpin;
            l.quantity = 1;
            l.requested = 1;
            l.actual = catalog().price(catalog().products.get(cpin));
            l.agreed = l.actual;
            o.lines.add(l);
        }
        orders.put(o.id, o);
        place(o, from);
        o.handoff = Json.obj("id", nextHandoff++, "status", "requested", "requester", server.accounts.participant(from, "user"),
                "receiver", server.accounts.participant(to, "user"));
        return o.id;
    }

    void advanceDelivery(String id, double lat, double lng, String status) {
        Order o = orders.get(id);
        if (o == null || o.quote == null) {
            throw new IllegalArgumentException("No delivery pickup " + id);
        }
        JsonObject courier = Json.o(Json.o(Json.o(Json.o(catalog().data, "settings"), "delivery"), Json.s(o.quote, "service")), "courier");
        o.courier = courier == null ? new JsonObject() : courier.deepCopy();
        o.courier.add("last_latlng", Json.obj("lat", lat, "lng", lng));
        o.deliveryStatus = status;
        if (!o.status.equals("completed")) {
            o.status = "completed";
            o.completedAt = Json.now();
        }
    }

    // ---------------------------------------------------------------- for other parts of the server

    /** "csin cpin" of what this user bought at these stores, newest purchase first, with its time. */
    Map<String, String> purchases(int userId, List<String> csins) {
        Map<String, String> out = new LinkedHashMap<>();
        List<Order> list = pickupsOf(userId);
        for (Order o : list) {
            if (o.ownerId() == userId && !o.status.equals("cancelled") && csins.contains(o.storeId)) {
                for (Line l : o.lines) {
                    out.putIfAbsent(o.storeId + " " + l.cpin, o.completedAt != null ? o.completedAt : o.scheduledAt);
                }
            }
        }
        return out;
    }

    /** How often each product was ordered together with any of these. */
    Map<String, Integer> boughtWith(List<String> cpins) {
        Map<String, Integer> counts = new HashMap<>();
        for (Order o : orders.values()) {
            boolean hit = false;
            for (Line l : o.lines) {
                hit |= cpins.contains(l.cpin);
            }
            for (Line l : o.lines) {
                if (hit && !o.status.equals("building")) {
                    counts.merge(l.cpin, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    boolean cardInUse(int userId, int cardId) {
        for (Order o : orders.values()) {
            if (o.ownerId() == userId && o.open() && o.cardId == cardId) {
                return true;
            }
        }
        return false;
    }
}
