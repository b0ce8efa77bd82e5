/*
 * Credential payload; the token uses the JSON key "access-token".
 */
package com.elvetro.nElvetro.model;

import com.google.gson.annotations.SerializedName;

public class SignIn {
    public String username;
    public String password;

    @SerializedName("access-token")
    public String accessToken;
}
