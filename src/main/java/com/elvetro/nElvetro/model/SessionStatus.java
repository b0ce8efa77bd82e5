/*
 * Maps the JSON key "logged-in" to a boolean; an absent key leaves false.
 */
package com.elvetro.nElvetro.model;

import com.google.gson.annotations.SerializedName;

public class SessionStatus {
    @SerializedName("logged-in")
    public boolean loggedIn;
}
