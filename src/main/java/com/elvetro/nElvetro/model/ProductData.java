/*
 * Holds a product listing response read by Gson: the subcategory tree, result metadata, products
 * and stores keyed by string, in-store entries and facets. The transient lists and map are skipped
 * by Gson and must be filled in code. getItemCount and hasRelaxedPath derive summary values from
 * the category tree and the metadata.
 */
package com.elvetro.nElvetro.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductData extends Model {

    public SubCategory category;

    public Meta meta;

    @SerializedName("products")
    public Map<String, Product> products;
    public Map<String, Store> stores;
    @SerializedName("instores")
    public List<InStore> inStores;
    public List<Facet> facets;

    public Map<String, Product> getProducts() {
        return products;
    }

    public Map<String, Store> getStores() {
        return stores;
    }

    public List<InStore> getInStores() { return inStores; }

    public List<Category> getSubCategoryList() {
        return category != null ? category.categories : null;
    }

    /**
     * Sums getCount over every child category, e.g. counts 3 and 5 give 8; gives 0 when there is
     * no category or it has no children.
     */
    public int getItemCount() {
        int count = 0;
        if (category != null && !category.categories.isEmpty()) {
            for (Category cat : category.categories) {
                count += cat.getCount();
            }
        }
        return count;
    }

    /**
     * True whenever the response carried a meta object, whatever that object holds.
     */
    public boolean hasRelaxedPath() {
        return meta != null;
    }


    public transient List<Product> productList;
    public transient List<InStore> inStoreList;
    public transient HashMap<String, ArrayList<InStore>> inStoreMap;

    public static class SubCategory {
        public List<Category> parents;
        public List<Category> categories;
    }

    public class Meta {
        public String qid;
        public int total;
        public int took;

        public int getTotal() {
            return total;
        }
    }
}
