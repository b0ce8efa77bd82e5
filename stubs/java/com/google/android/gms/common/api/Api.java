package com.google.android.gms.common.api;

/**
 * Stand-in for a Google Play services API token, named to a GoogleApiClient.Builder. The stand-in
 * client serves every API, so the token only has to exist.
 */
public final class Api {
}
