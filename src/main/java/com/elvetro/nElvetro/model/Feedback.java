/*
 * Payload that pairs an address with a free-text comment.
 */
package com.elvetro.nElvetro.model;

public class Feedback {
    public String address;
    public String comment;
}
