/*
 * Authenticates with a fixed usage token: every call returns a new map holding one
 * Elvetro-Usage-Token header with the token given to the constructor.
 */
package com.elvetro.sdk.credentialprovider;

import java.util.HashMap;
import java.util.Map;

public class TokenElvetroCredentialProvider implements ElvetroBasicCredentialProvider {

    private String usageToken;

    public TokenElvetroCredentialProvider(String usageToken) {
        this.usageToken = usageToken;
    }

    @Override
    public Map<String, String> getAuthorizationHeaders() {
        Map<String,String> map = new HashMap<String, String>();
        map.put("Elvetro-Usage-Token", usageToken);
        return map;
    }
}
