// Outside code's replacement (not part of the app): the stand-in server's catalogue, stores, product search and geocoder.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** catalog.json plus what orders changed in it (stock, units sold, ratings). */
final class Catalog {
    private static final int DEFAULT_STOCK = 25;

    final StubServer server;
    final JsonObject data;
    final Map<String, JsonObject> retailers = new LinkedHashMap<>();
    final Map<String, JsonObject> stores = new LinkedHashMap<>();
    final Map<String, JsonObject> products = new LinkedHashMap<>();
    final Map<String, String> categories = new LinkedHashMap<>();
    final Map<String, JsonObject> promotions = new LinkedHashMap<>();
    private final Map<String, Integer> stock = new HashMap<>();
    private final Map<String, Integer> sold = new HashMap<>();

    Catalog(Path file, StubServer server) {
        this.server = server;
        try {
            data = Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the catalogue " + file.toAbsolutePath(), e);
        }
        for (JsonObject r : Json.objects(data, "retailers")) {
            retailers.put(Json.s(r, "id"), r);
        }
        for (JsonObject s : Json.objects(data, "stores")) {
            stores.put(Json.s(s, "csin"), s);
        }
        for (JsonObject m : Json.objects(data, "malls")) {
            m.addProperty("type", "mall");
            stores.put(Json.s(m, "csin"), m);
        }
        for (JsonObject p : Json.objects(data, "products")) {
            products.put(Json.s(p, "cpin"), p);
        }
        for (JsonObject c : Json.objects(data, "categories")) {
            categories.put(Json.s(c, "path"), Json.s(c, "label"));
        }
        for (JsonObject p : Json.objects(data, "promotions")) {
            promotions.put(Json.s(p, "code"), p);
        }
    }

    // ---------------------------------------------------------------- lookups and stock

    JsonObject store(String csin) {
        JsonObject s = csin == null ? null : stores.get(csin);
        if (s == null) {
            throw new StubServer.Fail(404, "Unknown store " + csin);
        }
        return s;
    }

    static boolean isMall(JsonObject store) {
        return "mall".equals(Json.s(store, "type"));
    }

    boolean experimental(JsonObject store) {
        return Json.b(retailers.get(Json.s(store, "retailer")), "experimental");
    }

    /** Store ids of a comma list, a mall standing for the stores inside it. */
    List<String> expand(String csinList) {
        Set<String> out = new LinkedHashSet<>();
        for (String id : csinList.split(",")) {
            JsonObject s = stores.get(id.trim());
            if (s == null) {
                continue;
            }
            if (isMall(s)) {
                out.addAll(mallStores(id.trim()));
            } else {
                out.add(id.trim());
            }
        }
        return new ArrayList<>(out);
    }

    List<String> mallStores(String mallId) {
        List<String> ids = new ArrayList<>();
        for (JsonObject s : stores.values()) {
            if (mallId.equals(Json.s(s, "mall_id"))) {
                ids.add(Json.s(s, "csin"));
            }
        }
        return ids;
    }

    /** Products a store carries: those of its retailer. */
    List<JsonObject> productsAt(String csin) {
        String retailer = Json.s(stores.get(csin), "retailer");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : products.values()) {
            if (Json.s(p, "retailer").equals(retailer)) {
                list.add(p);
            }
        }
        return list;
    }

    boolean carries(String csin, String cpin) {
        JsonObject p = products.get(cpin);
        JsonObject s = stores.get(csin);
        return p != null && s != null && Json.s(p, "retailer").equals(Json.s(s, "retailer"));
    }

    int available(String csin, String cpin) {
        Integer n = stock.get(csin + " " + cpin);
        if (n == null) {
            JsonObject overrides = Json.o(stores.get(csin), "stock");
            n = overrides != null && overrides.has(cpin) ? overrides.get(cpin).getAsInt()
                    : Json.i(products.get(cpin), "stock", DEFAULT_STOCK);
        }
        return n;
    }

    /** Units leave the shelf (positive) or come back (negative). */
    void take(String csin, String cpin, int units) {
        stock.put(csin + " " + cpin, Math.max(0, available(csin, cpin) - units));
        sold.merge(csin + " " + cpin, units, Integer::sum);
    }

    int popularity(String csin, JsonObject p) {
        return Json.i(p, "popularity", 0) + sold.getOrDefault(csin + " " + Json.s(p, "cpin"), 0);
    }

    int price(JsonObject p) {
        return Json.i(p, "price", 0);
    }

    JsonObject loyaltyProgram(String retailerId) {
        List<JsonObject> programs = Json.objects(retailers.get(retailerId), "loyalty_programs");
        return programs.isEmpty() ? null : programs.get(0);
    }

    // ---------------------------------------------------------------- JSON views

    JsonArray retailers(boolean experimental) {
        JsonArray list = new JsonArray();
        for (JsonObject r : retailers.values()) {
            if (Json.b(r, "active") && (experimental || !Json.b(r, "experimental"))) {
                JsonObject out = r.deepCopy();
                out.remove("logo_url_base");
                out.remove("payment_types");
                list.add(out);
            }
        }
        return list;
    }

    /** A store or mall as the app's Store model reads it. */
    JsonObject storeJson(String csin) {
        JsonObject s = store(csin);
        JsonObject out = s.deepCopy();
        for (String key : new String[]{"prep_minutes", "stock", "beacon_uuid", "logo_url_base"}) {
            out.remove(key);
        }
        String logo = Json.s(s, "logo_url_base");
        if (logo == null) {
            logo = Json.s(retailers.get(Json.s(s, "retailer")), "logo_url_base");
        }
        Json.put(out, "store_id", csin);
        Json.put(out, "image_url", Arrays.asList(logo, ".png"));
        Json.put(out, "icon_url_base", logo);
        Json.put(out, "est_pickup_time", Json.iso(readyTime(s, ZonedDateTime.now(ZoneOffset.UTC))));
        if (isMall(s)) {
            Json.put(out, "csin_list", mallStores(csin));
            Set<String> services = new LinkedHashSet<>();
            for (String id : mallStores(csin)) {
                services.addAll(Json.strings(store(id), "delivery_services"));
            }
            Json.put(out, "delivery_services", new ArrayList<>(services));
        } else {
            out.addProperty("type", "store");
        }
        return out;
    }

    /** The first time the store can have an order ready: open hours plus its preparation time. */
    ZonedDateTime readyTime(JsonObject store, ZonedDateTime from) {
        ZoneId zone = ZoneId.of(Json.s(store, "timezone"));
        int prep = Json.i(store, "prep_minutes", 60);
        ZonedDateTime t = from.withZoneSameInstant(zone).plusMinutes(prep);
        JsonArray week = store.getAsJsonArray("opening_hours");
        for (int day = 0; day < 8 && week != null; day++) {
            JsonObject hours = week.get(t.getDayOfWeek().getValue() - 1).getAsJsonArray().get(0).getAsJsonObject();
            if (Json.s(hours, "open_time") != null) {
                ZonedDateTime open = t.with(LocalTime.parse(Json.s(hours, "open_time")));
                ZonedDateTime close = t.with(LocalTime.parse(Json.s(hours, "close_time")));
                if (t.isBefore(open.plusMinutes(prep))) {
                    t = open.plusMinutes(prep);
                }
                if (!t.isAfter(close)) {
                    return t.truncatedTo(ChronoUnit.MINUTES);
                }
            }
            t = t.plusDays(1).with(LocalTime.MIN);
        }
        return t.truncatedTo(ChronoUnit.MINUTES);
    }

    JsonObject productJson(JsonObject p) {
        String cpin = Json.s(p, "cpin");
        String retailer = Json.s(p, "retailer");
        JsonObject out = Json.obj("cpin", cpin, "name", Json.s(p, "name"), "brand", Json.s(p, "brand"),
                "retailer", retailer, "url", "http://" + retailer + ".example/products/" + cpin,
                "nutrition_html", Json.s(p, "nutrition_html"),
                "upc", String.format("%012d", Math.abs((long) cpin.hashCode())),
                "skus", Collections.singletonList(cpin.toUpperCase()),
                "images", Json.obj("url_base", "http://cdn.pickup-media.example/products/" + retailer + "/",
                        "files", Arrays.asList(cpin + ".jpg", cpin + "-2.jpg")),
                "description", Json.obj("text", Json.s(p, "text") != null ? Json.s(p, "text") : Json.s(p, "name"),
                        "details", p.get("details"), "features", p.get("features")));
        if (p.has("min_age")) {
            Json.put(out, "restrictions", Json.obj("min_age", Json.i(p, "min_age", 0)));
        }
        if (p.has("options")) {
            List<JsonObject> values = new ArrayList<>();
            for (String label : Json.o(p, "options").keySet()) {
                values.add(Json.obj("label", label, "value", Json.s(Json.o(p, "options"), label)));
            }
            Json.put(out, "variants", Json.obj("values_encoded", values));
        }
        return out;
    }

    JsonObject instoreJson(String csin, JsonObject p) {
        int price = price(p);
        int list = Json.i(p, "list_price", price);
        JsonObject out = Json.obj("csin", csin, "cpin", Json.s(p, "cpin"),
                "price", Json.obj("in_store", price, "list", list, "on_sale", list > price,
                        "percent_discount", list > price ? Math.round((list - price) * 100f / list) : 0),
                "availability", Json.obj("quantity", available(csin, Json.s(p, "cpin")),
                        "order_limit", Json.i(p, "order_limit", 0)),
                "promos", promos(p));
        return out;
    }

    /** A loyalty member price, for products that have one at a retailer with a programme. */
    JsonArray promos(JsonObject p) {
        JsonArray list = new JsonArray();
        JsonObject program = loyaltyProgram(Json.s(p, "retailer"));
        int percent = Json.i(p, "loyalty_percent", 0);
        if (program != null && percent > 0) {
            ZonedDateTime monday = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS)
                    .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            list.add(Json.obj("id", "loyalty-" + Json.s(p, "cpin"), "type", "instant-percent", "value_percent", percent,
                    "badge_type", "loyalty", "badge_desc", Arrays.asList(percent + "% off", "with " + Json.s(program, "name")),
                    "desc", percent + "% off with " + Json.s(program, "name"), "source", "loyalty",
                    "retailer", Json.s(p, "retailer"), "active_at", Json.iso(monday), "expire_at", Json.iso(monday.plusDays(7))));
        }
        return list;
    }

    // ---------------------------------------------------------------- stores

    /** GET /api/v3/stores?csin=a,b */
    JsonArray storesById(StubServer.Call c) {
        JsonArray list = new JsonArray();
        for (String id : (c.q("csin") == null ? "" : c.q("csin")).split(",")) {
            if (stores.containsKey(id.trim())) {
                list.add(storeJson(id.trim()));
            }
        }
        return list;
    }

    /** GET /api/v4/stores: stores near a location, or a store's detail when only csin is given. */
    JsonObject storesV4(StubServer.Call c) {
        if (c.q("loc") == null && c.q("retailer") == null && c.q("explode") == null && c.q("csin") != null) {
            return storeDetail(c);
        }
        Set<String> include = split(c.q("include"));
        boolean experimental = include.contains("experimental");
        double[] origin = loc(c.q("loc"));
        List<String> near = storesNear(origin, c.q("retailer"), experimental);
        List<JsonObject> out = new ArrayList<>();
        if ("true".equals(c.q("explode"))) {
            for (String id : near) {
                out.add(storeJson(id));
            }
        } else {
            Map<String, List<String>> byRetailer = new LinkedHashMap<>();
            for (String id : near) {
                byRetailer.computeIfAbsent(Json.s(stores.get(id), "retailer"), k -> new ArrayList<>()).add(id);
            }
            for (List<String> ids : byRetailer.values()) {
                JsonObject first = storeJson(ids.get(0));
                Json.put(first, "csin_list", ids.subList(1, ids.size()));
                out.add(first);
            }
        }
        if (c.q("retailer") == null) {
            for (JsonObject m : stores.values()) {
                if (isMall(m) && (origin == null || distance(origin, m) <= radius())) {
                    out.add(storeJson(Json.s(m, "csin")));
                }
            }
        }
        if (origin != null) {
            out.sort(Comparator.comparingDouble(s -> distance(origin, s)));
        }
        String focus = c.q("csin");
        if (focus != null && stores.containsKey(focus)) {
            out.removeIf(s -> focus.equals(Json.s(s, "csin")));
            out.add(0, storeJson(focus));
        }
        JsonObject result = Json.obj("stores", out);
        if (include.contains("retailers")) {
            Json.put(result, "retailers", retailers(experimental));
        }
        return result;
    }

    /** Stores (not malls) within the nearby radius, nearest first; all stores when there is no location. */
    List<String> storesNear(double[] origin, String retailer, boolean experimental) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : stores.values()) {
            if (!isMall(s) && (experimental || !experimental(s))
                    && (retailer == null || retailer.isEmpty() || retailer.equals(Json.s(s, "retailer")))
                    && (origin == null || distance(origin, s) <= radius())) {
                list.add(s);
            }
        }
        if (origin != null) {
            list.sort(Comparator.comparingDouble(s -> distance(origin, s)));
        }
        List<String> ids = new ArrayList<>();
        for (JsonObject s : list) {
            ids.add(Json.s(s, "csin"));
        }
        return ids;
    }

    /** A store with its popular products, categories and what this user bought there. */
    private JsonObject storeDetail(StubServer.Call c) {
        List<JsonObject> out = new ArrayList<>();
        Accounts.User user = c.userOrNull();
        for (String id : c.q("csin").split(",")) {
            if (!stores.containsKey(id)) {
                continue;
            }
            List<String> ids = expand(id);
            List<JsonObject> hits = new ArrayList<>();
            for (String csin : ids) {
                for (JsonObject p : productsAt(csin)) {
                    hits.add(Json.obj("csin", csin, "p", p));
                }
            }
            hits.sort(Comparator.comparingInt(h -> -popularity(Json.s(h, "csin"), h.getAsJsonObject("p"))));
            List<JsonObject> lists = new ArrayList<>();
            JsonObject listed = new JsonObject();
            for (JsonObject cat : children(null, hits)) {
                List<JsonObject> instores = new ArrayList<>();
                for (JsonObject h : hits) {
                    JsonObject p = h.getAsJsonObject("p");
                    if (under(Json.s(p, "category"), Json.s(cat, "category-path")) && instores.size() < 6) {
                        instores.add(instoreJson(Json.s(h, "csin"), p));
                        listed.add(Json.s(p, "cpin"), productJson(p));
                    }
                }
                lists.add(Json.obj("title", Json.s(cat, "label"), "label", Json.s(cat, "label"), "instores", instores));
            }
            JsonObject store = storeJson(id);
            Json.put(store, "popular_products", Json.obj("product_lists", lists, "products", listed));
            Json.put(store, "all_categories", children(null, hits));
            Json.put(store, "popular_categories", popularCategories(hits));
            Map<String, String> bought = user == null ? new LinkedHashMap<>() : server.orders.purchases(user.id, ids);
            JsonArray instores = new JsonArray();
            JsonObject boughtProducts = new JsonObject();
            JsonObject boughtStores = new JsonObject();
            for (Map.Entry<String, String> e : bought.entrySet()) {
                String[] key = e.getKey().split(" ");
                JsonObject in = instoreJson(key[0], products.get(key[1]));
                in.addProperty("last_purchased_at", e.getValue());
                instores.add(in);
                boughtProducts.add(key[1], productJson(products.get(key[1])));
                boughtStores.add(key[0], storeJson(key[0]));
            }
            Json.put(store, "recent_purchased_items", Json.obj("instores", instores, "products", boughtProducts, "stores", boughtStores));
            out.add(store);
        }
        return Json.obj("stores", out);
    }

    // ---------------------------------------------------------------- product search

    /** GET or POST /api/v5/instores: search, browse, details and deals; a Filter body narrows it. */
    JsonObject instores(StubServer.Call c) {
        long started = System.currentTimeMillis();
        Set<String> include = split(c.q("include"));
        List<JsonObject> hits = hits(c, include.contains("experimental"));
        JsonArray facets = facets(hits);
        JsonObject filter = c.json();
        Set<String> brands = new HashSet<>(Json.strings(filter, "brands"));
        List<String> cats = Json.strings(filter, "categories");
        Set<String> retailerSet = new HashSet<>(Json.strings(filter, "retailers"));
        List<JsonObject> filtered = new ArrayList<>();
        for (JsonObject h : hits) {
            JsonObject p = h.getAsJsonObject("p");
            boolean catOk = cats.isEmpty();
            for (String cat : cats) {
                catOk |= under(Json.s(p, "category"), cat);
            }
            if (catOk && (brands.isEmpty() || brands.contains(Json.s(p, "brand")))
                    && (retailerSet.isEmpty() || retailerSet.contains(Json.s(p, "retailer")))) {
                filtered.add(h);
            }
        }
        JsonObject result = page(filtered, c.qi("from", 0), c.qi("size", 30));
        // The totals come with every listing, as with a search: the category screens read them.
        Json.put(result, "meta", Json.obj("qid", server.token(), "total", filtered.size(),
                "took", (int) (System.currentTimeMillis() - started)));
        if (include.contains("facets")) {
            Json.put(result, "facets", facets);
        }
        if (include.contains("category")) {
            String path = c.q("path");
            List<JsonObject> parents = new ArrayList<>();
            for (String prefix = path; prefix != null; prefix = prefix.contains("/") ? prefix.substring(0, prefix.lastIndexOf('/')) : null) {
                Set<String> inside = new HashSet<>();
                for (JsonObject h : hits) {
                    if (under(Json.s(h.getAsJsonObject("p"), "category"), prefix)) {
                        inside.add(Json.s(h.getAsJsonObject("p"), "cpin"));
                    }
                }
                parents.add(0, category(prefix, inside.size()));
            }
            Json.put(result, "category", Json.obj("parents", parents, "categories", children(path, hits)));
        }
        return result;
    }

    /** Every (store, product) pair in the call's scope that matches its cpin, path and q. */
    private List<JsonObject> hits(StubServer.Call c, boolean experimental) {
        List<String> csins = c.q("csin") != null && !c.q("csin").isEmpty() ? expand(c.q("csin"))
                : storesNear(loc(c.q("loc")), c.q("retailer"), experimental);
        List<String> cpins = c.q("cpin") == null || c.q("cpin").isEmpty() ? null : withVariants(c.q("cpin").split(","));
        String path = c.q("path");
        String[] words = words(c.q("q"));
        List<JsonObject> hits = new ArrayList<>();
        for (String csin : csins) {
            for (JsonObject p : productsAt(csin)) {
                if ((cpins == null || cpins.contains(Json.s(p, "cpin")))
                        && (path == null || path.isEmpty() || under(Json.s(p, "category"), path))
                        && score(p, words) >= 0) {
                    hits.add(Json.obj("csin", csin, "p", p, "score", score(p, words)));
                }
            }
        }
        Comparator<JsonObject> order = cpins != null
                ? Comparator.comparingInt(h -> cpins.indexOf(Json.s(h.getAsJsonObject("p"), "cpin")))
                : Comparator.<JsonObject>comparingInt(h -> -Json.i(h, "score", 0))
                .thenComparingInt(h -> -popularity(Json.s(h, "csin"), h.getAsJsonObject("p")))
                .thenComparing(h -> Json.s(h.getAsJsonObject("p"), "name"));
        hits.sort(order);
        return hits;
    }

    /** The products asked for, each followed by the other variants of its family. */
    private List<String> withVariants(String[] cpins) {
        Set<String> out = new LinkedHashSet<>();
        for (String cpin : cpins) {
            out.add(cpin);
            String family = Json.s(products.get(cpin), "family");
            for (JsonObject p : products.values()) {
                if (family != null && family.equals(Json.s(p, "family"))) {
                    out.add(Json.s(p, "cpin"));
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** -1 when a query word starts no word of the product's text; else how many start a word of its name. */
    private int score(JsonObject p, String[] words) {
        String name = " " + String.join(" ", words(Json.s(p, "name")));
        String text = name + " " + String.join(" ", words(Json.s(p, "brand") + " " + label(Json.s(p, "category"))
                + " " + Json.s(retailers.get(Json.s(p, "retailer")), "name")));
        int score = 0;
        for (String w : words) {
            if (!text.contains(" " + w)) {
                return -1;
            }
            score += name.contains(" " + w) ? 1 : 0;
        }
        return score;
    }

    /** One page of hits as ProductData: instores, with their products and stores. */
    JsonObject page(List<JsonObject> hits, int from, int size) {
        JsonArray instores = new JsonArray();
        JsonObject productMap = new JsonObject();
        JsonObject storeMap = new JsonObject();
        for (int i = Math.max(0, from); i < Math.min(hits.size(), from + size); i++) {
            JsonObject h = hits.get(i);
            JsonObject p = h.getAsJsonObject("p");
            JsonObject in = instoreJson(Json.s(h, "csin"), p);
            if (h.has("subs")) {
                in.addProperty("subs", Json.s(h, "subs"));
            }
            instores.add(in);
            productMap.add(Json.s(p, "cpin"), productJson(p));
            if (!storeMap.has(Json.s(h, "csin"))) {
                storeMap.add(Json.s(h, "csin"), storeJson(Json.s(h, "csin")));
            }
        }
        return Json.obj("instores", instores, "products", productMap, "stores", storeMap);
    }

    /** Facets as a list of one-kind Facet objects, counting distinct products. */
    private JsonArray facets(List<JsonObject> hits) {
        Map<String, Map<String, Set<String>>> kinds = new LinkedHashMap<>();
        for (String kind : new String[]{"categories", "brands", "retailers"}) {
            kinds.put(kind, new TreeMap<>());
        }
        for (JsonObject h : hits) {
            JsonObject p = h.getAsJsonObject("p");
            kinds.get("categories").computeIfAbsent(Json.s(p, "category"), k -> new HashSet<>()).add(Json.s(p, "cpin"));
            kinds.get("brands").computeIfAbsent(Json.s(p, "brand"), k -> new HashSet<>()).add(Json.s(p, "cpin"));
            kinds.get("retailers").computeIfAbsent(Json.s(p, "retailer"), k -> new HashSet<>()).add(Json.s(p, "cpin"));
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Map<String, Set<String>>> kind : kinds.entrySet()) {
            List<JsonObject> values = new ArrayList<>();
            for (Map.Entry<String, Set<String>> v : kind.getValue().entrySet()) {
                String label = kind.getKey().equals("categories") ? label(v.getKey())
                        : kind.getKey().equals("retailers") ? Json.s(retailers.get(v.getKey()), "name") : v.getKey();
                values.add(Json.obj("label", label, "value", v.getKey(), "count", v.getValue().size(),
                        "path", kind.getKey().equals("categories") ? v.getKey() : null));
            }
            if (!values.isEmpty()) {
                out.add(Json.obj(kind.getKey(), values));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- categories

    static boolean under(String category, String path) {
        return category.equals(path) || category.startsWith(path + "/");
    }

    String label(String path) {
        String label = categories.get(path);
        return label != null ? label : path.substring(path.lastIndexOf('/') + 1);
    }

    private JsonObject category(String path, int count) {
        return Json.obj("label", label(path), "category-path", path, "count", count);
    }

    /** The categories one level below path (top level for null) that hits fall in, with product counts. */
    List<JsonObject> children(String path, List<JsonObject> hits) {
        Map<String, Set<String>> counts = new LinkedHashMap<>();
        for (String known : categories.keySet()) {
            counts.put(known, new HashSet<>());
        }
        for (JsonObject h : hits) {
            String cat = Json.s(h.getAsJsonObject("p"), "category");
            String rest = path == null || path.isEmpty() ? cat : cat.startsWith(path + "/") ? cat.substring(path.length() + 1) : null;
            if (rest != null) {
                String child = (path == null || path.isEmpty() ? "" : path + "/") + rest.split("/")[0];
                counts.computeIfAbsent(child, k -> new HashSet<>()).add(Json.s(h.getAsJsonObject("p"), "cpin"));
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : counts.entrySet()) {
            if (!e.getValue().isEmpty()) {
                out.add(category(e.getKey(), e.getValue().size()));
            }
        }
        return out;
    }

    private List<JsonObject> popularCategories(List<JsonObject> hits) {
        Map<String, Integer> weight = new HashMap<>();
        for (JsonObject h : hits) {
            String top = Json.s(h.getAsJsonObject("p"), "category").split("/")[0];
            weight.merge(top, popularity(Json.s(h, "csin"), h.getAsJsonObject("p")), Integer::sum);
        }
        List<JsonObject> all = children(null, hits);
        all.sort(Comparator.comparingInt(cat -> -weight.get(Json.s(cat, "category-path"))));
        return all.subList(0, Math.min(4, all.size()));
    }

    /** GET /api/v4/instores/store/{id}/category-tree/{type} and .../category-tree?path= */
    JsonArray categoryTree(StubServer.Call c, String type) {
        List<JsonObject> hits = new ArrayList<>();
        for (String csin : expand(c.p(1))) {
            for (JsonObject p : productsAt(csin)) {
                hits.add(Json.obj("csin", csin, "p", p));
            }
        }
        List<JsonObject> list = "popular".equals(type) ? popularCategories(hits) : children(c.q("path"), hits);
        return (JsonArray) Json.tree(list);
    }

    // ---------------------------------------------------------------- counts, suggestions, also bought, deals

    /** GET /api/v5/instores/count?loc=&q= : matching products per nearby store. */
    JsonObject count(StubServer.Call c) {
        double[] origin = loc(c.q("loc"));
        String[] words = words(c.q("q"));
        List<JsonObject> counts = new ArrayList<>();
        for (String csin : storesNear(origin, null, false)) {
            int n = 0;
            for (JsonObject p : productsAt(csin)) {
                n += score(p, words) >= 0 ? 1 : 0;
            }
            if (n > 0) {
                counts.add(Json.obj("csin", csin, "count", n));
            }
        }
        counts.sort(Comparator.comparingInt(x -> -Json.i(x, "count", 0)));
        return Json.obj("counts", counts);
    }

    /** Suggestions from a store's (or nearby stores') product names, brands and categories. */
    JsonArray suggest(String q, List<String> csins, String path) {
        String[] words = words(q);
        Map<String, Integer> weight = new LinkedHashMap<>();
        for (String csin : csins) {
            for (JsonObject p : productsAt(csin)) {
                if (path == null || path.isEmpty() || under(Json.s(p, "category"), path)) {
                    for (String text : new String[]{label(Json.s(p, "category")), Json.s(p, "brand"), Json.s(p, "name")}) {
                        if (words.length > 0 && startsWords(text, words)) {
                            weight.merge(text, popularity(csin, p), Integer::sum);
                        }
                    }
                }
            }
        }
        List<String> texts = new ArrayList<>(weight.keySet());
        texts.sort(Comparator.<String>comparingInt(t -> -weight.get(t)).thenComparingInt(String::length));
        JsonArray out = new JsonArray();
        for (String text : texts.subList(0, Math.min(8, texts.size()))) {
            List<int[]> highlights = new ArrayList<>();
            String lower = text.toLowerCase();
            for (String w : words) {
                for (int at = lower.indexOf(w); at >= 0; at = lower.indexOf(w, at + 1)) {
                    if (at == 0 || !Character.isLetterOrDigit(lower.charAt(at - 1))) {
                        highlights.add(new int[]{at, at + w.length()});
                        break;
                    }
                }
            }
            out.add(Json.obj("q", text, "highlights", Json.GSON.toJsonTree(highlights)));
        }
        return out;
    }

    private static boolean startsWords(String text, String[] words) {
        String joined = " " + String.join(" ", words(text));
        for (String w : words) {
            if (!joined.contains(" " + w)) {
                return false;
            }
        }
        return true;
    }

    /** Products bought together with the given ones, then popular ones of the same categories. */
    JsonObject alsoBought(StubServer.Call c) {
        String csin = c.q("csin");
        List<String> given = Arrays.asList((c.q("cpin") == null ? "" : c.q("cpin")).split(","));
        Map<String, Integer> together = server.orders.boughtWith(given);
        Set<String> categoriesOfGiven = new HashSet<>();
        for (String cpin : given) {
            if (products.containsKey(cpin)) {
                categoriesOfGiven.add(Json.s(products.get(cpin), "category").split("/")[0]);
            }
        }
        List<JsonObject> hits = new ArrayList<>();
        for (String id : expand(csin == null ? "" : csin)) {
            for (JsonObject p : productsAt(id)) {
                String cpin = Json.s(p, "cpin");
                int score = together.getOrDefault(cpin, 0) * 1000
                        + (categoriesOfGiven.contains(Json.s(p, "category").split("/")[0]) ? popularity(id, p) : 0);
                if (!given.contains(cpin) && score > 0) {
                    hits.add(Json.obj("csin", id, "p", p, "score", score));
                }
            }
        }
        hits.sort(Comparator.comparingInt(h -> -Json.i(h, "score", 0)));
        JsonObject result = page(hits, c.qi("from", 0), c.qi("size", 8));
        Json.put(result, "meta", Json.obj("qid", server.token(), "total", hits.size(), "took", 0));
        return result;
    }

    /** GET /api/v1/bundles/{retailer}-deals: this week's deals of a retailer. */
    JsonObject deals(String retailer) {
        JsonObject r = retailers.get(retailer);
        if (r == null || !Json.b(r, "has_weekly_deals")) {
            throw new StubServer.Fail(404, "No deals for " + retailer);
        }
        ZonedDateTime monday = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS)
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        List<JsonObject> contents = new ArrayList<>();
        for (JsonObject d : Json.objects(data, "deals")) {
            if (retailer.equals(Json.s(d, "retailer"))) {
                JsonObject out = d.deepCopy();
                out.remove("retailer");
                contents.add(out);
            }
        }
        return Json.obj("show_at", Json.iso(monday), "hide_at", Json.iso(monday.plusDays(7)), "contents", contents);
    }

    // ---------------------------------------------------------------- places

    /** GET /api/v1/stores/geo/cities?loc= : the catalogue's cities, nearest first. */
    JsonArray cities(StubServer.Call c) {
        double[] origin = loc(c.q("loc"));
        List<JsonObject> list = Json.objects(data, "cities");
        if (origin != null) {
            list.sort(Comparator.comparingDouble(x -> meters(origin[0], origin[1], Json.d(x, "lat"), Json.d(x, "lng"))));
        }
        JsonArray out = new JsonArray();
        for (JsonObject city : list) {
            out.add(Json.obj("name", Json.s(city, "name"), "loc", Json.obj("lat", Json.d(city, "lat"), "lng", Json.d(city, "lng")),
                    "lat_lng", Arrays.asList(Json.d(city, "lat"), Json.d(city, "lng"))));
        }
        return out;
    }

    /** POST /api/v1/check-location: in the pilot area when the lat,lng is near a city or the home zip is a known place's. */
    JsonObject checkLocation(JsonObject check) {
        double[] at = loc(Json.s(check, "latlng"));
        boolean near = false;
        for (JsonObject city : Json.objects(data, "cities")) {
            near |= at != null && meters(at[0], at[1], Json.d(city, "lat"), Json.d(city, "lng")) <= radius();
        }
        String zip = Json.s(check, "home_zip");
        boolean zipIn = false;
        for (JsonObject place : Json.objects(data, "places")) {
            zipIn |= zip != null && zip.equals(Json.s(place, "zipcode"));
        }
        return Json.obj("in_pilot_area", near || zipIn, "in_working_area", near, "homezip_in_pilot_area", zipIn,
                "requires_home_zip", !near, "pilot_zip", zipIn ? zip : null);
    }

    /** Places whose address holds every word of the query (or its zip code). */
    List<JsonObject> places(String address) {
        String[] words = words(address);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : Json.objects(data, "places")) {
            String text = " " + String.join(" ", words(Json.s(place, "formatted_address"))) + " ";
            boolean all = words.length > 0;
            for (String w : words) {
                all &= text.contains(" " + w + " ") || (w.length() >= 4 && text.contains(" " + w));
            }
            if (all) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingInt(p -> Json.s(p, "formatted_address").length()));
        return found;
    }

    /** GET /maps/api/geocode/json?address= in the geocoder's shape. */
    JsonObject geocode(StubServer.Call c) {
        JsonArray results = new JsonArray();
        for (JsonObject place : places(c.q("address"))) {
            JsonObject location = Json.obj("lat", Json.d(place, "lat"), "lng", Json.d(place, "lng"));
            // Each result carries only formatted_address, geometry, place_id and one type, and
            // location_type is always APPROXIMATE; the public geocoding service this mimics also
            // returns address_components and can give other location types, such as ROOFTOP.
            results.add(Json.obj("formatted_address", Json.s(place, "formatted_address"),
                    "geometry", Json.obj("location", location, "location_type", "APPROXIMATE"),
                    "place_id", "place-" + Math.abs(Json.s(place, "formatted_address").hashCode()),
                    "types", Collections.singletonList(Json.s(place, "formatted_address").matches("^\\d.*") ? "street_address" : "locality")));
        }
        // A missing or blank address finds no places and so answers ZERO_RESULTS here, and no API
        // key is checked; the public geocoding service answers a request without an address with
        // INVALID_REQUEST, and one without a valid key with REQUEST_DENIED.
        return Json.obj("results", results, "status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
    }

    // ---------------------------------------------------------------- helpers

    double radius() {
        return Json.i(Json.o(data, "settings"), "nearby_km", 40) * 1000.0;
    }

    static double[] loc(String loc) {
        if (loc == null || !loc.contains(",")) {
            return null;
        }
        String[] parts = loc.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    static double distance(double[] origin, JsonObject store) {
        JsonObject geo = Json.o(store, "geo");
        return meters(origin[0], origin[1], Json.d(geo, "lat"), Json.d(geo, "lng"));
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String[] words(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new String[0];
        }
        return text.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim().split(" ");
    }

    static Set<String> split(String list) {
        return list == null ? new HashSet<>() : new HashSet<>(Arrays.asList(list.split(",")));
    }
}
