package com.elvetro.nElvetro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The facet values a search is narrowed to, sent as the body of the search and facet requests.
 * A group left null is not sent, so an empty Filter is "{}".
 */
public class Filter implements Parcelable {

    private List<String> brands;
    private List<String> categories;
    private List<String> retailers;

    public Filter() {
    }

    public Filter(Set<String> brands, Set<String> categories, Set<String> retailers) {
        this.brands = new ArrayList<>(brands);
        this.categories = new ArrayList<>(categories);
        this.retailers = new ArrayList<>(retailers);
    }

    protected Filter(Parcel in) {
        brands = in.createStringArrayList();
        categories = in.createStringArrayList();
        retailers = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(brands);
        dest.writeStringList(categories);
        dest.writeStringList(retailers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
}
