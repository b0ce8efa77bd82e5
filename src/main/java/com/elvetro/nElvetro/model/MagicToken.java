/*
 * Carries a single token string, with no logic of its own.
 */
package com.elvetro.nElvetro.model;

public class MagicToken {
    public String token;
}
