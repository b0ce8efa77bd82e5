/*
 * Handoff request payload; type starts with a preset value callers may overwrite.
 */
package com.elvetro.nElvetro.model;

public class ServiceHandoffRequest {
    public String id;
    public String address;
    public String note;

    public String type = "postmates";
}
