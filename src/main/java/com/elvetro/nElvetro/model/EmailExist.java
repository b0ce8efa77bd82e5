/*
 * Reply with a single flag, exists, that Gson fills.
 */
package com.elvetro.nElvetro.model;

public class EmailExist {
    // JSON deserialization
    public boolean exists;
}
