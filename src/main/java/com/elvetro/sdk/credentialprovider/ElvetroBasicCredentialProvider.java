package com.elvetro.sdk.credentialprovider;

import java.util.Map;

/**
 * Gives the headers that authorise the SDK's requests to the server.
 */
public interface ElvetroBasicCredentialProvider {
    Map<String, String> getAuthorizationHeaders();
}
