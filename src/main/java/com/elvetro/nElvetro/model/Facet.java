/*
 * Holds three facet lists, brands, categories and retailers. Each entry carries a label, value,
 * count, path and a checked flag. clearAllChecked resets the checked flag on every entry of
 * whichever lists are present.
 */
package com.elvetro.nElvetro.model;

import java.util.List;

public class Facet {
    private List<FacetObject> brands;
    private List<FacetObject> categories;
    private List<FacetObject> retailers;

    public List<FacetObject> getBrands() { return brands; }

    public List<FacetObject> getCategories() { return categories; }

    public List<FacetObject> getRetailers() { return retailers; }

    /**
     * Null lists are skipped. Entries are changed in place, so anything holding these objects sees
     * them unchecked.
     */
    public void clearAllChecked() {
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++)
                categories.get(i).setChecked(false);
        }
        if (brands != null) {
            for (int i = 0; i < brands.size(); i++)
                brands.get(i).setChecked(false);
        }
        if (retailers != null) {
            for (int i = 0; i < retailers.size(); i++)
                retailers.get(i).setChecked(false);
        }
    }

    /**
     * A non-static inner class, so each entry belongs to an enclosing Facet instance.
     */
    public class FacetObject {
        public String label;
        public String value;
        public int count;
        public boolean isChecked;
        public String path;
        public boolean lastItem;

        public String getLabel() { return label; }

        public String getValue() { return value; }

        public int getCount() { return count; }

        public boolean isChecked() {return isChecked;}

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

        public String getPath() { return path; }

        public boolean isLastItem() {
            return lastItem;
        }

        public void setLastItem(boolean lastItem) {
            this.lastItem = lastItem;
        }

        /**
         * path and lastItem are left out of this string.
         */
        @Override
        public String toString() {
            return "FacetObject{" +
                "label='" + label + '\'' +
                ", value='" + value + '\'' +
                ", count=" + count +
                ", isChecked=" + isChecked +
                '}';
        }
    }
}
