/*
 * Models a product that Gson reads from JSON and turns it into display strings and image URIs.
 * Also holds the loaders that fetch ProductData from ElvetroApi. Each loader's fetch picks an API
 * call from the fields its constructor set and replaces a null response with an empty ProductData.
 * Most loaders then join the response's inStores to its products and stores by cpin and csin,
 * either as a flat list or grouped by store. Image URIs depend on sThumbSize, which the static
 * initializer fixes once from the app's screen density.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Stream;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.content.ModelLoader;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Product as read from JSON, plus static loaders that fetch product data from ElvetroApi and link
 * products to InStore entries.
 */
public class Product extends Model {
    /**
     * Gson reads the JSON key cpin into this field; productDataToList and productDataToInStore
     * overwrite it with the matching InStore's cpin.
     */
    @SerializedName("cpin")
    private String id;
    private String name;
    private String url;
    private String retailer;
    private String brand;
    private String upc;
    private String nutrition_html;
    private Image images;
    private List<String> skus;
    private ProductDescription description;
    private Variant variants;
    /**
     * Cache for getOverview; being transient, Gson neither reads nor writes it.
     */
    private transient String mOverview;
    private Restrictions restrictions;
    private static Map<String, String> sImageSizeMap = new HashMap<>();
    private static String sThumbSize;
    private static final String TAG = "Product";
    public boolean patchSend = false;

    /**
     * Copies only id, name, nutrition_html, images, url, retailer, description and restrictions;
     * brand, upc, skus and variants are left unset. The images and description objects are shared
     * with the source product, not duplicated.
     */
    public Product(Product product) {
        this.id = product.id;
        this.name = product.name;
        this.nutrition_html = product.nutrition_html;
        this.images = product.images;
        this.url = product.url;
        this.retailer = product.retailer;
        this.description = product.description;
        this.restrictions = product.restrictions;
    }

    static {
        // Maps a density name to the thumbnail folder size, e.g. "@2x" gives "132x132".
        sImageSizeMap.put("@1x", "66x66");
        sImageSizeMap.put("@2x", "132x132");
        sImageSizeMap.put("@3x", "184x184");

        // Runs once when Product is first loaded, so Elvetro.getApp() must already return the app
        // by then.
        sThumbSize = sImageSizeMap.get(Elvetro.getApp().getDensity());
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    /**
     * Gson fills this by field name: details feed getDetailsString, features feed getOverview and
     * text feeds getDescription.
     */
    private class ProductDescription {
        private List<String> details;
        private String disclaimer;
        private Map<String, String> features;
        private String text;
    }

    /**
     * Image locations are urlBase followed by a folder and a name from files; the code joins them
     * by plain concatenation with no separator added.
     */
    private class Image {
        public String getUrlBase() {
            return urlBase;
        }

        public String getFirstImage(){
            return files.get(0);
        }

        private String urlBase;
        List<String> files;
    }

    /**
     * Joins all skus with commas and prefixes "sku. ". For example, ["12","34"] builds "12,34,",
     * the last comma is trimmed, and the result is "sku. 12,34". An empty list gives "". skus must
     * be non-null.
     */
    public String getProductSku(){
        StringBuilder sb = new StringBuilder();
        for(String sku : skus){
            sb.append(sku);
            sb.append(",");
        }
        String str = sb.toString();
        if (str.length() > 0) {
            str = str.substring(0,str.length() - 1);
        }
        return skus.size() > 0? String.format("sku. %1$s", str) : "";
    }
    public Uri getImageThumb() {
        if (images == null || images.files.size() <= 0)
            return null;

        String image = images.files.get(0);
        return Uri.parse(images.getUrlBase() + String.format("thumbs/%s/", sThumbSize) + image);
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getNutrition_html() {
        return nutrition_html;
    }

    public String getId() {
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

    /**
     * Full-size URI of the file at index under urlBase + "full/"; an index at or beyond the file
     * count gives null.
     */
    public Uri getImage(int index) {
        if (images == null || index >= images.files.size())
            return null;

        return Uri.parse(images.getUrlBase() + "full/" + images.files.get(index));
    }

    public int getImageCount() {
        return images.files.size();
    }

    public String getDescription() {
        return description != null && description.text != null ? description.text : "";
    }

    /**
     * Built once and cached. Each feature becomes "key: value" followed by a blank line, in the
     * map's iteration order, so {Size=1 L} gives "Size: 1 L\n\n". Without features the cache holds
     * "", so later calls also skip the rebuild.
     */
    public String getOverview() {
        if (mOverview == null) {
            if (description != null && description.features != null) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : description.features.entrySet()) {
                    sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n\n");
                }
                mOverview = sb.toString();
            } else {
                mOverview = "";
            }
        }

        return mOverview;
    }

    public List<String> getImageFiles() {
        return images.files;
    }

    /**
     * Full-size URL strings for every image file in list order, built the same way as getImage.
     */
    public List<String> getAllImageUri() {
        ArrayList<String> list = new ArrayList<>();
        Stream.of(getImageFiles()).forEach(x -> list.add(Uri.parse(images.getUrlBase() +
                "full/" + x).toString()));
        return list;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrlBase() {
        return images.getUrlBase();
    }

    public String getRetailer(){
        return retailer;
    }

    public Variant getVariants() {
        return variants;
    }

    private transient List<String> mQuantityList;

    /**
     * Each detail becomes a bullet, a tab, the text and a blank line; a missing description or
     * details list gives an empty string.
     */
    public String getDetailsString() {
        String text = description == null ? "" : "";
        if (description != null) {
            StringBuilder sb = new StringBuilder();
            if (description.details != null) {
                for (String det : description.details) {
                    sb.append("\u2022\t").append(det).append("\n\n");
                }
            }
            text = sb.toString();
        }

        return text;
    }

    /**
     * Walks inStores in order and, for each entry whose cpin has a product, adds a copy of that
     * product with its id set to the cpin. Entries without a product are skipped, and a repeated
     * cpin yields another copy.
     */
    private static List<Product> productDataToList(ProductData data) {
        ArrayList<Product> result = new ArrayList<>();
        for (InStore inStore : data.inStores) {
            if (data.products.containsKey(inStore.getCpin())) {
                Product p = new Product(data.products.get(inStore.getCpin()));
                p.id = inStore.getCpin();
                result.add(p);
            }
        }

        return result;
    }

    /**
     * Returns the InStore entries whose cpin is in products, each with its product attached and,
     * when stores is present, the store found by csin. The product object from the map is attached
     * as it is, so entries with the same cpin share one Product, and its id is set to that cpin.
     */
    private static List<InStore> productDataToInStore(ProductData data) {
        ArrayList<InStore> result = new ArrayList<>();
        Stream.of(data.inStores)
                .filter(inStore -> data.products.containsKey(inStore.getCpin()))
                .forEach(inStore -> {
                    Product p = data.products.get(inStore.getCpin());
                    p.setId(inStore.getCpin());
                    inStore.setProduct(p);
                    if (data.stores != null) {
                        inStore.setStore(data.stores.get(inStore.getCsin()));
                    }
                    result.add(inStore);
                });

        return result;
    }

    /**
     * Groups matching InStore entries by csin in inStores order, after attaching product and store
     * as productDataToInStore does. For example, entries with csin A, B, A give {A: [first,
     * third], B: [second]}. Product ids are not set here.
     */
    private static HashMap<String, ArrayList<InStore>> productDataToInStoreMap(ProductData data) {
        HashMap<String, ArrayList<InStore>> result = new HashMap<>();
        Stream.of(data.inStores)
                .filter(inStore -> data.products.containsKey(inStore.getCpin()))
                .forEach(inStore -> {
                    inStore.setProduct(data.products.get(inStore.getCpin()));
                    if (data.stores != null) {
                        inStore.setStore(data.stores.get(inStore.getCsin()));
                    }

                    if (result.containsKey(inStore.getCsin())) {
                        ArrayList<InStore> tmp = result.get(inStore.getCsin());
                        tmp.add(inStore);
                        result.put(inStore.getCsin(), tmp);
                    } else {
                        ArrayList<InStore> tmp = new ArrayList<>();
                        tmp.add(inStore);
                        result.put(inStore.getCsin(), tmp);
                    }
                });

        return result;
    }

    /**
     * Fetches alsoBought results for one store, sending the product ids as one comma-separated
     * string, e.g. ["1","2"] as "1,2", and returns the linked InStore entries.
     */
    public static class RecoLoader extends ModelListLoader<InStore> {
        private final String mStoreId;
        private final List<String> mProductIds;

        public RecoLoader(Context context, String storeId, List<String> productIds) {
            super(context);
            mStoreId = storeId;
            mProductIds = productIds;
        }

        @Override
        public List<InStore> fetch() {
            Log.d(TAG, "RecoLoader.fetch: " + mStoreId);
            ProductData data = ElvetroApi.getClient().alsoBought(mStoreId, 0, 8,
                    TextUtils.join(",", mProductIds));

            return productDataToInStore(data);
        }
    }

    /**
     * Fetches one product by cpin for a store and returns the response with inStoreList filled
     * from it.
     */
    public static class DetailLoader extends ModelLoader<ProductData> {
        private final String mStoreId;
        private final String mProductId;
        private boolean mRecommended;

        public DetailLoader(Context context, String storeId, String productId, boolean recommended) {
            super(context);
            mStoreId = storeId;
            mProductId = productId;
            mRecommended = recommended;
        }

        @Override
        public ProductData fetch() {
            Log.d(TAG, "DetailLoader.fetch: " + mProductId);
            Map<String, String> options = new HashMap<>();
            options.put("cpin", mProductId);
            // Recommended requests add src=rec and accept_changes=false to the query options.
            if (mRecommended) {
                options.put("src", "rec");
                options.put("accept_changes", "false");
            }
            ProductData data = ElvetroApi.getClient().productDetails(mStoreId, options);
            data.inStoreList = productDataToInStore(data);

            return data;
        }
    }

    /**
     * Paged product search. The endpoint fetch calls depends on which constructor set which
     * fields: a location search, a category search when mPath is set, a store search when no
     * retailer is given, or else a retailer search.
     */
    public static class SearchLoader extends ModelLoader<ProductData> {
        @Inject
        Analytics mAnalytics;
        /**
         * Page size sent as the count argument; 30 unless the count constructor overrides it.
         */
        protected int mCount = 30;
        protected final String mQuery;
        protected final String mCpin;
        protected Filter mFilter;
        protected final String mStoreId;
        protected final String mLocation;
        protected final String mRetailer;
        protected String mPath;
        /**
         * Offset of the first result requested; 0 unless a constructor or setFrom sets it.
         */
        protected int mFrom;
        protected boolean mLoadingMore;
        private boolean mDroppedPath;

        /**
         * Store constructors leave mLocation null, so fetch never takes the location branch for
         * them. Every constructor injects mAnalytics before fetch can use it.
         */
        public SearchLoader(Context context, String query, String cpin, Filter filter, String storeId, String retailer, String path) {
            super(context);
            Elvetro.getApp().getScope().inject(this);
            mQuery = query;
            mCpin = cpin;
            mFilter = filter;
            mStoreId = storeId;
            mLocation = null;
            mRetailer = retailer;
            mPath = path;
        }

        public SearchLoader(Context context, String query, String cpin, Filter filter, String storeId, String retailer, String path, int from) {
            super(context);
            Elvetro.getApp().getScope().inject(this);
            mQuery = query;
            mCpin = cpin;
            mFilter = filter;
            mStoreId = storeId;
            mLocation = null;
            mRetailer = retailer;
            mPath = path;
            mFrom = from;
        }

        /**
         * Location constructors clear mStoreId and mPath, so with a non-null location fetch calls
         * searchProducts.
         */
        public SearchLoader(Context context, String query, String cpin, String retailer, Filter filter, String location) {
            super(context);
            Elvetro.getApp().getScope().inject(this);
            mQuery = query;
            mCpin = cpin;
            mFilter = filter;
            mLocation = location;
            mStoreId = null;
            mRetailer = retailer;
            mPath = null;
        }

        public SearchLoader(Context context, String query, String cpin, String retailer, Filter filter, String location, int count) {
            super(context);
            Elvetro.getApp().getScope().inject(this);
            mQuery = query;
            mCpin = cpin;
            mFilter = filter;
            mLocation = location;
            mStoreId = null;
            mRetailer = retailer;
            mPath = null;
            mCount = count;
        }

        /**
         * Branches are tested in order: location, category path, store when there is no retailer,
         * then retailer. Each adds "experimental" to its include list when the app shows
         * experimental stores, and each logs a search event with the query and offset.
         */
        @Override
        public ProductData fetch() {
            Log.d(TAG, "SearchLoader.fetch: " + mLocation);
            ProductData data = null;

            boolean showExperimental = Elvetro.getApp().showExperimentalStores();

            if (mLocation != null) {
                String include;
                if (showExperimental) {
                    include = "stores,products,meta,experimental,facets";
                } else {
                    include = "stores,products,meta,facets";
                }

                data = ElvetroApi.getClient().searchProducts(mFrom, mCount, mQuery, mLocation,
                        include, mFilter);

                mAnalytics.segmentEvent("Global Store Search", "store_id", "", "retailer", mRetailer,
                        "query", mQuery, "categoryPath", "", "from", mFrom);
            } else if (mPath != null) {
                String include;
                if (showExperimental) {
                    include = "products,stores,experimental,facets";
                } else {
                    include = "products,stores,facets";
                }
                data = ElvetroApi.getClient().searchProductsByCategory(mStoreId, mPath, mQuery, mFrom,
                        mCount, include, mFilter);

                mAnalytics.segmentEvent("Store Search", "store_id", mStoreId, "retailer", mRetailer,
                        "query", mQuery, "categoryPath", mPath, "from", mFrom);
            } else if (mRetailer == null) {
                String meta;
                if (showExperimental) {
                    meta = "stores,products,meta,experimental,facets";
                } else {
                    meta = "stores,products,meta,facets";
                }
                Location loc = Elvetro.getApp().getLocationOverride();
                String location = Elvetro.formatLocation(loc);

                data = ElvetroApi.getClient().searchProductsInStore(mStoreId, mFrom, mCount, mQuery,
                        mCpin, location, meta, mFilter);

                mAnalytics.segmentEvent("Store Search", "store_id", mStoreId, "retailer", mRetailer,
                        "query", mQuery, "categoryPath", "", "from", mFrom);
            } else {
                String meta;
                if (showExperimental) {
                    meta = "stores,products,meta,experimental,facets";
                } else {
                    meta = "stores,products,meta,facets";
                }
                Location loc = Elvetro.getApp().getLocationOverride();
                String location = Elvetro.formatLocation(loc);

                data = ElvetroApi.getClient().searchProductsInRetailer(mRetailer, mFrom, mCount,
                        mQuery, mCpin, location, meta, mFilter);

                mAnalytics.segmentEvent("Store Search", "retailer", mRetailer,
                        "query", mQuery, "categoryPath", "", "from", mFrom);
            }


            // A null response is replaced so that the path check and grouping below have an object
            // to work on.
            if (null == data) {
                //empty results
                data = new ProductData();
            }

            // When the server relaxed the category path, mPath is cleared. Later fetches on this
            // loader, such as the next page after setFrom, then take the store or retailer branch
            // instead of the category one.
            if (data.hasRelaxedPath()) {
                mDroppedPath = true;
                mPath = null;
            }

            data.inStoreMap = productDataToInStoreMap(data);

            return data;
        }

        public int getFrom() {
            return mFrom;
        }

        /**
         * Moves the offset for the next fetch and marks that fetch as a load-more.
         */
        public void setFrom(int from) {
            mFrom = from;
            mLoadingMore = true;
        }

        public int getCount(){
            return mCount;
        }

    }

    /**
     * Uses SearchLoader's fields and branch order but calls the facets endpoints. It sends no
     * include lists, logs no analytics events, never clears mPath and does no InStore linking.
     */
    public static class FacetLoader extends SearchLoader {

        public FacetLoader(Context context, String query, String cpin, String retailer, Filter filter, String location) {
            super(context, query, cpin, retailer, filter, location);
        }

        public FacetLoader(Context context, String query, String cpin, Filter filter, String storeId, String retailer, String path) {
            super(context, query, cpin, filter, storeId, retailer, path);
        }

        @Override
        public ProductData fetch() {
            Log.d(TAG, "SearchLoader.fetch: " + mLocation);
            ProductData data = null;

            if (mLocation != null) {
                data = ElvetroApi.getClient().facets(mFrom, mCount, mQuery, mLocation, mFilter);
            } else if (mPath != null) {
                data = ElvetroApi.getClient().facetsByCategory(mStoreId, mPath, mQuery, mFrom,
                        mCount, mFilter);
            } else if (mRetailer == null) {
                Location loc = Elvetro.getApp().getLocationOverride();
                String location = Elvetro.formatLocation(loc);
                data = ElvetroApi.getClient().facetsInStore(mStoreId, mFrom, mCount,
                        mQuery, mCpin, location, mFilter);
            } else {
                Location loc = Elvetro.getApp().getLocationOverride();
                String location = Elvetro.formatLocation(loc);
                data = ElvetroApi.getClient().facetsInRetailer(mRetailer, mFrom, mCount, mQuery,
                        mCpin, location, mFilter);
            }

            if (null == data) { //empty results
                data = new ProductData();
            }

            return data;
        }
    }

    /**
     * Loads the products of one category path. When mPath is null no request is made and fetch
     * returns an empty ProductData.
     */
    public static class CategoryLoader extends ModelLoader<ProductData> {
        @Inject
        Analytics mAnalytics;
        protected int mCount = 30;
        protected final String mCpin = null;
        private String mQuery;
        protected final String mStoreId;
        protected final String mLocation;
        protected final String mRetailer;
        protected String mPath;
        protected int mFrom;
        protected boolean mLoadingMore;
        private boolean mDroppedPath;
        protected Filter mFilter;

        public CategoryLoader(Context context, String query, String storeId, String retailer, String path, int from) {
            super(context);
            mQuery = query;
            mStoreId = storeId;
            mLocation = null;
            mRetailer = retailer;
            mPath = path;
            mFrom = from;
        }

        public CategoryLoader(Context context, String query, String storeId, String retailer, String path, int from, Filter filter) {
            super(context);
            mQuery = query;
            mStoreId = storeId;
            mLocation = null;
            mRetailer = retailer;
            mPath = path;
            mFrom = from;
            mFilter = filter;
        }

        @Override
        public ProductData fetch() {
            Log.d(TAG, "SearchLoader.fetch: " + mLocation);
            ProductData data = null;

            boolean showExperimental = Elvetro.getApp().showExperimentalStores();

            // With a filter, the category search uses the include list without category. With only
            // a query, it sends the list with category and a new Filter(). With neither, it calls
            // searchCategoryProducts.
            if (mPath != null) {
                String facets;
                if (showExperimental) {
                    facets = "products,stores,experimental,category,facets";
                } else {
                    facets = "products,stores,category,facets";
                }

                if (mFilter != null) {
                    String include;
                    if (showExperimental) {
                        include = "products,stores,experimental,facets";
                    } else {
                        include = "products,stores,facets";
                    }
                    data = ElvetroApi.getClient().searchProductsByCategory(mStoreId, mPath, mQuery, mFrom,
                            mCount, include, mFilter);
                } else if (mQuery != null) {
                    data = ElvetroApi.getClient().searchProductsByCategory(mStoreId, mPath, mQuery, mFrom,
                            mCount, facets, new Filter());
                } else {
                    data = ElvetroApi.getClient().searchCategoryProducts(mStoreId, mPath,
                            mFrom, mCount, facets);
                }
            }

            if (null == data) { //empty results
                data = new ProductData();
            }

            // Links the response's InStore entries to their products and stores as a flat list.
            data.inStoreList = productDataToInStore(data);

            return data;
        }

        public int getFrom() {
            return mFrom;
        }

        /**
         * Moves the offset for the next fetch and raises the load-more flag that takeLoadingMore
         * reads.
         */
        public void setFrom(int from) {
            mFrom = from;
            mLoadingMore = true;
        }

        /**
         * Reads and clears the flag, so only the first call after setFrom returns true.
         */
        public boolean takeLoadingMore() {
            boolean loadingMore = mLoadingMore;

            mLoadingMore = false;

            return loadingMore;
        }

        public int getCount(){
            return mCount;
        }
    }

    /**
     * Fetches deal products for a store and cpin; from and size are passed to the API as strings,
     * unchanged.
     */
    public static class DealsProductLoader extends ModelLoader<ProductData> {
        private String storeId;
        private String from;
        private String size;
        private String cpin;

        public DealsProductLoader(Context context, String storeId, String cpin, String from, String size) {
            super(context);
            this.storeId = storeId;
            this.from = from;
            this.size = size;
            this.cpin = cpin;
        }

        @Override
        public ProductData fetch() {
            boolean showExperimental = Elvetro.getApp().showExperimentalStores();

            String include;
            if (showExperimental) {
                // "experimental" is added to the include list only when experimental stores are
                // shown; instores is requested in both cases.
                include = "products,meta,stores,instores,experimental";
            } else {
                include = "products,stores,meta,instores";
            }

            ProductData data = ElvetroApi.getClient().fetchDealsProducts(storeId, from, size, cpin, include);
            if (null == data) { //empty results
                data = new ProductData();
            }

            data.inStoreList = productDataToInStore(data);

            return data;
        }
    }

    /**
     * Gson leaves min_age at 0 when the JSON has no value for it.
     */
    public static class Restrictions {
        public int min_age;
    }

}
