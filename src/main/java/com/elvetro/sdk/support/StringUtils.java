/*
 * Null-safe string equality where two nulls count as equal; equal only forwards to areEqual.
 */
package com.elvetro.sdk.support;

public class StringUtils {

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equal(String a, String b) {
        return areEqual(a, b);
    }
}
