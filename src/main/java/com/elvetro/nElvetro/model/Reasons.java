/*
 * Status reasons for one display id, read from the JSON keys "display_id" and "status_reasons";
 * the getter returns the stored list itself, so changes to it change this object.
 */
package com.elvetro.nElvetro.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Reasons extends Model {

    @SerializedName("display_id")
    private String display_id;

    @SerializedName("status_reasons")
    private ArrayList<String> status_reasons;

    public ArrayList<String> getStatus_reasons() {
        return status_reasons;
    }

    public void setStatus_reasons(ArrayList<String> status_reasons) {
        this.status_reasons = status_reasons;
    }

    public String getDisplay_id() {
        return display_id;
    }

    public void setDisplay_id(String display_id) {
        this.display_id = display_id;
    }


}
