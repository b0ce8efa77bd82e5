/*
 * Holds one category as Gson parses it, with a label, path and count, plus a loader that fetches
 * either top-level categories of a type or the children of one path.
 */
package com.elvetro.nElvetro.model;

import android.content.Context;

import com.elvetro.nElvetro.content.ModelListLoader;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Category extends Model {

    public enum Type {
        all,
        popular
    }

    private String label;

    /**
     * Read from the JSON key category-path.
     */
    @SerializedName("category-path")
    private String categoryPath;
    private int count;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return categoryPath;
    }

    public int getCount() {
        return count;
    }

    public static class Loader extends ModelListLoader<Category> {

        private String mStoreId;
        private String mRetailer;
        private Type mType;
        private String mPath;

        public Loader(Context context, String storeId, String retailer, Type type) {
            super(context);
            mStoreId = storeId;
            mRetailer = retailer;
            mType = type;
        }

        public Loader(Context context, String storeId, String retailer, String categoryPath) {
            super(context);
            mStoreId = storeId;
            mRetailer = retailer;
            mPath = categoryPath;
        }

        @Override
        public List<Category> fetch() {
            // The constructor used decides the query. A Type fetches categories of that kind by
            // enum name, and a path fetches its subcategories. If neither was given, the result is
            // null.
            return mType != null
                    ? ElvetroApi.getClient().categories(mStoreId, mType.toString(), mRetailer)
                    : mPath != null ? ElvetroApi.getClient().subcategories(mStoreId, mPath, mRetailer) : null;
        }
    }
}
